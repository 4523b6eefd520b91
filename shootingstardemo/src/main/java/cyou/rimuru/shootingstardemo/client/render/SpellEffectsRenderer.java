/*
 * Applies a chain of full-screen shader passes to the game's frame and composites the result back
 * into the color texture it came from. render sizes the private targets through prepareTargets and
 * copies the frame's color and depth into the snapshot framebuffer. It then ping-pongs each
 * EffectPass between two fx-sized targets, optionally builds a bloom pyramid, and draws the
 * composite shader into mainFbo at full size. Alongside this it keeps a ring of quarter-size
 * frames for rewind, a frozen hold copy, and a full-size copy of the last frame for reuse under an
 * fps cap. render and renderPass each save GL state with GlStateSnapshot and restore it in a
 * finally block.
 */
package cyou.rimuru.shootingstardemo.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.SpellEffectReporter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10868;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Runs the Shooting Star post-processing shaders.
 * <p>
 * The main render target's color and depth are copied into a private
 * snapshot; the effect passes read that snapshot and the final composite is
 * written back into the main color target.
 */
public final class SpellEffectsRenderer {

	/**
	 * Compiled programs keyed by effect label. A label that fails goes into failedShaders instead
	 * and is not compiled again until dispose clears both collections.
	 */
	private final Map<String, ShaderProgram> shaderCache = new HashMap<>();
	private final Set<String> failedShaders = new HashSet<>();

	private static final int BLOOM_LEVELS = 5;
	// Pixel count the effects resolution is scaled towards.
	private static final double PIXEL_BUDGET = 2_300_000.0;

	// Ping-pong targets for chaining effect passes.
	private final int[] pingFbos = new int[2];
	/**
	 * A pass draws into pingFbos[write] and the next pass samples pingTextures at the same index,
	 * so after the loop the last written target is at index write ^ 1.
	 */
	private final int[] pingTextures = new int[2];
	// Bloom pyramid: each level is half the size of the previous one.
	private final int[] bloomDownFbos = new int[BLOOM_LEVELS];
	private final int[] bloomDownTextures = new int[BLOOM_LEVELS];
	private final int[] bloomUpFbos = new int[BLOOM_LEVELS];
	private final int[] bloomUpTextures = new int[BLOOM_LEVELS];
	/**
	 * Holds [level][0] as width and [level][1] as height. allocateTargets fills each level with
	 * the fx size shifted right by level + 1, never below 1.
	 */
	private final int[][] bloomSizes = new int[BLOOM_LEVELS][2];

	/**
	 * Shared by every setMatrixUniform call, so its contents are only valid until the next upload.
	 */
	private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
	private final UniformWriter uniformWriter = new UniformWriter();

	// GPU scene history for the rewind shader: a ring of reduced-resolution
	// frames with their capture times.
	private static final int HISTORY_SIZE = 64;
	/**
	 * With 64 slots and at most one capture per 33 ms, the ring covers about 2.1 seconds of
	 * frames.
	 */
	private static final long FRAME_INTERVAL_NANOS = 33_000_000L; // ~30fps capture
	private final int[] historyTextures = new int[HISTORY_SIZE];
	private final long[] historyTimes = new long[HISTORY_SIZE];
	/**
	 * Stays 0 while no history exists; the 64 history textures are allocated only while it is
	 * non-zero.
	 */
	private int historyFbo;
	private int historyWidth, historyHeight;
	/**
	 * Slot the next capture writes. The newest frame sits at historyHead - 1, modulo HISTORY_SIZE.
	 */
	private int historyHead;
	/**
	 * Number of valid slots, capped at HISTORY_SIZE. While it is 0 there is nothing to rewind to.
	 */
	private int historyCount;
	private long lastHistoryTime;
	/**
	 * Counts consecutive render calls with rewind disabled while history is allocated.
	 */
	private int skippedFrames;

	// Targets allocated for the current frame size.
	private int mainFbo;
	/**
	 * Owns sceneTexture and depthTexture, the full-size copies of the game's color and depth that
	 * the passes read.
	 */
	private int snapshotFbo;
	private int sceneTexture;
	private int depthTexture;
	private int depthSampler;
	private int vao;
	private int mainWidth, mainHeight;
	/**
	 * Resolution the effect passes and bloom run at; equals mainWidth × mainHeight when the budget
	 * needs no downscaling.
	 */
	private int fxWidth, fxHeight;
	/**
	 * Despite its name, this framebuffer wraps sceneLowTexture, the fx-sized copy of the scene.
	 */
	private int bloomFbo;
	private int sceneLowTexture;
	/**
	 * Internal format read back from the source depth texture. A change in it forces
	 * allocateTargets to run again.
	 */
	private int depthFormat;

	// Held camera-freeze copy.
	private int holdFbo;
	private int holdTexture;
	/**
	 * Set on the first frame a hold is requested. Cleared only once the hold is released and
	 * holdFade has fallen to 0.001 or below.
	 */
	private boolean holdActive;

	private float gameTime;
	private boolean initialized;
	/**
	 * Stays 0 until renderPass first allocates the one-texel targets; dispose also checks it.
	 */
	private int scratchVao;

	// One-texel targets for test-drawing a shader.
	private final int[] diagFbos = new int[2];
	private final int[] diagTextures = new int[2];

	// Adaptive quality: the effects resolution follows measured GPU time.
	// The budget is quantized to 1/16 steps so jitter never forces
	// reallocation.
	private double gpuBudget = 1.0;
	/**
	 * The last quantized budget, kept so that a change is logged only once.
	 */
	private double lastBudget = 1.0;
	/**
	 * Last measured GPU time in milliseconds. adjustBudget resets it to 0 after using it, so 0
	 * means no new sample.
	 */
	private double gpuMillis;
	private long gpuTimerStart;
	/**
	 * Counts frames that had passes; only every eighth one is timed.
	 */
	private int gpuSampleCount;
	private int gpuLogCount;
	private boolean gpuTiming;

	// Copy of the last presented frame, reused while ghost-frame mode is active,
	// plus the time it was presented.
	private int auxFbo;
	private int auxTexture;
	/**
	 * Whether auxTexture holds a frame that the fps-cap path may show again.
	 */
	private boolean hasPrevFrame;
	private long lastFrameTime;

	/**
	 * Runs every active effect over a snapshot of the main target and writes
	 * the result back into Minecraft's current color target.
	 */
	public void render(List<EffectPass> items, FlashState flash, Matrix4f projection, Matrix4f modelView, float time) {
		// Returns early unless both the color and depth attachments of this target are class_10868
		// instances, whose method_68427 values are used below as GL texture names.
		class_276 mainTarget = class_310.method_1551().method_1522();
		if (!(mainTarget.method_30277() instanceof class_10868 sourceColor)
				|| !(mainTarget.method_30278() instanceof class_10868 sourceDepth)) {
			return;
		}
		RenderSystem.assertOnRenderThread();
		gameTime = time;

		// Captured before any GL change, so the finally block restores the caller's bindings even
		// when a pass throws or the early ghost-frame return is taken.
		GlStateSnapshot snapshot = GlStateSnapshot.captureState();
		try {
			long now = System.nanoTime();
			// Burst mode: within the frame interval, reuse the previously
			// presented frame instead of rendering. Not possible right after a
			// resize, where a fresh frame is rendered instead.
			boolean ghostEligible = flash.fpsCap > 0.5f && hasPrevFrame && mainWidth == mainTarget.field_1482 && mainHeight == mainTarget.field_1481;
			// Example: fpsCap 30 gives 1e9 / 30 ≈ 33,333,333 ns. Any call within that time of
			// lastFrameTime just blits auxTexture into the game's color texture, and nothing else
			// runs.
			if (ghostEligible && now - lastFrameTime < (long) (1e9 / flash.fpsCap)) {
				GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFbo);
				// The source color texture is attached here because this path skips
				// prepareTargets, which normally attaches it.
				GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
						sourceColor.method_68427(), 0);
				GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, auxFbo);
				GL30.glBlitFramebuffer(0, 0, mainWidth, mainHeight, 0, 0, mainWidth, mainHeight,
						GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
				return;
			}
			// The budget only adapts while frames are rendered normally.
			if (flash.fpsCap <= 0.5f) {
				// gpuMillis still holds the previous timed frame's result, because timing for this
				// frame starts only below.
				adjustBudget(!items.isEmpty());
			}
			// Rounds the budget up to 1/16 steps. For example, a budget of 0.7 gives ceil(11.2) /
			// 16 = 12 / 16 = 0.75.
			double scale = Math.ceil(gpuBudget * 16.0) / 16.0;
			if (scale != lastBudget) {
				lastBudget = scale;
				ShootingStarDemo.LOGGER.info("Spell FX budget {}%", Math.round(scale * 100.0));
			}
			// Scales each axis by the square root of the pixel ratio. At budget 0.75 on 2560×1440
			// (3,686,400 pixels), sqrt(1,725,000 / 3,686,400) ≈ 0.684, giving 1751×985. Frames
			// already under the budget keep a factor of 1.0.
			double resolutionScale = Math.min(1.0, Math.sqrt(PIXEL_BUDGET * scale
					/ Math.max(1.0, (double) mainTarget.field_1482 * mainTarget.field_1481)));
			int renderWidth = Math.max(2, (int) (mainTarget.field_1482 * resolutionScale));
			int renderHeight = Math.max(2, (int) (mainTarget.field_1481 * resolutionScale));
			// field_1482 and field_1481 become mainWidth and mainHeight, and the scaled pair
			// becomes fxWidth and fxHeight. The textures from method_68427 are attached to
			// mainFbo.
			prepareTargets(mainTarget.field_1482, mainTarget.field_1481, renderWidth, renderHeight,
					sourceColor.method_68427(), sourceDepth.method_68427());
			// Whether the effects render at a reduced resolution.
			int scaledFrame = (fxWidth == mainWidth && fxHeight == mainHeight) ? 0 : 1;
			// Must follow prepareTargets, which attaches this frame's source textures to mainFbo
			// and sizes the snapshot copies.
			copyDepth(sourceDepth.method_68427());
			if (!initialized) {
				initialized = true;
				// Runs once, after the first depth copy, so that it can compare the copy with its
				// source.
				logDiagnostics(sourceColor.method_68427(), sourceDepth.method_68427());
			}

			// Started after the copies and before the passes, so a timed frame measures the effect
			// chain, bloom and composite.
			beginGpuTiming(!items.isEmpty());
			// Full-screen passes run without depth test, blending, culling or
			// scissor.
			GL11.glViewport(0, 0, fxWidth, fxHeight);
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glDepthMask(false);
			GL11.glDisable(GL11.GL_BLEND);
			GL11.glDisable(GL11.GL_CULL_FACE);
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glColorMask(true, true, true, true);
			// Clear sampler objects on the units the passes use.
			GL33.glBindSampler(0, 0);
			GL33.glBindSampler(1, 0);
			GL33.glBindSampler(2, 0);
			GL33.glBindSampler(3, 0);
			GL33.glBindSampler(4, 0);
			GL33.glBindSampler(5, 0);
			// No vertex attributes are set up on vao. Every pass draws a single three-vertex
			// triangle with it.
			GL30.glBindVertexArray(vao);

			// Computed once per frame and passed unchanged to every pass through setupPass.
			Matrix4f invProj = new Matrix4f(projection).invert();
			Matrix4f invView = new Matrix4f(modelView).invert();
			Matrix4f viewProj = new Matrix4f(projection).mul(modelView);

			// Starts as the full-size snapshot. After each pass it moves to that pass's fx-sized
			// output.
			int current = sceneTexture;
			int write = 0;
			// While a hold is live, only its frozen copy is displayed and the
			// effect chain is skipped.
			boolean holdDisplay = flash.hold > 0.5f && holdActive;
			if (holdDisplay) {
				current = holdTexture;
				items = List.of();
			}
			// The list order is the pass order: each effect reads the previous effect's output as
			// DiffuseSampler.
			for (EffectPass item : items) {
				ShaderProgram program = loadShader(item.shader());
				if (program == null) {
					continue; // effects whose shader failed to build are skipped
				}
				GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, pingFbos[write]);
				setupPass(program, current, invProj, invView, viewProj);
				// The effect's own uniforms go after setupPass, so they can overwrite OutSize or
				// GTime and take texture units from 6 upward.
				item.uniforms().accept(uniformWriter);
				GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
				current = pingTextures[write];
				write ^= 1;
			}
			// The first frame a hold is requested, capture the current result
			// into the hold texture; it is displayed from the next frame on.
			if (flash.hold > 0.5f && !holdActive) {
				// With no pass drawn, current is still the full-size scene, so the blit reads the
				// snapshot at main size. Otherwise it reads the last ping target at fx size. Both
				// cases scale into the fx-sized hold texture.
				boolean fromScene = current == sceneTexture;
				GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fromScene ? snapshotFbo : pingFbos[write ^ 1]);
				GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, holdFbo);
				GL30.glBlitFramebuffer(0, 0, fromScene ? mainWidth : fxWidth, fromScene ? mainHeight : fxHeight, 0,
						0, fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
				holdActive = true;
			} else if (flash.hold <= 0.5f && flash.holdFade <= 0.001f) {
				holdActive = false;
			}

			// A result of 0 means no bloom this frame. That happens when bloom is off, when a hold
			// is displayed, or when the bloom shaders failed.
			int bloom = (flash.bloom > 0.001f && !holdDisplay) ? runBloom(current, flash, invProj, invView, viewProj) : 0;
			// sceneLowTexture is refreshed only when effects run below full size. At full size the
			// composite gets Upscaled 0.
			if (scaledFrame != 0) {
				// Downscaled copy of the scene for SceneLowSampler.
				GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFbo);
				GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomFbo);
				GL30.glBlitFramebuffer(0, 0, mainWidth, mainHeight, 0, 0, fxWidth, fxHeight,
						GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
			}
			ShaderProgram composite = loadShader("composite");
			// Composite the result into the main color target.
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFbo);
			// The composite covers the whole main target, unlike the fx-sized passes.
			GL11.glViewport(0, 0, mainWidth, mainHeight);
			if (composite != null) {
				setupPass(composite, current, invProj, invView, viewProj);
				// With bloom 0 this binds texture 0, leaving unit 2 empty.
				bindAuxSampler(bloom);
				// Takes unit 6, the first unit after the fixed slots, because setupPass has just
				// reset nextUnit.
				uniformWriter.setUniformInt("SceneSampler", sceneTexture);
				bindSampler(3, sceneLowTexture, "SceneLowSampler");
				// The smallest down level, level 4, serves as the exposure input whenever bloom
				// ran.
				bindSampler(4, bloom != 0 ? bloomDownTextures[BLOOM_LEVELS - 1] : 0, "ExposureSampler");
				bindSampler(5, holdTexture, "HoldSampler");
				uniformWriter.setUniform1f("AutoExposure", bloom != 0 ? 1f : 0f);
				// Example: on a scaled frame with synthetic 0.25 this gives 0.75. With synthetic
				// of 1 or more, or while a hold is shown, it gives 0.
				uniformWriter.setUniform1f("Upscaled", scaledFrame != 0 && !holdDisplay ? 1f - Math.min(1f, flash.synthetic) : 0f);
				// The third component carries holdFade only while a hold is fading out, that is,
				// active but not displayed.
				uniformWriter.setUniform4f("Grade", flash.gradeX, flash.gradeY, (holdActive && !holdDisplay) ? flash.holdFade : 0f,
						flash.gradeW);
				// Replaces the fx-sized OutSize that setupPass wrote, because this draw is full
				// size.
				uniformWriter.setUniform2f("OutSize", mainWidth, mainHeight);
				uniformWriter.setUniform1f("Bloom", bloom != 0 ? flash.bloom : 0f);
				uniformWriter.setUniform4f("Impact", flash.ringLevel, flash.ringColor, flash.ringCenterX,
						flash.ringCenterY);
				uniformWriter.setUniform1f("Shake", flash.shake);
				uniformWriter.setUniform1f("Aberration", flash.aberration);
				uniformWriter.setUniform1f("Desaturate", flash.desaturate);
				uniformWriter.setUniform1f("ZoomBlur", flash.zoomBlur);
				uniformWriter.setUniform4f("Flash", flash.tintRed, flash.tintGreen, flash.tintBlue, flash.tintLevel);
				uniformWriter.setUniform4f("Vignette", flash.vignetteRed, flash.vignetteGreen, flash.vignetteBlue,
						flash.vignetteLevel);
				GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
			} else if (current != sceneTexture) {
				GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, pingFbos[write ^ 1]);
				GL30.glBlitFramebuffer(0, 0, fxWidth, fxHeight, 0, 0, mainWidth, mainHeight,
						GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
			}
			endGpuTiming(!items.isEmpty());

			// Runs after the composite, so captures store the finished frame in mainFbo. A rewind
			// draw then overwrites that frame.
			updateRewindHistory(flash, now, invProj, invView, viewProj);

			// Keep the presented frame for ghost-frame reuse.
			if (flash.fpsCap > 0.5f) {
				// Copies the presented frame only while a cap is set, so the early-return path
				// always has a same-size frame to show.
				GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFbo);
				GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, auxFbo);
				GL30.glBlitFramebuffer(0, 0, mainWidth, mainHeight, 0, 0, mainWidth, mainHeight,
						GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
				hasPrevFrame = true;
				lastFrameTime = now;
			} else {
				// Ensures that when a cap is next turned on, a fresh frame is rendered before any
				// reuse.
				hasPrevFrame = false;
			}
		} catch (RuntimeException failure) {
			// Incomplete-framebuffer exceptions and runtime failures from passes end up here. The
			// frame keeps whatever was drawn so far, and the finally block restores GL state.
			ShootingStarDemo.LOGGER.error("The Shooting Star post-processing failed", failure);
			SpellEffectReporter.reportFailure("the effects renderer", String.valueOf(failure));
		} finally {
			snapshot.restoreState();
		}
	}

	/**
	 * Stores the current frame in the reduced-resolution GPU history or, while
	 * a rewind is requested, draws the matching history frame over the main
	 * target.
	 */
	private void updateRewindHistory(FlashState flash, long now, Matrix4f invProj, Matrix4f invView,
			Matrix4f viewProj) {
		if (flash.rewindEnabled < 0.5f) {
			// The ++ runs only while history exists, so the textures are freed on the 601st
			// consecutive disabled call.
			if (historyFbo != 0 && ++skippedFrames > 600) {
				releaseHistory(); // released after 600 idle frames
			}
			return;
		}
		skippedFrames = 0;
		// A quarter of the main size with at least 2 texels per axis; 1920×1080 gives 480×270.
		int historyWidthCurrent = Math.max(2, mainWidth / 4);
		int historyHeightCurrent = Math.max(2, mainHeight / 4);
		// Reallocation on a size change discards every stored frame by resetting historyHead and
		// historyCount.
		if (historyFbo == 0 || historyWidth != historyWidthCurrent || historyHeight != historyHeightCurrent) {
			releaseHistory();
			historyFbo = GL30.glGenFramebuffers();
			// glTexImage2D with a 0L pointer would read from a bound pixel-unpack buffer. The
			// buffer is unbound so the textures get storage without data, and the old binding is
			// restored afterwards.
			int previousUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
			try {
				for (int slot = 0; slot < HISTORY_SIZE; slot++) {
					historyTextures[slot] = GL11.glGenTextures();
					allocateLdrTexture(historyTextures[slot], historyWidthCurrent, historyHeightCurrent);
				}
			} finally {
				GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpackBuffer);
			}
			historyWidth = historyWidthCurrent;
			historyHeight = historyHeightCurrent;
			historyHead = 0;
			historyCount = 0;
		}
		// While a rewind is requested the method returns before capturing, so no new frames enter
		// the ring until the rewind ends.
		if (flash.rewindSeconds >= 0f && historyCount > 0) {
			ShaderProgram rewind = loadShader("ton_rewind");
			if (rewind != null) {
				int slot = historyIndexFor(flash.rewindSeconds);
				GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFbo);
				GL11.glViewport(0, 0, mainWidth, mainHeight);
				setupPass(rewind, historyTextures[slot], invProj, invView, viewProj);
				// Packs game time, mix, and requested seconds into a single vec4; the fourth
				// component is unused and set to 0.
				uniformWriter.setUniform4f("R0", gameTime, flash.rewindMix, flash.rewindSeconds, 0f);
				uniformWriter.setUniform2f("OutSize", mainWidth, mainHeight);
				GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
			}
			return;
		}
		// Throttled by System.nanoTime, so captures happen at most about 30 times per second
		// whatever the frame rate.
		if (now - lastHistoryTime < FRAME_INTERVAL_NANOS) {
			return;
		}
		lastHistoryTime = now;
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFbo);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, historyFbo);
		// One framebuffer serves all 64 textures, so the target slot is re-attached before every
		// capture.
		GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
				historyTextures[historyHead], 0);
		GL30.glBlitFramebuffer(0, 0, mainWidth, mainHeight, 0, 0, historyWidth, historyHeight,
				GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
		historyTimes[historyHead] = now;
		// When the ring is full this overwrites the oldest frame, and historyCount stays at 64.
		historyHead = (historyHead + 1) % HISTORY_SIZE;
		historyCount = Math.min(historyCount + 1, HISTORY_SIZE);
	}

	/** Finds the oldest stored frame that is at most the given seconds older than the newest one. */
	private int historyIndexFor(float requested) {
		// Example: stored times 858, 891, 924, 957 and 990 ms with a request of 0.1 s give target
		// 890. The walk accepts 990, 957, 924 and 891, stops at 858, and returns the slot holding
		// 891.
		int newest = (historyHead - 1 + HISTORY_SIZE) % HISTORY_SIZE;
		long target = historyTimes[newest] - (long) (requested * 1e9);
		int found = newest;
		// Bounded by historyCount, so slots never written are never compared.
		for (int offset = 0; offset < historyCount; offset++) {
			int slot = (newest - offset + HISTORY_SIZE) % HISTORY_SIZE;
			// Stops at the first frame older than target. A request of 0, a negative request, or a
			// single stored frame returns the newest slot.
			if (historyTimes[slot] < target) {
				break;
			}
			found = slot;
		}
		return found;
	}

	/**
	 * Does nothing while historyFbo is 0. historyTimes and historyHead keep their values, but no
	 * read uses them once historyCount is 0.
	 */
	private void releaseHistory() {
		if (historyFbo != 0) {
			GL30.glDeleteFramebuffers(historyFbo);
			for (int slot = 0; slot < HISTORY_SIZE; slot++) {
				GL11.glDeleteTextures(historyTextures[slot]);
				historyTextures[slot] = 0;
			}
			historyFbo = 0;
			historyCount = 0;
		}
	}

	/** Asymmetric feedback: degrade immediately, recover gradually. */
	private void adjustBudget(boolean activePass) {
		// Frames without passes raise the budget by 5% each, for example 0.5 to 0.525, up to 1.0.
		if (!activePass) {
			gpuBudget = Math.min(1.0, gpuBudget * 1.05);
			return;
		}
		// Because gpuMillis is zeroed after use, the budget moves only on calls that follow a
		// timed frame.
		if (gpuMillis <= 0.0) {
			return;
		}
		// The target is budget × 16 / measured ms, limited by method_15350 to the range 0.25 to
		// 1.0. Budget 1.0 measured at 20 ms gives 0.8, taken at once. A rise covers only a third
		// of the gap: 0.5 toward 1.0 becomes 0.665.
		double framePasses = 16.0;
		double limitedTarget = class_3532.method_15350(gpuBudget * framePasses / gpuMillis, 0.25, 1.0);
		double target = limitedTarget < gpuBudget ? limitedTarget : gpuBudget + (limitedTarget - gpuBudget) * 0.33;
		gpuBudget = class_3532.method_15350(target, 0.25, 1.0);
		// Logs on every sixth budget adjustment.
		if (++gpuLogCount % 6 == 0) {
			ShootingStarDemo.LOGGER.info("Spell FX gpu {} ms at {}% budget", Math.round(gpuMillis * 10) / 10.0,
					Math.round(gpuBudget * 100));
		}
		gpuMillis = 0.0;
	}

	private void beginGpuTiming(boolean activePass) {
		// Only every eighth frame with passes is timed, because a timed frame stalls the CPU twice
		// in glFinish.
		gpuTiming = activePass && ++gpuSampleCount % 8 == 0;
		if (gpuTiming) {
			GL11.glFinish(); // flush in-flight GPU work so its time isn't billed to us
			gpuTimerStart = System.nanoTime();
		}
	}

	private void endGpuTiming(boolean activePass) {
		if (!gpuTiming) {
			return;
		}
		GL11.glFinish(); // wait for our own passes to complete
		// Wall-clock time across two glFinish calls, so it includes CPU work between them as well
		// as GPU work.
		gpuMillis = (System.nanoTime() - gpuTimerStart) / 1e6;
		gpuTiming = false;
	}

	/**
	 * Builds a five-level bloom pyramid from the given input: downsample passes
	 * followed by upsample passes. Returns the output texture, or 0 when the
	 * bloom shaders are unavailable.
	 */
	private int runBloom(int sceneInput, FlashState flash, Matrix4f invProj, Matrix4f invView, Matrix4f viewProj) {
		ShaderProgram down = loadShader("bloom_down");
		ShaderProgram up = loadShader("bloom_up");
		// Bloom needs both programs. If either failed, no pass runs and 0 is returned.
		if (down == null || up == null) {
			return 0;
		}
		int input = sceneInput;
		int inW = fxWidth;
		int inH = fxHeight;
		// Each level halves the size. For an fxWidth of 1751 the widths are 875, 437, 218, 109 and
		// 54, and level 0 reads the fx-sized input.
		for (int level = 0; level < BLOOM_LEVELS; level++) {
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomDownFbos[level]);
			GL11.glViewport(0, 0, bloomSizes[level][0], bloomSizes[level][1]);
			setupPass(down, input, invProj, invView, viewProj);
			// Every down pass also sees the full-size snapshot as AuxSampler, whatever its main
			// input.
			bindAuxSampler(sceneTexture);
			// TexelSize describes the input being read, not the target being written.
			uniformWriter.setUniform2f("TexelSize", 1f / inW, 1f / inH);
			uniformWriter.setUniform1f("Prefilter", level == 0 ? 1f : 0f);
			uniformWriter.setUniform1f("Synthetic", flash.synthetic);
			// Set to 1 when the bloom input came from an effect pass rather than the raw snapshot.
			uniformWriter.setUniform1f("MaskAlpha", sceneInput != sceneTexture ? 1f : 0f);
			GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
			input = bloomDownTextures[level];
			inW = bloomSizes[level][0];
			inH = bloomSizes[level][1];
		}
		// Starts from the smallest down level as input and writes up-levels 3 to 0. Each step
		// binds the same-size down level as AuxSampler to merge with.
		for (int level = BLOOM_LEVELS - 2; level >= 0; level--) {
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomUpFbos[level]);
			GL11.glViewport(0, 0, bloomSizes[level][0], bloomSizes[level][1]);
			setupPass(up, input, invProj, invView, viewProj);
			bindAuxSampler(bloomDownTextures[level]);
			uniformWriter.setUniform2f("TexelSize", 1f / inW, 1f / inH);
			uniformWriter.setUniform1f("Radius", Math.max(1f, flash.bloomRadius));
			GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
			input = bloomUpTextures[level];
			inW = bloomSizes[level][0];
			inH = bloomSizes[level][1];
		}
		// After the loop this is bloomUpTextures[0], at half the fx size.
		return input;
	}

	/**
	 * Uses uniformWriter.program, so it must follow setupPass. It leaves unit 0 active, which
	 * later binds in the pass assume.
	 */
	private void bindSampler(int unit, int texture, String name) {
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		int location = uniformWriter.program.uniformLocation(name);
		if (location >= 0) {
			GL20.glUniform1i(location, unit);
		}
	}

	/**
	 * Always unit 2, which render clears of sampler objects before the passes.
	 */
	private void bindAuxSampler(int texture) {
		GL13.glActiveTexture(GL13.GL_TEXTURE2);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		int location = uniformWriter.program.uniformLocation("AuxSampler");
		if (location >= 0) {
			GL20.glUniform1i(location, 2);
		}
	}

	// Reads main and snapshot depth at one pixel, logs them with the snapshot
	// color, and reports when the depth copy does not match.
	private void logDiagnostics(int sourceColor, int sourceDepth) {
		// Reads one texel at the horizontal centre, a third of the way up from GL's bottom-left
		// origin, first from the game's depth and then from the copy.
		FloatBuffer pixel = BufferUtils.createFloatBuffer(4);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFbo);
		GL11.glReadPixels(mainWidth / 2, mainHeight / 3, 1, 1, GL30.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, pixel);
		float mainDepth = pixel.get(0);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFbo);
		pixel.clear();
		GL11.glReadPixels(mainWidth / 2, mainHeight / 3, 1, 1, GL30.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, pixel);
		float snapshotDepth = pixel.get(0);
		pixel.clear();
		// snapshotFbo is still the read framebuffer, so this color comes from the snapshot copy.
		GL11.glReadPixels(mainWidth / 2, mainHeight / 3, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, pixel);
		// Picks up any error raised by the three reads.
		int glError = GL11.glGetError();
		ShootingStarDemo.LOGGER.info(
				"Spell FX diagnostic: {}x{} fx {}x{} depthFormat=0x{} mainDepth={} snapshotDepth={} snapshotColor=[{}, {}, {}] glError=0x{}",
				mainWidth, mainHeight, fxWidth, fxHeight, Integer.toHexString(depthFormat), mainDepth, snapshotDepth,
				pixel.get(0), pixel.get(1), pixel.get(2), Integer.toHexString(glError));
		// Any difference above 0.001 is reported, together with the error code.
		if (Math.abs(mainDepth - snapshotDepth) > 0.001f) {
			SpellEffectReporter.reportFailure("the depth copy", "main " + mainDepth + ", copy " + snapshotDepth
					+ ", glError 0x" + Integer.toHexString(glError));
		}
	}

	/** Builds one shader and test-draws it into two one-texel targets. */
	public boolean renderPass(String effectLabel) {
		GlStateSnapshot snapshot = GlStateSnapshot.captureState();
		try {
			// Returns false only when the shader cannot be built. A built program counts as
			// passing once its draws have been submitted and finished.
			ShaderProgram program = loadShader(effectLabel);
			if (program == null) {
				return false;
			}
			// Created once and kept until dispose. Target 0 is RGBA16F and target 1 is RGBA8, so
			// the program is drawn into both output formats.
			if (scratchVao == 0) {
				scratchVao = GL30.glGenVertexArrays();
				for (int index = 0; index < 2; index++) {
					diagFbos[index] = GL30.glGenFramebuffers();
					diagTextures[index] = GL11.glGenTextures();
					if (index == 0) {
						allocateHdrTexture(diagTextures[index], 1, 1);
					} else {
						allocateLdrTexture(diagTextures[index], 1, 1);
					}
					attachFramebuffer(diagFbos[index], diagTextures[index]);
				}
			}
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glDepthMask(false);
			GL11.glDisable(GL11.GL_BLEND);
			GL11.glDisable(GL11.GL_CULL_FACE);
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glColorMask(true, true, true, true);
			GL11.glViewport(0, 0, 1, 1);
			GL30.glBindVertexArray(scratchVao);
			// Only the program is bound; no textures or uniforms are set for these draws.
			GL20.glUseProgram(program.programId);
			for (int fbo : diagFbos) {
				GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
				GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
			}
			// Blocks until both draws have executed before reporting success.
			GL11.glFinish();
			return true;
		} finally {
			snapshot.restoreState();
		}
	}

	public void dispose() {
		// Clearing both collections means every shader is compiled again on its next use.
		shaderCache.values().forEach(ShaderProgram::delete);
		shaderCache.clear();
		failedShaders.clear();
		releaseHistory();
		// vao non-zero marks that prepareTargets created all the per-size names. Zeroing vao and
		// mainWidth makes the next frame recreate and reallocate them.
		if (vao != 0) {
			GL30.glDeleteFramebuffers(pingFbos);
			GL11.glDeleteTextures(pingTextures);
			GL30.glDeleteFramebuffers(bloomDownFbos);
			GL11.glDeleteTextures(bloomDownTextures);
			GL30.glDeleteFramebuffers(bloomUpFbos);
			GL11.glDeleteTextures(bloomUpTextures);
			GL30.glDeleteFramebuffers(mainFbo);
			GL30.glDeleteFramebuffers(snapshotFbo);
			GL30.glDeleteFramebuffers(bloomFbo);
			GL30.glDeleteFramebuffers(holdFbo);
			GL11.glDeleteTextures(sceneTexture);
			GL11.glDeleteTextures(depthTexture);
			GL11.glDeleteTextures(sceneLowTexture);
			GL11.glDeleteTextures(holdTexture);
			GL33.glDeleteSamplers(depthSampler);
			GL30.glDeleteVertexArrays(vao);
			vao = 0;
			mainWidth = 0;
			mainHeight = 0;
		}
		if (auxFbo != 0) {
			GL30.glDeleteFramebuffers(auxFbo);
			GL11.glDeleteTextures(auxTexture);
			auxFbo = 0;
			auxTexture = 0;
		}
		if (scratchVao != 0) {
			GL30.glDeleteFramebuffers(diagFbos);
			GL11.glDeleteTextures(diagTextures);
			GL30.glDeleteVertexArrays(scratchVao);
			scratchVao = 0;
		}
		// Prevents a later frame from reusing auxTexture or holdTexture after they are deleted.
		hasPrevFrame = false;
		holdActive = false;
	}

	private ShaderProgram loadShader(String effectLabel) {
		ShaderProgram program = shaderCache.get(effectLabel);
		// Returns the cached program, or null for a label that already failed, so a broken shader
		// is reported only once.
		if (program != null || failedShaders.contains(effectLabel)) {
			return program;
		}
		try {
			program = ShaderProgram.compileProgram(effectLabel, ShaderProgram.readShaderSource(effectLabel));
			shaderCache.put(effectLabel, program);
			ShootingStarDemo.LOGGER.info("Compiled spell shader {}", effectLabel);
		} catch (Exception failure) {
			failedShaders.add(effectLabel);
			ShootingStarDemo.LOGGER.error("Could not build spell shader {}: {}", effectLabel, failure.getMessage());
			SpellEffectReporter.reportFailure("effect " + effectLabel, String.valueOf(failure.getMessage()));
		}
		return program;
	}

	/** Binds a program and sets its scene, depth and matrix inputs. */
	private void setupPass(ShaderProgram program, int inputTexture, Matrix4f invProj, Matrix4f invView,
			Matrix4f viewProj) {
		// Also records the program in uniformWriter and resets nextUnit to 6, so the extra
		// textures of each pass start after the fixed slots.
		GL20.glUseProgram(program.programId);
		uniformWriter.program = program;
		uniformWriter.nextUnit = UniformWriter.FIRST_FREE_UNIT;
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, inputTexture);
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		// Unit 1 always carries the snapshot depth copy, not the game's own depth texture.
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		setIntUniform(program.uniformLocation("DiffuseSampler"), 0);
		setIntUniform(program.uniformLocation("DepthSampler"), 1);
		setMatrixUniform(program.uniformLocation("InvProj"), invProj);
		setMatrixUniform(program.uniformLocation("InvView"), invView);
		setMatrixUniform(program.uniformLocation("ViewProj"), viewProj);
		// Defaults that assume an fx-sized target. Passes drawing at another size overwrite them
		// afterwards.
		uniformWriter.setUniform2f("OutSize", fxWidth, fxHeight);
		uniformWriter.setUniform1f("GTime", gameTime);
	}

	private void prepareTargets(int mainScene, int mainHeightValue, int scaledScene, int scaledHeightValue, int outputColor, int outputDepth) {
		// The pixel-unpack buffer is unbound so that allocateTargets' glTexImage2D calls with a 0L
		// pointer allocate empty storage. The saved binding is restored in finally.
		int previousReadBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
		try {
			// True on the first frame and after dispose. Only object names are created here;
			// storage is allocated in allocateTargets.
			if (vao == 0) {
				vao = GL30.glGenVertexArrays();
				for (int i = 0; i < 2; i++) {
					pingFbos[i] = GL30.glGenFramebuffers();
					pingTextures[i] = GL11.glGenTextures();
				}
				mainFbo = GL30.glGenFramebuffers();
				snapshotFbo = GL30.glGenFramebuffers();
				sceneTexture = GL11.glGenTextures();
				depthTexture = GL11.glGenTextures();
				depthSampler = GL33.glGenSamplers();
				// Nearest filtering, edge clamping and no compare mode, so copyDepthWithShader
				// samples raw depth values whatever the source texture's own parameters are.
				GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
				GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
				GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
				GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
				GL33.glSamplerParameteri(depthSampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
				bloomFbo = GL30.glGenFramebuffers();
				sceneLowTexture = GL11.glGenTextures();
				holdFbo = GL30.glGenFramebuffers();
				holdTexture = GL11.glGenTextures();
				for (int i = 0; i < BLOOM_LEVELS; i++) {
					bloomDownFbos[i] = GL30.glGenFramebuffers();
					bloomDownTextures[i] = GL11.glGenTextures();
					bloomUpFbos[i] = GL30.glGenFramebuffers();
					bloomUpTextures[i] = GL11.glGenTextures();
				}
			}

			GL11.glBindTexture(GL11.GL_TEXTURE_2D, outputDepth);
			// Queried every frame, so a change in the source depth format also reallocates the
			// targets.
			int actualDepthFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
			// Any change to either size pair or to the depth format reallocates every sized
			// target.
			if (mainScene != mainWidth || mainHeightValue != mainHeight || actualDepthFormat != depthFormat || scaledScene != fxWidth || scaledHeightValue != fxHeight) {
				mainWidth = mainScene;
				mainHeight = mainHeightValue;
				fxWidth = scaledScene;
				fxHeight = scaledHeightValue;
				depthFormat = actualDepthFormat;
				allocateTargets();
			}
			// Re-attached every call, so mainFbo always points at the textures passed in this
			// frame.
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFbo);
			GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
					outputColor, 0);
			attachDepth(outputDepth, isFloatDepth(depthFormat));
			GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
			GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
			// Throws IllegalStateException when incomplete. render's catch logs and reports it.
			checkFramebuffer("main");
		} finally {
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousReadBuffer);
		}
	}

	/**
	 * Reads the sizes and depth format just stored by prepareTargets, and relies on the
	 * pixel-unpack buffer being unbound there.
	 */
	private void allocateTargets() {
		for (int i = 0; i < 2; i++) {
			allocateLdrTexture(pingTextures[i], fxWidth, fxHeight);
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, pingFbos[i]);
			GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
					pingTextures[i], 0);
			GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
			checkFramebuffer("ping-pong");
		}
		for (int level = 0; level < BLOOM_LEVELS; level++) {
			// Example: an fx size of 1751×985 gives levels 875×492, 437×246, 218×123, 109×61 and
			// 54×30.
			int width = Math.max(1, fxWidth >> (level + 1));
			int height = Math.max(1, fxHeight >> (level + 1));
			bloomSizes[level][0] = width;
			bloomSizes[level][1] = height;
			allocateHdrTexture(bloomDownTextures[level], width, height);
			attachFramebuffer(bloomDownFbos[level], bloomDownTextures[level]);
			allocateHdrTexture(bloomUpTextures[level], width, height);
			attachFramebuffer(bloomUpFbos[level], bloomUpTextures[level]);
		}
		allocateLdrTexture(sceneLowTexture, fxWidth, fxHeight);
		attachFramebuffer(bloomFbo, sceneLowTexture);
		allocateLdrTexture(holdTexture, fxWidth, fxHeight);
		attachFramebuffer(holdFbo, holdTexture);
		// The ghost-frame copy stays at full resolution; a resize
		// invalidates it and any held frame.
		if (auxFbo == 0) {
			auxFbo = GL30.glGenFramebuffers();
			auxTexture = GL11.glGenTextures();
		}
		// Sized to the main target, because the fps-cap path blits it 1:1 into the game's color
		// texture.
		allocateLdrTexture(auxTexture, mainWidth, mainHeight);
		attachFramebuffer(auxFbo, auxTexture);
		// Both saved frames have the old size, so they are dropped rather than shown.
		hasPrevFrame = false;
		holdActive = false;
		allocateLdrTexture(sceneTexture, mainWidth, mainHeight);
		boolean floatDepth = isFloatDepth(depthFormat);
		// Keeps the source format when it is one of the six listed and falls back to
		// DEPTH_COMPONENT32F otherwise, for example for an unsized format.
		int internalDepthFormat = switch (depthFormat) {
			case GL30.GL_DEPTH_COMPONENT32F, GL30.GL_DEPTH_COMPONENT24, GL30.GL_DEPTH_COMPONENT16,
					GL30.GL_DEPTH32F_STENCIL8, GL30.GL_DEPTH24_STENCIL8, GL21.GL_DEPTH_COMPONENT32 -> depthFormat;
			default -> GL30.GL_DEPTH_COMPONENT32F;
		};
		// Test switch: force a depth format different from the source target.
		if (Boolean.getBoolean("shooting_star_demo.mismatchdepth") && !floatDepth) {
			// Swaps between 24-bit and 32F only for formats that are not depth-stencil.
			internalDepthFormat = internalDepthFormat == GL30.GL_DEPTH_COMPONENT24
					? GL30.GL_DEPTH_COMPONENT32F : GL30.GL_DEPTH_COMPONENT24;
		}
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
		// For the two depth-stencil formats, storage is declared with DEPTH_STENCIL and a packed
		// type. Plain depth formats use DEPTH_COMPONENT with float.
		if (floatDepth) {
			int type = internalDepthFormat == GL30.GL_DEPTH32F_STENCIL8
					? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL30.GL_UNSIGNED_INT_24_8;
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalDepthFormat, mainWidth, mainHeight, 0,
					GL30.GL_DEPTH_STENCIL, type, 0L);
		} else {
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalDepthFormat, mainWidth, mainHeight, 0,
					GL30.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
		}
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, snapshotFbo);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
				sceneTexture, 0);
		// Uses the same attachment point as mainFbo's depth, so the blit fallback in
		// copyDepthWithShader copies between matching attachments.
		attachDepth(depthTexture, floatDepth);
		GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
		// Throws when the copy targets cannot form a complete framebuffer, for instance when the
		// chosen depth format is not renderable.
		checkFramebuffer("snapshot");
	}

	/**
	 * RGBA16F storage with linear filtering and no initial data, so bloom values above 1 are not
	 * clipped.
	 */
	private static void allocateHdrTexture(int texture, int width, int height) {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
	}

	/**
	 * Leaves the framebuffer bound to GL_FRAMEBUFFER. Errors name it "bloom" for every caller.
	 */
	private static void attachFramebuffer(int framebuffer, int textureId) {
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textureId, 0);
		GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
		checkFramebuffer("bloom");
	}

	/**
	 * RGBA8 storage with linear filtering and no initial data, used for every displayed or history
	 * copy.
	 */
	private static void allocateLdrTexture(int texture, int width, int height) {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
	}

	/**
	 * Leaves mainFbo bound for reading and snapshotFbo for drawing; both paths of
	 * copyDepthWithShader depend on these bindings.
	 */
	private void copyDepth(int outputDepth) {
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFbo);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshotFbo);
		GL30.glBlitFramebuffer(0, 0, mainWidth, mainHeight, 0, 0, mainWidth, mainHeight,
				GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
		copyDepthWithShader(outputDepth);
	}

	/** Copies depth with a shader, falling back to a depth blit when it is unavailable. */
	private void copyDepthWithShader(int outputDepth) {
		// If depth_copy failed to build, the depth blit uses the bindings left by copyDepth.
		ShaderProgram depthCopy = loadShader("depth_copy");
		if (depthCopy == null) {
			GL30.glBlitFramebuffer(0, 0, mainWidth, mainHeight, 0, 0, mainWidth, mainHeight,
					GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
			return;
		}
		int previousDepthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
		GL11.glViewport(0, 0, mainWidth, mainHeight);
		// Color writes are off so that only depth changes. The depth test with GL_ALWAYS and the
		// depth mask let every covered fragment write depth.
		GL11.glColorMask(false, false, false, false);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glDepthFunc(GL11.GL_ALWAYS);
		GL11.glDepthMask(true);
		GL20.glUseProgram(depthCopy.programId);
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, outputDepth);
		// The sampler overrides the source texture's own filtering and compare settings for this
		// draw only.
		GL33.glBindSampler(1, depthSampler);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		setIntUniform(depthCopy.uniformLocation("DepthSampler"), 1);
		GL30.glBindVertexArray(vao);
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
		// Resets these settings by hand rather than through GlStateSnapshot, because render
		// continues in the same state with depth writes off.
		GL33.glBindSampler(1, 0);
		GL11.glDepthFunc(previousDepthFunction);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDepthMask(false);
		GL11.glColorMask(true, true, true, true);
	}

	/**
	 * True only for the two combined depth-stencil formats. Callers use it to choose the
	 * attachment point and the upload format.
	 */
	private static boolean isFloatDepth(int format) {
		return format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
	}

	/**
	 * Clears the other attachment point first, so a texture from an earlier format is not left
	 * attached beside the new one. Acts on whatever framebuffer is bound to GL_FRAMEBUFFER.
	 */
	private static void attachDepth(int depthTexture, boolean floatDepth) {
		if (floatDepth) {
			GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
			GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D,
					depthTexture, 0);
		} else {
			GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
			GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D,
					depthTexture, 0);
		}
	}

	private static void checkFramebuffer(String name) {
		int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
		// The status is printed in decimal.
		if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("Incomplete " + name + " framebuffer: " + status);
		}
	}

	private static void setIntUniform(int location, int value) {
		if (location >= 0) {
			GL20.glUniform1i(location, value);
		}
	}

	private void setMatrixUniform(int location, Matrix4f matrix) {
		if (location >= 0) {
			matrixBuffer.clear();
			// JOML writes column-major order, which matches the untransposed upload below.
			matrix.get(matrixBuffer);
			GL20.glUniformMatrix4fv(location, false, matrixBuffer);
		}
	}

	/** Sets uniforms and binds extra textures for the current pass. */
	private final class UniformWriter implements UniformSetter {
		/**
		 * Units 0 to 5 are fixed by setupPass, bindAuxSampler and bindSampler. With
		 * MAX_TEXTURE_UNITS at 16, a pass gets at most ten extra textures, and further requests
		 * are dropped without notice.
		 */
		static final int FIRST_FREE_UNIT = 6;

		/**
		 * Set by setupPass. Every setter looks up locations in this program, which must also be
		 * the program in use.
		 */
		ShaderProgram program;
		int nextUnit;

		@Override
		public void setUniformString(String name, String value) {
			int location = program.uniformLocation(name);
			if (location < 0 || nextUnit >= GlStateSnapshot.MAX_TEXTURE_UNITS) {
				return;
			}
			int unit = nextUnit++;
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
			// Binds whatever TextureLoader.getTexture returns for the string value, on the next
			// free unit.
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, TextureLoader.getTexture(value));
			GL33.glBindSampler(unit, 0);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL20.glUniform1i(location, unit);
		}

		@Override
		public void setUniformInt(String name, int texture) {
			int location = program.uniformLocation(name);
			// A texture name of 0 is skipped without using up a unit.
			if (location < 0 || nextUnit >= GlStateSnapshot.MAX_TEXTURE_UNITS || texture == 0) {
				return;
			}
			int unit = nextUnit++;
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
			GL33.glBindSampler(unit, 0);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL20.glUniform1i(location, unit);
		}

		@Override
		public void setUniformFloat(String name, float secondsAgo) {
			// Treats the float as seconds into the past. It binds the matching history frame, or
			// the full-size scene snapshot when no history exists.
			int frame = (historyFbo != 0 && historyCount > 0
					? historyTextures[historyIndexFor(secondsAgo)] : sceneTexture);
			setUniformInt(name, frame);
		}

		@Override
		public void setUniform1f(String name, float value) {
			int location = program.uniformLocation(name);
			if (location >= 0) {
				GL20.glUniform1f(location, value);
			}
		}

		@Override
		public void setUniform2f(String name, float x, float y) {
			int location = program.uniformLocation(name);
			if (location >= 0) {
				GL20.glUniform2f(location, x, y);
			}
		}

		@Override
		public void setUniform3f(String name, float x, float y, float z) {
			int location = program.uniformLocation(name);
			if (location >= 0) {
				GL20.glUniform3f(location, x, y, z);
			}
		}

		@Override
		public void setUniform4f(String name, float x, float y, float z, float w) {
			int location = program.uniformLocation(name);
			if (location >= 0) {
				GL20.glUniform4f(location, x, y, z, w);
			}
		}

		@Override
		public void setUniformArray(String name, float[] values) {
			// Array uniforms may be reported under name[0], so that is tried before the plain
			// name. LWJGL derives the vec4 count from values.length / 4.
			int location = program.uniformLocation(name + "[0]");
			if (location < 0) {
				location = program.uniformLocation(name);
			}
			if (location >= 0) {
				GL20.glUniform4fv(location, values);
			}
		}
	}

	/** Saves and restores the GL state this renderer changes, including per-unit textures and samplers. */
	record GlStateSnapshot(int drawFramebuffer, int readFramebuffer, int program, int vertexArray, int activeTexture,
			int[] textureIds, int[] samplerIds, int[] viewport, boolean depthTest, boolean blend, boolean cullFace,
			boolean scissor, boolean depthMask, boolean[] colorMask) {
		/**
		 * Both the capture and the restore cover units 0 to 15, which also limits UniformWriter.
		 */
		static final int MAX_TEXTURE_UNITS = 16;

		static GlStateSnapshot captureState() {
			IntBuffer viewport = BufferUtils.createIntBuffer(4);
			// The viewport and each unit's 2D texture and sampler are read by switching units in
			// turn, after which the active unit found at entry is restored.
			GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
			int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
			int[] textures = new int[MAX_TEXTURE_UNITS];
			int[] samplers = new int[MAX_TEXTURE_UNITS];
			for (int unit = 0; unit < MAX_TEXTURE_UNITS; unit++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
				samplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
			}
			GL13.glActiveTexture(activeTexture);
			ByteBuffer colorMask = BufferUtils.createByteBuffer(16);
			// GL writes the four color-mask flags as bytes; only the first four of the sixteen are
			// used.
			GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
			return new GlStateSnapshot(GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
					GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING), GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
					GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING), activeTexture, textures, samplers,
					new int[]{viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)},
					GL11.glIsEnabled(GL11.GL_DEPTH_TEST), GL11.glIsEnabled(GL11.GL_BLEND),
					GL11.glIsEnabled(GL11.GL_CULL_FACE), GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
					GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
					new boolean[]{colorMask.get(0) != 0, colorMask.get(1) != 0,
							colorMask.get(2) != 0, colorMask.get(3) != 0});
		}

		void restoreState() {
			// Capabilities and masks go back first. Then come the program, the VAO and each unit's
			// bindings, then the active unit, both framebuffers and the viewport.
			setCapability(GL11.GL_DEPTH_TEST, depthTest);
			setCapability(GL11.GL_BLEND, blend);
			setCapability(GL11.GL_CULL_FACE, cullFace);
			setCapability(GL11.GL_SCISSOR_TEST, scissor);
			GL11.glDepthMask(depthMask);
			GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
			GL20.glUseProgram(program);
			GL30.glBindVertexArray(vertexArray);
			for (int unit = 0; unit < MAX_TEXTURE_UNITS; unit++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureIds[unit]);
				GL33.glBindSampler(unit, samplerIds[unit]);
			}
			GL13.glActiveTexture(activeTexture);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
			GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		}

		private static void setCapability(int capability, boolean enabled) {
			if (enabled) {
				GL11.glEnable(capability);
			} else {
				GL11.glDisable(capability);
			}
		}
	}
}
