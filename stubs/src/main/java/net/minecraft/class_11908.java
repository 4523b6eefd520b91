// Stand-in for Minecraft's key input event (intermediary class_11908): a key code with its scancode and modifier bits.
package net.minecraft;

public record class_11908(int comp_4795, int scancode, int modifiers) {
}
