/*
 * Keeps the client's live star effects and floating world labels in static lists and connects them
 * to each frame. handlePacket routes a payload by weapon to an effect type. tick advances and
 * retires effects, ages labels and decays the shared pulse intensity. When the world is gone, tick
 * calls reset. prepareFrame stores the camera position and builds viewProjection from the matrices
 * passed to setMatrices, and the projection methods and labels use these. intensity and lastGlow,
 * written by addPulse, tick and prepareFrame, drive applyCameraShake.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.render.EffectsRenderer;
import cyou.rimuru.shootingstardemo.client.render.PostParams;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.SpellFxPacket;
import cyou.rimuru.shootingstardemo.star.ShootingStarWeapon;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Receives spell-visual payloads, owns the live shooting-star effects, and
 * drives their world, HUD and camera rendering.
 */
public final class StarEffects {

    /**
     * addEffect evicts the oldest effects to stay below this cap.
     */
    private static final int MAX_ACTIVE = 24;
    /**
     * The list is ordered oldest first, so lookups walk from the end to find the newest effect.
     */
    private static final List<ShootingStarEffect> effects = new ArrayList<>();

    /** Floating world-space labels that rise and fade. */
    private record LabelEntry(String text, class_243 pos, int color, int[] age) {
    }

    /**
     * Each label's age is a one-element array, incremented in place by tick.
     */
    private static final List<LabelEntry> labels = new ArrayList<>();

    /** Renders the collected samples of all live effects. */
    private static final EffectsRenderer starRenderer = new EffectsRenderer();
    /** Post-processing parameters for the current frame. */
    private static final PostParams glowRenderer = new PostParams();

    /**
     * Copies of the latest matrices from setMatrices; prepareFrame rebuilds viewProjection from
     * them, and both projection methods use it.
     */
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4f viewMatrix = new Matrix4f();
    private static final Matrix4f viewProjection = new Matrix4f();

    /**
     * The camera position from the latest prepareFrame; tick's occlusion test, addPulse and
     * projection all measure against it.
     */
    private static class_243 cameraPos = class_243.field_1353;
    /**
     * Pulse strength in [0, 1]: addPulse raises it and tick lowers it by 0.035, so a full pulse
     * decays in about 29 ticks.
     */
    private static float intensity;
    /**
     * The effects' glow from the last prepareFrame, before blending with the pulse; the camera
     * shake reads it.
     */
    private static float lastGlow;

    /**
     * True while any live effect reports {@code isOccluded}. Each change
     * re-applies the volume of the sound category.
     */
    private static boolean musicDucked;

    private StarEffects() {
    }

    public static void handlePacket(SpellFxPacket payload) {
        // Only casters whose skill is a ShootingStarWeapon produce visuals; any other result,
        // including null, is ignored.
        if (SkillSet.skillAt(payload.getCasterId()) instanceof ShootingStarWeapon weapon) {
            if (weapon == ShootingStarWeapon.GUNGNIR) {
                GungnirStrikeFx.spawn(weapon, payload);
            } else if (weapon == ShootingStarWeapon.SEVEN_STARS) {
                ConstellationCinematic.launch(weapon, payload);
            } else if (weapon == ShootingStarWeapon.TESSERACT) {
                TesseractEffect.spawn(weapon, payload);
            } else {
                ShootingStarEffect2.spawn(weapon, payload);
            }
        }
    }

    public static void addEffect(ShootingStarEffect effect) {
        // Evicts from the front until there is room; each evicted effect gets onStart, as finished
        // effects do in tick.
        while (effects.size() >= MAX_ACTIVE) {
            effects.remove(0).onStart();
        }
        effects.add(effect);
    }

    public static void tick(class_310 client) {
        class_638 world = client.field_1687;
        // Without a world, everything is cleared instead of advanced.
        if (world == null) {
            reset();
            return;
        }
        // An explicit iterator lets finished effects be removed during the loop; onStart runs
        // after the removal.
        Iterator<ShootingStarEffect> iterator = effects.iterator();
        while (iterator.hasNext()) {
            ShootingStarEffect effect = iterator.next();
            effect.advance(client, world);
            if (effect.isFinished()) {
                iterator.remove();
                effect.onStart();
            }
        }
        // A label is removed on the tick its age passes 45, so it lives 46 ticks.
        labels.removeIf(label -> ++label.age[0] > 45);
        // The results are ORed across all remaining effects, tested against the previous frame's
        // camera position.
        boolean occluded = false;
        for (ShootingStarEffect effect : effects) {
            occluded |= effect.isOccluded(cameraPos);
        }
        setMusicDucked(occluded);
        intensity = Math.max(0f, intensity - 0.035f);
        FloatingTextHud.tick();
    }

    /** Ends every effect immediately, e.g. when the world is gone. */
    public static void reset() {
        CutsceneManager.reset();
        // Iterating a copy keeps the loop valid even if onStart changes the list.
        for (ShootingStarEffect effect : List.copyOf(effects)) {
            effect.onStart();
        }
        effects.clear();
        labels.clear();
        TransientEffects.clear();
        setMusicDucked(false);
        intensity = 0f;
        lastGlow = 0f;
    }

    private static void setMusicDucked(boolean on) {
        // Returning on no change means the volume call runs once per transition, not on every
        // tick.
        if (on == musicDucked) {
            return;
        }
        musicDucked = on;
        class_310 client = class_310.method_1551();
        client.method_1483().method_4865(class_3419.field_15256,
                client.field_1690.method_1630(class_3419.field_15256));
    }

    public static boolean isMusicDucked() {
        return musicDucked;
    }

    /**
     * Sample of the newest live effect with the given id that yields one,
     * or null.
     */
    public static ParticleSample sampleEffect(int workerId, float alpha) {
        // Searches from newest to oldest; an effect with a matching id whose transform is null is
        // passed over and the search continues.
        for (int i = effects.size() - 1; i >= 0; i--) {
            ShootingStarEffect effect = effects.get(i);
            if (effect.getWorldId() == workerId) {
                ParticleSample sample = effect.getTransform(alpha);
                if (sample != null) {
                    return sample;
                }
            }
        }
        return null;
    }

    public static boolean hasEffects() {
        return !effects.isEmpty();
    }

    /** The newest live effect fired by a skill, or null. */
    public static ShootingStarEffect findEffect(Skill skill) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            // Sources are compared by identity, and the newest match wins.
            if (effects.get(i).source == skill) {
                return effects.get(i);
            }
        }
        return null;
    }

    /** Adds to the decaying pulse, more strongly the closer the camera is to {@code origin}. */
    public static void addPulse(class_243 origin, float peak, double range) {
        double distance = cameraPos.method_1022(origin);
        // closeness falls linearly from 1 at origin to 0 at range and beyond. For example, peak
        // 0.8, range 40 and distance 10 add 0.8 * 0.75 = 0.6, and the total is capped at 1.
        float closeness = (float) class_3532.method_15350(1.0 - distance / range, 0, 1);
        intensity = Math.min(1f, intensity + peak * closeness);
    }

    /** Spawns a short-lived floating label in world space (rises and fades). */
    public static void addLabel(String text, class_243 pos, int color) {
        labels.add(new LabelEntry(text, pos, color, new int[1]));
    }

    public static void setMatrices(Matrix4f projection, Matrix4f view) {
        // set copies the values, so the callers' matrices can change afterwards.
        projectionMatrix.set(projection);
        viewMatrix.set(view);
        starRenderer.clearDepthKept();
    }

    /**
     * Runs the renderer's depth step while effects, the pulse or a cutscene
     * are active.
     */
    public static void renderStars() {
        if (!class_310.method_29611()) {
            return;
        }
        if (effects.isEmpty() && intensity <= 0f && !CutsceneManager.isPlaying()) {
            return;
        }
        starRenderer.keepDepth();
    }

    public static void prepareFrame(class_4184 camera, float tickDelta) {
        class_310 client = class_310.method_1551();
        // The camera position is stored every frame, even when nothing is drawn, because
        // projection, addPulse and tick use it.
        cameraPos = camera.method_19326();
        // JOML's mul multiplies on the right, so this holds view times projection.
        viewProjection.set(viewMatrix).mul(projectionMatrix);
        // With nothing active, lastGlow drops to zero so the glow part of the shake stops, and the
        // renderer is not called.
        if (effects.isEmpty() && intensity <= 0f && !CutsceneManager.isPlaying()) {
            lastGlow = 0f;
            return;
        }

        // All effects share one context and one sample list this frame; glowRenderer is reset so
        // only this frame's contributions count.
        ClientAccess ctx = new ClientAccess(client, tickDelta, cameraPos);
        List<ParticleSample> frameSamples = new ArrayList<>();
        glowRenderer.reset();

        for (ShootingStarEffect effect : effects) {
            // An effect whose target is farther from the camera than its own max distance adds
            // neither samples nor post-processing.
            if (effect.getTarget().method_1022(cameraPos) > effect.getMaxDistance()) {
                continue;
            }
            effect.collectRenderers(ctx, frameSamples);
            effect.applyPostProcess(ctx, glowRenderer);
        }
        lastGlow = glowRenderer.glow;

        // Blend the effects' glow with the squared pulse intensity.
        float accumulatedGlow = intensity * intensity * 0.35f;
        // For example, effect glow 1.0 and intensity 0.5 give 0.4 + 0.0875 = 0.4875.
        glowRenderer.glow = Math.min(1f, glowRenderer.glow * 0.4f + accumulatedGlow);

        // Nothing is drawn when there are no samples and the post-processing is idle.
        if (frameSamples.isEmpty() && glowRenderer.isIdle()) {
            return;
        }

        // World time modulo 24000 plus the partial tick, converted to seconds at 20 ticks per
        // second; it starts from 0 when there is no world.
        float time = ((client.field_1687 == null ? 0L
                : client.field_1687.method_8510() % 24000L) + tickDelta) / 20f;
        starRenderer.render(frameSamples, glowRenderer, viewMatrix, projectionMatrix, time);
    }

    /**
     * Applies the cutscene roll, then a shake driven by the pulse and the last
     * frame's glow. The shake is a sum of sines over time, so it uses no
     * randomness.
     */
    public static void applyCameraShake(class_4587 poseStack, float alpha) {
        float cinematicRoll = CutsceneManager.getShakeOffset();
        // Rolls below 0.001 degrees are skipped.
        if (Math.abs(cinematicRoll) > 0.001f) {
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(cinematicRoll));
        }

        // Shake grows with the square of the pulse. For example, intensity 0.5 with no glow gives
        // 0.25, so roll reaches at most 2.6 * 0.25 = 0.65 degrees, since the sine weights sum to
        // 1.
        float shake = intensity * intensity + lastGlow * 0.25f;
        if (shake <= 1.0e-4f) {
            return;
        }
        // Wall-clock seconds wrapped every 100 seconds, which keeps t small enough for float
        // precision.
        float t = (System.nanoTime() % 100_000_000_000L) / 1_000_000_000f;
        float roll = (float) (Math.sin(t * 37.0) * 0.6 + Math.sin(t * 61.0) * 0.4) * 2.6f * shake;
        float pitch = (float) (Math.sin(t * 43.0 + 1.3) * 0.6 + Math.sin(t * 71.0) * 0.4) * 2.2f * shake;
        float yaw = (float) Math.sin(t * 29.0 + 0.7) * 3.0f * shake;
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(yaw));
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(roll));
    }

    /** Draws the screen overlays of the cinematic effect types. */
    public static void renderOverlay(class_332 graphics, float tickDelta) {
        class_310 client = class_310.method_1551();
        ClientAccess ctx = new ClientAccess(client, tickDelta, cameraPos);
        ScreenScale.begin(graphics);
        // Each cinematic type has its own overlay method, and other effect types draw nothing
        // here.
        for (ShootingStarEffect effect : effects) {
            if (effect instanceof ShootingStarEffect2 cinematic) {
                cinematic.renderCountdown(graphics, ctx);
            } else if (effect instanceof GungnirStrikeFx cinematic) {
                cinematic.renderOverlay(graphics, ctx);
            } else if (effect instanceof ConstellationCinematic cinematic) {
                cinematic.renderOverlay(graphics, ctx);
            } else if (effect instanceof TesseractEffect cinematic) {
                cinematic.renderWorldOverlay(graphics, ctx);
            }
        }
        ScreenScale.end(graphics);
    }

    /** Screen-space HUD captions and floating labels. */
    public static void renderLabels(class_332 graphics, float tickDelta) {
        class_310 client = class_310.method_1551();
        ClientAccess ctx = new ClientAccess(client, tickDelta, cameraPos);
        // Effect HUDs are drawn against the reference screen height.
        ScreenScale.begin(graphics);
        for (ShootingStarEffect effect : effects) {
            effect.renderHud(graphics, ctx);
        }
        ScreenScale.end(graphics);

        // Labels are drawn after ScreenScale.end. Without an enclosing begin, scale is back to 1,
        // so projectToScreen's scaled size equals the raw screen size.
        for (LabelEntry label : labels) {
            // Labels rise 0.03 blocks per tick of age.
            float[] xy = projectToScreen(label.pos.method_1031(0, label.age[0] * 0.03, 0), graphics);
            if (xy == null) {
                continue;
            }
            // Alpha is full until age 25, then falls to 0 at age 45; for example, age 35 gives 1 -
            // 10/20 = 0.5, so alpha is 127.
            double a = class_3532.method_15350(1.0 - (label.age[0] - 25) / 20.0, 0, 1);
            int alpha = (int) (255 * a);
            if (alpha < 8) {
                continue;
            }
            int width = client.field_1772.method_1727(label.text);
            graphics.method_51433(client.field_1772, label.text,
                    (int) xy[0] - width / 2, (int) xy[1],
                    (alpha << 24) | (label.color & 0xFFFFFF), true);
        }
    }

    /** Projects a world position to scaled screen pixels, or null behind the camera. */
    public static float[] projectToScreen(class_243 pos, class_332 graphics) {
        // The view-projection is applied to the offset from the camera, not to the absolute
        // position.
        class_243 rel = pos.method_1020(cameraPos);
        Vector4f clip = viewProjection.transform(new Vector4f(
                (float) rel.field_1352, (float) rel.field_1351, (float) rel.field_1350, 1f));
        // A w at or below 0.05 means the point is behind or almost on the camera plane, where
        // dividing by w would flip or blow up the coordinates.
        if (clip.w <= 0.05f) {
            return null;
        }
        // NDC x in [-1, 1] maps to 0 through the scaled width, and y is flipped because screen y
        // grows downward. Nothing is clamped, so off-screen points fall outside the screen.
        float x = (clip.x / clip.w * 0.5f + 0.5f) * ScreenScale.scaledWidth(graphics);
        float y = (1f - (clip.y / clip.w * 0.5f + 0.5f)) * ScreenScale.scaledHeight(graphics);
        return new float[]{x, y};
    }

    /**
     * Projects a world position to screen coordinates clamped to {@code [0,1]},
     * with y pointing up. Returns the centre when the point is behind the camera.
     */
    public static float[] projectToNdc(class_243 pos) {
        class_243 rel = pos.method_1020(cameraPos);
        Vector4f clip = viewProjection.transform(new Vector4f(
                (float) rel.field_1352, (float) rel.field_1351, (float) rel.field_1350, 1f));
        if (clip.w <= 0.05f) {
            return new float[]{0.5f, 0.5f};
        }
        // Unlike projectToScreen, y is not flipped and both axes are clamped, so off-screen points
        // land on the nearest edge.
        return new float[]{
                class_3532.method_15363(clip.x / clip.w * 0.5f + 0.5f, 0, 1),
                class_3532.method_15363(clip.y / clip.w * 0.5f + 0.5f, 0, 1)
        };
    }

    public static class_243 getCameraPos() {
        return cameraPos;
    }

    public static boolean hasStar(String name) {
        return starRenderer.drawShaderPass(name);
    }

    public static void clearStars() {
        starRenderer.dispose();
    }
}
