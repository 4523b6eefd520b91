// Stand-in for Minecraft's key input event (intermediary class_11908): a key code with its scancode and modifier bits.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public record class_11908(int comp_4795, int scancode, int modifiers) {
    /** Whether the key is Escape. */
    public boolean method_74231() {
        return comp_4795 == GLFW.GLFW_KEY_ESCAPE;
    }
}
