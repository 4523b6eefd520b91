/*
 * Overlays a watermark texture on the centered box of the main framebuffer while the client player
 * holds a skill item. On first use it lazily creates the shader, an empty VAO, two framebuffers
 * and a copy texture. The copy texture is reallocated whenever the box size changes. Each frame,
 * the box region of the screen color texture is blitted into the copy texture. A three-vertex draw
 * limited to the box by the viewport then writes back into the screen texture, sampling the copy
 * and the watermark. All state is static and used from the render thread, and GL state is captured
 * before changes and restored afterwards.
 */
package cyou.rimuru.shootingstardemo.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.magic.SkillItem;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.class_276;
import net.minecraft.class_310;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL33.*;

/**
 * Draws the watermark texture over the center of the frame while the player holds a skill item.
 * Stops for good after the first failure.
 */
public final class WatermarkRenderer {

    private static final String WATERMARK_PATH = "misc/watermark.png";
    /**
     * Sent as the Strength uniform; it equals one step of an 8-bit color channel.
     */
    private static final float STRENGTH = 1.0f / 255.0f;

    /** Turns the watermark on or off. */
    public static boolean enabled = true;

    /**
     * Set by the first RuntimeException in render; from then on render returns at once and never
     * retries.
     */
    private static boolean failed;

    /**
     * These GL objects are created together on the first ensureCopyTarget call, when shader is
     * still null.
     */
    private static ShaderProgram shader;
    private static int vao;
    private static int drawFramebuffer;
    private static int copyFramebuffer;
    private static int copyTexture;
    /**
     * Size the copy texture was last allocated at; it starts at 0x0, so the first call always
     * allocates, since boxes are at least 1x1.
     */
    private static int copyWidth;
    private static int copyHeight;
    /**
     * Id whose size was last queried; a different id from TextureLoader triggers a new query.
     */
    private static int watermarkTexture;
    /** Cached native pixel size of the watermark texture */
    private static int watermarkWidth = 1, watermarkHeight = 1;

    private WatermarkRenderer() {}

    /**
     * The centered screen rectangle {x, y, width, height} of the watermark, sized to fit
     * the screen while keeping the texture's aspect ratio.
     */
    public static int[] computeBox(int screenW, int screenH, int texW, int texH) {
        // Width is the smaller of 45% of the height and 70% of the width; height follows the
        // texture aspect. For a 1920x1080 screen and a 512x256 texture, size is min(486, 1344) =
        // 486, height is 243, and the box is {717, 418, 486, 243}.
        int size = Math.max(1, Math.round(Math.min(0.45000002F * screenH, 0.7F * screenW)));
        int height = Math.max(1, Math.round(size * (float) texH / texW));
        return new int[]{(screenW - size) / 2, (screenH - height) / 2, size, height};
    }

    /**
     * Draws the watermark over the current frame. It copies the screen region under the
     * watermark into a private texture, then draws from the copy with a shader that reads it,
     * so the real target is never read and written at once. GL state is restored afterwards.
     */
    public static void render() {
        if (!enabled || failed) return;
        // A null client player also yields null here, so nothing is drawn.
        if (SkillItem.findHeldSkill(class_310.method_1551().field_1724) == null) return;

        class_310 client = class_310.method_1551();
        class_276 fb = client.method_1522();
        int screenTexture = fb.method_30277();
        if (screenTexture <= 0) return;

        int watermark = TextureLoader.textureId(WATERMARK_PATH);
        // An id of 0 skips this frame only; the next call asks TextureLoader again.
        if (watermark == 0) return;

        RenderSystem.assertOnRenderThread();
        // Captured before any GL change so the finally block can put everything back, even after a
        // failure.
        EffectsRenderer.RenderState state = EffectsRenderer.RenderState.capture();
        try {
            if (watermarkTexture != watermark) {
                watermarkTexture = watermark;
                glBindTexture(GL_TEXTURE_2D, watermark);
                watermarkWidth = Math.max(1, glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH));
                watermarkHeight = Math.max(1, glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT));
            }
            int[] box = computeBox(fb.field_1482, fb.field_1481, watermarkWidth, watermarkHeight);
            // May throw on shader load or an incomplete framebuffer; the catch below then disables
            // the overlay.
            ensureCopyTarget(box[2], box[3]);

            glBindFramebuffer(GL_FRAMEBUFFER, copyFramebuffer);
            // Attaching the screen texture to copyFramebuffer makes it a readable source for the
            // blit. The same-size GL_NEAREST blit copies the box pixel for pixel to the copy
            // texture's origin.
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, screenTexture, 0);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, copyFramebuffer);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            glBlitFramebuffer(box[0], box[1], box[0] + box[2], box[1] + box[3],
                    0, 0, box[2], box[3], GL_COLOR_BUFFER_BIT, GL_NEAREST);

            // The screen texture is now the draw target, and the viewport limits the triangle's
            // output to the box. The shader reads copyTexture, not the target.
            glBindFramebuffer(GL_FRAMEBUFFER, copyFramebuffer);
            glViewport(box[0], box[1], box[2], box[3]);
            // With depth, blending, culling and scissor off and all channels writable, every box
            // pixel gets the shader output unchanged.
            glDisable(GL_DEPTH_TEST);
            glDepthMask(false);
            glDisable(GL_BLEND);
            glDisable(GL_CULL_FACE);
            glDisable(GL_SCISSOR_TEST);
            glColorMask(true, true, true, true);
            glUseProgram(shader.programId);
            glBindVertexArray(vao);
            // Unbinding sampler objects on units 0 and 1 lets each texture's own parameters apply.
            glBindSampler(0, 0);
            glBindSampler(1, 0);
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, copyTexture);
            glActiveTexture(GL_TEXTURE1);
            glBindTexture(GL_TEXTURE_2D, watermark);
            glActiveTexture(GL_TEXTURE0);
            glUniform1i(shader.uniformLocation("DiffuseSampler"), 0);
            glUniform1i(shader.uniformLocation("AuxSampler"), 1);
            glUniform4f(shader.uniformLocation("Box"), box[0], box[1], box[2], box[3]);
            glUniform1f(shader.uniformLocation("Strength"), STRENGTH);
            // No vertex buffers are set up on vao, so the positions of these three vertices come
            // from the shader itself.
            glDrawArrays(GL_TRIANGLES, 0, 3);
        } catch (RuntimeException e) {
            failed = true;
            ShootingStarDemo.LOGGER.warn("Frame mark disabled: {}", String.valueOf(e));
        } finally {
            // Restores state after both success and failure; early returns above happen before any
            // GL change, so they need no restore.
            state.restore();
        }
    }

    /**
     * The IOException is rewrapped as an unchecked exception so render's RuntimeException handler
     * catches it and stops the overlay.
     */
    private static void ensureCopyTarget(int width, int height) {
        if (shader == null) {
            try {
                shader = ShaderProgram.create("watermark", ShaderProgram.loadSource("watermark"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            vao = glGenVertexArrays();
            copyFramebuffer = glGenFramebuffers();
            drawFramebuffer = glGenFramebuffers();
            copyTexture = glGenTextures();
        }
        // An unchanged box size reuses the existing texture and attachment.
        if (width == copyWidth && height == copyHeight) return;
        copyWidth = width;
        copyHeight = height;

        // Unbind any pixel-unpack buffer so the null data below isn't taken as a buffer offset.
        int previousPbo = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);

        glBindTexture(GL_TEXTURE_2D, copyTexture);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, 0);
        // Null data allocates RGBA8 storage of the new size without uploading pixels.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);

        // Puts back whatever unpack buffer was bound before.
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, previousPbo);

        glBindFramebuffer(GL_FRAMEBUFFER, drawFramebuffer);
        // The copy texture becomes drawFramebuffer's color target, which is where the blit in
        // render writes. An incomplete framebuffer throws, and render then disables the overlay.
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, copyTexture, 0);
        glDrawBuffer(GL_COLOR_ATTACHMENT0);
        glReadBuffer(GL_COLOR_ATTACHMENT0);
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("copy target incomplete");
        }
    }


}
