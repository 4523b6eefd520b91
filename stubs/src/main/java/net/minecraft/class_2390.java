// Stand-in for Minecraft's dust particle effect (intermediary class_2390): RGB colour and size.
package net.minecraft;

public record class_2390(int color, float scale) implements class_2394 {
    @Override
    public String toString() {
        return String.format("dust #%06X size %.1f", color & 0xFFFFFF, scale);
    }
}
