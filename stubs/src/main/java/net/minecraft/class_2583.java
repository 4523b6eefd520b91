// Stand-in for Minecraft's text style (intermediary class_2583): the font a text is set in; only the members this mod calls.
package net.minecraft;

public record class_2583(class_11719 font) {
    /** The default style, in the default font. */
    public static final class_2583 field_24360 = new class_2583(class_11719.DEFAULT);

    public class_2583 method_27704(class_11719 font) {
        return new class_2583(font);
    }
}
