// Stand-in for Minecraft's armor stand (intermediary class_1531): a living entity the mod checks for by type.
package net.minecraft;

public class class_1531 extends class_1309 {
    public class_1531(class_1299<?> type, class_1937 world) {
        super(type, world, 20.0F);
    }
}
