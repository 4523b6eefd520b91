/*
 * Runs the client side of a Gungnir strike over a fixed 1222-tick lifetime. onTick fires one-off
 * sounds and particle bursts on fixed ticks, with the impact at STRIKE_TICK. collectRenderables,
 * applyRenderState, renderOverlay and renderHud turn the current time into shader passes, screen
 * flashes and HUD text on each frame. The clamped packet scale sets range (400 blocks per unit),
 * which sizes the zone, the ground ring, the dust and the visible distance. The tick and render
 * paths share two pieces of state: the sounds list of tracked cinematic cues, and strikeTick,
 * which is latched on the first tick the boom reaches the camera and is then read by the wind,
 * flash and containsPoint logic. While the caster's cinematic is mostly faded in (peak), cues
 * become tracked non-positional sounds and sky layers take over the screen; otherwise volumes and
 * flashes scale with camera distance.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.class_1113;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.cinematic.GungnirCinematic;
import cyou.rimuru.shootingstardemo.client.cinematic.PoseSource;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.FlashState;
import cyou.rimuru.shootingstardemo.client.render.TextureLoader;
import cyou.rimuru.shootingstardemo.client.render.UniformSetter;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;

/**
 * Client effect of a Gungnir strike: warnings and countdown, the impact at
 * tick 322, the expanding ground ring, and the aftermath embers and smoke.
 */
public final class GungnirStrikeFx extends TimedEffect {

    /** Tick of the second warning sound. */
    static final int ARM_TICK = 7;
    /** Tick of the target mark sound and spark burst. */
    static final int IGNITE_TICK = 9;
    /** Tick at which warning sounds stop and the hush plays. */
    static final int PEAK_TICK = 290;
    /** Tick of the impact. */
    static final int STRIKE_TICK = 322;
    /** Tick of the countdown sound; the rise curve starts here too. */
    static final int CHARGE_START_TICK = 29;
    /** Length of the fade right before the impact. */
    static final int FADE_TICKS = 22;
    /** Tick of the late hum sound. */
    static final int HUM_TICK = 372;

    /**
     * Particle colours shared by the ignite sparks, the embers, the impact burst and the debris,
     * so changing one recolours all of these together.
     */
    private static final int CORE_RED = 0xFF5A1F;
    private static final int CORE_ORANGE = 0xFFA060;

    /**
     * The packet scale, clamped to GUNGNIR's power range and then converted by
     * GungnirSpell.toScale. range, the smoke outer radius and the world shader's P5 slot all
     * derive from it.
     */
    public final double scale;
    /** Hard strike radius. */
    public final float range;
    /**
     * scale passed through GungnirSpell.clampUnit. Only getCoreRadius reads it, so the core
     * follows this value while range and the smoke ring follow scale itself.
     */
    private final double innerScale;

    /**
     * Captured from the base class in the constructor. Because getCamera is overridden to return
     * this field, the base value has to be read through super.
     */
    private final PoseSource cinematic;
    /**
     * True only when a local player exists and its id equals the packet's source id. spawn uses it
     * to choose between the cinematic and the viewer HUD, and onTick uses it for the texture
     * upload.
     */
    public final boolean isOwner;

    /**
     * Tracks started while peak is true. clearSounds stops and empties them at PEAK_TICK, when the
     * cinematic drops below half fade early, and at onEnd.
     */
    private final List<class_1113> sounds = new ArrayList<>();
    /** Set once the cinematic has been mostly faded in. */
    private boolean started;
    /** Tick at which the boom reached the camera; -1 until then. */
    private int strikeTick = -1;
    static final int CUE_TICKS = 19;
    /** Duration of one step of a flash pattern, in seconds. */
    private static final float PATTERN_STEP = 0.083333336F;

    GungnirStrikeFx(SpellEffectPacket packet) {
        super(packet);
        class_310 client = class_310.method_1551();
        // The clamp is applied before the conversion, so an out-of-range packet value cannot push
        // the scale past the model's power range.
        this.scale = GungnirSpell.toScale(ShootingStarModel.GUNGNIR.getPowerRange().clamp(packet.getScale()));
        this.innerScale = GungnirSpell.clampUnit(scale);
        // 400 blocks per unit of scale. For example, scale 0.5 gives range 200 and a smoke outer
        // radius of 44.
        this.range = (float) (400.0 * scale);
        // super is required here: the overridden getCamera returns this field, which is still null
        // at this point.
        this.cinematic = super.getCamera();
        // With no local player this is false, so that client takes the viewer path.
        this.isOwner = client.field_1724 != null
                && client.field_1724.method_5628() == packet.getSourceId();
    }

    /** Extends the visible distance to cover the strike zone. */
    @Override
    public double getMaxDistance() {
        // For example, range 400 needs 400 * 2.5 + 200 = 1200 blocks. The base distance is kept
        // when it is larger.
        return Math.max(super.getMaxDistance(), range * 2.5 + 200.0);
    }

    /** Radius of the impact core. */
    double getCoreRadius() {
        // With innerScale 1 this is 6.5 blocks. The smoke band and the core sparks in spawnDebris
        // are measured from this radius.
        return 6.5 * innerScale;
    }

    /** Outer radius of the smoke ring. */
    double getOuterRadius() {
        return 88.0 * scale;
    }

    /** Radius of the expanding ground ring at the given tick. */
    double ringRadiusAt(double tick) {
        // spawnSparks stops once this passes 1.4 * range, and addWorldRenderer sends it to the
        // shader in P1.
        return GungnirSpell.radiusAtTime(tick, range);
    }

    /** Creates the effect and starts the owner's cinematic or the viewer HUD. */
    public static void spawn(ShootingStarModel model, SpellEffectPacket packet) {
        GungnirStrikeFx strike = new GungnirStrikeFx(packet);
        SoundStretcher.stretchSounds("gungnir_", strike.speed);
        EffectManager.addEffect(strike);
        if (strike.isOwner && CinematicController.shouldPlay()) {
            CinematicController.startTrack(
                    GungnirCinematic.buildGungnirTrack(strike.getCamera(), strike).setSpeed(strike.speed));
        } else if (!strike.isOwner) {
            ShootingStarHud.spawn(model, false, strike.getTarget());
        }
    }

    @Override
    protected int getLifetime() {
        return 1222;
    }

    @Override
    public PoseSource getCamera() {
        return cinematic;
    }

    /** Whether the owner's cinematic is mostly faded in. */
    boolean isCinematicPeak() {
        return CinematicController.getCasterFade(cinematic) > 0.5f;
    }

    /** Progress of the owner's cinematic; may be NaN. */
    float getCinematicProgress(float tickDelta) {
        return CinematicController.getCasterProgress(cinematic, tickDelta);
    }

    public class_243 getPosition() {
        return worldDestination;
    }

    /**
     * Point towards {@code to}, at most {@code range} out horizontally and up
     * to 80 blocks above the target.
     */
    class_243 surfacePointToward(class_243 to) {
        // The vertical component is zeroed, so the clamp below limits only horizontal distance.
        class_243 dir = new class_243(to.field_1352 - worldDestination.field_1352, 0.0,
                to.field_1350 - worldDestination.field_1350);
        double dist = dir.method_1033();
        // When to sits on the target column, dividing by dist would blow up, so the target itself
        // is returned.
        if (dist < 1.0e-3) {
            return worldDestination;
        }
        // Multiplying by min(dist, range) / dist leaves points inside the zone where they are and
        // pulls farther points onto its edge. For example, with the target at (0,64,0), range 400
        // and to at (1000,200,0), the factor 0.4 gives x 400, then the height step adds
        // min(max(136,0),80) = 80, giving (400,144,0).
        class_243 out = worldDestination.method_1019(dir.method_1021(Math.min(dist, range) / dist));
        return out.method_1031(0.0, Math.min(Math.max(to.field_1351 - worldDestination.field_1351, 0.0), 80.0), 0.0);
    }

    /** Tick at which the boom reaches a viewer at the given horizontal distance. */
    double boomTickAt(double distance) {
        // Up to 1.3 * range the boom follows the spell's radius/time curve; past that it travels a
        // flat 17 blocks per tick. For example, with range 400 the flight is 520, and a viewer at
        // 1200 hears it at timeForRadius(520, 400) + 40 ticks.
        double flight = range * 1.3;
        if (distance <= flight) {
            return GungnirSpell.timeForRadius(distance, range);
        }
        return GungnirSpell.timeForRadius(flight, range) + (distance - flight) / 17.0;
    }

    // Sound helpers

    private class_1113 playPositionalSound(class_3414 sound, class_243 pos, float volume, boolean peak) {
        // Peak tracks get zero coordinates, the trailing true flag and a volume capped at 1. Other
        // tracks sit at pos with volume multiplied by 16, so 0.8 becomes 12.8.
        class_1113 track = peak
                ? new BeamSound(
                        speed, sound.comp_3319(), class_3419.field_15248,
                        Math.min(1.0f, volume), 1.0f, class_1113.method_43221(), false, 0,
                        class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true)
                : new BeamSound(
                        speed, sound.comp_3319(), class_3419.field_15248,
                        volume * 16.0f, 1.0f, class_1113.method_43221(), false, 0,
                        class_1113.class_1114.field_5476, pos.field_1352, pos.field_1351,
                        pos.field_1350, false);
        // Only peak tracks are recorded, so non-peak warnings are never cut by clearSounds and
        // play out.
        if (peak) {
            sounds.add(track);
        }
        class_310.method_1551().method_1483().method_4873(track);
        return track;
    }

    private void playGlobalSound(class_3414 sound, float volume) {
        // Defaults the pitch to 1.
        playGlobalSound(sound, volume, 1.0f);
    }

    private void playGlobalSound(class_3414 sound, float volume, float pitch) {
        // Built like a peak track, with zero coordinates, the true flag and a volume capped at 1,
        // but never added to sounds, so hush, crack, boom and wind survive clearSounds.
        class_1113 track = new BeamSound(
                speed, sound.comp_3319(), class_3419.field_15248,
                Math.min(1.0f, volume), pitch, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
        class_310.method_1551().method_1483().method_4873(track);
    }

    private void clearSounds() {
        // Each recorded track is stopped, and then the list is emptied so a later call does not
        // stop it again.
        for (class_1113 sound : sounds) {
            class_310.method_1551().method_1483().method_4870(sound);
        }
        sounds.clear();
    }

    @Override
    protected void onEnd() {
        // Stops any cinematic cue still recorded when the effect ends.
        clearSounds();
    }

    /** Surface point at x/z; uses the target height where the column has no ground. */
    private class_243 surfaceAt(class_638 level, double x, double z) {
        // The height is queried at the floored block coordinates. A result at or below
        // level.method_31607() means the column has no ground, so the target's own height is used
        // instead and particles stay level with the strike.
        int floorY = level.method_8624(class_2902.class_2903.field_13203,
                class_3532.method_15357(x), class_3532.method_15357(z));
        double y = floorY <= level.method_31607() ? this.worldDestination.field_1351 : floorY;
        return new class_243(x, y, z);
    }

    @Override
    protected void onTick(class_310 client, class_638 level, int tick) {
        // Recomputed on every tick because the cinematic fade changes over time.
        boolean peak = isCinematicPeak();
        // Latches once the cinematic has first reached peak and never resets.
        started |= peak;
        // If the cinematic reached peak and has faded below half before PEAK_TICK, its tracked
        // cues are cut early. From PEAK_TICK on, the step at that tick does the clearing instead.
        if (started && !peak && !sounds.isEmpty() && tick < PEAK_TICK) {
            clearSounds();
        }

        // spot is used only by the arm and press sounds; the later cues use worldDestination or
        // warn.
        class_243 spot = anchorPos(level);
        class_243 cam = EffectManager.getCameraPos();
        // warn is the point in the zone nearest the camera's direction, so viewers outside hear
        // warnings from the zone edge rather than from the distant centre.
        class_243 warn = surfacePointToward(cam);
        double camDist = Math.hypot(cam.field_1352 - worldDestination.field_1352, cam.field_1350 - worldDestination.field_1350);
        // A 2000-block horizontal cutoff shared by the hush and the crack. The boom uses a wider
        // 4000.
        boolean nearby = camDist < 2000.0;

        // First two arm/press warnings before charge.
        if (tick == 0) {
            // Upload the space scene textures ahead of the owner's cinematic.
            if (isOwner) {
                // The upload runs on tick 0 so the textures are ready before the sky pass reads
                // TEXTURE_MAP.
                ShootingStarSky.TEXTURE_MAP.values()
                        .forEach(TextureLoader::upload);
            }
            // peak is passed through, so during the cinematic these become tracked non-positional
            // cues.
            playPositionalSound(ModSounds.STAR_ARM, spot, 0.8f, peak);
        }
        if (tick == ARM_TICK) {
            playPositionalSound(ModSounds.STAR_PRESS, spot, 0.9f, peak);
        }

        // Target mark sound and spark burst.
        if (tick == IGNITE_TICK) {
            // The caster hears the mark at the target; others hear it at the zone point nearest
            // them.
            playPositionalSound(ModSounds.GUNGNIR_MARK,
                    peak ? worldDestination : warn, 1.0f, peak);
            // Every third spark, starting at i = 0, uses the lighter colour, which is 17 of the
            // 50.
            for (int i = 0; i < 50; i++) {
                int c = (i % 3 == 0) ? 0xFFD2B0 : CORE_RED;
                addParticle(level, newParticleSpec(c, 1.0F), worldDestination.method_1031(0, 0.2, 0), scaledRandom(0.3), 0.1 + random.method_43058() * 0.5, scaledRandom(0.3));
            }
        }

        // Countdown sound for viewers outside the cinematic.
        if (tick == CHARGE_START_TICK && !peak) {
            // Only for non-peak viewers; during the cinematic the cues below play instead.
            playPositionalSound(ModSounds.GUNGNIR_COUNTDOWN, warn, 1.0f, false);
        }
        // Cinematic sound cues.
        if (peak) {
            // These fire only on the exact tick and only while peak is true. A tick that passes
            // while peak is false is not replayed later.
            if (tick == 44) {
                playPositionalSound(ModSounds.GUNGNIR_ASCENT, worldDestination, 1.0f, true);
            }
            if (tick == 124) {
                playPositionalSound(ModSounds.GUNGNIR_RING, worldDestination, 1.0f, true);
            }
            if (tick == 146) {
                playPositionalSound(ModSounds.GUNGNIR_LOAD, worldDestination, 1.0f, true);
            }
            if (tick == 168) {
                playPositionalSound(ModSounds.GUNGNIR_SPIN, worldDestination, 1.0f, true);
            }
            if (tick == 247) {
                playPositionalSound(ModSounds.GUNGNIR_RELEASE, worldDestination, 1.0f, true);
            }
            if (tick == 256) {
                playPositionalSound(ModSounds.GUNGNIR_FLIGHT, worldDestination, 1.0f, true);
            }
        }

        // Embers at the target until impact.
        if (tick >= IGNITE_TICK && tick < STRIKE_TICK) {
            // Three embers on each tick from IGNITE_TICK to 321, with the first of each group in
            // the lighter colour.
            for (int i = 0; i < 3; i++) {
                int c = (i == 0) ? 0xFFE2C8 : CORE_RED;
                float size = 0.6F + random.method_43057() * 0.5F;
                addParticle(level, newParticleSpec(c, size), worldDestination.method_1031(scaledRandom(0.25), 0.1, scaledRandom(0.25)), scaledRandom(0.08), 0.05 + random.method_43058() * 0.25, scaledRandom(0.08));
            }
        }

        // Stop the warning sounds and play the hush.
        if (tick == PEAK_TICK) {
            // Clearing here is unconditional, whether or not the cinematic is still at peak.
            clearSounds();
            if (peak || nearby) {
                // Viewer volume example: at camDist 1000 it is 1.2 - 0.5 = 0.7. It bottoms out at
                // 0.3 from 1800 blocks on.
                float vol = peak ? 1.0f : (float) class_3532.method_15350(1.2 - camDist / 2000.0, 0.3, 1.0);
                playGlobalSound(ModSounds.GUNGNIR_HUSH, vol);
            }
        }

        // Impact shockwave, two ticks before the strike.
        if (tick == 320) {
            // Registered on tick 320, two ticks before STRIKE_TICK, with a reach of 1.6 * range.
            ImpactTracker.addImpact(worldDestination, level.method_75260(), 2L, range * 1.6, unitFraction);
        }
        // Dust over the strike zone, thickening towards impact.
        if (tick > 282 && tick < STRIKE_TICK) {
            // Equals (tick - 282) / 40, which runs from 0.025 at tick 283 to 0.975 at tick 321.
            float t = (tick - STRIKE_TICK + 40) / 40.0F;  // 0→1
            // The count is 0 until tick 290, where 26 * 0.2² = 1.04 rounds down to 1, and it rises
            // to 24 at tick 321.
            int count = (int) (26.0F * t * t);  // ease-in
            for (int i = 0; i < count; i++) {
                double ang = random.method_43058() * Math.PI * 2.0;
                // The square root spreads points evenly over the disc's area instead of bunching
                // them at the centre.
                double dist = Math.sqrt(random.method_43058()) * range;
                double px = worldDestination.field_1352 + Math.cos(ang) * dist;
                double pz = worldDestination.field_1350 + Math.sin(ang) * dist;
                class_243 sp = surfaceAt(level, px, pz);
                addParticle(level, newParticleSpec(0xB8A8A0, 1.4F), sp.method_1031(0, 0.4, 0), 0.0, 0.2 + random.method_43058() * 0.4, 0.0);
            }
        }

        // Impact crack and burst.
        if (tick == STRIKE_TICK) {
            // The crack plays only when peak is true or the camera is within 2000 blocks.
            if (peak || nearby) {
                // Attack crack carries to far watchers as well as the caster.
                playGlobalSound(ModSounds.GUNGNIR_CRACK, peak ? 1.0f : 0.8f);
            }
            // 300 particles whose colours cycle through three. Each moves outward by h and upward
            // by speed; inside this loop speed is the local launch value, not the playback field.
            for (int i = 0; i < 300; i++) {
                double ang = random.method_43058() * Math.PI * 2.0;
                double speed = 1.0 + random.method_43058() * 4.0;
                double h = 0.5 + random.method_43058() * 2.0;
                int color = i % 3 == 0 ? 0xFFF0E0 : (i % 3 == 1 ? CORE_ORANGE : CORE_RED);
                float size = 2.0F + random.method_43057() * 2.0F;
                addParticle(level, newParticleSpec(color, size), 
                    worldDestination.method_1031(scaledRandom(3.0), random.method_43058() * 8.0, scaledRandom(3.0)),
                    Math.cos(ang) * h, speed, Math.sin(ang) * h);
            }
        }

        // Expanding ground ring after impact.
        if (tick >= STRIKE_TICK && tick < STRIKE_TICK + 56) {
            // Runs for 56 ticks, though spawnSparks returns early once the ring passes 1.4 *
            // range.
            spawnSparks(level, tick);
        }

        // The boom reaches the camera after a distance-based delay.
        double boomTick = peak ? 341.0 : boomTickAt(camDist);
        // Latches once. peak uses a fixed tick 341, 19 ticks after the impact. Viewers wait for
        // boomTickAt and must be within 4000 blocks. Volume example: camDist 800 gives 1.3 - 0.5 =
        // 0.8; 480 or less gives 1; 1520 or more gives 0.35.
        if (strikeTick < 0 && tick >= STRIKE_TICK && tick >= boomTick && camDist < 4000.0) {
            strikeTick = tick;
            float volume = (float) class_3532.method_15350(1.3 - camDist / 1600.0, 0.35, 1.0);
            playGlobalSound(ModSounds.GUNGNIR_BOOM,
                    peak ? 1.0f : volume);
            // The glow at the camera scales with the same volume, so distant viewers get a dimmer
            // glow.
            EffectManager.addGlow(cam, 2.4F * volume, 4000.0);
        }
        // Wind after impact
        if (strikeTick >= 0 && tick == strikeTick + 2) {
            // Wind follows two ticks after the boom latch. For example, camDist 450 gives 0.7, and
            // 900 or more gives 0.2.
            float vol = peak ? 1.0f : (float) class_3532.method_15350(1.2 - camDist / 900.0, 0.2, 1.0);
            playGlobalSound(ModSounds.GUNGNIR_WIND, vol);
        }

        // Late hum.
        if (tick == HUM_TICK) {
            // Camera height, at most 300 blocks above the target
            double flightY = Math.min(Math.max(cam.field_1351, worldDestination.field_1351), worldDestination.field_1351 + 300.0);
            // The camera height is clamped between the target height and 300 above it. For
            // example, a camera 500 above a target at y 64 puts the hum at 364.
            class_243 loc = new class_243(worldDestination.field_1352, flightY, worldDestination.field_1350);
            playPositionalSound(ModSounds.GUNGNIR_HUM,
                    peak ? worldDestination : loc, peak ? 1.0f : 0.9f, peak);
        }

        // Aftermath embers and smoke.
        if (tick > STRIKE_TICK && tick < STRIKE_TICK + 800) {
            // Runs on ticks 323 to 1121, the same 800-tick span that the fade in spawnDebris
            // measures.
            spawnDebris(level, tick);
        }
    }

    /**
     * Per-step tables handed to applyIndexedRing, one entry per PATTERN_STEP. Their lengths set
     * the durations: 14 steps is about 1.17 s and 11 steps is about 0.92 s.
     */
    private static final int[] RAMP_PATTERN = {17, 20, 15, 18, 19, 20, 16, 0, 18, 17, 20, 6, 15, 19};
    private static final int[] BURST_PATTERN = {20, 16, 18, 20, 15, 19, 17, 20, 1, 18, 15};

    static final int TRACK_LIMIT = 5;

    /** Sparks and block debris along the expanding ground ring, denser towards the camera. */
    private void spawnSparks(class_638 level, int tick) {
        // For example, with range 400 the sparks stop once the ring passes 560 blocks.
        double sparkReach = ringRadiusAt(tick);
        if (sparkReach > range * 1.4) {
            return;
        }
        class_243 cam = EffectManager.getCameraPos();
        // atan2(dz, dx) matches the cos/sin order below, so camAngle + 0 points at the camera.
        double camAngle = Math.atan2(cam.field_1350 - worldDestination.field_1350, cam.field_1352 - worldDestination.field_1352);
        // Fewer on the impact tick itself, which also carries the 300-particle burst.
        int count = tick == STRIKE_TICK ? 60 : 90;
        for (int i = 0; i < count; i++) {
            // One in three sparks takes a random angle on the full circle. The rest sit near the
            // camera's bearing, offset by scaledRandom(0.5), so the side facing the viewer is
            // denser.
            double ang = i % 3 == 0 ? random.method_43058() * Math.PI * 2.0 : camAngle + scaledRandom(0.5);
            // Between 0.96 and 1.02 of the ring radius, which keeps the band thin.
            double dist = sparkReach * (0.96 + random.method_43058() * 0.06);
            double x = worldDestination.field_1352 + Math.cos(ang) * dist;
            double z = worldDestination.field_1350 + Math.sin(ang) * dist;
            class_243 sp = surfaceAt(level, x, z);
            // The surface block crumbles into its own particles
            class_2680 ground = level.method_8320(
                    class_2338.method_49637(sp.field_1352, sp.field_1351 - 0.5, sp.field_1350));
            double speed = 0.8 + random.method_43058() * 1.4;
            // Block particles are added only when method_26215() is false for that state, and only
            // on even i, so at most half the sparks get them.
            if (!ground.method_26215() && i % 2 == 0) {
                addParticle(level, new class_2388(class_2398.field_11217, ground),
                        sp.method_1031(0, 0.4, 0), Math.cos(ang) * speed, 0.3 + random.method_43058() * 0.9,
                        Math.sin(ang) * speed);
            }
            int c = random.method_43057() < 0.25F ? 0xD8C8B8 : 0x8A7E74;
            addParticle(level, newParticleSpec(c, 2.2F + random.method_43057() * 1.6F), sp.method_1031(0, random.method_43058() * 4.0, 0), Math.cos(ang) * speed * 0.7, 0.05 + random.method_43058() * 0.25, Math.sin(ang) * speed * 0.7);
        }
    }

    /** Falling embers, rising smoke and sparks at the core after impact. */
    private void spawnDebris(class_638 level, int tick) {
        // Falls linearly from 1 at STRIKE_TICK to 0 at 800 ticks later.
        float fade = 1.0F - (tick - STRIKE_TICK) / 800.0F;
        // Falling embers for the first 120 ticks after impact.
        int swarm = (tick < STRIKE_TICK + 120) ? (int) (60.0F * fade) : 0;
        for (int i = 0; i < swarm; i++) {
            double ang = random.method_43058() * Math.PI * 2.0;
            // The square root spreads embers evenly over a disc of 0.6 * range, and they start 40
            // to 160 blocks above the target.
            double r = Math.sqrt(random.method_43058()) * range * 0.6;
            class_243 sp = new class_243(
                    worldDestination.field_1352 + Math.cos(ang) * r,
                    worldDestination.field_1351 + 40.0 + random.method_43058() * 120.0,
                    worldDestination.field_1350 + Math.sin(ang) * r);
            addParticle(level, newParticleSpec(random.method_43056() ? CORE_RED : CORE_ORANGE, 0.6F + random.method_43057() * 0.5F), 
                sp, scaledRandom(0.05), -0.2 - random.method_43058() * 0.3, scaledRandom(0.05));
        }
        // Smoke rising between the core and the outer radius
        int m = (int) (10.0F * fade) + 1;
        for (int i = 0; i < m; i++) {
            double ang = random.method_43058() * Math.PI * 2.0;
            // Spawns in the band from core + 2 to the outer radius, for example 8.5 to 88 at scale
            // 1 if innerScale is 1. max(1, …) keeps the span positive when the outer radius does
            // not exceed core + 2.
            double dist = getCoreRadius() + 2.0 + random.method_43058() * Math.max(1.0, getOuterRadius() - getCoreRadius() - 2.0);
            class_243 sp = surfaceAt(level, worldDestination.field_1352 + Math.cos(ang) * dist, worldDestination.field_1350 + Math.sin(ang) * dist);
            addParticle(level, newParticleSpec(0x5A504C, 2.6F + random.method_43057() * 1.4F), 
                sp.method_1031(0, 0.5, 0), scaledRandom(0.02), 0.08 + random.method_43058() * 0.12, scaledRandom(0.02));
        }
        // Every third tick, six sparks start at a random height up to 260, on one of four
        // diagonals (π/4 + k·π/2). They sit just inside the core radius around the target block's
        // centre and drift outward at 0.15.
        if (tick % 3 == 0) {
            double sy = worldDestination.field_1351 + random.method_43058() * 260.0;
            double ang = random.method_43048(4) * Math.PI * 0.5 + Math.PI * 0.25;
            double sr = getCoreRadius() - 0.2;
            class_243 sp = new class_243(
                    class_3532.method_15357(worldDestination.field_1352) + 0.5 + Math.cos(ang) * sr,
                    sy,
                    class_3532.method_15357(worldDestination.field_1350) + 0.5 + Math.sin(ang) * sr);
            for (int i2 = 0; i2 < 6; i2++) {
                int c2 = i2 % 2 == 0 ? CORE_ORANGE : CORE_RED;
                addParticle(level, newParticleSpec(c2, 0.5F), sp,
                    Math.cos(ang) * 0.15 + scaledRandom(0.05), scaledRandom(0.05), Math.sin(ang) * 0.15 + scaledRandom(0.05));
            }
        }
    }

    @Override
    public void collectRenderables(RenderContext ctx, List<EffectPass> out) {
        final float time = timeOf(ctx);
        float progress = getCinematicProgress(ctx.tickDelta());
        float fade = CinematicController.getCasterFade(cinematic);
        // The sky counts only when the progress is defined (not NaN) and the fade is above 0.001.
        boolean sky = !Float.isNaN(progress) && fade > 0.001f;
        final float fraction = sky ? ShootingStarSky.progressFraction(progress) * fade : 0.0F;

        // World-space strike shader until the space scene fully covers the view.
        if (fraction < 0.999F) {
            // The world pass drops out only once the space scene covers at least 0.999. Between
            // 0.001 and 0.999 both passes render together.
            addWorldRenderer(ctx, out, time);
        }

        // Space scene and mech each get their own program.
        if (fraction > 0.001F) {
            // The texture uniforms are set before the frame uniforms that publishFrame writes.
            out.add(new EffectPass("gungnir_space",
                    u -> {
                        ShootingStarSky.TEXTURE_MAP.forEach(u::setUniformString);
                        ShootingStarSky.publishFrame(progress, fraction, unitFraction,
                                uniformWriter(u));
                    }));
            // The mech pass is added only inside the spark window, and only when the space pass is
            // present.
            if (ShootingStarSky.isInSparkWindow(progress)) {
                out.add(new EffectPass("gungnir_mech",
                        u -> ShootingStarSky.publishScene(progress, unitFraction, uniformWriter(u))));
            }
        }
    }

    private static BiConsumer<String, float[]> uniformWriter(UniformSetter u) {
        // The setter is chosen by array length. For example, a length of 3 calls setUniform3f; a
        // length of 0 or more than 4 goes to setUniformArray.
        return (name, v) -> {
            switch (v.length) {
                case 1 -> u.setUniform1f(name, v[0]);
                case 2 -> u.setUniform2f(name, v[0], v[1]);
                case 3 -> u.setUniform3f(name, v[0], v[1], v[2]);
                case 4 -> u.setUniform4f(name, v[0], v[1], v[2], v[3]);
                default -> u.setUniformArray(name, v);
            }
        };
    }

    /** Adds the world-space strike shader pass with its per-frame uniforms. */
    private void addWorldRenderer(RenderContext ctx, List<EffectPass> out, float time) {
        // The pass is skipped before time 8 and after 1222, which is the lifetime.
        if (time < 8.0F || time > 1222.0F) {
            return;
        }
        class_638 world = ctx.client().field_1687;
        float fall = smoothstepBand(time, IGNITE_TICK, IGNITE_TICK + 1.5F, 300.0F,
                STRIKE_TICK - 4.0F);
        // Ramps from 0 at time 300 to 1 at STRIKE_TICK. For example, time 311 gives 0.5.
        float astro = time >= 300.0F && time < STRIKE_TICK
                ? (time - 300.0F) / FADE_TICKS : 0.0F;
        // Stays -1 before the impact, then grows by 1 per 20 ticks.
        float burst = time >= STRIKE_TICK ? (time - STRIKE_TICK) / 20.0F : -1.0F;
        float ringRadius = (float) ringRadiusAt(time);
        float delivery = smoothstepBand(time, STRIKE_TICK + 1.0F, STRIKE_TICK + 6.0F,
                STRIKE_TICK + 200.0F, 642.0F);
        float window = smoothstepBand(time, IGNITE_TICK, IGNITE_TICK + 12.0F,
                STRIKE_TICK - 30.0F, STRIKE_TICK - 22.0F);
        float carry = (float) riseCurve(time);
        // A 3-tick smoothstep rise times a slow exp decay. For example, 10 ticks after the impact
        // it is about exp(-10/700) ≈ 0.986.
        float shock = time < STRIKE_TICK ? 0.0F
                : (float) Math.exp(-(time - STRIKE_TICK) / 700.0)
                        * smoothstep((time - STRIKE_TICK) / 3.0F);
        float settle = time < STRIKE_TICK + 3 ? 0.0F
                : smoothstepBand(time, STRIKE_TICK + 3, STRIKE_TICK + 30,
                        STRIKE_TICK + 820, STRIKE_TICK + 900);
        // A 4-tick rise with a faster decay. For example, 160 ticks after the impact it is exp(-1)
        // ≈ 0.37.
        float dust = time < STRIKE_TICK ? 0.0F
                : smoothstep((time - STRIKE_TICK) / 4.0F)
                        * (float) Math.exp(-(time - STRIKE_TICK) / 160.0);
        float wake = smoothstepBand(time, STRIKE_TICK + 2, STRIKE_TICK + 20,
                STRIKE_TICK + 500, STRIKE_TICK + 800);
        float lift = time < STRIKE_TICK ? 0.0F
                : smoothstepBand(time, STRIKE_TICK, STRIKE_TICK + 0.5F,
                        STRIKE_TICK + 820, STRIKE_TICK + 900);
        float shell = time < STRIKE_TICK ? 0.0F
                : smoothstepBand(time, STRIKE_TICK, STRIKE_TICK + 0.5F, STRIKE_TICK + 70, STRIKE_TICK + 110);
        float floor = time < STRIKE_TICK ? 0.0F
                : smoothstepBand(time, STRIKE_TICK + 0.4F, STRIKE_TICK + 1.6F, STRIKE_TICK + 16, STRIKE_TICK + 30);
        // The target and all heights are relative to the camera: topY, boundaryRelY and floorRelY
        // subtract the camera's y.
        class_243 view = ctx.toCameraRelative(worldDestination);
        double cameraY = ctx.camera().field_1351;
        // Without a world the height limits fall back to 320 and -64.
        float topY = (float) ((world == null ? 320 : world.method_31600()) - cameraY);
        int floorY = world == null ? -64 : world.method_31607();
        float boundaryRelY = (float) (GungnirSpell.boundaryFor(floorY, worldDestination.field_1351) - cameraY);
        float floorRelY = (float) (floorY + 2 - cameraY);
        float cameraTime = time / 20.0f;
        // Values are packed four per slot. Reordering any slot changes what the gungnir_world
        // program receives, and P4's last component is always 1.
        out.add(new EffectPass("gungnir_world", u -> {
            u.setUniformVec3("Target", view);
            u.setUniform4f("P0", cameraTime, unitFraction, fall, astro);
            u.setUniform4f("P1", burst, ringRadius, range, delivery);
            u.setUniform4f("P2", window, carry,
                    (float) view.field_1351, shock);
            u.setUniform4f("P3", settle, dust, boundaryRelY, wake);
            u.setUniform4f("P4", topY, floorRelY, (float) getCoreRadius(), 1.0f);
            u.setUniform4f("P5", lift, shell, floor, (float) scale);
        }));
    }

    /** Height of the rising carry effect, starting at tick 29. */
    static double riseCurve(double time) {
        // Example: at time 290 the capped seconds reach 13.05, so normalized is 1 and the result
        // is 0.6 * 13.05 + 3.4 * 13.05 / 3 = 7.83 + 14.79 = 22.62. Later times return the same
        // value.
        if (time < 29.0) {
            return 0.0;
        }
        double plateauTick = 13.05;
        double accelerationTick = Math.min(time - 29.0, 261.0) / 20.0;
        double normalized = accelerationTick / plateauTick;
        return 0.6 * accelerationTick + 3.4 * plateauTick * normalized * normalized * normalized / 3.0;
    }

    static float smoothstep(float x) {
        // The input is clamped to 0..1 first. For example, 0.25 gives 0.0625 * 2.5 = 0.156 and 0.5
        // gives 0.5.
        float c = class_3532.method_15363(x, 0.0F, 1.0F);
        return c * c * (3.0F - 2.0F * c);
    }

    /** Screen flashes for the cinematic, the impact and the boom. */
    @Override
    public void applyRenderState(RenderContext ctx, FlashState flash) {
        float time = timeOf(ctx);
        float progress = getCinematicProgress(ctx.tickDelta());
        float fade = CinematicController.getCasterFade(cinematic);
        boolean sky = !Float.isNaN(progress) && fade > 0.001f;
        if (sky) {
            applyGlowLayers(flash, progress, fade);
        }
        // Once the space scene covers more than half, only the glow layers apply and the
        // world-based flashes below are skipped.
        if (sky && ShootingStarSky.progressFraction(progress) > 0.5F) {
            return;
        }
        // This distance is 0 anywhere inside the zone because surfacePointToward clamps to it. For
        // example, 600 blocks past the edge gives near = 0.5, with a floor of 0.2.
        double camDist = ctx.camera().method_1022(surfacePointToward(ctx.camera()));
        float near = sky ? 1.0f : (float) class_3532.method_15350(1.0 - camDist / 1200.0, 0.2, 1.0);

        // Glow building up right before the impact.
        if (time > 300.0F && time < STRIKE_TICK) {
            // Rises from 0 at time 300 to 1 at the impact. Vignette, aberration and zoom blur grow
            // with t, t² and t³.
            float t = smoothstep((time - STRIKE_TICK + FADE_TICKS) / FADE_TICKS);
            flash.applyVignette(0x0A0200, t * 0.55F * near);
            flash.aberration = Math.max(flash.aberration, t * t * 0.35F * near);
            flash.zoomBlur = Math.max(flash.zoomBlur, t * t * t * 0.25F * near);
        }

        // Seconds since the impact; negative before it.
        float rampAge = (time - STRIKE_TICK) / 20.0f;
        if (rampAge >= 0.0f && rampAge < 6.0f) {
            // Starts 0.05 s, one tick, after the impact.
            float secondary = rampAge - 0.05f;
            if (secondary >= 0.0f && secondary < RAMP_PATTERN.length * PATTERN_STEP) {
                applyIndexedRing(flash, secondary, worldDestination.method_1031(0.0, 10.0, 0.0), near, PATTERN_STEP, RAMP_PATTERN);
                int step = (int) (secondary / PATTERN_STEP);
                float frame = (secondary / PATTERN_STEP) - step;
                // A cap of 0 is treated as unset; otherwise the lower of the two caps wins.
                flash.fpsCap = flash.fpsCap > 0.0F ? Math.min(flash.fpsCap, 12.0F) : 12.0F;
                // Even steps pulse zoom blur and odd steps pulse aberration, each decaying within
                // its step.
                if (step % 2 == 0) {
                    flash.zoomBlur = Math.max(flash.zoomBlur, (1.0F - frame) * 0.9F * near);
                } else {
                    flash.aberration = Math.max(flash.aberration, (1.0F - frame) * 1.4F * near);
                }
            }
            flash.zoomBlur = Math.max(flash.zoomBlur, smoothstepBand(rampAge, 0.0F, 0.02F, 0.4F, 1.4F) * 0.7F * near);
            flash.aberration = Math.max(flash.aberration, smoothstepBand(rampAge, 0.0F, 0.02F, 0.5F, 2.0F) * 1.0F * near);
            flash.bloom = Math.max(flash.bloom, 1.2F * smoothstepBand(rampAge, 0.0F, 0.1F, 2.0F, 5.0F));
            flash.bloomRadius = Math.max(flash.bloomRadius, 1.0F + 1.2F * smoothstepBand(rampAge, 0.0F, 0.1F, 1.0F, 3.0F));
            // A fallback flash for when the boom has not yet reached the camera once the ramp
            // pattern has finished.
            if (strikeTick < 0 && rampAge > RAMP_PATTERN.length * PATTERN_STEP) {
                applyFlashLevels(flash, smoothstepBand(rampAge, 0.9F, 1.1F, 6.0F, 6.0F) * 0.6F * near, 0.0F);
            }
        }

        if (strikeTick >= 0) {
            // Timed from the boom latch, so distant viewers see this flash later than the impact.
            float age = (time - strikeTick) / 20.0f;
            if (age >= 0.0f && age < 8.0f) {
                float impact = sky ? 1.0f : near;
                if (age < BURST_PATTERN.length * PATTERN_STEP) {
                    applyIndexedRing(flash, age, worldDestination.method_1031(0.0, 10.0, 0.0), impact, PATTERN_STEP, BURST_PATTERN);
                    flash.fpsCap = flash.fpsCap > 0.0F ? Math.min(flash.fpsCap, 12.0F) : 12.0F;
                    // The zoom blur alternates between 1.0 and 0.3 of impact on each step.
                    flash.zoomBlur = Math.max(flash.zoomBlur, (int) (age / PATTERN_STEP) % 2 == 0 ? 1.0F * impact : 0.3F * impact);
                }
                flash.shake = Math.max(flash.shake, smoothstepBand(age, 0.0F, 0.02F, 0.8F, 3.5F) * 2.4F * impact);
                flash.aberration = Math.max(flash.aberration, smoothstepBand(age, 0.0F, 0.02F, 0.3F, 1.6F) * 1.3F * impact);
                flash.zoomBlur = Math.max(flash.zoomBlur, smoothstepBand(age, 0.0F, 0.02F, 0.2F, 0.9F) * 0.6F * impact);

                float flare = smoothstepBand(age, 0.2F, 1.0F, 4.0F, 8.0F);
                flash.applyVignette(0x2A1A10, flare * 0.45F * impact);
                flash.gradeY = Math.max(flash.gradeY, 0.25F * flare * impact);
            }
        }

        if (rampAge >= 0.0f) {
            // A long bloom that keeps running after the impact for as long as rampAge stays
            // non-negative.
            float warning = smoothstepBand(rampAge, 0.5F, 3.0F, 20.0F, 40.0F);
            flash.bloom = Math.max(flash.bloom, 0.8F * warning);
        }
    }

    /** Screen flash layers for the owner's space cinematic. */
    private void applyGlowLayers(FlashState flash, float progress, float fade) {
        // The same cover fraction that collectRenderables uses, so the synthetic layer tracks the
        // space pass.
        float p = ShootingStarSky.progressFraction(progress) * fade;
        flash.synthetic = Math.max(flash.synthetic, p);
        if (p > 0.001F) {
            flash.bloom = Math.max(flash.bloom, 0.55F);
        }
        // Two short pulses, at progress 84 and 110.
        for (float start : new float[]{84.0F, 110.0F}) {
            float pulse = smoothstepBand(progress, start - 1.0F, start, start + 1.0F, start + 5.0F);
            flash.aberration = Math.max(flash.aberration, pulse * 0.9F);
            flash.applyTint(0xFFC9A0, pulse * 0.22F);
        }
        float hold = smoothstepBand(progress, 124.0F, 128.0F, 140.0F, 146.0F);
        flash.aberration = Math.max(flash.aberration, hold * 0.2F);
        float flare = smoothstepBand(progress, 141.0F, 145.0F, 146.0F, 147.0F);
        flash.zoomBlur = Math.max(flash.zoomBlur, flare * 0.5F);
        float bloom = progress - 160.0F;
        if (bloom >= 0 && bloom < 12.0F) {
            flash.shake = Math.max(flash.shake, (float) Math.exp(-bloom * 0.5F) * 0.9F);
            flash.aberration = Math.max(flash.aberration, (float) Math.exp(-bloom * 0.4F) * 0.7F);
            flash.applyTint(0xFFE6C8, (float) Math.exp(-bloom * 1.2F) * 0.6F);
        }
        if (progress >= 168 && progress < 252) {
            float spin = (progress - 168) / 84.0F;
            flash.shake = Math.max(flash.shake, 0.05F + 0.35F * spin * spin);
            flash.aberration = Math.max(flash.aberration, 0.1F + 0.6F * spin * spin);
            // Zoom blur is left out between progress 202 and 226.
            boolean shoot = progress < 202 || progress >= 226;
            if (shoot) {
                flash.zoomBlur = Math.max(flash.zoomBlur, 0.55F * spin * spin);
            }
            // Turns 1 to 6; later turns shake and tint more strongly.
            for (int i = 1; i < 7; i++) {
                float turnTime = (float) ShootingStarSky.timeOfTurn(i);
                float luminous = smoothstepBand(progress, turnTime - 0.5F, turnTime, turnTime + 0.5F, turnTime + 3.0F);
                flash.shake = Math.max(flash.shake, luminous * (0.3F + 0.1F * i));
                flash.aberration = Math.max(flash.aberration, luminous * 0.8F);
                flash.applyTint(0xFFD8B0, luminous * 0.15F * i / 6.0F);
            }
        }
        float whiteout = progress - 252;
        if (whiteout >= 0 && whiteout < 10) {
            // The white tint holds at 3.6 for the first unit, then decays by exp(-1.4) per unit.
            flash.applyTint(0xFFFFFF, whiteout < 1F ? 3.6F : 3.6F * (float) Math.exp(-(whiteout - 1F) * 1.4F));
            flash.shake = Math.max(flash.shake, (float) Math.exp(-whiteout * 0.45F) * 1.3F);
            flash.aberration = Math.max(flash.aberration, (float) Math.exp(-whiteout * 0.35F) * 1.4F);
            flash.zoomBlur = Math.max(flash.zoomBlur, (float) Math.exp(-whiteout * 0.5F) * 0.8F);
        }
        if (progress >= 256 && progress < 290) {
            flash.zoomBlur = Math.max(flash.zoomBlur, 0.3F);
            float surge = smoothstepBand(progress, 262.0F, 263.0F, 264.0F, 265.0F);
            flash.aberration = Math.max(flash.aberration, surge * 0.9F);
            flash.zoomBlur = Math.max(flash.zoomBlur, surge * 0.5F);
            float contact = smoothstepBand(progress, 266.0F, 268.0F, 275.0F, 277.0F);
            flash.shake = Math.max(flash.shake, contact * 0.4F);
            float bite = smoothstepBand(progress, 284.0F, 285.0F, 285.5F, 287.0F);
            flash.shake = Math.max(flash.shake, bite * 0.5F);
            flash.aberration = Math.max(flash.aberration, bite * 0.6F);
        }
        if (progress >= 288 && progress < 300) {
            // Rises from 0 at progress 288 to 1 at 294.
            float ramp = smoothstep((progress - 290.0F + 2.0F) / 6.0F);
            flash.shake = Math.max(flash.shake, ramp * 0.8F);
            flash.aberration = Math.max(flash.aberration, ramp * 0.8F);
            flash.applyVignette(0x4A1400, ramp * 0.4F);
            flash.gradeY = Math.max(flash.gradeY, ramp * 0.3F);
            flash.bloom = Math.max(flash.bloom, 0.9F * ramp);
        }
        // A final white flash around progress 300.
        flash.applyTint(0xFFFFFF, smoothstepBand(progress, 300.0F, 300.2F, 300.6F, 303.0F) * 1.4F);
    }

    /** Camera pose: pitch eased between keyframes, faded in and out at the ends. */
    @Override
    CasterPose sampleAt(float tickDelta) {
        float t = timeAt(tickDelta);
        float[][] keys = {
            {0, -0.35f}, {4, -1.4f}, {9, -1.4f}, {16, -2.6f}, {60, -2.6f},
            {80, -1.3f}, {402, -1.3f}, {432, -0.35f},
        };
        // Outside the key range, below 0 or from 432 on, the pitch stays at the last key's value.
        float pitch = keys[keys.length - 1][1];
        for (int i = 0; i < keys.length - 1; i++) {
            if (t >= keys[i][0] && t < keys[i + 1][0]) {
                // Example: t = 70 lies between 60 and 80, so the fraction is 0.5 and the eased
                // value is 0.5, which places the pitch midway between -2.6 and -1.3, at -1.95.
                float k = smoothstep((t - keys[i][0]) / (keys[i + 1][0] - keys[i][0]));
                pitch = class_3532.method_16439(k, keys[i][1], keys[i + 1][1]);
                break;
            }
        }
        // The caster scale fades in over the first 3 ticks and out between 428 and 436.
        float casterScale = smoothstepBand(t, 0.0F, 3.0F, 428.0F, 436.0F);
        return CasterPose.of(pitch, -0.12f, 0.0f).withScale(casterScale);
    }

    /** Whether a point is within 2000 blocks while waiting for the boom (ticks 290-521). */
    @Override
    boolean containsPoint(class_243 pos) {
        // True only from PEAK_TICK until the boom latches or tick 522 arrives, and only within
        // 2000 blocks horizontally.
        return tick >= PEAK_TICK && strikeTick < 0 && tick < STRIKE_TICK + 200
                && Math.hypot(pos.field_1352 - worldDestination.field_1352, pos.field_1350 - worldDestination.field_1350) < 2000.0;
    }

    @Override
    public void renderOverlay(class_332 g, RenderContext ctx) {
        float t = timeOf(ctx);
        class_310 client = ctx.client();
        if (client.field_1724 == null) {
            return;
        }
        // Drawn only from tick 9 up to the impact.
        if (t < 9 || t >= STRIKE_TICK) {
            return;
        }
        class_243 p = client.field_1724.method_73189();
        double dist = Math.hypot(p.field_1352 - worldDestination.field_1352, p.field_1350 - worldDestination.field_1350);
        // For example, with range 400 players beyond 550 blocks see nothing.
        if (dist > range + 150.0) {
            return;
        }
        class_327 font = client.field_1772;
        int sw = GuiScale.scaledWidth(g);
        if (t >= PEAK_TICK) {
            // Blinking "brace" warning
            boolean bright = ((int) (t / 2.0f)) % 2 == 0;
            int c = (bright ? 0xFF : 0x78) << 24 | 0xFF5A1F;
            StarHud.drawBracketedText(g, font, "BRACE", sw / 2, 26, c, 1.5f);
        } else {
            // Warning text pulsing with the rise curve, plus the countdown.
            int a = (int) (255 * (0.55f + 0.45f * (1.0f - (float) riseCurve(t) % 1.0f)));
            // The alpha above comes from riseCurve's fractional part: a fraction of 0 gives 255
            // and 0.5 gives about 197. The message switches once the player is inside range.
            String msg = dist < range ? "INSIDE THE STRIKE ZONE" : "KINETIC STRIKE INBOUND";
            // Seconds to the impact, divided by speed. For example, t = 122 at speed 1 gives 10.0,
            // shown as "T-10.00"; 5.5 pads to "T-05.50".
            String clock = String.format(Locale.ROOT, "T-%05.2f",
                    Math.max(0.0f, (STRIKE_TICK - t) / 20.0f / this.speed));
            StarHud.drawBracketedText(g, font, msg, sw / 2, 26, (a << 24) | 0xFF5A1F, 1.5f);
            StarHud.drawTextCentered(g, font, clock, sw / 2, 44, -1, 1.25f);
        }
    }

    /** Draws the cinematic HUD while the owner's cinematic runs. */
    public void renderHud(class_332 g, RenderContext ctx) {
        float progress = getCinematicProgress(ctx.tickDelta());
        // A NaN progress means there is no cinematic to draw.
        if (Float.isNaN(progress)) {
            return;
        }
        GungnirHud.render(g, ctx, this, progress, CinematicController.getCasterFade(cinematic));
    }

    /** Tick at which the boom reached the camera, or -1 before that. */
    int getStrikeTick() {
        return strikeTick;
    }
}
