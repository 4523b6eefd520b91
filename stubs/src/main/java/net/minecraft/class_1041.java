// Stand-in for Minecraft's window (intermediary class_1041): its size and GUI scale, and its GLFW window with the game's real OpenGL context (opened on first use); only the members this mod calls.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import standin.GameLog;

public final class class_1041 {
    private final int width;
    private final int height;
    private final int guiScale;
    private long handle;

    /** Host side: a window of {@code width} x {@code height} pixels with the GUI drawn at {@code guiScale}. */
    public class_1041(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The GLFW window, 0 until its context is opened. */
    public long method_4490() {
        return handle;
    }

    /** The window's width and height in pixels. */
    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }

    /** The GUI scale: window pixels per GUI pixel. */
    public int method_4495() {
        return guiScale;
    }

    /**
     * Host side: opens the window (hidden; under Xvfb here) with an OpenGL 3.3 core context, current on the calling thread,
     * the first time; returns its GLFW handle. Only {@code RenderSystem} calls it, so that the context opens when something renders.
     */
    public long openContext() {
        if (handle != 0) return handle;
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW cannot start: no display (run under Xvfb)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(width, height, "Minecraft (stand-in)", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW could not open a window with an OpenGL 3.3 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(0);
        handle = window;
        GameLog.print("window", width + "x" + height + ", OpenGL " + GL11.glGetString(GL11.GL_VERSION) + " on " + GL11.glGetString(GL11.GL_RENDERER));
        return handle;
    }

    /** Host side: shows the back buffer and handles the window's events. */
    public void swapBuffers() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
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
