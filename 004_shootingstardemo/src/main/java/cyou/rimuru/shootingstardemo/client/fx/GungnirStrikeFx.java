/*
 * Drives one Gungnir strike on the client from a spell packet, timing everything against its tick
 * counter and the cutscene's progress. The constructor derives the strike's scale and radius from
 * the packet pitch. spawn registers the effect and queues the cinematic for the launching player.
 * Each onTick plays timeline sounds, spawns particles and records impactTick when the blast front
 * reaches the camera; collectRenderers, applyPostEffects, renderHud and renderOverlay read that
 * same state to build shader passes, screen post effects and the HUD countdown. Sounds played
 * while the cinematic runs are kept in pendingSounds, so they can be cut together when the
 * cinematic ends early or the impact begins.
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
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.cinematic.GlobalCameraMover;
import cyou.rimuru.shootingstardemo.client.cinematic.GungnirCinematic;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.PostParams;
import cyou.rimuru.shootingstardemo.client.render.TextureLoader;
import cyou.rimuru.shootingstardemo.client.render.UniformSink;
import cyou.rimuru.shootingstardemo.net.SpellFxPacket;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarWeapon;

/**
 * Client effect for the Gungnir strike: timeline sounds, particles, shader passes,
 * post effects and the HUD countdown.
 */
public final class GungnirStrikeFx extends ShootingStarEffect {

    /**
     * Timeline in effect ticks: arm sound at 0, press at 7, mark at 9, countdown at 29, sound cut
     * and hush at 290, strike at 322, closing sound at 372. The same tick values are repeated as
     * literals in addWorldPass and applyPostEffects, so changing one here means changing those as
     * well.
     */
    static final int TICK_PRESS = 7;
    static final int TICK_MARK = 9;
    static final int TICK_IMPACT = 290;
    static final int TICK_STRIKE = 322;
    static final int TICK_COUNTDOWN = 29;
    static final int FADE_TICKS = 22;
    static final int TICK_END = 372;
    static final int TICK_LEAD = 19;

    /**
     * Spark tint colours shared by the mark, rising-spark, strike and debris particles.
     */
    private static final int ORANGE_COLOR = 0xFF5A1F;
    private static final int AMBER_COLOR = 0xFFA060;

    /**
     * Cached result of super.getCamera(), so the cutscene queue and the progress lookups always
     * use one mover instance.
     */
    private final GlobalCameraMover cinematic;
    /** True when the local player launched this strike. */
    public final boolean isLocal;

    /** Non-spatial sounds of this launch, stopped together. */
    private final List<class_1113> pendingSounds = new ArrayList<>();

    /** Set once the cinematic has been active. */
    private boolean cinematicStarted;

    /** Size factor of this strike; the radius scales with it. */
    public final double scale;
    /**
     * Clamped copy of scale, used only for the inner crater radius, so that radius stays bounded
     * while the outer radius keeps growing with scale.
     */
    private final double innerScale;

    /** Tick of the local impact boom, -1 until it played. */
    private int impactTick = -1;

    /**
     * Blast radius in blocks: 400 × scale, so a scale of 0.5 gives 200.
     */
    public final float radius;

    /**
     * Derives scale from the weapon config resolved at the packet pitch. isLocal compares the
     * client player's method_5628 value with the packet's spell id and is false when no player
     * exists.
     */
    GungnirStrikeFx(SpellFxPacket packet) {
        super(packet);
        class_310 mc = class_310.method_1551();
        this.scale = GungnirSpell.toScale(
                ShootingStarWeapon.GUNGNIR.getConfig().resolve(packet.getPitch()));
        this.innerScale = GungnirSpell.clampUnit(scale);
        this.radius = (float) (400.0 * scale);
        this.cinematic = super.getCamera();
        this.isLocal = mc.field_1724 != null
                && mc.field_1724.method_5628() == packet.getSpellId();
    }

    /**
     * Widens the culling distance for large strikes: with radius 200 this gives max(super, 200 ×
     * 2.5 + 200 = 700).
     */
    @Override
    public double getMaxDistance() {
        return Math.max(super.getMaxDistance(), radius * 2.5 + 200.0);
    }

    /**
     * Inner crater radius, 6.5 × innerScale; emitDebris uses it for the dust ring start and the
     * rim sparks, and the world shader receives it in P4.
     */
    double getInnerRadius() {
        return 6.5 * innerScale;
    }

    /**
     * Outer dust-ring radius, growing with the unclamped scale (88 blocks at scale 1).
     */
    double getOuterRadius() {
        return 88.0 * scale;
    }

    /**
     * Blast front distance at a given elapsed tick, delegated to the spell's radius curve;
     * emitBurst and the world shader both rely on it.
     */
    double falloffAt(double elapsed) {
        return GungnirSpell.radiusAtTime(elapsed, radius);
    }

    /**
     * The stretcher is registered with this effect's speed before anything plays. The launching
     * player gets the cinematic only when cinematics are enabled. Other players get the floating
     * text. A local player with cinematics disabled gets neither, only the world effect.
     */
    public static void spawn(ShootingStarWeapon weapon, SpellFxPacket packet) {
        GungnirStrikeFx fx = new GungnirStrikeFx(packet);
        SoundStretcher.registerStretched("gungnir_", fx.speed);
        StarEffects.addEffect(fx);
        if (fx.isLocal && CutsceneManager.isCinematicEnabled()) {
            CutsceneManager.enqueue(GungnirCinematic.createGungnirCinematic(fx.getCamera(), fx).withSpeed(fx.speed));
        } else if (!fx.isLocal) {
            // other players' strikes only get the floating text
            FloatingTextHud.show(weapon, false, fx.getTarget());
        }
    }

    /**
     * Total lifetime in ticks; addWorldPass stops drawing past the same 1222 and the crater and
     * hole fades end there.
     */
    @Override
    protected int getDuration() {
        return 1222;
    }

    @Override
    public GlobalCameraMover getCamera() {
        return cinematic;
    }

    /**
     * The cinematic counts as active only above half progress, so it switches on and off at that
     * midpoint rather than at the first or last frame.
     */
    boolean isCinematicActive() {
        return CutsceneManager.getProgressFor(cinematic) > 0.5f;
    }

    /**
     * Elapsed cinematic time; renderOverlay, collectRenderers and applyPostEffects treat a NaN
     * result as "no cinematic".
     */
    float cinematicProgress(float partialTick) {
        return CutsceneManager.getElapsedFor(cinematic, partialTick);
    }

    public class_243 getCenter() {
        return target;
    }

    /**
     * Moves the target towards the given position: the horizontal offset is capped at
     * the strike radius and the height above the target at 80 blocks.
     */
    class_243 pullTowards(class_243 playerEye) {
        // Only the horizontal offset from the target to the eye is measured, with Y dropped.
        class_243 fromCenter = new class_243(
                playerEye.field_1352 - target.field_1352,
                0.0,
                playerEye.field_1350 - target.field_1350);
        double horizontal = fromCenter.method_1033();
        // Avoids dividing by a near-zero length when the eye is straight above the target; in that
        // case the height is ignored too and the target itself is returned.
        if (horizontal < 1.0e-3) {
            return target;
        }
        // Scales the offset to min(length, radius): with radius 400 and an eye 1000 blocks east,
        // the point lands 400 blocks east of the target.
        class_243 horizontalPart = target
            .method_1019(fromCenter.method_1021(Math.min(horizontal, radius) / horizontal));
        // Height above the target, clamped to 0..80, so an eye 120 blocks up still yields +80 and
        // an eye below the target yields 0.
        double rawAbove = Math.max(playerEye.field_1351 - target.field_1351, 0.0);
        double above = Math.min(rawAbove, 80.0);
        return horizontalPart.method_1031(0.0, above, 0.0);
    }

    /** Tick at which the blast reaches the given distance; past 1.3× the radius it grows linearly. */
    double intensityAt(double elapsed) {
        // Inside 1.3 × radius the spell's inverse radius curve gives the tick. Beyond it the front
        // is treated as moving 17 blocks per tick, so the tick keeps growing with distance and the
        // boom still arrives, later, for distant cameras.
        double disk = radius * 1.3;
        if (elapsed <= disk) {
            return GungnirSpell.timeForRadius(elapsed, radius);
        }
        return GungnirSpell.timeForRadius(disk, radius) + (elapsed - disk) / 17.0;
    }

    /**
     * Plays a one-shot. With {@code alwaysPlay} it is non-spatial and tracked for
     * {@link #stopSounds()}; otherwise it is placed at {@code position} with linear attenuation.
     */
    private class_1113 playSound(class_3414 sfx, class_243 position, float volume, boolean alwaysPlay) {
        // Both branches pass the effect's speed into PitchedSoundInstance; they differ in volume
        // handling, attenuation mode and position.
        PitchedSoundInstance instance;
        if (alwaysPlay) {
            // Non-spatial: volume is capped at 1 and the position is zero. The instance is tracked
            // so stopSounds can cut it.
            instance = new PitchedSoundInstance(speed, sfx.method_14833(), class_3419.field_15248,
                Math.min(1.0f, volume), 1.0f, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
            pendingSounds.add(instance);
        } else {
            // Spatial: volume is multiplied by 16 and the sound is placed at the given position.
            // It is not tracked, so stopSounds leaves it playing.
            instance = new PitchedSoundInstance(speed, sfx.method_14833(), class_3419.field_15248,
                volume * 16.0f, 1.0f, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5476, position.field_1352, position.field_1351, position.field_1350, false);
        }
        class_310.method_1551().method_1483().method_4873(instance);
        return instance;
    }

    /** A non-spatial one-shot at normal pitch. */
    private void playSoundSimple(class_3414 sfx, float volume) {
        // Pitch 1 shortcut for the hush, crack, boom and wind cues.
        playSoundGlobal(sfx, volume, 1.0f);
    }

    /**
     * Like the non-spatial branch of playSound, but with a caller-chosen pitch and without
     * tracking in pendingSounds, so these one-shots outlive stopSounds.
     */
    private void playSoundGlobal(class_3414 sfx, float volume, float pitch) {
        PitchedSoundInstance instance = new PitchedSoundInstance(speed, sfx.method_14833(), class_3419.field_15248,
            Math.min(1.0f, volume), pitch, class_1113.method_43221(), false, 0,
            class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
        class_310.method_1551().method_1483().method_4873(instance);
    }

    /**
     * Stops every tracked sound, then empties the list so a later call does not stop them again.
     */
    private void stopSounds() {
        for (class_1113 s : pendingSounds) {
            class_310.method_1551().method_1483().method_4870(s);
        }
        pendingSounds.clear();
    }

    /**
     * Clears any sounds left from a previous run of this effect before the timeline starts.
     */
    @Override
    protected void onStart() {
        stopSounds();
    }

    /** The surface at a horizontal position; falls back to the target's height where the heightmap is empty. */
    private class_243 groundAt(class_638 world, double x, double z) {
        // Queries the heightmap at the floored block column.
        int y = world.method_8624(class_2902.class_2903.field_13203,
            class_3532.method_15357(x), class_3532.method_15357(z));
        // A column at or below the world's bottom is treated as empty and takes the target's Y
        // instead.
        return new class_243(x, y <= world.method_31607() ? target.field_1351 : y, z);
    }

    @Override
    protected void onTick(class_310 client, class_638 world, int tick) {
        // cinematicStarted latches true the first tick the cinematic is active and never resets,
        // which lets the next check tell "cinematic ended" apart from "cinematic never ran".
        boolean cinematicNow = isCinematicActive();
        cinematicStarted |= cinematicNow;
        // the cinematic ended before the impact: cut its sounds
        if (cinematicStarted && !cinematicNow
                && !pendingSounds.isEmpty()
                && tick < TICK_IMPACT) {
            stopSounds();
        }
        // eye is the camera, which may be far from the player. warpCenter is that camera pulled to
        // within radius and 80 blocks of the target, and is used to place the spatial cues heard
        // outside the cinematic.
        class_243 center = getAnchorPosition(world);
        class_243 eye = StarEffects.getCameraPos();
        class_243 warpCenter = pullTowards(eye);
        // Horizontal camera distance from the target. It gates the impact sounds (below 2000) and
        // the boom (below 4000), and scales their volumes.
        double reach = Math.hypot(eye.field_1352 - target.field_1352,
            eye.field_1350 - target.field_1350);
        boolean sentinelRing = reach < 2000.0;

        if (tick == 0) {
            if (isLocal) {
                // Only the launching client preloads the space scene textures, since only it gets
                // the cinematic that shows them.
                GungnirSpaceRenderer.TEXTURES.values().forEach(TextureLoader::preload);
            }
            // Timeline sounds pass cinematicNow as alwaysPlay. During the cinematic they play
            // non-spatially and are tracked; otherwise they are placed in the world.
            playSound(ModSounds.STAR_ARM, center, 0.8f, cinematicNow);
        }
        if (tick == TICK_PRESS) {
            playSound(ModSounds.STAR_PRESS, center, 0.9f, cinematicNow);
        }

        // the mark: sound plus a burst of sparks on the target
        if (tick == TICK_MARK) {
            // During the cinematic the mark plays at the target; otherwise it plays at the
            // pulled-in point so it stays within earshot.
            playSound(ModSounds.GUNGNIR_MARK, cinematicNow ? target : warpCenter, 1.0f, cinematicNow);
            // Fifty sparks at the target; every third one (i = 0, 3, 6, …) takes the lighter tint.
            for (int i = 0; i < 50; i++) {
                spawnParticle(world, makeTint(i % 3 == 0 ? 0xFFD2B0 : ORANGE_COLOR, 1.0f),
                    target.method_1031(0, 0.2, 0), randomScaled(0.3), 0.1 + random.method_43058() * 0.5, randomScaled(0.3));
            }
        }

        // The countdown sound is for players outside the cinematic and always plays spatially.
        if (tick == TICK_COUNTDOWN && !cinematicNow) {
            playSound(ModSounds.GUNGNIR_COUNTDOWN, warpCenter, 1.0f, false);
        }

        // cinematic-only cues
        if (cinematicNow) {
            // These cues are tracked non-spatial sounds, so the cinematic-end check above or the
            // stop at TICK_IMPACT cuts whichever is still playing.
            if (tick == 44) {
                playSound(ModSounds.GUNGNIR_ASCENT, target, 1.0f, true);
            }
            if (tick == 124) {
                playSound(ModSounds.GUNGNIR_RING, target, 1.0f, true);
            }
            if (tick == 146) {
                playSound(ModSounds.GUNGNIR_LOAD, target, 1.0f, true);
            }
            if (tick == 168) {
                playSound(ModSounds.GUNGNIR_SPIN, target, 1.0f, true);
            }
            if (tick == 247) {
                playSound(ModSounds.GUNGNIR_RELEASE, target, 1.0f, true);
            }
            if (tick == 256) {
                playSound(ModSounds.GUNGNIR_FLIGHT, target, 1.0f, true);
            }
        }

        // rising sparks on the target until the strike
        if (tick >= TICK_MARK && tick < TICK_STRIKE) {
            // Three sparks per tick over ticks 9..321: the first takes the pale tint and a random
            // brightness, the others ORANGE_COLOR.
            for (int i = 0; i < 3; i++) {
                spawnParticle(world, makeTint(i == 0 ? 0xFFE2C8 : ORANGE_COLOR, 0.6f + random.method_43057() * 0.5f),
                    target.method_1031(randomScaled(0.25), 0.1, randomScaled(0.25)),
                    randomScaled(0.08), 0.05 + random.method_43058() * 0.25, randomScaled(0.08));
            }
        }

        if (tick == TICK_IMPACT) {
            // Ends all tracked cinematic audio before the impact cues.
            stopSounds();
            if (cinematicNow || sentinelRing) {
                // Hush volume is 1 in the cinematic; otherwise clamp(1.2 − reach/2000, 0.3, 1), so
                // a camera 1000 blocks out hears 0.7.
                playSoundSimple(ModSounds.GUNGNIR_HUSH, cinematicNow
                    ? 1.0f
                    : (float) class_3532.method_15350(1.2 - reach / 2000.0, 0.3, 1.0));
            }
        }

        if (tick == TICK_IMPACT + 30) {
            // Wind effect 30 ticks after TICK_IMPACT, reaching 1.6 × radius.
            GlobalWindFx.spawn(target, world.method_8510(), 2L, radius * 1.6,
                seedFraction);
        }

        // ground fizz inside the radius, growing towards the strike
        if (tick > TICK_IMPACT - 8 && tick < TICK_STRIKE) {
            // u rises from 1/40 at tick 283 to 39/40 at tick 321, and the count is 26·u². Tick 283
            // gives 0 particles, while tick 321 gives (int) (26 × 0.95) = 24.
            float u = (float) (tick - TICK_STRIKE + 40) / 40.0f;
            for (int i = 0; i < (int) (26 * u * u); i++) {
                double ang = random.method_43058() * Math.PI * 2.0;
                // Taking the square root of the random value spreads points evenly over the disk's
                // area instead of bunching them at the centre.
                double rad = Math.sqrt(random.method_43058()) * radius;
                class_243 p = groundAt(world, target.field_1352 + Math.cos(ang) * rad, target.field_1350 + Math.sin(ang) * rad);
                spawnParticle(world, makeTint(0xB8A8A0, 1.4f),
                    p.method_1031(0, 0.4, 0), 0.0, 0.2 + random.method_43058() * 0.4, 0.0);
            }
        }

        // the strike: crack sound and a fountain of sparks
        if (tick == TICK_STRIKE) {
            if (cinematicNow || sentinelRing) {
                playSoundSimple(ModSounds.GUNGNIR_CRACK, cinematicNow ? 1.0f : 0.8f);
            }
            // A 300-spark fountain with three tints cycling by index. The local speed only sets
            // the horizontal velocity; rad is the upward velocity between 1 and 5.
            for (int i = 0; i < 300; i++) {
                double ang = random.method_43058() * Math.PI * 2.0;
                double rad = 1.0 + random.method_43058() * 4.0;
                double speed = 0.5 + random.method_43058() * 2.0;
                spawnParticle(world, makeTint(i % 3 == 0 ? 0xFFF0E0 : i % 3 == 1 ? AMBER_COLOR : ORANGE_COLOR, 2.0f + random.method_43057() * 2.0f), target.method_1031(randomScaled(3.0), random.method_43058() * 8.0, randomScaled(3.0)),
                    Math.cos(ang) * speed, rad, Math.sin(ang) * speed);
            }
        }

        // Burst particles for ticks 322..377; emitBurst also stops by itself once the front passes
        // 1.4 × radius.
        if (tick >= TICK_STRIKE && tick < 378) {
            emitBurst(world, tick);
        }

        // the boom plays once the blast front reaches the camera
        double blastLimit = cinematicNow ? 341.0 : intensityAt(reach);
        // impactTick < 0 makes the boom fire once. Cameras 4000 or more blocks out never get it,
        // so for them impactTick stays −1 and the impact post effects and rim occlusion release
        // depend on that.
        if (impactTick < 0 && tick >= TICK_STRIKE && tick >= blastLimit && reach < 4000.0) {
            impactTick = tick;
            // rumble = clamp(1.3 − reach/1600, 0.35, 1): at 800 blocks it is 0.8. It scales both
            // the boom volume outside the cinematic and the screen pulse.
            float rumble = (float) class_3532.method_15350(1.3 - reach / 1600.0, 0.35, 1.0);
            playSoundSimple(ModSounds.GUNGNIR_BOOM, cinematicNow ? 1.0f : rumble);
            StarEffects.addPulse(eye, 2.4f * rumble, 4000.0);
        }
        // Wind follows two ticks after the boom, at clamp(1.2 − reach/900, 0.2, 1) outside the
        // cinematic (0.7 at 450 blocks).
        if (impactTick >= 0 && tick == impactTick + 2) {
            playSoundSimple(ModSounds.GUNGNIR_WIND, cinematicNow
                ? 1.0f
                : (float) class_3532.method_15350(1.2 - reach / 900.0, 0.2, 1.0));
        }
        if (tick == TICK_END) {
            // outside the cinematic: above the target at the camera's height, at most 300 blocks up
            class_243 arrivalCenter = new class_243(
                    target.field_1352,
                    Math.min(
                        Math.max(eye.field_1351, target.field_1351),
                        target.field_1351 + 300.0),
                    target.field_1350);
            // The closing sound is tracked and non-spatial in the cinematic, and spatial at the
            // arrival point otherwise.
            playSound(ModSounds.GUNGNIR_HOPE, cinematicNow ? target : arrivalCenter, cinematicNow ? 1.0f : 0.9f, cinematicNow);
        }

        // Debris runs for ticks 323..1121, fading linearly in emitDebris.
        if (tick > TICK_STRIKE && tick < TICK_STRIKE + 800) {
            emitDebris(world, tick);
        }
    }

    /**
     * Arc step sequences passed to applyStepSequence after the strike (A, 14 steps) and after the
     * boom (B, 11 steps).
     */
    private static final int[] ARC_SEQUENCE_A = {17, 20, 15, 18, 19, 20, 16, 0, 18, 17, 20, 6, 15, 19};

    private static final int[] ARC_SEQUENCE_B = {20, 16, 18, 20, 15, 19, 17, 20, 1, 18, 15};

    /** Length of one step of the arc sequences, in seconds. */
    private static final float STEP_SECONDS = 0.083333336f;

    static final int RING_COUNT = 5;

    /** Debris and dust thrown outward along the expanding blast front. */
    private void emitBurst(class_638 world, int tick) {
        // Particles are placed on the current front; once it passes 1.4 × radius nothing more is
        // emitted.
        double front = falloffAt(tick);
        if (front > radius * 1.4) {
            return;
        }
        class_243 eye = StarEffects.getCameraPos();
        // Horizontal angle from the target to the camera, so most spray heads towards the viewer.
        double cameraAngle = Math.atan2(eye.field_1350 - target.field_1350,
            eye.field_1352 - target.field_1352);
        // The strike tick gets 60 sprays; later ticks get 90.
        int sprays = tick == TICK_STRIKE ? 60 : 90;
        for (int i = 0; i < sprays; i++) {
            // a third in random directions, the rest towards the camera
            double ang = i % 3 == 0 ? random.method_43058() * Math.PI * 2.0
                : cameraAngle + randomScaled(0.5);
            // Radius jitter 0.96..1.02 of the front gives the ring some thickness.
            double r = front * (0.96 + random.method_43058() * 0.06);
            class_243 p = groundAt(world, target.field_1352 + Math.cos(ang) * r, target.field_1350 + Math.sin(ang) * r);
            // Samples the block half a block under the ground point; its state is used for the
            // block particle.
            class_2680 bi = world.method_8320(class_2338.method_49637(p.field_1352, p.field_1351 - 0.5, p.field_1350));
            double speed = 0.8 + random.method_43058() * 1.4;
            // Only even indices add a block particle, and only when the sampled state fails
            // method_26215. Every index adds a dust puff.
            if (!bi.method_26215() && i % 2 == 0) {
                spawnParticle(world, new class_2388(class_2398.field_11217, bi), p.method_1031(0, 0.4, 0),
                    Math.cos(ang) * speed, 0.3 + random.method_43058() * 0.9, Math.sin(ang) * speed);
            }
            spawnParticle(world, makeTint(random.method_43057() < 0.25f ? 0xD8C8B8 : 0x8A7E74, 2.2f + random.method_43057() * 1.6f),
                p.method_1031(0, random.method_43058() * 4.0, 0),
                Math.cos(ang) * speed * 0.7, 0.05 + random.method_43058() * 0.25, Math.sin(ang) * speed * 0.7);
        }
    }

    /** Falling embers, dust in the crater ring and sparks at the inner rim after the strike. */
    private void emitDebris(class_638 world, int tick) {
        // fade falls linearly from just under 1 at tick 323 to 0.00125 at tick 1121.
        float fade = 1.0f - (tick - TICK_STRIKE) / 800.0f;
        // Falling embers only during the first 120 ticks after the strike, up to 59 per tick,
        // scaled by fade.
        if (tick < TICK_STRIKE + 120) {
            for (int i = 0; i < (int) (60 * fade); i++) {
                double ang = random.method_43058() * Math.PI * 2.0;
                // Embers start from a disk of 0.6 × radius, 40..160 blocks above the target.
                double rad = Math.sqrt(random.method_43058()) * radius * 0.6;
                class_243 p = new class_243(target.field_1352 + Math.cos(ang) * rad,
                    target.field_1351 + 40 + random.method_43058() * 120, target.field_1350 + Math.sin(ang) * rad);
                spawnParticle(world, makeTint(random.method_43056() ? ORANGE_COLOR : AMBER_COLOR, 0.6f + random.method_43057() * 0.5f),
                    p, randomScaled(0.05), -0.2 - random.method_43058() * 0.3, randomScaled(0.05));
            }
        }

        // The +1 keeps at least one dust puff per tick even when fade is near zero.
        int cloud = (int) (10 * fade) + 1;
        for (int i = 0; i < cloud; i++) {
            double ang = random.method_43058() * Math.PI * 2.0;
            // Dust ring from two blocks past the inner radius outwards. The band width is held to
            // at least 1 block, so the ring stays non-empty when the outer radius is small.
            double rad = getInnerRadius() + 2 + random.method_43058()
                * Math.max(1.0, getOuterRadius() - getInnerRadius() - 2);
            class_243 p = groundAt(world, target.field_1352 + Math.cos(ang) * rad,
                target.field_1350 + Math.sin(ang) * rad);
            spawnParticle(world, makeTint(0x5A504C, 2.6f + random.method_43057() * 1.4f),
                p.method_1031(0, 0.5, 0),
                randomScaled(0.02), 0.08 + random.method_43058() * 0.12, randomScaled(0.02));
        }

        // every third tick: sparks at one of four diagonal points on the inner rim
        if (tick % 3 == 0) {
            double y = target.field_1351 + random.method_43058() * 260;
            // One of four angles, 45°, 135°, 225° or 315°, at random.
            double ang = random.method_43048(4) * Math.PI * 0.5 + Math.PI * 0.25;
            double rr = getInnerRadius() - 0.2;
            // The rim point is centred on the target's block column, just inside the inner radius,
            // at a random height up to 260 blocks.
            class_243 rim = new class_243(
                class_3532.method_15357(target.field_1352) + 0.5 + Math.cos(ang) * rr, y,
                class_3532.method_15357(target.field_1350) + 0.5 + Math.sin(ang) * rr);
            for (int k = 0; k < 6; k++) {
                spawnParticle(world,
                    makeTint(k % 2 == 0 ? AMBER_COLOR : ORANGE_COLOR, 0.5f),
                    rim,
                    Math.cos(ang) * 0.15 + randomScaled(0.05), randomScaled(0.05), Math.sin(ang) * 0.15 + randomScaled(0.05));
            }
        }
    }

    /**
     * Adds the world pass while the space scene is not fully shown, and the space and
     * mech passes while it is shown at all.
     */
    @Override
    public void collectRenderers(ClientAccess access, List<EffectPass> passes) {
        // heroWeight is the space scene weight scaled by cinematic activity, and 0 when there is
        // no cinematic. Between 0.001 and 0.999 both the world pass and the space passes are
        // added, so the scenes cross-fade.
        float time = getTime(access);
        float heroProgress = cinematicProgress(access.getPartialTick());
        float heroActive = CutsceneManager.getProgressFor(cinematic);
        boolean heroIntro = !Float.isNaN(heroProgress) && heroActive > 0.001f;
        float heroWeight = heroIntro ? GungnirSpaceRenderer.spaceWeight(heroProgress) * heroActive : 0.0f;

        if (heroWeight < 0.999f) {
            addWorldPass(access, passes, time);
        }
        if (heroWeight > 0.001f) {
            // The seed is copied to a local so the uniform lambda captures a stable value.
            float seed = seedFraction;
            passes.add(new EffectPass("gungnir_space", uniforms -> {
                GungnirSpaceRenderer.TEXTURES.forEach(uniforms::setSampler);
                GungnirSpaceRenderer.writeSpaceUniforms(heroProgress, heroWeight, seed, uniformWriter(uniforms));
            }));
            // The mech pass is only added on top of the space pass, when the renderer says it is
            // visible at this progress.
            if (GungnirSpaceRenderer.showsMech(heroProgress)) {
                passes.add(new EffectPass("gungnir_mech",
                    uniforms -> GungnirSpaceRenderer.writeMechUniforms(heroProgress, seed, uniformWriter(uniforms))));
            }
        }
    }

    /** Routes a float array to the uniform setter matching its length. */
    private static BiConsumer<String, float[]> uniformWriter(UniformSink sink) {
        // Lengths 1 to 4 use the scalar and vector setters. Any other length, including 0 or more
        // than 4, goes to setArray.
        return (name, values) -> {
            switch (values.length) {
                case 1:
                    sink.setFloat(name, values[0]);
                    break;
                case 2:
                    sink.set(name, values[0], values[1]);
                    break;
                case 3:
                    sink.set(name, values[0], values[1], values[2]);
                    break;
                case 4:
                    sink.set(name, values[0], values[1], values[2], values[3]);
                    break;
                default:
                    sink.setArray(name, values);
                    break;
            }
        };
    }

    private void addWorldPass(ClientAccess access, List<EffectPass> passes, float time) {
        // Draws only for time from 8 to 1222 inclusive. All values are computed here, so the
        // lambda just copies fixed numbers into uniforms.
        if (!(time < 8f) && !(time > 1222f)) {
            class_638 world = access.getClient().field_1687;
            float chargeGlow = envelope(time, 9f, 10.5f, 300f, 318f);
            // preStrike ramps 0 → 1 over ticks 300..322; for example, tick 311 gives 0.5.
            float preStrike = time >= 300f && time < 322f ? (time - 300f) / 22f : 0f;
            // Seconds since the strike, or −1 before it, so the shader can tell "not struck yet"
            // from "just struck".
            float strikeSeconds = time >= 322f ? (time - 322f) / 20f : -1f;
            float blastFront = (float) falloffAt(time);
            float craterGlow = envelope(time, 323f, 328f, 522f, 642f);
            float ringGlow = envelope(time, 9f, 21f, 292f, 300f);
            float height = (float) heightProfile(time);
            // shockDecay eases in over 3 ticks after the strike, then decays with a 700-tick time
            // constant. flashDecay below eases in over 4 ticks and decays over 160.
            float shockDecay = time < 322f ? 0f : (float) Math.exp(-(time - 322f) / 700.0) * smoothstep((time - 322f) / 3f);
            float craterFade = time < 325f ? 0f : envelope(time, 325f, 352f, 1142f, 1222f);
            float flashDecay = time < 322f ? 0f : smoothstep((time - 322f) / 4f) * (float) Math.exp(-(time - 322f) / 160.0);
            float smokeFade = envelope(time, 324f, 342f, 822f, 1122f);
            float holeFade = time < 322f ? 0f : envelope(time, 322f, 322.5f, 1142f, 1222f);
            float fireFade = time < 322f ? 0f : envelope(time, 322f, 322.5f, 392f, 432f);
            float burstFade = time < 322f ? 0f : envelope(time, 322.4f, 323.6f, 338f, 352f);
            class_243 relTarget = access.toCameraRelative(target);
            double cameraY = access.getCameraPos().field_1351;
            // Vertical offsets are taken relative to the camera. With no world loaded they fall
            // back to 320 for the top and −64 for the bottom.
            float ceilingOffset = (float) ((world == null ? 320 : world.method_31600() - 1) - cameraY);
            int minY = world == null ? -64 : world.method_31607();
            float floorOffset = (float) (GungnirSpell.floorHeight(minY, target.field_1351) - cameraY);
            float bottomOffset = (float) (minY + 2 - cameraY);
            float seconds = time / 20f;
            float seed = seedFraction;
            passes.add(new EffectPass("gungnir_world", uniforms -> {
                uniforms.setVec3("Target", relTarget);
                // Each uniform packs four floats; the order here must match the gungnir_world
                // shader's reading of P0..P5.
                uniforms.set("P0", seconds, seed, chargeGlow, preStrike);
                uniforms.set("P1", strikeSeconds, blastFront, radius, craterGlow);
                uniforms.set("P2", ringGlow, height, (float) relTarget.field_1351, shockDecay);
                uniforms.set("P3", craterFade, flashDecay, floorOffset, smokeFade);
                uniforms.set("P4", ceilingOffset, bottomOffset, (float) getInnerRadius(), 1.0f);
                uniforms.set("P5", holeFade, fireFade, burstFade, (float) scale);
            }));
            return;
        }
    }

    /** Countdown height curve: a linear rise plus a cubic term, held after 261 ticks. */
    static double heightProfile(double time) {
        // Before tick 29 the curve is 0.
        if (time < 29.0) {
            return 0.0;
        }
        double span = 13.05;
        // At time 290 or later, seconds = 13.05 and ratio = 1, so the height is 0.6 × 13.05 + 3.4
        // × 13.05/3 ≈ 22.62. At time 159, seconds = 6.5 and the result is about 5.73.
        double seconds = Math.min(time - 29.0, 261.0) / 20.0;
        double ratio = seconds / span;
        return 0.6 * seconds + 3.4 * span * ratio * ratio * ratio / 3.0;
    }

    static float smoothstep(float value) {
        // The input is clamped to 0..1 and eased as 3t² − 2t³; 0.5 maps to 0.5 and the ends stay
        // at 0 and 1.
        float t = class_3532.method_15363(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    @Override
    public void applyPostEffects(ClientAccess access, PostParams post) {
        float time = getTime(access);
        float heroProgress = cinematicProgress(access.getPartialTick());
        float heroActive = CutsceneManager.getProgressFor(cinematic);
        // Cinematic effects are applied first. Once the space scene weight passes 0.5, the
        // world-based effects below are skipped.
        boolean heroIntro = !Float.isNaN(heroProgress) && heroActive > 0.001f;
        if (heroIntro) {
            applyHeroPostEffects(post, heroProgress, heroActive);
        }
        if (heroIntro && GungnirSpaceRenderer.spaceWeight(heroProgress) > 0.5f) {
            return;
        }
        // Distance from the camera to its pulled-in point. strength = clamp(1 − d/1200, 0.2, 1):
        // 600 blocks gives 0.5, and in the cinematic it is 1.
        double distance = access.getCameraPos().method_1022(pullTowards(access.getCameraPos()));
        float strength = heroIntro ? 1.0f : (float) class_3532.method_15350(1.0 - distance / 1200.0, 0.2, 1.0);
        if (time > 300f && time < 322f) {
            // Equivalent to smoothstep((time − 300)/22): ramp is 0.5 at tick 311. Bloom and
            // aberration use its square and cube, so they come in later than the tint.
            float ramp = smoothstep((time - 322f + 22f) / 22f);
            post.addTint(0x0A0200, ramp * 0.55f * strength);
            post.bloom = Math.max(post.bloom, ramp * ramp * 0.35f * strength);
            post.aberration = Math.max(post.aberration, ramp * ramp * ramp * 0.25f * strength);
        }
        float strikeSeconds = (time - 322f) / 20f;
        if (strikeSeconds >= 0f && strikeSeconds < 6f) {
            // Sequence A starts 0.05 s after the strike. Here it lasts 14 steps.
            float seqTime = strikeSeconds - 0.05f;
            if (seqTime >= 0f && seqTime < ARC_SEQUENCE_A.length * STEP_SECONDS) {
                applyStepSequence(post, seqTime, target.method_1031(0.0, 10.0, 0.0), strength, STEP_SECONDS, ARC_SEQUENCE_A);
                // Even steps flash aberration, odd steps bloom, each decaying within its step. At
                // seqTime 0.2, step = 2 with fraction 0.4, giving aberration 0.6 × 0.9 × strength.
                int step = (int) (seqTime / STEP_SECONDS);
                float stepFraction = seqTime / STEP_SECONDS - step;
                // The step rate is capped at 12, or set to 12 if nothing set it yet (0 or less).
                post.stepRate = post.stepRate > 0f ? Math.min(post.stepRate, 12f) : 12f;
                if (step % 2 == 0) {
                    post.aberration = Math.max(post.aberration, (1f - stepFraction) * 0.9f * strength);
                } else {
                    post.bloom = Math.max(post.bloom, (1f - stepFraction) * 1.4f * strength);
                }
            }
            post.aberration = Math.max(post.aberration, envelope(strikeSeconds, 0f, 0.02f, 0.4f, 1.4f) * 0.7f * strength);
            post.bloom = Math.max(post.bloom, envelope(strikeSeconds, 0f, 0.02f, 0.5f, 2.0f) * 1.0f * strength);
            post.blur = Math.max(post.blur, 1.2f * envelope(strikeSeconds, 0f, 0.1f, 2.0f, 5.0f));
            post.lensScale = Math.max(post.lensScale, 1.0f + 1.2f * envelope(strikeSeconds, 0f, 0.1f, 1.0f, 3.0f));
            // Rumble only fills the gap after sequence A and before the boom; once impactTick is
            // set it stops.
            if (impactTick < 0 && strikeSeconds > ARC_SEQUENCE_A.length * STEP_SECONDS) {
                applyRumble(post, envelope(strikeSeconds, 0.9f, 1.1f, 6.0f, 6.0f) * 0.6f * strength, 0f);
            }
        }
        if (impactTick >= 0) {
            // Impact effects are timed from the recorded boom tick, for 8 seconds.
            float impactSeconds = (time - impactTick) / 20f;
            if (impactSeconds >= 0f && impactSeconds < 8f) {
                float impactStrength = heroIntro ? 1.0f : strength;
                // Sequence B alternates strong (1.0) and weak (0.3) aberration by step parity.
                if (impactSeconds < ARC_SEQUENCE_B.length * STEP_SECONDS) {
                    applyStepSequence(post, impactSeconds, target.method_1031(0.0, 10.0, 0.0), impactStrength, STEP_SECONDS, ARC_SEQUENCE_B);
                    post.stepRate = post.stepRate > 0f ? Math.min(post.stepRate, 12f) : 12f;
                    post.aberration = Math.max(post.aberration,
                        (int) (impactSeconds / STEP_SECONDS) % 2 == 0 ? 1.0f * impactStrength : 0.3f * impactStrength);
                }
                post.exposure = Math.max(post.exposure, envelope(impactSeconds, 0f, 0.02f, 0.8f, 3.5f) * 2.4f * impactStrength);
                post.bloom = Math.max(post.bloom, envelope(impactSeconds, 0f, 0.02f, 0.3f, 1.6f) * 1.3f * impactStrength);
                post.aberration = Math.max(post.aberration, envelope(impactSeconds, 0f, 0.02f, 0.2f, 0.9f) * 0.6f * impactStrength);
                // The dust tint and vignette share one envelope, keyed to 0.2, 1.0, 4.0 and 8.0
                // seconds after the boom.
                float dust = envelope(impactSeconds, 0.2f, 1.0f, 4.0f, 8.0f);
                post.addTint(0x2A1A10, dust * 0.45f * impactStrength);
                post.vignette = Math.max(post.vignette, 0.25f * dust * impactStrength);
            }
        }
        if (strikeSeconds >= 0f) {
            // A long blur, keyed to 0.5, 3, 20 and 40 seconds after the strike, applied whenever
            // the strike has happened.
            float settle = envelope(strikeSeconds, 0.5f, 3.0f, 20.0f, 40.0f);
            post.blur = Math.max(post.blur, 0.8f * settle);
        }
    }

    /** Post effects keyed to the cinematic timeline. */
    private void applyHeroPostEffects(PostParams post, float progress, float active) {
        // progress is cinematic elapsed time. Every setting here uses max, so it only raises
        // values and never lowers what other effects set.
        float spaceBlend = GungnirSpaceRenderer.spaceWeight(progress) * active;
        post.spaceBlend = Math.max(post.spaceBlend, spaceBlend);
        if (spaceBlend > 0.001f) {
            post.blur = Math.max(post.blur, 0.55f);
        }
        // Two matching bloom and flash pulses, peaking at progress 84 and 110.
        for (float peak : new float[]{84.0f, 110.0f}) {
            float pulse = envelope(progress, peak - 1.0f, peak, peak + 1.0f, peak + 5.0f);
            post.bloom = Math.max(post.bloom, pulse * 0.9f);
            post.addFlash(0xFFC9A0, pulse * 0.22f);
        }
        float glow = envelope(progress, 124.0f, 128.0f, 140.0f, 146.0f);
        post.bloom = Math.max(post.bloom, glow * 0.2f);
        float kick = envelope(progress, 141.0f, 145.0f, 146.0f, 147.0f);
        post.aberration = Math.max(post.aberration, kick * 0.5f);
        float sinceFlare = progress - 160.0f;
        // Flare at 160 decays over 12 units; the flash falls fastest (rate 1.2), bloom slowest
        // (0.4).
        if (sinceFlare >= 0.0f && sinceFlare < 12.0f) {
            post.exposure = Math.max(post.exposure, (float) Math.exp(-sinceFlare * 0.5f) * 0.9f);
            post.bloom = Math.max(post.bloom, (float) Math.exp(-sinceFlare * 0.4f) * 0.7f);
            post.addFlash(0xFFE6C8, (float) Math.exp(-sinceFlare * 1.2f) * 0.6f);
        }
        if (progress >= 168.0f && progress < 252.0f) {
            // build runs 0 → 1 over 168..252 and acts squared, so the growth is mostly at the end;
            // aberration pauses between 202 and 226.
            float build = (progress - 168.0f) / 84.0f;
            post.exposure = Math.max(post.exposure, 0.05f + 0.35f * build * build);
            post.bloom = Math.max(post.bloom, 0.1f + 0.6f * build * build);
            if (progress < 202.0f || progress >= 226.0f) {
                post.aberration = Math.max(post.aberration, 0.55f * build * build);
            }
            // Six pulses at the renderer's pulse ticks. Later pulses are stronger: exposure weight
            // 0.4 up to 0.9, flash up to 0.15.
            for (int i = 1; i < 7; i++) {
                float pulseTick = (float) GungnirSpaceRenderer.pulseTick(i);
                float pulse = envelope(progress, pulseTick - 0.5f, pulseTick, pulseTick + 0.5f, pulseTick + 3.0f);
                post.exposure = Math.max(post.exposure, pulse * (0.3f + 0.1f * i));
                post.bloom = Math.max(post.bloom, pulse * 0.8f);
                post.addFlash(0xFFD8B0, pulse * 0.15f * i / 6.0f);
            }
        }
        float sinceLaunch = progress - 252.0f;
        if (sinceLaunch >= 0.0f && sinceLaunch < 10.0f) {
            // The white flash holds 3.6 for the first unit after launch, then decays: one unit
            // later it is 3.6 × e^−1.4 ≈ 0.89.
            post.addFlash(0xFFFFFF, sinceLaunch < 1.0f ? 3.6f : 3.6f * (float) Math.exp(-(sinceLaunch - 1.0f) * 1.4f));
            post.exposure = Math.max(post.exposure, (float) Math.exp(-sinceLaunch * 0.45f) * 1.3f);
            post.bloom = Math.max(post.bloom, (float) Math.exp(-sinceLaunch * 0.35f) * 1.4f);
            post.aberration = Math.max(post.aberration, (float) Math.exp(-sinceLaunch * 0.5f) * 0.8f);
        }
        // A steady 0.3 aberration through flight, with three timed pulses on top.
        if (progress >= 256.0f && progress < 290.0f) {
            post.aberration = Math.max(post.aberration, 0.3f);
            float first = envelope(progress, 262.0f, 263.0f, 264.0f, 265.0f);
            post.bloom = Math.max(post.bloom, first * 0.9f);
            post.aberration = Math.max(post.aberration, first * 0.5f);
            float second = envelope(progress, 266.0f, 268.0f, 275.0f, 277.0f);
            post.exposure = Math.max(post.exposure, second * 0.4f);
            float third = envelope(progress, 284.0f, 285.0f, 285.5f, 287.0f);
            post.exposure = Math.max(post.exposure, third * 0.5f);
            post.bloom = Math.max(post.bloom, third * 0.6f);
        }
        if (progress >= 288.0f && progress < 300.0f) {
            // Equivalent to smoothstep((progress − 288)/6): full by 294 and held until 300.
            float ramp = smoothstep((progress - 290.0f + 2.0f) / 6.0f);
            post.exposure = Math.max(post.exposure, ramp * 0.8f);
            post.bloom = Math.max(post.bloom, ramp * 0.8f);
            post.addTint(0x4A1400, ramp * 0.4f);
            post.vignette = Math.max(post.vignette, ramp * 0.3f);
            post.blur = Math.max(post.blur, 0.9f * ramp);
        }
        // A last short white flash, keyed to 300, 300.2, 300.6 and 303.
        post.addFlash(0xFFFFFF, envelope(progress, 300.0f, 300.2f, 300.6f, 303.0f) * 1.4f);
    }

    /** Star scale over time from smoothstep-interpolated keys, faded in and out. */
    @Override
    ParticleSample getTransform(float partialTick) {
        float t = timeAt(partialTick);
        float[][] keys = {
            {0f, -0.35f}, {4f, -1.4f}, {9f, -1.4f}, {16f, -2.6f},
            {60f, -2.6f}, {80f, -1.3f}, {402f, -1.3f}, {432f, -0.35f}};
        // Times outside every key span (before 0 or from 432 on) fall back to the last key value.
        float ratio = keys[keys.length - 1][1];
        for (int i = 0; i < keys.length - 1; i++) {
            // Finds the span holding t and eases between its two values; at t = 70, u = 0.5 eases
            // to 0.5, giving a value halfway between −2.6 and −1.3, i.e. −1.95.
            if (t >= keys[i][0] && t < keys[i + 1][0]) {
                float u = (t - keys[i][0]) / (keys[i + 1][0] - keys[i][0]);
                ratio = class_3532.method_16439(smoothstep(u), keys[i][1], keys[i + 1][1]);
                break;
            }
        }
        return ParticleSample
                .atPosition(ratio, -0.12f, 0f)
                .withAlpha(envelope(t, 0f, 3f, 428f, 436f));
    }

    @Override
    boolean isOccluded(class_243 playerEye) {
        // True from TICK_IMPACT until the boom fires or tick 522, whichever comes first, and only
        // within 2000 blocks horizontally.
        return tick >= TICK_IMPACT && impactTick < 0 && tick < 522
                && Math.hypot(playerEye.field_1352 - target.field_1352,
            playerEye.field_1350 - target.field_1350) < 2000.0;
    }

    /** Countdown text for players near the strike, then a blinking warning right before it. */
    @Override
    public void renderHud(class_332 context, ClientAccess access) {
        float t = getTime(access);
        class_310 client = access.getClient();
        // The HUD is shown only from the mark to the strike.
        if (client.field_1724 == null || t < TICK_MARK || t >= TICK_STRIKE) {
            return;
        }
        class_243 p = client.field_1724.method_19538();
        double d = Math.hypot(p.field_1352 - target.field_1352, p.field_1350 - target.field_1350);
        // Players more than 150 blocks outside the radius, measured horizontally, get no HUD.
        if (d > radius + 150) {
            return;
        }
        class_327 font = client.field_1772;
        int margin = 0;
        int screenWidth = ScreenScale.scaledWidth(context);
        if (t >= TICK_IMPACT) {
            // From TICK_IMPACT on only the warning shows; (int) (t/2) % 2 flips every two ticks
            // between alpha 0xFF and 0x78.
            boolean blink = (int) (t / 2.0f) % 2 == 0;
            StarHud.drawBracketedText(context, font, "BRACE", screenWidth / 2, 26 + margin,
                (blink ? 0xFF : 0x78) << 24 | 0xFF5A1F, 1.5f);
            return;
        }
        // Alpha follows the fractional part of the height curve, between 0.55 and 1. A height of
        // 5.73 has fraction 0.73 and gives about 0.67 × 255.
        int alpha = (int) (0xFF * (0.55f + 0.45f * (1.0f - (float) heightProfile(t) % 1.0f)));
        String title = d < radius
            ? "INSIDE THE STRIKE ZONE" : "KINETIC STRIKE INBOUND";
        // Remaining real seconds, divided by the effect's speed and never negative: at t = 122 and
        // speed 1 this is 10.00, and "%05.2f" pads 9.5 as "T-09.50".
        String timer = String.format(Locale.ROOT, "T-%05.2f",
            Float.valueOf(Math.max(0f, (TICK_STRIKE - t) / 20.0f / speed)));
        StarHud.drawBracketedText(context, font, title,
                screenWidth / 2, 26 + margin, alpha << 24 | 0xFF5A1F, 1.5f);
        StarHud.drawTextCentered(context, font, timer,
            screenWidth / 2, 44 + margin, -1, 1.25f);
    }

    public void renderOverlay(class_332 context, ClientAccess access) {
        float heroProgress = cinematicProgress(access.getPartialTick());
        // The overlay is drawn only while the cinematic reports an elapsed time.
        if (Float.isNaN(heroProgress)) {
            return;
        }
        GungnirOverlay.render(context, access, this, heroProgress,
            CutsceneManager.getProgressFor(cinematic));
    }

    /**
     * −1 until the boom has played, then the effect tick at which it played.
     */
    int getImpactTick() {
        return impactTick;
    }

}
