// Stand-in for Minecraft's wither (intermediary class_1528): a living entity the mod checks for by type.
package net.minecraft;

public class class_1528 extends class_1309 {
    public class_1528(class_1299<?> type, class_1937 world) {
        super(type, world, 300.0F);
    }
}
