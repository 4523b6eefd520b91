// Stand-in for Minecraft's block hit result (intermediary class_3965): a hit result from a block raycast.
package net.minecraft;

public class class_3965 extends class_239 {
    /**
     * Holds no side or block position, unlike Minecraft's block hit result.
     */
    public class_3965(class_243 pos, class_239.class_240 type) {
        super(pos, type);
    }
}
