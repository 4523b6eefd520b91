// Stand-in for Minecraft's text measurer (intermediary class_5225): only the members this mod calls.
package net.minecraft;

public class class_5225 {
    private final class_327 font;

    class_5225(class_327 font) {
        this.font = font;
    }

    /** The width of {@code text}, in pixels (the text renderer's fixed-width rule). */
    public float method_27488(class_2561 text) {
        return font.method_27525(text);
    }
}
