/*
 * Runs a chain of full-screen shader passes over the game's rendered frame each time render is
 * called on the render thread, then writes the result back into the game's own color texture.
 * ensureTargets wraps the game's color and depth textures in a private framebuffer and sizes every
 * work target. The scene is first copied into a snapshot, then effect passes, bloom and a
 * composite pass run on reduced-resolution targets that a GPU-time budget scales. The same call
 * can also record a short ring of past frames for a rewind shader, or replay a stored frame to
 * hold a frame-rate cap. All GL state the passes touch is captured before they run and restored
 * afterwards, including on failure.
 */
package cyou.rimuru.shootingstardemo.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.ChatFailureReporter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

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
 * Full-screen post-processing renderer for {@link RenderElement}s.
 *
 * <ol>
 * <li><b>Scene:</b> each element's shader runs in order on ping-pong
 *     targets, reading the previous result and a copy of the scene depth.
 * <li><b>Bloom:</b> the result is downsampled through a chain of
 *     half-resolution float targets and blurred back up.
 * <li><b>Composite:</b> one full-screen pass combines scene, bloom and the
 *     post effects and writes them onto the game's main color target.
 * </ol>
 */
public final class SpellEffectsRenderer {
    /**
     * Compiled programs keyed by shader name; failedShaders keeps the names whose build threw, so
     * getShader skips them until dispose clears both sets.
     */
    private final Map<String, ShaderProgram> shaders = new HashMap<>();
    private final Set<String> failedShaders = new HashSet<>();
    /**
     * Number of bloom mip levels; each level is half the size of the one above it, starting at
     * half the effect resolution.
     */
    private static final int BLOOM_LEVELS = 5;
    /**
     * Pixel count the effect targets aim for at a full budget; render scales both axes by the
     * square root of the ratio to the screen's pixel count.
     */
    private static final double TARGET_PIXELS = 2_300_000.0;

    /**
     * Two effect-resolution RGBA8 targets that element passes alternate between, so a pass never
     * samples the texture it is writing.
     */
    private final int[] pingFbos = new int[2];
    private final int[] pingTextures = new int[2];
    private final int[] bloomDownFbos = new int[BLOOM_LEVELS];
    private final int[] bloomDownTextures = new int[BLOOM_LEVELS];
    private final int[] bloomUpFbos = new int[BLOOM_LEVELS];
    private final int[] bloomUpTextures = new int[BLOOM_LEVELS];
    /**
     * Per-level width and height of the bloom targets, filled by rebuildTargets as the effect size
     * shifted right by level + 1, clamped to at least 1.
     */
    private final int[][] bloomSizes = new int[BLOOM_LEVELS][2];
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    private final UniformBinder uniforms = new UniformBinder();
    /**
     * The history ring holds 64 frames taken at least 33 ms apart, so a full ring spans a little
     * over two seconds (64 × 33 ms = 2112 ms).
     */
    private static final int HISTORY_SIZE = 64;
    private static final long FRAME_INTERVAL_NS = 33_000_000L;
    private final int[] historyTextures = new int[HISTORY_SIZE];
    private final long[] historyTimes = new long[HISTORY_SIZE];
    private int historyFbo;
    private int historyWidth;
    private int historyHeight;
    /**
     * historyHead is the slot the next capture overwrites; historyCount is how many slots hold a
     * frame, capped at HISTORY_SIZE.
     */
    private int historyHead;
    private int historyCount;
    private long lastCaptureNs;
    /**
     * Counts consecutive calls with rewind off; after 600 of them the history textures are freed.
     */
    private int skippedFrames;
    /**
     * Framebuffer that wraps the game's color and depth textures; ensureTargets re-attaches them
     * on every call.
     */
    private int mainFbo;
    /**
     * Scene-resolution copy of the game's color and depth, made before any effect pass so passes
     * can sample depth and the unmodified scene.
     */
    private int snapshotFbo;
    private int snapshotColorTex;
    private int snapshotDepthTex;
    /**
     * Sampler object with nearest filtering, edge clamping and no depth compare, bound only while
     * the depth-copy shader samples the game's depth texture.
     */
    private int depthSampler;
    private int quadVao;
    private int sceneWidth;
    private int sceneHeight;
    /**
     * Effect resolution, which is at most the scene size; when it is smaller, render treats the
     * frame as reconstructing and builds a low-resolution scene copy.
     */
    private int fxWidth;
    private int fxHeight;
    private int sceneLowFbo;
    private int sceneLowTex;
    /**
     * Internal format of the game's depth texture; a change forces rebuildTargets so the snapshot
     * depth can match it.
     */
    private int depthFormat;
    /**
     * Effect-resolution frame frozen when hold turns on; hasHeldScene says whether holdTex holds a
     * valid frame.
     */
    private int holdFbo;
    private int holdTex;
    private boolean hasHeldScene;
    private float gameTime;
    private boolean initialized;
    /**
     * Empty VAO and two 1x1 targets used only by runProbePass; emptyVao stays 0 until the first
     * probe creates them.
     */
    private int emptyVao;
    private final int[] probeFbos = new int[2];
    private final int[] probeTextures = new int[2];
    /**
     * Fraction of TARGET_PIXELS the effects may use, kept in 0.25–1; lastBudget is the last
     * rounded value that was logged.
     */
    private double exposureBudget = 1.0;
    private double lastBudget = 1.0;
    /**
     * Last sampled GPU time in ms; 0 means no new sample since adjustBudget last used one.
     */
    private double gpuTimeMs;
    private long gpuStartNs;
    private int gpuSampleCounter;
    private int budgetLogCounter;
    private boolean gpuTiming;
    /**
     * Scene-resolution copy of the last finished frame, blitted back while a frame-rate cap skips
     * rendering.
     */
    private int finalFbo;
    private int finalTex;
    private boolean hasPrevFrame;
    private long lastFrameNs;

    /**
     * Entry point for one frame; elements run in list order, glow carries every tunable, and time
     * is exposed to shaders as GTime. Errors thrown inside are logged and reported rather than
     * passed to the caller.
     */
    public void render(List<RenderElement> elements, GlowState glow, Matrix4f projection, Matrix4f view, float time) {
        RenderTarget mainTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // Only GL-backed textures expose the ids the raw GL calls need, so any other backend makes
        // this a no-op.
        if (
            !(mainTarget.getColorTexture() instanceof GlTexture colorTexture)
            || !(mainTarget.getDepthTexture() instanceof GlTexture depthTexture)
        ) {
            return;
        }

        RenderSystem.assertOnRenderThread();
        gameTime = time;
        // Captured before any GL call; the finally block restores it on every exit, the early
        // replay return included.
        GlStateSnapshot glState = GlStateSnapshot.capture();
        try {
            long nowNs = System.nanoTime();
            // Replay also needs finalFbo to match the current screen size, since a resize
            // reallocates it and clears hasPrevFrame.
            boolean replay = glow.fpsCap > 0.5f && hasPrevFrame
                && sceneWidth == mainTarget.width && sceneHeight == mainTarget.height;
            // Between capped frames the last finished frame is shown again.
            if (replay && nowNs - lastFrameNs < (long) (1_000_000_000.0 / glow.fpsCap)) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFbo);
                GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, colorTexture.glId(), 0);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, finalFbo);
                GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0, sceneWidth, sceneHeight,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                return;
            }
            // The budget only adapts while no cap is set; capped frames keep the last budget.
            if (glow.fpsCap <= 0.5f) adjustBudget(!elements.isEmpty());
            // Rounded up to steps of 1/16 so small drifts do not reallocate targets: 0.70 →
            // ceil(11.2) / 16 = 0.75.
            double roundedBudget = Math.ceil(exposureBudget * 16.0) / 16.0;
            if (roundedBudget != lastBudget) {
                lastBudget = roundedBudget;
                ShootingStarDemo.LOGGER.info("Spell FX budget {}%", Math.round(roundedBudget * 100.0));
            }
            // For 2560×1440 (3,686,400 px) at budget 1, scale = sqrt(2,300,000 / 3,686,400) ≈
            // 0.79, giving 2022×1137 effect targets; screens below the target stay at scale 1.
            double resolutionScale = Math.min(1.0, Math.sqrt(
                TARGET_PIXELS * roundedBudget
                    / Math.max(1.0, (double) mainTarget.width * mainTarget.height)));
            // Effect sizes are floored at 2 pixels so the bloom chain and texel sizes never divide
            // by a zero dimension.
            ensureTargets(mainTarget.width, mainTarget.height,
                Math.max(2, (int) (mainTarget.width * resolutionScale)),
                Math.max(2, (int) (mainTarget.height * resolutionScale)),
                colorTexture.glId(), depthTexture.glId());
            boolean reconstructing = fxWidth != sceneWidth || fxHeight != sceneHeight;
            // Must run before the passes: the snapshot is the first pass input and the only depth
            // they sample.
            copyDepthToSnapshot(depthTexture.glId());
            // One-time diagnostic, placed after the copy so it compares the game's depth against a
            // filled snapshot.
            if (!initialized) {
                initialized = true;
                logDepthDiagnostics(colorTexture.glId(), depthTexture.glId());
            }
            // Timing starts here so the sample covers the passes through the composite.
            beginGpuTiming(!elements.isEmpty());

            // Viewport and state are set for full-screen triangles at effect size; blending and
            // depth are off because every pass overwrites its whole target.
            GL11.glViewport(0, 0, fxWidth, fxHeight);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            // Samplers on units 0–5 are cleared so the textures bound there use their own
            // filtering; these are the units bindShader and bindSceneTexture use.
            GL33.glBindSampler(0, 0);
            GL33.glBindSampler(1, 0);
            GL33.glBindSampler(2, 0);
            GL33.glBindSampler(3, 0);
            GL33.glBindSampler(4, 0);
            GL33.glBindSampler(5, 0);
            GL30.glBindVertexArray(quadVao);

            // The three matrices are built once per frame and handed to every pass, rewind and
            // bloom included.
            Matrix4f inverseProjection = new Matrix4f(projection).invert();
            Matrix4f inverseView = new Matrix4f(view).invert();
            Matrix4f projectionView = new Matrix4f(projection).mul(view);
            // read tracks the texture the next pass samples; it starts as the full-size snapshot
            // color.
            int read = snapshotColorTex;
            int pingIndex = 0;
            // While a held frame exists, element passes are dropped and the frozen frame becomes
            // the composite's input.
            boolean holding = glow.hold > 0.5f && hasHeldScene;
            if (holding) {
                read = holdTex;
                elements = List.of();
            }

            // Each element reads the previous result and writes the other ping-pong target.
            for (RenderElement element : elements) {
                ShaderProgram shader = getShader(element.shaderName());
                if (shader == null) {
                    continue;
                }
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, pingFbos[pingIndex]);
                bindShader(shader, read, inverseProjection, inverseView, projectionView);
                // Element uniforms are applied after bindShader, because bindShader resets the
                // sampler unit counter they draw from.
                element.uniforms().accept(uniforms);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                read = pingTextures[pingIndex];
                pingIndex ^= 1;
            }
            // The hold frame is captured once, on the first frame hold is on. The source is the
            // scene-size snapshot when no pass ran, otherwise the last ping target at effect size,
            // and either way it is scaled to effect size.
            if (glow.hold > 0.5f && !hasHeldScene) {
                boolean fromMain = read == snapshotColorTex;
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,
                    fromMain ? snapshotFbo : pingFbos[pingIndex ^ 1]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, holdFbo);
                GL30.glBlitFramebuffer(0, 0, fromMain ? sceneWidth : fxWidth,
                    fromMain ? sceneHeight : fxHeight, 0, 0, fxWidth, fxHeight,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                hasHeldScene = true;
            } else if (glow.hold <= 0.5f && glow.holdFade <= 0.001f) {
                hasHeldScene = false;
            }

            // 0 stands for no bloom; the composite then gets no aux texture and its bloom and
            // auto-exposure weights become 0.
            int bloomTexture = glow.bloom > 0.001f && !holding
                ? runBloom(read, glow, inverseProjection, inverseView, projectionView) : 0;
            // Low-resolution scene copy at effect size, sampled by the composite as
            // SceneLowSampler when the output is upscaled.
            if (reconstructing) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFbo);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneLowFbo);
                GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0,
                    fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }
            ShaderProgram composite = getShader("composite");
            // The composite draws at full scene size straight into the game's color texture
            // through mainFbo.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFbo);
            GL11.glViewport(0, 0, sceneWidth, sceneHeight);
            if (composite != null) {
                bindShader(composite, read, inverseProjection, inverseView, projectionView);
                bindAuxTexture(bloomTexture);
                // Binds the full-size snapshot on the first free unit from 6 upward, after the
                // fixed units 0–5.
                uniforms.setIntIfSupported("SceneSampler", snapshotColorTex);
                bindSceneTexture(3, sceneLowTex, "SceneLowSampler");
                // The smallest bloom level doubles as an exposure source; it is only valid when
                // bloom ran this frame.
                bindSceneTexture(4, bloomTexture != 0 ? bloomDownTextures[BLOOM_LEVELS - 1] : 0,
                    "ExposureSampler");
                bindSceneTexture(5, holdTex, "HoldSampler");
                uniforms.setFloat("AutoExposure", bloomTexture != 0 ? 1f : 0f);
                // Upscaling weight fades as synthetic rises: synthetic 0.25 gives 0.75, and 1 or
                // more gives 0.
                uniforms.setFloat("Upscaled", reconstructing && !holding
                    ? 1f - Math.min(1f, glow.synthetic) : 0f);
                // The z component carries the held-frame fade only while fading out, not while the
                // hold is active.
                uniforms.setVec4("Grade", glow.gradeX, glow.gradeY,
                    hasHeldScene && !holding ? glow.holdFade : 0f, glow.gradeW);
                uniforms.setVec2("OutSize", sceneWidth, sceneHeight);
                uniforms.setFloat("Bloom", bloomTexture != 0 ? glow.bloom : 0f);
                uniforms.setVec4("Impact", glow.impactX, glow.impactY, glow.impactZ, glow.impactW);
                uniforms.setFloat("Shake", glow.shake);
                uniforms.setFloat("Aberration", glow.aberration);
                uniforms.setFloat("Desaturate", glow.desaturate);
                uniforms.setFloat("ZoomBlur", glow.zoomBlur);
                uniforms.setVec4("Flash", glow.flashX, glow.flashY, glow.flashZ, glow.flashW);
                uniforms.setVec4("Vignette", glow.vignetteX, glow.vignetteY, glow.vignetteZ, glow.vignetteW);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } else if (read != snapshotColorTex) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, pingFbos[pingIndex ^ 1]);
                GL30.glBlitFramebuffer(0, 0, fxWidth, fxHeight, 0, 0,
                    sceneWidth, sceneHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }
            // Ends the timing window before history work, so capture and rewind stay out of the
            // sample.
            endGpuTiming(!elements.isEmpty());
            // Runs after the composite so recorded frames include the effects, and a rewind draw
            // replaces the finished frame.
            captureHistory(glow, nowNs, inverseProjection, inverseView, projectionView);
            // Under a cap the finished frame is kept for the replays that follow until the
            // interval runs out.
            if (glow.fpsCap > 0.5f) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFbo);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, finalFbo);
                GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0,
                    sceneWidth, sceneHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                hasPrevFrame = true;
                lastFrameNs = nowNs;
            } else {
                hasPrevFrame = false;
            }
        } catch (RuntimeException failure) {
            // Failures are logged and reported to the player instead of propagating.
            ShootingStarDemo.LOGGER.error("The Shooting Star post-processing failed", failure);
            ChatFailureReporter.reportEffectFailure("the effects renderer", String.valueOf(failure));
        } finally {
            glState.restore();
        }
    }

    // Records the composited frame into a quarter-resolution ring about every
    // 33 ms, or, while a rewind is requested, draws a past ring frame back
    // onto the main target.
    private void captureHistory(GlowState glow,
                                long nowNs,
                                Matrix4f inverseProjection,
                                Matrix4f inverseView,
                                Matrix4f projectionView) {
        // 600 consecutive disabled calls free the 64 textures; re-enabling rebuilds them with an
        // empty ring.
        if (glow.rewindEnabled < 0.5f) {
            if (historyFbo != 0 && ++skippedFrames > 600) releaseHistory();
            return;
        }
        skippedFrames = 0;
        // Quarter resolution with a 2-pixel floor: 1920×1080 records 480×270 frames.
        int width = Math.max(2, sceneWidth / 4);
        int height = Math.max(2, sceneHeight / 4);
        if (historyFbo == 0 || historyWidth != width || historyHeight != height) {
            releaseHistory();
            historyFbo = GL30.glGenFramebuffers();
            // A bound pixel-unpack buffer would turn the null data pointer in glTexImage2D into a
            // buffer offset, so it is unbound during allocation and restored afterwards.
            int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            try {
                for (int i = 0; i < HISTORY_SIZE; i++) {
                    historyTextures[i] = GL11.glGenTextures();
                    allocRgba8Texture(historyTextures[i], width, height);
                }
            } finally {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            }
            historyWidth = width;
            historyHeight = height;
            historyHead = 0;
            historyCount = 0;
        }
        // A non-negative rewindSeconds means rewinding: the chosen past frame is drawn over the
        // main target and nothing new is recorded, so the ring stays frozen.
        if (glow.rewindSeconds >= 0f && historyCount > 0) {
            ShaderProgram rewind = getShader("ton_rewind");
            if (rewind != null) {
                int source = historyIndexFor(glow.rewindSeconds);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFbo);
                GL11.glViewport(0, 0, sceneWidth, sceneHeight);
                bindShader(rewind, historyTextures[source], inverseProjection, inverseView, projectionView);
                uniforms.setVec4("R0", gameTime, glow.rewindMix, glow.rewindSeconds, 0f);
                uniforms.setVec2("OutSize", sceneWidth, sceneHeight);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            return;
        }
        // Throttles capture to one frame per 33 ms, whatever the frame rate.
        if (nowNs - lastCaptureNs < FRAME_INTERVAL_NS) return;
        lastCaptureNs = nowNs;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, historyFbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
            GL11.GL_TEXTURE_2D, historyTextures[historyHead], 0);
        GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0,
            historyWidth, historyHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        historyTimes[historyHead] = nowNs;
        // Wraps slot 63 back to 0, overwriting the oldest frame once the ring is full.
        historyHead = (historyHead + 1) % HISTORY_SIZE;
        historyCount = Math.min(historyCount + 1, HISTORY_SIZE);
    }

    /**
     * Returns the oldest ring slot still within secondsBack of the newest frame. With frames at 0,
     * 33, 66 and 99 ms and 0.05 s back, the target is 49 ms, 66 qualifies and 33 stops the walk,
     * so the slot at 66 is returned. A span longer than the ring gives the oldest frame, and a
     * negative one gives the newest. It needs historyCount > 0, as callers check.
     */
    private int historyIndexFor(float secondsBack) {
        int newest = (historyHead - 1 + HISTORY_SIZE) % HISTORY_SIZE;
        long target = historyTimes[newest] - (long) (secondsBack * 1_000_000_000.0);
        int chosen = newest;
        for (int back = 0; back < historyCount; back++) {
            int index = (newest - back + HISTORY_SIZE) % HISTORY_SIZE;
            if (historyTimes[index] < target) break;
            chosen = index;
        }
        return chosen;
    }

    /**
     * Frees the framebuffer and all ring textures and zeroes their ids; calling it with no ring
     * allocated does nothing.
     */
    private void releaseHistory() {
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

    // Steers the resolution budget so the sampled GPU time approaches 16 ms:
    // it drops at once, rises by a third of the gap, and grows 5% per idle frame.
    private void adjustBudget(boolean activeFrame) {
        // Idle frames grow the budget 5% each, reaching 1.0 again from 0.25 in about 29 frames.
        if (!activeFrame) {
            exposureBudget = Math.min(1.0, exposureBudget * 1.05);
            return;
        }
        // The budget rescales by 16 ms / measured ms. At budget 1 and 24 ms it drops at once to
        // 0.67. At budget 0.5 and 8 ms, desired is 1.0 and the budget rises a third of the gap to
        // 0.665.
        if (gpuTimeMs > 0.0) {
            double desired = Mth.clamp(exposureBudget * 16.0 / gpuTimeMs, 0.25, 1.0);
            exposureBudget = Mth.clamp(desired < exposureBudget
                ? desired : exposureBudget + (desired - exposureBudget) * 0.33, 0.25, 1.0);
            if (++budgetLogCounter % 6 == 0) {
                ShootingStarDemo.LOGGER.info("Spell FX gpu {} ms at {}% budget",
                    Math.round(gpuTimeMs * 10.0) / 10.0, Math.round(exposureBudget * 100.0));
            }
            // Clearing the sample makes every measurement steer the budget exactly once.
            gpuTimeMs = 0.0;
        }
    }

    /**
     * Only every eighth active frame is timed; glFinish on both sides stalls the pipeline so that
     * wall time brackets the GPU work of the passes.
     */
    private void beginGpuTiming(boolean activeFrame) {
        gpuTiming = activeFrame && ++gpuSampleCounter % 8 == 0;
        if (gpuTiming) {
            GL11.glFinish();
            gpuStartNs = System.nanoTime();
        }
    }

    private void endGpuTiming(boolean activeFrame) {
        if (gpuTiming) {
            GL11.glFinish();
            gpuTimeMs = (System.nanoTime() - gpuStartNs) / 1_000_000.0;
            gpuTiming = false;
        }
    }

    /**
     * Returns the texture holding the blurred result, or 0 if either bloom shader is unavailable.
     */
    private int runBloom(int source, GlowState glow, Matrix4f inverseProjection, Matrix4f inverseView,
                         Matrix4f projectionView) {
        ShaderProgram down = getShader("bloom_down");
        ShaderProgram up = getShader("bloom_up");
        if (down == null || up == null) return 0;

        int input = source;
        int inputWidth = fxWidth;
        int inputHeight = fxHeight;
        // Downsample: level 0 reads the effect-size source, and each later level reads the one
        // before. At 1920×1080 the levels are 960×540, 480×270, 240×135, 120×67 and 60×33.
        for (int level = 0; level < BLOOM_LEVELS; level++) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomDownFbos[level]);
            GL11.glViewport(0, 0, bloomSizes[level][0], bloomSizes[level][1]);
            bindShader(down, input, inverseProjection, inverseView, projectionView);
            // The down shader also gets the unmodified snapshot as its aux input.
            bindAuxTexture(snapshotColorTex);
            uniforms.setVec2("TexelSize", 1f / inputWidth, 1f / inputHeight);
            uniforms.setFloat("Prefilter", level == 0 ? 1f : 0f);
            uniforms.setFloat("Synthetic", glow.synthetic);
            // MaskAlpha is 1 only when the source is an effect result rather than the plain scene.
            uniforms.setFloat("MaskAlpha", source != snapshotColorTex ? 1f : 0f);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            input = bloomDownTextures[level];
            inputWidth = bloomSizes[level][0];
            inputHeight = bloomSizes[level][1];
        }

        // Upsample from the smallest level: each step reads the previous result, adds the
        // same-size down level as aux and writes that level's up target. The last step writes
        // bloomUpTextures[0] at half effect size, which is returned; the up target of the smallest
        // level is never written.
        for (int level = BLOOM_LEVELS - 2; level >= 0; level--) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomUpFbos[level]);
            GL11.glViewport(0, 0, bloomSizes[level][0], bloomSizes[level][1]);
            bindShader(up, input, inverseProjection, inverseView, projectionView);
            bindAuxTexture(bloomDownTextures[level]);
            uniforms.setVec2("TexelSize", 1f / inputWidth, 1f / inputHeight);
            uniforms.setFloat("Radius", Math.max(1f, glow.bloomRadius));
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            input = bloomUpTextures[level];
            inputWidth = bloomSizes[level][0];
            inputHeight = bloomSizes[level][1];
        }
        return input;
    }

    /**
     * Binds a texture on a fixed unit and points the named sampler at it, if the current program
     * has that uniform. It must follow bindShader, which sets the program used for the lookup;
     * texture 0 leaves the unit empty.
     */
    private void bindSceneTexture(int unit, int texture, String uniform) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int location = uniforms.program.uniformLocation(uniform);
        if (location >= 0) GL20.glUniform1i(location, unit);
    }

    private void bindAuxTexture(int texture) {
        bindSceneTexture(2, texture, "AuxSampler");
    }

    /**
     * Reads one pixel at (width/2, height/3) from the game's depth and the snapshot depth, plus
     * the snapshot color, and logs them. A gap above 0.001 is reported to the player. glGetError
     * returns any error left pending by earlier calls, not only these reads.
     */
    private void logDepthDiagnostics(int colorTexture, int depthTexture) {
        FloatBuffer probe = BufferUtils.createFloatBuffer(4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFbo);
        GL11.glReadPixels(sceneWidth / 2, sceneHeight / 3, 1, 1,
            GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, probe);
        float mainDepth = probe.get(0);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFbo);
        probe.clear();
        GL11.glReadPixels(sceneWidth / 2, sceneHeight / 3, 1, 1,
            GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, probe);
        float snapshotDepth = probe.get(0);
        probe.clear();
        GL11.glReadPixels(sceneWidth / 2, sceneHeight / 3, 1, 1,
            GL11.GL_RGBA, GL11.GL_FLOAT, probe);
        int error = GL11.glGetError();
        ShootingStarDemo.LOGGER.info(
            "Spell FX diagnostic: {}x{} fx {}x{} depthFormat=0x{} mainDepth={} snapshotDepth={} snapshotColor=[{}, {}, {}] glError=0x{}",
            sceneWidth, sceneHeight, fxWidth, fxHeight, Integer.toHexString(depthFormat), mainDepth, snapshotDepth,
            probe.get(0), probe.get(1), probe.get(2), Integer.toHexString(error));
        if (Math.abs(mainDepth - snapshotDepth) > 0.001f) {
            ChatFailureReporter.reportEffectFailure("the depth copy",
                "main " + mainDepth + ", copy " + snapshotDepth +
                    ", glError 0x" + Integer.toHexString(error));
        }
    }

    // Draws the named shader once into 1x1 targets; false if it cannot be built.
    public boolean runProbePass(String shaderName) {
        // The caller's GL state is restored on both the success and the failure return.
        GlStateSnapshot glState = GlStateSnapshot.capture();
        try {
            ShaderProgram shader = getShader(shaderName);
            if (shader == null) return false;
            // Lazily creates the probe VAO and two 1x1 targets, one RGBA16F and one RGBA8, so the
            // shader is drawn into both output formats.
            if (emptyVao == 0) {
                emptyVao = GL30.glGenVertexArrays();
                for (int i = 0; i < 2; i++) {
                    probeFbos[i] = GL30.glGenFramebuffers();
                    probeTextures[i] = GL11.glGenTextures();
                    if (i == 0) allocFloatTexture(probeTextures[i], 1, 1);
                    else allocRgba8Texture(probeTextures[i], 1, 1);
                    attachBloomTarget(probeFbos[i], probeTextures[i]);
                }
            }
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL11.glViewport(0, 0, 1, 1);
            GL30.glBindVertexArray(emptyVao);
            GL20.glUseProgram(shader.programId);
            for (int framebuffer : probeFbos) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            // glFinish makes the driver run the draws before this returns true.
            GL11.glFinish();
            return true;
        } finally {
            glState.restore();
        }
    }

    /**
     * Closes every compiled program; the next getShader call compiles each name again.
     */
    public void dispose() {
        shaders.values().forEach(ShaderProgram::close);
        shaders.clear();
        // Shaders that failed before are tried again after a dispose.
        failedShaders.clear();
    }

    /**
     * Compiles and caches a shader by name on first use; returns null for a name that failed,
     * which callers treat as skipping that pass.
     */
    private ShaderProgram getShader(String name) {
        ShaderProgram shader = shaders.get(name);
        // A shader that failed to build is remembered and not retried.
        if (shader == null && !failedShaders.contains(name)) {
            try {
                shader = ShaderProgram.compile(name, ShaderProgram.loadSource(name));
                shaders.put(name, shader);
                ShootingStarDemo.LOGGER.info("Compiled spell shader {}", name);
            } catch (Exception exception) {
                // Recording the name first means each failure is logged and shown to the player
                // only once until dispose.
                failedShaders.add(name);
                ShootingStarDemo.LOGGER.error("Could not build spell shader {}: {}", name, exception.getMessage());
                ChatFailureReporter.reportEffectFailure("effect " + name, String.valueOf(exception.getMessage()));
            }
        }
        return shader;
    }

    /**
     * Makes the shader current and binds the fixed inputs: the source on unit 0 and the snapshot
     * depth on unit 1. It also resets the per-pass sampler counter to unit 6, so it has to run
     * before any uniform or sampler call for the pass.
     */
    private void bindShader(ShaderProgram shader,
                            int source,
                            Matrix4f inverseProjection,
                            Matrix4f inverseView,
                            Matrix4f projectionView) {
        GL20.glUseProgram(shader.programId);
        uniforms.program = shader;
        uniforms.nextUnit = UniformBinder.FIRST_SAMPLER_UNIT;
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, source);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepthTex);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        uploadIntUniform(shader.uniformLocation("DiffuseSampler"), 0);
        uploadIntUniform(shader.uniformLocation("DepthSampler"), 1);
        uploadMatrix(shader.uniformLocation("InvProj"), inverseProjection);
        uploadMatrix(shader.uniformLocation("InvView"), inverseView);
        uploadMatrix(shader.uniformLocation("ViewProj"), projectionView);
        // OutSize defaults to effect size; the composite and rewind passes set it again to scene
        // size after this call.
        uniforms.setVec2("OutSize", fxWidth, fxHeight);
        uniforms.setFloat("GTime", gameTime);
        uniforms.setFloat("DepthZeroToOne", RenderSystem.getDevice().getDeviceInfo().isZZeroToOne()
            ? 1f : 0f);
    }

    /**
     * Creates all GL names on the first call, reallocates targets only when the scene size, effect
     * size or depth format changes, and wraps the game's textures every call. Any framebuffer that
     * cannot be completed throws, and render catches that.
     */
    private void ensureTargets(int width, int height, int fxWidth, int fxHeight,
                               int colorTexture, int depthTexture) {
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            if (quadVao == 0) {
                quadVao = GL30.glGenVertexArrays();
                for (int i = 0; i < 2; i++) {
                    pingFbos[i] = GL30.glGenFramebuffers();
                    pingTextures[i] = GL11.glGenTextures();
                }
                mainFbo = GL30.glGenFramebuffers();
                snapshotFbo = GL30.glGenFramebuffers();
                snapshotColorTex = GL11.glGenTextures();
                snapshotDepthTex = GL11.glGenTextures();
                depthSampler = GL33.glGenSamplers();
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL33.glSamplerParameteri(depthSampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                sceneLowFbo = GL30.glGenFramebuffers();
                sceneLowTex = GL11.glGenTextures();
                holdFbo = GL30.glGenFramebuffers();
                holdTex = GL11.glGenTextures();
                for (int i = 0; i < BLOOM_LEVELS; i++) {
                    bloomDownFbos[i] = GL30.glGenFramebuffers();
                    bloomDownTextures[i] = GL11.glGenTextures();
                    bloomUpFbos[i] = GL30.glGenFramebuffers();
                    bloomUpTextures[i] = GL11.glGenTextures();
                }
            }

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
            // Asks the game's depth texture for its internal format so the snapshot depth can be
            // created to match it.
            int newDepthFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                GL11.GL_TEXTURE_INTERNAL_FORMAT);
            if (width != sceneWidth || height != sceneHeight || newDepthFormat != depthFormat
                || fxWidth != this.fxWidth || fxHeight != this.fxHeight) {
                sceneWidth = width;
                sceneHeight = height;
                this.fxWidth = fxWidth;
                this.fxHeight = fxHeight;
                depthFormat = newDepthFormat;
                rebuildTargets();
            }

            // Wrap the game's color and depth textures in a framebuffer of our own.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorTexture, 0);
            attachDepthTexture(depthTexture, isDepthStencilFormat(depthFormat));
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            checkFramebufferComplete("main");
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
        }
    }

    /**
     * Reallocates every size-dependent target from the current fields. The stored replay frame and
     * held frame become invalid, so both flags are cleared.
     */
    private void rebuildTargets() {
        for (int i = 0; i < 2; i++) {
            allocRgba8Texture(pingTextures[i], fxWidth, fxHeight);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, pingFbos[i]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, pingTextures[i], 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            checkFramebufferComplete("ping-pong");
        }
        for (int level = 0; level < BLOOM_LEVELS; level++) {
            int width = Math.max(1, fxWidth >> (level + 1));
            int height = Math.max(1, fxHeight >> (level + 1));
            bloomSizes[level][0] = width;
            bloomSizes[level][1] = height;
            allocFloatTexture(bloomDownTextures[level], width, height);
            attachBloomTarget(bloomDownFbos[level], bloomDownTextures[level]);
            allocFloatTexture(bloomUpTextures[level], width, height);
            attachBloomTarget(bloomUpFbos[level], bloomUpTextures[level]);
        }
        allocRgba8Texture(sceneLowTex, fxWidth, fxHeight);
        attachBloomTarget(sceneLowFbo, sceneLowTex);
        allocRgba8Texture(holdTex, fxWidth, fxHeight);
        attachBloomTarget(holdFbo, holdTex);
        // The final target's names are created here on first use rather than with the others in
        // ensureTargets.
        if (finalFbo == 0) {
            finalFbo = GL30.glGenFramebuffers();
            finalTex = GL11.glGenTextures();
        }
        allocRgba8Texture(finalTex, sceneWidth, sceneHeight);
        attachBloomTarget(finalFbo, finalTex);
        hasPrevFrame = false;
        hasHeldScene = false;
        allocRgba8Texture(snapshotColorTex, sceneWidth, sceneHeight);
        boolean depthStencil = isDepthStencilFormat(depthFormat);
        // Known depth formats are kept as they are, so the snapshot matches the game's depth; an
        // unknown format falls back to 32-bit float depth.
        int matchedFormat = switch (depthFormat) {
            case GL14.GL_DEPTH_COMPONENT16,
                 GL14.GL_DEPTH_COMPONENT24,
                 GL14.GL_DEPTH_COMPONENT32,
                 GL30.GL_DEPTH24_STENCIL8,
                 GL30.GL_DEPTH_COMPONENT32F,
                 GL30.GL_DEPTH32F_STENCIL8 -> depthFormat;
            default -> GL30.GL_DEPTH_COMPONENT32F;
        };
        // Debug switch: force a depth format different from the main target's.
        if (Boolean.getBoolean("shooting_star_demo.mismatchdepth") && !depthStencil) {
            // Swaps 24-bit and 32-bit float depth for testing; depth-stencil formats are never
            // changed.
            matchedFormat = matchedFormat == GL14.GL_DEPTH_COMPONENT24
                ? GL30.GL_DEPTH_COMPONENT32F : GL14.GL_DEPTH_COMPONENT24;
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepthTex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        // The upload type must agree with the format: DEPTH32F_STENCIL8 needs
        // FLOAT_32_UNSIGNED_INT_24_8_REV, and DEPTH24_STENCIL8 takes UNSIGNED_INT_24_8.
        if (depthStencil) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, matchedFormat, sceneWidth, sceneHeight, 0,
                GL30.GL_DEPTH_STENCIL,
                matchedFormat == GL30.GL_DEPTH32F_STENCIL8
                    ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL30.GL_UNSIGNED_INT_24_8, 0L);
        } else {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, matchedFormat,
                sceneWidth, sceneHeight, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, snapshotFbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
            GL11.GL_TEXTURE_2D, snapshotColorTex, 0);
        attachDepthTexture(snapshotDepthTex, depthStencil);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        checkFramebufferComplete("snapshot");
    }

    /**
     * Allocates an uninitialised RGBA16F texture with linear filtering and edge clamping; float
     * storage lets bloom values go above 1.
     */
    private static void allocFloatTexture(int texture, int width, int height) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0,
            GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
    }

    /**
     * Attaches one color texture as the only draw buffer and checks completeness, for every
     * single-color target, not only bloom. The framebuffer is left bound.
     */
    private static void attachBloomTarget(int framebuffer, int texture) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
            GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        checkFramebufferComplete("bloom");
    }

    /**
     * Same as allocFloatTexture, but with 8-bit normalized storage, so values are clamped to 0–1.
     */
    private static void allocRgba8Texture(int texture, int width, int height) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
            GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
    }

    // Copies the main color into the snapshot, then its depth through the copy shader.
    private void copyDepthToSnapshot(int depthTexture) {
        // Leaves mainFbo bound for reading and snapshotFbo for drawing; runDepthCopy's draw and
        // its fallback blit rely on both.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshotFbo);
        GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0, sceneWidth, sceneHeight,
            GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        runDepthCopy(depthTexture);
    }

    /**
     * With the shader, color writes are masked off, and depth test ALWAYS with depth writes on
     * lets every fragment store the depth it samples. The depth func is restored afterwards, while
     * depth test and mask are left off, matching what the effect passes expect.
     */
    private void runDepthCopy(int depthTexture) {
        ShaderProgram depthCopy = getShader("depth_copy");
        if (depthCopy == null) {
            // Without the copy shader, fall back to a depth blit.
            GL30.glBlitFramebuffer(0, 0, sceneWidth, sceneHeight, 0, 0, sceneWidth, sceneHeight,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            return;
        }
        int previousDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        // Depth-only pass: the shader writes the sampled depth into the snapshot.
        GL11.glViewport(0, 0, sceneWidth, sceneHeight);
        GL11.glColorMask(false, false, false, false);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        GL11.glDepthMask(true);
        GL20.glUseProgram(depthCopy.programId);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
        // Binding depthSampler on unit 1 overrides the game texture's own filtering and compare
        // mode for this draw only; it is unbound right after.
        GL33.glBindSampler(1, depthSampler);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        uploadIntUniform(depthCopy.uniformLocation("DepthSampler"), 1);
        GL30.glBindVertexArray(quadVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL33.glBindSampler(1, 0);
        GL11.glDepthFunc(previousDepthFunc);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glColorMask(true, true, true, true);
    }

    /**
     * True only for the two combined depth-stencil formats that rebuildTargets handles.
     */
    private static boolean isDepthStencilFormat(int depthFormat) {
        return depthFormat == GL30.GL_DEPTH24_STENCIL8 || depthFormat == GL30.GL_DEPTH32F_STENCIL8;
    }

    /**
     * Clears the other attachment point first, so a format change never leaves the previous
     * texture attached to the framebuffer bound on GL_FRAMEBUFFER.
     */
    private static void attachDepthTexture(int depthTexture, boolean depthStencil) {
        if (depthStencil) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depthTexture, 0);
        } else {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depthTexture, 0);
        }
    }

    /**
     * Checks the framebuffer bound on GL_FRAMEBUFFER and throws IllegalStateException with the
     * numeric status, which render logs and reports.
     */
    private static void checkFramebufferComplete(String name) {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete " + name + " framebuffer: " + status);
        }
    }

    /**
     * A location of -1 means the uniform is absent or was optimised out, so the upload is skipped.
     */
    private static void uploadIntUniform(int location, int value) {
        if (location >= 0) GL20.glUniform1i(location, value);
    }

    /**
     * Reuses one 16-float buffer; JOML writes column-major, so no transpose is requested.
     */
    private void uploadMatrix(int location, Matrix4f matrix) {
        if (location >= 0) {
            matrixBuffer.clear();
            matrix.get(matrixBuffer);
            GL20.glUniformMatrix4fv(location, false, matrixBuffer);
        }
    }

    /**
     * Sink passed to each element and used by the composite. Sampler calls take units 6–15 in
     * order and ignore any beyond 15; a missing uniform is skipped without taking a unit.
     */
    private final class UniformBinder implements UniformSink {
        static final int FIRST_SAMPLER_UNIT = 6;
        ShaderProgram program;
        int nextUnit;

        @Override
        public void setSampler(String name, String resource) {
            int location = program.uniformLocation(name);
            if (location < 0 || nextUnit >= 16) return;
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, ParticleSpriteRenderer.textureId(resource));
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(location, unit);
        }

        @Override
        public void setIntIfSupported(String name, int texture) {
            int location = program.uniformLocation(name);
            if (location < 0 || nextUnit >= 16 || texture == 0) return;
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(location, unit);
        }

        @Override
        public void setFloatIfSupported(String name, float seconds) {
            setIntIfSupported(name, historyFbo != 0 && historyCount > 0
                ? historyTextures[historyIndexFor(seconds)] : snapshotColorTex);
        }

        @Override
        public void setFloat(String name, float value) {
            int location = program.uniformLocation(name);
            if (location >= 0) GL20.glUniform1f(location, value);
        }

        @Override
        public void setVec2(String name, float x, float y) {
            int location = program.uniformLocation(name);
            if (location >= 0) GL20.glUniform2f(location, x, y);
        }

        @Override
        public void setVec3(String name, float x, float y, float z) {
            int location = program.uniformLocation(name);
            if (location >= 0) GL20.glUniform3f(location, x, y, z);
        }

        @Override
        public void setVec4(String name, float x, float y, float z, float w) {
            int location = program.uniformLocation(name);
            if (location >= 0) GL20.glUniform4f(location, x, y, z, w);
        }

        @Override
        public void setFloatArray(String name, float[] values) {
            int location = program.uniformLocation(name + "[0]");
            if (location < 0) location = program.uniformLocation(name);
            if (location >= 0) GL20.glUniform4fv(location, values);
        }
    }

    /**
     * Holds the GL state that the passes change, so restore can return the context exactly as the
     * game left it.
     */
    record GlStateSnapshot(int drawFramebuffer,
                           int readFramebuffer,
                           int program,
                           int vao,
                           int activeTexture,
                           int[] boundTextureIds,
                           int[] boundSamplers,
                           int[] viewport,
                           boolean depthTestOn,
                           boolean blendEnabled,
                           boolean cullFaceEnabled,
                           boolean scissorEnabled,
                           boolean depthMask,
                           boolean[] colorMaskChannels) {

        /**
         * Covers units 0–15, which include every unit this renderer binds.
         */
        static final int TEXTURE_UNITS = 16;

        /**
         * Walks all 16 units to read their texture and sampler bindings, then reselects the
         * original active unit so the capture itself changes nothing.
         */
        static GlStateSnapshot capture() {
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int[] boundTextureIds = new int[TEXTURE_UNITS];
            int[] boundSamplers = new int[TEXTURE_UNITS];
            for (int unit = 0; unit < TEXTURE_UNITS; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                boundTextureIds[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                boundSamplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            GL13.glActiveTexture(activeTexture);
            // The buffer is larger than the four color-mask flags that are read from it.
            ByteBuffer colorMaskBuffer = BufferUtils.createByteBuffer(16);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMaskBuffer);
            return new GlStateSnapshot(
                GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                activeTexture,
                boundTextureIds,
                boundSamplers,
                new int[]{viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)},
                GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                GL11.glIsEnabled(GL11.GL_BLEND),
                GL11.glIsEnabled(GL11.GL_CULL_FACE),
                GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                new boolean[]{
                    colorMaskBuffer.get(0) != 0,
                    colorMaskBuffer.get(1) != 0,
                    colorMaskBuffer.get(2) != 0,
                    colorMaskBuffer.get(3) != 0
                }
            );
        }

        /**
         * Sampler bindings are restored along with textures, which undoes the depthSampler and
         * sampler clearing done during the frame.
         */
        void restore() {
            setCapability(GL11.GL_DEPTH_TEST, this.depthTestOn);
            setCapability(GL11.GL_BLEND, this.blendEnabled);
            setCapability(GL11.GL_CULL_FACE, this.cullFaceEnabled);
            setCapability(GL11.GL_SCISSOR_TEST, this.scissorEnabled);
            GL11.glDepthMask(this.depthMask);
            GL11.glColorMask(
                this.colorMaskChannels[0],
                this.colorMaskChannels[1],
                this.colorMaskChannels[2],
                this.colorMaskChannels[3]
            );
            GL20.glUseProgram(this.program);
            GL30.glBindVertexArray(this.vao);
            for (int unit = 0; unit < TEXTURE_UNITS; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.boundTextureIds[unit]);
                GL33.glBindSampler(unit, this.boundSamplers[unit]);
            }
            GL13.glActiveTexture(this.activeTexture);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.readFramebuffer);
            GL11.glViewport(
                this.viewport[0],
                this.viewport[1],
                this.viewport[2],
                this.viewport[3]
            );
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
