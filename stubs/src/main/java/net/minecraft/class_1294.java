// Stand-in for Minecraft's status effect list (intermediary class_1294): only the effects this mod applies.
package net.minecraft;

public final class class_1294 {
    private class_1294() {}

    /** Resistance: each level blocks 20% of the damage. */
    public static final class_1291 field_5907 = new class_1291("minecraft:resistance");
    public static final class_1291 field_5918 = new class_1291("minecraft:fire_resistance");
    /** Slow Falling: caps gravity while falling. */
    public static final class_1291 field_5906 = new class_1291("minecraft:slow_falling");
}
