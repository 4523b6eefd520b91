package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import cyou.rimuru.shootingstardemo.magic.CastContext;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.registry.ModDamageTypes;
import cyou.rimuru.shootingstardemo.spell.Spell;
import cyou.rimuru.shootingstardemo.spell.SpellTargeting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gungnir: carves a wide crater with ridges and a raised rim around the
 * target, drives an octagonal shaft of hull and seam blocks through the
 * whole world height, damages entities inside the growing blast and pushes
 * those beyond the rim outward.
 */
public final class GungnirSpell extends Spell {

    public static final float POWER_DIVISOR = 4.0F;

    public static final double RANGE = 400.0;   // crater rim radius at power scale 1
    public static final int BOTTOM_MARGIN = 18;         // ground level sits at most this many blocks above the world floor
    public static final double BASE_RING_RADIUS = 88.0; // inner bowl radius at power scale 1
    public static final int WAVE_COUNT = 14;            // ridges around the crater
    public static final double MIN_DEPTH_SCALE = 7.0;          // ridge height at power scale 1
    public static final double PUSH_RANGE = 2.5;               // push reach as a multiple of the crater radius
    public static final double INNER_FADE = 36;         // width of the raised band at the rim
    /** Octagonal shaft wall radius at full speed scale. */
    public static final double  WALL_THICKNESS    = 6.5;
    public static final double  WALL_HEIGHT       = 20.0;   // widest reach of the flared cross at the top
    public static final int     RING_COLUMN_HEIGHT = 60;    // rows below the build limit over which the cross flares
    private static final int SPAWN_SPAN = 36;
    private static final int SPAWN_STEP = 3;
    public static final int  SKIP_INTERVAL = 5;
    public static final int  SAMPLE_STEP      = 7;
    public static final int  FLAG_TICK         = 9;
    public static final int  CHANNEL_TICK = 31;
    public static final int  WARMUP_TICK = 290;
    public static final int  START_TICK  = 322;       // carving and damage begin
    public static final int  ARC_TICKS   = 36;        // time scale of the rise after START_TICK
    public static final int   MAX_TICKS  = 480;
    public static final double SCAN_RANGE_LOW   = 260;
    public static final double SCAN_RANGE_HIGH  = 420;
    private static final TicketType GUNGNIR_TICKET =
            Registry.register(BuiltInRegistries.TICKET_TYPE,
                    Identifier.fromNamespaceAndPath("shooting_star_demo", "gungnir"),
                    new TicketType(0L, 2));

    private final ChunkPos centerChunk;
    private final int groundY;
    private final int     baseY;
    private final double[] wavePhases = new double[3];
    private boolean ticketHeld = true;
    private StarCarver tracker;

    private final double powerScale;
    private final double speedScale;       // min(1, sqrt(powerScale)): sizes the shaft
    /** Derived from the scales in recomputeShape(). */
    private double radius;                 // crater rim radius (average), power-scaled
    private double ringRadius;             // inner bowl radius, power-scaled
    private double depth;                  // bowl depth below groundY
    private double slope;
    private double ridgeHeight;
    private double bandWidth;
    private double innerWallRadius;
    private double outerRadius;
    private int columnHeight;
    private int ticketRadius;


    public GungnirSpell(ServerPlayer caster, Vec3 targetPos, long seed, CastContext ctx) {
        super(SpellType.GUNGNIR, caster, caster.position(), targetPos, seed, false, ctx);
        this.powerScale = scaleFromPower(ctx.power());
        this.speedScale = speedFromScale(powerScale);
        this.centerChunk = ChunkPos.containing(BlockPos.containing(targetPos));
        this.baseY = Mth.floor(targetPos.y) - 1;
        this.groundY = groundLevel(level.getMinY(), targetPos.y);
        // Must run after groundY and speedScale are set, because depth uses groundY and the shaft
        // sizes use speedScale.
        recomputeShape();
        for (int i = 0; i < wavePhases.length; i++) {
            // Shifting the seed by 0, 11 and 22 bits gives each phase its own bits. floorMod keeps
            // the result non-negative even for a negative seed, so each phase lies in [0, 6.283),
            // about one full turn.
            wavePhases[i] = Math.floorMod(seed >> (i * 11), 6283L) / 1000.0;
        }

        // This uses ticketRadius, so it must come after recomputeShape(). releaseTicket() removes
        // it with the same radius.
        level.getChunkSource().addTicketWithRadius(GUNGNIR_TICKET, centerChunk, ticketRadius);
    }

    /** Computes the crater and shaft dimensions from the power and speed scales. */
    private void recomputeShape() {
        this.radius   = RANGE  * powerScale;
        // groundY is at most 18 above the floor, so depth is at most 16. It is never negative.
        this.depth = Math.max(groundY - (level.getMinY() + 2), 0);
        this.slope    = 0.0;
        this.ridgeHeight = MIN_DEPTH_SCALE * Math.max(powerScale, 0.5);
        this.bandWidth   = INNER_FADE * Math.min(powerScale, 1.0);
        this.ringRadius  = BASE_RING_RADIUS  * powerScale;
        this.innerWallRadius = WALL_THICKNESS * speedScale;
        this.outerRadius      = WALL_HEIGHT    * speedScale;

        // Example: at power 1 the scale is 0.25 and speedScale is 0.5, giving a 30-row flare. At
        // power 4 and above it is 60.
        this.columnHeight = (int) Math.round(RING_COLUMN_HEIGHT * speedScale);

        // Ticket radius covers the crater plus one chunk, capped at 32.
        this.ticketRadius = Math.min((int) Math.ceil((radius + bandWidth + 16.0) / 16.0), 32);
    }

    /** Ground level of the crater: BOTTOM_MARGIN above the world floor,
     *  but at least two blocks below the target. */
    public static int groundLevel(int minHeight, double targetY) {
        // Example: with a floor of -64 and a target at y 100, this is min(-46, 98) = -46.
        return Math.min(minHeight + BOTTOM_MARGIN, Mth.floor(targetY) - 2);
    }

    /** Power scale relative to a power of POWER_DIVISOR. */
    public static double scaleFromPower(float power) {
        return power / POWER_DIVISOR;
    }

    /** Square root of the power scale, capped at 1. */
    public static double speedFromScale(double scale) {
        return Math.min(1.0, Math.sqrt(scale));
    }

    @Override
    public double getViewDistance() {
        return radius * 2.5 + 200;
    }

    public double getRadius() { return radius; }

    /** Intentionally empty. */
    public static void warmUp() {}

    /** Rise distance at the given tick for the scale RANGE. */
    public static double riseAt(double time) {
        return riseForTicks(time, GungnirSpell.RANGE);
    }

    /**
     * Rise distance for scale k: zero up to START_TICK, then
     * k * ((time - START_TICK) / ARC_TICKS)^0.6.
     */
    public static double riseForTicks(double time, double k) {
        if (time <= START_TICK) return 0;
        // Example: with k = 400 at tick 340, the rise is 400 * 0.5^0.6, about 264. At tick 358 it
        // reaches k.
        return k * Math.pow(((time - START_TICK) / ARC_TICKS), 0.6);
    }

    /** Inverse of riseAt: the tick at which a given rise is reached. */
    public static double ticksFor(double rise) {
        return ticksForRise(rise, RANGE);
    }

    /** Inverse of riseForTicks for scale k. */
    public static double ticksForRise(double rise, double k) {
        // 1.6667 is 1 / 0.6, the inverse of the exponent in riseForTicks. A rise equal to k maps
        // back to START_TICK + ARC_TICKS = 358.
        return START_TICK + ARC_TICKS * Math.pow(Math.max(rise, 0) / k, 1.6666666666666667);
    }

    /**
     * Rim radius at a given angle: base radius plus three sine waves with
     * seeded phases.
     */
    private double ringRadiusAt(double angle) {
        return radius
                + powerScale*(6.0 * Math.sin(3.0 * angle + wavePhases[0])
                        + 4.0 * Math.sin(7.0 * angle + wavePhases[1])
                        + 2.4 * Math.sin(13.0 * angle + wavePhases[2]));
    }

    /** True inside the octagonal shaft wall, where no surface is generated. */
    private boolean isInsideWall(int x, int z) {
        // This measures from the target's block centre, the same origin buildBlockMap uses. The
        // no-surface area therefore matches the shaft blocks exactly.
        return octagonDistance((x + 0.5) - (Mth.floor(target.x) + 0.5),
                (z + 0.5) - (Mth.floor(target.z) + 0.5)) <= innerWallRadius;
    }

    /** Octagonal distance: max(|dx|, |dz|, (|dx| + |dz|) * 0.7071). */
    private static double octagonDistance(double dx, double dz) {
        double ax = Math.abs(dx), az = Math.abs(dz);
        // 0.7071 cuts the square's corners into an octagon. Example: dx = dz = 5 gives 7.07
        // instead of 5.
        return Math.max(Math.max(ax, az), (ax + az) * 0.7071);
    }

    /** Surface height of a column, or Integer.MIN_VALUE where nothing is carved. */
    private int surfaceYAt(int x, int z) {
        return computeSurfaceY(x, z, null, 0);
    }
    public int getSurfaceY(int x, int z) { return surfaceYAt(x, z); }

    /** Surface height of a column; stores its ridge factor in capture[slot]
     *  when given (NaN where none applies). */
    private int computeSurfaceY(int x, int z, double[] capture, int slot) {
        // Reset first so an early return never leaves a previous batch's value in this slot.
        if (capture != null) capture[slot] = Double.NaN;
        // Inside the shaft wall there is no surface.
        if (isInsideWall(x, z)) {
            return Integer.MIN_VALUE;
        }

        double dx    = (x + 0.5) - target.x;
        double dz    = (z + 0.5) - target.z;
        double dist = Math.sqrt(dx * dx + dz * dz);

        double rimRadius = ringRadiusAt(Math.atan2(dz, dx));
        if (dist > rimRadius) return Integer.MIN_VALUE;

        double dropY  = groundY;

        // Slope down towards the center, ending at the start of the rim band.
        double bandStart = Math.max(rimRadius - bandWidth, ringRadius + 1);
        double progress = Math.min(dist / bandStart, 1.0);
        double coneDrop  = slope * (1.0 - Math.pow(progress, 1.6));
        dropY -= coneDrop;

        double ridgeFactor = ridgeFactor(dx, dz, dist);  // 0 = no ridge, 1 = ridge crest
        if (capture != null) capture[slot] = ridgeFactor;

        double baseY = dropY - ridgeFactor * ridgeHeight;

        // Bowl at the center
        if (dist < ringRadius) {
            double normalizedDist = dist / ringRadius;
            double bowlCurve = normalizedDist * normalizedDist;
            // This is full depth at the centre and zero at ringRadius. Halfway out it is 0.75 *
            // 0.9125, about 0.68 of depth.
            baseY -= depth * (1.0 - bowlCurve) * (1.0 - 0.35 * bowlCurve);
        }

        // Raised rim: rises quadratically across the outer band.
        double referenceRimRadius = rimRadius - bandWidth;
        double rimDist = dist - referenceRimRadius;
        if (rimDist > 0) {
            // At the rim, rimDist equals bandWidth, so the lift is bandWidth * 1.1. That is 39.6
            // blocks at scale 1.
            double shape = rimDist * rimDist / bandWidth;
            baseY += shape * 1.1;
        }

        // Only the floor is clamped.
        return Math.max(Mth.floor(baseY), level.getMinY() + 2);
    }

    /**
     * Per-thread cache of the ridge factors of the current batch of chunks,
     * indexed by chunk slot.
     */
    private static final class ThreadScratch {
        final Long2IntOpenHashMap heightCache = new Long2IntOpenHashMap();
        double[] heights = new double[0];
    }

    private final ThreadLocal<ThreadScratch> threadCache = ThreadLocal.withInitial(ThreadScratch::new);
    /** Thread that created the spell; surface checks are only recorded there. */
    private final Thread ownerThread = Thread.currentThread();

    /** Fills floors with the surface heights of a batch of chunks (x, z pairs
     *  in coords) and caches their ridge factors for pickBlock. */
    private boolean fillSurfaceCache(int[] coords, int count, int[] floors) {
        ThreadScratch scratch = threadCache.get();
        // The array only ever grows, at 256 columns per chunk slot.
        if (scratch.heights.length < count * 256) scratch.heights = new double[count * 256];
        // Cleared so pickBlock only finds chunks from the current batch. Stale heights in the
        // array are never reached without a map entry.
        scratch.heightCache.clear();
        for (int s = 0; s < count; s++) {
            scratch.heightCache.put(ChunkPos.pack(coords[s * 2], coords[s * 2 + 1]), s);
            int baseX = coords[s * 2] << 4, baseZ = coords[s * 2 + 1] << 4;
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    // This layout must match the lookup in pickBlock: slot * 256 + (x & 15) * 16 +
                    // (z & 15).
                    final int index = s * 256 + lx * 16 + lz;
                    floors[index] = computeSurfaceY(baseX + lx, baseZ + lz, scratch.heights, index);
                }
            }
        }
        return true;
    }
    /** Ridge strength (0 to 1): WAVE_COUNT seeded, slightly wavy ridges,
     *  present only between 0.8 of the bowl radius and 0.92 of the rim
     *  radius, narrowing outward. */
    private double ridgeFactor(double dx, double dz, double dist) {
        if (dist < ringRadius * 0.80 || dist > radius * 0.92) {
            return 0.0;      // outside the ridge band
        }
        double angle = Math.atan2(dz, dx);
        double factor   = 0.0;
        for (int i = 0; i < WAVE_COUNT; i++) {
            double facetAngle = i / (double) WAVE_COUNT * Math.PI * 2.0
                    + wavePhases[i % wavePhases.length] * 0.30;
            double wobble = Math.sin(dist / powerScale * 0.03 + i * 1.7) * 0.05
                    + Math.sin(dist / powerScale * 0.011 + i) * 0.04;
            // IEEEremainder folds the angle difference into [-pi, pi]. Multiplying by dist turns
            // it into an arc length in blocks.
            double arcFromFacet  = Math.abs(Math.IEEEremainder(angle - facetAngle - wobble, 2.0 * Math.PI))
                    * dist;
            // Example: at scale 1 and half the rim radius, the half-width is 3.2 * 0.65 = 2.08
            // blocks. At the rim it shrinks to 0.3 of its centre value.
            double halfWidth   = 3.2 * Math.max(powerScale, 0.5)
                    * (1.0 - dist / radius * 0.7);
            if (arcFromFacet < halfWidth) {
                // Where ridges overlap, the strongest one wins.
                factor = Math.max(factor, 1.0 - arcFromFacet / halfWidth);
            }
        }
        return factor;
    }

    /** Surface block for a column; null for fluids and shaft blocks. */
    private BlockState pickBlock(int x, int y, int z, BlockState existing) {
        // Shaft blocks were written at START_TICK and must not be given a surface block here.
        if (!existing.getFluidState().isEmpty() || existing.is(ModBlocks.GUNGNIR_HULL) || existing.is(ModBlocks.GUNGNIR_SEAM)) return null;
        double dist = Math.hypot((x + 0.5) - target.x, (z + 0.5) - target.z);
        var floors = threadCache.get();
        // -1 means the column's chunk is not in this thread's current batch. That column falls
        // through to a fresh computation below.
        int slot = floors.heightCache.getOrDefault(
                ChunkPos.pack(x >> 4, z >> 4), -1);
        // NaN also comes back for columns inside the wall or beyond the rim.
        double ridgeFactor = slot >= 0 ? floors.heights[slot * 256 + (x & 15) * 16 + (z & 15)] : Double.NaN;
        if (Double.isNaN(ridgeFactor)) {
            // No cached ridge factor: compute it directly.
            return pickBlockByNoise(x, z, dist, ridgeFactor(x + 0.5 - target.x,
                    z + 0.5 - target.z, dist));
        }
        BlockState block = pickBlockByNoise(x, z, dist, ridgeFactor);
        // Only the first chunk of a batch is sampled, and only on the spell's own thread.
        if (StarCarver.VERIFY_BUILDS && slot == 0 && tracker != null
                && Thread.currentThread() == ownerThread) {
            // Record whether the cached ridge factor gives another block than a fresh computation.
            tracker.recordSurfaceCheck(block != pickBlockByNoise(x, z, dist,
                    ridgeFactor(x + 0.5 - target.x, z + 0.5 - target.z, dist)));
        }
        return block;
    }

    /** Block palette by ridge factor and by noisy distance from the center,
     *  normalised to a 200-block crater. */
    private BlockState pickBlockByNoise(int x, int z, double dist, double ridgeFactor) {
        // Ridges: magma and blackstone.
        if (ridgeFactor > 0.35) {
            return ridgeFactor > 0.70 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                    : hashNoise(x * 3, z * 5) < 0.5 ? Blocks.BLACKSTONE.defaultBlockState()
                    : Blocks.MAGMA_BLOCK.defaultBlockState();
        }

        double n = hashNoise(x, z);
        
        // This jitters the distance by up to ±12 * powerScale and rescales it to a 200-block
        // crater. ringRadius / radius is always 0.22, so the second band is always chaos 10 to 44.
        double chaos = (dist + (hashNoise(z * 7 + 3, x * 13 - 5) - 0.5) * 24.0 * powerScale)
                * (200.0 / radius);
        
        // Center: magma, obsidian and blackstone.
        if (chaos < 10) {
            return n < 0.50 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                    : n < 0.80 ? Blocks.OBSIDIAN.defaultBlockState()
                    : Blocks.BLACKSTONE.defaultBlockState();
        } else if (chaos < (ringRadius * 200.0 / radius)) {
            return n < 0.34 ? Blocks.BLACKSTONE.defaultBlockState()
                         : n < 0.58 ? Blocks.BASALT.defaultBlockState()
                         : n < 0.70 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                         : n < 0.80 ? Blocks.OBSIDIAN.defaultBlockState() 
                                    : Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        } else if (chaos < 100) {
            return n < 0.30 ? Blocks.COARSE_DIRT.defaultBlockState()
                             : n < 0.45 ? Blocks.BLACKSTONE.defaultBlockState()
                             : n < 0.65 ? Blocks.GRAVEL.defaultBlockState()
                             : n < 0.73 ? Blocks.BASALT.defaultBlockState()
                             : n < 0.86 ? Blocks.TUFF.defaultBlockState()
                             : n < 0.88 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                                          : Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        } else if (chaos < 170) {
            return n < 0.35 ? Blocks.COARSE_DIRT.defaultBlockState()
                    : n < 0.50 ? Blocks.GRAVEL.defaultBlockState()
                                : n < 0.70 ? Blocks.DIRT.defaultBlockState()
                                            : null;
        }
        
        return n < 0.4 ? Blocks.COARSE_DIRT.defaultBlockState()
                        : null;
    }

    /** Deterministic position hash in [0, 1), splitmix-style; the result
     *  divides 53 bits by 2^53. */
    private double hashNoise(int x, int z) {
        // * binds tighter than ^, so the two products are XORed into startTick.
        long h = startTick ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = h ^ (h >>> 29);
        // 9007199254740992 is 2^53. The top 53 bits become a value in [0, 1).
        return (h >>> 11) / 9007199254740992.0;
    }

    /** Shaft blocks: an octagonal hull pillar through the whole world height
     *  with seam edges on the diagonals and seam bands every 24 rows, a seam
     *  cap in the top row, and a cross along the axes that flares out over
     *  the top columnHeight rows. */
    private Map<BlockPos, BlockState> buildBlockMap() {
        BlockState hull   = ModBlocks.GUNGNIR_HULL.defaultBlockState();
        BlockState seam   = ModBlocks.GUNGNIR_SEAM.defaultBlockState();
        Map<BlockPos, BlockState> overrides = new HashMap<>();
        int centerX     = Mth.floor(target.x);
        int centerZ     = Mth.floor(target.z);
        int minY        = level.getMinY();
        int maxY        = level.getMaxY();
        // One block of margin beyond the flare. Example: an outerRadius of 20 gives 21.
        int footprintR  = Mth.ceil(outerRadius) + 1;
        int columnTop   = columnHeight;
        for (int y = minY; y <= maxY; y++) {
            int heightAboveMouth = maxY - y;
            // seam band phase is relative to baseY
            int t = Math.floorMod(y - baseY, 24);
            // Bands are two rows thick above baseY and one row at or below it. Example: with baseY
            // 64, the band rows are 64, 65, 88, 89 and so on, plus 40, 16 and so on below.
            boolean bandRow = t == 0 || (t == 1 && y > baseY);
            boolean aboveTop = heightAboveMouth < columnTop;
            for (int dx = -footprintR; dx <= footprintR; dx++) {
                for (int dz = -footprintR; dz <= footprintR; dz++) {
                    double h = octagonDistance(dx, dz);
                    BlockPos bp = new BlockPos(centerX + dx, y, centerZ + dz);
                    if (h <= innerWallRadius) {
                        boolean onWall = h > innerWallRadius - 1.0;
                        // The diagonals where |dx| == |dz|, leaving out the centre column.
                        boolean cornerish = onWall && Math.abs(Math.abs(dx) - Math.abs(dz)) <= 0 && dx != 0;
                        // In the top row, the inner half of the pillar gets a seam cap.
                        boolean capRow = heightAboveMouth == 0 && h <= innerWallRadius * 0.5;
                        overrides.put(bp, onWall && (cornerish || bandRow) || capRow ? seam : hull);
                    } else if (aboveTop && (dx == 0 || dz == 0)) {
                        // f runs from 0 at the bottom of the flare to 1 at the top row. Example: f
                        // = 0.5 at scale 1 gives a half-width of 6.5 + 13.5 * 0.616, about 14.8.
                        double f = 1.0 - heightAboveMouth / (double) columnTop;
                        double wr = innerWallRadius + (outerRadius - innerWallRadius)
                                * Math.pow(f, 0.7);
                        double m = Math.abs(dx) + Math.abs(dz);
                        if (m <= wr) overrides.put(bp, m > wr - 1.0 || heightAboveMouth == 0
                                ? seam : hull);
                    }
                }
            }
        }
        return overrides;
    }

    @Override
    protected void applyStep(int tick) {
        if (tick == START_TICK) {
            // The tracker reaches radius + 12. Each chunk it loads holds its own zero-radius
            // ticket until it is unloaded.
            tracker = StarCarver.create(level, target, radius + 12.0, this::surfaceYAt, this::pickBlock, null).withBatchFloor(this::fillSurfaceCache)
                    .setBatchSize(ARC_TICKS).setLabel("Gungnir")
                    .setListener(new StarCarver.ChunkListener() {
                        @Override public void onChunkLoad(ChunkPos pos) {
                            level.getChunkSource().addTicketWithRadius(GUNGNIR_TICKET, pos, 0);
                        }
                        @Override public void onChunkUnload(ChunkPos pos) {
                            level.getChunkSource().removeTicketWithRadius(GUNGNIR_TICKET, pos, 0);
                        }
                    });
            // The shaft footprint is carved before the overrides are written, so the hull and seam
            // blocks replace the carved surface rather than the reverse.
            tracker.carveUpTo(outerRadius + 2);

            StarCarver.writeBlockOverrides(level, buildBlockMap());
        }

        double thisStage       = riseForTicks(tick, radius);

        if (tracker != null && !tracker.isDone2()) {
            // Chunks are prepared SPAWN_STEP ticks ahead. Carving lags the rise by 10 * powerScale
            // blocks. Both are capped at the tracker's reach.
            double futureStage = riseForTicks(tick + SPAWN_STEP, radius);
            double nextTarget  = Math.min(futureStage - 10.0 * powerScale, radius + 12);
            tracker.prepareAhead(Math.max(0, nextTarget));
            tracker.carveUpTo(Math.max(0, Math.min(thisStage - 10.0 * powerScale, radius + 12)));
        }
        // Damage runs every second tick for 48 ticks. Non-living entities are included only at
        // START_TICK and every tenth tick.
        if (tick >= START_TICK && tick <= START_TICK + 48 && (tick - START_TICK) % 2 == 0) {
            damageEntitiesInRange(Math.min(thisStage, radius + 4 * powerScale), tick == START_TICK || (tick - START_TICK) % 10 == 0);
        }
        // Pushing starts once the rise passes the rim at tick 358. Each tick covers only the ring
        // between the previous and current rise, so each distance band is pushed once.
        if (tick > START_TICK && thisStage > radius
                && riseForTicks(tick - 1, radius) < radius * PUSH_RANGE) {
            pushOutward(Math.max(riseForTicks(tick - 1, radius), radius),
                    Math.min(thisStage, radius * PUSH_RANGE));
        }
        // The centre ticket is dropped only after the arc and all carving are done. Per-chunk
        // tickets stay with the listener.
        if (ticketHeld && tick > START_TICK + ARC_TICKS && tracker != null && tracker.isDone2()) {
            releaseTicket();
        }
    }

    private void damageEntitiesInRange(double range, boolean hitAll) {
        if (range <= 0.5) return;

        // The box is padded 64 blocks beyond the world height. The filter below narrows it to a
        // cylinder widened by half each entity's width, and skips anything deeper than 8 blocks
        // below the bowl floor.
        AABB searchBox = new AABB(target.x - range, level.getMinY() - 64, target.z - range,
                target.x + range, level.getMaxY() + 64, target.z + range);
        for (Entity entity : level.getEntities((Entity) null, searchBox,
                candidate -> Math.hypot(candidate.getX() - target.x, candidate.getZ() - target.z)
                    <= range + candidate.getBbWidth() * 0.5
                    && candidate.getY() > groundY - depth - 8)) {
            if (hitAll || entity instanceof LivingEntity) {
                if (StrikeEvacuator.isValidTarget(entity, caster)) {
                    StrikeEvacuator.playEffectFor(level, entity, caster, pacing.maxDamage());
                }
            }
        }
    }

    private void pushOutward(double innerRadius, double outerRadius) {
        AABB searchBox = new AABB(target.x - outerRadius, level.getMinY(), target.z - outerRadius,
                target.x + outerRadius, level.getMaxY(), target.z + outerRadius);
        for (Entity entity : level.getEntities((Entity) null, searchBox,
                candidate -> {
                    double distance = Math.hypot(candidate.getX() - target.x,
                            candidate.getZ() - target.z);
                    return distance > innerRadius && distance <= outerRadius;
                })) {
            if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            // proximity is 1 at the rim and 0 at 2.5 times the radius. Example: at 1.75 times the
            // radius it is 0.5, giving a push of 2.6 outward and 1.2 up, and 10.5 damage before
            // the cap.
            double proximity = 1.0 - (Math.hypot(entity.getX() - target.x,
                    entity.getZ() - target.z) - radius) / (radius * 1.5);
            Vec3 pushDirection = new Vec3(entity.getX() - target.x,
                    0.0, entity.getZ() - target.z).normalize();
            entity.setDeltaMovement(entity.getDeltaMovement()
                    .add(pushDirection.scale(1.2 + 2.8 * proximity))
                    .add(0, 0.6 + 1.2 * proximity, 0));
            entity.syncVelocity = true;
            if (entity instanceof LivingEntity living
                    && (living == caster || SpellTargeting.isValidTarget(living, caster))) {
                SpellTargeting.damageEntity(level, living, living == caster ? null : caster,
                        pacing.isDirect() ? ModDamageTypes.SHOOTING_STAR : ModDamageTypes.SHOOTING_STAR_HIT,
                        Math.min((float) (4.0 + 26.0 * proximity * proximity), pacing.maxDamage()));
            }
        }
    }

    private void releaseTicket() {
        // Both applyStep and onFinish call this, so the flag keeps removal to one time.
        if (ticketHeld) {
            ticketHeld = false;
            level.getChunkSource().removeTicketWithRadius(GUNGNIR_TICKET, centerChunk, ticketRadius);
        }
    }

    @Override
    protected void onFinish() {
        StarCarver.release(tracker);
        releaseTicket();
    }
}
