/*
 * Runs the client-side show for one shooting-star strike over a fixed 1386-tick life. spawn builds
 * the effect and registers it with EffectManager, then starts either a cinematic track for the
 * caster or a ShootingStarHud for other players. onTick takes the integer tick, fires sounds at
 * fixed ticks and emits particles. collectRenderables, applyRenderState, renderOverlay and
 * renderHud read the fractional time each frame and turn it into shader uniforms, screen
 * post-effects and HUD text. Sounds share the activeSounds list and the lastSound crossfade chain,
 * which stopSounds resets. Positions are built around worldDestination and radius, usually clamped
 * by projectToRing or sampleSurface.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.cinematic.PoseSource;
import cyou.rimuru.shootingstardemo.client.cinematic.ShootingStarCinematic;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.FlashState;
import cyou.rimuru.shootingstardemo.client.render.TextureLoader;
import cyou.rimuru.shootingstardemo.client.render.UniformSetter;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import cyou.rimuru.shootingstardemo.star.ShootingStarSpell;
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

/**
 * The shooting star's local presentation effect.
 *
 * <p>The cinematic framework supplies the camera, pose and HUD for the caster.
 * What remains here is specific to the strike zone: the visible beam, the
 * landing ring sized with {@code ShootingStarSpell.falloff(t, radius)}, and
 * particles placed on the real map surface around the ring.</p>
 *
 * <h3>Visual timeline</h3>
 * <ul>
 * <li><b>0-8 ticks:</b> arming sounds; the beam is not drawn yet.</li>
 * <li><b>9 ticks:</b> the lock sound plays and sparks rise from the target.</li>
 * <li><b>352-486 ticks:</b> impact; particles burst from the spreading ring.</li>
 * <li><b>462 ticks:</b> the collapse sound starts.</li>
 * <li><b>486+ ticks:</b> ash drifts just outside the ring and thins out.</li>
 * </ul>
 */
public final class StarStrikeEffect extends TimedEffect {

    // region private constants
    private static final int STAR_COLOR = 0xFF3348;
    /**
     * Slot names looked up in SkyMath.LAYER_TEXTURES and bound one by one as string uniforms by
     * the star_gun pass.
     */
    private static final String[] BEAM_TEXTURE_NAMES = {"MilkyTop"};
    // endregion

    // region package-private constants
    static final int SPAWN_DELAY_TICK = 5;
    /**
     * Tick at which the second arming loop, STAR_RG_PRESS, crossfades over the first. It is also
     * the base of the vaporizeIntensity edges in addBeamRenderer (ticks 15 and 39).
     */
    static final int WARNING_TICK = 7;
    /**
     * Lock: sparks rise from the impact point.
     */
    static final int CHARGE_START_TICK = 9;
    /**
     * The ascent, gun and fire loops are keyed to this tick: 314 - 270 = 44, 314 - 76 = 238, and
     * 314 itself. Each plays only if the cinematic dominates on that exact tick.
     */
    static final int FLASH_TICK = 314;
    /**
     * Impact.
     */
    static final int IMPACT_TICK = 352;
    /**
     * The collapse sound starts here.
     */
    static final int BEAM_TICK = 462;
    /**
     * Ash phase begins.
     */
    static final int AFTERMATH_TICK = 486;
    /**
     * The countdown sound plays on this tick for viewers without the cinematic. heightCurve starts
     * rising at the same tick through its own literal 29.
     */
    static final int RISE_START_TICK = 29;
    static final int FINAL_BEAM_TICK = 462;
    // endregion

    // region fields
    private final PoseSource timeline = super.getCamera();
    /**
     * The strike zone's radius, taken from the star's power range at this cast's scale.
     */
    public final float radius;
    /**
     * Whether the local player cast this star (which decides who gets the cinematic).
     */
    public final boolean isLocalStar;
    /**
     * Sounds this effect stops itself.
     */
    private final List<class_1113> activeSounds = new ArrayList<>();
    /**
     * The most recently started crossfading loop; the next loop fades it out.
     */
    private FadingSoundInstance lastSound;
    // endregion

    private static final int LOOP_FADE_TICKS = 3;
    /**
     * Set to true the first tick the cinematic dominates and never cleared. This lets onTick
     * notice when the cinematic stops dominating and cut the tracked sounds.
     */
    private boolean wasCinematicActive;

    /**
     * Runs before registration. The packet's scale is clamped into the model's power range, so an
     * out-of-range scale gives the nearest bound as radius. isLocalStar is false whenever
     * client.field_1724 is null.
     */
    StarStrikeEffect(SpellEffectPacket data) {
        super(data);
        // Sample the circle radius via the spell content model.
        this.radius = ShootingStarModel.THE_SHOOTING_STAR.getPowerRange().clamp(data.getScale());
        class_310 client = class_310.method_1551();
        this.isLocalStar = client.field_1724 != null && client.field_1724.method_5628() == data.getSourceId();
    }

    // region static methods
    /**
     * Creates and registers the effect, then starts the cinematic for the caster
     * or the camera timeline for everyone else.
     */
    public static void spawn(ShootingStarModel spell, SpellEffectPacket data) {
        var effect = new StarStrikeEffect(data);
        // Reads effect.speed, which the constructor has already set, so the stretch must happen
        // after the effect is built.
        SoundStretcher.stretchSounds(
                "star_",
                effect.speed);
        EffectManager.addEffect(effect);
        // When the caster's client has CinematicController.shouldPlay() false, neither branch
        // runs, so that caster gets no cinematic and no ShootingStarHud from here.
        if (effect.isLocalStar && CinematicController.shouldPlay()) {
            // The track is built on this effect's own timeline and given the same speed. Because
            // of that, the CinematicController queries made later with timeline read this cast's
            // progress.
            CinematicController.startTrack(
                    ShootingStarCinematic
                            .buildShootingStar(effect.getCamera(), effect)
                            .setSpeed(effect.speed));
        } else if (!effect.isLocalStar) {
            // Non-casters get the HUD aimed at the packet's target, with the flag set to false.
            ShootingStarHud.spawn(spell, false, effect.getTarget());
        }
    }
    // endregion

    @Override
    protected int getLifetime() {
        // Total life in ticks. addBeamRenderer uses the same 1386 as its cutoff and as the end of
        // legacyFade. Ash spawning stops 100 ticks earlier, at 1286.
        return 1386;
    }

    /**
     * Returns the PoseSource taken from super.getCamera() when the field was initialised. Every
     * caller, including CinematicController, therefore sees the same object.
     */
    @Override
    public PoseSource getCamera() {
        return timeline;
    }

    /**
     * Particles spread across the ring up to {@code radius} from the center, so the
     * render distance is extended to cover them.
     */
    @Override
    public double getMaxDistance() {
        // Example: with radius 64 the effect stays in range up to at least 464 blocks, even if the
        // base distance is smaller.
        return Math.max(super.getMaxDistance(), radius + 400.0);
    }

    /**
     * Clamps a position into the strike zone: horizontally within {@code radius} of
     * the target, vertically between 0 and 80 blocks above it.
     */
    class_243 projectToRing(class_243 pos) {
        // Only the horizontal offset from the target is clamped; height is handled separately.
        // Example: target (0, 70, 0), radius 50, pos (100, 200, 0). The offset length 100 is
        // scaled by 50/100, giving (50, 70, 0); the height 130 above target is capped to 80, so
        // the result is (50, 150, 0). A position below the target gets no lift. A position within
        // 0.001 horizontally returns the target itself, dropping any height.
        class_243 offset = new class_243(pos.field_1352 - worldDestination.field_1352, 0.0, pos.field_1350 - worldDestination.field_1350);
        double length = offset.method_1033();
        if (length < 0.001)
            return worldDestination;
        return worldDestination.method_1019(offset.method_1021(Math.min(length, radius) / length))
                .method_1031(0.0, Math.min(Math.max(pos.field_1351 - worldDestination.field_1351, 0.0), 80.0), 0.0);
    }

    /**
     * Whether the cinematic currently dominates (caster fade above one half).
     */
    boolean isCinematicActive() {
        // Uses a 0.5 threshold, while the render methods treat any fade above 0.001 as active.
        // onTick therefore switches sound modes later than the visuals switch.
        return CinematicController
                .getCasterFade(timeline) > 0.5f;
    }

    /**
     * Returns the cinematic phase, or NaN when no cinematic is running.
     */
    float getCinematicProgress(float tickDelta) {
        return CinematicController.getCasterProgress(timeline,
                tickDelta);
    }

    /**
     * Builds the sound in one of two modes. In cinematic mode it uses attenuation field_5478, zero
     * coordinates and the last flag set, caps volume at 1, and records the sound in activeSounds
     * so stopSounds can cut it. In world mode it places the sound at pos with field_5476,
     * multiplies volume by 16 (1.0 becomes 16.0), and does not track it, so it keeps playing after
     * stopSounds.
     */
    private class_1113 playSoundAt(class_3414 sound, class_243 pos, float volume,
            boolean cinematic) {
        BeamSound soundInstance;
        if (cinematic) {
            soundInstance = new BeamSound(
                    this.speed,
                    sound.comp_3319(),
                    class_3419.field_15248,
                    Math.min(1.0f, volume),
                    1.0f,
                    class_1113.method_43221(),
                    false,
                    0,
                    class_1113.class_1114.field_5478,
                    0.0,
                    0.0,
                    0.0,
                    true);
            activeSounds.add(soundInstance);

        } else {
            soundInstance = new BeamSound(
                    this.speed,
                    sound.comp_3319(),
                    class_3419.field_15248,
                    volume * 16.0f,
                    1.0f,
                    class_1113.method_43221(),
                    false,
                    0,
                    class_1113.class_1114.field_5476,
                    pos.field_1352,
                    pos.field_1351,
                    pos.field_1350,
                    false);
        }
        class_310.method_1551().method_1483().method_4873(soundInstance);
        return soundInstance;
    }

    /**
     * A loop is tracked only in cinematic mode. World-placed loops still join the lastSound
     * crossfade chain but are outside stopSounds' reach.
     */
    private void playLoop(class_3414 sound, class_243 pos, boolean cinematic) {
        playSound(sound, pos, cinematic, cinematic);
    }

    private void playSound(class_3414 sound, class_243 pos, boolean cinematic,
            boolean addToActiveSounds) {
        // The new sound gets LOOP_FADE_TICKS (3) as its fade length only when the previous loop
        // exists, method_4793 is false and the sound manager still reports it through method_4877.
        // Otherwise the new sound gets 0.
        boolean hasLastSound = lastSound != null && !lastSound.method_4793()
                && class_310.method_1551().method_1483().method_4877(lastSound);
        FadingSoundInstance nowSound = cinematic
                ? new FadingSoundInstance(
                        speed,
                        sound.comp_3319(),
                        1.0f,
                        hasLastSound ? LOOP_FADE_TICKS : 0,
                        class_1113.class_1114.field_5478,
                        0.0,
                        0.0,
                        0.0,
                        true)
                : new FadingSoundInstance(
                        speed,
                        sound.comp_3319(),
                        1.0f,
                        hasLastSound ? LOOP_FADE_TICKS : 0,
                        class_1113.class_1114.field_5476,
                        pos.field_1352,
                        pos.field_1351,
                        pos.field_1350,
                        false);
        // The previous loop is told to fade out even when hasLastSound was false, for example
        // after it has already finished.
        if (lastSound != null) {
            lastSound.fadeOut(LOOP_FADE_TICKS); // આગલો લૂપ 3 ટિક્સમાં ઝાંખો
        }

        if (addToActiveSounds) {
            activeSounds.add(nowSound);
        }

        class_310.method_1551().method_1483().method_4873(nowSound);
        // Recorded so that the next playSound call fades this instance out.
        lastSound = nowSound;
    }

    /**
     * Stops every sound this effect keeps track of.
     */
    private void stopSounds() {
        // lastSound is dropped only when it is about to be stopped here. An untracked world loop
        // stays as lastSound and is still faded by the next loop.
        if (lastSound != null && activeSounds.contains(lastSound)) {
            lastSound = null;
        }
        for (class_1113 sound : activeSounds) {
            class_310.method_1551().method_1483().method_4870(sound);
        }
        activeSounds.clear();
    }

    // region protected methods
    @Override
    protected void onEnd() {
        // Only tracked sounds are stopped. World-placed sounds and those played with
        // addToActiveSounds false run on.
        stopSounds();
    }
    // endregion

    /**
     * Ground height at (x, z), falling back to the target's height where there is none.
     */
    private class_243 sampleSurface(class_638 world, double x, double z) {
        // Reads heightmap type field_13203 at the floored block column, so x = -0.5 samples column
        // -1. A result at or below the world's bottom (method_31607) counts as no surface, and the
        // target's height is used instead.
        int surfaceY = world.method_8624(class_2902.class_2903.field_13203,
                class_3532.method_15357(x), class_3532.method_15357(z));
        return new class_243(x, surfaceY <= world.method_31607() ? worldDestination.field_1351 : surfaceY, z);
    }

    @Override
    protected void onTick(class_310 client, class_638 world,
            int tick) {
        // The sound mode is fixed per call from this tick's dominance. A loop started in one mode
        // keeps that mode when the cinematic changes later.
        boolean cinematicActive = isCinematicActive();
        wasCinematicActive |= cinematicActive;
        // Before impact, once the cinematic has dominated and then stops, the tracked
        // non-positional sounds are cut. At IMPACT_TICK and later this path is skipped, because
        // impact calls stopSounds itself.
        if (wasCinematicActive && !cinematicActive && !activeSounds.isEmpty() && tick < IMPACT_TICK) {
            stopSounds();
        }

        class_243 anchor = anchorPos(world);
        // The camera clamped into the zone. A distant viewer's sounds and glows come from the
        // nearest rim point, not from the center.
        class_243 ringCamera = projectToRing(EffectManager.getCameraPos());
        // Preload the sky layer textures on the first tick.
        if (tick == 0) {

            // Only the caster's client preloads the layer textures that the star_space and
            // star_gun passes bind.
            if (isLocalStar) {
                SkyMath.LAYER_TEXTURES.values().forEach(TextureLoader::preload);
            }

            playLoop(ModSounds.STAR_RG_ARM, anchor, cinematicActive);
        }
        if (tick == WARNING_TICK) {
            playLoop(ModSounds.STAR_RG_PRESS, anchor, cinematicActive);
        }
        if (tick == CHARGE_START_TICK) {
            // With the cinematic the lock loop sits at the target. Without it, the loop sits at
            // the zone point nearest the camera.
            playLoop(ModSounds.STAR_LOCK, cinematicActive ? worldDestination : ringCamera,
                    cinematicActive);
            // 40 sparks on the lock tick. Every index divisible by 3 takes the alternate color,
            // which is 14 of the 40.
            for (int i = 0; i < 40; i++) {
                addParticle(
                        world,
                        newParticleSpec(i % 3 == 0 ? 0xFFD0D6 : STAR_COLOR, 1.0f),
                        worldDestination.method_1031(0.0, 0.2, 0.0),
                        scaledRandom(0.25),
                        0.1 + random.method_43058() * 0.4,
                        scaledRandom(0.25));
            }
        }

        // --- Shine and launch ---------------------------------------------
        // Without the cinematic, a local countdown sound plays instead.
        if (tick == RISE_START_TICK && !cinematicActive) {
            // Plays once in world mode at ringCamera, so its volume becomes 16 and it is never
            // tracked.
            playSoundAt(ModSounds.STAR_COUNTDOWN, ringCamera, 1.0f, false);
        }
        if (cinematicActive) {
            // Ticks 44, 238 and 314. Each new loop crossfades out whatever loop came before it.
            if (tick == FLASH_TICK - 270) {
                playLoop(ModSounds.STAR_ASCENT, worldDestination, true);

            }
            if (tick == FLASH_TICK - 76) {
                playLoop(ModSounds.STAR_GUN, worldDestination, true);
            }
            if (tick == FLASH_TICK) {
                playLoop(ModSounds.STAR_FIRE, worldDestination, true);

            }

        }

        // --- Ray phase ------------------------------------------------------
        if (tick >= CHARGE_START_TICK && tick < IMPACT_TICK) {
            // Sparks rising from the lock point the whole time.
            for (int i = 0; i < 3; i++) {
                // From tick 9 through 351, three sparks per tick rise from near the target. Index
                // 0 gets the lighter color, and each size falls between 0.6 and 1.1.
                addParticle(
                        world,
                        newParticleSpec(
                                i == 0 ? 0xFFE0E4 : STAR_COLOR,
                                0.6f + random.method_43057() * 0.5f),
                        worldDestination.method_1031(
                                scaledRandom(0.2),
                                0.1,
                                scaledRandom(0.2)),
                        scaledRandom(0.08),
                        0.05 + random.method_43058() * 0.2,
                        scaledRandom(0.08));
            }

            // In the last 40 ticks before impact, a growing glow builds over the zone.
            if (tick > 312) {
                // Ticks 313 to 351 give intensity (tick - 312) / 40, so 0.025 up to 0.975. The
                // spark count 30·intensity² is 0 at 313, 7 at 332 and 28 at 351.
                float intensity = (tick - IMPACT_TICK + 40) / 40f;
                int sparkCount = (int) (30.0f * intensity * intensity);
                for (int i = 0; i < sparkCount; i++) {
                    double theta = random.method_43058() * Math.PI * 2;
                    // The square root of a uniform random value spreads the points evenly over the
                    // disc's area instead of bunching them at the center.
                    double distance = Math.sqrt(random.method_43058()) * radius;
                    class_243 spotPosition = sampleSurface(
                            world,
                            worldDestination.field_1352 + Math.cos(theta) * distance,
                            worldDestination.field_1350 + Math.sin(theta) * distance);
                    addParticle(
                            world,
                            newParticleSpec(STAR_COLOR, 1.2f),
                            spotPosition.method_1031(0.0, 0.5, 0.0),
                            0.0,
                            0.3 + random.method_43058() * 0.6,
                            0.0);
                }
                // Every fourth tick adds a glow of strength 0.05 + 0.15·intensity², which is about
                // 0.19 at tick 351.
                if (tick % 4 == 0) {
                    EffectManager.addGlow(ringCamera, 0.05f + 0.15f * intensity * intensity, 400.0);
                }
            }
        }

        // --- Impact and vaporization --------------------------------------
        if (tick == IMPACT_TICK) {
            // Cuts the tracked loops before the impact sounds start. In cinematic mode this also
            // clears lastSound, so STAR_BEAM then starts without a fade. A world-mode lastSound
            // survives and is crossfaded.
            stopSounds();
            playSoundAt(ModSounds.STAR_IMPACT, ringCamera, 1.0f, cinematicActive);
            playLoop(ModSounds.STAR_BEAM, ringCamera, cinematicActive);
            // A single strong glow (strength 1.0, range 700) marks the impact.
            EffectManager.addGlow(ringCamera, 1.0f, 700.0);
        }
        if (tick >= IMPACT_TICK && tick < AFTERMATH_TICK) {
            // Runs on ticks 352 to 485, the same window in which the ring's edge spreads.
            spawnParticles(world, tick);
        }
        // --- Cinematic vaporization bridge -------------------------------
        if (tick == BEAM_TICK) {
            // Collapse (tick 462) and after (tick 490) use addToActiveSounds false, so even in
            // cinematic mode neither stopSounds nor onEnd cuts them. Each still crossfades the
            // previous loop.
            playSound(ModSounds.STAR_RG_COLLAPSE, ringCamera, cinematicActive, false);
        }
        if (tick == 490) {
            playSound(ModSounds.STAR_RG_AFTER, ringCamera, cinematicActive, false);
        }
        // --- Decay ----------------------------------------------------------
        if (tick >= AFTERMATH_TICK && tick < 1286) {
            // Ash rises just outside the ring and thins out over 800 ticks.
            float decay = 1.0f - (tick - AFTERMATH_TICK) / 800f;
            // decay falls from 1 at tick 486 to 0.00125 at tick 1285. The burst count
            // int(24·decay) + 1 is 25 at first, 13 at tick 886, and never below 1.
            int ashBurst = (int) (24 * decay) + 1;
            for (int i = 0; i < ashBurst; i++) {
                // Ash starts 1.5 blocks outside the ring on the sampled surface.
                double theta = random.method_43058() * Math.PI * 2;
                // Start immediately outside the destroyed interior.
                class_243 spot = sampleSurface(
                        world,
                        worldDestination.field_1352 + Math.cos(theta) * (radius + 1.5),
                        worldDestination.field_1350 + Math.sin(theta) * (radius + 1.5));
                // About 40% of the particles are embers, split evenly between two colors. Embers
                // are smaller (0.7 against 1.6) and rise at 0.08 to 0.28 instead of 0.15 to 0.30.
                boolean ember = random.method_43057() < 0.4f;
                // The spawn point is pulled 2 blocks back toward the center and sunk up to 20
                // blocks below the sampled surface.
                addParticle(
                        world,
                        newParticleSpec(
                                ember ? (random.method_43056() ? 0xFF8A2A : 0xFFB04A) : 0x9A9294,
                                ember ? 0.7f : 1.6f),
                        spot.method_1031(
                                -Math.cos(theta) * 2.0,
                                -random.method_43058() * 20.0,
                                -Math.sin(theta) * 2.0),
                        scaledRandom(0.03),
                        ember ? (0.08 + random.method_43058() * 0.2)
                                : (0.15 + random.method_43058() * 0.15),
                        scaledRandom(0.03));
            }
        }
    }

    /**
     * Impact particles on the ring's spreading edge: a large burst on the impact
     * tick and a steady stream afterwards, plus an outward debris wave just outside
     * the ring on the impact tick.
     */
    private void spawnParticles(class_638 world, int tick) {
        // Current radius of the spreading edge.
        double falloffRadius = ShootingStarSpell.falloff(tick, radius);

        // 500 particles on the impact tick, 50 per tick afterwards.
        int sinceImpact = tick - IMPACT_TICK;
        // The impact tick gives 500 iterations and each later tick gives 50. Each iteration adds
        // one glow particle and possibly one block particle.
        int burst = sinceImpact == 0 ? 500 : 50;
        for (int i = 0; i < burst; i++) {
            double theta = random.method_43058() * Math.PI * 2;
            // Scatter slightly around the edge.
            double shardRadius = falloffRadius * (0.97 + random.method_43058() * 0.06);
            class_243 spot = sampleSurface(
                    world,
                    worldDestination.field_1352 + Math.cos(theta) * shardRadius,
                    worldDestination.field_1350 + Math.sin(theta) * shardRadius);
            // Block debris from the ground under the spot.
            class_2680 debris = world.method_8320(
                    class_2338.method_49637(spot.field_1352, spot.field_1351 - 0.5, spot.field_1350));
            // The block state half a block under the spot supplies the debris texture. A debris
            // particle is added only on even indices and only when method_26215 is false, so at
            // most half the iterations add one. It flies inward and upward.
            if (!debris.method_26215() && i % 2 == 0) {
                addParticle(
                        world,
                        new class_2388(
                                class_2398.field_11217,
                                debris),
                        spot.method_1031(0.0, 0.3, 0.0),
                        -Math.cos(theta) * 0.3,
                        0.6 + random.method_43058() * 1.4,
                        -Math.sin(theta) * 0.3);
            }
            // Every iteration adds a glow particle up to 12 blocks above the surface, drifting
            // outward. About 30% of them take the lighter color.
            addParticle(
                    world,
                    newParticleSpec(
                            random.method_43057() < 0.3f ? 0xFFD6DC : STAR_COLOR,
                            1.4f + random.method_43057()),
                    spot.method_1031(0.0, random.method_43058() * 12.0, 0.0),
                    Math.cos(theta) * 0.2,
                    0.4 + random.method_43058() * 0.8,
                    Math.sin(theta) * 0.2);
        }
        // On the impact tick only, 400 particles are placed between radius and radius + 12 and
        // thrown outward at horizontal speed 1.6.
        if (sinceImpact == 0) {
            for (int i = 0; i < 400; i++) {
                double theta = random.method_43058() * Math.PI * 2;
                double distance = radius + random.method_43058() * 12.0;
                class_243 debrisSpot = sampleSurface(
                        world,
                        worldDestination.field_1352 + Math.cos(theta) * distance,
                        worldDestination.field_1350 + Math.sin(theta) * distance);
                addParticle(
                        world,
                        newParticleSpec(0xB8A8A4, 2.4f),
                        debrisSpot.method_1031(0.0, 1.0, 0.0),
                        Math.cos(theta) * 1.6,
                        0.2 + random.method_43058() * 0.3,
                        Math.sin(theta) * 1.6);
            }
        }

        // Periodic glow at the camera's position in the zone.
        if (tick % 5 == 0) {
            // Every fifth tick adds a glow at the camera's clamped position, with strength 0.18
            // and range 500.
            EffectManager.addGlow(projectToRing(EffectManager.getCameraPos()), 0.18f, 500.0);
        }
    }

    /**
     * Chooses the passes each frame. Outside cruise, the beam pass is drawn while lightFade <
     * 0.999. In cruise, star_gun and star_rays replace it. Otherwise star_space is added once
     * lightFade > 0.001. Between those two thresholds both beam and star_space are emitted, so
     * they blend.
     */
    @Override
    public void collectRenderables(RenderContext c,
            List<EffectPass> out) {
        float tick = timeOf(c);
        float cinematicProgressPct = getCinematicProgress(c.tickDelta());
        float casterFade = CinematicController
                .getCasterFade(timeline);
        // Active only when the cinematic reports a progress value and casterFade is above 0.001.
        boolean cinematicActive = !Float.isNaN(cinematicProgressPct) && casterFade > 0.001f;
        float lightFade = cinematicActive
                ? SkyMath.lightFade(cinematicProgressPct) * casterFade
                : 0;
        boolean cruiseStage = cinematicActive
                && SkyMath.inCruiseRange(cinematicProgressPct);
        if (!cruiseStage && lightFade < 0.999f) {
            addBeamRenderer(c, out, tick);
        }
        if (cruiseStage) {
            // Binds the BEAM_TEXTURE_NAMES slots first, then lets SkyMath write the orbit-frame
            // uniforms through uniformWriter.
            out.add(new EffectPass("star_gun", uniforms -> {
                for (String textureSlot : BEAM_TEXTURE_NAMES) {
                    uniforms.setUniformString(
                            textureSlot,
                            SkyMath.LAYER_TEXTURES.get(textureSlot));
                }
                SkyMath.exportOrbitFrame(
                        cinematicProgressPct,
                        unitFraction,
                        uniformWriter(uniforms));
            }));
            out.add(new EffectPass("star_rays", uniforms -> {
                SkyMath.exportGunFrame(
                        cinematicProgressPct,
                        uniformWriter(uniforms));
            }));
        } else if (lightFade > 1e-3f) {
            out.add(new EffectPass(
                    "star_space",
                    uniforms -> {
                        // Unlike star_gun, this pass binds every entry in SkyMath.LAYER_TEXTURES.
                        SkyMath.LAYER_TEXTURES.forEach(
                                uniforms::setUniformString);
                        SkyMath.exportFrame(
                                cinematicProgressPct,
                                lightFade,
                                unitFraction,
                                uniformWriter(uniforms));
                    }));
        }
    }

    /**
     * Adapts SkyMath's name/array output to typed setters by array length. Lengths 1 to 4 use
     * setUniform1f through setUniform4f; any other length, including 0 or 5+, goes to
     * setUniformArray. A length-3 array becomes setUniform3f.
     */
    private static BiConsumer<String, float[]> uniformWriter(UniformSetter uniforms) {
        return (name, values) -> {
            switch (values.length) {
                case 1:
                    uniforms.setUniform1f(name, values[0]);
                    break;
                case 2:
                    uniforms.setUniform2f(name, values[0], values[1]);
                    break;
                case 3:
                    uniforms.setUniform3f(name, values[0], values[1], values[2]);
                    break;
                case 4:
                    uniforms.setUniform4f(name, values[0], values[1], values[2],
                            values[3]);
                    break;
                default:
                    uniforms.setUniformArray(name, values);
                    break;
            }
        };
    }

    /**
     * Skips ticks below 8 and above 1386. Every scalar is computed here once per frame and
     * captured by the lambda, which only writes them out.
     */
    private void addBeamRenderer(RenderContext c,
            List<EffectPass> out, float tick) {
        if (tick < 8.0f || tick > 1386)
            return;
        class_638 world = c.client().field_1687;
        // The arguments place the edges at 9, 10.5, 352 and 353.
        float lightRadius = smoothstepBand(tick, CHARGE_START_TICK, CHARGE_START_TICK + 1.5f, IMPACT_TICK, IMPACT_TICK + 1.0f);
        // Example: 0 at tick 308, 0.5 at tick 330, approaching 1 just before 352, then 0 from
        // impact on.
        float radiusLight = tick < IMPACT_TICK ? smoothstep((tick - 308f) / 44f) : 0f;
        // The edges fall at 15, 39, 351 and 353.
        float vaporizeIntensity = smoothstepBand(tick, WARNING_TICK + 8f, WARNING_TICK + 32f, IMPACT_TICK - 1f, IMPACT_TICK + 1f);
        // The edges fall at 352, 352.5, 485 and 487. Below it, elapsed is 1.0 at tick 372, and
        // fallingInProgress rises from 0 at tick 462 to 1 at 486.
        float vaporizeAway = smoothstepBand(tick, IMPACT_TICK, IMPACT_TICK + 0.5f, AFTERMATH_TICK - 1f, AFTERMATH_TICK + 1f);
        // Seconds since impact, or -1 before it.
        float elapsed = tick >= IMPACT_TICK ? (tick - IMPACT_TICK) / 20f : -1f;
        // Transition between falling and glowing.
        float fallingInProgress = class_3532.method_15363((tick - BEAM_TICK) / 24f, 0.0f, 1.0f);
        // Fade Time
        float fadeTime = tick < AFTERMATH_TICK - 12 ? 0f
                : smoothstep((tick - AFTERMATH_TICK + 12f) / 12f)
                        * (float) Math.exp(-Math.max(0f, tick - AFTERMATH_TICK) / 420f);
        // The edges fall at 9, 21, 332 and 352. legacyFade below uses 470, 486, 1346 and 1386.
        float flareHalo = smoothstepBand(tick, CHARGE_START_TICK, CHARGE_START_TICK + 12f, IMPACT_TICK - 20f, IMPACT_TICK);
        float currentRad = (float) heightCurve(tick);
        // Fade out old effects.
        float legacyFade = smoothstepBand(tick, 470f, 486f, 1386f - 40f, 1386f);
        // Circle radius.
        float falloffRadius = (float) ShootingStarSpell.falloff(tick, radius);
        // The target's position relative to the camera; its y is also sent as P3.w.
        class_243 rel = c.toCameraRelative(worldDestination);
        // The world's bottom relative to the camera's height. When the world is null, -64 stands
        // in for that bottom.
        float bedY = (float) ((world == null ? -64 : world.method_31607()) - c.camera().field_1351);
        float seconds = tick / 20f;
        // Packs everything into five vec4 uniforms. lightRadius is sent twice (P0.w and P1.x), and
        // only P4.x carries a value.
        out.add(new EffectPass("star_beam", uniforms -> {
            uniforms.setUniformVec3("Target", rel);
            uniforms.setUniform4f("P0", falloffRadius, seconds, unitFraction, lightRadius);
            uniforms.setUniform4f("P1", lightRadius, vaporizeIntensity, radiusLight, vaporizeAway);
            uniforms.setUniform4f("P2", elapsed, fallingInProgress, fadeTime, radius);
            uniforms.setUniform4f("P3", flareHalo, currentRad, bedY, (float) rel.field_1351);
            uniforms.setUniform4f("P4", legacyFade, 0F, 0F, 0F);
        }));
    }

    /**
     * Rising curve of the star: zero before tick 29, then a linear term plus a
     * cubic term in seconds, held constant after 323 more ticks.
     */
    static double heightCurve(double tick) {
        // Worked values: tick 29 gives 0. Tick 349 gives t = 16, and 9.6 + 17.80 ≈ 27.40. From
        // tick 352 (= IMPACT_TICK) on, the cap holds t at 16.15 and the result at about 27.99.
        if (tick < 29) {
            return 0.0;
        }
        // s equals the cap 323 / 20, so p runs from 0 to exactly 1.
        double s = 16.15;
        double t = Math.min(tick - 29, 323) / 20.0;
        double p = t / s;
        return 0.6 * t + 3.4 * s * p * p * p / 3.0;
    }

    /**
     * Hermite smoothstep of {@code x} clamped to [0, 1].
     */
    static float smoothstep(float x) {
        // Example: x = 0.25 gives 0.15625 and x = 0.5 gives 0.5. Anything outside [0, 1] is
        // clamped first.
        float u = class_3532.method_15363(x, 0.0f, 1.0f);
        return u * u * (3.0f - 2.0f * u);
    }

    /**
     * applyFlash runs first so that the cinematic's contributions are in place. When the cinematic
     * owns the screen, the method then returns before adding any strike-zone effects.
     */
    @Override
    public void applyRenderState(RenderContext c, FlashState s) {
        float tick = timeOf(c);
        float cinematicProgressPct = getCinematicProgress(c.tickDelta());
        float casterFade = CinematicController
                .getCasterFade(timeline);
        boolean cinematicActive = !Float.isNaN(cinematicProgressPct) && casterFade > 0.001f;
        if (cinematicActive) {
            applyFlash(s, cinematicProgressPct, casterFade);
        }
        boolean localCinematicOwnsScreen = cinematicActive
                && (SkyMath.lightFade(cinematicProgressPct) > 0.5f
                        || SkyMath.inCruiseRange(cinematicProgressPct));
        // Past this point effects are scaled by fadeMax, which is 1 minus the camera's distance to
        // its clamped zone point over 900, limited to [0.15, 1]. At 0 the scale is 1, at 450 it is
        // 0.5, and from 765 onward it is 0.15.
        if (localCinematicOwnsScreen) {
            return;
        }
        // Effects weaken with the camera's distance from the zone, down to 15%.
        float fadeMax = (float) class_3532.method_15350(
                1.0 - c.camera().method_1022(projectToRing(c.camera())) / 900.0, 0.15, 1.0);

        // Build-up over the last 44 ticks before impact.
        if (tick > IMPACT_TICK - 44 && tick < IMPACT_TICK) {
            // From 0 at tick 308 to 1 at 352. At tick 330 the ramp is 0.5, which gives a vignette
            // of 0.2·fadeMax and a shake of 0.0875·fadeMax.
            float ramp = smoothstep((tick - IMPACT_TICK + 44f) / 44f);
            s.applyVignette(0x3A0006, ramp * 0.4f * fadeMax);
            s.shake = Math.max(s.shake, ramp * ramp * 0.35f * fadeMax);
            s.aberration = Math.max(s.aberration, ramp * ramp * 0.3f * fadeMax);
        }
        // Impact burst from above the zone.
        float local = (tick - IMPACT_TICK) / 20f;
        // local is seconds since impact. The window covers local ≥ 0 up to tick 505, and the ring
        // is anchored 40 blocks above the target.
        if (local >= 0f && tick < AFTERMATH_TICK + 20) {
            applyIndexedRing(
                    s,
                    local,
                    worldDestination.method_1031(0.0, 40.0, 0.0),
                    fadeMax,
                    0.05f,
                    7,
                    7,
                    8,
                    7,
                    8,
                    8);
            // Every channel uses Math.max, so overlapping effects combine by taking the strongest,
            // not by summing.
            s.shake = Math.max(s.shake, smoothstepBand(local, 0f, 0.05f, 3.5f, 6f) * 0.9f * fadeMax);
            s.aberration = Math.max(s.aberration, smoothstepBand(local, 0f, 0.05f, 0.6f, 3f) * fadeMax);
            s.zoomBlur = Math.max(s.zoomBlur, smoothstepBand(local, 0f, 0.03f, 0.35f, 1.4f) * 0.55f * fadeMax);
            // Sustained glow while the beam holds.
            float refill = smoothstepBand(tick, 352f, 352f + 6f, 486f - 4f, 486f + 4f);
            // The edges fall at 352, 358, 482 and 490. bloom and bloomRadius here are not
            // multiplied by fadeMax, unlike the other channels.
            s.bloom = Math.max(s.bloom, 1.4f * refill);
            s.bloomRadius = Math.max(s.bloomRadius, 1f + 1.2f * refill);
            s.applyVignette(0x4A0008, refill * 0.35f * fadeMax);
            s.shake = Math.max(s.shake, refill * 0.22f * fadeMax);
            s.aberration = Math.max(s.aberration, refill * 0.12f * fadeMax);
            // Flash as the beam ends.
            float coruscate = smoothstepBand(tick, 483f, 486f, 488f, 502f);
            // The edges fall at 483, 486, 488 and 502, around the start of the ash phase.
            s.applyTint(0xFF6070, coruscate * 1.2f * fadeMax);
            s.shake = Math.max(s.shake, coruscate * 0.5f * fadeMax);
        }
    }

    /**
     * age is the cinematic progress, not the effect tick. During cruise, synthetic follows
     * casterFade alone; otherwise it follows lightFade·casterFade.
     */
    private void applyFlash(FlashState s, float age, float casterFade) {
        float fade = SkyMath.lightFade(age) * casterFade;
        boolean cruisePose = SkyMath.inCruiseRange(age);
        s.synthetic = Math.max(s.synthetic, cruisePose ? casterFade : fade);
        float outer = SkyMath.outerFade(age);
        // Zoom while the cinematic sky is shown.
        if (fade > 1e-3f || cruisePose) {
            // Ranges from 0.5 when outer is 0 down to 0.075 when outer is 1.
            s.bloom = Math.max(s.bloom, 0.5f * (1f - outer * 0.85f));
        }
        // Short sparkle pulses at fixed cinematic beats.
        for (float cp : new float[]{126f, 170f, 204f, 214f}) {
            // Each beat cp gets a band from cp - 1 to cp + 5 that drives aberration and a tint.
            float rise = smoothstepBand(age, cp - 1f, cp, cp + 1f, cp + 5f);
            s.aberration = Math.max(s.aberration, rise * 0.9f);
            s.applyTint(0x9FE8FF, rise * 0.18f);
        }
        // Cruise phase before launch: sparkle and darkening.
        if (cruisePose && age < 314f) {
            float pitch = SkyMath.pitchFade(age);
            float blackout = SkyMath.blackoutFade(age);
            s.aberration = Math.max(s.aberration, pitch * pitch * 0.35f + blackout * 0.5f);
            s.shake = Math.max(s.shake, pitch * pitch * 0.12f * (1f - blackout));
            s.applyVignette(0, blackout * 0.6f);
        }
        // Launch: a white flash decaying over six ticks.
        if (age >= 314f && age < 320f) {
            // The tint holds at 3.2 for the first tick, then decays as 3.2·e^(-1.6(t-1)), which is
            // about 0.65 at t = 2.
            float t = age - 314f;
            s.applyTint(0xFFFFFF, t < 1f ? 3.2f : 3.2f * (float) Math.exp(-(t - 1f) * 1.6f));
            s.shake = Math.max(s.shake, (float) Math.exp(-t * 0.5f) * 1.0f);
            s.aberration = Math.max(s.aberration, (float) Math.exp(-t * 0.4f) * 1.2f);
            s.zoomBlur = Math.max(s.zoomBlur, (float) Math.exp(-t * 0.6f) * 0.7f);
        }
        // Drift after launch.
        if (age >= 318f && age < 342f) {
            s.zoomBlur = Math.max(s.zoomBlur, 0.5f * (1f - outer));
            s.shake = Math.max(s.shake, 0.06f);
            s.aberration = Math.max(s.aberration, 0.3f * (1f - outer));
        }
        // Alignment glimmer.
        for (float gp : new float[]{331f, 342f}) {
            float g = smoothstepBand(age, gp - 0.5f, gp, gp + 1f, gp + 3f);
            s.shake = Math.max(s.shake, g * 0.7f);
            s.aberration = Math.max(s.aberration, g * 1.1f);
        }
        // Dark red glow building toward impact.
        if (age >= 341.5f && age < 352f) {
            // 0.2 at ages 341.5 to 342, rising smoothly to 0.55 at 352.
            s.applyVignette(0x2A0004, 0.2f + 0.35f * smoothstep((age - 342f) / 10f));
        }
    }

    /**
     * Turns a cinematic parameter into the caster's pose using tick-based pitch keyframes and a
     * scale band.
     */
    @Override
    CasterPose sampleAt(float t) {
        // Camera pitch keyframes (tick, pitch), eased between neighbours.
        float tick = timeAt(t);
        float[][] pitchKeys = {
                {0f, -0.35f},
                {4f, -1.4f},
                {9f, -1.4f},
                {16f, -2.55f},
                {60f, -2.55f},
                {80f, -1.25f},
                {496f, -1.25f},
                {516f, -0.35f},
        };
        // Ticks outside every keyframe interval, from 516 up or below 0, keep the last pitch,
        // -0.35.
        float pitch = pitchKeys[pitchKeys.length - 1][1];
        for (int k = 0; k < pitchKeys.length - 1; k++) {
            if (tick >= pitchKeys[k][0] && tick < pitchKeys[k + 1][0]) {
                // Example: tick 70 lies between keys 60 and 80, so u = smoothstep(0.5) = 0.5 and
                // the pitch becomes -1.9.
                float u = smoothstep((tick - pitchKeys[k][0]) / (pitchKeys[k + 1][0] - pitchKeys[k][0]));
                pitch = class_3532.method_16439(u, pitchKeys[k][1], pitchKeys[k + 1][1]);
                break;
            }
        }
        // Scale the caster in at the start and out at the end.
        float casterScale = smoothstepBand(tick, 0f, 3f, 512f, 520f);
        // The scale uses band edges 0, 3, 512 and 520. The yaw and roll values are fixed.
        return CasterPose.of(pitch, -0.12f, 0f).withScale(casterScale);
    }

    /**
     * True only strictly between ticks 352 and 462, and only for points whose method_1022 measure
     * to their own clamped zone point is below 1600.
     */
    @Override
    boolean containsPoint(class_243 point) {
        // Only between impact and collapse, and only near the strike zone.
        return tick > IMPACT_TICK && tick < BEAM_TICK && point.method_1022(projectToRing(point)) < 1600.0;
    }

    /**
     * The warning shows from tick 9 up to impact, and only when the player is within radius + 120
     * horizontally.
     */
    @Override
    public void renderOverlay(class_332 ctx, RenderContext frame) {
        float tick = timeOf(frame);
        class_310 client = frame.client();
        if (client.field_1724 == null || tick < CHARGE_START_TICK || tick >= IMPACT_TICK)
            return;
        class_243 me = client.field_1724.method_73189();
        double horizontalDistance = Math.hypot(me.field_1352 - worldDestination.field_1352, me.field_1350 - worldDestination.field_1350);
        if (horizontalDistance > radius + 120.0)
            return;
        class_327 font = client.field_1772;
        int w = GuiScale.scaledWidth(ctx);
        // Pulses with the fractional part of heightCurve: alpha is 255 at fraction 0 and falls
        // toward 140 as the fraction nears 1.
        int alpha = (int) (255
                * (0.55f + 0.45f * (1f - (float) heightCurve(tick) % 1f)));
        // Inside means strictly within radius horizontally; the band from radius to radius + 120
        // shows the inbound text.
        String status = horizontalDistance < radius
                ? "INSIDE THE STRIKE ZONE"
                : "ORBITAL STRIKE INBOUND";
        // Remaining ticks are turned into seconds and divided by speed. Tick 312 shows T-02.00 at
        // speed 1 and T-01.00 at speed 2. The %05.2f format zero-pads to five characters.
        String timer = String.format(
                Locale.ROOT,
                "T-%05.2f",
                Math.max(0f, (IMPACT_TICK - tick) / 20f / this.speed));
        StarHud.drawBracketedText(
                ctx,
                font,
                status,
                w / 2,
                26,
                (alpha << 24) | 0xFF3348,
                1.5f);
        StarHud.drawTextCentered(ctx, font, timer, w / 2, 44, -1, 1.25f);
    }

    /**
     * Draws only while the cinematic reports a progress value for this timeline, and hands StarHud
     * the progress and the current casterFade.
     */
    public void renderHud(class_332 ctx, RenderContext context) {
        float age = getCinematicProgress(context.tickDelta());
        if (Float.isNaN(age))
            return;
        StarHud.renderOverlay(
                ctx,
                context,
                this,
                age,
                CinematicController
                        .getCasterFade(timeline));
    }

    /**
     * Returns the strike target, the same point all particle, sound and ring placement is built
     * around.
     */
    class_243 getPosition() {
        return worldDestination;
    }
}
