/*
 * Renders a chain of full-screen shader passes, an optional bloom and a final composite on top of
 * the game's main framebuffer, working at a reduced size when the measured GPU time calls for it.
 * render drives the frame in order: ensureTargets creates and sizes the offscreen framebuffers,
 * restoreDepth copies the main color and depth into a snapshot, the passes ping-pong between two
 * targets, applyBloom builds a down/up chain, and the composite shader writes back onto the main
 * color. RenderState saves the GL state found on entry and puts it back afterwards. Uniform and
 * texture writes go through UniformBinder, whose program and next free unit setupPass resets
 * before each pass. Side features share these targets: a frozen hold frame, a frame-rate cap that
 * replays the last output, a 64-entry history ring for rewind effects, and keepDepth, which stores
 * a depth copy for the next restore to use instead.
 */
package cyou.rimuru.shootingstardemo.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.ErrorReporter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Draws the spell passes, the bloom and the finishing composite over the main framebuffer.
 *
 * <p>The passes run at a reduced resolution chosen from a pixel budget that adapts to the measured
 * GPU time; the composite lands back on the full-resolution main color texture.</p>
 */
public final class EffectsRenderer {
    /** Compiled shader programs by effect id. */
    private final Map<String, ShaderProgram> shaders = new HashMap<>();
    /**
     * Effect ids whose shader failed to load or compile; getShader returns null for them without
     * retrying until dispose clears the set.
     */
    private final Set<String> failedShaders = new HashSet<>();

    /**
     * Depth of the bloom chain; level i is the FX size shifted right by i + 1, so five levels end
     * at one thirty-second of the FX size per axis.
     */
    private static final int BLOOM_LEVELS = 5;
    /** Pixel count the effect passes aim for at full budget. */
    private static final double BUDGET_PIXELS = 2_300_000.0;

    /** Framebuffer over the main color texture and the main depth texture. */
    private int sceneFbo;
    /** Copy of the scene color and depth taken before the passes run. */
    private int snapshotFbo;
    /**
     * Snapshot color: a full-size RGBA8 copy of the main color taken by restoreDepth before any
     * pass draws, used as the first pass input and as SceneSampler in the composite.
     */
    private int sceneTexture;
    /**
     * Snapshot depth, sized to the scene and allocated in a format mirroring the main depth;
     * setupPass binds it on unit 1 for each pass.
     */
    private int depthTexture;
    /**
     * Sampler with nearest filtering, edge clamping and no compare mode, bound to unit 1 only
     * while copyDepthBuffer reads a depth texture.
     */
    private int depthSampler;

    /**
     * Writes into lowSceneTexture; used only when the FX size is below the scene size.
     */
    private int compositeFbo;
    /**
     * FX-size copy of the snapshot color, given to the composite as SceneLowSampler on unit 3.
     */
    private int lowSceneTexture;
    /** Internal format of the main depth texture; a change rebuilds the targets. */
    private int depthFormat;

    /** Frozen frame replayed while a hold is active. */
    private int holdFbo;
    /**
     * FX-size color of the hold frame, written once per hold by the grab blit and bound as
     * HoldSampler on unit 5.
     */
    private int holdTexture;
    /**
     * Set when the hold frame has been grabbed; cleared once both hold and holdGrade drop off, or
     * when the targets are rebuilt.
     */
    private boolean holdActive;

    /**
     * Game time of the current render call, sent to each pass as GTime by setupPass.
     */
    private float gameTime;

    /** True once the one-time depth-capture diagnostic has run, so it reports only the first frame. */
    private boolean initialized;

    /**
     * Empty vertex array used for the three-vertex draws; zero also marks that ensureTargets has
     * not yet created the targets, which keepDepth checks.
     */
    private int vao;

    /** Full-resolution scene size, used for the final composite output and frame buffer identity. */
    private int sceneWidth;
    private int sceneHeight;

    /** Render size of the FX buffers, a scaled-down mirror of the scene size. */
    private int fxWidth;
    private int fxHeight;

    /**
     * Two FX-size RGBA8 targets the passes alternate between; the one written last is at
     * targetIndex ^ 1.
     */
    private final int[] pingFbos = new int[2];
    private final int[] pingTextures = new int[2];

    /**
     * Vertex array for drawShaderPass, created together with the two 1x1 targets the first time
     * that method gets a valid program.
     */
    private int vaoQuad;
    /**
     * 1x1 targets for drawShaderPass: index 0 is RGBA16F and index 1 is RGBA8.
     */
    private final int[] depthCopyFbos = new int[2];
    private final int[] depthCopyTextures = new int[2];

    /**
     * Downsample targets per bloom level, RGBA16F, sized by bloomSizes.
     */
    private final int[] bloomDownFbos = new int[BLOOM_LEVELS];
    private final int[] bloomDownTextures = new int[BLOOM_LEVELS];
    /**
     * Upsample targets; the up chain writes levels 3 down to 0 and starts from the smallest down
     * level.
     */
    private final int[] bloomUpFbos = new int[BLOOM_LEVELS];
    private final int[] bloomUpTextures = new int[BLOOM_LEVELS];
    /**
     * Width and height per bloom level, filled by rebuildTargets, e.g. 911x512 down to 56x32 for a
     * 1822x1025 FX size.
     */
    private final int[][] bloomSizes = new int[BLOOM_LEVELS][2];

    /** Frame budget: pixel-budget multiplier shrunk when the GPU runs long. */
    private double budgetScale = 1.0;
    /**
     * Last quantized budget logged, so the info line appears only when the quantized value
     * changes.
     */
    private double lastBudget = 1.0;
    /**
     * Elapsed time of the last measured frame's effect work in milliseconds; 0 means no fresh
     * sample, and adjustBudget resets it after use.
     */
    private double gpuTimeMs;
    private long gpuStartNs;
    /**
     * Counts frames with passes only; every eighth of them is timed.
     */
    private int frameCounter;
    private int gpuSampleCount;
    /**
     * True between beginGpuTiming and endGpuTiming on a timed frame.
     */
    private boolean timingActive;

    /**
     * Reused 16-float scratch for matrix uniforms, so no buffer is allocated per upload.
     */
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    private final UniformBinder uniforms = new UniformBinder();

    /** Ring of quarter-size scene snapshots read by the rewind pass and history samplers. */
    private static final int HISTORY_SIZE = 64;
    /**
     * Minimum spacing between recorded snapshots, 33 ms, so the 64 entries span about 2.1 seconds.
     */
    private static final long FRAME_INTERVAL_NS = 33_000_000L;
    private final int[] historyTextures = new int[HISTORY_SIZE];
    /**
     * Capture times in System.nanoTime units, parallel to historyTextures.
     */
    private final long[] historyTimes = new long[HISTORY_SIZE];
    private int historyFbo;
    private int historyWidth;
    private int historyHeight;
    /**
     * Slot the next snapshot overwrites; the newest snapshot is in the slot before it.
     */
    private int historyHead;
    /**
     * Number of valid entries, at most HISTORY_SIZE.
     */
    private int historyCount;
    private long lastHistoryTime;
    /**
     * Frames since history was last requested; past 600 the ring is freed.
     */
    private int framesSinceHistory;

    /**
     * Runs one frame of effects over the main framebuffer. Order matters: targets are sized first,
     * then the snapshot is taken, then the passes, hold grab, bloom, low-res scene copy and
     * composite run, and last come the history and the frame-cap store. Any RuntimeException,
     * including an incomplete framebuffer from checkFramebuffer, is logged and reported, and the
     * frame stays as drawn so far; the captured GL state is restored in finally.
     */
    public void render(
            List<EffectPass> passes,
            PostParams post,
            Matrix4f projection,
            Matrix4f view,
            float gameTime
    ) {
        // The values used as the main color and depth texture ids; a non-positive id means there
        // is nothing to draw over, so the method returns before touching GL state.
        class_276 main = class_310.method_1551().method_1522();
        int mainColor = main.method_30277();
        int mainDepth = main.method_30278();
        if (mainColor <= 0 || mainDepth <= 0) {
            return;
        }
        RenderSystem.assertOnRenderThread();

        this.gameTime = gameTime;
        // Captured after the early return, so each exit path below goes through the restore in
        // finally.
        RenderState state = RenderState.capture();
        try {
            long now = System.nanoTime();
            // Replay is possible only if the cap is on, a frame was stored at the end of an
            // earlier call, and that frame matches the current main size.
            boolean captureFps = post.frameRateCap > 0.5f
                    && hasPrevFrame
                    && sceneWidth == main.field_1482
                    && sceneHeight == main.field_1481;
            // Too soon after the last full frame: with a cap of 30 the interval is 1e9 / 30 =
            // 33,333,333 ns, and the stored frame in autoExpFbo is copied onto the main color
            // instead of running any effects.
            if (captureFps && now - lastFrameNs < (long) (1_000_000_000.0 / post.frameRateCap)) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
                // Attaches the main color here because ensureTargets, which normally does so, is
                // skipped on this path.
                GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                        GL11.GL_TEXTURE_2D, mainColor, 0);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, autoExpFbo);
                GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0, sceneWidth, sceneHeight,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                return;
            }

            // The budget adapts only when the cap is off; with the cap on it stays where it was.
            if (post.frameRateCap <= 0.5f) {
                adjustBudget(!passes.isEmpty());
            }
            // Quantized to 6.25% steps.
            double budget = Math.ceil(budgetScale * 16.0) / 16.0;
            if (budget != lastBudget) {
                lastBudget = budget;
                ShootingStarDemo.LOGGER.info("Spell FX budget {}%", Math.round(budget * 100));
            }
            // At full budget this is 2,300,000 pixels; at 0.8125 it is 1,868,750.
            double pixelBudget = budget * BUDGET_PIXELS;

            // Scale per axis is the square root of the pixel ratio, capped at 1. A 1920x1080
            // screen (2,073,600 pixels) at full budget keeps scale 1; a 2560x1440 screen
            // (3,686,400 pixels) at 1,868,750 pixels gets sqrt(0.5069) = 0.712, which truncates to
            // 1822x1025. Each side is kept at 2 or more.
            double screenScale = Math.min(1.0,
                    Math.sqrt(pixelBudget / Math.max(1.0, (double) main.field_1482 * main.field_1481)));
            int renderWidth = Math.max(2, (int) (main.field_1482 * screenScale));
            int renderHeight = Math.max(2, (int) (main.field_1481 * screenScale));
            // Must come before restoreDepth and the diagnostic, since both use the sizes and the
            // snapshot framebuffer this call sets up.
            ensureTargets(main.field_1482, main.field_1481, renderWidth, renderHeight, mainColor, mainDepth);
            // True when the FX buffers are smaller than the scene, which turns on the low-res
            // scene copy and the Upscaled uniform.
            boolean budgeted = fxWidth != sceneWidth || fxHeight != sceneHeight;
            // Takes the snapshot color and depth that the passes read.
            restoreDepth(mainDepth);

            if (!initialized) {
                initialized = true;
                logDepthDiagnostics(mainColor, mainDepth);
            }

            // Timing starts after the snapshot, so the measured time covers the passes, bloom and
            // composite.
            beginGpuTiming(!passes.isEmpty());

            // Passes draw at the FX size; the composite resets the viewport to the scene size.
            GL11.glViewport(0, 0, fxWidth, fxHeight);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            // Unbind the samplers of the units the passes and the bloom use.
            GL33.glBindSampler(0, 0);
            GL33.glBindSampler(1, 0);
            GL33.glBindSampler(2, 0);
            GL33.glBindSampler(3, 0);
            GL33.glBindSampler(4, 0);
            GL33.glBindSampler(5, 0);
            // The draws below are three vertices each with this empty vertex array bound.
            GL30.glBindVertexArray(vao);

            // Inverse and combined matrices are built once per frame and shared by each setupPass
            // call.
            Matrix4f invProjection = new Matrix4f(projection).invert();
            Matrix4f invView = new Matrix4f(view).invert();
            Matrix4f viewProjection = new Matrix4f(projection).mul(view);

            // The chain starts from the snapshot color rather than the main color, which the
            // composite later overwrites.
            int currentTexture = sceneTexture;
            int targetIndex = 0;

            // Each pass reads the previous output (or the scene) and draws into the other ping-pong
            // target. While a hold is active the frozen frame replaces the whole chain.
            boolean hold = post.hold > 0.5f && holdActive;
            // Hold replays the grabbed frame: the pass list is emptied so nothing redraws, and
            // currentTexture points at the hold color for the composite.
            if (hold) {
                currentTexture = holdTexture;
                passes = List.of();
            }
            for (EffectPass pass : passes) {
                ShaderProgram program = getShader(pass.effectId());
                // A failed shader is skipped without flipping the target, so the next pass still
                // reads the last good output.
                if (program == null) {
                    continue;
                }
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, pingFbos[targetIndex]);
                setupPass(program, currentTexture, invProjection, invView, viewProjection);
                // The pass sets its own uniforms and extra textures through the binder, whose
                // units start at 6 after setupPass.
                pass.uniforms().accept(uniforms);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                currentTexture = pingTextures[targetIndex];
                // Flips between targets 0 and 1; after two passes targetIndex is back at 0 and the
                // last output is pingTextures[1].
                targetIndex ^= 1;
            }

            // Grab: copy the result so far into the hold target once.
            if (post.hold > 0.5f && !holdActive) {
                // If no pass drew, the source is the full-size snapshot and the blit scales it
                // down to the FX size; otherwise the last written ping target is copied at the
                // same size.
                boolean rendered = currentTexture == sceneTexture;
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,
                        rendered ? sceneFbo : pingFbos[targetIndex ^ 1]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, holdFbo);
                GL30.glBlitFramebuffer(0, 0, rendered ? sceneWidth : fxWidth,
                        rendered ? sceneHeight : fxHeight,
                        0, 0, fxWidth, fxHeight,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                // From the next frame on, the grabbed image is replayed while hold stays above
                // 0.5.
                holdActive = true;
            } else if (post.hold <= 0.5f && post.holdGrade <= 0.001f) {
                holdActive = false;
            }

            // Zero means no bloom this frame: bloom is at or below 0.001, a hold is replaying, or
            // a bloom shader failed. Otherwise it is the level 0 up texture at half the FX size.
            int bloomSource = post.bloom > 0.001f && !hold ? applyBloom(currentTexture, post, invProjection, invView, viewProjection) : 0;

            if (budgeted) {
                // Scales the full-size snapshot color into lowSceneTexture, so the composite can
                // sample the scene at the size the passes ran at.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFbo);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, compositeFbo);
                GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight,
                        0, 0, fxWidth, fxHeight,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            // The composite draws straight into sceneFbo, whose color is the main color texture,
            // at full scene size.
            ShaderProgram composite = getShader("composite");
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
            GL11.glViewport(0, 0, sceneWidth, sceneHeight);
            if (composite != null) {
                setupPass(composite, currentTexture, invProjection, invView, viewProjection);
                // Unit 2 gets the bloom result, or texture 0 when there is none.
                bindAuxTexture(bloomSource);
                // SceneSampler takes the first free unit, 6, since setupPass has just reset the
                // binder.
                uniforms.bindTextureId("SceneSampler", sceneTexture);
                bindSceneTexture(3, lowSceneTexture, "SceneLowSampler");
                // The smallest bloom down level feeds auto exposure; with no bloom the unit is
                // left empty and AutoExposure is 0.
                bindSceneTexture(4, bloomSource != 0 ? bloomDownTextures[BLOOM_LEVELS - 1] : 0, "ExposureSampler");
                bindSceneTexture(5, holdTexture, "HoldSampler");
                uniforms.setFloat("AutoExposure", bloomSource != 0 ? 1.0f : 0.0f);
                // Non-zero only for a downscaled frame that is not a hold; a synthetic value of 1
                // or more brings it to 0, e.g. synthetic 0.25 gives 0.75.
                uniforms.setFloat("Upscaled", budgeted && !hold
                        ? 1.0f - Math.min(1.0f, post.synthetic) : 0.0f);
                // The z term carries holdGrade only after the hold has ended while the grabbed
                // frame is still kept.
                uniforms.setVec4("Grade", post.gradeX, post.gradeY,
                        holdActive && !hold ? post.holdGrade : 0.0f,
                        post.gradeW);
                // Overrides the FX size that setupPass set, since this draw covers the full scene.
                uniforms.setVec2("OutSize", sceneWidth, sceneHeight);
                uniforms.setFloat("Bloom", bloomSource != 0 ? post.bloom : 0.0f);
                uniforms.setVec4("Impact", post.impactX, post.impactY, post.impactZ, post.impactW);
                uniforms.setFloat("Shake", post.shake);
                uniforms.setFloat("Aberration", post.aberration);
                uniforms.setFloat("Desaturate", post.desaturate);
                uniforms.setFloat("ZoomBlur", post.zoomBlur);
                uniforms.setVec4("Flash", post.flashX, post.flashY, post.flashZ, post.flashW);
                uniforms.setVec4("Vignette", post.vignetteX, post.vignetteY, post.vignetteZ, post.vignetteW);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } else if (currentTexture != sceneTexture) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, pingFbos[targetIndex ^ 1]);
                GL30.glBlitFramebuffer(0, 0, fxWidth, fxHeight, 0, 0, sceneWidth, sceneHeight,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            // On a timed frame this waits for the GPU and stores the elapsed time for the next
            // adjustBudget.
            endGpuTiming(!passes.isEmpty());

            // Runs after the composite, so recorded snapshots and the rewind draw see the finished
            // frame.
            updateHistory(post, now, invProjection, invView, viewProjection);
            // With the cap on, the finished frame is stored full size in autoExpFbo, so later
            // calls inside the interval can replay it.
            if (post.frameRateCap > 0.5f) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, sceneFbo);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, autoExpFbo);
                GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0, sceneWidth, sceneHeight,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                hasPrevFrame = true;
                lastFrameNs = now;
            } else {
                // Cap off: the stored frame is marked invalid, so turning the cap back on starts
                // with a full frame.
                hasPrevFrame = false;
            }
        } catch (RuntimeException exception) {
            ShootingStarDemo.LOGGER.error("The Shooting Star post-processing failed", exception);
            // The exception text also goes to ErrorReporter under a label naming this renderer.
            ErrorReporter.report("the effects renderer", String.valueOf(exception));
        } finally {
            state.restore();
        }
    }

    /** Records the frame history at quarter size, or draws the rewind pass when one is requested. */
    private void updateHistory(
            PostParams post,
            long now,
            Matrix4f invProjection,
            Matrix4f invView,
            Matrix4f viewProjection
    ) {
        // The history is released after 600 frames without being requested.
        if (post.recordHistory < 0.5f) {
            // Counts idle frames only while a ring exists; on the 601st frame without a request
            // the 64 textures are deleted.
            if (historyFbo != 0 && ++framesSinceHistory > 600) {
                clearHistory();
            }
            return;
        }
        framesSinceHistory = 0;

        // Quarter size per axis with a floor of 2, e.g. 2560x1440 gives 640x360; at RGBA8 that is
        // 921,600 bytes per texture and about 59 MB for the 64.
        int width = Math.max(2, sceneWidth / 4);
        int height = Math.max(2, sceneHeight / 4);
        // A missing ring or a scene resize reallocates all 64 textures and empties the ring.
        if (historyFbo == 0 || historyWidth != width || historyHeight != height) {
            clearHistory();
            historyFbo = GL30.glGenFramebuffers();
            // The unpack buffer is unbound so the null-data allocation is not read as an offset
            // into a bound pixel buffer; its earlier binding is put back afterwards.
            int previousUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            try {
                for (int i = 0; i < HISTORY_SIZE; i++) {
                    historyTextures[i] = GL11.glGenTextures();
                    initRgba8Texture(historyTextures[i], width, height);
                }
            } finally {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpackBuffer);
            }
            historyWidth = width;
            historyHeight = height;
            historyHead = 0;
            historyCount = 0;
        }

        // A rewind request draws an older snapshot over the main color and records nothing this
        // frame, so the ring stops advancing while rewinding.
        if (post.rewindSeconds >= 0.0f && historyCount > 0) {
            ShaderProgram rewind = getShader("ton_rewind");
            if (rewind != null) {
                int index = findHistoryIndex(post.rewindSeconds);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
                GL11.glViewport(0, 0, sceneWidth, sceneHeight);
                setupPass(rewind, historyTextures[index], invProjection, invView, viewProjection);
                // R0 packs game time, blend factor and requested seconds for the rewind shader.
                uniforms.setVec4("R0", gameTime, post.rewindBlend, post.rewindSeconds, 0.0f);
                uniforms.setVec2("OutSize", sceneWidth, sceneHeight);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            return;
        }

        // Records at most one snapshot per 33 ms whatever the frame rate; at 144 fps roughly every
        // fifth frame is kept.
        if (now - lastHistoryTime < FRAME_INTERVAL_NS) {
            return;
        }
        lastHistoryTime = now;

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, sceneFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, historyFbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, historyTextures[historyHead], 0);
        // Blits the finished full-size frame down into the head slot with linear filtering.
        GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0, width, height,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        historyTimes[historyHead] = now;
        // The head wraps from 63 back to 0, overwriting the oldest entry once the ring is full.
        historyHead = (historyHead + 1) % HISTORY_SIZE;
        historyCount = Math.min(historyCount + 1, HISTORY_SIZE);
    }

    /**
     * The oldest snapshot taken at most `seconds` before the newest one; the oldest recorded one when
     * the request outruns the pool.
     */
    private int findHistoryIndex(float seconds) {
        // Slot written last; with historyHead at 0 this is 63.
        int newest = (historyHead - 1 + HISTORY_SIZE) % HISTORY_SIZE;
        // Walks back from the newest snapshot while the times stay within the window. With the
        // newest at 10.000 s and 0.1 s asked, the wanted time is 9.900 s; entries at 9.967, 9.934
        // and 9.901 s pass and 9.868 s stops the walk, so the 9.901 s entry is returned. A
        // negative request leaves the newest one.
        long wanted = historyTimes[newest] - (long) (seconds * 1.0E9);
        int result = newest;
        // Limited to historyCount, so slots not yet written in this ring are not visited.
        for (int offset = 0; offset < historyCount; offset++) {
            int index = (newest - offset + HISTORY_SIZE) % HISTORY_SIZE;
            if (historyTimes[index] >= wanted) {
                result = index;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Deletes the framebuffer and all 64 textures, and does nothing when no ring exists.
     * lastHistoryTime is kept, so the first record after a rebuild still waits out the interval.
     */
    private void clearHistory() {
        if (historyFbo != 0) {
            GL30.glDeleteFramebuffers(historyFbo);
            for (int i = 0; i < HISTORY_SIZE; i++) {
                GL11.glDeleteTextures(historyTextures[i]);
                historyTextures[i] = 0;
            }
            historyFbo = 0;
            historyCount = 0;
        }
    }

    /** Shrinks the budget when the GPU ran long; grows it back on frames without passes. */
    private void adjustBudget(boolean rendered) {
        // Frames without passes grow the scale by 5% each, up to 1.0; from the floor of 0.25 this
        // takes 29 frames.
        if (!rendered) {
            budgetScale = Math.min(1.0, budgetScale * 1.05);
            return;
        }
        // Acts only when a timed frame left a sample, which happens once per eight frames with
        // passes.
        if (gpuTimeMs > 0) {
            // The target scale aims the effect work at 16 ms: scale 1.0 measuring 20 ms gives 16 /
            // 20 = 0.8, passed to method_15350 with the bounds 0.25 and 1.0.
            double target = class_3532.method_15350(16.0 * budgetScale / gpuTimeMs, 0.25, 1.0);
            // Drops apply at once; rises cover a third of the gap. From 0.8 with 10 ms measured,
            // 16 * 0.8 / 10 = 1.28 is held to the bound 1.0, and the scale becomes 0.8 + 0.2 *
            // 0.33 = 0.866.
            budgetScale = class_3532.method_15350(
                    target < budgetScale ? target : budgetScale + (target - budgetScale) * 0.33,
                    0.25, 1.0);
            gpuSampleCount++;
            // Logs every sixth sample, so about once per 48 frames with passes.
            if (gpuSampleCount % 6 == 0) {
                ShootingStarDemo.LOGGER.info("Spell FX gpu {} ms at {}% budget",
                        Math.round(gpuTimeMs * 10.0) / 10.0, Math.round(budgetScale * 100));
            }
            // Consumed, so one measurement adjusts the scale only once.
            gpuTimeMs = 0;
        }
    }

    private void beginGpuTiming(boolean rendered) {
        // frameCounter advances only on frames with passes, because of the short-circuit.
        timingActive = rendered && ++frameCounter % 8 == 0;
        if (timingActive) {
            // A measurement stall, once every eighth frame with passes.
            GL11.glFinish();
            gpuStartNs = System.nanoTime();
        }
    }

    private void endGpuTiming(boolean rendered) {
        if (timingActive) {
            // The second finish makes the elapsed time cover the GPU work queued since the first.
            GL11.glFinish();
            gpuTimeMs = (System.nanoTime() - gpuStartNs) / 1_000_000.0;
            timingActive = false;
        }
    }

    /**
     * System.nanoTime of the last full frame stored for the frame-rate cap.
     */
    private long lastFrameNs;
    /**
     * True when autoExpFbo holds a full frame from a capped call; rebuildTargets and an uncapped
     * call clear it.
     */
    private boolean hasPrevFrame;

    /**
     * Full-size RGBA8 target holding the last finished frame for cap replay, created on the first
     * rebuild.
     */
    private int autoExpFbo;
    private int autoExpTexture;

    /**
     * Builds a five-level downsample chain from the given texture and works back up it. The result
     * is the level 0 up texture at half the FX size, or 0 if either bloom shader fails. Each down
     * pass reads the level above, with TexelSize taken from that level's size. Each up pass reads
     * the previous up result, starting from the smallest down level, and gets the matching down
     * level on AuxSampler.
     */
    private int applyBloom(int sourceTexture, PostParams post, Matrix4f invProjection, Matrix4f invView, Matrix4f viewProjection) {
        ShaderProgram downProgram = getShader("bloom_down");
        ShaderProgram upProgram = getShader("bloom_up");
        if (downProgram == null || upProgram == null) {
            return 0;
        }

        int previousTexture = sourceTexture;
        int previousWidth = fxWidth;
        int previousHeight = fxHeight;
        for (int level = 0; level < BLOOM_LEVELS; level++) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomDownFbos[level]);
            GL11.glViewport(0, 0, bloomSizes[level][0], bloomSizes[level][1]);
            setupPass(downProgram, previousTexture, invProjection, invView, viewProjection);
            // The scene snapshot goes to AuxSampler on the down passes.
            bindAuxTexture(sceneTexture);
            uniforms.setVec2("TexelSize", 1.0f / previousWidth, 1.0f / previousHeight);
            // Only the first down pass prefilters.
            uniforms.setFloat("Prefilter", level == 0 ? 1.0f : 0.0f);
            uniforms.setFloat("Synthetic", post.synthetic);
            // MaskAlpha is 1 when the source is a pass output rather than the raw snapshot.
            uniforms.setFloat("MaskAlpha", sourceTexture != sceneTexture ? 1.0f : 0.0f);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            previousTexture = bloomDownTextures[level];
            previousWidth = bloomSizes[level][0];
            previousHeight = bloomSizes[level][1];
        }

        // Starts at level 3, since the level 4 down texture is the coarsest input.
        for (int level = BLOOM_LEVELS - 2; level >= 0; level--) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomUpFbos[level]);
            GL11.glViewport(0, 0, bloomSizes[level][0], bloomSizes[level][1]);
            setupPass(upProgram, previousTexture, invProjection, invView, viewProjection);
            bindAuxTexture(bloomDownTextures[level]);
            uniforms.setVec2("TexelSize", 1.0f / previousWidth, 1.0f / previousHeight);
            // The radius is at least 1.
            uniforms.setFloat("Radius", Math.max(1.0f, post.bloomRadius));
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            previousTexture = bloomUpTextures[level];
            previousWidth = bloomSizes[level][0];
            previousHeight = bloomSizes[level][1];
        }

        return previousTexture;
    }

    /** Binds a texture to the given unit and points the named sampler uniform at it. */
    private void bindSceneTexture(int unit, int texture, String name) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Unit 0 is made active again, so later binds that expect unit 0, such as the pass input
        // in setupPass, land there.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // uniforms.program must already be the program in use, meaning setupPass has run for this
        // draw.
        int location = uniforms.program.getUniformLocation(name);
        if (location >= 0) {
            GL20.glUniform1i(location, unit);
        }
    }

    /** Binds the AuxSampler texture on unit 2, setting the uniform only where present. */
    private void bindAuxTexture(int texture) {
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int location = uniforms.program.getUniformLocation("AuxSampler");
        if (location >= 0) {
            GL20.glUniform1i(location, 2);
        }
    }

    /**
     * Reads one pixel at half width and a third of the height from the main depth and from the
     * snapshot depth just filled by restoreDepth, plus the snapshot color there, and logs them. A
     * depth difference above 0.001 is reported as a failed depth copy.
     */
    private void logDepthDiagnostics(int mainColorTexture, int mainDepthTexture) {
        FloatBuffer probe = BufferUtils.createFloatBuffer(4);

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, sceneFbo);
        GL11.glReadPixels(sceneWidth / 2, sceneHeight / 3, 1, 1, GL30.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, probe);
        float mainDepth = probe.get(0);

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFbo);
        // clear resets the position, so the next read fills from index 0 again.
        probe.clear();
        GL11.glReadPixels(sceneWidth / 2, sceneHeight / 3, 1, 1, GL30.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, probe);
        float copyDepth = probe.get(0);

        probe.clear();
        // Reads color from the snapshot, which stays bound as the read framebuffer.
        GL11.glReadPixels(sceneWidth / 2, sceneHeight / 3, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, probe);
        float copyR = probe.get(0);
        float copyG = probe.get(1);
        float copyB = probe.get(2);
        // Picks up any GL error left by the three reads.
        int error = GL11.glGetError();

        ShootingStarDemo.LOGGER.info(
                "Spell FX diagnostic: {}x{} fx {}x{} depthFormat=0x{} mainDepth={} snapshotDepth={} snapshotColor=[{}, {}, {}] glError=0x{}",
                sceneWidth, sceneHeight, fxWidth, fxHeight, Integer.toHexString(depthFormat),
                mainDepth, copyDepth, copyR, copyG, copyB, Integer.toHexString(error));

        if (Math.abs(mainDepth - copyDepth) > 0.001f) {
            ErrorReporter.report("the depth copy",
                    "main " + mainDepth + ", copy " + copyDepth + ", glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Draws one named pass into two 1x1 targets and waits for completion, using the normal compiled
     * program and the usual state restore.
     */
    public boolean drawShaderPass(String effectId) {
        RenderState state = RenderState.capture();
        try {
            ShaderProgram program = getShader(effectId);
            if (program == null) {
                return false;
            }
            // Created once, on the first call with a valid program.
            if (vaoQuad == 0) {
                vaoQuad = GL30.glGenVertexArrays();
                for (int i = 0; i < depthCopyFbos.length; i++) {
                    depthCopyFbos[i] = GL30.glGenFramebuffers();
                    depthCopyTextures[i] = GL11.glGenTextures();
                    // Target 0 is half-float and target 1 is eight-bit, so the program runs
                    // against both color formats.
                    if (i == 0) {
                        initRgba16fTexture(depthCopyTextures[i], 1, 1);
                    } else {
                        initRgba8Texture(depthCopyTextures[i], 1, 1);
                    }
                    // Throws IllegalStateException if incomplete; this method does not catch it,
                    // but finally still restores the state.
                    attachBloomTarget(depthCopyFbos[i], depthCopyTextures[i]);
                }
            }
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL11.glViewport(0, 0, 1, 1);
            GL30.glBindVertexArray(vaoQuad);
            // No uniforms or textures are set, so the program runs with whatever its uniforms
            // hold.
            GL20.glUseProgram(program.id);
            for (int fbo : depthCopyFbos) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            // Blocks until both draws finish on the GPU before returning true.
            GL11.glFinish();
            return true;
        } finally {
            state.restore();
        }
    }

    /**
     * Closes each cached program and forgets failed ids, so the next request for any id compiles
     * again; framebuffers and textures are left as they are.
     */
    public void dispose() {
        shaders.values().forEach(ShaderProgram::close);
        shaders.clear();
        failedShaders.clear();
    }

    /** Compiled shader programs by effect id; null when the program failed to build. */
    private ShaderProgram getShader(String effectId) {
        // A cached success or cached failure returns at once, so a broken shader is tried and
        // reported once until dispose.
        ShaderProgram program = shaders.get(effectId);
        if (program != null || failedShaders.contains(effectId)) {
            return program;
        }
        try {
            // Any exception from loading or compiling marks the id as failed; program stays null
            // and is returned.
            program = ShaderProgram.compile(effectId, ShaderProgram.loadSources(effectId));
            shaders.put(effectId, program);
            ShootingStarDemo.LOGGER.info("Compiled spell shader {}", effectId);
        } catch (Exception exception) {
            failedShaders.add(effectId);
            ShootingStarDemo.LOGGER.error("Could not build spell shader {}: {}", effectId, exception.getMessage());
            ErrorReporter.report("effect " + effectId, String.valueOf(exception.getMessage()));
        }
        return program;
    }

    private void setupPass(
            ShaderProgram program,
            int sceneTexture,
            Matrix4f invProjection,
            Matrix4f invView,
            Matrix4f viewProjection
    ) {
        // Points the binder at this program with unit 6 as the first free unit, so textures bound
        // by an earlier pass do not shift this pass's units.
        GL20.glUseProgram(program.id);
        uniforms.program = program;
        uniforms.nextUnit = UniformBinder.FREE_UNIT_START;

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Unit 0 gets the pass input and unit 1 the snapshot depth, matching DiffuseSampler and
        // DepthSampler below.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneTexture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        setIntUniform(program.getUniformLocation("DiffuseSampler"), 0);
        setIntUniform(program.getUniformLocation("DepthSampler"), 1);
        setMatrixUniform(program.getUniformLocation("InvProj"), invProjection);
        setMatrixUniform(program.getUniformLocation("InvView"), invView);
        setMatrixUniform(program.getUniformLocation("ViewProj"), viewProjection);
        // Set to the FX size; the composite and rewind draws override it with the scene size.
        uniforms.setVec2("OutSize", (float) fxWidth, (float) fxHeight);
        uniforms.setFloat("GTime", gameTime);
    }

    private void ensureTargets(
            int newSceneWidth,
            int newSceneHeight,
            int newFxWidth,
            int newFxHeight,
            int mainColorTexture,
            int mainDepthTexture
    ) {
        // The allocations below pass null data, which must not be read from a pixel unpack buffer,
        // so the buffer is unbound and put back in finally even if a framebuffer check throws.
        int previousUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
        // The first call creates the handles; sizes and storage come from rebuildTargets.
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            for (int i = 0; i < 2; i++) {
                pingFbos[i] = GL30.glGenFramebuffers();
                pingTextures[i] = GL11.glGenTextures();
            }
            sceneFbo = GL30.glGenFramebuffers();
            snapshotFbo = GL30.glGenFramebuffers();
            sceneTexture = GL11.glGenTextures();
            depthTexture = GL11.glGenTextures();
            // The depth sampler forces nearest, clamped, non-comparing reads whatever the bound
            // depth texture's own settings.
            depthSampler = GL33.glGenSamplers();
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL33.glSamplerParameteri(depthSampler, GL14.GL_TEXTURE_COMPARE_MODE, 0);
            compositeFbo = GL30.glGenFramebuffers();
            lowSceneTexture = GL11.glGenTextures();
            holdFbo = GL30.glGenFramebuffers();
            holdTexture = GL11.glGenTextures();
            for (int i = 0; i < BLOOM_LEVELS; i++) {
                bloomDownFbos[i] = GL30.glGenFramebuffers();
                bloomDownTextures[i] = GL11.glGenTextures();
                bloomUpFbos[i] = GL30.glGenFramebuffers();
                bloomUpTextures[i] = GL11.glGenTextures();
            }
        }

        // A change of either size or of the main depth format rebuilds every target.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mainDepthTexture);
        // Internal format of the main depth texture, used to keep the snapshot depth matching it.
        int mainDepthFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        // A budget step that changes the FX size therefore also reallocates the full-size targets
        // and drops the hold and stored cap frame.
        boolean resized = newSceneWidth != sceneWidth || newSceneHeight != sceneHeight
                || mainDepthFormat != depthFormat
                || newFxWidth != fxWidth || newFxHeight != fxHeight;
        if (resized) {
            sceneWidth = newSceneWidth;
            sceneHeight = newSceneHeight;
            fxWidth = newFxWidth;
            fxHeight = newFxHeight;
            depthFormat = mainDepthFormat;
            rebuildTargets();
        }

        // The scene framebuffer wraps the main color and depth textures directly.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, sceneFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, mainColorTexture, 0);
        // Reattached on each call with the ids read this frame, which keeps sceneFbo on the
        // current main textures.
        attachDepthTexture(mainDepthTexture, isDepthStencilFormat(depthFormat));
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        // Throws IllegalStateException when incomplete; render's catch logs it.
        checkFramebuffer("main");
        } finally {
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpackBuffer);
        }
    }

    /**
     * Reallocates the offscreen targets for the current sizes: ping-pong, bloom, low scene and
     * hold at the FX size; the cap store and the snapshot color and depth at the scene size. Old
     * contents are undefined afterwards, so the stored cap frame and the hold are dropped.
     */
    private void rebuildTargets() {
        for (int i = 0; i < 2; i++) {
            initRgba8Texture(pingTextures[i], fxWidth, fxHeight);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, pingFbos[i]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, pingTextures[i], 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            checkFramebuffer("ping-pong");
        }

        for (int i = 0; i < BLOOM_LEVELS; i++) {
            // Each level halves again, floored at 1: 1822x1025 gives 911x512, 455x256, 227x128,
            // 113x64 and 56x32.
            int w = Math.max(1, fxWidth >> (i + 1));
            int h = Math.max(1, fxHeight >> (i + 1));
            bloomSizes[i][0] = w;
            bloomSizes[i][1] = h;

            initRgba16fTexture(bloomDownTextures[i], w, h);
            attachBloomTarget(bloomDownFbos[i], bloomDownTextures[i]);
            initRgba16fTexture(bloomUpTextures[i], w, h);
            attachBloomTarget(bloomUpFbos[i], bloomUpTextures[i]);
        }
        initRgba8Texture(lowSceneTexture, fxWidth, fxHeight);
        attachBloomTarget(compositeFbo, lowSceneTexture);
        initRgba8Texture(holdTexture, fxWidth, fxHeight);
        attachBloomTarget(holdFbo, holdTexture);

        // Created here on the first rebuild, since only the cap uses it.
        if (autoExpFbo == 0) {
            autoExpFbo = GL30.glGenFramebuffers();
            autoExpTexture = GL11.glGenTextures();
        }
        initRgba8Texture(autoExpTexture, sceneWidth, sceneHeight);
        attachBloomTarget(autoExpFbo, autoExpTexture);
        hasPrevFrame = false;
        holdActive = false;

        initRgba8Texture(sceneTexture, sceneWidth, sceneHeight);

        boolean stencil = isDepthStencilFormat(depthFormat);
        // Listed depth formats are copied so the snapshot depth matches the main one; any other
        // format falls back to 32-bit float depth.
        int preferredDepthFormat = switch (depthFormat) {
            case GL14.GL_DEPTH_COMPONENT16, GL14.GL_DEPTH_COMPONENT24, GL14.GL_DEPTH_COMPONENT32,
                    GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_COMPONENT32F, GL30.GL_DEPTH32F_STENCIL8 -> depthFormat;
            default -> GL30.GL_DEPTH_COMPONENT32F;
        };
        // The JVM system property shooting_star_demo.mismatchdepth swaps a non-stencil format
        // between 24-bit and 32-bit float, so the snapshot depth then differs from the main
        // format.
        if (Boolean.getBoolean("shooting_star_demo.mismatchdepth") && !stencil) {
            preferredDepthFormat = preferredDepthFormat == GL14.GL_DEPTH_COMPONENT24
                    ? GL30.GL_DEPTH_COMPONENT32F
                    : GL14.GL_DEPTH_COMPONENT24;
        }
        int internalFormat = preferredDepthFormat;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, 0);
        // Depth-stencil storage needs the packed type matching the format: the float-plus-8-bit
        // layout for DEPTH32F_STENCIL8, otherwise 24_8.
        if (stencil) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, sceneWidth, sceneHeight, 0,
                    GL30.GL_DEPTH_STENCIL, internalFormat == GL30.GL_DEPTH32F_STENCIL8
                            ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL30.GL_UNSIGNED_INT_24_8, 0L);
        } else {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, sceneWidth, sceneHeight, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
        }

        // The snapshot pairs the scene color copy with the depth copy; restoreDepth fills both.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, snapshotFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, sceneTexture, 0);
        attachDepthTexture(depthTexture, stencil);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        checkFramebuffer("snapshot");
    }

    /**
     * Allocates half-float RGBA storage with no data, linear filtered and edge clamped, for the
     * bloom levels and drawShaderPass.
     */
    private static void initRgba16fTexture(int texture, int width, int height) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
    }

    /**
     * Binds fbo to GL_FRAMEBUFFER, attaches texture as its single color output and checks
     * completeness; the framebuffer stays bound on return. Used for color-only targets in general,
     * not just bloom.
     */
    private static void attachBloomTarget(int fbo, int texture) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        checkFramebuffer("bloom");
    }

    /**
     * Same as initRgba16fTexture but with eight-bit RGBA; used for ping-pong, low scene, hold,
     * history, cap store and snapshot color.
     */
    private static void initRgba8Texture(int texture, int width, int height) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
    }

    /**
     * Fills the snapshot: color by a straight blit from the main framebuffer, depth through
     * copyDepthBuffer with snapshotFbo still bound for drawing.
     */
    private void restoreDepth(int mainDepthTexture) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, sceneFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshotFbo);
        GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0, sceneWidth, sceneHeight,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // A depth stored by keepDepth is used instead of the live main depth, but only if its size
        // matches the scene.
        copyDepthBuffer(depthKept && keptWidth == sceneWidth && keptHeight == sceneHeight ? keptDepthTexture : mainDepthTexture,
                sceneWidth, sceneHeight);
        // The stored depth serves one restore; keepDepth has to run again to supply it to a later
        // frame.
        depthKept = false;
    }

    /**
     * Framebuffer with only the stored depth attached and no color outputs.
     */
    private int keptDepthFbo;
    private int keptDepthTexture;
    /**
     * Size the stored depth was allocated at; a mismatch with the scene makes restoreDepth ignore
     * it.
     */
    private int keptWidth;
    private int keptHeight;
    private boolean depthKept;

    /**
     * Drops a stored depth, so the next restore reads the live main depth.
     */
    public void clearDepthKept() {
        depthKept = false;
    }

    /** Keeps a copy of the current main depth, which the next depth restore reads instead. */
    public void keepDepth() {
        // Needs the targets from an earlier render call, checked through vao, for the empty vertex
        // array and the depth sampler; it also needs the depth_copy shader, since the blit
        // fallback in copyDepthBuffer is not reached here.
        class_276 main = class_310.method_1551().method_1522();
        int mainDepth = main.method_30278();
        if (mainDepth <= 0 || vao == 0) {
            return;
        }
        if (getShader("depth_copy") == null) {
            return;
        }
        RenderState state = RenderState.capture();
        // Unbound for the null-data allocation below and restored in finally.
        int previousUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            if (keptDepthFbo == 0) {
                keptDepthFbo = GL30.glGenFramebuffers();
                keptDepthTexture = GL11.glGenTextures();
            }
            // Reallocated as 32-bit float depth only when the main size changes.
            if (keptWidth != main.field_1482 || keptHeight != main.field_1481) {
                keptWidth = main.field_1482;
                keptHeight = main.field_1481;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, keptDepthTexture);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, 0);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, keptWidth, keptHeight, 0,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, keptDepthFbo);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL11.GL_TEXTURE_2D, keptDepthTexture, 0);
                // No color buffers are drawn or read, so the framebuffer can be complete with
                // depth alone.
                GL11.glDrawBuffer(GL11.GL_NONE);
                GL11.glReadBuffer(GL11.GL_NONE);
                checkFramebuffer("kept depth");
            }
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, keptDepthFbo);
            // Draws the main depth into the stored texture at the main size.
            copyDepthBuffer(mainDepth, keptWidth, keptHeight);
            depthKept = true;
        } catch (RuntimeException exception) {
            ShootingStarDemo.LOGGER.error("The Shooting Star could not keep the scene's depth", exception);
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpackBuffer);
            state.restore();
        }
    }

    /**
     * Writes the given depth texture into the draw framebuffer's depth through a shader, or blits the
     * depth when that shader is missing.
     */
    private void copyDepthBuffer(int depthTextureToCopy, int width, int height) {
        // The fallback blits depth from the bound read framebuffer into the bound draw
        // framebuffer; GL needs matching depth formats for that, which rebuildTargets aims for.
        ShaderProgram program = getShader("depth_copy");
        if (program == null) {
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            return;
        }

        // The depth function is the only state saved here; afterwards depth test, depth mask and
        // color mask are left in the state render uses for its passes.
        int previousDepthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        GL11.glViewport(0, 0, width, height);
        // With color writes off and the depth test set to ALWAYS with depth writes on, the
        // triangle replaces each depth value it covers and leaves color untouched.
        GL11.glColorMask(false, false, false, false);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        GL11.glDepthMask(true);

        GL20.glUseProgram(program.id);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTextureToCopy);
        // The sampler overrides the texture's parameters, so a depth texture of any setup reads as
        // plain values; it is unbound right after the draw, so later users of unit 1 get the
        // texture parameters again.
        GL33.glBindSampler(1, depthSampler);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        setIntUniform(program.getUniformLocation("DepthSampler"), 1);
        // Uses the main vao, so ensureTargets must have run once.
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL33.glBindSampler(1, 0);

        GL11.glDepthFunc(previousDepthFunction);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glColorMask(true, true, true, true);
    }

    /**
     * Only the two packed formats count as depth-stencil.
     */
    private static boolean isDepthStencilFormat(int format) {
        return format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
    }

    /**
     * Works on the framebuffer bound to GL_FRAMEBUFFER. The other attachment point is cleared
     * first, so a switch between depth-only and depth-stencil formats leaves no old texture
     * attached.
     */
    private static void attachDepthTexture(int texture, boolean stencil) {
        if (stencil) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, texture, 0);
        } else {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0);
        }
    }

    /**
     * Checks the framebuffer bound to GL_FRAMEBUFFER and throws IllegalStateException with the
     * stage name and the status code when it is incomplete.
     */
    private static void checkFramebuffer(String stage) {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete " + stage + " framebuffer: " + status);
        }
    }

    /**
     * A negative location means the program lacks the uniform, and the write is skipped.
     */
    private static void setIntUniform(int location, int value) {
        if (location >= 0) {
            GL20.glUniform1i(location, value);
        }
    }

    private void setMatrixUniform(int location, Matrix4f matrix) {
        if (location >= 0) {
            // clear resets the scratch buffer before JOML writes the matrix in column-major order,
            // which is why transpose is false.
            matrixBuffer.clear();
            matrix.get(matrixBuffer);
            GL20.glUniformMatrix4fv(location, false, matrixBuffer);
        }
    }

    /**
     * Snapshot of the GL state these draws change: framebuffer bindings, program, vertex array,
     * active unit, the 2D texture and sampler on units 0 to 15, viewport, four capabilities, and
     * the depth and color write masks.
     */
    record RenderState(
            int drawFramebuffer,
            int readFramebuffer,
            int program,
            int vertexArray,
            int activeTexture,
            int[] boundTextures,
            int[] boundSamplers,
            int[] viewport,
            boolean depthTestEnabled,
            boolean blendEnabled,
            boolean cullFaceEnabled,
            boolean scissorEnabled,
            boolean depthMaskEnabled,
            boolean[] colorMaskEnabled
    ) {
        /**
         * Units captured and restored; also the upper limit for UniformBinder.
         */
        static final int MAX_TEXTURE_UNITS = 16;

        static RenderState capture() {
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int[] boundTextures = new int[MAX_TEXTURE_UNITS];
            int[] boundSamplers = new int[MAX_TEXTURE_UNITS];
            // Each unit has to be made active to query its 2D binding; the original active unit is
            // put back afterwards.
            for (int unit = 0; unit < MAX_TEXTURE_UNITS; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                boundTextures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                boundSamplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            GL13.glActiveTexture(activeTexture);

            // GL writes four booleans of one byte each; the buffer has room to spare.
            ByteBuffer colorMask = BufferUtils.createByteBuffer(16);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);

            return new RenderState(
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                    GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                    activeTexture,
                    boundTextures,
                    boundSamplers,
                    new int[]{viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)},
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_BLEND),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    new boolean[]{
                            colorMask.get(0) != 0,
                            colorMask.get(1) != 0,
                            colorMask.get(2) != 0,
                            colorMask.get(3) != 0
                    }
            );
        }

        /**
         * Writes each captured value back; the unit loop leaves unit 15 active, so the active unit
         * is restored after it.
         */
        void restore() {
            setCapability(GL11.GL_DEPTH_TEST, depthTestEnabled);
            setCapability(GL11.GL_BLEND, blendEnabled);
            setCapability(GL11.GL_CULL_FACE, cullFaceEnabled);
            setCapability(GL11.GL_SCISSOR_TEST, scissorEnabled);
            GL11.glDepthMask(depthMaskEnabled);
            GL11.glColorMask(
                    colorMaskEnabled[0],
                    colorMaskEnabled[1],
                    colorMaskEnabled[2],
                    colorMaskEnabled[3]
            );
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vertexArray);
            for (int unit = 0; unit < MAX_TEXTURE_UNITS; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTextures[unit]);
                GL33.glBindSampler(unit, boundSamplers[unit]);
            }
            GL13.glActiveTexture(activeTexture);
            // Draw and read framebuffers are restored separately because the draws above bind them
            // to different objects.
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

    /**
     * Texture-unit and uniform writes for the compiled passes. Unit 0 is the pass input, unit 1 the
     * depth; textures requested by a shader bind from unit {@link #FREE_UNIT_START} up to the last of
     * the {@link RenderState#MAX_TEXTURE_UNITS} units.
     */
    private final class UniformBinder implements UniformSink {
        /**
         * Units 0 to 5 are taken by pass input, depth, aux, low scene, exposure and hold, so
         * shader-requested textures start at 6 and at most 10 fit per draw.
         */
        static final int FREE_UNIT_START = 6;

        /**
         * Program chosen by the last setupPass; each lookup here goes through it.
         */
        ShaderProgram program;
        int nextUnit;

        @Override
        public void bindTexture(String samplerName, String location) {
            // A sampler the program lacks, or one past unit 15, is skipped without using up a
            // unit.
            int slot = program.getUniformLocation(samplerName);
            if (slot < 0 || nextUnit >= RenderState.MAX_TEXTURE_UNITS) {
                return;
            }
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            // Texture id resolved by TextureLoader from the given location string.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, TextureLoader.getTextureId(location));
            // Clears any sampler on the unit so the texture's own parameters apply.
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(slot, unit);
        }

        @Override
        public void bindTextureId(String samplerName, int textureId) {
            int slot = program.getUniformLocation(samplerName);
            // Texture 0 is skipped as well, leaving the sampler uniform unset.
            if (slot < 0 || nextUnit >= RenderState.MAX_TEXTURE_UNITS || textureId == 0) {
                return;
            }
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(slot, unit);
        }

        @Override
        public void bindHistoryTexture(String samplerName, float offsetSeconds) {
            // Resolves the seconds to a ring slot with findHistoryIndex; with no recorded history
            // the snapshot color is bound instead.
            bindTextureId(samplerName, historyFbo != 0 && historyCount > 0
                    ? historyTextures[findHistoryIndex(offsetSeconds)] : sceneTexture);
        }

        @Override
        public void setFloat(String uniformName, float value) {
            int location = program.getUniformLocation(uniformName);
            if (location >= 0) {
                GL20.glUniform1f(location, value);
            }
        }

        @Override
        public void setVec2(String uniformName, float x, float y) {
            int location = program.getUniformLocation(uniformName);
            if (location >= 0) {
                GL20.glUniform2f(location, x, y);
            }
        }

        @Override
        public void setVec3(String uniformName, float x, float y, float z) {
            int location = program.getUniformLocation(uniformName);
            if (location >= 0) {
                GL20.glUniform3f(location, x, y, z);
            }
        }

        @Override
        public void setVec4(String uniformName, float x, float y, float z, float w) {
            int location = program.getUniformLocation(uniformName);
            if (location >= 0) {
                GL20.glUniform4f(location, x, y, z, w);
            }
        }

        @Override
        public void setVec4Array(String uniformName, float[] values) {
            // Tries the name with [0] first and falls back to the bare name; glUniform4fv uploads
            // values.length / 4 vectors.
            int location = program.getUniformLocation(uniformName + "[0]");
            if (location < 0) {
                location = program.getUniformLocation(uniformName);
            }
            if (location >= 0) {
                GL20.glUniform4fv(location, values);
            }
        }
    }
}
