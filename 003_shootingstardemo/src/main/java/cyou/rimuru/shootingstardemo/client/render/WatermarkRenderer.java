package cyou.rimuru.shootingstardemo.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.magic.SkillItem;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Draws a faint watermark over the center of the screen while the player holds a skill.
 *
 * <p>The box region of the main color texture is copied into a private texture, and the watermark
 * shader draws it back into the main target with the mark applied. Everything is done with raw GL;
 * the GL state is captured before and restored afterwards.
 */
public final class WatermarkRenderer {

    private static final String WATERMARK_PATH = "misc/watermark.png";

    /** Strength passed to the watermark shader (1/255). */
    private static final float STRENGTH = 1f / 255f;

    /**
     * This is a public toggle. disabled is only ever set, so after a failure the mark stays off
     * whatever this holds.
     */
    public static boolean enabled = true;

    /** Set after a GL failure; the mark stays off from then on. */
    private static boolean disabled;

    private static ShaderProgram program;
    private static int vao;
    private static int drawFramebuffer;
    private static int readFramebuffer;
    private static int copyTexture;
    private static int lastWidth;
    private static int lastHeight;
    private static int watermarkTexture;
    /**
     * These start at 1 so fitBox never divides by zero before the first size query.
     */
    private static int textureWidth = 1;
    private static int textureHeight = 1;

    private WatermarkRenderer() {
    }

    /**
     * Fits the mark's box, centered, to the smaller of 45% of the screen height and 70% of its
     * width, keeping the texture's aspect. Returns {x, y, width, height} in window pixels (y from
     * the bottom).
     */
    public static int[] fitBox(int screenWidth, int screenHeight, int textureWidth, int textureHeight) {
        // At 1920x1080, min(486, 1344) gives a width of 486. A 2:1 texture then gives a height of
        // 243, placed at (717, 418).
        int boxWidth = Math.max(1, Math.round(Math.min(
                0.45000002F * screenHeight, 0.7F * screenWidth)));
        int boxHeight = Math.max(1, Math.round((float) boxWidth * textureHeight / textureWidth));
        return new int[] {(screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2,
                boxWidth, boxHeight};
    }

    /** Draws the mark into the main render target while the player holds a skill. */
    public static void drawMark() {
        if (!enabled || disabled) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (SkillItem.findHeld(player) == null) {
            return;
        }
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Only a GL texture that is still open can be attached by id. Anything else skips the mark
        // for this frame.
        if (!(main.getColorTexture() instanceof GlTexture colorTexture) || colorTexture.isClosed()) {
            return;
        }
        // A zero id skips this frame. The lookup is tried again on the next call.
        int texture = ParticleSpriteRenderer.getTextureId(WATERMARK_PATH);
        if (texture == 0) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        // State is captured before any GL call below, so finally can restore it even when a call
        // throws.
        SpellEffectsRenderer.GlStateSnapshot state = SpellEffectsRenderer.GlStateSnapshot.capture();
        try {
            // The texture size is queried only when the id changes, not every frame.
            if (watermarkTexture != texture) {
                watermarkTexture = texture;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                textureWidth = Math.max(1, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                        GL11.GL_TEXTURE_WIDTH));
                textureHeight = Math.max(1, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                        GL11.GL_TEXTURE_HEIGHT));
            }
            int width = main.width;
            int height = main.height;
            int[] box = fitBox(width, height, textureWidth, textureHeight);
            int boxWidth = box[2];
            int boxHeight = box[3];

            // This must run before the blit. On first use it creates the program, VAO, both
            // framebuffers and the copy texture, and it resizes the copy whenever the box size
            // changes.
            ensureTargets(boxWidth, boxHeight);

            // Copy the box region of the main color texture into the copy texture, then draw back
            // into the main target.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, drawFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
                    colorTexture.glId(), 0);
            // drawFramebuffer holds the main color texture and readFramebuffer holds the copy.
            // This blit reads the box from main and writes it to the copy's origin.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readFramebuffer);
            // Source and destination are the same size, so NEAREST copies pixel for pixel.
            GL30.glBlitFramebuffer(box[0], box[1], box[0] + boxWidth, box[1] + boxHeight, 0, 0, boxWidth, boxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, drawFramebuffer);
            // The viewport limits the draw to the box region of the main target.
            GL11.glViewport(box[0], box[1], boxWidth, boxHeight);

            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            // With blending off, the shader output replaces the box pixels. It samples the copy
            // because reading the texture being drawn into is undefined in GL.
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);

            GL20.glUseProgram(program.id);
            GL30.glBindVertexArray(vao);
            // This unbinds sampler objects on units 0 and 1 so each texture's own parameters
            // apply.
            GL33.glBindSampler(0, 0);
            GL33.glBindSampler(1, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, copyTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(program.getUniformLocation("DiffuseSampler"), 0);
            GL20.glUniform1i(program.getUniformLocation("AuxSampler"), 1);
            GL20.glUniform4f(program.getUniformLocation("Box"), box[0], box[1], boxWidth, boxHeight);
            GL20.glUniform1f(program.getUniformLocation("Strength"), STRENGTH);
            // The VAO has no attribute buffers, so the three vertices get their positions in the
            // shader.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } catch (RuntimeException failure) {
            // Any runtime failure, including a shader load error or an incomplete copy target from
            // ensureTargets, turns the mark off for the rest of the session.
            disabled = true;
            ShootingStarDemo.LOGGER.error("Frame mark disabled: {}", String.valueOf(failure));
        } finally {
            state.restore();
        }
    }

    private static void ensureTargets(int width, int height) {
        if (program == null) {
            try {
                // The IOException is wrapped so it reaches the RuntimeException handler in
                // drawMark.
                program = ShaderProgram.compile("watermark", ShaderProgram.readSource("watermark"));
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
            vao = GL30.glGenVertexArrays();
            drawFramebuffer = GL30.glGenFramebuffers();
            readFramebuffer = GL30.glGenFramebuffers();
            copyTexture = GL11.glGenTextures();
        }
        // Storage is reallocated only when the box size changes, such as after a window resize or
        // a texture with a new size.
        if (width == lastWidth && height == lastHeight) {
            return;
        }
        lastWidth = width;
        lastHeight = height;
        // Unbind any pixel unpack buffer so the null upload only allocates storage, then restore it.
        int previousUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, copyTexture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        // Null data only allocates storage. The blit fills the contents every frame.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpack);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, readFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
                copyTexture, 0);
        // The draw and read buffers are framebuffer state, so they are set while readFramebuffer
        // is bound.
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("copy target incomplete");
        }
    }
}
