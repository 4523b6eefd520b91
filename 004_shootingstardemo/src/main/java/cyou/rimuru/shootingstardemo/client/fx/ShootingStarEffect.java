package cyou.rimuru.shootingstardemo.client.fx;

import java.util.List;

import cyou.rimuru.shootingstardemo.client.cinematic.CameraAnchor;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.PostParams;
import cyou.rimuru.shootingstardemo.magic.MagicContext;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.SpellFxPacket;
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

import org.joml.Vector3f;

/**
 * Base class for a client-side spell effect built from a {@link SpellFxPacket}. The base advances the
 * scaled clock, derives a seeded random source, and offers camera, light, sound and particle helpers;
 * subclasses run the per-tick script.
 */
public abstract class ShootingStarEffect {
    protected final Skill source;
    protected final SpellFxPacket config;
    protected final class_243 origin;
    protected final class_243 target;
    protected final long seed;

    // Low 16 bits of the seed as a fraction in [0, 1].
    protected final float seedFraction;

    protected final boolean looping;
    protected final class_5819 random;
    protected final float speed;

    protected int tick;
    private double elapsed;

    private CameraAnchor camera;

    protected ShootingStarEffect(SpellFxPacket config) {
        this.source = SkillSet.skillAt(config.getCasterId());
        this.config = config;
        this.origin = new class_243(config.getX(), config.getY(), config.getZ());
        this.target = new class_243(config.getTargetX(), config.getTargetY(), config.getTargetZ());
        this.seed = config.getSeed();
        // Masking with 0xFFFFL keeps negative seeds in range too. For example, low bits 0x8000
        // (32768) give about 0.50002.
        this.seedFraction = (float) ((seed & 0xFFFFL) / 65535.0);
        // Only bit 0 of the tint sets looping. The other tint bits are not read here.
        this.looping = (config.getTint() & 1) != 0;
        // All random draws in this effect come from this one seeded source. The same seed replays
        // the same sequence only if the draws happen in the same order.
        this.random = class_5819.method_43049(seed);
        this.speed = MagicContext.SPEED.apply(config.getYaw());
    }

    /**
     * Advance the per-tick clock: run {@link #tick} for every whole tick reached at the current scaled
     * time, then accumulate one scaled tick of time.
     */
    final void advance(class_310 client, class_638 world) {
        // Runs every whole tick reached so far. The 1e-6 stops float build-up (for example 0.1
        // added ten times) from landing just under a whole number. At speed 0.5, one script tick
        // runs every second call. At speed 2, the second call runs ticks 1 and 2. With speed 0 or
        // below, only tick 0 ever runs.
        for (int whole = (int) Math.floor(elapsed + 1e-6); tick <= whole; tick++) {
            tick(client, world, tick);
        }
        // Time is added after the ticks run, so the first call always runs tick 0 at elapsed 0.
        elapsed += speed;
    }

    /** Scaled time at the current tick plus {@code partialTick} of the next, for render-rate smoothing. */
    public float timeAt(float partialTick) {
        // Before the first advance this is just partialTick * speed. With speed 1, after three
        // advances elapsed is 3, so timeAt(0.5) = 3 - 1 + 1 + 0.5 = 3.5.
        return tick == 0 ? partialTick * speed : (float) (elapsed - speed + 1.0 + partialTick * speed);
    }

    public float getSpeed() {
        return speed;
    }

    public boolean isFinished() {
        // Tick number getDuration() itself still runs, so a duration of N covers ticks 0 through
        // N.
        return tick > getDuration();
    }

    /** Length of the event. Override when the script is longer than the skill's default duration. */
    protected int getDuration() {
        return source.getDurationTicks();
    }

    // ----------------------------------------------------------------------------- lifecycle

    /**
     * Start hook. Default does nothing.
     */
    protected void onStart() {
    }

    /**
     * One world tick of this effect.
     */
    protected abstract void tick(class_310 client, class_638 world, int tick);

    // -------------------------------------------------------- camera-relative hooks (optional)

    /** The packet's target position. */
    public class_243 getTarget() {
        return target;
    }

    /** Range of this effect; 600 blocks by default. */
    public double getMaxDistance() {
        return 600.0;
    }

    // --------------------------------------------------------------- render hooks (optional)

    /**
     * Append world-pass layers for this frame.
     */
    public void collectRenderers(ClientAccess access, List<EffectPass> passes) {
    }

    /**
     * Write this frame's post-process parameters and light into {@code post}.
     */
    public void applyPostEffects(ClientAccess access, PostParams post) {
    }

    /**
     * 2D HUD pass with access to the client GUI layer, for scripted overlays.
     */
    public void renderHud(class_332 graphics, ClientAccess access) {
    }

    public int getWorldId() {
        // The spell id doubles as the entity id used by getAnchorEntity.
        return config.getSpellId();
    }

    public Skill getSource() {
        return source;
    }

    /**
     * The packet seed this effect was built from.
     */
    public long getSeed() {
        return seed;
    }

    public int getTick() {
        return tick;
    }

    public boolean isLooping() {
        return looping;
    }

    // --------------------------------------------------------------- shared support

    /**
     * Build the camera anchor once, on first use. The position follows the anchor entity while it
     * exists and falls back to the packet origin; the forward vector comes from the packet's heading.
     */
    public CameraAnchor getCamera() {
        if (camera == null) {
            // Heading is in degrees. A heading of 0 gives forward (0, 0, 1), and 90 gives (-1, 0,
            // 0).
            double angle = Math.toRadians(config.getHeading());
            class_243 cameraForward = new class_243(-Math.sin(angle), 0.0, Math.cos(angle));
            camera = new CameraAnchor() {
                @Override
                public class_243 positionAt(float partialTick) {
                    // The world is read again on every call, so the anchor can outlive a world
                    // change. A missing world or entity falls back to origin.
                    class_638 world = class_310.method_1551().field_1687;
                    class_1297 anchor = world == null ? null : getAnchorEntity(world);
                    return anchor != null ? anchor.method_30950(partialTick) : origin;
                }

                @Override
                public class_243 getFocusPosition() {
                    // Goes through getTargetPosition, so subclasses that override it also move the
                    // camera focus.
                    return getTargetPosition();
                }

                @Override
                public class_243 getForward() {
                    return cameraForward;
                }
            };
        }
        return camera;
    }

    protected class_243 getTargetPosition() {
        return target;
    }

    /**
     * Sample for the given partial tick; null by default.
     */
    ParticleSample sampleAt(float partialTick) {
        return null;
    }

    /**
     * Whether {@code point} is hidden from the camera; false by default.
     */
    boolean isOccluded(class_243 point) {
        return false;
    }

    /**
     * The entity that anchors this effect in world-space, looked up by the packet's id.
     */
    protected class_1297 getAnchorEntity(class_638 world) {
        // Callers treat a null result as "entity gone" and use origin instead.
        return world.method_8469(config.getSpellId());
    }

    /**
     * Position of the anchor entity when it still exists, otherwise the packet origin.
     */
    protected class_243 getEntityPosition(ClientAccess access) {
        class_638 clientLevel = access.getClient().field_1687;
        class_1297 entity = clientLevel == null ? null : getAnchorEntity(access.getClient().field_1687);
        // Uses the partial-tick position, for render-rate callers.
        return entity != null ? entity.method_30950(access.getPartialTick()) : origin;
    }

    /**
     * Current position of the anchor entity, or the packet origin when it is absent.
     */
    protected class_243 getAnchorPosition(class_638 world) {
        class_1297 anchor = getAnchorEntity(world);
        // No partial tick here, so this gives the tick-rate position for tick-time callers.
        return anchor != null ? anchor.method_19538() : origin;
    }

    /**
     * Scaled time in seconds at the current render.
     */
    protected float getScaledTime(ClientAccess access) {
        // Assumes 20 ticks per second, so 40 scaled ticks give 2.0 seconds.
        return timeAt(access.getPartialTick()) / 20.0f;
    }

    /**
     * Scaled time in ticks at the current render.
     */
    protected float getTime(ClientAccess access) {
        return timeAt(access.getPartialTick());
    }

    /**
     * Gaussian sample from the seeded random source, scaled by {@code scale}.
     */
    protected double randomScaled(double scale) {
        return random.method_43059() * scale;
    }

    protected static void playSound(class_638 world, class_3414 sound, class_243 at, float volume, float pitch) {
        world.method_8486(at.field_1352, at.field_1351, at.field_1350, sound, class_3419.field_15248, volume, pitch, false);
    }

    protected static void playSoundEntry(class_638 world, class_6880<class_3414> sound, class_243 at,
                                         float volume, float pitch) {
        playSound(world, sound.comp_349(), at, volume, pitch);
    }

    /** One vanilla particle with caller-supplied velocity (2nd param {@code true} = long-distance). */
    protected static void spawnParticle(class_638 world, class_2394 particle,
                                        class_243 at, double dx, double dy, double dz) {
        world.method_8466(particle, true, at.field_1352, at.field_1351, at.field_1350, dx, dy, dz);
    }

    /**
     * Ring of vanilla particles around {@code center}: horizontal radial drift of magnitude
     * {@code horizontal} plus fixed vertical {@code vertical} per sample.
     */
    protected void spawnParticleRing(class_638 world, class_2394 particle,
                                     class_243 center, double radius, int count,
                                     double horizontal, double vertical) {
        for (int i = 0; i < count; ++i) {
            // Each particle takes one draw from the shared seeded source. Changing count shifts
            // every later random value in this effect.
            double rad = random.method_43058() * Math.PI * 2;
            double dx = Math.cos(rad);
            double dz = Math.sin(rad);
            spawnParticle(world, particle,
                    center.method_1031(dx * radius, 0, dz * radius),
                    dx * horizontal, vertical, dz * horizontal);
        }
    }

    /**
     * Linear distance attenuation clamped to [0, 1] over {@code range}.
     */
    protected static float getFalloff(ClientAccess access, class_243 worldPos, double range) {
        // With range 100 and a camera 25 blocks away, this gives 0.75. At 100 blocks or more it
        // gives 0.
        return (float) class_3532.method_15350(1.0 - access.getCameraPos().method_1022(worldPos) / range, 0.0, 1.0);
    }

    /**
     * Trapezoid: rises 0->1 over [a1, a2], holds, falls 1->0 over [b1, b2].
     */
    protected static float pulse(float t, float a1, float a2, float b1, float b2) {
        // The 0.001 floor avoids dividing by zero when an edge pair coincides, turning that edge
        // into a step. pulse(9, 0, 2, 8, 10) gives 1 * (1 - 0.5) = 0.5.
        return (float) (class_3532.method_15350((t - a1) / Math.max(a2 - a1, 0.001), 0.0, 1.0)
                * (1.0 - class_3532.method_15350((t - b1) / Math.max(b2 - b1, 0.001), 0.0, 1.0)));
    }

    /**
     * Two-tone point flash: while {@code t} is within [0, 0.22], places a light at {@code worldPos},
     * alternating {@code bright}/{@code dim} every 0.045 and skipping the third step. No-op outside
     * that range or when {@code scale} is non-positive, so callers can invoke it unconditionally each frame.
     */
    protected static void drawPoint(PostParams post, float t, class_243 worldPos,
                                    int bright, int dim, float scale) {
        if (t < 0.0f || t > 0.22f || scale <= 0.0f) return;
        // The frames are 0.045 wide. Frame 0 is bright, 1 is dim, 2 is skipped, 3 is dim, and 4
        // (0.18 to 0.22) is bright.
        int frame = (int) (t / 0.045f);
        if (frame == 2) return;
        float[] ndc = StarEffects.projectToNdc(worldPos);
        post.addPoint(scale, frame % 2 == 0 ? bright : dim, ndc[0], ndc[1]);
    }

    /**
     * Single-point light that steps through {@code colors} every {@code stride}; a negative entry skips
     * that step and nothing is drawn past the last one. No-op for negative {@code t} or non-positive
     * scale, so callers can run it unconditionally each frame.
     */
    protected static void drawSequence(PostParams post, float t, class_243 worldPos,
                                       float scale, float stride, int... colors) {
        if (t < 0.0f || scale <= 0.0f) return;
        int frame = (int) (t / stride);
        // The length check must come before indexing. Negative t has already returned, so frame is
        // never below 0.
        if (frame >= colors.length || colors[frame] < 0) return;
        float[] ndc = StarEffects.projectToNdc(worldPos);
        post.addPoint(scale, colors[frame], ndc[0], ndc[1]);
    }

    /**
     * Raises the frame's glow, haze, bloom and halo to at least this effect's level. Above half
     * strength, a positive {@code shakeRadius} also sets the shake radius, keeping the smallest one.
     */
    protected static void applyGlow(PostParams post, float glow, float shakeRadius) {
        // Near-zero glow leaves the shared parameters untouched.
        if (glow <= 0.001f) return;
        // Max-combining lets several effects write one PostParams without call order mattering.
        post.glow = Math.max(post.glow, glow);
        post.haze = Math.max(post.haze, 0.3f * glow);
        post.bloom = Math.max(post.bloom, glow);
        post.halo = Math.max(post.halo, 0.35f * glow);
        if (glow > 0.5f && shakeRadius > 0.0f) {
            // A shake radius of 0 means unset. Otherwise the smallest positive radius from any
            // effect wins.
            post.shakeRadius = post.shakeRadius > 0.0f ? Math.min(post.shakeRadius, shakeRadius) : shakeRadius;
        }
    }

    /**
     * Dust particle options colored by the RGB channels of {@code argb}.
     */
    protected static class_2390 makeTint(int argb, float strength) {
        // The alpha byte is ignored. 0xFF8000 gives (1.0, 0.502, 0.0).
        return new class_2390(new Vector3f(
                ((argb >> 16) & 0xFF) / 255.0f,
                ((argb >> 8) & 0xFF) / 255.0f,
                (argb & 0xFF) / 255.0f), strength);
    }

    /**
     * Scratch buffer of four floats per particle.
     */
    protected static float[] allocateFloats(int particleCount) {
        return new float[particleCount * 4];
    }
}
