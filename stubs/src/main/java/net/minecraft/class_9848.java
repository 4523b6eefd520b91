// Stand-in for Minecraft's ARGB colour helper (intermediary class_9848): only the members this mod calls.
package net.minecraft;

public final class class_9848 {
    private class_9848() {
    }

    /** Packs alpha, red, green and blue (0..255 each) into an ARGB int. */
    public static int method_61324(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }
}
