// Stand-in for Minecraft's click (intermediary class_11909): a mouse button input at a cursor position; only the members this mod calls.
package net.minecraft;

public record class_11909(double x, double y, class_11910 input) {
}
