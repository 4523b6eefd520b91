// Stand-in for Minecraft's text formatting (intermediary class_124): only the colours this mod names.
package net.minecraft;

public enum class_124 {
    field_1080('8', 0x555555),
    field_1068('7', 0xAAAAAA),
    field_1064('d', 0xFF55FF),
    field_1065('6', 0xFFAA00);

    private final char code;
    private final Integer color;

    class_124(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    Integer color() {
        return color;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
