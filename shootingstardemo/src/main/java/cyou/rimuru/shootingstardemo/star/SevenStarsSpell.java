/*
 * Runs a staged terrain strike that carves seven craters around the origin and a trench along each
 * pair of craters listed in Ratios.pairs. The constructor places the crater centres and takes
 * chunk tickets for each crater disc and for points along each segment. onStep then creates each
 * crater's StarCarver at its start tick and drains it every tick, and later creates line carvers
 * whose reach grows outward from each midpoint, hitting entities along the line. The height and
 * block callbacks all read starCenters and groundHeights, and groundHeights[i] is only filled when
 * crater i spawns. The last crater starts at tick 386, before the first line at 398, so both ends
 * of every line have their heights by then. Tickets are released once every carver is finished
 * after ALL_CLEAR_TICK, or at the latest in onEnd.
 */
package cyou.rimuru.shootingstardemo.star;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.spell.Spell;
import cyou.rimuru.shootingstardemo.spell.SpellHelper;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

/**
 * Seven Stars: seven craters in a fixed formation, with a carved line along
 * each joining segment.
 *
 * <p>Timeline (server ticks, cast at 0):
 * <ul>
 *   <li>290 - impact sequence begins, a crater every 16 ticks in cast order.</li>
 *   <li>398 - segment sequence begins, a line every 5 ticks in link order,
 *       each carving outward from its midpoint over 8 ticks.</li>
 *   <li>&gt;440 - chunk tickets are released once every carve is done.</li>
 * </ul>
 */
public final class SevenStarsSpell extends Spell {

    public static final int LINE_FLASH_COUNT = 5;
    /** Number of craters in the formation. */
    public static final int STAR_COUNT = 7;

    // ---- phase timings ----

    public static final int PULSE_TICKS = 9;
    public static final int CRATER_FADE_TICKS = 24;
    /** Columns each carver works through per batch. */
    private static final int CARVE_BATCH_SIZE = 24;
    public static final int CLEANUP_TICKS = 4;

    /** First crater impact tick. */
    public static final int CRATER_START_TICK = 290;
    /** Tick step between crater starts, in cast order. */
    public static final int CRATER_TICK_STEP = 16;
    /**
     * The first segment starts 12 ticks after the last crater, which starts at 290 + 6 * 16 = 386.
     */
    public static final int LINE_START_TICK = 398;
    /** Tick step between segment starts, in link order. */
    public static final int LINE_TICK_STEP = 5;
    /** Ticks a line takes to carve out to its full length. */
    public static final int LINE_WAVE_TICKS = 8;
    /** After this tick the chunk tickets are released once all carving is done. */
    public static final int ALL_CLEAR_TICK = 440;
    /**
     * 440 + 120 = 560.
     */
    public static final int MAX_TICKS = ALL_CLEAR_TICK + 120;

    // ---- geometry, scaled by power ----

    /** Half-width of each line, per power. */
    public static final double LINE_WIDTH_FACTOR = 5.5;
    /** Depth of the line trenches at their centre, per power. */
    public static final double LINE_DEPTH_FACTOR = 12.0;
    /**
     * Passed with SEVEN_STARS_RANGE to SpellManager.computeLandingPos when the spell is cast.
     */
    public static final double BASE_RANGE = 320.0;
    public static final double SEVEN_STARS_RANGE = 400.0;

    // ---- streamed-generation tuning ----

    private static final double MARGIN_FACTOR = 2.0;
    /** Cap on a crater's chunk ticket radius. */
    private static final int MAX_TICKET_RADIUS = 12;
    /**
     * Used as the ticket type's second constructor argument and as the radius of each ticket
     * sampled along a line.
     */
    private static final int CHUNK_TICKET_LEVEL = 2;

    /**
     * Registered when the class is initialised, so it exists before any instance adds a ticket.
     */
    private static final class_3230 FORCE_LOAD_TICKET =
            class_2378.method_10230(class_7923.field_55881,
                    class_2960.method_60655("shooting_star_demo", "seven_stars"),
                    new class_3230(0, CHUNK_TICKET_LEVEL));

    /**
     * Calling this empty method forces class initialisation, which runs the registration of
     * FORCE_LOAD_TICKET above.
     */
    public static void preload() {}

    private final double power;
    private final double lineHalfWidth;
    private final double lineDepth;
    /**
     * Extra reach beyond the carved shapes, added to carver radii, chunk radii and hit areas.
     */
    private final double margin;
    private final double formationAngle;
    private final double[][] starCenters = new double[STAR_COUNT][];
    /**
     * Zero until spawnCrater fills slot i with that crater's surface height.
     */
    private final int[] groundHeights = new int[STAR_COUNT];
    private final StarCarver[] craters = new StarCarver[STAR_COUNT];
    /**
     * Indexed like Ratios.pairs, so line i joins starCenters[pairs[i][0]] and
     * starCenters[pairs[i][1]].
     */
    private final StarCarver[] lines = new StarCarver[Ratios.pairs.length];
    /**
     * Each entry is {chunkX, chunkZ, radius}; releaseTickets removes the same triples it added
     * here.
     */
    private final List<int[]> forcedChunks = new ArrayList<>();
    /**
     * Lets releaseTickets run only once, whether it is called from onStep or from onEnd.
     */
    private boolean ticketsHeld = true;

    public SevenStarsSpell(class_3222 caster, class_243 origin, long seed, PowerLevel level) {
        super(ShootingStarModel.SEVEN_STARS, caster, caster.method_73189(), origin, seed, false, level);
        power = level.getValue();
        lineHalfWidth = LINE_WIDTH_FACTOR * power;
        lineDepth = LINE_DEPTH_FACTOR * power;
        margin = MARGIN_FACTOR * power;

        // The formation is turned by the caster's bearing to the origin and
        // scaled by power.
        formationAngle = Ratios.baseAngle(
                caster.method_23317(), caster.method_23321(),
                origin.field_1352, origin.field_1350);
        for (int i = 0; i < STAR_COUNT; i++) {
            double[] o = Ratios.spokeOffset(i, formationAngle, power);
            starCenters[i] = new double[]{origin.field_1352 + o[0], origin.field_1350 + o[1]};
        }

        // ---- forcefully keep every needed chunk loaded ----
        // Each crater's disc plus margin, as a capped chunk radius.
        for (int i = 0; i < STAR_COUNT; i++) {
            // Flooring and then shifting right by 4 gives the chunk index, for example x = -1.5
            // floors to -2 and lands in chunk -1.
            int gx = class_3532.method_15357(starCenters[i][0]);
            int gz = class_3532.method_15357(starCenters[i][1]);
            double cr = Ratios.radiusFor(i, power);
            // Example: radius 30 and margin 2 give ceil((33 + 2) / 16) = 3 chunks, and no radius
            // goes above 12.
            forcedChunks.add(new int[]{
                    gx >> 4, gz >> 4,
                    Math.min((int) Math.ceil((cr * 1.1 + margin) / 16.0), MAX_TICKET_RADIUS)});
        }
        // Chunks sampled at most 64 blocks apart along each line.
        for (int[] pair : Ratios.pairs) {
            double[] a = starCenters[pair[0]], b = starCenters[pair[1]];
            // Example: a 150-block segment gives ceil(2.34) = 3 steps, so tickets go at t = 0,
            // 1/3, 2/3 and 1. The minimum of 1 step keeps both endpoints even for a very short
            // segment.
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) / 64.0));
            for (int s = 0; s <= steps; s++) {
                double t = (double) s / steps;
                int cx = class_3532.method_15357(class_3532.method_16436(t, a[0], b[0])) >> 4;
                int cz = class_3532.method_15357(class_3532.method_16436(t, a[1], b[1])) >> 4;
                forcedChunks.add(new int[]{cx, cz, CHUNK_TICKET_LEVEL});
            }
        }
        for (int[] c : forcedChunks) {
            world.method_14178().method_66009(FORCE_LOAD_TICKET, new class_1923(c[0], c[1]), c[2]);
        }
    }

    @Override public double getRadius() { return Ratios.rangeFor(power) + SEVEN_STARS_RANGE; }

    /**
     * Carvers report the single chunks they need, and each is added or removed at radius 0 under
     * the same ticket type.
     */
    private StarCarver.ChunkListener chunkListener() {
        return new StarCarver.ChunkListener() {
            @Override public void onChunkRequested(class_1923 pos) {
                world.method_14178().method_66009(FORCE_LOAD_TICKET,
                        pos, 0);
            }
            @Override public void onChunkReleased(class_1923 pos) {
                world.method_14178().method_66010(FORCE_LOAD_TICKET,
                        pos, 0);
            }
        };
    }

    /** When crater {@code i} begins. */
    public static int craterStartTick(int i) {
        // Example: crater 6 starts at 290 + 6 * 16 = 386.
        return CRATER_START_TICK + i * CRATER_TICK_STEP;
    }

    /** When line {@code i} begins. */
    public static int lineStartTick(int i) {
        return LINE_START_TICK + i * LINE_TICK_STEP;
    }

    /** Per-point pseudo-random in [0, 1), stable across chunk loads. */
    private double noise(int x, int z) {
        // Mixes startTime with both coordinates, so the same (x, z) gives the same value within
        // one cast whatever order the chunks load in. The final step keeps the top 53 bits and
        // divides by 2^53, which gives a value in [0, 1).
        long h = startTime ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        return (((h ^ (h >>> 29)) >>> 11) / (double) (1L << 53));
    }

    // ---- crater terrain (bowl with a wavy rim) ----

    private int craterHeight(int i, int x, int z) {
        // The rim radius swings by 7% in five lobes around the centre. Points past the rim return
        // Integer.MIN_VALUE, and inside it the depth falls off with t = d / rim.
        double r = Ratios.radiusFor(i, power);
        double d = Math.hypot(x + 0.5 - starCenters[i][0], z + 0.5 - starCenters[i][1]);
        double ang = Math.atan2(z - starCenters[i][1], x - starCenters[i][0]);
        double rim = r * (1.0 + 0.07 * Math.sin(ang * 5.0 + i));
        if (d > rim) return Integer.MIN_VALUE;

        double t = d / rim;
        // Example: at t = 0.5 the factor is 0.75 * 0.925, about 0.69 of full depth, and at the rim
        // it reaches 0.
        double depth = Ratios.depthFor(i, power) * (1.0 - t * t) * (1.0 - 0.3 * t * t);
        return Math.max(class_3532.method_15357(groundHeights[i] - depth), world.method_31607());
    }

    /**
     * Gives no replacement (null) when the old block holds fluid or is a star block. Because of
     * this, the shard written in spawnCrater survives later carving batches.
     */
    private class_2680 craterBlock(int i, int x, int y, int z, class_2680 old) {
        if (!old.method_26227().method_15769()
                || old.method_27852(ModBlocks.STAR_CORE_BLOCK)
                || old.method_27852(ModBlocks.STAR_TRACE_BLOCK)) return null;
        // Block mix by distance from the centre relative to the radius,
        // jittered by noise so the bands blend into each other.
        double rN = Math.hypot(x + 0.5 - starCenters[i][0], z + 0.5 - starCenters[i][1])
                / Ratios.radiusFor(i, power)
                + (noise(x, z) - 0.5) * 0.18;
        // This second noise value uses different arguments from the jitter above, so which block
        // is chosen does not track the band jitter.
        double n = noise(z * 3 + 7, x * 5 - 1);
        if (rN < 0.25) {
            return n < 0.5 ? class_2246.field_22423.method_9564()
                    : n < 0.8 ? class_2246.field_10540.method_9564()
                    : class_2246.field_27159.method_9564();
        }
        if (rN < 0.7) {
            return n < 0.35 ? class_2246.field_27159.method_9564()
                    : n < 0.55 ? class_2246.field_27114.method_9564()
                    : n < 0.8 ? class_2246.field_23869.method_9564()
                    : class_2246.field_29032.method_9564();
        }
        // The outer band returns null for roughly the top fifth of noise values.
        return n < 0.3 ? class_2246.field_27114.method_9564()
                : n < 0.55 ? class_2246.field_27165.method_9564()
                : n < 0.8 ? class_2246.field_29031.method_9564()
                : null;
    }

    // ---- line terrain ----

    /** {distance from segment, clamped t} for line i at (x, z). */
    private double[] projectOnLine(int i, double x, double z) {
        // The projection parameter is clamped to [0, 1], so the distance is measured to the
        // nearest point of the segment, not the infinite line.
        double[] a = starCenters[Ratios.pairs[i][0]];
        double[] b = starCenters[Ratios.pairs[i][1]];
        double dx = b[0] - a[0], dz = b[1] - a[1];
        double u = class_3532.method_15350(
                ((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz), 0.0, 1.0);
        return new double[]{Math.hypot(x - a[0] - dx * u, z - a[1] - dz * u), u};
    }

    private int lineHeight(int i, int x, int z) {
        // The trench floor goes linearly from one end crater's ground height to the other's.
        double[] p = projectOnLine(i, x + 0.5, z + 0.5);
        if (p[0] > lineHalfWidth) return Integer.MIN_VALUE;
        double base = class_3532.method_16436(p[1],
                groundHeights[Ratios.pairs[i][0]], groundHeights[Ratios.pairs[i][1]]);
        double t = p[0] / lineHalfWidth;
        // The quartic profile keeps the trench deep almost to its edge. For example, halfway out
        // (t = 0.5) it is still 1 - 0.0625 = 0.94 of full depth.
        double depth = lineDepth * (1.0 - t * t * t * t);
        return Math.max(class_3532.method_15357(base - depth), world.method_31607());
    }

    /**
     * Keeps fluids and star-core blocks. Star-trace blocks are not protected here, so overlapping
     * lines can write them again.
     */
    private class_2680 lineBlock(int i, int x, int y, int z, class_2680 old) {
        if (!old.method_26227().method_15769()
                || old.method_27852(ModBlocks.STAR_CORE_BLOCK)) return null;
        // Centre gets STAR_TRACE blocks, the rest a scorched mix.
        double p = projectOnLine(i, x + 0.5, z + 0.5)[0];
        // The trace strip is at least 0.6 wide on each side, so a power below 0.6 still leaves a
        // visible strip.
        if (p < Math.max(power, 0.6)) return ModBlocks.STAR_TRACE_BLOCK.method_9564();
        double n = noise(x * 11 + i, z * 7 - i);
        return n < 0.3 ? class_2246.field_23869.method_9564()
                : n < 0.5 ? class_2246.field_27159.method_9564()
                : n < 0.75 ? class_2246.field_29032.method_9564()
                : class_2246.field_27114.method_9564();
    }

    // ---- core shard ----

    /**
     * A shard of star-core blocks at the crater floor: a vertical main spine
     * plus five to seven tilted lobes with noise-jittered angles and lengths.
     * Scaled by power and the crater's radius.
     */
    private Map<class_2338, class_2680> buildCraterBlocks(int i) {
        Map<class_2338, class_2680> blocks = new HashMap<>();
        class_2680 core = ModBlocks.STAR_CORE_BLOCK.method_9564();
        int cx = class_3532.method_15357(starCenters[i][0]);
        int cz = class_3532.method_15357(starCenters[i][1]);
        int cy = Math.max(class_3532.method_15357(
                groundHeights[i] - Ratios.depthFor(i, power)), world.method_31607());
        double scale = Ratios.radiusFor(i, power) / (36.0 * power);

        // noise is below 1, so this gives 5, 6 or 7 lobes.
        int lobes = 5 + (int) (noise(i, 17) * 3.0);
        // lobe -1 is the main spine, straight up
        for (int lobe = -1; lobe < lobes; lobe++) {
            double angle = lobe < 0 ? 0.0
                    : (lobe + noise(i * 13 + lobe, 5) * 0.6) / lobes * Math.PI * 2.0;
            // Tilt is measured from vertical, in the range 0.35 to 0.85 radians.
            double tilt = lobe < 0 ? 0.0 : 0.35 + noise(lobe, i * 7) * 0.5;
            double length = (lobe < 0 ? 16.0 : 7.0 + noise(i + lobe * 3, 9) * 7.0)
                    * (0.6 + 0.6 * scale) * power;
            double w = (lobe < 0 ? 2.2 : 1.2) * power;

            for (double t = 0.0; t < length; t += 1.0) {
                // Each lobe tapers from width w at its base to 0.15 w at its tip.
                double rr = w * (1.0 - t / length * 0.85);
                double px = cx + 0.5 + Math.cos(angle) * Math.sin(tilt) * t;
                double py = cy + Math.cos(tilt) * t;
                double pz = cz + 0.5 + Math.sin(angle) * Math.sin(tilt) * t;
                int r = (int) Math.ceil(rr);
                // Stamps a ball of radius rr at each unit step along the lobe. The HashMap keeps a
                // single entry where balls overlap.
                for (int dx2 = -r; dx2 <= r; dx2++)
                    for (int dy2 = -r; dy2 <= r; dy2++)
                        for (int dz2 = -r; dz2 <= r; dz2++)
                            if (dx2 * dx2 + dy2 * dy2 + dz2 * dz2 <= rr * rr)
                                blocks.put(class_2338.method_49637(px + dx2, py + dy2, pz + dz2), core);
            }
        }
        return blocks;
    }

    // ---- runtime ----

    @Override
    protected void onStep(int step) {
        // Stun effects are reapplied every 10 ticks for the whole spell.
        if (caster != null && (step % 10 == 0)) SpellHelper.applyStunEffects(caster);
        for (int i = 0; i < STAR_COUNT; i++) {
            if (step == craterStartTick(i)) spawnCrater(i);
            // On a crater's start tick this runs right after spawnCrater, so that crater gets
            // three drains on its impact tick.
            if (craters[i] != null && !craters[i].isFinished()) craters[i].drain();
        }
        for (int i = 0; i < lines.length; i++) {
            if (step == lineStartTick(i)) {
                int[] p = Ratios.pairs[i];
                double mx = 0.5 * (starCenters[p[0]][0] + starCenters[p[1]][0]);
                double mz = 0.5 * (starCenters[p[0]][1] + starCenters[p[1]][1]);
                double len = Math.hypot(starCenters[p[1]][0] - starCenters[p[0]][0],
                        starCenters[p[1]][1] - starCenters[p[0]][1]);
                final int idx = i;
                // The carver is centred at the segment midpoint at the target's height. Its reach
                // is half the length plus the half-width plus the margin, which covers both ends.
                lines[i] = StarCarver.create(world, new class_243(mx, target.field_1351, mz),
                        len * 0.5 + lineHalfWidth + margin,
                        (x, z) -> lineHeight(idx, x, z),
                        (x, y, z, old) -> lineBlock(idx, x, y, z, old), null)
                        .withBatchSize(CARVE_BATCH_SIZE)
                        .withListener(chunkListener())
                        .keepCover()
                        .setName("Seven Stars line");
            }
            if (lines[i] != null && !lines[i].isFinished()) {
                // The line carves outward from its midpoint over
                // LINE_WAVE_TICKS, then without a limit.
                int ticks = step - lineStartTick(i);
                int[] p = Ratios.pairs[i];
                double len = Math.hypot(starCenters[p[1]][0] - starCenters[p[0]][0],
                        starCenters[p[1]][1] - starCenters[p[0]][1]);
                // Example: half length 60 and half-width 5.5 give 65.5. The limit is 65.5 / 8 ≈
                // 8.2 on tick 0, reaches 65.5 on tick 7, and is unlimited from tick 8 on.
                lines[i].carveWithin(ticks >= LINE_WAVE_TICKS ? Double.MAX_VALUE
                        : (len * 0.5 + lineHalfWidth) * (ticks + 1) / LINE_WAVE_TICKS);
            }
            // line hits every 2 ticks while it carves, plus 2 ticks
            if (step >= lineStartTick(i) && step <= lineStartTick(i) + LINE_WAVE_TICKS + 2
                    && (step - lineStartTick(i)) % 2 == 0) {
                hurtEntitiesAlongLine(i);
            }
        }

        // Tickets are held until after tick 440 and until every crater and line carver exists and
        // is finished.
        if (ticketsHeld && step > ALL_CLEAR_TICK && allCompleted()) releaseTickets();
    }

    private boolean allCompleted() {
        // A slot that is still null counts as unfinished, so this stays false until the last line
        // has been created.
        for (StarCarver c : craters) if (c == null || !c.isFinished()) return false;
        for (StarCarver b : lines) if (b == null || !b.isFinished()) return false;
        return true;
    }

    private void spawnCrater(int i) {
        int gx = class_3532.method_15357(starCenters[i][0]);
        int gz = class_3532.method_15357(starCenters[i][1]);
        // The centre chunk is fetched before the heightmap is read on the next line.
        world.method_8497(gx >> 4, gz >> 4);
        // One below the heightmap value, and the crater, shard and line floors all hang from it.
        groundHeights[i] = world.method_8624(class_2902.class_2903.field_13203, gx, gz) - 1;
        double cr = Ratios.radiusFor(i, power);
        final int idx = i;
        craters[i] = StarCarver.create(world, new class_243(starCenters[i][0], groundHeights[i], starCenters[i][1]),
                cr * 1.1 + margin,
                (x, z) -> craterHeight(idx, x, z),
                (x, y, z, old) -> craterBlock(idx, x, y, z, old), null)
                .withBatchSize(CARVE_BATCH_SIZE)
                .withListener(chunkListener())
                .keepCover()
                .setName("Seven Stars crater");
        // Two extra batches are run on the impact tick before the shard is written.
        craters[i].drain();
        craters[i].drain();
        // The shard is written straight to the world. craterBlock and lineBlock then refuse to
        // replace star-core blocks.
        StarCarver.writeBlocks(world, buildCraterBlocks(i));
        // The hit cylinder reaches 4 margins past the radius and starts 4 margins below the crater
        // floor.
        hurtEntitiesInRadius(starCenters[i][0], starCenters[i][1],
                cr + 4.0 * margin, groundHeights[i] - Ratios.depthFor(i, power) - 4.0 * margin, true);
    }

    private void hurtEntitiesAlongLine(int i) {
        int[] p = Ratios.pairs[i];
        // The bounding box of the whole segment, widened by half-width plus margin, with a height
        // range 16 past the world limits. The filter then keeps entities within half-width plus
        // 0.75 margin of the segment.
        double minX = Math.min(starCenters[p[0]][0], starCenters[p[1]][0]) - lineHalfWidth - margin;
        double maxX = Math.max(starCenters[p[0]][0], starCenters[p[1]][0]) + lineHalfWidth + margin;
        double minZ = Math.min(starCenters[p[0]][1], starCenters[p[1]][1]) - lineHalfWidth - margin;
        double maxZ = Math.max(starCenters[p[0]][1], starCenters[p[1]][1]) + lineHalfWidth + margin;
        class_238 box = new class_238(minX, world.method_31607() - 16, minZ,
                maxX, world.method_31600() + 16, maxZ);
        List<class_1297> entities = world.method_8333(null, box,
                e -> projectOnLine(i, e.method_23317(), e.method_23321())[0] <= lineHalfWidth + margin * 0.75);
        for (class_1297 entity : entities) hurtEntity(entity, true);
    }

    private void hurtEntitiesInRadius(double ox, double oz, double radius, double baseY, boolean hurtEveryone) {
        // A vertical cylinder from baseY up to 64 above the world's top, filtered by horizontal
        // distance.
        class_238 box = new class_238(ox - radius, baseY, oz - radius,
                ox + radius, world.method_31600() + 64, oz + radius);
        List<class_1297> entities = world.method_8333(null, box,
                e -> Math.hypot(e.method_23317() - ox, e.method_23321() - oz) <= radius);
        for (class_1297 entity : entities) hurtEntity(entity, hurtEveryone);
    }

    private void hurtEntity(class_1297 entity, boolean hurtEveryone) {
        // With hurtEveryone false, only class_1309 entities are hit. Every caller in this class
        // passes true.
        if (!(hurtEveryone || entity instanceof class_1309)) return;
        if (!SpellCasting.isSafeTarget(entity, caster)) return;
        SpellCasting.sendHitEffect(world, entity, caster, stats.getMaxDamage());
    }

    private void releaseTickets() {
        // Returns straight away if the tickets were already released, so a second call removes
        // nothing.
        if (!ticketsHeld) return;
        ticketsHeld = false;
        for (int[] c : forcedChunks) {
            world.method_14178().method_66010(FORCE_LOAD_TICKET, new class_1923(c[0], c[1]), c[2]);
        }
    }

    /**
     * Hands every crater and line slot to StarCarver.register, then releases the tickets if onStep
     * has not already done so.
     */
    @Override
    protected void onEnd() {
        for (StarCarver c : craters) StarCarver.register(c);
        for (StarCarver b : lines) StarCarver.register(b);
        releaseTickets();
    }
}
