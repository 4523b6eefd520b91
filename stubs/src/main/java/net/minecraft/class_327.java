// Stand-in for Minecraft's text renderer (intermediary class_327): text widths by one fixed-width rule; only the members this mod calls.
package net.minecraft;

public class class_327 {
    /** Every character advances this many pixels. */
    public static final int ADVANCE = 6;

    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    /** The longest start of {@code text} that fits in {@code maxWidth} pixels. */
    public String method_27523(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / ADVANCE);
        return text.codePointCount(0, text.length()) <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }
}
