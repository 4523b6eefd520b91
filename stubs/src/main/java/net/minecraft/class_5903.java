// Stand-in for Minecraft's title subtitle packet (intermediary class_5903).
package net.minecraft;

public record class_5903(class_2561 text) implements class_2596 {
    @Override
    public String toString() {
        return "subtitle \"" + text + "\"";
    }
}
