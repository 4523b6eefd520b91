// Stand-in for Minecraft's map colour (intermediary class_3620): only the colours this mod names.
package net.minecraft;

/**
 * Eight named colours, without the numeric ids that Minecraft's map colours are indexed by.
 */
public final class class_3620 {
    public static final class_3620 field_16020 = new class_3620("red", 0x993333);
    public static final class_3620 field_15987 = new class_3620("orange", 0xD87F33);
    public static final class_3620 field_16010 = new class_3620("yellow", 0xE5E533);
    public static final class_3620 field_15997 = new class_3620("lime", 0x7FCC19);
    public static final class_3620 field_16024 = new class_3620("light_blue", 0x6699D8);
    public static final class_3620 field_15984 = new class_3620("blue", 0x334CB2);
    public static final class_3620 field_16014 = new class_3620("purple", 0x7F3FB2);
    public static final class_3620 field_16009 = new class_3620("black", 0x191919);

    private final String name;
    private final int rgb;

    private class_3620(String name, int rgb) {
        this.name = name;
        this.rgb = rgb;
    }

    @Override
    public String toString() {
        return name + String.format("#%06X", rgb);
    }
}
