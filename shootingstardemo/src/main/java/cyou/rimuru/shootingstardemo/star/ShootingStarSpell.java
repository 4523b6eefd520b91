package cyou.rimuru.shootingstardemo.star;

import java.util.List;

import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.spell.Spell;
import cyou.rimuru.shootingstardemo.spell.SpellHelper;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

/**
 * The Shooting Star: a single strike at the target. The crater is carved from
 * STRIKE_TICK on, and entities inside the shrinking hit radius are hit until
 * END_TICK.
 */
public final class ShootingStarSpell extends Spell {

    public static final double BASE_RADIUS = 200.0;
    public static final int WARNING_TICKS = 5;
    public static final int FLIGHT_TICKS = 7;
    public static final int FALL_TICKS = 9;

    // ---- server-side timing ----

    /** The caster is moved clear of the strike at this tick. */
    public static final int CAST_TICK = 31;
    public static final int SPREAD_START_TICK = 314;
    /** Carving and entity hits begin. */
    public static final int STRIKE_TICK = 352;
    /** The hit radius starts to shrink. */
    public static final int FADE_START_TICK = 462;
    /** The hit radius reaches zero; entity hits stop. */
    public static final int END_TICK = 486;
    /**
     * 314 + 64 + 118 + 30 = 526, the duration of THE_SHOOTING_STAR.
     */
    public static final int CLEANUP_TICK = SPREAD_START_TICK + 64 + 118 + 30;

    public static final double SEARCH_RANGE = 260.0;
    public static final double TRAIL_RANGE = 420.0;

    /**
     * Registered during class initialization, which is why preload() exists.
     */
    private static final class_3230 FORCE_LOAD_TICKET =
            class_2378.method_10230(class_7923.field_55881,
                    class_2960.method_60655("shooting_star_demo", "shooting_star"),
                    new class_3230(0, 2));

    public final double power;
    /** Forced-load radius around the target, in chunks. */
    private final int ticketLevel;
    private final class_1923 chunk;
    private class_2338 strandedPos;
    private boolean waiting = true;
    private StarCarver shootingStar;

    public ShootingStarSpell(class_3222 caster, class_243 target, long startTime, PowerLevel level) {
        super(ShootingStarModel.THE_SHOOTING_STAR, caster, caster.method_73189(), target, startTime, false, level);
        this.power = level.getValue();
        // Adds one chunk of radius per 16 power. Power 200 gives ceil(216 / 16) = 14, and anything
        // above 480 is capped at 32.
        this.ticketLevel = Math.min((int) Math.ceil((power + 16) / 16.0), 32);
        this.chunk = new class_1923(class_2338.method_49638(target));
        this.world.method_14178().method_66009(FORCE_LOAD_TICKET, chunk, ticketLevel);
    }

    /** No-op; calling it loads the class, which registers the ticket type. */
    public static void preload() {}

    /** Hit radius at tick {@code t}: zero before the strike, full until the
     *  fade, then easing out to zero by END_TICK. */
    public static double falloff(double t, double power) {
        if (t < STRIKE_TICK) return 0;
        if (t < FADE_START_TICK) return power;
        // Power 200 at t = 474: (474 - 462) / 24 = 0.5, so 200 * 0.5^1.6 ≈ 66.
        return power * Math.pow(
                1.0 - class_3532.method_15350((t - FADE_START_TICK) / (END_TICK - FADE_START_TICK), 0.0, 1.0), 1.6);
    }

    /**
     * Power plus 400; the default power of 200 gives 600.
     */
    @Override public double getRadius() { return power + BASE_RADIUS * 2; }

    @Override
    protected void onStep(int step) {
        if (caster != null && step % 10 == 0) SpellHelper.applyStunEffects(caster);

        // Move the caster clear of the strike zone if needed.
        if (step == CAST_TICK && caster != null) {
            // strandedPos stays null when there is no caster at CAST_TICK, and StarCarver then
            // receives null.
            strandedPos = SpellCasting.findSafeSpot(caster, target, power, toSteps(495));
        }

        if (step == STRIKE_TICK) {
            shootingStar = new StarCarver(world, target, power, strandedPos)
                    .withListener(new StarCarver.ChunkListener() {
                        @Override public void onChunkRequested(class_1923 p) {
                            // Chunks the carver requests get a level-0 ticket, and the release
                            // below uses the same type and level.
                            world.method_14178().method_66009(FORCE_LOAD_TICKET, p, 0);
                        }
                        @Override public void onChunkReleased(class_1923 p) {
                            world.method_14178().method_66010(FORCE_LOAD_TICKET, p, 0);
                        }
                    });
        }
        if (shootingStar != null && !shootingStar.isFinished()) shootingStar.drain();

        // Entity hits every 2 ticks from the strike until END_TICK.
        if (step >= STRIKE_TICK && step < END_TICK && (step - STRIKE_TICK) % 2 == 0) {
            // Hits land on even offsets from the strike up to step 484. On the strike step and
            // every tenth step after it, non-living entities are hit as well.
            hurtInRadius(falloff(step, power), step == STRIKE_TICK || (step - STRIKE_TICK) % 10 == 0);
        }

        // Release the chunk ticket once carving is done.
        if (waiting && step > STRIKE_TICK && (shootingStar == null || shootingStar.isFinished())) releaseChunk();
    }

    private void hurtInRadius(double radius, boolean hurtEveryone) {
        // Also skips the zero radius that falloff returns before STRIKE_TICK.
        if (radius <= 0.5) return;
        class_238 box = new class_238(
                target.field_1352 - radius, world.method_31607() - 64, target.field_1350 - radius,
                target.field_1352 + radius, world.method_31600() + 64, target.field_1350 + radius);
        double r2 = radius * radius;
        // Only the horizontal distance squared is compared with r2, so the hit area is a cylinder;
        // the box only bounds the query.
        List<class_1297> entities = world.method_8333(null, box, e ->
                class_3532.method_33723(e.method_23317() - target.field_1352)
              + class_3532.method_33723(e.method_23321() - target.field_1350) <= r2);

        for (class_1297 entity : entities) {
            if (!hurtEveryone && !(entity instanceof class_1309)) continue;
            if (!SpellCasting.isSafeTarget(entity, caster)) continue;

            SpellCasting.sendHitEffect(world, entity, caster, stats.getMaxDamage());
        }
    }

    private void releaseChunk() {
        // Guards against a second release from onStep and onEnd.
        if (!waiting) return;
        waiting = false;
        world.method_14178().method_66010(FORCE_LOAD_TICKET, chunk, ticketLevel);
    }

    @Override
    protected void onEnd() {
        // shootingStar is still null here if the spell ends before STRIKE_TICK.
        StarCarver.register(shootingStar);
        releaseChunk();
    }
}
