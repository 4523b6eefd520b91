// Stand-in for Minecraft's title text packet (intermediary class_5904).
package net.minecraft;

public record class_5904(class_2561 text) implements class_2596 {
    @Override
    public String toString() {
        return "title \"" + text + "\"";
    }
}
