/*
 * Runs a timed crater blast. From the cast tick, the blast radius grows as a 0.6 power of elapsed
 * ticks. A StarCarver removes ground inside that radius, using computeHeight for each column's
 * floor and blockAt for replacement states. fillHeights computes floors in batches and keeps
 * groove shades in a per-thread cache that blockAt reads back. At the cast tick the spire from
 * buildBlockMap is written. Entities inside the radius get hit effects, and entities in the ring
 * the wave crosses beyond the rim are flung and damaged. An area chunk ticket is added in the
 * constructor and removed once, either after carving finishes or at the end.
 */
package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.registry.DamageTypes;
import cyou.rimuru.shootingstardemo.spell.Spell;
import cyou.rimuru.shootingstardemo.spell.SpellHelper;

/**
 * Gungnir: carves a wide crater whose radius grows over time from the cast tick,
 * places a central spire with four rays, damages entities inside the growing
 * radius and flings entities caught by the wave beyond the crater rim.
 *
 * <p>The crater is defined per world column: a wobbly disk footprint, radial
 * grooves, a deep bowl toward the centre and a rising rim band.
 */
public final class GungnirSpell extends Spell {

    /**
     * Charge that maps to scale 1. For example, a charge of 8 gives scale 2, which doubles the
     * 400-block crater radius to 800.
     */
    public static final float SCALE_F = 4f;

    public static final double BASE_RANGE = 400;
    /**
     * Used by boundaryFor: the crater floor sits this many blocks above the world bottom, unless
     * the target is lower.
     */
    public static final int MIN_BOUNDARY_OFFSET = 18;
    public static final double INNER_RADIUS_BASE = 88;
    public static final int SEGMENT_COUNT = 14;
    public static final double GROOVE_DEPTH_BASE = 7;
    public static final double WAVE_AMPLITUDE = 2.5;
    public static final double RIM_WIDTH_BASE = 36;
    public static final double CORE_RADIUS_BASE = 6.5;
    public static final double OUTER_RADIUS_BASE = 20;

    public static final int FLARE_ROWS_BASE = 60;
    public static final int PULSE_STEP = 5;
    public static final int PULSE_PERIOD = 7;
    public static final int WAVE_PERIOD = 9;

    private static final int CARVE_BATCH_SIZE = 36;
    public static final int FADE_TICKS = 31;
    /**
     * How many ticks ahead of the current growth onStep asks the carver to prefetch.
     */
    private static final int PREFETCH_TICKS = 3;
    public static final int START_TICK = 290;
    /**
     * The radius is zero up to this tick. It reaches its full range CAST_SPAN ticks later, at 358.
     */
    public static final int CAST_TICK = 322;
    public static final int CAST_SPAN = 36;

    public static final int END_TICK = 480;

    public static final double NEAR_RADIUS = 260;
    public static final double FAR_RADIUS = BASE_RANGE + 20;

    /**
     * Registered when the class initializes. The same ticket type serves both the whole-area
     * ticket and the per-chunk tickets that the carver listener adds and removes.
     */
    private static final class_3230 GUNGNIR_TICKET =
        class_2378.method_10230(class_7923.field_55881, class_2960.method_60655("shooting_star_demo", "gungnir"), new class_3230(0, 2));

    private final double scale;
    private final double sizeScale;
    /**
     * Chunk that holds the origin. The area ticket is added and removed around it with the same
     * chunkRange.
     */
    private final class_1923 center;
    private final int groundY;
    /**
     * One block below the origin. buildBlockMap phases its 24-block seam layers from here.
     */
    private final int startY;

    /**
     * Set once in initParams. lift is only ever set to zero, so floorEdge in computeHeight equals
     * groundY.
     */
    private double radius;
    private double innerRadius;
    private double depth;
    private double lift;
    private double shadeStrength;
    private double rimWidth;
    private double coreRadius;
    private double outerRadius;
    private int flareRows;
    private int chunkRange;

    /**
     * Three seeded angles in the range 0 to 6.282, each from the seed shifted by 0, 11 or 22 bits.
     * They offset the lip wobble and the groove spokes.
     */
    private final double[] phases = new double[3];

    /**
     * Null until CAST_TICK, so onStep checks it before use.
     */
    private StarCarver star;

    /**
     * True while the area ticket is held, so stopTicket removes it only once.
     */
    private boolean active = true;

    public GungnirSpell(class_3222 player, class_243 origin, long seed, PowerLevel context) {
        super(ShootingStarModel.GUNGNIR, player, player.method_73189(), origin, seed, false, context);
        this.scale = toScale(context.getValue());
        this.sizeScale = clampUnit(scale);
        this.center = new class_1923(class_2338.method_49638(origin));
        this.startY = class_3532.method_15357(origin.field_1351) - 1;
        // groundY must be set before initParams, because depth is derived from it. initParams in
        // turn must run before the ticket below, which uses chunkRange.
        this.groundY = boundaryFor(world.method_31607(), origin.field_1351);
        initParams();
        for (int i = 0; i < phases.length; i++) {
            // For example, a seed of 10000 gives 10000 mod 6283 = 3717, so the first phase is
            // 3.717.
            phases[i] = Math.floorMod(seed >> (i * 11), 6283L) / 1000.0;
        }
        world.method_14178().method_66009(GUNGNIR_TICKET, center, chunkRange);
    }

    /** Derives all scaled blast parameters from {@link #scale}. */
    private void initParams() {
        radius = BASE_RANGE * scale;
        innerRadius = INNER_RADIUS_BASE * scale;
        // Bowl depth from groundY down to two blocks above the world bottom. With a bottom of -64
        // and a target at y 100, groundY is -46 and depth is 16.
        depth = Math.max(groundY - (world.method_31607() + 2), 0);
        lift = 0;
        // Groove depth never drops below 3.5 blocks, even at small scales.
        shadeStrength = GROOVE_DEPTH_BASE * Math.max(scale, 0.5);
        rimWidth = RIM_WIDTH_BASE * Math.min(scale, 1);
        coreRadius = CORE_RADIUS_BASE * sizeScale;
        outerRadius = OUTER_RADIUS_BASE * sizeScale;
        flareRows = (int) Math.round(FLARE_ROWS_BASE * sizeScale);
        // Chunk radius that covers the crater and rim plus one chunk. At scale 1, (400 + 36 + 16)
        // / 16 = 28.25 rounds up to 29. At scale 2 it would be 54, which is capped to 32.
        chunkRange = Math.min((int) Math.ceil((radius + rimWidth + 16) / 16), 32);
    }

    /** Ground level of the crater: a little above the bedrock floor, but at least two blocks below the target. */
    public static int boundaryFor(int baseY, double y) {
        // With a bottom of -64 and a target at y 100, this gives min(-46, 98) = -46. With a target
        // at y -50, it gives -52.
        return Math.min(baseY + MIN_BOUNDARY_OFFSET, class_3532.method_15357(y) - 2);
    }

    public static double toScale(float chargeScale) {
        return chargeScale / SCALE_F;
    }

    /** Square root of the scale, capped at 1. */
    public static double clampUnit(double scale) {
        // Scale 0.25 gives 0.5, and any scale of 1 or more gives 1.
        return Math.min(1, Math.sqrt(scale));
    }

    // Covers the fling ring, which reaches out to 2.5 crater radii.
    @Override
    public double getRadius() {
        // The extra 200 blocks does not scale. At scale 1 this returns 1200.
        return radius * 2.5 + 200;
    }

    public double craterRadius() {
        return radius;
    }

    public static void noop(){

    }

    /** Blast radius at tick {@code t} for the base range. */
    public static double radiusAtTick(double t) {
        return radiusAtTime(t, BASE_RANGE);
    }

    /**
     * Fast at first, then slowing. At tick 331, (9 / 36)^0.6 is about 0.435, so a 400 range gives
     * about 174 blocks.
     */
    public static double radiusAtTime(double t, double range) {
        if (t <= CAST_TICK) {
            return 0;
        }
        return range * Math.pow((t - CAST_TICK) / CAST_SPAN, 0.6);
    }

    public static double tickForRadius(double r) {
        return timeForRadius(r, BASE_RANGE);
    }

    public static double timeForRadius(double r, double range) {
        // Inverse of radiusAtTime. Negative radii give CAST_TICK, r equal to range gives 358, and
        // larger r gives ticks past the span.
        return CAST_TICK + CAST_SPAN * Math.pow(Math.max(r, 0) / range, 1 / 0.6);
    }

    /** The disk lip's radius at azimuth {@code theta}, with a seeded wobble. */
    private double wobbledRadius(double theta) {
        // The three sine terms add up to at most 12.4 blocks per unit of scale. At scale 1 the lip
        // therefore lies between 387.6 and 412.4.
        return radius + scale * (6 * Math.sin(theta * 3 + phases[0])
            + 4 * Math.sin(theta * 7 + phases[1])
            + 2.4 * Math.sin(theta * 13 + phases[2]));
    }

    private boolean isInsideCore(int x, int z) {
        // Measured from the centre of the target's block, the same centre buildBlockMap uses for
        // the spire. The core footprint therefore matches the spire's core.
        double dx = x + 0.5 - (class_3532.method_15357(target.field_1352) + 0.5);
        double dz = z + 0.5 - (class_3532.method_15357(target.field_1350) + 0.5);
        return chebyshevDistance(dx, dz) <= coreRadius;
    }

    private static double chebyshevDistance(double dx, double dz) {
        double ax = Math.abs(dx);
        double az = Math.abs(dz);
        // Takes the larger of the Chebyshev distance and the taxicab distance times 0.7071, which
        // gives octagonal contours. (5, 0) gives 5, while (3, 3) gives 4.24.
        return Math.max(Math.max(ax, az), (ax + az) * 0.7071);
    }

    private int heightAt(int x, int z) {
        // Passing no array skips shade capture. This is the carver's floor function.
        return computeHeight(x, z, null, 0);
    }

    public int getColumnHeight(int x, int z) {
        return heightAt(x, z);
    }

    /**
     * Per-column crater profile: solid-block y, {@link Integer#MIN_VALUE} for the core or
     * outside the footprint. Pass an array and index from the batch callback to capture the
     * groove shade factor alongside the height.
     */
    private int computeHeight(int x, int z, double[] shadeOut, int shadeIdx) {
        // NaN marks "no shade captured" for core and outside columns, so blockAt recomputes the
        // shade there.
        if (shadeOut != null) shadeOut[shadeIdx] = Double.NaN;
        if (isInsideCore(x, z)) {
            return Integer.MIN_VALUE;
        }
        double dx = x + 0.5 - target.field_1352;
        double dz = z + 0.5 - target.field_1350;
        double r = Math.sqrt(dx * dx + dz * dz);
        double theta = Math.atan2(dz, dx);
        double footprint = wobbledRadius(theta);
        if (r > footprint) {
            return Integer.MIN_VALUE;
        }

        // Base floor, lowered toward the centre by the lift amount.
        double floorEdge = groundY - lift * (1 - Math.pow(Math.min(r / Math.max(footprint - rimWidth, innerRadius + 1), 1), 1.6));
        double shade = shadeFactor(dx, dz, r);
        if (shadeOut != null) shadeOut[shadeIdx] = shade;
        double floor = floorEdge;
        // Radial grooves deepen the floor.
        floor -= shade * shadeStrength;
        if (r < innerRadius) {
            double t = r / innerRadius;
            // At t = 0 the full depth is subtracted. At t = 0.5 the factor is 0.75 × 0.9125 ≈
            // 0.68. At the inner radius it falls to zero, so the bowl meets the flat floor without
            // a step.
            floor -= depth * (1 - t * t) * (1 - t * t * 0.35);
        }
        // Rim band: the floor rises quadratically toward the lip.
        double rim = footprint - rimWidth;
        if (r > rim) {
            double dr = r - rim;
            // At the lip, dr equals rimWidth, so at scale 1 the floor rises 1.1 × 36 = 39.6 blocks
            // above the rest.
            floor += dr * dr / rimWidth * 1.1;
        }
        // The floor never goes below two blocks above the world bottom, however deep the bowl and
        // grooves reach.
        return Math.max(class_3532.method_15357(floor), world.method_31607() + 2);
    }

    /** Per-thread storage for batch-captured groove shades, read by blockAt. */
    private final ThreadLocal<CacheHolder> cache = ThreadLocal.withInitial(CacheHolder::new);
    private static final class CacheHolder {
        /**
         * chunkIndex maps a packed chunk position to its slot in the current batch. heights holds
         * groove shades, 256 per chunk, indexed lx × 16 + lz.
         */
        final Long2IntOpenHashMap chunkIndex = new Long2IntOpenHashMap();
        double[] heights = new double[0];
    }
    /** Thread that created the spell; surface verification only runs on it. */
    private final Thread owner = Thread.currentThread();

    /**
     * columns holds count chunk x/z pairs. Floors go to the caller's array and shades go to this
     * thread's cache. The index is cleared each call, so blockAt only finds chunks of the latest
     * batch, and the array grows only when too small. It returns true on every call.
     */
    private boolean fillHeights(int[] columns, int count, int[] heights) {
        CacheHolder holder = cache.get();
        if (holder.heights.length < count * 256) {
            holder.heights = new double[count * 256];
        }
        holder.chunkIndex.clear();
        for (int ci = 0; ci < count; ci++) {
            holder.chunkIndex.put(class_1923.method_8331(columns[ci * 2], columns[ci * 2 + 1]), ci);
            int x0 = columns[ci * 2] << 4;
            int z0 = columns[ci * 2 + 1] << 4;
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    int slot = ci * 256 + lx * 16 + lz;
                    heights[slot] = computeHeight(x0 + lx, z0 + lz, holder.heights, slot);
                }
            }
        }
        return true;
    }

    /**
     * Strength of the radial grooves at a column: fourteen slightly bent spokes,
     * absent near the centre and beyond 92% of the radius, narrowing toward the rim.
     */
    private double shadeFactor(double dx, double dz, double r) {
        // Grooves exist only between 0.8 inner radii and 0.92 crater radii.
        if (r < innerRadius * 0.8 || r > radius * 0.92) {
            return 0;
        }
        double theta = Math.atan2(dz, dx);
        double shade = 0;
        for (int seg = 0; seg < SEGMENT_COUNT; seg++) {
            double k = seg / (double) SEGMENT_COUNT * Math.PI * 2 + phases[seg % phases.length] * 0.3;
            double bend = 0.05 * Math.sin(r / scale * 0.030 + seg * 1.7)
                + 0.04 * Math.sin(r / scale * 0.011 + seg);
            // The angle gap is wrapped into ±π by IEEEremainder, then multiplied by r to turn it
            // into an arc length in blocks.
            double ds = Math.abs(Math.IEEEremainder(theta - k - bend, Math.PI * 2)) * r;
            // Half-width of each groove. At scale 1 and r = 100 it is 3.2 × 0.825 ≈ 2.64 blocks,
            // and at 0.92 radii it shrinks to about 36% of 3.2.
            double band = 3.2 * Math.max(scale, 0.5) * (1 - r / radius * 0.7);
            if (ds < band) {
                // Shade is 1 on a spoke's centre line and falls linearly to 0 at the band edge.
                // The strongest spoke wins.
                shade = Math.max(shade, 1 - ds / band);
            }
        }
        return shade;
    }

    /**
     * Replacement state for a carved position; null for fluids and spire blocks,
     * otherwise chosen by groove shade and distance from the centre.
     */
    private class_2680 blockAt(int x, int y, int z, class_2680 state) {
        // Returns null before any lookup for positions holding fluid and for the two spire blocks.
        if (!state.method_26227().method_15769()
            || state.method_27852(ModBlocks.GUNGNIR_HULL_BLOCK)
            || state.method_27852(ModBlocks.GUNGNIR_SEAM_BLOCK)) {
            return null;
        }
        double r = Math.hypot(x + 0.5 - target.field_1352, z + 0.5 - target.field_1350);
        CacheHolder c = cache.get();
        // Uses the captured shade only when this chunk is in this thread's latest batch. Otherwise
        // the shade is NaN and is computed directly.
        int ci = c.chunkIndex.getOrDefault(class_1923.method_8331(x >> 4, z >> 4), -1);
        double shade = ci >= 0 ? c.heights[ci * 256 + (x & 15) * 16 + (z & 15)] : Double.NaN;
        if (Double.isNaN(shade)) {
            double dx = x + 0.5 - target.field_1352;
            double dz = z + 0.5 - target.field_1350;
            shade = shadeFactor(dx, dz, r);
            return pickBlock(x, z, r, shade);
        }
        class_2680 result = pickBlock(x, z, r, shade);
        // Only for the batch's first chunk and on the creating thread. It records whether the
        // cached shade picks a different state object than a freshly computed shade.
        if (StarCarver.VERIFY && ci == 0 && star != null && Thread.currentThread() == owner) {
            double rawShade = shadeFactor(x + 0.5 - target.field_1352, z + 0.5 - target.field_1350, r);
            star.recordSurfaceCheck(result != pickBlock(x, z, r, rawShade));
        }
        return result;
    }

    /**
     * Deep grooves give one fixed state, and medium grooves give a noise choice of two. Otherwise
     * the state depends on distance bands.
     */
    private class_2680 pickBlock(int x, int z, double r, double shade) {
        if (shade > 0.35) {
            if (shade > 0.7) {
                return class_2246.field_10092.method_9564();
            }
            double n = noiseAt(x * 3, z * 5);
            return n < 0.5 ? class_2246.field_23869.method_9564() : class_2246.field_10092.method_9564();
        }
        double n = noiseAt(x, z);
        // Normalizes distance so the crater radius maps to 200, with noise jitter of up to ±12
        // blocks per unit of scale. For example, radius 400 and r = 100 give 50.
        double scaledDist = (r + (noiseAt(z * 7 + 3, x * 13 - 5) - 0.5) * 24 * scale) * (200 / radius);
        if (scaledDist < 10) {
            return n < 0.5 ? class_2246.field_10092.method_9564()
                : n < 0.8 ? class_2246.field_10540.method_9564()
                : class_2246.field_23869.method_9564();
        }
        // innerRadius × 200 / radius is 44 at every scale, because both radii grow linearly with
        // scale.
        if (scaledDist < innerRadius * 200 / radius) {
            return n < 0.34 ? class_2246.field_23869.method_9564()
                : n < 0.58 ? class_2246.field_22091.method_9564()
                : n < 0.7 ? class_2246.field_10092.method_9564()
                : n < 0.8 ? class_2246.field_10540.method_9564()
                : class_2246.field_29031.method_9564();
        }
        if (scaledDist < 100) {
            return n < 0.3 ? class_2246.field_10253.method_9564()
                : n < 0.45 ? class_2246.field_23869.method_9564()
                : n < 0.65 ? class_2246.field_10255.method_9564()
                : n < 0.73 ? class_2246.field_22091.method_9564()
                : n < 0.86 ? class_2246.field_27165.method_9564()
                : n < 0.88 ? class_2246.field_10092.method_9564()
                : class_2246.field_29031.method_9564();
        }
        if (scaledDist < 170) {
            return n < 0.35 ? class_2246.field_10253.method_9564()
                : n < 0.5 ? class_2246.field_10255.method_9564()
                : n < 0.7 ? class_2246.field_10566.method_9564()
                : null;
        }
        return n < 0.4 ? class_2246.field_10253.method_9564() : null;
    }

    private double noiseAt(int a, int b) {
        // Deterministic per startTime and pair of inputs. The top 53 bits of the mixed hash,
        // divided by 2^53, give a value in [0, 1).
        long h = startTime ^ (long) a * 0x9E3779B97F4A7C15L ^ (long) b * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = h ^ (h >>> 29);
        return (h >>> 11) / (double) (1L << 53);
    }

    /** Blocks of the central spire column and its four rays. */
    private Map<class_2338, class_2680> buildBlockMap() {
        // Covers every layer from the world bottom to the top. An octagonal core column runs the
        // full height, and axis-aligned rays are added only in the top flareRows layers.
        class_2680 hull = ModBlocks.GUNGNIR_HULL_BLOCK.method_9564();
        class_2680 seam = ModBlocks.GUNGNIR_SEAM_BLOCK.method_9564();
        Map<class_2338, class_2680> blocks = new HashMap<>();
        int cx = class_3532.method_15357(target.field_1352);
        int cz = class_3532.method_15357(target.field_1350);
        int minY = world.method_31607();
        int topY = world.method_31600();
        int reach = class_3532.method_15384(outerRadius) + 1;
        for (int y = minY; y <= topY; y++) {
            int up = topY - y;
            // Equals 1 on layers where y − startY is a multiple of 24, and on the layer just after
            // one of those when it is above startY. Otherwise it is 0.
            int busWave = Math.floorMod(y - startY, 24) != 0 && (Math.floorMod(y - startY, 24) != 1 || y <= startY) ? 0 : 1;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    double d = chebyshevDistance(dx, dz);
                    class_2338 pos = new class_2338(cx + dx, y, cz + dz);
                    if (d <= coreRadius) {
                        boolean edge = d > coreRadius - 1;
                        // Diagonal cells of the outer shell, where |dx| equals |dz|.
                        boolean mullion = edge && Math.abs(Math.abs(dx) - Math.abs(dz)) <= 0 && dx != 0;
                        // The inner half of the top layer is capped with seam.
                        boolean bus = up == 0 && d <= coreRadius * 0.5;
                        blocks.put(pos, edge && (mullion || busWave != 0) || bus ? seam : hull);
                    } else if (up < flareRows && (dx == 0 || dz == 0)) {
                        double iter = 1 - up / (double) flareRows;
                        // Rays reach outerRadius on the top layer and shrink toward coreRadius
                        // lower down. At sizeScale 1, 30 rows down gives 6.5 + 13.5 × 0.5^0.7 ≈
                        // 14.8.
                        double lines = coreRadius + (outerRadius - coreRadius) * Math.pow(iter, 0.7);
                        double taxi = Math.abs(dx) + Math.abs(dz);
                        if (taxi <= lines) {
                            blocks.put(pos, taxi > lines - 1 || up == 0 ? seam : hull);
                        }
                    }
                }
            }
        }
        return blocks;
    }

    @Override
    protected void onStep(int tick) {
        if (tick == CAST_TICK) {
            star = StarCarver.create(world, target, radius + 12, this::heightAt, this::blockAt, null)
                .setBatchFloors(this::fillHeights)
                .withBatchSize(CARVE_BATCH_SIZE)
                .setName("Gungnir")
                .withListener(new StarCarver.ChunkListener() {
                    @Override
                    public void onChunkRequested(class_1923 interior) {
                        // Per-chunk tickets of radius 0 follow the chunks the carver requests and
                        // releases.
                        world.method_14178().method_66009(GUNGNIR_TICKET, interior, 0);
                    }

                    @Override
                    public void onChunkReleased(class_1923 interior) {
                        world.method_14178().method_66010(GUNGNIR_TICKET, interior, 0);
                    }
                });
            // Carve out just past the spire's rays before placing the spire.
            star.carveWithin(outerRadius + 2);
            StarCarver.writeBlocks(world, buildBlockMap());
        }
        // The live blast radius for this tick, measured against the scaled crater radius. It is
        // zero up to CAST_TICK.
        double gate = radiusAtTime(tick, radius);
        if (star != null && !star.isFinished()) {
            // Prefetch runs PREFETCH_TICKS ahead of the carve radius. Both trail the wave by 10
            // blocks per unit of scale and are clamped to the range 0 to radius + 12.
            star.prefetch(Math.max(0, Math.min(radiusAtTime(tick + PREFETCH_TICKS, radius) - 10 * scale, radius + 12)));
            star.carveWithin(Math.max(0, Math.min(gate - 10 * scale, radius + 12)));
        }
        // Runs on every second tick for 48 ticks, which is 25 calls. Non-living entities are also
        // hit on the cast tick and on every tenth tick.
        if (tick >= CAST_TICK && tick <= CAST_TICK + 48
            && (tick - CAST_TICK) % 2 == 0) {
            pushEntities(Math.min(gate, radius + 4 * scale), tick == CAST_TICK || (tick - CAST_TICK) % 10 == 0);
        }
        // Fling entities in the ring the wave crossed since the previous tick.
        if (tick > CAST_TICK && gate > radius && radiusAtTime(tick - 1, radius) < radius * 2.5) {
            // The ring runs from last tick's radius (never inside the crater) to the current
            // radius, capped at 2.5 radii. At scale 1 the wave reaches that cap about 166 ticks
            // after the cast.
            double from = Math.max(radiusAtTime(tick - 1, radius), radius);
            double to = Math.min(gate, radius * 2.5);
            blastEntities(from, to);
        }

        // The area ticket is dropped once the carver reports finished after the growth span.
        if (active && tick > CAST_TICK + CAST_SPAN && star != null && star.isFinished()) {
            stopTicket();
        }
    }

    /**
     * The parameter shadows the crater radius field.
     */
    private void pushEntities(double radius, boolean hurtEveryone) {
        if (radius <= 0.5) {
            return;
        }
        class_238 box = new class_238(target.field_1352 - radius, world.method_31607() - 64, target.field_1350 - radius,
            target.field_1352 + radius, world.method_31600() + 64, target.field_1350 + radius);
        for (class_1297 entity : world.method_8333((class_1297) null, box, e ->
            Math.hypot(e.method_23317() - target.field_1352, e.method_23321() - target.field_1350)
                <= radius + e.method_17681() * 0.5 && e.method_23318() > groundY - depth - 8)) {
            // Entities for which isSafeTarget returns false are always skipped.
            if (!hurtEveryone && !(entity instanceof class_1309) || !SpellCasting.isSafeTarget(entity, caster)) {
                continue;
            }
            SpellCasting.sendHitEffect(world, entity, caster, stats.getMaxDamage());
        }
    }

    private void blastEntities(double inner, double outer) {
        class_238 exclusion = new class_238(target.field_1352 - outer, world.method_31607(), target.field_1350 - outer,
            target.field_1352 + outer, world.method_31600(), target.field_1350 + outer);
        for (class_1297 entity : world.method_8333((class_1297) null, exclusion, e -> {
            double r = Math.hypot(e.method_23317() - target.field_1352, e.method_23321() - target.field_1350);
            return r > inner && r <= outer;
        })) {
            // Players for whom either check returns true are left untouched.
            if (entity instanceof class_1657 candidate && (candidate.method_68878() || candidate.method_7325())) {
                continue;
            }
            // Equals 1 at the crater rim and 0 at 2.5 radii. At 1.75 radii it is 0.5, which gives
            // a push of 2.6 outward and 1.2 upward, and 10.5 damage before the cap.
            double frontness = 1 - (Math.hypot(entity.method_23317() - target.field_1352,
                entity.method_23321() - target.field_1350) - radius) / (radius * 1.5);
            // The horizontal direction away from the target. It is never zero, because only
            // entities beyond the inner edge pass the filter.
            class_243 away = new class_243(entity.method_23317() - target.field_1352, 0, entity.method_23321() - target.field_1350).method_1029();
            entity.method_18799(entity.method_18798().method_1019(away.method_1021(1.2 + 2.8 * frontness)).method_1031(0, 0.6 + 1.2 * frontness, 0));
            entity.field_6037 = true;
            // The caster is damaged too, with no attacker set.
            if (entity instanceof class_1309 living && (living == caster || SpellHelper.isValidTarget(living, caster))) {
                SpellHelper.damageWithSource(world, living, living == caster ? null : caster,
                    stats.isUnlimited() ? DamageTypes.SHOOTING_STAR
                        : DamageTypes.SHOOTING_STAR_HIT,
                    Math.min((float) (4 + 26 * frontness * frontness), stats.getMaxDamage()));
            }
        }
    }

    private void stopTicket() {
        if (active) {
            active = false;
            // Uses the same center and chunkRange as the add in the constructor.
            world.method_14178().method_66010(GUNGNIR_TICKET, center, chunkRange);
        }
    }

    @Override
    protected void onEnd() {
        // Hands the carver to StarCarver.register, then drops the area ticket if it is still held.
        StarCarver.register(star);
        stopTicket();
    }

}
