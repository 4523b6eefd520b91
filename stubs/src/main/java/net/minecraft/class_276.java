// Stand-in for Minecraft's render target (intermediary class_276): a real GL framebuffer with a colour and a depth texture; only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

public class class_276 {
    /** Width and height in pixels. */
    public int field_1482;
    public int field_1481;

    private final class_10868 color;
    private final class_10868 depth;
    private final int framebuffer;

    /** Host side: a target of {@code width} x {@code height} pixels (RGBA8 colour, 32-bit depth), made on the render thread. */
    public class_276(String label, int width, int height) {
        RenderSystem.assertOnRenderThread();
        field_1482 = width;
        field_1481 = height;
        color = new class_10868(label + " / Color", TextureFormat.RGBA8, width, height);
        depth = new class_10868(label + " / Depth", TextureFormat.DEPTH32, width, height);
        framebuffer = GL30.glGenFramebuffers();
        int bound = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color.method_68427(), 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth.method_68427(), 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, bound);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException(label + " framebuffer incomplete: 0x" + Integer.toHexString(status));
    }

    /** The colour texture. */
    public GpuTexture method_30277() {
        return color;
    }

    /** The depth texture. */
    public GpuTexture method_30278() {
        return depth;
    }

    /** Host side: binds the target for drawing (viewport = its size) and clears it to {@code rgb} and depth 1. */
    public void clear(int rgb) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL11.glViewport(0, 0, field_1482, field_1481);
        GL11.glColorMask(true, true, true, true);
        GL11.glDepthMask(true);
        GL11.glClearColor((rgb >> 16 & 0xFF) / 255F, (rgb >> 8 & 0xFF) / 255F, (rgb & 0xFF) / 255F, 1F);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    /** Host side: the ARGB colour of one pixel (GL coordinates, origin bottom left), read back from the GPU. */
    public int readPixel(int x, int y) {
        int bound = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        int[] argb = new int[1];
        GL11.glReadPixels(x, y, 1, 1, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, argb);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, bound);
        return argb[0];
    }

    /** Host side: copies the colour to the window's back buffer (the game's present step). */
    public void blitToScreen(int windowWidth, int windowHeight) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, field_1482, field_1481, 0, 0, windowWidth, windowHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}
