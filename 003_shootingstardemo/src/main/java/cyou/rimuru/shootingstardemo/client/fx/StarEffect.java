package cyou.rimuru.shootingstardemo.client.fx;

import java.util.List;

import cyou.rimuru.shootingstardemo.client.render.GlowState;
import cyou.rimuru.shootingstardemo.magic.CastContext;
import cyou.rimuru.shootingstardemo.magic.Spell;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side playback of one spell cast, rebuilt from its payload. Effect time runs at rate ticks
 * per client tick.
 */
public abstract class StarEffect {
    protected final Spell spell;
    protected final SpellFxPayload packet;
    protected final Vec3 origin;
    protected final Vec3 target;
    protected final long seed;
    protected final float seedUnit;
    protected final boolean mirrored;
    protected final RandomSource random;
    protected final float rate;
    protected int tick;
    private double elapsedTicks;

    protected StarEffect(SpellFxPayload packet) {
        this.spell = cyou.rimuru.shootingstardemo.magic.SkillSet.getSkill(packet.casterId());
        this.packet = packet;
        this.origin = new Vec3(packet.originX(), packet.originY(), packet.originZ());
        this.target = new Vec3(packet.targetX(), packet.targetY(), packet.targetZ());
        // The seed comes from the packet, so every client given the same packet draws the same
        // random sequence.
        this.seed = packet.startTime();
        // Low 16 bits of the seed, scaled to [0, 1].
        this.seedUnit = (float) ((seed & 0xFFFFL) / 65535.0);
        // Bit 0 marks a mirrored cast.
        this.mirrored = (packet.color() & 1) != 0;
        this.random = RandomSource.create(seed);
        this.rate = CastContext.Curve.evaluate(packet.duration());
    }

    // -- Timing ----------------------------------------------------------------------

    /**
     * Advances the effect by {@code rate} ticks per client tick, running {@link #onTick}
     * once for every whole tick reached.
     */
    final void advance(Minecraft minecraft, ClientLevel level) {
        // The epsilon lets sums like ten steps of 0.1 count as reaching 1. At rate 0.5, onTick
        // runs on every second call. At rate 2, the second call runs ticks 1 and 2 together.
        int completed = (int) Math.floor(elapsedTicks + 1.0e-6);
        while (tick <= completed) {
            onTick(minecraft, level, tick);
            tick++;
        }
        // Incremented after the loop, so the first call runs tick 0 at elapsed 0.
        elapsedTicks += rate;
    }

    /** Effect time in ticks for the given partial tick, scaled by the playback rate. */
    public float interpolatedTick(float partialTick) {
        // elapsedTicks minus rate is the value seen by the last advance. At rate 1 after three
        // calls, this returns 3 + partialTick.
        return tick == 0 ? partialTick * rate : (float) (elapsedTicks - rate + 1.0 + partialTick * rate);
    }

    public float getPlaybackRate() {
        return rate;
    }

    // -- Contract --------------------------------------------------------------------

    protected abstract void onTick(Minecraft minecraft, ClientLevel level, int tick);

    public boolean isFinished() {
        // Strictly greater, so onTick also runs for the tick equal to the lifetime.
        return tick > getLifetime();
    }

    protected int getLifetime() {
        return spell.durationTicks();
    }

    protected void onStart() {}

    public Vec3 getTarget() {
        return this.target;
    }

    public double getDuration() {
        return 600.0;
    }

    /** Submits world-space geometry for the composited effect pass. Does nothing by default. */
    public void collectRenderables(RenderContext context,
                                   List<cyou.rimuru.shootingstardemo.client.render.RenderElement> elements) {
    }

    /** Adds this effect's screen-space light to the shared {@link GlowState}. Does nothing by default. */
    public void submitRender(RenderContext context,
                             cyou.rimuru.shootingstardemo.client.render.GlowState glow) {
    }

    /** Screen-space overlay for this effect. Does nothing by default. */
    public void drawHud(GuiGraphicsExtractor graphics, RenderContext context) {
    }

    // -- Wire identity ---------------------------------------------------------------

    public int getTargetId() {
        // The same packet field that findEntity uses as the entity id.
        return packet.kind();
    }

    public Spell getSpell() {
        return spell;
    }

    public long getSeed() {
        return seed;
    }

    public int getTick() {
        return tick;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    // -- Cinematic camera ------------------------------------------------------------

    private cyou.rimuru.shootingstardemo.client.cinematic.CinematicView camera;

    /**
     * Cinematic camera that follows this effect's entity and looks along the packet's
     * horizontal heading. Built once, on first use.
     */
    public cyou.rimuru.shootingstardemo.client.cinematic.CinematicView getCamera() {
        if (camera == null) {
            // The packet value is used as a yaw in degrees, in Minecraft's convention: 0 faces +Z
            // and 90 faces -X.
            double radians = Math.toRadians(packet.getRate());
            Vec3 forward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
            camera = new cyou.rimuru.shootingstardemo.client.cinematic.CinematicView() {
                @Override
                public Vec3 positionAt(float partialTicks) {
                    // Re-resolved on every call. Falls back to the cast origin when there is no
                    // level or no entity.
                    Minecraft minecraft = Minecraft.getInstance();
                    ClientLevel level = minecraft.level;
                    Entity entity = level == null ? null : findEntity(level);
                    return entity != null ? entity.getPosition(partialTicks) : origin;
                }

                @Override
                public Vec3 currentPosition() {
                    // The anchor, not the entity position that positionAt follows.
                    return getAnchor();
                }

                @Override
                public Vec3 forwardVector() {
                    return forward;
                }
            };
        }
        return camera;
    }

    /** The world point the camera is anchored to; the target by default. */
    protected Vec3 getAnchor() {
        return target;
    }

    /** This effect's shape at the given age, or {@code null} when it has none. */
    EffectHit getSpan(float normalizedAge) {
        return null;
    }

    /** Whether the point lies inside this effect; never, by default. */
    boolean contains(Vec3 point) {
        return false;
    }

    // -- Synchronization helpers -----------------------------------------------------

    /** Looks up this effect's entity by the packet's id; {@code null} if this client doesn't have it. */
    protected Entity findEntity(ClientLevel level) {
        return level.getEntity(packet.kind());
    }

    /**
     * Where this effect's entity is this frame, or the cast's origin when there is no level
     * or the entity isn't loaded.
     */
    protected Vec3 locateSource(RenderContext context) {
        if (context.minecraft().level == null) {
            return origin;
        }
        Entity entity = findEntity(context.minecraft().level);
        return entity != null ? entity.getPosition(context.partialTick()) : origin;
    }

    protected Vec3 getEntityPosition(ClientLevel level) {
        Entity entity = findEntity(level);
        return entity != null ? entity.position() : origin;
    }

    protected float getElapsedSeconds(RenderContext context) {
        return interpolatedTick(context.partialTick()) / 20.0F;
    }

    /** Elapsed effect time in ticks, interpolated with the frame's partial tick. */
    protected float getElapsedTicks(RenderContext context) {
        return interpolatedTick(context.partialTick());
    }

    protected static float window(float elapsedTicks, float inStart, float inEnd, float outStart, float outEnd) {
        // The 0.001 floor turns a zero-length ramp into a step instead of a divide by zero.
        double in = Mth.clamp((elapsedTicks - inStart) / Math.max(inEnd - inStart, 0.001), 0.0, 1.0);
        double out = Mth.clamp((elapsedTicks - outStart) / Math.max(outEnd - outStart, 0.001), 0.0, 1.0);
        return (float) (in * (1.0 - out));
    }

    protected static float proximity(RenderContext context, Vec3 point, double range) {
        // 1 at the camera and 0 at range or beyond. For example, 10 blocks away with range 40
        // gives 0.75.
        return (float) Mth.clamp(1.0 - context.cameraPos().distanceTo(point) / range, 0.0, 1.0);
    }

    /**
     * Flashes a spot at {@code point} for 0.22 of age, switching between two colors every
     * 0.045 and leaving the third segment dark.
     */
    protected static void emitAlternating(GlowState glow, float age, Vec3 point, int first, int second, float amount) {
        if (age < 0.0F || age > 0.22F || amount <= 0.0F) {
            return;
        }
        // Segments 0 and 4 use first, segments 1 and 3 use second, and segment 2 stays dark. 0.22
        // falls in segment 4.
        int segment = (int) (age / 0.045F);
        if (segment == 2) {
            return;
        }
        float[] screen = EffectManager.toNormalizedScreen(point);
        glow.addSpot(amount, (segment % 2 == 0) ? first : second, screen[0], screen[1]);
    }

    /**
     * Flashes a spot at {@code rawPoint} in the color of the current segment. Negative
     * entries leave their segment dark.
     */
    protected static void emitSequence(GlowState glow, float age, Vec3 rawPoint,
                                       float attack, float segmentSeconds, int... colors) {
        if (age < 0.0F || attack <= 0.0F) {
            return;
        }
        int segment = (int) (age / segmentSeconds);
        // Ages past the last segment end the flash.
        if (segment >= colors.length || colors[segment] < 0) {
            return;
        }
        float[] screen = EffectManager.toNormalizedScreen(rawPoint);
        glow.addSpot(attack, colors[segment], screen[0], screen[1]);
    }

    /**
     * Raises the shared glow, bloom, halo and haze to at least the levels {@code amount}
     * asks for; above half strength it also tightens the cap to {@code cap}.
     */
    protected static void boostGlow(GlowState glow, float amount, float cap) {
        if (amount <= 0.001F) {
            return;
        }
        // Values only rise, so several effects in one frame combine as the strongest.
        glow.glow = Math.max(glow.glow, amount);
        glow.bloom = Math.max(glow.bloom, amount * 0.30F);
        glow.halo = Math.max(glow.halo, amount);
        glow.haze = Math.max(glow.haze, amount * 0.35F);
        // The cap only tightens. A cap of zero or below on the state counts as unset.
        if (amount > 0.5F && cap > 0.0F) {
            glow.cap = glow.cap > 0.0F ? Math.min(glow.cap, cap) : cap;
        }
    }

    /** A normally distributed value from this effect's seeded RNG, scaled by {@code scale}. */
    protected double gaussian(double scale) {
        return random.nextGaussian() * scale;
    }

    protected static void playSound(ClientLevel level, SoundEvent sound, Vec3 position, float volume, float pitch) {
        level.playLocalSound(position.x, position.y, position.z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    protected static void playHeldSound(ClientLevel level, Holder<SoundEvent> sound, Vec3 position, float volume, float pitch) {
        playSound(level, sound.value(), position, volume, pitch);
    }

    protected static void spawnParticle(ClientLevel level, ParticleOptions options, Vec3 position,
                                        double x, double y, double z) {
        level.addParticle(options, true, false, position.x, position.y, position.z, x, y, z);
    }

    protected static DustParticleOptions dust(int color, float scale) {
        return new DustParticleOptions(color, scale);
    }

    protected void spawnParticleRing(ClientLevel level, ParticleOptions options, Vec3 position,
                                     double radius, int count, double outward, double upward) {
        for (int index = 0; index < count; index++) {
            // Angles come from the seeded RNG, so the ring layout depends on the seed and the
            // order of calls.
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            spawnParticle(level, options, position.add(dx * radius, 0.0, dz * radius),
                dx * outward, upward, dz * outward);
        }
    }

    protected static float[] newVertexArray(int segments) {
        // Four floats per segment.
        return new float[segments * 4];
    }
}
