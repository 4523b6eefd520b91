/*
 * Client-side effect for one shooting-star spell packet. It runs a fixed tick timeline: warning
 * sounds and particles up to the burst at tick 352, a ground shockwave until 486, and drifting
 * debris until 1286. On each frame it also adds shader passes, post-processing values and a HUD
 * countdown. spawn must be used to start it: it creates the effect, registers stretched sounds at
 * the effect's speed, adds the effect, then either queues a cinematic for the local player or
 * shows floating text for others. The cinematic state object is shared with CutsceneManager, and
 * its progress selects between the cinematic renderers and the world-space ones.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicState;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.cinematic.ShootingStarCinematic;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.PostParams;
import cyou.rimuru.shootingstardemo.client.render.TextureLoader;
import cyou.rimuru.shootingstardemo.client.render.UniformSink;
import cyou.rimuru.shootingstardemo.net.SpellFxPacket;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.ShootingStarSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarWeapon;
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

public final class ShootingStarEffect2 extends ShootingStarEffect {

    /**
     * Timeline anchors in effect ticks; tick, beam, HUD and post code all compare against these,
     * so moving one shifts several phases.
     */
    static final int TICK_FIRST_WARNING = 5;
    static final int TICK_SECOND_WARNING = 7;
    static final int TICK_FLASH = 9;
    static final int TICK_BEAM_START = 314;
    static final int TICK_BURST_END = 352;
    static final int TICK_STRIKE = 462;
    static final int TICK_FADE_END = 486;
    static final int TICK_SPARK = 29;

    /**
     * Main red particle tint; the same value appears as the HUD label colour.
     */
    private static final int PARTICLE_COLOR = 0xFF3348;

    /**
     * Only these textures are bound by name in the gun pass, while the space pass binds every
     * loaded texture.
     */
    private static final String[] TEXTURE_NAMES = {"MilkyTop"};

    static final int TICK_LOCK = TICK_STRIKE;

    /**
     * Taken once from the superclass at field initialisation; getCamera returns this same instance
     * so CutsceneManager lookups and the queued cinematic all key on one object.
     */
    private final CinematicState cinematicState = super.getCamera();
    /**
     * Comes from the weapon config for the packet pitch; it bounds clampToZone, every particle
     * ring and the HUD zone test.
     */
    public final float strikeRadius;
    /**
     * True only when the client has a player whose id value equals the packet's spell id.
     */
    public final boolean isLocalPlayer;
    /**
     * Sounds that stopSounds cuts together; global one-shots are always added, loops only when
     * asked.
     */
    private final List<class_1113> activeSounds = new ArrayList<>();
    /**
     * Most recent loop; the next loop crossfades from it over LOOP_INTERVAL ticks.
     */
    private LoopSoundInstance lastLoop;
    private static final int LOOP_INTERVAL = 3;
    /**
     * Latches once the cinematic has been seen playing, so an early end of the cinematic can cut
     * its sounds.
     */
    private boolean hasSeenCinematic;

    ShootingStarEffect2(SpellFxPacket packet) {
        super(packet);
        this.strikeRadius = cyou.rimuru.shootingstardemo.star.ShootingStarWeapon.THE_SHOOTING_STAR
                .getConfig().radiusFor(packet.getPitch());
        class_310 client = class_310.method_1551();
        this.isLocalPlayer = client.field_1724 != null
                && client.field_1724.method_5628() == packet.getSpellId();
    }

    /**
     * A local player with cinematics disabled gets neither a cinematic nor floating text.
     */
    public static void spawn(ShootingStarWeapon weapon, SpellFxPacket packet) {
        ShootingStarEffect2 effect = new ShootingStarEffect2(packet);
        SoundStretcher.registerStretched("star_", effect.speed);
        StarEffects.addEffect(effect);
        if (effect.isLocalPlayer && CutsceneManager.isCinematicEnabled()) {
            CutsceneManager.enqueue(
                    ShootingStarCinematic.create(effect.getCamera(), effect).setSpeed(effect.speed));
        } else if (!effect.isLocalPlayer) {
            FloatingTextHud.show(weapon, false, effect.getTarget());
        }
    }

    @Override
    protected int getDuration() {
        // Matches the 1386-tick upper bound used by the beam renderer and its last fade band.
        return 1386;
    }

    @Override
    public CinematicState getCamera() {
        return cinematicState;
    }

    @Override
    public double getMaxDistance() {
        // Keeps wide strikes visible: with radius 200 the effect stays active up to 600 blocks
        // away.
        return Math.max(super.getMaxDistance(), this.strikeRadius + 400.0);
    }

    // Pulls a position horizontally into the strike radius and lifts it by at most 80 blocks above the target.
    class_243 clampToZone(class_243 pos) {
        // Example: target (0,64,0), radius 50, pos (100,200,0) gives offset length 100, scaled by
        // 50/100 to (50,64,0), then lifted min(136,80)=80 to (50,144,0).
        class_243 offset = new class_243(pos.field_1352 - this.target.field_1352, 0.0, pos.field_1350 - this.target.field_1350);
        double length = offset.method_1033();
        // A point straight above the target returns the target itself, without lift, which avoids
        // dividing by a near-zero length.
        if (length < 0.001) {
            return this.target;
        }
        return this.target.method_1019(offset.method_1021(Math.min(length, this.strikeRadius) / length))
                .method_1031(0.0, Math.min(Math.max(pos.field_1351 - this.target.field_1351, 0.0), 80.0), 0.0);
    }

    boolean isCinematicPlaying() {
        // Treats the cinematic as playing once its blend passes one half.
        return CutsceneManager.getProgressFor(this.cinematicState) > 0.5f;
    }

    float getProgressAt(float progress) {
        // Callers read a NaN result as having no cinematic time, as collectRenderers and
        // renderCountdown check.
        return CutsceneManager.getElapsedFor(this.cinematicState, progress);
    }

    /**
     * Global sounds sit at zero coordinates with volume capped at 1 and are tracked; positional
     * ones are placed at pos with volume times 16 and are not tracked, so stopSounds leaves them
     * running.
     */
    private class_1113 playSound(class_3414 sound, class_243 pos, float volume, boolean global) {
        class_1113 instance;
        if (global) {
            instance = new PitchedSoundInstance(this.speed, sound.method_14833(), class_3419.field_15248,
                    Math.min(1.0f, volume), 1.0f, class_1113.method_43221(), false, 0,
                    class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
            this.activeSounds.add(instance);
        } else {
            instance = new PitchedSoundInstance(this.speed, sound.method_14833(), class_3419.field_15248,
                    volume * 16.0f, 1.0f, class_1113.method_43221(), false, 0,
                    class_1113.class_1114.field_5476, pos.field_1352, pos.field_1351, pos.field_1350, false);
        }
        class_310.method_1551().method_1483().method_4873(instance);
        return instance;
    }

    private void playSoundEffect(class_3414 sound, class_243 pos, boolean track) {
        // One flag drives both choices: during the cinematic a loop is global and stoppable,
        // otherwise it is positional and untracked.
        this.playTrackedSound(sound, pos, track, track);
    }

    private void playTrackedSound(class_3414 sound, class_243 pos, boolean global, boolean track) {
        // The previous loop counts as still playing only if it is not done and the sound manager
        // reports it active; then the new loop starts LOOP_INTERVAL ticks late.
        boolean alreadyPlaying = this.lastLoop != null && !this.lastLoop.method_4793()
                && class_310.method_1551().method_1483().method_4877(this.lastLoop);
        LoopSoundInstance instance = global
                ? new LoopSoundInstance(this.speed, sound.method_14833(), 1.0f, alreadyPlaying ? LOOP_INTERVAL : 0,
                        class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true)
                : new LoopSoundInstance(this.speed, sound.method_14833(), 1.0f, alreadyPlaying ? LOOP_INTERVAL : 0,
                        class_1113.class_1114.field_5476, pos.field_1352, pos.field_1351, pos.field_1350, false);
        // The old loop fades over the same 3 ticks the new one waits, giving a short crossfade.
        if (this.lastLoop != null) {
            this.lastLoop.setFadeTicks(LOOP_INTERVAL);
        }
        // Untracked loops survive stopSounds but stay in lastLoop, so later loops still fade them
        // out.
        if (track) {
            this.activeSounds.add(instance);
        }
        class_310.method_1551().method_1483().method_4873(instance);
        this.lastLoop = instance;
    }

    private void stopSounds() {
        // lastLoop is forgotten only if it is one of the sounds about to be stopped; an untracked
        // loop stays referenced.
        if (this.lastLoop != null && this.activeSounds.contains(this.lastLoop)) {
            this.lastLoop = null;
        }
        for (class_1113 sound : this.activeSounds) {
            class_310.method_1551().method_1483().method_4870(sound);
        }
        this.activeSounds.clear();
    }

    @Override
    protected void onStart() {
        // Clears any sounds left over before the timeline begins.
        this.stopSounds();
    }

    private class_243 findGroundPos(class_638 world, double x, double z) {
        // Reads the surface height at the floored column; a height at or below the world bottom
        // falls back to the target's y.
        int surfaceY = world.method_8624(class_2902.class_2903.field_13203,
                class_3532.method_15357(x), class_3532.method_15357(z));
        return new class_243(x, surfaceY <= world.method_31607() ? this.target.field_1351 : surfaceY, z);
    }

    @Override
    protected void tick(class_310 client, class_638 world, int tickIndex) {
        // If the cinematic was seen and has now ended before the burst, its tracked sounds are
        // cut; from tick 352 on they are left alone.
        boolean playing = this.isCinematicPlaying();
        this.hasSeenCinematic |= playing;
        if (this.hasSeenCinematic && !playing && !this.activeSounds.isEmpty() && tickIndex < TICK_BURST_END) {
            this.stopSounds();
        }

        class_243 anchor = this.getAnchorPosition(world);
        // Non-cinematic sounds and pulses come from the camera's nearest point inside the zone,
        // not from the target.
        class_243 clamped = this.clampToZone(StarEffects.getCameraPos());

        if (tickIndex == 0) {
            if (this.isLocalPlayer) {
                // Textures are preloaded only for the local player, whose cinematic passes use
                // them.
                Trajectory.textures.values().forEach(TextureLoader::load);
            }
            this.playSoundEffect(ModSounds.STAR_RG_ARM, anchor, playing);
        }
        if (tickIndex == TICK_SECOND_WARNING) {
            this.playSoundEffect(ModSounds.STAR_RG_PRESS, anchor, playing);
        }
        if (tickIndex == TICK_FLASH) {
            // Fourteen of the 40 flash particles (i = 0, 3, …, 39) take the lighter tint.
            this.playSoundEffect(ModSounds.STAR_LOCK, playing ? this.target : clamped, playing);
            for (int i = 0; i < 40; i++) {
                int color = i % 3 == 0 ? 0xFFD0D6 : PARTICLE_COLOR;
                this.spawnParticle(world, makeTint(color, 1.0f),
                        this.target.method_1031(0.0, 0.2, 0.0), this.randomScaled(0.25),
                        0.1 + this.random.method_43058() * 0.4, this.randomScaled(0.25));
            }
        }
        // The countdown cue plays only outside the cinematic, as an untracked positional sound.
        if (tickIndex == TICK_SPARK && !playing) {
            this.playSound(ModSounds.STAR_COUNTDOWN, clamped, 1.0f, false);
        }
        // These cues exist only in the cinematic and are always global and tracked; 314 is also
        // TICK_BEAM_START.
        if (playing) {
            if (tickIndex == 44) {
                this.playSoundEffect(ModSounds.STAR_ASCENT, this.target, true);
            }
            if (tickIndex == 238) {
                this.playSoundEffect(ModSounds.STAR_GUN, this.target, true);
            }
            if (tickIndex == 314) {
                this.playSoundEffect(ModSounds.STAR_FIRE, this.target, true);
            }
        }

        // Three trail particles per tick from tick 9 through 351.
        if (tickIndex >= TICK_FLASH && tickIndex < TICK_BURST_END) {
            for (int i = 0; i < 3; i++) {
                this.spawnParticle(world, makeTint(i == 0 ? 0xFFE0E4 : PARTICLE_COLOR,
                        0.6f + this.random.method_43057() * 0.5f),
                        this.target.method_1031(this.randomScaled(0.2), 0.1, this.randomScaled(0.2)),
                        this.randomScaled(0.08), 0.05 + this.random.method_43058() * 0.2, this.randomScaled(0.08));
            }
            if (tickIndex > 312) {
                // Ramp reaches 1 at the burst: tick 332 gives 0.5 and 7 particles, tick 351 gives
                // 0.975 and 28, and tick 313 gives none.
                float ramp = (tickIndex - TICK_BURST_END + 40) / 40.0f;
                for (int i = 0; i < (int) (30.0f * ramp * ramp); i++) {
                    double angle = this.random.method_43058() * Math.PI * 2.0;
                    // The square root spreads points evenly over the disc's area instead of
                    // bunching them at the centre.
                    double radius = Math.sqrt(this.random.method_43058()) * this.strikeRadius;
                    class_243 ground = this.findGroundPos(world,
                            this.target.field_1352 + Math.cos(angle) * radius,
                            this.target.field_1350 + Math.sin(angle) * radius);
                    this.spawnParticle(world, makeTint(PARTICLE_COLOR, 1.2f),
                            ground.method_1031(0.0, 0.5, 0.0), 0.0,
                            0.3 + this.random.method_43058() * 0.6, 0.0);
                }
                // Pulse strength grows from 0.05 towards 0.2 with the square of the ramp.
                if (tickIndex % 4 == 0) {
                    StarEffects.addPulse(clamped, 0.05f + 0.15f * ramp * ramp, 400.0);
                }
            }
        }

        if (tickIndex == TICK_BURST_END) {
            // Cinematic loops are cut first so the impact and beam start without the earlier loops
            // still playing.
            this.stopSounds();
            this.playSound(ModSounds.STAR_IMPACT, clamped, 1.0f, playing);
            this.playSoundEffect(ModSounds.STAR_BEAM, clamped, playing);
            StarEffects.addPulse(clamped, 1.0f, 700.0);
        }

        if (tickIndex >= TICK_BURST_END && tickIndex < TICK_FADE_END) {
            // Runs for ticks 352 through 485, the same window in which isOccluded can hold.
            this.spawnShockwave(world, tickIndex);
        }

        if (tickIndex == TICK_STRIKE) {
            // Collapse (462) and aftermath (490) loops are untracked, so only the crossfade from a
            // later loop ends them.
            this.playTrackedSound(ModSounds.STAR_RG_COLLAPSE, clamped, playing, false);
        }
        if (tickIndex == TICK_FADE_END + 4) {
            this.playTrackedSound(ModSounds.STAR_RG_AFTER, clamped, playing, false);
        }

        if (tickIndex >= TICK_FADE_END && tickIndex < 1286) {
            // Fade falls by 1 per 800 ticks: tick 486 spawns 25 particles and tick 1285 still
            // spawns 1.
            float fade = 1.0f - (tickIndex - TICK_FADE_END) / 800.0f;
            for (int i = 0; i < (int) (24.0f * fade) + 1; i++) {
                double angle = this.random.method_43058() * Math.PI * 2.0;
                class_243 ground = this.findGroundPos(world,
                        this.target.field_1352 + Math.cos(angle) * (this.strikeRadius + 1.5),
                        this.target.field_1350 + Math.sin(angle) * (this.strikeRadius + 1.5));
                boolean sparkFlag = this.random.method_43057() < 0.4f;
                int color = (sparkFlag ? (this.random.method_43056() ? 0xFF8A2A : 0xFFB04A) : 0x9A9294);
                // Points start 2 blocks inside a ring 1.5 blocks past the radius and up to 20
                // below ground; 40% are orange sparks with a smaller second tint argument, the
                // rest grey dust.
                this.spawnParticle(world, makeTint(color, sparkFlag ? 0.7f : 1.6f),
                        ground.method_1031(-Math.cos(angle) * 2.0, -this.random.method_43058() * 20.0, -Math.sin(angle) * 2.0),
                        this.randomScaled(0.03),
                        sparkFlag ? 0.08 + this.random.method_43058() * 0.2 : 0.15 + this.random.method_43058() * 0.15,
                        this.randomScaled(0.03));
            }
        }
    }

    private void spawnShockwave(class_638 world, int tickIndex) {
        // Particles land within ±3% of the ring radius that falloff gives for this tick.
        double ring = ShootingStarSpell.falloff(tickIndex, this.strikeRadius);
        int phase = tickIndex - TICK_BURST_END;
        // The first shockwave tick spawns 500 ring particles, later ticks 50 each.
        int count = phase == 0 ? 500 : 50;
        for (int k = 0; k < count; k++) {
            double angle = this.random.method_43058() * Math.PI * 2.0;
            double dist = ring * (0.97 + this.random.method_43058() * 0.06);
            class_243 ground = this.findGroundPos(world,
                    this.target.field_1352 + Math.cos(angle) * dist,
                    this.target.field_1350 + Math.sin(angle) * dist);
            class_2680 state = world.method_8320(class_2338.method_49637(ground.field_1352, ground.field_1351 - 0.5, ground.field_1350));
            // Block particles use the state just below each point and are spawned only for even k,
            // and only when that state fails the method_26215 check.
            if (!state.method_26215() && k % 2 == 0) {
                this.spawnParticle(world, new class_2388(class_2398.field_11217, state),
                        ground.method_1031(0.0, 0.3, 0.0),
                        -Math.cos(angle) * 0.3, 0.6 + this.random.method_43058() * 1.4, -Math.sin(angle) * 0.3);
            }
            this.spawnParticle(world, makeTint(this.random.method_43057() < 0.3f ? 0xFFD6DC : PARTICLE_COLOR, 1.4f + this.random.method_43057()),
                    ground.method_1031(0.0, this.random.method_43058() * 12.0, 0.0),
                    Math.cos(angle) * 0.2, 0.4 + this.random.method_43058() * 0.8, Math.sin(angle) * 0.2);
        }
        if (phase == 0) {
            // On the first tick only, 400 dust particles thrown outward from up to 12 blocks past
            // the radius.
            for (int k = 0; k < 400; k++) {
                double angle = this.random.method_43058() * Math.PI * 2.0;
                double dist = this.strikeRadius + this.random.method_43058() * 12.0;
                class_243 ground = this.findGroundPos(world,
                        this.target.field_1352 + Math.cos(angle) * dist,
                        this.target.field_1350 + Math.sin(angle) * dist);
                this.spawnParticle(world, makeTint(0xB8A8A4, 2.4f),
                        ground.method_1031(0.0, 1.0, 0.0),
                        Math.cos(angle) * 1.6, 0.2 + this.random.method_43058() * 0.3, Math.sin(angle) * 1.6);
            }
        }
        if (tickIndex % 5 == 0) {
            // Every fifth tick a lighter pulse at the camera's clamped point.
            StarEffects.addPulse(this.clampToZone(StarEffects.getCameraPos()), 0.18f, 500.0);
        }
    }

    @Override
    public void collectRenderers(ClientAccess access, List<EffectPass> list) {
        float time = this.getTime(access);
        float progress = this.getProgressAt(access.getProgress());
        float cinematic = CutsceneManager.getProgressFor(this.cinematicState);
        // The cinematic path applies only with a real progress value and a blend above 0.001;
        // otherwise strike is 0 and full is false.
        boolean active = !Float.isNaN(progress) && cinematic > 0.001f;
        float strike = active ? Trajectory.strikeAlpha(progress) * cinematic : 0.0f;
        boolean full = active && Trajectory.isFullyOn(progress);
        // The world beam is drawn until the cinematic view fully covers it.
        if (!full && strike < 0.999f) {
            this.addBeamRenderer(access, list, time);
        }
        // Fully on gives the gun and rays passes; partly blended gives the space pass instead.
        if (full) {
            float seed = this.seedFraction;
            list.add(new EffectPass("star_gun", sink -> {
                for (String name : TEXTURE_NAMES) {
                    sink.set(name, Trajectory.textures.get(name));
                }
                Trajectory.renderGun(progress, seed, makeUniformSetter(sink));
            }));
            list.add(new EffectPass("star_rays", sink -> {
                Trajectory.renderRays(progress, makeUniformSetter(sink));
            }));
        } else if (strike > 0.001f) {
            float seed = this.seedFraction;
            list.add(new EffectPass("star_space", sink -> {
                Trajectory.textures.forEach(sink::set);
                Trajectory.renderSpace(progress, strike, seed, makeUniformSetter(sink));
            }));
        }
    }

    // Forwards a uniform to the setter matching its component count.
    private static BiConsumer<String, float[]> makeUniformSetter(UniformSink sink) {
        return (name, values) -> {
            // Arrays of length 0 or more than 4 go through the array setter.
            switch (values.length) {
                case 1 -> sink.setFloat(name, values[0]);
                case 2 -> sink.set(name, values[0], values[1]);
                case 3 -> sink.set(name, values[0], values[1], values[2]);
                case 4 -> sink.set(name, values[0], values[1], values[2], values[3]);
                default -> sink.set(name, values);
            }
        };
    }

    private void addBeamRenderer(ClientAccess access, List<EffectPass> list, float time) {
        // Nothing is drawn before tick 8 or after the effect's 1386-tick duration.
        if (time < 8.0f || time > 1386.0f) {
            return;
        }
        class_638 world = access.getClient().field_1687;
        float band1 = smoothBand(time, 9.0f, 10.5f, 352.0f, 353.0f);
        // Rises from 0 at tick 308 to 1 at 352, then drops to 0 at the burst.
        float fade = time < 352.0f ? smoothstep((time - 308.0f) / 44.0f) : 0.0f;
        float band2 = smoothBand(time, 15.0f, 39.0f, 351.0f, 353.0f);
        float band3 = smoothBand(time, 352.0f, 352.5f, 485.0f, 487.0f);
        // Seconds since the burst, or -1 before it, so the shader can tell the two phases apart.
        float fall = time >= 352.0f ? (time - 352.0f) / 20.0f : -1.0f;
        // Goes from 0 at tick 462 to 1 at 486.
        float clampedProgress = class_3532.method_15363((time - 462.0f) / 24.0f, 0.0f, 1.0f);
        // Zero before 474, eases in over 474–486, then decays with a 420-tick time constant.
        float rise = time < 474.0f ? 0.0f
                : smoothstep((time - 486.0f + 12.0f) / 12.0f) * (float) Math.exp(-Math.max(0.0f, time - 486.0f) / 420.0f);
        float band4 = smoothBand(time, 9.0f, 21.0f, 332.0f, 352.0f);
        float shear = (float) computeRise(time);
        float band5 = smoothBand(time, 470.0f, 486.0f, 1346.0f, 1386.0f);
        float beamLength = (float) ShootingStarSpell.falloff(time, this.strikeRadius);
        class_243 localTarget = access.toCameraSpace(this.target);
        // World bottom relative to the camera, with -64 assumed when no world is loaded.
        float heightDiff = (float) ((world == null ? -64 : world.method_31607()) - access.getCameraPosition().field_1351);
        float seconds = time / 20.0f;
        float seed = this.seedFraction;
        list.add(new EffectPass("star_beam", sink -> {
            sink.set("Target", localTarget);
            sink.set("P0", beamLength, seconds, seed, band1);
            sink.set("P1", band1, band2, fade, band3);
            sink.set("P2", fall, clampedProgress, rise, this.strikeRadius);
            sink.set("P3", band4, shear, heightDiff, (float) localTarget.field_1351);
            sink.set("P4", band5, 0.0f, 0.0f, 0.0f);
        }));
    }

    static double computeRise(double time) {
        // Integrates a speed that climbs from 0.6 to 4.0 per second, as 0.6 + 3.4·ratio², over
        // ticks 29 to 352.
        if (time < 29.0) {
            return 0.0;
        }
        double span = 16.15;
        // Held after tick 352: steps then equals span and the result is 0.6·16.15 + 3.4·16.15/3 ≈
        // 27.99.
        double steps = Math.min(time - 29.0, 323.0) / 20.0;
        double ratio = steps / span;
        return 0.6 * steps + 3.4 * span * ratio * ratio * ratio / 3.0;
    }

    static float smoothstep(float value) {
        float clamped = class_3532.method_15363(value, 0.0f, 1.0f);
        // Cubic ease on the clamped input: 0 → 0, 0.5 → 0.5, 1 → 1.
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    @Override
    public void applyPostEffects(ClientAccess access, PostParams post) {
        float time = this.getTime(access);
        float progress = this.getProgressAt(access.getProgress());
        float cinematic = CutsceneManager.getProgressFor(this.cinematicState);
        boolean active = !Float.isNaN(progress) && cinematic > 0.001f;
        if (active) {
            // Cinematic flashes apply whenever the cinematic path is active, even when the world
            // effects below are skipped.
            this.applyFlashEffects(post, progress, cinematic);
        }
        // World-space post effects are skipped while the cinematic view dominates, so they don't
        // stack on it.
        if (active && (Trajectory.strikeAlpha(progress) > 0.5f || Trajectory.isFullyOn(progress))) {
            return;
        }
        // Scales effects by distance from the zone: 450 blocks gives 0.5, and from 765 blocks on
        // it holds at the 0.15 floor.
        float fog = (float) class_3532.method_15350(
                1.0 - access.getCameraPosition().method_1022(this.clampToZone(access.getCameraPosition())) / 900.0, 0.15, 1.0);
        if (time > 308.0f && time < TICK_BURST_END) {
            // Same 308–352 ease as the beam's fade value.
            float ramp = smoothstep((time - TICK_BURST_END + 44.0f) / 44.0f);
            post.mixTint(0x3A0006, ramp * 0.4f * fog);
            post.bloom = Math.max(post.bloom, ramp * ramp * 0.35f * fog);
            post.haze = Math.max(post.haze, ramp * ramp * 0.3f * fog);
        }
        // Seconds since the burst; this block runs until tick 506.
        float strikeProgress = (time - TICK_BURST_END) / 20.0f;
        if (strikeProgress >= 0.0f && time < TICK_STRIKE + 44) {
            drawSequence(post, strikeProgress,
                    this.target.method_1031(0.0, 40.0, 0.0), fog, 0.05f, 7, 7, 8, 7, 8, 8);
            float boost = smoothBand(strikeProgress, 0.0f, 0.05f, 3.5f, 6.0f);
            post.bloom = Math.max(post.bloom, boost * 0.9f * fog);
            post.haze = Math.max(post.haze, smoothBand(strikeProgress, 0.0f, 0.05f, 0.6f, 3.0f) * fog);
            post.glitch = Math.max(post.glitch, smoothBand(strikeProgress, 0.0f, 0.03f, 0.35f, 1.4f) * 0.55f * fog);
            // Full from tick 358 until it fades out over ticks 482–490.
            float fadeOut = smoothBand(time, 352.0f, 358.0f, TICK_STRIKE + 20, TICK_STRIKE + 28);
            post.ripple = Math.max(post.ripple, 1.4f * fadeOut);
            post.warp = Math.max(post.warp, 1.0f + 1.2f * fadeOut);
            post.mixTint(0x4A0008, fadeOut * 0.35f * fog);
            post.bloom = Math.max(post.bloom, fadeOut * 0.22f * fog);
            post.haze = Math.max(post.haze, fadeOut * 0.12f * fog);
            // Short red flare centred on ticks 483–488.
            float flare = smoothBand(time, TICK_STRIKE + 21, TICK_STRIKE + 24, TICK_STRIKE + 26, TICK_STRIKE + 40);
            post.addTint(0xFF6070, flare * 1.2f * fog);
            post.bloom = Math.max(post.bloom, flare * 0.5f * fog);
        }
    }

    private void applyFlashEffects(PostParams post, float progress, float cinematic) {
        float strike = Trajectory.strikeAlpha(progress) * cinematic;
        boolean full = Trajectory.isFullyOn(progress);
        // Overlay follows the whole cinematic blend when fully on, otherwise the strike alpha.
        post.overlay = Math.max(post.overlay, full ? cinematic : strike);
        float pulse = Trajectory.pulsePhase(progress);
        if (strike > 0.001f || full) {
            post.ripple = Math.max(post.ripple, 0.5f * (1.0f - pulse * 0.85f));
        }
        // Brief cyan haze beats at these cinematic times.
        for (float center : new float[]{126.0f, 170.0f, 204.0f, 214.0f}) {
            float band = smoothBand(progress, center - 1.0f, center, center + 1.0f, center + 5.0f);
            post.haze = Math.max(post.haze, band * 0.9f);
            post.addTint(0x9FE8FF, band * 0.18f);
        }
        // Flare and fade to black before the beam, only while fully on.
        if (full && progress < TICK_BEAM_START) {
            float flareLevel = Trajectory.flareLevel(progress);
            float flareFade = Trajectory.flareFade(progress);
            post.haze = Math.max(post.haze, flareLevel * flareLevel * 0.35f + flareFade * 0.5f);
            post.bloom = Math.max(post.bloom, flareLevel * flareLevel * 0.12f * (1.0f - flareFade));
            post.mixTint(0, flareFade * 0.6f);
        }
        if (progress >= TICK_BEAM_START && progress < TICK_BEAM_START + 6) {
            float t = progress - TICK_BEAM_START;
            // White flash held at 3.2 for the first tick, then decaying: at t = 2 it is 3.2·e^-1.6
            // ≈ 0.65.
            post.addTint(0xFFFFFF, t < 1.0f ? 3.2f : 3.2f * (float) Math.exp(-(t - 1.0f) * 1.6f));
            post.bloom = Math.max(post.bloom, (float) Math.exp(-t * 0.5f) * 1.0f);
            post.haze = Math.max(post.haze, (float) Math.exp(-t * 0.4f) * 1.2f);
            post.glitch = Math.max(post.glitch, (float) Math.exp(-t * 0.6f) * 0.7f);
        }
        // Glitch pulses from 318 to 342 in cinematic time.
        if (progress >= TICK_BEAM_START + 4 && progress < TICK_BEAM_START + 28) {
            post.glitch = Math.max(post.glitch, 0.5f * (1.0f - pulse));
            post.bloom = Math.max(post.bloom, 0.06f);
            post.haze = Math.max(post.haze, 0.3f * (1.0f - pulse));
        }
        for (float center : new float[]{331.0f, 342.0f}) {
            float band = smoothBand(progress, center - 0.5f, center, center + 1.0f, center + 3.0f);
            post.bloom = Math.max(post.bloom, band * 0.7f);
            post.haze = Math.max(post.haze, band * 1.1f);
        }
        if (progress >= 341.5f && progress < 352.0f) {
            // The dark tint grows from 0.2 at 342 to 0.55 at 352; the clamp holds 341.5–342 at
            // 0.2.
            post.mixTint(0x2A0004, 0.2f + 0.35f * smoothstep((progress - 342.0f) / 10.0f));
        }
    }

    @Override
    ParticleSample buildTransform(float time) {
        float scaled = this.timeAt(time);
        // Keyframes of time and value, eased with smoothstep between neighbours.
        float[][] keys = {
                {0.0f, -0.35f}, {4.0f, -1.4f}, {9.0f, -1.4f}, {16.0f, -2.55f},
                {60.0f, -2.55f}, {80.0f, -1.25f}, {496.0f, -1.25f}, {516.0f, -0.35f}
        };
        // Times before the first key or from 516 on keep the last value, -0.35.
        float value = keys[keys.length - 1][1];
        for (int i = 0; i < keys.length - 1; i++) {
            if (scaled >= keys[i][0] && scaled < keys[i + 1][0]) {
                float t = (scaled - keys[i][0]) / (keys[i + 1][0] - keys[i][0]);
                // Example: scaled 70 lies between 60 and 80, so t is 0.5 and the value is halfway
                // from -2.55 to -1.25, i.e. -1.9.
                value = class_3532.method_16439(smoothstep(t), keys[i][1], keys[i + 1][1]);
                break;
            }
        }
        return ParticleSample.atPosition(value, -0.12f, 0.0f)
                .withAlpha(smoothBand(scaled, 0.0f, 3.0f, TICK_FADE_END + 26, TICK_FADE_END + 34));
    }

    @Override
    boolean isOccluded(class_243 pos) {
        // Holds only strictly between the burst and the strike, and only for positions whose
        // method_1022 measure to their clamped zone point is under 40·40.
        return this.tick > TICK_BURST_END
                && this.tick < TICK_STRIKE
                && pos.method_1022(this.clampToZone(pos)) < 40.0 * 40.0;
    }

    @Override
    public void renderHud(class_332 graphics, ClientAccess access) {
        float time = this.getTime(access);
        class_310 client = access.getClient();
        // Shown only from tick 9 until the burst, with a player present.
        if (client.field_1724 == null || time < 9.0f || time >= TICK_BURST_END) {
            return;
        }
        class_243 playerPos = client.field_1724.method_19538();
        double hypot = Math.hypot(playerPos.field_1352 - this.target.field_1352, playerPos.field_1350 - this.target.field_1350);
        // Players more than 120 blocks past the radius, measured horizontally, see no HUD.
        if (hypot > this.strikeRadius + 120.0) {
            return;
        }
        class_327 font = client.field_1772;
        int width = ScreenScale.scaledWidth(graphics);
        // Alpha blinks with the fractional part of computeRise, between 255 and about 140, faster
        // as the rise speeds up.
        int alpha = (int) (255.0f * (0.55f + 0.45f * (1.0f - (float) computeRise(time) % 1.0f)));
        String label = hypot < this.strikeRadius ? "INSIDE THE STRIKE ZONE" : "ORBITAL STRIKE INBOUND";
        // Seconds to the burst adjusted by speed: tick 152 at speed 1 prints T-10.00, and 5.5
        // prints T-05.50.
        String countdown = String.format(Locale.ROOT, "T-%05.2f",
                Math.max(0.0f, (TICK_BURST_END - time) / 20.0f / this.speed));
        StarHud.drawBracketedText(graphics, font, label, width / 2, 26, (alpha << 24) | 0xFF3348, 1.5f);
        StarHud.drawTextCentered(graphics, font, countdown, width / 2, 44, 0xFFFFFFFF, 1.25f);
    }

    public void renderCountdown(class_332 graphics, ClientAccess access) {
        float progress = this.getProgressAt(access.getProgress());
        // With no cinematic time there is nothing to overlay.
        if (Float.isNaN(progress)) {
            return;
        }
        StarHud.renderOverlay(graphics, access, this, progress, CutsceneManager.getProgressFor(this.cinematicState));
    }

    class_243 getCenter() {
        return this.target;
    }
}
