package cyou.rimuru.shootingstardemo.client.fx;

import java.util.List;

import cyou.rimuru.shootingstardemo.client.cinematic.PoseSource;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.FlashState;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import net.minecraft.class_1297;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_6880;

/**
 * Client-side state for one skill effect. The effect keeps its own clock,
 * which runs at a rate taken from the packet's brightness byte; {@link #advance}
 * plays every whole tick the clock has reached.
 */
public abstract class TimedEffect {
    protected final Skill source;
    protected final SpellEffectPacket packet;
    protected final class_243 worldOrigin;
    protected final class_243 worldDestination;
    protected final long seed;
    /** Low 16 bits of the seed mapped onto [0, 1]. */
    protected final float unitFraction;
    protected final boolean mirrored;
    /** Random stream seeded from the packet. */
    protected final class_5819 random;
    /** Clock rate derived from the packet's brightness. */
    protected final float speed;
    /** Number of ticks played so far. */
    protected int tick;
    /** Accumulated effect clock, in ticks. */
    private double elapsedTicks;
    private PoseSource cameraCache;

    protected TimedEffect(SpellEffectPacket packet) {
        this.source = SkillSet.getSkill(packet.getEntityId());
        this.packet = packet;
        this.worldOrigin = new class_243(packet.getX(), packet.getY(), packet.getZ());
        // The packet's velocity fields carry the destination point, which is used as a point and
        // not as a speed.
        this.worldDestination = new class_243(packet.getVelocityX(), packet.getVelocityY(), packet.getVelocityZ());
        this.seed = packet.getSeed();
        // Only the low half of the seed counts: 0x8000 gives about 0.50001 and 0xFFFF gives
        // exactly 1.0.
        this.unitFraction = (float) ((seed & 0xFFFFL) / 65535.0);
        // Only the lowest bit of the packet's lifetime field is read, so 7 mirrors and 8 does not.
        // The effect's length comes from the skill instead (see getLifetime).
        this.mirrored = (packet.getLifetime() & 1) != 0;
        // This uses the same seed as unitFraction, so the sequence is fixed per packet. Every draw
        // made by scaledRandom or spawnRing shifts the values that later calls see.
        this.random = class_5819.method_43049(seed);
        this.speed = PowerLevel.DEFAULT_RANGE.clamp(packet.getBrightness());
    }

    /**
     * Plays every tick the clock has reached, then advances the clock by
     * {@link #speed}.
     */
    final void advance(class_310 minecraft, class_638 clientWorld) {
        // The small epsilon keeps a clock sitting on a whole tick from missing it.
        int boundary = (int) Math.floor(elapsedTicks + 1.0e-6);
        // At speed 2, successive calls play tick 0, then ticks 1 and 2, then ticks 3 and 4. At
        // speed 0.5 they play tick 0, then nothing, then tick 1. The first call always plays tick
        // 0, because the clock only moves after the loop.
        while (tick <= boundary) {
            this.onTick(minecraft, clientWorld, tick);
            tick++;
        }
        elapsedTicks += speed;
    }

    /** The effect clock at the given partial tick. */
    public float timeAt(float tickDelta) {
        // Before the first advance, the clock runs from 0 toward speed within the frame.
        if (tick == 0) return tickDelta * speed;
        // elapsedTicks already includes the step added by the last advance, so subtracting speed
        // recovers the clock at that call. At speed 0.5, after two advances, this gives 1.5 at
        // tickDelta 0 and 2.0 at tickDelta 1, which is exactly where the next frame starts.
        return (float) (elapsedTicks - speed + 1.0 + tickDelta * speed);
    }

    /** This effect's clock rate. */
    public float getSpeed() {
        return speed;
    }

    /** Per-tick behaviour. */
    protected abstract void onTick(class_310 minecraft, class_638 clientWorld, int tick);

    /** True once more ticks than the lifetime have been played. */
    public boolean isExpired() {
        // With a duration of 40, the effect expires once ticks 0 through 40 (41 in all) have been
        // played.
        return tick > this.getLifetime();
    }

    protected int getLifetime() {
        return this.source.getDuration();
    }

    /** Hook run once when the effect ends (expired, evicted or reset); does nothing by default. */
    protected void onEnd() {
    }

    /** Where this effect points; the packet's destination by default. */
    public class_243 getTarget() {
        return worldDestination;
    }

    /** Maximum distance for this effect; 600 by default. */
    public double getMaxDistance() {
        return 600;
    }

    public void collectRenderables(RenderContext ctx, List<EffectPass> out) {
    }

    /** Folds this effect's state into the frame's {@link FlashState}; nothing by default. */
    public void applyRenderState(RenderContext ctx, FlashState out) {
    }

    /** 2D HUD overlay; nothing by default. */
    public void renderOverlay(class_332 g, RenderContext ctx) {
    }

    /** Defaults to the packet's source id. */
    public int getCasterId() {
        return packet.getSourceId();
    }

    public Skill getMagic() {
        return this.source;
    }

    public long getSeed() {
        return this.seed;
    }

    public int getTick() {
        return this.tick;
    }

    public boolean isMirrored() {
        return this.mirrored;
    }

    /**
     * The camera pose source for this effect, built on first use. It follows
     * the anchor entity (or the origin when that is gone), targets
     * {@link #getAnchor} and looks along the packet's yaw.
     */
    public PoseSource getCamera() {
        if (cameraCache == null) {
            // Yaw 0 looks along +Z and yaw 90 looks along -X. The vector is horizontal, has unit
            // length, and is fixed when the camera is first built.
            double yaw = Math.toRadians(packet.getYaw());
            class_243 look = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
            cameraCache = new PoseSource() {
                @Override
                public class_243 positionAt(float partialTick) {
                    // The client world is looked up on every call rather than captured, so the
                    // pose falls back to the origin once the world or the anchor entity is gone.
                    class_638 world = class_310.method_1551().field_1687;
                    class_1297 anchor = world == null ? null : findAnchor(world);
                    return anchor != null ? anchor.method_30950(partialTick) : worldOrigin;
                }

                @Override
                public class_243 currentPosition() {
                    // getAnchor is called on every call, so a subclass override is honoured even
                    // if it moves.
                    return getAnchor();
                }

                @Override
                public class_243 lookDirection() {
                    return look;
                }
            };
        }
        // One instance exists per effect and is reused by every later call.
        return cameraCache;
    }

    /** Point the camera targets; the packet's destination by default. */
    protected class_243 getAnchor() {
        return worldDestination;
    }

    /** No pose by default. */
    CasterPose sampleAt(float tickDelta) {
        return null;
    }

    boolean containsPoint(class_243 point) {
        return false;
    }

    /** The packet's source entity in the given world, or null. */
    protected class_1297 findAnchor(class_638 world) {
        return world.method_8469(packet.getSourceId());
    }

    protected class_243 positionAt(RenderContext ctx) {
        class_638 w = ctx.client().field_1687;
        class_1297 anchor = w == null ? null : findAnchor(w);
        return anchor != null ? anchor.method_30950(ctx.tickDelta()) : worldOrigin;
    }

    /**
     * Unlike positionAt, this takes no partial tick and expects a non-null world.
     */
    protected class_243 anchorPos(class_638 w) {
        class_1297 anchor = findAnchor(w);
        return anchor != null ? anchor.method_73189() : worldOrigin;
    }

    /** Effect clock at this frame, divided by 20. */
    protected float scaleAt(RenderContext ctx) {
        // Minecraft runs 20 ticks a second, so at speed 1 this value is in seconds: 40 ticks give
        // 2.0.
        return this.timeAt(ctx.tickDelta()) / 20.0F;
    }

    /** Effect clock at this frame. */
    protected float timeOf(RenderContext ctx) {
        return this.timeAt(ctx.tickDelta());
    }

    /** Gaussian sample from the effect's random stream, scaled by {@code range}. */
    protected double scaledRandom(double range) {
        // Each call consumes one value from the seeded stream that spawnRing also draws from.
        return this.random.method_43059() * range;
    }

    /**
     * Trapezoidal pulse. Rises over [in0, in1], falls over [out0, out1].
     * Ramp widths are floored at 0.001 so a zero-width edge cannot divide by zero.
     */
    protected static float smoothstepBand(float age, float in0, float in1, float out0, float out1) {
        // With in 0..1 and out 3..4, age 0.5 gives 0.5, age 2 gives 1, age 3.5 gives 0.5, and age
        // 4 or more gives 0. If the fall starts before the rise ends, the peak stays below 1.
        double rise = class_3532.method_15350((age - in0) / Math.max(in1 - in0, 0.001), 0.0, 1.0);
        double fall = class_3532.method_15350((age - out0) / Math.max(out1 - out0, 0.001), 0.0, 1.0);
        return (float) (rise * (1.0 - fall));
    }

    /** Linear 0..1 visibility: 1 at the camera, 0 at {@code range} blocks and beyond. */
    protected static float visibilityFrom(RenderContext ctx, class_243 worldPos, double range) {
        // At 30 blocks with a range of 60, this gives 0.5.
        return (float) class_3532.method_15350(1.0 - ctx.camera().method_1022(worldPos) / range, 0.0, 1.0);
    }

    /**
     * Ring swatches alternating {@code colourA}/{@code colourB} every 0.045 of
     * age up to 0.22, with the third frame left blank.
     */
    protected static void applyPulseTint(FlashState out, float age, class_243 worldPos,
                                         int colourA, int colourB, float strength) {
        if (age < 0 || age > 0.220f || strength <= 0) return;
        // Frame boundaries fall at 0.045, 0.09, 0.135 and 0.18, so the sequence runs A, B, blank,
        // B, A.
        int frame = (int) (age / 0.045f);
        if (frame == 2) return;
        int colour = (frame % 2 == 0) ? colourA : colourB;
        float[] ndc = EffectManager.projectToNdc(worldPos);
        out.applyRing(strength, colour, ndc[0], ndc[1]);
    }

    /** A timed tint series: {@code swatches[frame]}, -1 = none. */
    protected static void applyIndexedRing(FlashState out, float age, class_243 worldPos,
                                           float strength, float dt, int... swatches) {
        if (age < 0 || strength <= 0) return;
        // With dt 0.05, an age of 0.12 selects swatches[2]. Ages past the last entry draw nothing.
        int frame = (int) (age / dt);
        if (frame >= swatches.length || swatches[frame] < 0) return;
        float[] ndc = EffectManager.projectToNdc(worldPos);
        out.applyRing(strength, swatches[frame], ndc[0], ndc[1]);
    }

    /**
     * Raises the flash levels to at least {@code level}; above 0.5 a positive
     * {@code fpsCap} is merged in, keeping the smaller one.
     */
    protected static void applyFlashLevels(FlashState out, float level, float fpsCap) {
        // Levels this small leave every field untouched, including the frame-rate cap.
        if (level <= 0.001f) return;
        out.desaturate = Math.max(out.desaturate, level);
        out.gradeX = Math.max(out.gradeX, 0.3f * level);
        out.gradeW = Math.max(out.gradeW, level);
        out.gradeY = Math.max(out.gradeY, 0.35f * level);
        // A cap of 0 means none is set. Merging 20 into 30 gives 20, and merging 20 into 0 also
        // gives 20.
        if (level > 0.5f && fpsCap > 0) out.fpsCap = (out.fpsCap > 0) ? Math.min(out.fpsCap, fpsCap) : fpsCap;
    }

    // Helpers the subclasses share.

    protected static void playSound(class_638 world, class_3414 sound, class_243 pos, float volume, float pitch) {
        world.method_8486(pos.field_1352, pos.field_1351, pos.field_1350, sound, class_3419.field_15248, volume, pitch,
                false);
    }

    protected static void playSoundHolder(class_638 world, class_6880<class_3414> sound, class_243 pos, float volume,
                                          float pitch) {
        playSound(world, sound.comp_349(), pos, volume, pitch);
    }

    protected static void addParticle(class_638 world, class_2394 particle, class_243 pos, double vx, double vy,
                                      double vz) {
        world.method_8466(particle, true, false, pos.field_1352, pos.field_1351, pos.field_1350, vx, vy, vz);
    }

    /** Dust particle options with the given colour and scale. */
    protected static class_2390 newParticleSpec(int color, float scale) {
        return new class_2390(color, scale);
    }

    /**
     * Scatters particles in a horizontal ring of radius {@code radius} around
     * {@code center}, moving outward and upward.
     */
    protected void spawnRing(class_638 world, class_2394 particle, class_243 center,
                             double radius, int count, double radialSpeed, double verticalSpeed) {
        for (int i = 0; i < count; i++) {
            // Angles are random rather than evenly spaced, and each particle takes one value from
            // the seeded stream.
            double angle = this.random.method_43058() * Math.PI * 2;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            class_243 pos = center.method_1031(cos * radius, 0, sin * radius);
            addParticle(world, particle, pos, cos * radialSpeed, verticalSpeed, sin * radialSpeed);
        }
    }

    protected static float[] newFloatQuads(int n) {
        // Each entry holds four floats, so n = 3 gives 12.
        return new float[n * 4];
    }
}
