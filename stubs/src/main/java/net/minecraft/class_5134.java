// Stand-in for Minecraft's entity attribute list (intermediary class_5134): only the attribute this mod changes.
package net.minecraft;

public final class class_5134 {
    private class_5134() {}

    /** Gravity: downward speed added per tick. */
    public static final class_1320 field_49078 = new class_1320("minecraft:gravity", 0.08);
}
