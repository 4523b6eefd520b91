/*
 * Runs the client-side effect for the seven-star spell: seven ground nodes are placed around the
 * target, struck one after another, linked, then burned together in a single finale. Each tick,
 * onTick snaps the nodes onto the terrain until they fire, schedules sounds and particle bursts by
 * tick number, and tracks whether the player's cinematic is showing. Render calls read the same
 * node positions and tick count to build world and sky render elements and to drive GlowState.
 * Sounds heard through the cinematic are tracked so they can be cut when it ends early. The HUD
 * methods show a countdown and per-star progress to players near a node.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicView;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.cinematic.SevenStarsCinematic;
import cyou.rimuru.shootingstardemo.client.render.ParticleSpriteRenderer;
import cyou.rimuru.shootingstardemo.client.render.GlowState;
import cyou.rimuru.shootingstardemo.client.render.RenderElement;
import cyou.rimuru.shootingstardemo.client.render.UniformSink;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.StarCatalog;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.StarType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Timing and positions are fixed at construction from the payload; only the node heights, the
 * fired flags, the cinematic latch and the tracked sound list change afterwards.
 */
public final class ConstellationStrike extends StarEffect {

    /**
     * Sizes nodePositions, nodeFired and every per-node loop; addNodeLayer's 64-float buffer holds
     * twice this count of vec4 slots (14) with 8 floats to spare.
     */
    static final int STAR_COUNT = 7;
    static final int MARK_TICK = 9;
    static final int STRIKE_END_TICK = 290;
    static final int BURN_TICK = 440;
    static final int COUNTDOWN_TICK = 29;
    static final int HUM_TICK = 470;
    static final int CHARGE_TICKS = 16;
    /**
     * The finale sound starts this many ticks before BURN_TICK, at tick 434, and contains() is
     * true only over those same six ticks.
     */
    static final int FINALE_LEAD_TICKS = 6;

    private static final int CORE_COLOR = 0xB8A8FF;
    private static final int GLOW_COLOR = 0xE4DCFF;
    /**
     * One twelfth of a second, so the six SPARK_FRAMES last 0.5 s and the sixteen BURN_FRAMES
     * about 1.33 s.
     */
    private static final float FRAME_TIME = 0.083333336F;
    private static final int[] SPARK_FRAMES = {23, 21, 26, 24, 22, 25};
    private static final int[] BURN_FRAMES = {23, 21, 26, 24, 25, 22, 23, 1, 21, 26, 24, 6, 25, 22, 21, 26};

    /**
     * Captured once at construction so getCamera, the cutscene built in start and the blend and
     * progress lookups all refer to the same view instance.
     */
    private final CinematicView timeline = super.getCamera();
    private final double scale;
    public final boolean isCaster;
    /**
     * Only sounds played in stage mode are added here; positional world sounds are never tracked
     * and so are never stopped early.
     */
    private final List<SoundInstance> playingSounds = new ArrayList<>();
    private final double centerDistance;
    /**
     * Start at the target's height and are moved onto the terrain surface by onTick until each
     * node fires; after that they stay fixed.
     */
    private final Vec3[] nodePositions = new Vec3[STAR_COUNT];
    private final boolean[] nodeFired = new boolean[STAR_COUNT];
    /**
     * Becomes true the first tick the cinematic blend passes 0.5 and never resets, so onTick can
     * tell a cinematic that ended from one that never ran.
     */
    private boolean cinematicLatched;

    ConstellationStrike(SpellFxPayload p) {
        super(p);
        this.scale = StarType.SEVEN_STARS.getScaling().scaleFor(p.scale());
        Minecraft mcx = Minecraft.getInstance();
        // Caster status compares the local player's entity id with the payload's kind() value; it
        // is false when no player exists.
        this.isCaster = mcx.player != null && mcx.player.getId() == p.kind();
        this.centerDistance = StarCatalog.horizontalDistance(origin.x, origin.z, target.x, target.z);
        // Each offset is a two-element x/z pair from StarCatalog scaled by the origin-to-target
        // horizontal distance and the spell scale, added around the target.
        for (int i = 0; i < STAR_COUNT; i++) {
            double[] offset = StarCatalog.starOffsets(i, centerDistance, scale);
            nodePositions[i] = new Vec3(target.x + offset[0], target.y, target.z + offset[1]);
        }
    }

    /**
     * Preloads the rate-stretched "stars_" sounds, then registers the effect; a caster gets the
     * cutscene only when one can play, a non-caster gets the title overlay, and a caster with no
     * playable cutscene gets neither.
     */
    public static void start(StarType type, SpellFxPayload p) {
        ConstellationStrike effect = new ConstellationStrike(p);
        SoundStretcher.preloadStretched("stars_", effect.rate);
        EffectManager.add(effect);
        if (effect.isCaster && CutsceneManager.isPlayable()) {
            CutsceneManager.play(SevenStarsCinematic.buildCinematic(effect.getCamera(), effect).withSpeed(effect.rate));
        } else if (!effect.isCaster) {
            TitleOverlay.show(type, false, effect.getTarget());
        }
    }

    @Override
    protected int getLifetime() {
        return 1340;
    }

    @Override
    public CinematicView getCamera() {
        return timeline;
    }

    @Override
    public double getDuration() {
        // Scale below 1 is treated as 1, so duration never falls under 600; a scale of 2.5 gives
        // 1500.
        return 600.0 * Math.max(scale, 1.0);
    }

    public double getScale() {
        return scale;
    }

    boolean isCinematicActive() {
        // Counts as active only past half blend, so during a crossfade the effect switches between
        // stage and world sounds at the midpoint.
        return CutsceneManager.blendFor(timeline) > 0.5F;
    }

    float getCinematicProgress(float partialTick) {
        return CutsceneManager.progressFor(timeline, partialTick);
    }

    public Vec3 getCenter() {
        return target;
    }

    public double getCenterDistance() {
        return centerDistance;
    }

    public Vec3 getNodePosition(int index) {
        return nodePositions[index];
    }

    /**
     * Starts from node 0 and replaces it only on a strictly smaller squared distance, so ties keep
     * the lower-indexed node.
     */
    Vec3 nearestNodeTo(Vec3 point) {
        Vec3 best = nodePositions[0];
        for (Vec3 node : nodePositions) {
            if (node.distanceToSqr(point) < best.distanceToSqr(point)) {
                best = node;
            }
        }
        return best;
    }

    /**
     * Stage sounds are capped at volume 1, have no attenuation and sit at 0,0,0, and are tracked
     * for stopSounds; world sounds are placed at the given point with linear falloff and volume
     * times 16, so 0.8 becomes 12.8.
     */
    private SoundInstance playSound(SoundEvent event, Vec3 at, float volume, float pitch, boolean stage) {
        SoundInstance instance;
        if (stage) {
            instance = new PitchShiftedSound(rate, event.location(), SoundSource.PLAYERS,
                    Math.min(1.0F, volume), pitch, SoundInstance.createUnseededRandom(), false, 0,
                    SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
            playingSounds.add(instance);
        } else {
            instance = new PitchShiftedSound(rate, event.location(), SoundSource.PLAYERS,
                    volume * 16.0F, pitch, SoundInstance.createUnseededRandom(), false, 0,
                    SoundInstance.Attenuation.LINEAR, at.x, at.y, at.z, false);
        }
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    /**
     * Stops every tracked stage sound and empties the list, so calling it again does nothing.
     */
    private void stopSounds() {
        for (SoundInstance s : playingSounds) {
            Minecraft.getInstance().getSoundManager().stop(s);
        }
        playingSounds.clear();
    }

    @Override
    protected void onStart() {
        stopSounds();
    }

    /**
     * Uses the MOTION_BLOCKING_NO_LEAVES heightmap at the floored column; when that reports the
     * world's minimum Y or lower, the target's height is used instead.
     */
    private Vec3 surfaceAt(ClientLevel level, double x, double z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        return new Vec3(x, y <= level.getMinY() ? target.y : y, z);
    }

    @Override
    protected void onTick(Minecraft mcx, ClientLevel level, int tick) {
        // Read once per tick so every sound choice in this tick agrees on stage versus world
        // playback.
        boolean cinematic = isCinematicActive();
        cinematicLatched |= cinematic;
        // If the cinematic has ended before tick 272 while stage sounds are still tracked, they
        // are stopped so they do not keep playing unpositioned outside the cinematic.
        if (cinematicLatched && !cinematic && !playingSounds.isEmpty() && tick < 272.0F) {
            stopSounds();
        }
        for (int i = 0; i < STAR_COUNT; i++) {
            // Re-snaps a node each tick up to and including its own crater tick; the flag is set
            // afterwards on that same tick, so the last snap happens on the strike itself.
            if (!nodeFired[i] && tick <= SevenStarsSpell.craterStartTick(i)) {
                Vec3 ground = surfaceAt(level, nodePositions[i].x, nodePositions[i].z);
                // A surface within one block of the world floor is rejected and the node keeps its
                // previous position.
                if (ground.y > level.getMinY() + 1) {
                    nodePositions[i] = ground;
                }
            }
            if (tick == SevenStarsSpell.craterStartTick(i)) {
                nodeFired[i] = true;
            }
        }
        Vec3 casterPos = getEntityPosition(level);
        Vec3 near = nearestNodeTo(EffectManager.getCameraPos());
        // Decides whether the finale plays as a stage sound: the camera must be within 1400 times
        // scale of the closest node.
        boolean nearby = EffectManager.getCameraPos().distanceTo(near) < 1400.0 * scale;

        if (tick == 0) {
            if (isCaster) {
                // Only the caster applies the FlightPlan uniform sets to the particle sprite
                // renderer, on the first tick.
                FlightPlan.UNIFORMS.values().forEach(ParticleSpriteRenderer::apply);
            }
            playSound(ModSounds.STAR_ARM, casterPos, 0.8F, 1.0F, cinematic);
        }
        if (tick == 7) {
            playSound(ModSounds.STAR_PRESS, casterPos, 0.9F, 1.0F, cinematic);
        }
        if (tick == MARK_TICK) {
            // In the cinematic the sound is centred on the target; otherwise it is placed at the
            // node nearest the camera.
            playSound(ModSounds.STARS_MARK, cinematic ? target : near, 1.0F, 1.0F, cinematic);
            for (Vec3 node : nodePositions) {
                for (int k = 0; k < 20; k++) {
                    spawnParticle(level, dust(k % 3 == 0 ? GLOW_COLOR : CORE_COLOR, 1.0F),
                            node.add(gaussian(1.0), 0.3, gaussian(1.0)),
                            0.0, 0.10 + random.nextDouble() * 0.4, 0.0);
                }
            }
        }
        if (tick == 24) {
            playSound(ModSounds.STARS_LOCK, cinematic ? target : near, 1.0F, 1.0F, cinematic);
        }
        // The countdown sound is only for world playback; a tick spent in the cinematic skips it.
        if (tick == COUNTDOWN_TICK && !cinematic) {
            playSound(ModSounds.STARS_COUNTDOWN, near, 1.0F, 1.0F, false);
        }
        // These four cues exist only for the cinematic and have no world-space version.
        if (cinematic) {
            if (tick == 56) {
                playSound(ModSounds.STARS_ASCENT, target, 1.0F, 1.0F, true);
            }
            if (tick == 130) {
                playSound(ModSounds.STARS_ARRAY, target, 1.0F, 1.0F, true);
            }
            if (tick == 208) {
                playSound(ModSounds.STARS_FIRE, target, 1.0F, 1.0F, true);
            }
            if (tick == 236) {
                playSound(ModSounds.STARS_RETURN, target, 1.0F, 1.0F, true);
            }
        }

        for (int i = 0; i < STAR_COUNT; i++) {
            int cr = SevenStarsSpell.craterStartTick(i);
            // Pitch falls by 0.05 per star: star 0 plays at 1.15 and star 6 at 0.85.
            float pitch = 1.15F - 0.05F * i;
            // The fall sound leads each crater by 18 ticks; outside the cinematic its volume grows
            // with scale, e.g. 0.6 × 2 = 1.2 at scale 2.
            if (tick == cr - 18) {
                playSound(ModSounds.STARS_FALL, cinematic ? target : nodePositions[i], cinematic ? 0.6F : 0.6F * (float) Math.max(scale, 1.0), pitch, cinematic);
            }
            if (tick == cr) {
                playSound(ModSounds.STARS_LAND, cinematic ? target : nodePositions[i], cinematic ? 1.0F : (float) Math.max(scale, 1.0), pitch, cinematic);
                // Flash strength is 1.1 with a range of 900 times scale, centred on the node that
                // just struck.
                EffectManager.addFlash(nodePositions[i], 1.1F, 900.0 * scale);
                emitNodeBurst(level, i);
            }
            // Trail age runs from 1 to 39, so each node leaves a trail for 39 ticks after its
            // strike tick.
            if (tick > cr && tick < cr + 40) {
                emitNodeTrail(level, i, tick - cr);
            }
        }
        if (tick == 398) {
            playSound(ModSounds.STARS_LINK, cinematic ? target : near, 1.0F, 1.0F, cinematic);
        }
        // Link sparks run from tick 398 to 439, the same window in which the link sound starts and
        // the shader's link value counts up.
        if (tick >= 398 && tick < BURN_TICK) {
            emitLinkSparks(level, tick);
        }
        if (tick == BURN_TICK - FINALE_LEAD_TICKS) {
            // Plays as a stage sound either in the cinematic or when the camera is near a node, so
            // nearby viewers hear it without falloff.
            playSound(ModSounds.STARS_FINALE, cinematic ? target : near, 1.0F, 1.0F, cinematic || nearby);
        }
        if (tick == BURN_TICK) {
            EffectManager.addFlash(target, 1.8F, 1600.0 * scale);
            for (int i = 0; i < STAR_COUNT; i++) {
                // 120 dust particles per node, 840 in total, rising 1 to 6 units with a horizontal
                // speed of 1.4 in a random direction.
                for (int k = 0; k < 120; k++) {
                    double theta = random.nextDouble() * Math.PI * 2.0;
                    double up = 1.0 + random.nextDouble() * 5.0;
                    spawnParticle(level, dust(k % 2 == 0 ? GLOW_COLOR : CORE_COLOR, 2.0F + random.nextFloat() * 2.0F),
                            nodePositions[i].add(gaussian(2.0 * scale), random.nextDouble() * 10.0 * scale,
                                    gaussian(2.0 * scale)),
                            Math.cos(theta) * 1.4, up, Math.sin(theta) * 1.4);
                }
            }
        }
        if (tick == HUM_TICK) {
            playSound(ModSounds.STARS_HUM, cinematic ? target : near, 0.9F, 1.0F, cinematic);
        }
        // Lingering dust runs every third tick from tick 441 to 1239, one particle per node each
        // time.
        if (tick > BURN_TICK && tick < 1240 && tick % 3 == 0) {
            for (int i = 0; i < STAR_COUNT; i++) {
                // The emitter sits below the node by the star's height, then raised by 4 times
                // scale.
                Vec3 core = nodePositions[i].add(0.0, -StarCatalog.starHeight(i, scale) + 4.0 * scale, 0.0);
                spawnParticle(level, dust(random.nextBoolean() ? CORE_COLOR : GLOW_COLOR, 0.7F),
                        core.add(gaussian(3.0 * scale), random.nextDouble() * 12.0 * scale, gaussian(3.0 * scale)),
                        gaussian(0.03), 0.06 + random.nextDouble() * 0.1, gaussian(0.03));
            }
        }
    }

    /**
     * Emits 360 particles around the strike point; on every third one the block under a ring at
     * the star radius is sampled, and if it isn't air a debris particle of that block is used
     * instead of dust.
     */
    private void emitNodeBurst(ClientLevel level, int i) {
        Vec3 c = nodePositions[i];
        double r = StarCatalog.starRadius(i, scale);
        for (int k = 0; k < 360; k++) {
            double theta = random.nextDouble() * Math.PI * 2.0;
            double up = 0.8 + random.nextDouble() * 3.5;
            double speed = 0.4 + random.nextDouble() * 2.2;
            Vec3 at = c.add(Math.cos(theta) * r * 0.4 * random.nextDouble(),
                    1.0 + random.nextDouble() * 4.0,
                    Math.sin(theta) * r * 0.4 * random.nextDouble());
            // The sample point is the spawn point pushed a further radius outward along the same
            // angle, one block below the node's height.
            BlockState mat = level.getBlockState(BlockPos.containing(at.x + Math.cos(theta) * r, c.y - 1.0, at.z + Math.sin(theta) * r));
            if (k % 3 == 0 && !mat.isAir()) {
                spawnParticle(level, new BlockParticleOption(ParticleTypes.BLOCK, mat), at,
                        Math.cos(theta) * speed, up, Math.sin(theta) * speed);
            } else {
                // The other particles cycle through four dust colours by k modulo 4 and move at
                // 70% speed and 80% lift.
                spawnParticle(level, dust(switch (k % 4) {
                            case 0 -> 0xFFFFFF;
                            case 1 -> GLOW_COLOR;
                            case 2 -> CORE_COLOR;
                            default -> 0x6A5A8A;
                        }, 1.6F + random.nextFloat() * 2.4F),
                        at, Math.cos(theta) * speed * 0.7, up * 0.8, Math.sin(theta) * speed * 0.7);
            }
        }
    }

    private void emitNodeTrail(ClientLevel level, int i, int age) {
        // Fade falls linearly over 40 ticks; the count below is 23 at age 1, 12 at age 20 and 0 by
        // age 39, because the float count is truncated.
        float fade = 1.0F - age / 40.0F;
        Vec3 c = nodePositions[i];
        double r = StarCatalog.starRadius(i, scale);
        for (int k = 0; k < (int) (24.0F * fade); k++) {
            double theta = random.nextDouble() * Math.PI * 2.0;
            // The ring grows outward by 3 times scale per tick of age, starting between 0.9 and
            // 1.3 star radii.
            double reach = r * (0.9 + random.nextDouble() * 0.4) + age * 3.0 * scale;
            // Each particle is dropped onto the terrain surface at its ring point, so the trail
            // follows the ground.
            Vec3 floor = surfaceAt(level, c.x + Math.cos(theta) * reach, c.z + Math.sin(theta) * reach);
            spawnParticle(level, dust(random.nextBoolean() ? 0xA898C8 : 0x5A5070, 2.4F),
                    floor.add(0.0, 0.5, 0.0), Math.cos(theta) * 0.6, 0.1 + random.nextDouble() * 0.25, Math.sin(theta) * 0.6);
        }
    }

    private void emitLinkSparks(ClientLevel level, int tick) {
        // Seconds since tick 398; with sparks limited to ticks 398–439, this value tops out at
        // 2.05.
        float line = (tick - 398) / 20.0F;
        for (int line0 = 0; line0 < StarCatalog.LINK_PAIRS.length; line0++) {
            // Each pair starts 0.25 s (5 ticks) after the previous one, so pairs at index 9 or
            // higher never reach t ≥ 0 inside the spark window.
            float t = line - line0 * 0.25F;
            // Each pair emits only while t is between 0 and 0.5 seconds, about 11 ticks.
            if (t < 0.0F || t > 0.5F) {
                continue;
            }
            // The spark point moves from the first node to the second and arrives at t = 0.4, then
            // holds there until the pair ends; for example pair 2 starts at tick 408 and arrives
            // at tick 416.
            Vec3 pos = nodePositions[StarCatalog.LINK_PAIRS[line0][0]]
                    .lerp(nodePositions[StarCatalog.LINK_PAIRS[line0][1]], Math.min(t / 0.4F, 1.0F));
            // Sparks are spawned half a block above the surface under the moving point, not on the
            // straight line between the nodes.
            Vec3 floor = surfaceAt(level, pos.x, pos.z);
            for (int k = 0; k < 24; k++) {
                spawnParticle(level, dust(k % 2 == 0 ? 0xFFFFFF : GLOW_COLOR, 1.0F + random.nextFloat()),
                        floor.add(gaussian(2.0 * scale), 0.5, gaussian(2.0 * scale)),
                        gaussian(0.4), 0.3 + random.nextDouble() * 1.2, gaussian(0.4));
            }
        }
    }

    @Override
    public void collectRenderables(RenderContext context, List<RenderElement> out) {
        float tick = getElapsedTicks(context);
        float shot = getCinematicProgress(context.partialTick());
        float blend = CutsceneManager.blendFor(timeline);
        // Shot is NaN when no cinematic progress exists, which counts as not cinematic whatever
        // the blend.
        boolean cinematic = !Float.isNaN(shot) && blend > 0.001F;
        float fade = cinematic ? Sky.fade(shot) * blend : 0.0F;
        // While the sky fade is between 0.001 and 0.999 both layers are added, so the world and
        // sky render elements overlap during the transition.
        if (fade < 0.999F) {
            addNodeLayer(context, out, tick);
        }
        if (fade > 0.001F) {
            // Copied into locals so the deferred uniform lambda takes these values as they are at
            // collection time.
            float seedUnit = this.seedUnit;
            double centerDistance = this.centerDistance;
            out.add(new RenderElement("stars_space", uniforms -> {
                FlightPlan.UNIFORMS.forEach(uniforms::setFloatArray);
                Sky.renderSky(shot, fade, seedUnit, centerDistance, uniformSetter(uniforms));
            }));
        }
    }

    /**
     * Chooses the uniform call by array length: 1 to 4 floats map to float or vec2–vec4, and
     * anything else, including an empty array, goes through setFloatArray.
     */
    private static BiConsumer<String, float[]> uniformSetter(UniformSink uniforms) {
        return (name, value) -> {
            switch (value.length) {
                case 1 -> uniforms.setFloat(name, value[0]);
                case 2 -> uniforms.setVec2(name, value[0], value[1]);
                case 3 -> uniforms.setVec3(name, value[0], value[1], value[2]);
                case 4 -> uniforms.setVec4(name, value[0], value[1], value[2], value[3]);
                default -> uniforms.setFloatArray(name, value);
            }
        };
    }

    static float nodeIntensity(float tick, int index) {
        int strike = SevenStarsSpell.craterStartTick(index);
        // Ramps linearly from 0 to 1 over the 16 ticks before the node's strike tick, then drops
        // to 0 on the strike; for a strike at tick 100, tick 92 gives 0.5 and tick 100 gives 0.
        return tick >= strike ? 0.0F : Mth.clamp((tick - (strike - CHARGE_TICKS)) / 16.0F, 0.0F, 1.0F);
    }

    /**
     * Node i ramps over four ticks starting at tick 24 + 4i, e.g. node 6 from 48 to 52, then stays
     * at 1.
     */
    static float nodeFlash(float tick, int index) {
        return smoothstep((tick - (24 + index * 4)) / 4.0F);
    }

    private void addNodeLayer(RenderContext context, List<RenderElement> out, float tick) {
        // Nothing is drawn before tick 8 or after tick 1340, which matches getLifetime.
        if (tick < 8.0F || tick > 1340.0F) {
            return;
        }
        // Slot i holds the node's camera-relative position and its seconds since strike; slot 7+i
        // holds radius, height, charge and flash.
        float[] nodes = new float[64];
        for (int index = 0; index < STAR_COUNT; index++) {
            Vec3 rel = context.toCameraRelative(nodePositions[index]);
            int strike = SevenStarsSpell.craterStartTick(index);
            nodes[index * 4 + 0] = (float) rel.x;
            nodes[index * 4 + 1] = (float) rel.y;
            nodes[index * 4 + 2] = (float) rel.z;
            // Negative one marks a node that has not struck yet; afterwards the value counts
            // seconds since the strike.
            nodes[index * 4 + 3] = tick >= strike ? (tick - strike) / 20.0F : -1.0F;
            nodes[(STAR_COUNT + index) * 4 + 0] = (float) StarCatalog.starRadius(index, scale);
            nodes[(STAR_COUNT + index) * 4 + 1] = (float) StarCatalog.starHeight(index, scale);
            nodes[(STAR_COUNT + index) * 4 + 2] = nodeIntensity(tick, index);
            // The flash term is forced to zero after tick 1040.
            nodes[(STAR_COUNT + index) * 4 + 3] = nodeFlash(tick, index) * (tick > 1040.0F ? 0.0F : 1.0F);
        }
        float ignite = window(tick, 9.0F, 10.5F, 260.0F, 290.0F);
        float collapse = window(tick, 18.0F, 38.0F, 740.0F, 940.0F);
        // Link and burn are seconds since ticks 398 and 440, with -1 before those ticks.
        float link = tick >= 398.0F ? (tick - 398.0F) / 20.0F : -1.0F;
        float burn = tick >= 440.0F ? (tick - 440.0F) / 20.0F : -1.0F;
        // The intro ramps smoothly from tick 9 to tick 23.
        float intro = smoothstep((tick - 9.0F) / 14.0F);
        // The outro is held at zero until the burn tick, before the window is evaluated.
        float outro = tick < 440.0F ? 0.0F : window(tick, 460.0F, 500.0F, 740.0F, 940.0F);
        Vec3 targetRel = context.toCameraRelative(target);
        float time = tick / 20.0F;
        float seedUnit = this.seedUnit;
        out.add(new RenderElement("stars_world", uniforms -> {
            uniforms.setFloatArray("Pts", nodes);
            uniforms.setVec3("Target", targetRel);
            uniforms.setVec4("P0", time, seedUnit, ignite, collapse);
            uniforms.setVec4("P1", link, burn, (float) StarCatalog.maxHeight(scale), 0.0F);
            uniforms.setVec4("P2", intro, (float) strikeAltitude((double) tick), (float) targetRel.y, (float) scale);
            uniforms.setVec4("P3", 0.0F, 0.0F, outro, 0.0F);
        }));
    }

    /**
     * Altitude of the strike at {@code tick}: zero before tick 29, then a linear
     * climb plus a cubic term, held constant after 261 further ticks.
     */
    static double strikeAltitude(double tick) {
        // The altitude is flat zero until tick 29, the countdown tick.
        if (tick < 29.0) return 0.0;
        final double climb = 13.05;
        // Elapsed ticks are capped at 261, so the climb stops at tick 290, the strike end tick.
        double sec = (Math.min(tick - 29.0, 261.0)) / 20.0;
        double u = sec / climb;
        // At the cap sec = climb = 13.05 and u = 1, giving 0.6·13.05 + 3.4·13.05/3 ≈ 7.83 + 14.79
        // = 22.62.
        return 0.6 * sec + 3.4 * climb * u * u * u / 3.0;
    }

    /**
     * Clamps t to the 0–1 range before applying the cubic, so inputs outside it return exactly 0
     * or 1.
     */
    static float smoothstep(float t) {
        float u = Mth.clamp(t, 0.0F, 1.0F);
        return u * u * (3.0F - 2.0F * u);
    }

    @Override
    public void submitRender(RenderContext context, GlowState glow) {
        float tick = getElapsedTicks(context);
        float shot = getCinematicProgress(context.partialTick());
        float blend = CutsceneManager.blendFor(timeline);
        boolean cinematic = !Float.isNaN(shot) && blend > 0.001F;
        // The cinematic's own flashes are applied first, whether or not the world glow below is
        // also applied.
        if (cinematic) {
            applyFlash(glow, shot, blend);
        }
        // Once the sky covers more than half the view, all world-space glow is skipped for this
        // frame.
        if (cinematic && Sky.fade(shot) > 0.5F) {
            return;
        }
        Vec3 cam = context.cameraPos();
        // The dark tint peaks at 30% between ticks 44 and 640.
        float night = window(tick, 24.0F, 44.0F, 640.0F, 840.0F);
        glow.addTint(0x0A0620, night * 0.30F);
        for (int i = 0; i < STAR_COUNT; i++) {
            // Outside the cinematic, glow falls off with camera distance to the node but never
            // below 0.2; at 600 times scale it is 0.5, and from 960 times scale on it is 0.2.
            float near = cinematic ? 1.0F : (float) Mth.clamp(1.0 - cam.distanceTo(nodePositions[i]) / (1200.0 * scale), 0.2, 1.0);
            float intensity = nodeIntensity(tick, i);
            // Squaring and cubing the charge keeps haze and shine low until just before the
            // strike.
            if (intensity > 0.0F) {
                glow.haze = Math.max(glow.haze, intensity * intensity * 0.5F * near);
                glow.shine = Math.max(glow.shine, intensity * intensity * intensity * 0.35F * near);
            }
            // Age is the node's time since its strike in seconds; it drives a flash lasting 2.5 s.
            float age = (tick - SevenStarsSpell.craterStartTick(i)) / 20.0F;
            if (age >= 0.0F && age < 2.5F) {
                // The first 0.05 s, one tick, is a plain white flash before the spark frames
                // begin.
                if (age < 0.05F) {
                    glow.addColor(0xFFFFFF, 4.5F * near);
                } else if (age - 0.05F < SPARK_FRAMES.length * FRAME_TIME) {
                    // rotate the spark frame sequence so each star starts on a different frame
                    int[] arced = new int[SPARK_FRAMES.length];
                    // Star i starts on frame i modulo 6, so star 2 begins with SPARK_FRAMES[2].
                    for (int s = 0; s < arced.length; s++) {
                        arced[s] = SPARK_FRAMES[(s + i) % SPARK_FRAMES.length];
                    }
                    emitSequence(glow, age - 0.05F, nodePositions[i].add(0.0, 8.0, 0.0), near, FRAME_TIME, arced);
                    int sub = (int) ((age - 0.05F) / FRAME_TIME);
                    // Reach is capped at 12 when another effect has already set it, and set to 12
                    // when it is still zero.
                    glow.reach = glow.reach > 0.0F ? Math.min(glow.reach, 12.0F) : 12.0F;
                    // Shine alternates between strong and weak on even and odd frames, giving a
                    // strobe at the frame rate.
                    glow.shine = Math.max(glow.shine, (sub % 2 == 0 ? 0.9F : 0.25F) * near);
                }
                // The tint decays as e^(-5·age), about 0.37 of full after 0.2 s.
                glow.addColor(0xD8C8FF, (float) Math.exp(-age * 5.0) * 1.0F * near);
                glow.glow = Math.max(glow.glow, window(age, 0.0F, 0.02F, 0.5F, 2.0F) * 1.1F * near);
                glow.haze = Math.max(glow.haze, window(age, 0.0F, 0.02F, 0.4F, 1.5F) * 1.1F * near);
                glow.ember = Math.max(glow.ember, 1.1F * window(age, 0.0F, 0.1F, 1.0F, 2.5F));
            }
        }
        // Glow and ember for the link rise from tick 398 to 402 and ease out by tick 440.
        float link = window(tick, 398.0F, 402.0F, 436.0F, 440.0F);
        glow.glow = Math.max(glow.glow, link * 0.25F);
        glow.ember = Math.max(glow.ember, link * 0.55F);
        // A short glow boost over ticks 432–440 leads straight into the burn.
        float combine = window(tick, 432.0F, 435.0F, 439.0F, 440.0F);
        boostGlow(glow, combine * 0.6F, 0.0F);
        // Burn age in seconds; the burn glow below runs for 8 s, ticks 440 to 599.
        float fall = (tick - 440.0F) / 20.0F;
        if (fall >= 0.0F && fall < 8.0F) {
            // The burn follows the same pattern as a node strike: a white flash, then frames, but
            // 20 units above the target and at full strength.
            if (fall < 0.06F) {
                glow.addColor(0xFFFFFF, 6.0F);
            } else if (fall - 0.06F < BURN_FRAMES.length * FRAME_TIME) {
                emitSequence(glow, fall - 0.06F, target.add(0.0, 20.0, 0.0), 1.0F, FRAME_TIME, BURN_FRAMES);
                int sub = (int) ((fall - 0.06F) / FRAME_TIME);
                glow.reach = glow.reach > 0.0F ? Math.min(glow.reach, 12.0F) : 12.0F;
                glow.shine = Math.max(glow.shine, sub % 2 == 0 ? 1.0F : 0.3F);
                // Haze alternates opposite to shine, strong on odd frames and weak on even ones.
                glow.haze = Math.max(glow.haze, sub % 2 == 0 ? 0.4F : 1.6F);
            }
            glow.addColor(0xC8B8FF, (float) Math.exp(-fall * 2.5) * 1.4F);
            glow.glow = Math.max(glow.glow, window(fall, 0.0F, 0.02F, 1.0F, 4.0F) * 1.8F);
            glow.ember = Math.max(glow.ember, 1.5F * window(fall, 0.0F, 0.1F, 3.0F, 8.0F));
            glow.pulse = Math.max(glow.pulse, 1.0F + 1.2F * window(fall, 0.0F, 0.1F, 2.0F, 6.0F));
            glow.flicker = Math.max(glow.flicker, 0.2F * window(fall, 0.5F, 1.0F, 3.0F, 6.0F));
        }
    }

    /**
     * Every window here is measured in cinematic progress units (shot), not effect ticks.
     */
    private void applyFlash(GlowState glow, float shot, float blend) {
        float fade = Sky.fade(shot) * blend;
        // Veil follows how much of the view the sky covers, and ember is held at 0.6 or more while
        // any sky is showing.
        glow.veil = Math.max(glow.veil, fade);
        if (fade > 0.001F) {
            glow.ember = Math.max(glow.ember, 0.6F);
        }
        // Two brief gleams, at shot 96 and 130.
        for (float gleam : new float[]{96.0F, 130.0F}) {
            float win = window(shot, gleam - 1.0F, gleam, gleam + 1.0F, gleam + 5.0F);
            glow.haze = Math.max(glow.haze, win * 0.9F);
            glow.addColor(0xD8CCFF, win * 0.25F);
        }
        for (int i = 0; i < STAR_COUNT; i++) {
            // Node i opens at shot 150 + 6i, so the seven openings end with node 6 at 186.
            float open = 150.0F + i * 6.0F;
            float apex = window(shot, open, open + 0.5F, open + 1.0F, open + 4.0F);
            glow.glow = Math.max(glow.glow, apex * 0.35F);
            glow.haze = Math.max(glow.haze, apex * 0.6F);
            // Bursts come every 4 units from shot 208, each brighter than the last: colour weight
            // 0.6 for star 0 up to 1.8 for star 6.
            float ripen = 208.0F + i * 4.0F;
            float burst = window(shot, ripen, ripen + 0.3F, ripen + 0.6F, ripen + 3.0F);
            glow.addColor(0xF0EAFF, burst * (0.6F + 0.2F * i));
            glow.glow = Math.max(glow.glow, burst * (0.4F + 0.1F * i));
            glow.shine = Math.max(glow.shine, burst * 0.5F);
        }
        float drop = window(shot, 236.0F, 238.0F, 270.0F, 272.0F);
        glow.shine = Math.max(glow.shine, drop * 0.4F);
        // A final white flash peaks right at shot 272, the same value before which onTick cuts
        // stage sounds.
        glow.addColor(0xFFFFFF, window(shot, 272.0F, 272.2F, 272.6F, 275.0F) * 1.2F);
    }

    @Override
    EffectHit getSpan(float tick) {
        float t = interpolatedTick(tick);
        // Keyframes pair a tick with an angle; the angle is smoothstepped between neighbouring
        // keys.
        float[][] k = {{0.0F, -0.35F}, {4.0F, -1.4F}, {9.0F, -1.4F}, {16.0F, -2.7F}, {60.0F, -2.7F},
                {80.0F, -1.3F}, {500.0F, -1.3F}, {530.0F, -0.35F}};
        // Ticks outside every key range, before 0 or from 530 onward, fall back to the last angle,
        // -0.35, which equals the first.
        float angle = k[k.length - 1][1];
        for (int i = 0; i < k.length - 1; i++) {
            // At t = 12, between the keys at 9 and 16: 3/7 ≈ 0.43 smoothsteps to about 0.39,
            // giving -1.4 + 0.39·(-1.3) ≈ -1.91.
            if (t >= k[i][0] && t < k[i + 1][0]) {
                angle = Mth.lerp(smoothstep((t - k[i][0]) / (k[i + 1][0] - k[i][0])), k[i][1], k[i + 1][1]);
                break;
            }
        }
        // The scale rises over ticks 0–3 and falls over 526–534.
        return EffectHit.offset(angle, -0.12F, 0.0F)
                .withScale(window(t, 0.0F, 3.0F, 526.0F, 534.0F));
    }

    @Override
    boolean contains(Vec3 point) {
        // Holds only in the six ticks before the burn (434–439), within the same 1400-times-scale
        // radius used for the nearby finale.
        return tick >= BURN_TICK - FINALE_LEAD_TICKS && tick < BURN_TICK
                && point.distanceTo(nearestNodeTo(point)) < 1400.0 * scale;
    }

    @Override
    public void drawHud(GuiGraphicsExtractor g, RenderContext context) {
        float tick = getElapsedTicks(context);
        Minecraft inst = context.minecraft();
        // The HUD shows only from tick 9 to 479 and only when a player exists.
        if (inst.player == null || tick < 9.0F || tick >= 480.0F) {
            return;
        }
        Vec3 pos = inst.player.position();
        // Only players within 300 times scale of some node see the HUD.
        if (pos.distanceTo(nearestNodeTo(pos)) > 300.0 * scale) {
            return;
        }
        Font font = inst.font;
        int w = GuiScale.scaledWidth(g);
        if (tick < 290.0F) {
            // The alpha follows the fractional part of the strike altitude, ranging from about 140
            // up to 255.
            int pulse = (int) (255.0F * (0.55F + 0.45F * (1.0F - (float) strikeAltitude((double) tick) % 1.0F)));
            StarHudRenderer.drawBracketedText(g, font, "STELLAR STRIKE INBOUND · 7 NODES", w / 2, 26,
                    (pulse << 24) | 0xB8A8FF, 1.5F);
            // Remaining seconds until tick 290, divided by the playback rate; at tick 270 and rate
            // 1 it shows "T-01.00".
            StarHudRenderer.drawCenteredText(g, font, String.format(Locale.ROOT, "T-%05.2f",
                            (290.0F - tick) / 20.0F / rate),
                    w / 2, 44, 0xFFFFFFFF, 1.25F);
            return;
        }
        // Counts how many nodes have reached their crater tick.
        int fired = 0;
        for (int i = 0; i < STAR_COUNT; i++) {
            fired += tick >= SevenStarsSpell.craterStartTick(i) ? 1 : 0;
        }
        // Before any star fires it shows "STAR 0 / 7" with the first name, because the index is
        // clamped to 0.
        StarHudRenderer.drawBracketedText(g, font,
                fired < STAR_COUNT ? String.format(Locale.ROOT, "STAR %d / 7 · %s", fired, StarCatalog.NAMES[Math.max(fired - 1, 0)])
                        : tick < 440.0F ? "LINKING" : "CONSTELLATION BURNED",
                w / 2, 26, 0xFFB8A8FF, 1.5F);
    }

    public void renderOverlay(GuiGraphicsExtractor g, RenderContext context) {
        float shot = getCinematicProgress(context.partialTick());
        // Without cinematic progress the overlay is skipped completely.
        if (Float.isNaN(shot)) {
            return;
        }
        ShootingStarHud.renderOverlay(g, context, this, shot, CutsceneManager.blendFor(timeline));
    }
}
