/*
 * Client-side visuals and audio for a Gungnir strike, built from a network payload and registered
 * with the effect manager; for the caster it can also drive a cutscene. onTick fires sounds and
 * particles at fixed ticks: arming, the mark at 9, the flash at 290, impact at 322 and the hum at
 * 372. It also records in impactTick the tick when the blast front reaches the viewer.
 * collectRenderables, submitRender and drawHud read the same tick, impactTick and cutscene blend
 * to build shader uniforms, screen glow and HUD text. Unattenuated sounds go into a list so they
 * can be stopped together if the cutscene ends early or the flash begins.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicView;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneBuilder;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.render.GlowState;
import cyou.rimuru.shootingstardemo.client.render.ParticleSpriteRenderer;
import cyou.rimuru.shootingstardemo.client.render.RenderElement;
import cyou.rimuru.shootingstardemo.client.render.UniformSink;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.StarType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Reads target, rate, random, seedUnit and tick from StarEffect; the timing constants below are
 * shared by ticking, rendering and the HUD.
 */
public final class GungnirStrikeEffect extends StarEffect {

    static final int ARM_TICK = 7;
    static final int FIRST_CUE_TICK = 9;
    /**
     * FLASH_TICK to IMPACT_TICK is 32 ticks, 1.6 seconds at 20 ticks per second, the gap the HUD
     * shows as BRACE.
     */
    static final int FLASH_TICK = 290;
    static final int IMPACT_TICK = 322;
    static final int SOUND_CUE_TICK = 29;
    static final int CLOSE_TICKS = 22;
    static final int HUM_TICK = 372;
    private static final int PRIMARY_COLOR = 0xFF5A1F;
    private static final int SECONDARY_COLOR = 0xFFA060;
    /**
     * Derived from the payload scale through the star type's scaling and
     * GungnirSpell.scaleFromPower; range and the fallout band grow linearly with it.
     */
    public final double intensity;
    /**
     * Strike zone radius in blocks, 400 times intensity, so intensity 0.5 gives a 200-block zone.
     */
    public final float range;
    private final double innerRange;
    private final CinematicView cinematic;
    /**
     * True only when the payload's kind equals the local player's entity id; false when there is
     * no player.
     */
    public final boolean isLocal;
    /**
     * Holds only the flat, unattenuated sounds from playSound; positional sounds and cues are
     * never added, so stopSounds cannot cut them.
     */
    private final List<SoundInstance> sounds = new ArrayList<>();
    /**
     * Latches true on the first tick the cutscene blend exceeds 0.5 and never resets.
     */
    private boolean cinematicSeen;
    /**
     * Stays -1 until the blast-arrival cue fires, then holds that tick; submitRender and contains
     * branch on it.
     */
    private int impactTick = -1;
    static final int LEAD_TICKS = 19;
    // Duration of one step in the flash sequences, in seconds
    private static final float NOTE_STEP = 0.083333336F;

    /**
     * Calls super first so target and rate exist, then caches super.getCamera() because getCamera
     * is overridden to return this field.
     */
    GungnirStrikeEffect(SpellFxPayload payload) {
        super(payload);
        Minecraft mc = Minecraft.getInstance();
        this.intensity = GungnirSpell.scaleFromPower(StarType.GUNGNIR.scaling().apply(payload.scale()));
        this.innerRange = GungnirSpell.speedFromScale(intensity);
        this.range = (float) (400.0 * intensity);
        this.cinematic = super.getCamera();
        this.isLocal = mc.player != null && mc.player.getId() == payload.kind();
    }

    @Override
    public double getDuration() {
        // Lengthens the effect for large zones: range 200 gives at least 200 times 2.5 plus 200,
        // which is 700.
        return Math.max(super.getDuration(), this.range * 2.5 + 200.0);
    }

    /**
     * Inner edge of the fallout band and the radius of the corner sparks in emitFallout.
     */
    double getInnerRange() { return 6.5 * innerRange; }

    /**
     * Outer edge of the fallout band; emitFallout keeps the band at least one block wide even if
     * this falls inside the inner edge.
     */
    double getOuterRange() { return 88.0 * intensity; }

    /**
     * Blast ring radius at a tick, which emitBlastRing and the world shader use to place the
     * expanding front.
     */
    double getRampAt(double tick) {
        return GungnirSpell.targetRadiusAtTick(tick, range);
    }

    /**
     * Preloads the stretched sounds at the effect's rate before registering it. A local caster
     * gets a cutscene at that speed when one can play; other players get the title overlay
     * instead. A local caster without a playable cutscene gets neither.
     */
    public static void spawn(StarType type, SpellFxPayload payload) {
        GungnirStrikeEffect effect = new GungnirStrikeEffect(payload);
        SoundStretcher.preloadStretched("gungnir_", effect.rate);
        EffectManager.addEffect(effect);

        if (effect.isLocal && CutsceneManager.isPlayable()) {
            CutsceneManager.play(CutsceneBuilder.build(effect.getCamera(), effect).withSpeed(effect.rate));
        } else if (!effect.isLocal) {
            TitleOverlay.show(type, false, effect.getTarget());
        }
    }

    @Override
    protected int getLifetime() {
        // 1222 ticks, the same bound collectWorldLayer checks and where its late envelopes end.
        return 1222;
    }

    @Override
    public CinematicView getCamera() {
        return cinematic;
    }

    /**
     * Counts as playing only when the blend is above one half, so short fade-ins and fade-outs
     * count as world view.
     */
    boolean isCinematicPlaying() {
        return CutsceneManager.blendFor(cinematic) > 0.5F;
    }

    float getCinematicProgress(float partialTick) {
        return CutsceneManager.progressFor(cinematic, partialTick);
    }

    public Vec3 getCenter() {
        return this.target;
    }

    /**
     * Projects pos onto the strike disc. Example: target (0,64,0), range 200, pos (300,100,400)
     * gives distance 500, scale 0.4, so the result is (120,100,160), with the height offset
     * clamped to 0–80. A point within 0.001 horizontally returns target itself, which avoids
     * dividing by zero.
     */
    Vec3 clampToRange(Vec3 pos) {
        Vec3 offset = new Vec3(pos.x - target.x, 0.0, pos.z - target.z);
        double dist = offset.length();
        if (dist < 0.001) {
            return target;
        }
        double clamped = Math.min(dist, range);
        Vec3 clampedOffset = offset.scale(clamped / dist);
        return target.add(clampedOffset).add(0.0, Math.min(Math.max(pos.y - target.y, 0.0), 80.0), 0.0);
    }

    /**
     * Ticks for the blast front to reach a horizontal distance. Out to 1.3 times range it uses
     * GungnirSpell.ticksForRise; beyond that it adds one tick per 17 blocks. With range 200,
     * distance 430 gives ticksForRise(260) plus 10.
     */
    double getFalloff(double horizontalDistance) {
        double flat = range * 1.3;
        if (horizontalDistance <= flat) {
            return GungnirSpell.ticksForRise(horizontalDistance, range);
        }
        return GungnirSpell.ticksForRise(flat, range) + (horizontalDistance - flat) / 17.0;
    }


    @Override
    protected void onStart() {
        // Clears any tracked sounds left over before this effect's own cues begin.
        stopSounds();
    }

    @Override
    protected void onTick(Minecraft mc, ClientLevel level, int tick) {
        // If a cutscene was seen and has ended before the flash while its sounds still play, they
        // are cut so narration does not run on over the world view.
        boolean cutscene = isCinematicPlaying();
        cinematicSeen = cinematicSeen || cutscene;
        if (cinematicSeen && !cutscene && !sounds.isEmpty() && tick < FLASH_TICK) {
            stopSounds(); // cutscene left early: stop its sounds
        }

        // strikerAnchor is the camera position pulled into the strike zone, so the mark and
        // countdown sound from the nearest point of the zone rather than from far away.
        Vec3 caster = getEntityPosition(level);
        Vec3 playerPos = EffectManager.getCameraPos();
        Vec3 strikerAnchor = clampToRange(playerPos);
        double horizontalDistance = Math.hypot(playerPos.x - target.x, playerPos.z - target.z);
        boolean nearby = horizontalDistance < 2000.0;

        if (tick == 0) {
            // Only the local player can see the space scene, so only they preload its samplers.
            if (isLocal) {
                GungnirSpaceScene.SAMPLERS.values().forEach(ParticleSpriteRenderer::preload);
            }
            playSound(ModSounds.STAR_ARM, caster, 0.8f, cutscene);
        }
        if (tick == 7) {
            playSound(ModSounds.STAR_PRESS, caster, 0.9f, cutscene);
        }
        if (tick == 9) {
            playSound(ModSounds.GUNGNIR_MARK, cutscene ? target : strikerAnchor, 1.0f, cutscene);
            // Fifty dust puffs at the target; every third is the lighter color, which is 17 of the
            // 50.
            for (int i = 0; i < 50; i++) {
                int col = i % 3 == 0 ? 0xFFD2B0 : PRIMARY_COLOR;
                ParticleOptions dust = dust(col, 1.0f);
                spawnParticle(level, dust, target.add(0, 0.2, 0), gaussian(0.3), 0.1 + random.nextDouble() * 0.5, gaussian(0.3));
            }
        }
        // Outside the cutscene, the countdown replaces the cutscene's narration cues.
        if (tick == SOUND_CUE_TICK && !cutscene) {
            playSound(ModSounds.GUNGNIR_COUNTDOWN, strikerAnchor, 1.0f, false);
        }
        // Cutscene narration is played flat, so each of these is tracked and stoppable.
        if (cutscene) {
            if (tick == 44) playSound(ModSounds.GUNGNIR_ASCENT, target, 1.0f, true);
            if (tick == 124) playSound(ModSounds.GUNGNIR_RING, target, 1.0f, true);
            if (tick == 146) playSound(ModSounds.GUNGNIR_LOAD, target, 1.0f, true);
            if (tick == 168) playSound(ModSounds.GUNGNIR_SPIN, target, 1.0f, true);
            if (tick == 247) playSound(ModSounds.GUNGNIR_RELEASE, target, 1.0f, true);
            if (tick == 256) playSound(ModSounds.GUNGNIR_FLIGHT, target, 1.0f, true);
        }

        // Three small dust motes each tick from 9 through 321 keep the mark visible until impact.
        if (tick >= FIRST_CUE_TICK && tick < IMPACT_TICK) {
            for (int i = 0; i < 3; i++) {
                int col = i == 0 ? 0xFFE2C8 : PRIMARY_COLOR;
                ParticleOptions dust = dust(col, 0.6f + random.nextFloat() * 0.5f);
                spawnParticle(level, dust, target.add(gaussian(0.25), 0.1, gaussian(0.25)), gaussian(0.08), 0.05 + random.nextDouble() * 0.25, gaussian(0.08));
            }
        }
        if (tick == FLASH_TICK) {
            // The flash silences every tracked sound. The hush plays only in the cutscene or
            // within 2000 blocks, at volume 1.2 minus distance/2000 clamped to 0.3–1, so 1000
            // blocks gives 0.7.
            stopSounds();
            if (cutscene || nearby) {
                playCue(ModSounds.GUNGNIR_HUSH, cutscene ? 1.0f : (float) net.minecraft.util.Mth.clamp(1.2 - horizontalDistance / 2000.0, 0.3, 1.0));
            }
        }
        // At tick 320 a trail 1.6 times range wide is added.
        if (tick == FLASH_TICK + 30) {
            double width = range * 1.6;
            ShootingTrails.addTrail(target, level.getGameTime(), 2L, width, seedUnit);
        }
        // Over ticks 283–321, f rises from 0.025 toward 1 and the count grows as 26 times f
        // squared. Tick 302 gives f 0.5 and 6 puffs. Taking the square root of the random radius
        // spreads the points evenly over the disc's area.
        if (tick > IMPACT_TICK - 40 && tick < IMPACT_TICK) {
            float f = (tick - IMPACT_TICK + 40) / 40.0f;
            int amount = (int) (26.0f * f * f);
            for (int i = 0; i < amount; i++) {
                double a = random.nextDouble() * 3.141592653589793 * 2.0;
                double radius = Math.sqrt(random.nextDouble()) * range;
                Vec3 pos = surfaceAt(level, target.x + Math.cos(a) * radius, target.z + Math.sin(a) * radius);
                ParticleOptions dust = dust(0xB8A8A0, 1.4f);
                spawnParticle(level, dust, pos.add(0, 0.4, 0), 0.0, 0.2 + random.nextDouble() * 0.4, 0.0);
            }
        }
        if (tick == IMPACT_TICK) {
            if (cutscene || nearby) {
                playCue(ModSounds.GUNGNIR_CRACK, cutscene ? 1.0f : 0.8f);
            }
            // Three hundred burst particles cycle through three colors by i modulo 3 and fly
            // outward at random angles.
            for (int i = 0; i < 300; i++) {
                double a = random.nextDouble() * 3.141592653589793 * 2.0;
                double s = 1.0 + random.nextDouble() * 4.0;
                double d = 0.5 + random.nextDouble() * 2.0;
                int col = i % 3 == 0 ? 0xFFF0E0 : i % 3 == 1 ? SECONDARY_COLOR : PRIMARY_COLOR;
                ParticleOptions dust = dust(col, 2.0f + random.nextFloat() * 2.0f);
                spawnParticle(level, dust, target.add(gaussian(3.0), random.nextDouble() * 8.0, gaussian(3.0)), Math.cos(a) * d, s, Math.sin(a) * d);
            }
        }
        // The ring is emitted from impact through tick 377; emitBlastRing also stops on its own
        // once the ring passes 1.4 times range.
        if (tick >= IMPACT_TICK && tick < 378) {
            emitBlastRing(level, tick);
        }
        // In the cutscene the front always arrives at 341; otherwise the arrival time depends on
        // distance. The boom fires once, on the first tick at or after both impact and arrival,
        // and only within 4000 blocks. Its strength is 1.3 minus distance/1600 clamped to 0.35–1,
        // so 800 blocks gives 0.8 and a flash of 1.92.
        double flightTicks = cutscene ? 341.0 : getFalloff(horizontalDistance);
        if (impactTick < 0 && tick >= IMPACT_TICK && tick >= flightTicks && horizontalDistance < 4000.0) {
            impactTick = tick;
            float amount = (float) net.minecraft.util.Mth.clamp(1.3 - horizontalDistance / 1600.0, 0.35, 1.0);
            playCue(ModSounds.GUNGNIR_BOOM, cutscene ? 1.0f : amount);
            EffectManager.addFlash(playerPos, 2.4f * amount, 4000.0);
        }
        // Wind follows two ticks after the boom and fades faster with distance, reaching its 0.2
        // floor at 900 blocks.
        if (impactTick >= 0 && tick == impactTick + 2) {
            playCue(ModSounds.GUNGNIR_WIND, cutscene ? 1.0f : (float) net.minecraft.util.Mth.clamp(1.2 - horizontalDistance / 900.0, 0.2, 1.0));
        }
        if (tick == HUM_TICK) {
            // The hum sits above the target at the camera's height, kept between the target's y
            // and 300 blocks above it.
            Vec3 air = new Vec3(target.x, Math.min(Math.max(playerPos.y, target.y), target.y + 300.0), target.z);
            playSound(ModSounds.GUNGNIR_HUM, cutscene ? target : air, cutscene ? 1.0f : 0.9f, cutscene);
        }
        // Fallout runs from tick 323 through 1121, matching emitFallout's 800-tick decay.
        if (tick > IMPACT_TICK && tick < IMPACT_TICK + 800) {
            emitFallout(level, tick);
        }
    }

    /**
     * emitSequence steps through each array at NOTE_STEP per entry; their lengths, 14 and 11, set
     * how long the two strobe sections last.
     */
    private static final int[] BURST_PATTERN = {17, 20, 15, 18, 19, 20, 16, 0, 18, 17, 20, 6, 15, 19};
    private static final int[] TRAIL_PATTERN = {20, 16, 18, 20, 15, 19, 17, 20, 1, 18, 15};
    static final int PHASE_COUNT = 5;

    /**
     * Scatters debris just inside the current ring radius, from 0.96 to 1.02 of it. Two of every
     * three particles are aimed within a Gaussian spread of the viewer's bearing, so the ring
     * reads best from where the player stands. The first tick emits 60 particles and later ticks
     * emit 90.
     */
    private void emitBlastRing(ClientLevel level, int tick) {
        double radius = getRampAt(tick);
        if (radius > range * 1.4) {
            return;
        }
        Vec3 playerPos = EffectManager.getCameraPos();
        double toPlayer = Math.atan2(playerPos.z - target.z, playerPos.x - target.x);
        boolean entry = tick == IMPACT_TICK;
        int drawCount = entry ? 60 : 90;
        for (int i = 0; i < drawCount; i++) {
            double angle = (i % 3 == 0) ? random.nextDouble() * 3.141592653589793 * 2.0 : toPlayer + gaussian(0.5);
            double reach = radius * (0.96 + random.nextDouble() * 0.06);
            Vec3 pos = surfaceAt(level, target.x + Math.cos(angle) * reach, target.z + Math.sin(angle) * reach);
            // Samples the block just below the surface point. Even-numbered particles throw chunks
            // of it, unless it is air.
            BlockState state = level.getBlockState(BlockPos.containing(pos.x, pos.y - 0.5, pos.z));
            double speed = 0.8 + random.nextDouble() * 1.4;
            if (!state.isAir() && i % 2 == 0) {
                BlockParticleOption chunk = new BlockParticleOption(ParticleTypes.BLOCK, state);
                spawnParticle(level, chunk, pos.add(0, 0.4, 0), Math.cos(angle) * speed, 0.3 + random.nextDouble() * 0.9, Math.sin(angle) * speed);
            }
            // About a quarter of the dust is the lighter shade.
            int dustColor = random.nextFloat() < 0.25f ? 0xD8C8B8 : 0x8A7E74;
            ParticleOptions dust = dust(dustColor, 2.2f + random.nextFloat() * 1.6f);
            spawnParticle(level, dust, pos.add(0, random.nextDouble() * 4.0, 0), Math.cos(angle) * speed * 0.7, 0.05 + random.nextDouble() * 0.25, Math.sin(angle) * speed * 0.7);
        }
    }

    private void emitFallout(ClientLevel level, int tick) {
        // Falls linearly from 1 at impact to 0 at impact plus 800; tick 722 gives 0.5.
        float decay = 1.0f - (tick - IMPACT_TICK) / 800.0f;
        // Embers fall only during the first 120 ticks after impact. They start 40–160 blocks above
        // the target within 0.6 of range, about 59 per tick at first.
        if (tick < IMPACT_TICK + 120) {
            int ambers = (int) (60.0f * decay);
            for (int i = 0; i < ambers; i++) {
                double a = random.nextDouble() * 3.141592653589793 * 2.0;
                double radius = Math.sqrt(random.nextDouble()) * range * 0.6;
                double y = target.y + 40.0 + random.nextDouble() * 120.0;
                Vec3 pos = new Vec3(target.x + Math.cos(a) * radius, y, target.z + Math.sin(a) * radius);
                int col = random.nextBoolean() ? PRIMARY_COLOR : SECONDARY_COLOR;
                ParticleOptions dust = dust(col, 0.6f + random.nextFloat() * 0.5f);
                spawnParticle(level, dust, pos, gaussian(0.05), -0.2 - random.nextDouble() * 0.3, gaussian(0.05));
            }
        }
        // The plus one keeps at least one dark dust puff per tick even as decay reaches zero.
        int basalts = (int) (10.0f * decay) + 1;
        for (int i = 0; i < basalts; i++) {
            double a = random.nextDouble() * 3.141592653589793 * 2.0;
            double radius = getInnerRange() + 2.0 + random.nextDouble() * Math.max(1.0, getOuterRange() - getInnerRange() - 2.0);
            Vec3 pos = surfaceAt(level, target.x + Math.cos(a) * radius, target.z + Math.sin(a) * radius);
            ParticleOptions dust = dust(0x5A504C, 2.6f + random.nextFloat() * 1.4f);
            spawnParticle(level, dust, pos.add(0, 0.5, 0), gaussian(0.02), 0.08 + random.nextDouble() * 0.12, gaussian(0.02));
        }
        // Every third tick a six-particle puff appears at one of four diagonal points (45°, 135°,
        // 225° or 315°). It sits just inside the inner range around the centre of the target
        // block, at a random height up to 260.
        if (tick % 3 == 0) {
            double y = target.y + random.nextDouble() * 260.0;
            double a = random.nextInt(4) * 3.141592653589793 * 0.5 + 0.7853981633974483;
            double radius = getInnerRange() - 0.2;
            double x = Mth.floor(target.x) + 0.5 + Math.cos(a) * radius;
            double z = Mth.floor(target.z) + 0.5 + Math.sin(a) * radius;
            Vec3 pos = new Vec3(x, y, z);
            for (int i = 0; i < 6; i++) {
                int col = i % 2 == 0 ? SECONDARY_COLOR : PRIMARY_COLOR;
                ParticleOptions dust = dust(col, 0.5f);
                spawnParticle(level, dust, pos, Math.cos(a) * 0.15 + gaussian(0.05), gaussian(0.05), Math.sin(a) * 0.15 + gaussian(0.05));
            }
        }
    }

    @Override
    public void collectRenderables(RenderContext ctx, List<RenderElement> out) {
        // Space strength is zero unless cutscene progress is a number and the blend is above
        // 0.001. The world layer is dropped only once space is nearly opaque, so during
        // transitions both layers are submitted.
        float tick = getElapsedTicks(ctx);
        float progress = getCinematicProgress(ctx.partialTick());
        float blend = CutsceneManager.blendFor(cinematic);
        boolean render = (!Float.isNaN(progress) && blend > 0.001F);
        float cinematicStrength = render ? GungnirSpaceScene.spaceBlend(progress) * blend : 0.0F;

        if (cinematicStrength < 0.999F) {
            collectWorldLayer(ctx, out, tick);
        }

        if (cinematicStrength > 0.001F) {
            // The seed is copied into a local so the deferred lambdas use the value from
            // collection time.
            float seedSnapshot = seedUnit;
            out.add(new RenderElement("gungnir_space", sink -> {
                GungnirSpaceScene.SAMPLERS.forEach(sink::setSampler);
                GungnirSpaceScene.renderSpace(progress, cinematicStrength, seedSnapshot, particleDispatcher(sink));
            }));
            if (GungnirSpaceScene.showsMech(progress)) {
                out.add(new RenderElement("gungnir_mech", sink -> {
                    GungnirSpaceScene.renderMech(progress, seedSnapshot, particleDispatcher(sink));
                }));
            }
        }
    }

    /**
     * Routes a uniform by array length: 1 to 4 floats map to scalar and vector setters, and any
     * other length, including empty, goes to setFloatArray.
     */
    private static BiConsumer<String, float[]> particleDispatcher(UniformSink sink) {
        return (name, value) -> {
            switch (value.length) {
                case 1 -> sink.setFloat(name, value[0]);
                case 2 -> sink.setVec2(name, value[0], value[1]);
                case 3 -> sink.setVec3(name, value[0], value[1], value[2]);
                case 4 -> sink.setVec4(name, value[0], value[1], value[2], value[3]);
                default -> sink.setFloatArray(name, value);
            }
        };
    }

    private void collectWorldLayer(RenderContext ctx, List<RenderElement> out, float tick) {
        // Submits nothing before tick 8 or after the 1222-tick lifetime.
        if (tick < 8.0F || tick > 1222.0F) {
            return;
        }
        ClientLevel level = ctx.minecraft().level;

        float preBuild = window(tick, FIRST_CUE_TICK, FIRST_CUE_TICK + 1.5F, IMPACT_TICK - 22, IMPACT_TICK - 4);
        // Rises linearly from 0 to 1 over the 22 ticks before impact; tick 311 gives 0.5.
        float domeClose = tick >= IMPACT_TICK - 22 && tick < IMPACT_TICK ? (tick - (IMPACT_TICK - 22)) / 22.0F : 0.0F;
        // -1 before impact, then seconds since impact.
        float flashDist = tick >= IMPACT_TICK ? (tick - IMPACT_TICK) / 20.0F : -1.0F;
        float targetRadiusTicks = (float) getRampAt(tick);
        float losing = window(tick, IMPACT_TICK + 1, IMPACT_TICK + 6, IMPACT_TICK + 200, IMPACT_TICK + 320);
        float aftershock = window(tick, 9.0F, 21.0F, IMPACT_TICK - 30, IMPACT_TICK - 22);
        float shimmer = (float) getSwellCurve(tick);
        // Both glows ramp in with smoothStep, over 3 and 4 ticks, then decay exponentially with
        // time constants of 700 and 160 ticks, so the flash fades much sooner.
        float flashGlow = tick < IMPACT_TICK ? 0.0F : (float) Math.exp(-(tick - IMPACT_TICK) / 700.0) * smoothStep((tick - IMPACT_TICK) / 3.0F);
        float blastPressure = tick < IMPACT_TICK + 3 ? 0.0F : window(tick, IMPACT_TICK + 3, IMPACT_TICK + 30, 1142.0F, 1222.0F);
        float flash = tick < IMPACT_TICK ? 0.0F : smoothStep((tick - IMPACT_TICK) / 4.0F) * (float) Math.exp(-(tick - IMPACT_TICK) / 160.0);
        float aftermath = window(tick, IMPACT_TICK + 2, IMPACT_TICK + 20, IMPACT_TICK + 500, IMPACT_TICK + 800);
        float brace = tick < IMPACT_TICK ? 0.0F : window(tick, IMPACT_TICK, IMPACT_TICK + 0.5F, 1142.0F, 1222.0F);
        float shockRing = tick < IMPACT_TICK ? 0.0F : window(tick, IMPACT_TICK, IMPACT_TICK + 0.5F, 392.0F, 432.0F);
        float impactPulse = tick < IMPACT_TICK ? 0.0F : window(tick, 322.4F, 323.6F, 338.0F, 352.0F);

        Vec3 heart = ctx.toCameraRelative(target);
        double here = ctx.cameraPos().y;
        // Heights are passed relative to the camera. Without a level, 320 and -64 stand in as the
        // world's top and bottom.
        float feet = (float) ((level == null ? 320 : level.getMaxY()) - here);
        int worldBottom = level == null ? -64 : level.getMinY();
        float surface = (float) (GungnirSpell.groundLevel(worldBottom, target.y) - here);
        float floor = (float) (worldBottom + 2 - here);

        float seedSnapshot = seedUnit;
        // Packs the state into Target and six vec4 uniforms, P0 to P5; timeSeconds converts ticks
        // at 20 per second.
        out.add(new RenderElement("gungnir_world", sink -> {
            float timeSeconds = tick / 20.0F;
            sink.setVec3("Target", heart);
            sink.setVec4("P0", timeSeconds, seedSnapshot, preBuild, domeClose);
            sink.setVec4("P1", flashDist, targetRadiusTicks, range, losing);
            sink.setVec4("P2", aftershock, shimmer, (float) heart.y, flashGlow);
            sink.setVec4("P3", blastPressure, flash, surface, aftermath);
            sink.setVec4("P4", feet, floor, (float) getInnerRange(), 1.0F);
            sink.setVec4("P5", brace, shockRing, impactPulse, (float) intensity);
        }));
    }

    /**
     * Zero before tick 29. After that, progress in seconds is capped at 13.05 (tick 290), and the
     * value is 0.6p plus 3.4·windup·(p/windup)³/3. The slope grows from 0.6 to 4.0 per second,
     * reaching about 22.62 at the cap. The HUD pulses on the fractional part of this value.
     */
    static double getSwellCurve(double tick) {
        if (tick < 29.0) return 0.0;
        double windup = 13.05;
        double progress = Math.min(tick - 29.0, 261.0) / 20.0;
        double ratio = progress / windup;
        double linearPart = 0.6 * progress;
        double easePart = 3.4 * windup * ratio * ratio * ratio / 3.0;
        return linearPart + easePart;
    }

    /**
     * Cubic ease 3f² − 2f³ on a value clamped to 0–1; 0.5 maps to 0.5 and 0.25 maps to 0.15625.
     */
    static float smoothStep(float value) {
        float f = net.minecraft.util.Mth.clamp(value, 0.0f, 1.0f);
        return f * f * (3.0f - 2.0f * f);
    }

    @Override
    public void submitRender(RenderContext ctx, GlowState sink) {
        float tick = getElapsedTicks(ctx);
        float progress = getCinematicProgress(ctx.partialTick());
        float blend = CutsceneManager.blendFor(cinematic);
        boolean render = (!Float.isNaN(progress) && blend > 0.001F);
        // Cutscene glow is added first; once the space scene is more than half blended in, the
        // world-based glow below is skipped.
        if (render) {
            addGlow(sink, progress, blend);
        }
        if (render && GungnirSpaceScene.spaceBlend(progress) > 0.5F) {
            return;
        }

        double dist = ctx.cameraPos().distanceTo(clampToRange(ctx.cameraPos()));
        // Distance is measured to the nearest point of the zone, so inside the zone it is 0 and
        // lit is 1. At 600 blocks lit is 0.5, and it floors at 0.2 from 960 blocks outward; in the
        // cutscene lit is always 1.
        float lit = render ? 1.0f : (float) net.minecraft.util.Mth.clamp(1.0 - dist / 1200.0, 0.2, 1.0);

        if (tick > 300.0F && tick < IMPACT_TICK) {
            // From tick 301 to 321 the pull eases in over the 22 ticks ending at impact, with
            // shake rising as its cube.
            float pull = smoothStep((tick - IMPACT_TICK + 22.0F) / 22.0F);
            sink.addBloom(0x0A0200, pull * 0.55f * lit);
            sink.bloom = Math.max(sink.bloom, pull * pull * 0.35f * lit);
            sink.shake = Math.max(sink.shake, pull * pull * pull * 0.25f * lit);
        }

        float burst = (tick - IMPACT_TICK) / 20.0f;
        if (burst >= 0.0f && burst < 6.0f) {
            // Strobing starts 0.05 seconds after impact. Even steps kick shake and odd steps kick
            // bloom, each decaying across its step. The strobe cap is set to 12, or lowered to 12
            // if a higher cap is already set.
            float noteT = burst - 0.05f;
            if (noteT >= 0.0f && noteT < BURST_PATTERN.length * NOTE_STEP) {
                Vec3 gemEye = target.add(0, 10, 0);
                emitSequence(sink, noteT, gemEye, lit, NOTE_STEP, BURST_PATTERN);
                int note = (int) (noteT / NOTE_STEP);
                float inNote = noteT / NOTE_STEP - note;
                sink.strobeCap = sink.strobeCap > 0.0f ? Math.min(sink.strobeCap, 12.0f) : 12.0f;
                if (note % 2 == 0) {
                    sink.shake = Math.max(sink.shake, (1.0f - inNote) * 0.9f * lit);
                } else {
                    sink.bloom = Math.max(sink.bloom, (1.0f - inNote) * 1.4f * lit);
                }
            }
            sink.shake = Math.max(sink.shake, window(burst, 0.0f, 0.02f, 0.4f, 1.4f) * 0.7f * lit);
            sink.bloom = Math.max(sink.bloom, window(burst, 0.0f, 0.02f, 0.5f, 2.0f) * 1.0f * lit);
            sink.vignette = Math.max(sink.vignette, 1.2f * window(burst, 0.0f, 0.1f, 2.0f, 5.0f));
            sink.zoom = Math.max(sink.zoom, 1.0f + 1.2f * window(burst, 0.0f, 0.1f, 1.0f, 3.0f));
            // If the pattern has ended and the blast front still has not reached the viewer, a
            // steady glow fills the wait.
            if (impactTick < 0 && burst > BURST_PATTERN.length * NOTE_STEP) {
                boostGlow(sink, window(burst, 0.9f, 1.1f, 6.0f, 6.0f) * 0.6f * lit, 0.0f);
            }
        }

        if (impactTick >= 0) {
            // Seconds since the blast reached the viewer, shown for 8 seconds. The trail strobe
            // lasts 11 steps, about 0.92 seconds, with strong shake on even steps.
            float blast = (tick - impactTick) / 20.0f;
            if (blast >= 0.0f && blast < 8.0f) {
                float boom = render ? 1.0f : lit;
                if (blast < TRAIL_PATTERN.length * NOTE_STEP) {
                    emitSequence(sink, blast, target.add(0, 10, 0), boom, NOTE_STEP, TRAIL_PATTERN);
                    sink.strobeCap = sink.strobeCap > 0.0f ? Math.min(sink.strobeCap, 12.0f) : 12.0f;
                    boolean evenNote = (int) (blast / NOTE_STEP) % 2 == 0;
                    sink.shake = Math.max(sink.shake, evenNote ? 1.0f * boom : 0.3f * boom);
                }
                sink.flash = Math.max(sink.flash, window(blast, 0.0f, 0.02f, 0.8f, 3.5f) * 2.4f * boom);
                sink.bloom = Math.max(sink.bloom, window(blast, 0.0f, 0.02f, 0.3f, 1.6f) * 1.3f * boom);
                sink.shake = Math.max(sink.shake, window(blast, 0.0f, 0.02f, 0.2f, 0.9f) * 0.6f * boom);
                float sparkle = window(blast, 0.2f, 1.0f, 4.0f, 8.0f);
                sink.addBloom(0x2A1A10, sparkle * 0.45f * boom);
                sink.aberration = Math.max(sink.aberration, 0.25f * sparkle * boom);
            }
        }
        // A long, soft vignette follows impact regardless of whether the blast has arrived.
        if (burst >= 0.0f) {
            sink.vignette = Math.max(sink.vignette, 0.8f * window(burst, 0.5f, 3.0f, 20.0f, 40.0f));
        }
    }

    /**
     * The tick parameter here is cutscene progress, not effect time. Each effect is folded in with
     * max, or added as tint or bloom, at fixed progress marks: chimes at 84 and 110, aim and
     * launch around 124–147, ignition at 160, the rise with six sparks from 168 to 252, a white
     * peak at 252, the bend and touch before 290, the explosion from 288 to 300, and a final white
     * tint at 300.
     */
    private void addGlow(GlowState out, float tick, float blend) {
        float base = GungnirSpaceScene.spaceBlend(tick) * blend;
        out.cinematicBlend = Math.max(out.cinematicBlend, base);
        if (base > 0.001f) {
            out.vignette = Math.max(out.vignette, 0.55f);
        }

        for (float beat : new float[]{84.0F, 110.0F}) {
            float chime = window(tick, beat - 1.0f, beat, beat + 1.0f, beat + 5.0f);
            out.bloom = Math.max(out.bloom, chime * 0.9f);
            out.addTint(0xFFC9A0, chime * 0.22f);
        }

        float aim = window(tick, 124.0F, 128.0F, 140.0F, 146.0F);
        out.bloom = Math.max(out.bloom, aim * 0.2f);
        float launch = window(tick, 141.0F, 145.0F, 146.0F, 147.0F);
        out.shake = Math.max(out.shake, launch * 0.5f);

        float ignite = tick - 160.0F;
        if (ignite >= 0.0f && ignite < 12.0f) {
            out.flash = Math.max(out.flash, (float) Math.exp(-ignite * 0.5f) * 0.9f);
            out.bloom = Math.max(out.bloom, (float) Math.exp(-ignite * 0.4f) * 0.7f);
            out.addTint(0xFFE6C8, (float) Math.exp(-ignite * 1.2f) * 0.6f);
        }

        if (tick >= 168.0F && tick < 252.0F) {
            float rise = (tick - 168.0F) / 84.0F;
            out.flash = Math.max(out.flash, 0.05f + 0.35f * rise * rise);
            out.bloom = Math.max(out.bloom, 0.1f + 0.6f * rise * rise);
            // Shake in the rise stops between 202 and 226 and resumes afterwards.
            boolean inner = tick < 202.0F || tick >= 226.0F;
            if (inner) {
                out.shake = Math.max(out.shake, 0.55f * rise * rise);
            }
            // Sparks 1 to 6 come at ticks from GungnirSpaceScene.sparkTick; each later spark
            // flashes harder, from 0.4 up to 0.9.
            for (int i = 1; i < 7; i++) {
                float sparkTick = (float) GungnirSpaceScene.sparkTick(i);
                float spark = window(tick, sparkTick - 0.5f, sparkTick, sparkTick + 0.5f, sparkTick + 3.0f);
                out.flash = Math.max(out.flash, spark * (0.3f + 0.1f * i));
                out.bloom = Math.max(out.bloom, spark * 0.8f);
                out.addTint(0xFFD8B0, spark * 0.15f * i / 6.0F);
            }
        }

        float bright = tick - 252.0F;
        if (bright >= 0.0f && bright < 10.0f) {
            out.addTint(0xFFFFFF, bright < 1.0f ? 3.6f : 3.6f * (float) Math.exp(-(bright - 1.0f) * 1.4f));
            out.flash = Math.max(out.flash, (float) Math.exp(-bright * 0.45f) * 1.3f);
            out.bloom = Math.max(out.bloom, (float) Math.exp(-bright * 0.35f) * 1.4f);
            out.shake = Math.max(out.shake, (float) Math.exp(-bright * 0.5f) * 0.8f);
        }

        if (tick >= 256.0F && tick < 290.0f) {
            out.shake = Math.max(out.shake, 0.3f);
            float windup = window(tick, 262.0F, 263.0F, 264.0F, 265.0F);
            out.bloom = Math.max(out.bloom, windup * 0.9f);
            out.shake = Math.max(out.shake, windup * 0.5f);
            float bend = window(tick, 266.0F, 268.0F, 275.0F, 277.0F);
            out.flash = Math.max(out.flash, bend * 0.4f);
            float kiss = window(tick, 284.0F, 285.0F, 285.5F, 287.0F);
            out.flash = Math.max(out.flash, kiss * 0.5f);
            out.bloom = Math.max(out.bloom, kiss * 0.6f);
        }

        if (tick >= 288.0f && tick < 300.0f) {
            float explode = smoothStep((tick - 290.0F + 2.0f) / 6.0f);
            out.flash = Math.max(out.flash, explode * 0.8f);
            out.bloom = Math.max(out.bloom, explode * 0.8f);
            out.addBloom(0x4A1400, explode * 0.4f);
            out.aberration = Math.max(out.aberration, explode * 0.3f);
            out.vignette = Math.max(out.vignette, 0.9f * explode);
        }
        out.addTint(0xFFFFFF, window(tick, 300.0F, 300.2F, 300.6F, 303.0F) * 1.4f);
    }

    @Override
    StarEffect.EffectHit getSpan(float tick) {
        // Keyframes of tick and value, eased with smoothStep between neighbours; t=70 lies between
        // -2.6 and -1.3 at p 0.5, giving -1.95. Before the first key or from 432 on, x keeps the
        // last key's value of -0.35.
        float t = interpolatedTick(tick);
        float[][] path = {
                {0.0f, -0.35f}, {4.0f, -1.4f}, {9.0f, -1.4f}, {16.0f, -2.6f},
                {60.0f, -2.6f}, {80.0f, -1.3f},
                {402.0f, -1.3f}, {432.0f, -0.35f}
        };
        float x = path[path.length - 1][1];
        for (int i = 0; i < path.length - 1; i++) {
            if (t >= path[i][0] && t < path[i + 1][0]) {
                float p = smoothStep((t - path[i][0]) / (path[i + 1][0] - path[i][0]));
                x = net.minecraft.util.Mth.lerp(p, path[i][1], path[i + 1][1]);
                break;
            }
        }
        return StarEffect.EffectHit.of(x, -0.12f, 0.0f).withAlpha(window(t, 0.0f, 3.0f, 428.0f, 436.0f));
    }

    @Override
    boolean contains(Vec3 pos) {
        // True from tick 290 up to 521, only while the blast has not yet reached the viewer, and
        // only within 2000 blocks horizontally.
        return tick >= 290 && impactTick < 0 && tick < 522
                && Math.hypot(pos.x - target.x, pos.z - target.z) < 2000.0;
    }

    @Override
    public void drawHud(GuiGraphicsExtractor g, RenderContext ctx) {
        float tick = getElapsedTicks(ctx);
        Minecraft mc = ctx.minecraft();
        // The HUD shows from tick 9 until impact, only within range plus 150 blocks of the
        // player's position, not the camera's.
        if (mc.player == null || tick < 9.0F || tick >= IMPACT_TICK) {
            return;
        }
        Vec3 playerPos = mc.player.position();
        double horizontalDistance = Math.hypot(playerPos.x - target.x, playerPos.z - target.z);
        if (horizontalDistance > range + 150.0) {
            return;
        }
        Font font = mc.font;
        int yOff = 0;
        int width = GuiScale.scaledWidth(g);
        // From the flash on, BRACE blinks every 2 ticks between full alpha and 0x78.
        if (tick >= FLASH_TICK) {
            boolean flash = ((int)(tick / 2)) % 2 == 0;
            int alpha = flash ? 0xFF : 0x78;
            StarHudRenderer.drawBracketedText(g, font, "BRACE", width / 2, 26 + yOff, (alpha << 24) | 0xFF5A1F, 1.5f);
            return;
        }
        float swell = (float) getSwellCurve(tick);
        // Alpha runs from 255 down to about 140 as the swell's fractional part climbs, so the text
        // pulses faster as the swell speeds up.
        int alpha = (int)(255.0f * (0.55f + 0.45f * (1.0f - swell % 1.0f)));
        int color = (alpha << 24) | 0xFF5A1F;
        String msg = horizontalDistance < range ? "INSIDE THE STRIKE ZONE" : "KINETIC STRIKE INBOUND";
        // Time to impact is divided by rate, so at tick 122 and rate 1 the clock shows T-10.00;
        // the format pads to width 5, so 9.5 shows as 09.50.
        float secs = (IMPACT_TICK - tick) / 20.0f / rate;
        String clock = String.format(Locale.ROOT, "T-%05.2f", Float.valueOf(Math.max(0.0f, secs)));
        StarHudRenderer.drawBracketedText(g, font, msg, width / 2, 26 + yOff, color, 1.5f);
        StarHudRenderer.drawCenteredText(g, font, clock, width / 2, 44 + yOff, -1, 1.25f);
    }

    public void renderOverlay(GuiGraphicsExtractor g, RenderContext ctx) {
        float progress = getCinematicProgress(ctx.partialTick());
        // NaN progress means no cutscene is running for this view, so the ship HUD is skipped.
        if (Float.isNaN(progress)) {
            return;
        }
        ShipHud.render(g, ctx, this, progress, CutsceneManager.blendFor(cinematic));
    }

    /**
     * Flat sounds play unattenuated at volume up to 1 and are tracked for stopSounds. Others play
     * at where with linear attenuation and volume times 16; both pass rate to PitchShiftedSound.
     */
    private SoundInstance playSound(SoundEvent sound, Vec3 where, float volume, boolean flat) {
        PitchShiftedSound instance;
        if (flat) {
            instance = new PitchShiftedSound(rate, sound.location(), SoundSource.PLAYERS, Math.min(1.0f, volume), 1.0f, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
            sounds.add(instance);
        } else {
            instance = new PitchShiftedSound(rate, sound.location(), SoundSource.PLAYERS, volume * 16.0f, 1.0f, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.LINEAR, where.x, where.y, where.z, false);
        }
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    /**
     * Cues are flat but not tracked, so stopSounds at the flash or an early cutscene exit cannot
     * cut them.
     */
    private void playCue(SoundEvent sound, float volume) {
        playCuePitched(sound, volume, 1.0f);
    }

    private void playCuePitched(SoundEvent sound, float volume, float pitch) {
        PitchShiftedSound instance = new PitchShiftedSound(rate, sound.location(), SoundSource.PLAYERS, Math.min(1.0f, volume), pitch, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        Minecraft.getInstance().getSoundManager().play(instance);
    }

    private void stopSounds() {
        for (SoundInstance instance : sounds) {
            Minecraft.getInstance().getSoundManager().stop(instance);
        }
        // Clearing after stopping means a later call does not stop the same instances again.
        sounds.clear();
    }

    private Vec3 surfaceAt(ClientLevel level, double x, double z) {
        int ix = net.minecraft.util.Mth.floor(x);
        int iz = net.minecraft.util.Mth.floor(z);
        // Uses the heightmap that ignores leaves. A column whose top is at or below the world's
        // minimum falls back to the target's height.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz);
        return new Vec3(x, top <= level.getMinY() ? target.y : top, z);
    }

    /**
     * -1 until the blast front reaches the viewer, then the tick it did.
     */
    int getImpactTick() {
        return impactTick;
    }
}
