/*
 * Draws a mark texture over a box centred in the main render target, using a shader fed with the
 * scene pixels behind that box. The draw only happens when enabled is true, a skill item is held,
 * and the target colour texture and mark texture are both available. Each frame copies the box
 * region into a private texture with a framebuffer blit, then draws over the box with both
 * textures bound. ensureCopyTarget must run before the shader or GL objects are used. All GL state
 * is captured first and restored in every path, and any RuntimeException turns the renderer off
 * for good.
 */
package cyou.rimuru.shootingstardemo.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.magic.SkillItem;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.class_10868;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public final class FrameMarkRenderer {
	private static final String watermarkPath = "misc/watermark.png";
	private static final float maxWidthFraction = 0.7f;
	private static final float maxHeightFraction = 0.45000002f;
	/**
	 * One 8-bit channel step, passed to the shader as the Strength uniform.
	 */
	private static final float strength = 1.0f / 255.0f;

	/**
	 * Public switch; disabled is separate, is set only after a failure, and nothing here clears
	 * it.
	 */
	public static boolean enabled = true;
	private static boolean disabled;

	private static ShaderProgram shader;
	private static int vertexArray;
	private static int drawFramebuffer;
	private static int readFramebuffer;
	private static int copyTexture;
	private static int copyWidth;
	private static int copyHeight;
	/**
	 * Id of the last mark texture whose size was read. It starts at 0, and a 0 id returns early in
	 * render, so the first real texture always triggers the size query.
	 */
	private static int boundTexture;
	/**
	 * Starting at 1 keeps the division in computeLayout away from zero before any size has been
	 * read.
	 */
	private static int textureWidth = 1;
	private static int textureHeight = 1;

	private FrameMarkRenderer() {
	}

	/**
	 * {@code [x, y, width, height]} of the mark in GL (bottom-left origin) window coordinates.
	 */
	public static int[] computeLayout(final int screenWidth, final int screenHeight, final int textureWidth, final int textureHeight) {
		// The width is the smaller of 45% of screen height and 70% of screen width, for example
		// 1920x1080 gives min(486, 1344) = 486.
		final int width = Math.max(1, Math.round(Math.min(maxHeightFraction * screenHeight, maxWidthFraction * screenWidth)));
		// The height keeps the texture's aspect ratio, so a 256x128 texture gives
		// round(486*128/256) = 243, and the box becomes x=717, y=418. textureWidth must be at
		// least 1.
		final int height = Math.max(1, Math.round((float) width * textureHeight / textureWidth));
		return new int[] {(screenWidth - width) / 2, (screenHeight - height) / 2, width, height};
	}

	public static void render() {
		if (!enabled || disabled) return;
		/* only while the player holds a skill item */
		if (SkillItem.findHeld(class_310.method_1551().field_1724) == null) return;

		final class_276 mainTarget = class_310.method_1551().method_1522();
		// The target's colour texture must be a class_10868 that is not closed, because its GL id
		// is attached to the framebuffer below.
		if (!((Object) mainTarget.method_30277() instanceof final class_10868 colorTexture) || colorTexture.isClosed()) return;
		final int watermark = TextureLoader.getTexture(watermarkPath);
		if (watermark == 0) return;

		// The snapshot is taken before any GL change so that the finally block can undo
		// everything, including the texture bind done for the size query.
		RenderSystem.assertOnRenderThread();
		final SpellEffectsRenderer.GlStateSnapshot snapshot = SpellEffectsRenderer.GlStateSnapshot.captureState();
		try {
			// The size is queried only when the mark texture id changes, which saves two GL
			// queries per frame.
			if (FrameMarkRenderer.boundTexture != watermark) {
				FrameMarkRenderer.boundTexture = watermark;
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, watermark);
				textureWidth = Math.max(1, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH));
				textureHeight = Math.max(1, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
			}

			// Target field_1482 and field_1481 are passed as screen width and height, and the copy
			// texture is sized to the box.
			final int[] layout = computeLayout(mainTarget.field_1482, mainTarget.field_1481, textureWidth, textureHeight);
			ensureCopyTarget(layout[2], layout[3]);

			/* copy the scene behind the mark into the copy texture */
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, drawFramebuffer);
			// drawFramebuffer carries the scene colour texture and is the blit source.
			// readFramebuffer holds copyTexture and is the blit destination.
			GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture.method_68427(), 0);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, drawFramebuffer);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, readFramebuffer);
			// Source and destination rectangles have the same size, so NEAREST copies the pixels
			// without scaling, with the box corner landing at (0,0).
			GL30.glBlitFramebuffer(layout[0], layout[1], layout[0] + layout[2], layout[1] + layout[3], 0, 0, layout[2], layout[3], GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);

			/* draw the mark over its box in the scene with depth, blend, culling and scissor off */
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, drawFramebuffer);
			// Limiting the viewport to the box makes the full-screen triangle cover only the box.
			GL11.glViewport(layout[0], layout[1], layout[2], layout[3]);
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glDepthMask(false);
			GL11.glDisable(GL11.GL_BLEND);
			GL11.glDisable(GL11.GL_CULL_FACE);
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glColorMask(true, true, true, true);
			GL20.glUseProgram(FrameMarkRenderer.shader.programId);
			GL30.glBindVertexArray(FrameMarkRenderer.vertexArray);
			// Unbinding samplers on both units lets each texture's own filter parameters apply.
			GL33.glBindSampler(0, 0);
			GL33.glBindSampler(1, 0);

			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, FrameMarkRenderer.copyTexture);
			GL13.glActiveTexture(GL13.GL_TEXTURE1);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, watermark);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL20.glUniform1i(FrameMarkRenderer.shader.uniformLocation("DiffuseSampler"), 0);
			GL20.glUniform1i(FrameMarkRenderer.shader.uniformLocation("AuxSampler"), 1);
			GL20.glUniform4f(FrameMarkRenderer.shader.uniformLocation("Box"), layout[0], layout[1], layout[2], layout[3]);
			GL20.glUniform1f(FrameMarkRenderer.shader.uniformLocation("Strength"), FrameMarkRenderer.strength);

			// Three vertices with no attributes, because the vertex shader builds its triangle
			// from gl_VertexID.
			GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
		} catch (final RuntimeException error) {
			// Later calls return at the first check, so the warning is logged once.
			disabled = true;
			ShootingStarDemo.LOGGER.warn("Frame mark disabled: {}", String.valueOf(error));
		} finally {
			snapshot.restoreState();
		}
	}

	private static void ensureCopyTarget(final int width, final int height) {
		// The first call creates the shader and all GL objects. An IOException is rethrown as
		// IllegalStateException so that render's RuntimeException handler disables the renderer.
		if (FrameMarkRenderer.shader == null) {
			try {
				FrameMarkRenderer.shader = ShaderProgram.compileProgram("watermark", ShaderProgram.readShaderSource("watermark"));
			} catch (final IOException error) {
				throw new IllegalStateException(error);
			}
			FrameMarkRenderer.vertexArray = GL30.glGenVertexArrays();
			FrameMarkRenderer.drawFramebuffer = GL30.glGenFramebuffers();
			FrameMarkRenderer.readFramebuffer = GL30.glGenFramebuffers();
			FrameMarkRenderer.copyTexture = GL11.glGenTextures();
		}
		// copyWidth starts at 0 and layout sizes are at least 1, so the first call always
		// allocates storage.
		if (width == FrameMarkRenderer.copyWidth && height == FrameMarkRenderer.copyHeight) return;

		FrameMarkRenderer.copyWidth = width;
		FrameMarkRenderer.copyHeight = height;
		// The pixel unpack buffer is unbound so that the null data pointer allocates empty storage
		// instead of reading from a bound buffer. The previous binding is put back afterwards.
		final int boundPbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, FrameMarkRenderer.copyTexture);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, boundPbo);

		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, FrameMarkRenderer.readFramebuffer);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, FrameMarkRenderer.copyTexture, 0);
		GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
		GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
		// The size fields are already updated, so the thrown exception disables the renderer
		// rather than the check being retried.
		if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("copy target incomplete");
		}
	}
}
