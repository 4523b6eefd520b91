/*
 * Client-side registry of active star spell effects and floating world-space labels, all held in
 * static state. Incoming spell packets are routed to effect-specific spawners, which register
 * effects through addEffect; tick then advances and prunes them each client tick, decays the
 * screen flash, pauses non-player sounds while the camera sits inside any effect and ages
 * TitleOverlay banners. Each frame, setProjection and setView store the matrices that updateCamera
 * combines into the cached view-projection used by toScreen and toNormalizedScreen, and
 * updateCamera also gathers glow renderables and the flash level that applyShake reads. clear
 * resets everything and runs whenever tick sees no level.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.render.GlowState;
import cyou.rimuru.shootingstardemo.client.render.SpellEffectsRenderer;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.Spell;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;
import cyou.rimuru.shootingstardemo.star.StarType;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

public final class EffectManager {
    /**
     * Cap on live effects; addEffect evicts from the front, so the oldest effects go first.
     */
    private static final int MAX_EFFECTS = 24;

    private static final List<StarEffect> effects = new ArrayList<>();
    private static final List<FloatingText> floatingTexts = new ArrayList<>();

    private static final SpellEffectsRenderer starRenderer = new SpellEffectsRenderer();
    private static final GlowState renderState = new GlowState();
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4f viewMatrix = new Matrix4f();
    private static final Matrix4f viewProjectionMatrix = new Matrix4f();
    private static Vec3 cameraPos = Vec3.ZERO;

    private static float flashIntensity;
    private static float lastFlash;
    private static boolean soundsPaused;

    /**
     * ageTicks is a one-element array so the age can be incremented in place even though record
     * fields are final.
     */
    private static final record FloatingText(String text, Vec3 pos, int color, int[] ageTicks) {}

    private EffectManager() {}

    public static void onStarPacket(SpellFxPayload payload) {
        // Only payloads whose caster skill resolves to a StarType produce an effect; any other
        // skill is ignored.
        if (!(SkillSet.getSkill(payload.casterId()) instanceof StarType star)) return;
        if (star == StarType.GUNGNIR) GungnirStrikeEffect.spawn(star, payload);
        else if (star == StarType.SEVEN_STARS) ConstellationStrike.start(star, payload);
        else if (star == StarType.TESSERACT) Tesseract.spawn(star, payload);
        else ShootingStarEffect.spawnStar(star, payload);
    }

    public static void addEffect(StarEffect effect) {
        while (effects.size() >= MAX_EFFECTS) effects.removeFirst().onStart();
        effects.add(effect);
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            return;
        }
        // An explicit iterator is used so finished effects can be removed during the loop without
        // a ConcurrentModificationException.
        for (var it = effects.iterator(); it.hasNext(); ) {
            StarEffect effect = it.next();
            effect.advance(mc, level);
            if (effect.isFinished()) {
                it.remove();
                effect.onStart();
            }
        }
        // Age is incremented before the test, so a label is dropped on the tick its age reaches
        // 46; renderFloatingTexts fades it out between ages 25 and 45.
        floatingTexts.removeIf(text -> ++text.ageTicks[0] > 45);

        boolean immersed = false;
        // cameraPos is the position stored by the last updateCamera call, so this test trails the
        // rendered frame by up to one tick.
        for (StarEffect effect : effects) immersed |= effect.contains(cameraPos);
        setSoundsPaused(immersed);
        // Flash decays by 0.035 per tick, so a full flash of 1.0 fades out in about 29 ticks.
        flashIntensity = Math.max(0.0F, flashIntensity - 0.035F);
        TitleOverlay.tick();
    }

    public static void clear() {
        CutsceneManager.reset();
        // Iterates a snapshot so the loop is unaffected if an onStart call changes effects.
        for (StarEffect effect : List.copyOf(effects)) effect.onStart();
        effects.clear();
        floatingTexts.clear();
        ShootingTrails.clear();
        setSoundsPaused(false);
        flashIntensity = 0.0F;
        lastFlash = 0.0F;
    }

    private static void setSoundsPaused(boolean paused) {
        // Returns early unless the state changes, so the sound manager is only called on
        // transitions and not every tick.
        if (paused == soundsPaused) return;
        soundsPaused = paused;
        SoundManager soundManager = Minecraft.getInstance().getSoundManager();
        if (paused) {
            // Player, master and UI sounds keep playing; every other source is paused.
            soundManager.pauseAllExcept(SoundSource.PLAYERS, SoundSource.MASTER, SoundSource.UI);
        } else {
            soundManager.resume();
        }
    }

    public static EffectHit findEffect(int projectileId, float partialTick) {
        // Searches newest first, so the most recently added effect with a matching target and a
        // non-null span wins.
        for (int i = effects.size() - 1; i >= 0; i--) {
            StarEffect effect = effects.get(i);
            if (effect.getTargetId() == projectileId) {
                EffectHit hit = effect.getSpan(partialTick);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    public static boolean hasEffects() {
        return !effects.isEmpty();
    }

    public static StarEffect findEffectFor(Spell spell) {
        // Newest first; compares by reference, so only the exact Spell instance matches.
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (effects.get(i).spell == spell) return effects.get(i);
        }
        return null;
    }

    public static void addFlash(Vec3 origin, float strength, double safeRange) {
        // Linear falloff: with safeRange 100 and the camera 25 blocks away, falloff is 0.75, so a
        // strength of 0.8 adds 0.6, and the total is capped at 1.
        float falloff = (float) Mth.clamp(1.0 - cameraPos.distanceTo(origin) / safeRange, 0.0, 1.0);
        flashIntensity = Math.min(1.0F, flashIntensity + strength * falloff);
    }

    public static void addFloatingText(String text, Vec3 pos, int color) {
        floatingTexts.add(new FloatingText(text, pos, color, new int[] {0}));
    }

    public static void setProjection(Matrix4fc matrix) {
        projectionMatrix.set(matrix);
    }

    public static void setView(Matrix4fc matrix) {
        viewMatrix.set(matrix);
    }

    public static void updateCamera(Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        cameraPos = camera.position();
        // Recomputed every frame from the matrices last passed to setView and setProjection, so
        // those must be set first or the previous frame's values are used.
        viewProjectionMatrix.set(viewMatrix).mul(projectionMatrix);

        // Nothing to draw, so lastFlash is zeroed to keep applyShake from reusing a stale value.
        if (effects.isEmpty() && flashIntensity <= 0.0F && !CutsceneManager.isRendering()) {
            lastFlash = 0.0F;
            return;
        }

        RenderContext ctx = new RenderContext(mc, partialTick, cameraPos);
        List<GlowRenderable> items = new ArrayList<>();
        renderState.reset();
        for (StarEffect effect : effects) {
            if (effect.getTarget().distanceTo(cameraPos) > effect.getDuration()) continue;
            effect.collectRenderables(ctx, items);
            effect.submitRender(ctx, renderState);
        }
        // lastFlash keeps the raw glow intensity the effects accumulated, before it is remapped
        // below.
        lastFlash = renderState.intensity;
        // Final intensity is 0.4 times glow plus 0.35 times flash squared; glow 1.0 with flash 0.5
        // gives 0.4 + 0.0875 = 0.4875.
        renderState.intensity = Math.min(1.0F, renderState.intensity * 0.4F + flashIntensity * flashIntensity * 0.35F);

        if (items.isEmpty() && !renderState.isGlowing()) return;

        // Game time is wrapped to the 24000-tick day and divided by 20 ticks per second, so shader
        // time runs 0 to 1200 seconds and then restarts.
        long gameTime = mc.level == null ? 0L : mc.level.getGameTime() % 24000L;
        double time = (gameTime + partialTick) / 20.0;
        starRenderer.render(items, renderState, viewMatrix, projectionMatrix, (float) time);
    }

    public static void applyShake(PoseStack poseStack, float partialTick) {
        float roll = CutsceneManager.getRoll();
        // Cutscene roll is applied first and independently of impact, so it still happens when
        // there is no flash.
        if (Math.abs(roll) > 0.001F) poseStack.rotate(Axis.ZP.rotationDegrees(roll));

        // Flash 0.5 with lastFlash 0.4 gives an impact of 0.25 + 0.1 = 0.35; yaw then swings by up
        // to about 2.6 × 0.35 ≈ 0.9 degrees.
        float impact = flashIntensity * flashIntensity + lastFlash * 0.25F;
        if (impact <= 0.0001F) return;

        // Wall-clock nanoseconds are wrapped every 100 seconds before converting to float seconds
        // so the value stays small enough for float precision in the sine terms.
        float time = (System.nanoTime() % 100_000_000_000L) / 1_000_000_000F;
        float yaw = (float) (Math.sin(time * 37.0) * 0.6 + Math.sin(time * 61.0) * 0.4) * 2.6F * impact;
        float pitch = (float) (Math.sin(time * 43.0 + 1.3) * 0.6 + Math.sin(time * 71.0) * 0.4) * 2.2F * impact;
        float tilt = (float) Math.sin(time * 29.0 + 0.7) * 3.0F * impact;
        poseStack.rotate(Axis.ZP.rotationDegrees(tilt));
        poseStack.rotate(Axis.XP.rotationDegrees(pitch));
        poseStack.rotate(Axis.YP.rotationDegrees(yaw));
    }

    public static void renderEffects(GuiGraphicsExtractor graphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        RenderContext ctx = new RenderContext(mc, partialTick, cameraPos);
        GuiScale.pushScale(graphics);
        for (StarEffect effect : effects) {
            // Each effect type has its own overlay method, so dispatch is by concrete type; other
            // StarEffect types draw no overlay here.
            if (effect instanceof ShootingStarEffect star) star.renderOverlay(graphics, ctx);
            else if (effect instanceof GungnirStrikeEffect gungnir) gungnir.renderOverlay(graphics, ctx);
            else if (effect instanceof ConstellationStrike constellation) constellation.renderOverlay(graphics, ctx);
            else if (effect instanceof Tesseract tesseract) tesseract.drawDimming(graphics, ctx);
        }
        GuiScale.popScale(graphics);
    }

    public static void renderFloatingTexts(GuiGraphicsExtractor graphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        RenderContext ctx = new RenderContext(mc, partialTick, cameraPos);
        GuiScale.pushScale(graphics);
        for (StarEffect effect : effects) effect.drawHud(graphics, ctx);
        GuiScale.popScale(graphics);

        for (FloatingText floating : floatingTexts) {
            // Labels rise 0.03 blocks per tick, 1.35 blocks by age 45.
            Vec3 worldPos = floating.pos.add(0.0, floating.ageTicks[0] * 0.03, 0.0);
            float[] screen = toScreen(worldPos, graphics);
            if (screen == null) continue;
            // Opaque until age 25, then linear to zero at 45; at age 35 alpha is 127, and below 8
            // the label is skipped.
            int alpha = (int) (255.0 * Mth.clamp(1.0 - (floating.ageTicks[0] - 25) / 20.0, 0.0, 1.0));
            if (alpha < 8) continue;
            int width = mc.font.width(floating.text);
            graphics.text(mc.font, floating.text, (int) screen[0] - width / 2, (int) screen[1],
                    (alpha << 24) | (floating.color & 0x00FFFFFF), true);
        }
    }

    public static float[] toScreen(Vec3 world, GuiGraphicsExtractor graphics) {
        Vec3 cameraRelative = world.subtract(cameraPos);
        Vector4f projected = viewProjectionMatrix.transform(
                new Vector4f((float) cameraRelative.x, (float) cameraRelative.y, (float) cameraRelative.z, 1.0F));
        // Points behind the camera or almost on its plane give w near or below zero, where the
        // divide is meaningless, so they are reported as off-screen.
        if (projected.w <= 0.05F) return null;
        float x = (projected.x / projected.w * 0.5F + 0.5F) * GuiScale.scaledWidth(graphics);
        // NDC y points up while GUI y points down, hence the flip.
        float y = (1.0F - (projected.y / projected.w * 0.5F + 0.5F)) * GuiScale.scaledHeight(graphics);
        return new float[] {x, y};
    }

    public static float[] toNormalizedScreen(Vec3 world) {
        Vec3 cameraRelative = world.subtract(cameraPos);
        Vector4f projected = viewProjectionMatrix.transform(
                new Vector4f((float) cameraRelative.x, (float) cameraRelative.y, (float) cameraRelative.z, 1.0F));
        // Points behind the camera fall back to the screen center instead of null.
        if (projected.w <= 0.05F) return new float[] {0.5F, 0.5F};
        return new float[] {
                Mth.clamp(projected.x / projected.w * 0.5F + 0.5F, 0.0F, 1.0F),
                Mth.clamp(projected.y / projected.w * 0.5F + 0.5F, 0.0F, 1.0F)
        };
    }

    public static Vec3 getCameraPos() {
        return cameraPos;
    }

    public static boolean containsLabel(String text) {
        return starRenderer.runProbePass(text);
    }

    public static void clearRenderCache() {
        starRenderer.dispose();
    }
}
