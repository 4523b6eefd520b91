// Stand-in for Minecraft's warden (intermediary class_7260): a living entity the mod checks for by type.
package net.minecraft;

public class class_7260 extends class_1309 {
    public class_7260(class_1299<?> type, class_1937 world) {
        super(type, world, 500.0F);
    }
}
