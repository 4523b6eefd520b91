// Stand-in for Minecraft's elder guardian (intermediary class_1550): a living entity the mod checks for by type.
package net.minecraft;

public class class_1550 extends class_1309 {
    public class_1550(class_1299<?> type, class_1937 world) {
        super(type, world, 80.0F);
    }
}
