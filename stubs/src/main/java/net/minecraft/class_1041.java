// Stand-in for Minecraft's window (intermediary class_1041): its size and GUI scale; only the members this mod calls.
package net.minecraft;

public final class class_1041 {
    private final int width;
    private final int height;
    private final int guiScale;

    /** Host side: a window of {@code width} x {@code height} pixels with the GUI drawn at {@code guiScale}. */
    public class_1041(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The GUI's width in scaled pixels. */
    public int method_4486() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    /** The GUI's height in scaled pixels. */
    public int method_4502() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
