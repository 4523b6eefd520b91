package cyou.rimuru.shootingstardemo.star;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.spell.Spell;
import cyou.rimuru.shootingstardemo.spell.SpellHelper;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2292;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_2415;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2760;
import net.minecraft.class_2771;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3227;
import net.minecraft.class_3230;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

/**
 * Tesseract: splits the ground around the impact into an 8x8 grid of cells and,
 * ring by ring, turns each cell's ground over and scatters the part above a cut
 * as framed 16-block platforms. A cage of hue blocks is drawn over the grid at
 * {@link #TOP_LEVEL}.
 * <p>
 * In fast mode each cell is read into a {@link SectionSnapshot} and carved on a
 * worker pool, then applied on the server thread; with
 * {@code -Dshooting_star_demo.tess.fast=false} cells are carved block by block on
 * the server thread.
 */
public final class TesseractCarver extends Spell {

    public static final int EDGE_MARGIN = 5;
    public static final int INNER_MARGIN = 7;
    public static final int SEAM_WIDTH = 9;

    public static final int GROUND_Y_LOW = 290;
    public static final int GROUND_Y_MID = 398;
    public static final int GROUND_Y_HIGH = 426;

    public static final int SURFACE_Y_A = 438;
    public static final int LAUNCH_TICK = 462;
    public static final int FIRST_RING_TICK = 474;

    /** Steps between two rings of cells becoming due. */
    public static final int RING_TICK_STEP = 20;
    public static final int SEGMENT_COUNT = 4;

    /** Step at which the colour cage is drawn around the grid. */
    public static final int TOP_LEVEL = 562;

    /** Last regular step of the throw. */
    public static final int LAST_STEP = 682;

    public static final int WORLD_TOP = 256;

    public static final int CHUNK_SPAN = 32;
    public static final int STRIDE = 8;
    public static final int SPAN_WIDE = 32;
    public static final int SPAN_NARROW = 20;

    /** Scale at which {@code strength} is 1. */
    public static final float SCALE_FACTOR = 0.4f;

    public static final double SCALE_MIN_BLOCKS = 200;
    public static final double RANGE_LIMIT = 320;

    public static final int KIND_NONE = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;

    /** Cells looked at from the queue per tick. */
    private static final int MAX_PENDING_PASSES = 3;

    /** Server-thread budget per tick for block-by-block cells, and for submitting and applying fast cells. */
    private static final long BUILD_BUDGET_NANOS = 1_500_000L;
    private static final long CARVE_BUDGET_NANOS = 20_000_000L;

    /** Ticks before a cell is due at which fast mode starts building it. */
    public static final int CELL_TICK_DELAY = 30;

    /** Steps past {@link #LAST_STEP} after which the throw ends even with work left. */
    private static final int OVERRUN_STEPS = 6000;

    /** Side of a floating platform in blocks. */
    public static final int PLATFORM_SIZE = 16;
    /** Most platforms a single cell scatters. */
    public static final int MAX_PLATFORMS = 48;

    /** Platforms recorded by the current throw. */
    public static volatile int platformsPlanned;

    /** Carve cell by cell off the server thread; {@code false} carves the real chunks. */
    private static final boolean FAST_ENABLED =
            !"false".equals(System.getProperty("shooting_star_demo.tess.fast"));

    /** Replays one cell per ring block by block and counts the blocks that differ from the build. */
    private static final boolean VERIFY_ENABLED =
            Boolean.getBoolean("shooting_star_demo.tess.verify");

    /** One thread per core but two, between two and eight. */
    private static final int BUILDER_THREADS =
            class_3532.method_15340(Runtime.getRuntime().availableProcessors() - 2, 2, 8);

    /**
     * One static pool serves every throw. Daemon threads do not hold the JVM open, and the lower
     * priority leaves the server thread ahead.
     */
    private static final ExecutorService BUILDER_POOL =
            Executors.newFixedThreadPool(BUILDER_THREADS, r -> {
                Thread t = new Thread(r, "Tesseract builder");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    /**
     * Registered once, at class load. Every ticket of every throw uses this type.
     */
    private static final class_3230 TICKET_TYPE =
            class_2378.method_10230(class_7923.field_55881,
                    class_2960.method_60655("shooting_star_demo", "tesseract"),
                    new class_3230(0L, 2));

    private final class_1923 CENTER_CHUNK;

    // Profiling sums across the throw, logged at the end.
    private long readNanos, clearNanos, turnNanos, frameNanos, flushNanos, worstCellNanos, snapshotNanos, applyNanos, worstTickNanos, cpuNanos, verifyNanos, tickCarveNanos;

    private int landWaits, lightWaits, neighbourWaits, ownWaits, latestCellLate;
    private int currentTick;

    private static final ThreadMXBean THREAD_BEAN = ManagementFactory.getThreadMXBean();
    private long firstCellNanos, lastCellNanos;
    private long verifyTotal, verifyDiffer;

    /** Carve path for the whole throw, read once at start. */
    private final boolean fastMode;

    /** Builds submitted to the pool, by cell index. */
    private final CellBuild[] cellBuilds = new CellBuild[64];

    /** Cells whose build is still pending or not yet applied. */
    private final List<Integer> pendingCells = new ArrayList<>();

    /** Changed chunks still to be relit, and the same chunks as a set. */
    private final LongArrayFIFOQueue dirtyChunkQueue = new LongArrayFIFOQueue();
    private final LongOpenHashSet queuedChunks = new LongOpenHashSet();
    private static final long LAND_BUDGET = 25_000_000L;

    /** Cells that carve block by block: one whose build failed, or whose land changed while it was built. */
    private final boolean[] carveBlockByBlock = new boolean[64];

    /** Rings already replayed for {@code VERIFY_ENABLED}. */
    private final boolean[] verifiedCells = new boolean[SEGMENT_COUNT];

    /** Grid origin and the floor every cell is carved from. */
    private final int originX, originZ, floorY;

    /** When each cell is due, which are done and which were queued. */
    private final int[] cellDueTick = new int[64];
    private final boolean[] cellDone = new boolean[64];
    private final boolean[] cellStarted = new boolean[64];

    private boolean ticketHeld = true;

    /** Queued cells waiting to be carved, in due order. */
    private final ArrayDeque<Integer> cellQueue = new ArrayDeque<>();

    /** Chunk tickets each cell added, released once the cell is done. */
    private final LongOpenHashSet[] cellTickets = new LongOpenHashSet[64];

    /** Light work in flight, by packed chunk. */
    private final Long2ObjectOpenHashMap<CompletableFuture<?>> pendingFutures = new Long2ObjectOpenHashMap<>();

    /** Lowest platform bottom placed over each column; used instead of the heightmap there. */
    private final Long2IntOpenHashMap columnTop = new Long2IntOpenHashMap();

    /** Last world tick the builds were advanced in. */
    private long lastWorldTime = Long.MIN_VALUE;

    private final double strength;
    /** Side of the whole grid. */
    private final int span;
    private final int cellSize;
    private final int heightSpan;
    /** Radius of the ticket held over the whole grid. */
    private final int ticketRadius;

    public TesseractCarver(class_3222 caster, class_243 origin, long startTime, PowerLevel powerLevel) {
        super(ShootingStarModel.TESSERACT, caster, caster.method_73189(), origin, startTime, false, powerLevel);
        // Scale 0.4 gives strength 1.0; scale 0.8 gives 2.0.
        this.strength = strengthFromScale(powerLevel.getValue());
        this.span = spanFor(strength);
        // Span is always a multiple of 8, so the eight cells tile the grid exactly.
        this.cellSize = span / STRIDE;
        this.heightSpan = cellSizeFor(strength);
        // Worked numbers: span 256 gives (184.32 + 32) / 16 = 13.52, so 14 chunks. The radius is
        // capped at 32.
        this.ticketRadius = Math.min((int) Math.ceil((span * 0.72 + CHUNK_SPAN) / 16.0), 32);

        this.originX = originFor(origin.field_1352, span);
        this.originZ = originFor(origin.field_1350, span);

        this.fastMode = FAST_ENABLED;
        // A static counter shared by every instance, reset on each new throw.
        platformsPlanned = 0;

        this.floorY = floorFor(class_3532.method_15357(origin.field_1351), strength, world.method_31607());

        CENTER_CHUNK = new class_1923(class_2338.method_49638(origin));
        // Held from construction until releaseTicket. This ticket covers the whole grid, apart
        // from the per-cell tickets.
        world.method_14178().method_66009(TICKET_TYPE, CENTER_CHUNK, ticketRadius);

        int[] due = buildTurnMap();
        System.arraycopy(due, 0, cellDueTick, 0, cellDueTick.length);

        // MAX_VALUE marks a column with no platform, so any real bottom compares lower.
        columnTop.defaultReturnValue(Integer.MAX_VALUE);
    }

    public static void warmUp() {
    }

    @Override
    public double getRadius() {
        return Math.max(super.getRadius(), span * 0.75 + 400.0);
    }

    public static double strengthFromScale(float scale) {
        return scale / SCALE_FACTOR;
    }

    /** Grid side in blocks: a multiple of 8 (at least 16) below 128, a multiple of 128 above. */
    public static int spanFor(double strength) {
        int coarse = 128;
        // Worked numbers: strength 1 gives 256; 0.6 gives 152, which is at least 128 and so
        // becomes 128; 0.3 gives 80; a tiny strength gives the minimum of 16.
        int wanted = Math.max(16, (int) Math.round(256.0 * strength / 8.0) * 8);
        return wanted < coarse ? wanted : (int) Math.round(256.0 * strength / coarse) * coarse;
    }

    /** Grid corner on one axis: the chunk boundary nearest the impact, less half the span. */
    public static int originFor(double impactCentre, int span) {
        // Worked numbers: impact x 100 gives (108 floorDiv 16) * 16 = 96, minus 128 for span 256,
        // so -32. floorDiv keeps negative coordinates rounding the same way.
        return Math.floorDiv(class_3532.method_15357(impactCentre) + 8, 16) * 16 - span / 2;
    }

    /** Side of one cell, an eighth of the grid. */
    public static int cellSizeFor(double strength) {
        return spanFor(strength) / STRIDE;
    }

    /** The floor every cell is carved from, one cell below the impact but above the world bottom. */
    public static int floorFor(int surfaceY, double strength, int minY) {
        // Worked numbers: surface 70 at strength 1 (cell 32) gives 70 - 1 - 32 = 37.
        return Math.max(surfaceY - 1 - cellSizeFor(strength), minY + 1);
    }

    /** Lowest layer a cell is dug out to: deeper the nearer the cell is to the centre,
        but never below {@code minY + 4} unless the floor itself is lower. */
    public static int cellFloorFor(int floorY, int gx, int gz, double strength, int minY) {
        // At strength 1, ring 0 digs 80 below the floor and ring 3 digs 20.
        return Math.max(floorY - (4 - ringDistance(gx, gz)) * (int) Math.round(20.0 * strength),
                Math.min(floorY, minY + 4));
    }

    /** Least height a turned cell is lifted by. */
    public static int minRiseFor(double strength) {
        // Strength 1 gives 32 + 40 = 72.
        return cellSizeFor(strength) + (int) Math.round(40.0 * strength);
    }

    /** Where a cell's turned ground is placed: {@code {baseY, groundY}}, kept under the world top. */
    public static int[] planSlice(long seed, int gx, int gz, double strength, int floorY, int span, int maxY) {
        // Room is the space between the top of the slice and two below the world top. When the
        // rise fits, the whole slice stays below groundY = span, so it yields no platforms.
        int room = maxY - 2 - floorY - span;
        int minRise = minRiseFor(strength);
        if (room >= minRise) {
            return new int[] {floorY + Math.max(Math.min(riseFor(seed, gx, gz, strength), room), minRise), span};
        }
        // Short of room: the base goes as high as it can, and only the part that fits under the
        // top stays in the slice. The rest lies above groundY and becomes platforms.
        int baseY = Math.max(floorY + room, floorY + cellSizeFor(strength) + 20);
        return new int[] {baseY, class_3532.method_15340(maxY - 2 - baseY, 0, span)};
    }

    /** Scatters up to {@link #MAX_PLATFORMS} tiles of the ground above {@code startY} around
        the cell. Each entry is {tileX, tileY, tileZ, worldX, worldY, worldZ, turns, layer}. */
    public static List<int[]> planPlatforms(long seed, int gx, int gz, int cellSize, int span, int startY,
                                            int x0, int z0, int topY, int maxY) {
        List<int[]> platforms = new ArrayList<>();
        // Nothing above the cut, so no platforms.
        if (startY >= span) {
            return platforms;
        }
        int size = PLATFORM_SIZE;
        // Ceiling division: cell 32 gives 2 tiles across; 40 blocks above the cut gives 3 layers.
        int across = (cellSize + size - 1) / size;
        int layers = (span - startY + size - 1) / size;
        List<double[]> tiles = new ArrayList<>();
        for (int layer = 0; layer < layers; layer++) {
            for (int tx = 0; tx < across; tx++) {
                for (int tz = 0; tz < across; tz++) {
                    tiles.add(new double[] {noise(seed, gx * 131 + tx * 7 + layer * 977, gz * 137 + tz * 13 + layer * 31),
                            tx, layer, tz});
                }
            }
        }
        // Sorting by a seeded roll picks a random but repeatable subset. Only the first
        // MAX_PLATFORMS are kept.
        tiles.sort(Comparator.comparingDouble(tile -> tile[0]));
        double centreX = x0 + cellSize * 0.5;
        double centreZ = z0 + cellSize * 0.5;
        int highest = maxY - 2 - size;
        // At least 1, so the modulo below never divides by zero.
        int range = Math.max(1, highest - (topY + 16));
        for (int n = 0; n < Math.min(MAX_PLATFORMS, tiles.size()); n++) {
            int tx = (int) tiles.get(n)[1];
            int layer = (int) tiles.get(n)[2];
            int tz = (int) tiles.get(n)[3];
            int key = layer * 4099 + tx * 61 + tz;
            double dx = tx * size + size * 0.5 - cellSize * 0.5;
            double dz = tz * size + size * 0.5 - cellSize * 0.5;
            // A tile at the exact cell centre has no direction of its own, so its angle is rolled
            // instead. Each layer adds a further twist.
            double angle = (dx * dx + dz * dz < 1.0 ? noise(seed, key, 1) * Math.PI * 2.0 : Math.atan2(dz, dx))
                    + (layer + 1) * 0.9 + (noise(seed, key, 2) - 0.5) * 0.6;
            // 0.71 is about half the cell's diagonal, so platforms start outside the cell and move
            // further out with each layer.
            double distance = cellSize * 0.71 + 10.0 + layer * size * 0.75 + noise(seed, key, 3) * 14.0;
            // Jitter of -5 to +5 blocks on each axis.
            int px = class_3532.method_15357(centreX + Math.cos(angle) * distance - size * 0.5)
                    + (int) (noise(seed, key, 4) * 11.0) - 5;
            int pz = class_3532.method_15357(centreZ + Math.sin(angle) * distance - size * 0.5)
                    + (int) (noise(seed, key, 5) * 11.0) - 5;
            // Since range is at least 1 and the subtracted term is never negative, py lies in
            // (highest - range, highest]. That keeps platforms above topY + 16 and under the world
            // top.
            int py = highest - (int) ((layer * size * 0.8 + noise(seed, key, 6) * size * 2.0) % range);
            // Field 6 is the platform's turn, 0 to 3. Field 7 is its layer, which shifts its frame
            // hue.
            platforms.add(new int[] {tx * size, startY + layer * size, tz * size, px, py, pz,
                    (int) (noise(seed, key, 7) * 4.0), layer});
        }
        return platforms;
    }

    public static double clampStrength(double strength) {
        return class_3532.method_15350(strength, 0.5, 2.0);
    }

    /** Step at which each cell (index {@code gz * 8 + gx}) is due: ring by ring from the
        centre, the two outer rings' cells two to a step. */
    public static int[] buildTurnMap() {
        int[] due = new int[64];
        int[] counts = new int[4];
        for (int gz = 0; gz < 8; gz++) {
            for (int gx = 0; gx < 8; gx++) {
                int ring = ringDistance(gx, gz);
                int order = counts[ring]++;
                // Worked numbers: ring 0's 4 cells are due at 474 to 477 and ring 1's 12 at 494 to
                // 505. Ring 2's 20 fall at 514 to 523 and ring 3's 28 at 534 to 547.
                due[gz * 8 + gx] = FIRST_RING_TICK + ring * RING_TICK_STEP + (ring < 2 ? order : order / 2);
            }
        }
        return due;
    }

    /** Ring of a cell, 0 at the centre to 3 at the edge. */
    public static int ringDistance(int gx, int gz) {
        double centre = 3.5;
        // Offsets from 3.5 are 0.5, 1.5, 2.5 or 3.5, so the floor gives rings 0 to 3.
        return (int) Math.floor(Math.max(Math.abs(gx - centre), Math.abs(gz - centre)));
    }

    public static int pickKind(long seed, int gx, int gz) {
        double roll = noise(seed, gx * 7 + 3, gz * 13 + 5);
        // Odds are about 42% for none, 20% for one, 18% for two and 20% for three.
        return roll < 0.42 ? 0 : roll < 0.62 ? 1 : roll < 0.8 ? 2 : 3;
    }

    public static int baseRiseFor(long seed, int gx, int gz) {
        return riseFor(seed, gx, gz, 1.0);
    }

    public static int riseFor(long seed, int gx, int gz, double strength) {
        // The base rise is 90 to 249 blocks, scaled by strength.
        return (int) Math.round((90 + (int) (noise(seed, gz * 5 - 1, gx * 11 + 9) * 160.0)) * strength);
    }

    /** Hash of seed and two ints to a double in [0, 1). */
    static double noise(long seed, int a, int b) {
        // Mixes the seed with both ints. The top 53 bits divided by 2^53 give a value in [0, 1).
        long h = seed ^ a * -7046029254386353131L ^ b * -4417276706812531889L;
        long m = (h ^ h >>> 31) * -4658895280553007687L;
        return ((m ^ m >>> 29) >>> 11) / 9.007199254740992E15;
    }

    @Override
    protected void onStep(int step) {
        if (caster != null && step % 10 == 0) {
            SpellHelper.applyStunEffects(caster);
        }

        if (step == LAUNCH_TICK) {
            pushMobs();
        }

        // Fast mode queues a cell 30 steps early so its build can finish off-thread. It is still
        // applied no earlier than its due step.
        int lead = fastMode ? CELL_TICK_DELAY : 0;
        for (int index = 0; index < cellDueTick.length; index++) {
            if (!cellStarted[index] && step >= cellDueTick[index] - lead) {
                cellStarted[index] = true;
                cellQueue.add(index);
            }
        }
        long worldTime = world.method_75260();
        // Builds advance at most once per world tick, however often onStep runs within that tick.
        if (worldTime != lastWorldTime) {
            lastWorldTime = worldTime;
            pumpBuilds(step);
        }
        for (int segment = 0; segment < SEGMENT_COUNT; segment++) {
            // Each ring is hit 8 steps after it first falls due: steps 482, 502, 522 and 542.
            if (step == FIRST_RING_TICK + segment * RING_TICK_STEP + 8) {
                pushMobsInCell(segment);
            }
        }

        if (step == TOP_LEVEL) {
            StarCarver.writeBlocks(world, shellStates());
        }

        // The grid ticket is kept until all relighting has settled, and no earlier than 20 steps
        // after the cage is drawn.
        if (ticketHeld && step > TOP_LEVEL + 20) {
            if (pendingFutures.isEmpty() && queuedChunks.isEmpty()) releaseTicket();
        }
    }

    /** Ends once every cell has been carved and relit, or long after the last step. */
    @Override
    protected boolean isFinished() {
        // The overrun cap ends the throw at step 6682 even if cells or relights are left.
        return super.isFinished() && (
                (cellQueue.isEmpty() && pendingCells.isEmpty()
                        && queuedChunks.isEmpty() && pendingFutures.isEmpty())
                        || getStep() > LAST_STEP + OVERRUN_STEPS);
    }

    /**
     * Advances the builds once per world tick: applies finished builds, relights
     * changed chunks within a budget, starts up to {@link #MAX_PENDING_PASSES} queued
     * cells and releases the tickets of done cells.
     */
    private void pumpBuilds(int tick) {
        this.currentTick = tick;
        long wall = System.nanoTime();
        tickCarveNanos = 0;
        // Drops finished light work, so the map holds only work still in flight.
        pendingFutures.long2ObjectEntrySet().removeIf(e -> e.getValue().isDone());

        if (fastMode) {
            Iterator<Integer> it = pendingCells.iterator();
            while (it.hasNext()) {
                int cell = it.next();
                CellBuild build = cellBuilds[cell];
                // A finished build still waits for its due step. ownWaits counts only the ticks a
                // cell is past due and not yet built.
                if (tick < cellDueTick[cell] || !build.future().isDone()) {
                    ownWaits += tick >= cellDueTick[cell] ? 1 : 0;
                    continue;
                }
                // Over budget: this and later builds stay pending until the next tick.
                if (System.nanoTime() - wall > CARVE_BUDGET_NANOS) break;
                it.remove();
                cellBuilds[cell] = null;
                finishCell(cell, build);
            }
        }

        long t = System.nanoTime();
        // Relighting gets its own 25 ms budget. A relit chunk is handed to the light provider
        // again, and chunksFree treats it as busy until that future completes.
        while (!dirtyChunkQueue.isEmpty() && System.nanoTime() - t < LAND_BUDGET) {
            long packed = dirtyChunkQueue.dequeueLong();
            queuedChunks.remove(packed);
            class_2818 chunk = world.method_14178()
                    .method_21730(class_1923.method_8325(packed), class_1923.method_8332(packed));
            if (chunk == null) continue;
            long r0 = System.nanoTime();
            StarCarver.relight(world, chunk);
            flushNanos += System.nanoTime() - r0;
            scheduleChunkLoads(new long[] { packed });
        }
        long budget = 0;
        int armed = 0;
        // A cell that cannot start yet stays queued and still counts against this tick's passes.
        Iterator<Integer> it = cellQueue.iterator();
        while (it.hasNext() && armed < MAX_PENDING_PASSES) {
            int cell = it.next();
            armed++;
            // Fast cells check this tick's wall-clock budget. Block-by-block cells share the 1.5
            // ms budget, summed from their measured cost. buildCell returns 0, so fast cells never
            // add to it.
            if (fastMode && !carveBlockByBlock[cell]
                    ? System.nanoTime() - wall > CARVE_BUDGET_NANOS
                    : budget >= BUILD_BUDGET_NANOS) {
                continue;
            }
            long cost = fastMode && !carveBlockByBlock[cell] ? buildCell(cell) : planCell(cell);
            // -1 leaves the cell in place, keeping due order.
            if (cost < 0) continue;
            it.remove();
            budget += cost;
            // A cell that started gives its pass back. Only waiting or skipped cells use up the
            // three passes.
            armed--;
        }
        for (int cell = 0; cell < cellTickets.length; cell++) {
            if (cellTickets[cell] != null && cellDone[cell]
                    && chunksFree(cellTickets[cell])) {
                releaseCellTickets(cell);
            }
        }
        // Verify time is subtracted, so the worst tick reflects the carve alone.
        worstTickNanos = Math.max(worstTickNanos, System.nanoTime() - wall - tickCarveNanos);
    }

    /**
     * Carves a cell block by block on the server thread.
     *
     * @return the nanoseconds it took; {@code -1} if the cell must wait.
     */
    private long planCell(int cell) {
        long t0 = System.nanoTime();
        int gx = cell % STRIDE, gz = cell / STRIDE;
        int x0 = originX + gx * cellSize, z0 = originZ + gz * cellSize;

        LongOpenHashSet chunks = new LongOpenHashSet();
        addChunksInRange(x0, z0, cellSize, chunks);
        // Only the cell's own chunks are needed to measure it. The platform chunks are checked
        // once the plan names them.
        if (!chunksReady(cell, chunks)) return -1;

        CellPlan plan = planCellShape(gx, gz);
        if (plan == null) {
            markCellDone(cell);
            return 0;
        }
        for (int[] pf : plan.platforms()) {
            addChunksInRange(pf[3], pf[5], PLATFORM_SIZE, chunks);
        }
        if (!chunksReady(cell, chunks)) return -1;
        // A chunk held by a pending build is not written, so that build's snapshot stays matched
        // to the world.
        if (overlapsBuilding(chunks)) {
            neighbourWaits++;
            return -1;
        }

        scheduleChunkLoads(buildLoadedCell(gx, gz, plan));
        markCellDone(cell);
        return System.nanoTime() - t0;
    }

    /** Hands each chunk to the light provider and keeps the returned future. */
    private void scheduleChunkLoads(long[] chunksToLoad) {
        class_3227 loader = world.method_14178().method_17293();
        for (long packed : chunksToLoad) {
            pendingFutures.put(packed, loader.method_53694(
                    class_1923.method_8325(packed), class_1923.method_8332(packed)));
        }
    }

    private void markCellDone(int cell) {
        cellDone[cell] = true;
        // Early cells give negative values, which the running maximum (starting at 0) ignores.
        latestCellLate = Math.max(latestCellLate, currentTick - cellDueTick[cell]);
        long t = System.nanoTime();
        // Zero means no cell has finished yet.
        if (firstCellNanos == 0) firstCellNanos = t;
        lastCellNanos = t;
    }

    /** Adds every chunk a square of {@code cellSize} blocks at the given corner touches. */
    private static void addChunksInRange(int originX, int originZ, int cellSize, LongOpenHashSet out) {
        // The shift floors negative coordinates too: corner -5 with size 16 touches chunks -1 and
        // 0.
        for (int cx = originX >> 4; cx <= (originX + cellSize - 1) >> 4; cx++) {
            for (int cz = originZ >> 4; cz <= (originZ + cellSize - 1) >> 4; cz++) {
                out.add(class_1923.method_8331(cx, cz));
            }
        }
    }

    /** True once every chunk is loaded and has no relight pending; asks for tickets on the
        cell's chunks while any is missing. */
    private boolean chunksReady(int cell, LongOpenHashSet chunks) {
        for (long packed : chunks) {
            if (world.method_14178().method_21730(class_1923.method_8325(packed), class_1923.method_8332(packed)) == null) {
                requestChunks(cell, chunks);
                landWaits++;
                return false;
            }
        }
        // Checked only once every chunk is loaded.
        boolean ready = chunksFree(chunks);
        lightWaits += ready ? 0 : 1;
        return ready;
    }

    private void requestChunks(int cell, LongOpenHashSet chunks) {
        if (cellTickets[cell] == null) {
            cellTickets[cell] = new LongOpenHashSet();
        }
        for (long packed : chunks) {
            // The set makes each chunk's ticket added once per cell, matching the single release
            // in releaseCellTickets.
            if (cellTickets[cell].add(packed)) {
                world.method_14178().method_66009(TICKET_TYPE, new class_1923(packed), 1);
            }
        }
    }

    /** True if any of the chunks belongs to a build still pending. */
    private boolean overlapsBuilding(LongOpenHashSet chunks) {
        for (int index : pendingCells) {
            // Every cell in pendingCells has a build; the two are set together in buildCell and
            // cleared together.
            LongOpenHashSet other = cellBuilds[index].chunks();
            for (long packed : chunks) {
                if (other.contains(packed)) return true;
            }
        }
        return false;
    }

    private boolean chunksFree(LongOpenHashSet chunks) {
        for (long packed : chunks) {
            if (queuedChunks.contains(packed)) return false;
            var f = pendingFutures.get(packed);
            if (f != null && !f.isDone()) return false;
        }
        return true;
    }

    private void releaseCellTickets(int cell) {
        LongIterator it = cellTickets[cell].iterator();
        while (it.hasNext()) {
            world.method_14178().method_66010(TICKET_TYPE, new class_1923(it.nextLong()), 1);
        }
        cellTickets[cell] = null;
    }

    /** A cell's carve plan. */
    private record CellPlan(int height, int kind, int span, int baseY, int groundY,
                            List<int[]> platforms) {}

    /** Measures the ground over a cell and plans its carve; {@code null} if there is nothing to carve. */
    private CellPlan planCellShape(int gx, int gz) {
        int x0 = originX + gx * cellSize, z0 = originZ + gz * cellSize;
        int surface = floorY;
        // Samples every few blocks: a 32-block cell gives an 8 by 8 grid of columns. A narrow peak
        // between samples is missed.
        int step = Math.max(4, cellSize / 16);
        // Stay under the roof in dimensions that have one.
        int worldTop = world.method_8597().comp_643()
                ? world.method_31607() + world.method_8597().comp_653() - 6 : Integer.MAX_VALUE;
        for (int x = x0; x < x0 + cellSize; x += step) {
            for (int z = z0; z < z0 + cellSize; z += step) {
                int top = Math.min(world.method_8624(class_2902.class_2903.field_13197, x, z) + 1, worldTop);
                // Where a platform hangs over a column, the heightmap sees the platform. The
                // ground is then found by scanning down from its bottom.
                int carved = columnTop.get(packColumn(x, z));
                if (top > carved) {
                    top = findCeilingY(x, z, carved);
                }
                surface = Math.max(surface, top);
            }
        }
        // Capped so no carve reaches past the world top.
        int height = Math.min(surface - floorY, world.method_31600() - floorY);
        // One layer or less above the floor: nothing to carve, and the cell is marked done without
        // writing.
        if (height <= 1) return null;
        int kind = pickKind(startTime, gx, gz);
        // Kind three lays the column on its side along z. A column much taller than the cell is
        // turned upside down instead.
        if (kind == KIND_THREE && height > cellSize + (int) Math.round(16.0 * strength)) {
            kind = KIND_TWO;
        }
        int span = kind == KIND_THREE ? cellSize : height;
        int[] slice = planSlice(startTime, gx, gz, strength, floorY, span, world.method_31600());
        List<int[]> platforms = planPlatforms(startTime, gx, gz, cellSize, span,
                slice[1], x0, z0, floorY + heightSpan, world.method_31600());
        return new CellPlan(height, kind, span, slice[0], slice[1], platforms);
    }

    /** One above the highest non-air block below {@code carved}, or the floor if there is none. */
    private int findCeilingY(int worldX, int worldZ, int carved) {
        class_2338.class_2339 topPos = new class_2338.class_2339();
        // Stops above floorY, so an empty column reports the floor.
        for (int y = carved - 1; y > floorY; y--) {
            class_2680 state = world.method_8320(topPos.method_10103(worldX, y, worldZ));
            if (!state.method_26215()) return y + 1;
        }
        return floorY;
    }

    private static long packColumn(int x, int z) {
        // z is masked so a negative z does not spill into the x half.
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    /** A build on its way from the pool to the server thread. */
    private record CellBuild(CellPlan plan, int cellFloor, SectionSnapshot snapshot,
                             CompletableFuture<long[]> future, LongOpenHashSet chunks,
                             Long2ObjectOpenHashMap<class_2680> expected) {}

    interface BlockSource {
        class_2680 stateAt(int x, int y, int z);
    }

    interface BlockSink {
        void put(int x, int y, int z, class_2680 state);

        /** Sets air from {@code firstY} to {@code lastY}, both included. */
        default void fillColumn(int x, int z, int firstY, int lastY) {
            class_2680 air = class_2246.field_10124.method_9564();
            for (int y = firstY; y <= lastY; y++) {
                put(x, y, z, air);
            }
        }
    }

    /**
     * Starts a cell's carve on a pool thread: plans the cell, takes a snapshot of its
     * chunks and submits the carve of that snapshot.
     *
     * @return {@code 0} once submitted or skipped; {@code -1} if the cell must wait.
     */
    private long buildCell(int cell) {
        int gx = cell % STRIDE, gz = cell / STRIDE;
        int x0 = originX + gx * cellSize, z0 = originZ + gz * cellSize;
        LongOpenHashSet chunks = new LongOpenHashSet();
        addChunksInRange(x0, z0, cellSize, chunks);
        if (!chunksReady(cell, chunks)) return -1;
        CellPlan plan = planCellShape(gx, gz);
        if (plan == null) {
            markCellDone(cell);
            return 0;
        }
        for (int[] pf : plan.platforms()) {
            addChunksInRange(pf[3], pf[5], PLATFORM_SIZE, chunks);
        }
        if (!chunksReady(cell, chunks)) return -1;
        if (overlapsBuilding(chunks)) {
            neighbourWaits++;
            return -1;
        }

        long t0 = System.nanoTime();
        int cellFloor = cellFloorFor(floorY, gx, gz, strength, world.method_31607());
        int height = plan.height();

        // Vertical range the snapshot must hold for each chunk: the cell's own column and each platform.
        Long2ObjectOpenHashMap<int[]> bounds = new Long2ObjectOpenHashMap<>();
        // Covers both the cell's original column and the turned slice placed above it.
        int ceilingTop = Math.max(floorY + height - 1, plan.baseY() + plan.groundY() - 1);
        LongOpenHashSet cellChunks = new LongOpenHashSet();
        addChunksInRange(x0, z0, cellSize, cellChunks);
        for (long chunk : cellChunks) {
            mergeRange(bounds, chunk, cellFloor, ceilingTop);
        }
        for (int[] pf : plan.platforms()) {
            LongOpenHashSet platformChunks = new LongOpenHashSet();
            addChunksInRange(pf[3], pf[5], PLATFORM_SIZE, platformChunks);
            for (long chunk : platformChunks) {
                mergeRange(bounds, chunk, pf[4], pf[4] + PLATFORM_SIZE - 1);
            }
        }

        SectionSnapshot snapshot = SectionSnapshot.create(world, bounds, x0, z0, cellSize,
                cellFloor + 1, floorY + height - 1);
        Long2ObjectOpenHashMap<class_2680> expected = null;
        int segment = ringDistance(gx, gz);
        long v0 = System.nanoTime();
        // Once per ring, the same carve is replayed against the live world into a map. Positions
        // outside the world height are dropped. It is compared against the snapshot when the build
        // is applied.
        if (VERIFY_ENABLED && !verifiedCells[segment]) {
            verifiedCells[segment] = true;
            Long2ObjectOpenHashMap<class_2680> replay = new Long2ObjectOpenHashMap<>();
            int minY = world.method_31607(), maxY = world.method_31600();
            carveCell(gx, gz, plan, cellFloor, blockSampler(),
                    (x, y, z, s) -> {
                        if (y < minY || y > maxY) return;
                        replay.put(class_2338.method_10064(x, y, z), s);
                    }, new long[4]);
            expected = replay;
        }
        long verifyEstimate = System.nanoTime() - v0;
        verifyNanos += verifyEstimate;
        tickCarveNanos += verifyEstimate;
        // Tickets cover the platform chunks too, and are held until the cell is done and relit.
        requestChunks(cell, chunks);
        // The pool thread works only on the snapshot; the world is written back later by
        // finishCell on the server thread.
        CompletableFuture<long[]> future = CompletableFuture.supplyAsync(() -> {
            long[] phase = new long[5];
            long c0 = THREAD_BEAN.getCurrentThreadCpuTime();
            snapshot.copyModifiedSections();
            carveCell(gx, gz, plan, cellFloor, snapshot, snapshot, phase);
            // CPU time, set against the wall time of the phases.
            phase[4] = THREAD_BEAN.getCurrentThreadCpuTime() - c0;
            return phase;
        }, BUILDER_POOL);
        cellBuilds[cell] = new CellBuild(plan, cellFloor, snapshot, future, chunks, expected);
        pendingCells.add(cell);
        snapshotNanos += System.nanoTime() - t0 - verifyEstimate;
        return 0;
    }

    /** Widens the {@code [minY, maxY]} range stored for one chunk. */
    private static void mergeRange(Long2ObjectOpenHashMap<int[]> ranges, long key, int minY, int maxY) {
        int[] range = ranges.get(key);
        if (range == null) {
            ranges.put(key, new int[] { minY, maxY });
        } else {
            range[0] = Math.min(range[0], minY);
            range[1] = Math.max(range[1], maxY);
        }
    }

    /**
     * Applies a finished build on the server thread. A build that failed, or whose
     * land changed meanwhile, is released and the cell is queued again to be carved
     * block by block.
     */
    private void finishCell(int cell, CellBuild build) {
        int gx = cell % STRIDE, gz = cell / STRIDE;
        long[] phase;
        try {
            // join reports a failed or cancelled build as a runtime exception, so this catch
            // covers both.
            phase = build.future().join();
        } catch (RuntimeException e) {
            ShootingStarDemo.LOGGER.error("[carve-timer] Tesseract: cell {} failed to build, carving it block by block", cell, e);
            build.snapshot().flushLight(world);
            carveBlockByBlock[cell] = true;
            // Put at the head of the queue so it is retried before later cells. The flag routes it
            // to planCell.
            cellQueue.addFirst(cell);
            return;
        }
        if (build.snapshot().hasLightChanges(world)) {
            ShootingStarDemo.LOGGER.info("[carve-timer] Tesseract: cell {}'s land changed while it was built, carving it block by block", cell);
            build.snapshot().flushLight(world);
            carveBlockByBlock[cell] = true;
            cellQueue.addFirst(cell);
            return;
        }
        long t0 = System.nanoTime();
        readNanos += phase[0]; clearNanos += phase[1];
        turnNanos += phase[2]; frameNanos += phase[3];
        cpuNanos += phase[4];

        long v0 = System.nanoTime();
        if (build.expected() != null) {
            int differ = 0;
            for (Long2ObjectMap.Entry<class_2680> e : build.expected().long2ObjectEntrySet()) {
                long key = e.getLongKey();
                if (build.snapshot().peekBlockState(class_2338.method_10061(key),
                        class_2338.method_10071(key), class_2338.method_10083(key))
                        != e.getValue()) {
                    differ++;
                }
            }
            verifyTotal += build.expected().size();
            verifyDiffer += differ;
            ShootingStarDemo.LOGGER.info(
                    "[carve-timer] Tesseract verify: cell {} ({}, {}), {} of {} blocks differ",
                    cell, gx, gz, differ, build.expected().size());
        }
        long vn = System.nanoTime() - v0;
        verifyNanos += vn;
        tickCarveNanos += vn;

        if (build.snapshot().getMissCount() > 0) {
            ShootingStarDemo.LOGGER.warn(
                    "[carve-timer] Tesseract: cell {} reached {} blocks outside what it took up",
                    cell, build.snapshot().getMissCount());
        }

        // The set keeps each changed chunk in the relight queue only once.
        for (long packed : build.snapshot().collectChangedChunks(world)) {
            if (queuedChunks.add(packed)) dirtyChunkQueue.enqueue(packed);
        }
        // Recorded before later cells measure their ground, so they look under these platforms.
        recordFloors(build.plan().platforms());
        pushEntities(originX + gx * cellSize, originZ + gz * cellSize, build.cellFloor());
        markCellDone(cell);
        long ta = System.nanoTime() - t0 - vn;
        applyNanos += ta;
        worstCellNanos = Math.max(worstCellNanos, ta);
    }

    /** Reads blocks straight from the loaded chunks, caching the last chunk. */
    private BlockSource blockSampler() {
        return new BlockSource() {
            private long cachedKey = Long.MIN_VALUE;
            private class_2818 cachedChunk;

            @Override
            public class_2680 stateAt(int x, int y, int z) {
                long key = class_1923.method_8331(x >> 4, z >> 4);
                if (key != cachedKey) {
                    cachedKey = key;
                    cachedChunk = world.method_14178().method_21730(x >> 4, z >> 4);
                }
                // Assumes the chunk is loaded; both carve paths check chunksReady first.
                return cachedChunk
                        .method_38259(cachedChunk.method_31602(y))
                        .method_12254(x & 15, y & 15, z & 15);
            }
        };
    }

    /** Carves a cell straight into the world and returns the chunks it changed. */
    private long[] buildLoadedCell(int gx, int gz, CellPlan plan) {
        long t0 = System.nanoTime();
        int cellFloor = cellFloorFor(floorY, gx, gz, strength, world.method_31607());
        ChunkWriteBuffer writeBuf = new ChunkWriteBuffer(world);
        long[] phase = new long[4];
        carveCell(gx, gz, plan, cellFloor, blockSampler(), writeBuf::setBlockState, phase);
        recordFloors(plan.platforms());
        long t1 = System.nanoTime();
        long[] chunks = writeBuf.flushChanged();
        long t2 = System.nanoTime();
        readNanos += phase[0]; clearNanos += phase[1];
        turnNanos += phase[2]; frameNanos += phase[3];
        flushNanos += t2 - t1;
        worstCellNanos = Math.max(worstCellNanos, t2 - t0);
        pushEntities(originX + gx * cellSize, originZ + gz * cellSize, cellFloor);
        return chunks;
    }

    /** Carves one cell from {@code source} into {@code sink}: reads its ground, clears it
        down to {@code cellFloor}, lays the floor, places the ground turned by the plan's kind
        and the platforms, then frames each platform. */
    private void carveCell(int gx, int gz, CellPlan plan, int cellFloor,
                           BlockSource source, BlockSink sink, long[] phase) {
        long t0 = System.nanoTime();
        int cellX0 = originX + gx * cellSize, cellZ0 = originZ + gz * cellSize;
        int height = plan.height();

        // Palette of the kept blocks; index 0 means nothing kept.
        char[] kept = new char[cellSize * height * cellSize];
        List<class_2680> originals = new ArrayList<>();
        originals.add(null);
        Object2IntOpenHashMap<class_2680> originalIndex = new Object2IntOpenHashMap<>();
        for (int lx = 0; lx < cellSize; lx++) {
            for (int lz = 0; lz < cellSize; lz++) {
                for (int dy = 0; dy < height; dy++) {
                    class_2680 state = source.stateAt(cellX0 + lx, floorY + dy, cellZ0 + lz);
                    // Air, bedrock and states passing the second test are not kept, so they are
                    // never moved.
                    if (state.method_26215() || state.method_31709()
                            || state.method_27852(class_2246.field_9987)) continue;
                    // A missing state reads as 0, the reserved slot, which is how new states are
                    // detected.
                    int id = originalIndex.getInt(state);
                    if (id == 0) {
                        id = originals.size();
                        originals.add(state);
                        originalIndex.put(state, id);
                    }
                    kept[(lx * height + dy) * cellSize + lz] = (char) id;
                }
            }
        }
        long t1 = System.nanoTime();

        // Clear the column above the floor layer, sparing bedrock near the world bottom.
        int airHigh = world.method_31607() + 4;
        class_2680 air = class_2246.field_10124.method_9564();
        for (int lx = 0; lx < cellSize; lx++) {
            for (int lz = 0; lz < cellSize; lz++) {
                int worldX = cellX0 + lx, worldZ = cellZ0 + lz;
                // Clearing starts one above the cell floor; the floor layer itself is rewritten
                // below.
                int pgy0 = cellFloor + 1;
                for (int py = pgy0; py <= Math.min(airHigh, floorY + height - 1); py++) {
                    if (source.stateAt(worldX, py, worldZ).method_27852(class_2246.field_9987)) continue;
                    sink.put(worldX, py, worldZ, air);
                }
                // Above airHigh, columns are cleared without reading, starting past the range
                // already checked.
                sink.fillColumn(worldX, worldZ, Math.max(pgy0, airHigh + 1), floorY + height - 1);
                // Floor layer: hue blocks on the cell's rim, noise-picked stone inside.
                if (source.stateAt(worldX, cellFloor, worldZ).method_27852(class_2246.field_9987)) continue;
                boolean edge = lx == 0 || lx == cellSize - 1 || lz == 0 || lz == cellSize - 1;
                double noise = noise(startTime, worldX, worldZ);
                // Grid-wide coordinates let the rim hue run across the whole grid rather than
                // restarting in each cell.
                sink.put(worldX, cellFloor, worldZ, edge ? ringState(gx * cellSize + lx, gz * cellSize + lz, span)
                        : noise < 0.4 ? class_2246.field_29032.method_9564()
                        : noise < 0.7 ? class_2246.field_27114.method_9564()
                        : noise < 0.9 ? class_2246.field_27165.method_9564()
                        : class_2246.field_27115.method_9564());
            }
        }
        long t2 = System.nanoTime();

        int kind = plan.kind();
        int baseY = plan.baseY();
        int groundY = plan.groundY();

        // The palette, normalised and turned by the cell's kind.
        class_2680[] states = new class_2680[originals.size()];
        for (int i = 1; i < states.length; i++) {
            class_2680 rotated = normalizeState(originals.get(i));
            states[i] = switch (kind) {
                case KIND_ONE -> rotated.method_26186(class_2470.field_11463);
                case KIND_TWO -> rotateState(rotated);
                case KIND_THREE -> flipState(rotated);
                default -> rotated;
            };
        }

        // Platforms by the 16-block tile of the turned ground they take.
        Map<Long, int[]> platformTiles = new HashMap<>();
        List<int[]> platforms = plan.platforms();
        for (int[] pf : platforms) {
            // pf[1] - groundY is the layer times 16, so keys match the tile lookup below.
            platformTiles.put(packBlock(pf[0], pf[1] - groundY, pf[2]), pf);
        }
        class_2680[][] remaps = new class_2680[4][];
        int drawY = Math.min(height, cellSize);
        // Kind three lays the column on its side, so only its top cellSize layers are kept.
        int drawYStart = kind == KIND_THREE ? (cellSize - drawY) / 2 : 0;
        for (int lx = 0; lx < cellSize; lx++) {
            for (int dy = 0; dy < height; dy++) {
                for (int lz = 0; lz < cellSize; lz++) {
                    char id = kept[(lx * height + dy) * cellSize + lz];
                    // Kind three skips layers below height - drawY, keeping only the top cellSize
                    // layers.
                    if (id == 0 || (kind == KIND_THREE && dy < height - drawY)) continue;
                    int ox, oz, placedY;
                    switch (kind) {
                        case KIND_ONE -> { ox = cellSize - 1 - lz; oz = lx; placedY = dy; }
                        case KIND_TWO -> { ox = lx; oz = cellSize - 1 - lz;
                                           placedY = height - 1 - dy; }
                        case KIND_THREE -> { ox = lx; placedY = lz;
                                             oz = height - 1 - dy + drawYStart; }
                        default -> { ox = lx; placedY = dy; oz = lz; }
                    }

                    // Ground below the cut goes into the slice at baseY. Above it, only blocks in
                    // a chosen platform tile are placed; the rest is dropped.
                    if (placedY < groundY) {
                        sink.put(cellX0 + ox, baseY + placedY, cellZ0 + oz, states[id]);
                        continue;
                    }
                    int[] pf = platformTiles.get(packBlock(ox, placedY - groundY, oz));
                    if (pf == null) continue;
                    int px = ox - pf[0], py = placedY - pf[1], pz = oz - pf[2];
                    int last = PLATFORM_SIZE - 1;
                    // One remapped palette per turn, built on first use and shared within the
                    // cell.
                    class_2680[] remap = remaps[pf[6]];
                    if (remap == null) {
                        remap = remaps[pf[6]] = remapStates(states, pf[6]);
                    }
                    // These four turns match remapStates, so block shapes turn with their
                    // positions.
                    switch (pf[6]) {
                        case 1 -> sink.put(pf[3] + last - pz, pf[4] + py,
                                pf[5] + px, remap[id]);
                        case 2 -> sink.put(pf[3] + px, pf[4] + last - py,
                                pf[5] + last - pz, remap[id]);
                        case 3 -> sink.put(pf[3] + px, pf[4] + pz,
                                pf[5] + last - py, remap[id]);
                        default -> sink.put(pf[3] + px, pf[4] + py, pf[5] + pz, remap[id]);
                    }
                }
            }
        }
        long t3 = System.nanoTime();

        // The twelve edges of each platform's frame.
        for (int[] pf : platforms) {
            class_2680 shell = ModBlocks.HueBlock.stateForHue(
                    Math.floorMod(pf[7] + gx + gz, 7));
            for (int i = 0; i < PLATFORM_SIZE; i++) {
                for (int c = 0; c < 4; c++) {
                    // Each of the four c values picks one corner line per axis: three axes times
                    // four gives the twelve edges.
                    int ci = (c & 1) == 0 ? 0 : PLATFORM_SIZE - 1;
                    int cj = (c & 2) == 0 ? 0 : PLATFORM_SIZE - 1;
                    sink.put(pf[3] + i, pf[4] + ci, pf[5] + cj, shell);
                    sink.put(pf[3] + ci, pf[4] + i, pf[5] + cj, shell);
                    sink.put(pf[3] + ci, pf[4] + cj, pf[5] + i, shell);
                }
            }
        }

        long t4 = System.nanoTime();
        phase[0] += t1 - t0;
        phase[1] += t2 - t1;
        phase[2] += t3 - t2;
        phase[3] += t4 - t3;
    }

    private static class_2680[] remapStates(class_2680[] states, int turns) {
        class_2680[] out = new class_2680[states.length];
        for (int i = 1; i < out.length; i++) {
            out[i] = switch (turns) {
                case 1 -> states[i].method_26186(class_2470.field_11463);
                case 2 -> rotateState(states[i]);
                case 3 -> flipState(states[i]);
                default -> states[i];
            };
        }
        return out;
    }

    /** Records the platforms' bottoms over the columns they cover. */
    private void recordFloors(List<int[]> platforms) {
        platformsPlanned += platforms.size();
        for (int[] pf : platforms) {
            for (int x = pf[3]; x < pf[3] + PLATFORM_SIZE; x++) {
                for (int z = pf[5]; z < pf[5] + PLATFORM_SIZE; z++) {
                    long key = packColumn(x, z);
                    // Keeps the lowest bottom when platforms overlap a column.
                    columnTop.put(key, Math.min(columnTop.get(key), pf[4]));
                }
            }
        }
    }

    /** Applies the hit effect to the non-living entities over a carved cell. */
    private void pushEntities(int cellX0, int cellZ0, int cellFloor) {
        for (class_1297 target : world.method_8333((class_1297) null, new class_238(
                cellX0, cellFloor - 4, cellZ0,
                cellX0 + cellSize,
                world.method_31600(),
                cellZ0 + cellSize), e -> !(e instanceof class_1309))) {
            if (SpellCasting.isSafeTarget(target, caster)) {
                SpellCasting.sendHitEffect(world, target, caster, stats.getMaxDamage());
            }
        }
    }

    private static long packBlock(int x, int y, int z) {
        // Keys are 16-block tile coordinates: positions in the same tile share a key.
        return ((((long) (x / 16)) * 65536 + (y / 16)) * 65536) + (z / 16);
    }

    // === Block-state rewriting helpers ===================================================

    static class_2680 surfaceStateAt(int x, int z) { return ringState(x, z, 256); }

    /** Hue block by the position along the diagonal of a square of side {@code size}. */
    static class_2680 ringState(int x, int z, int size) {
        // Worked numbers: size 256 and x + z = 510 give 3570 / 512 = 6.
        int ring = (x + z) * 7 / (2 * size);
        return ModBlocks.HueBlock.stateForHue(Math.min(ring, 6));
    }

    /** Makes a state safe to move: waterlogged blocks lose their water, other fluids become
        a solid block chosen by the fluid's tag, and some falling blocks, concrete powder
        and one block tag are swapped for fixed solid blocks. Everything else is kept. */
    public static class_2680 normalizeState(class_2680 bs) {
        // A state holding fluid but unable to lose it becomes a solid block chosen by the fluid's
        // tag.
        if (!bs.method_26227().method_15769()) {
            if (!bs.method_28498(class_2741.field_12508)) {
                return bs.method_26227().method_15767(class_3486.field_15518)
                        ? class_2246.field_10092.method_9564()
                        : class_2246.field_10225.method_9564();
            }
            bs = bs.method_11657(class_2741.field_12508, false);
        }

        class_2248 block = bs.method_26204();

        if (block == class_2246.field_10102) return class_2246.field_9979.method_9564();
        if (block == class_2246.field_10534) return class_2246.field_10344.method_9564();
        if (block == class_2246.field_10255) return class_2246.field_10115.method_9564();
        if (block == class_2246.field_28048) return class_2246.field_28049.method_9564();

        // Concrete powder becomes the concrete of the same name.
        if (block instanceof class_2292) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            class_2960 solid = class_2960.method_60655(id.method_12836(),
                    id.method_12832().replace("_concrete_powder", "_concrete"));
            // Falls back to a fixed block when no matching concrete is registered.
            return class_7923.field_41175.method_17966(solid)
                    .map(class_2248::method_9564).orElse(class_2246.field_27165.method_9564());
        }

        if (bs.method_26164(class_3481.field_15486)) return class_2246.field_10085.method_9564();

        // One falling block is kept as it is.
        if (block instanceof class_2346 && block != class_2246.field_10081) {
            return class_2246.field_27165.method_9564();
        }

        return bs;
    }

    /** Turns a state upside down: mirrors it, then flips slab halves, swaps two stair
        shapes and reverses vertical facings. */
    public static class_2680 rotateState(class_2680 bs) {
        bs = bs.method_26185(class_2415.field_11300);

        if (bs.method_28498(class_2741.field_12518)) {
            bs = bs.method_11657(class_2741.field_12518,
                    bs.method_11654(class_2741.field_12518) == class_2760.field_12619
                            ? class_2760.field_12617 : class_2760.field_12619);
        }

        if (bs.method_28498(class_2741.field_12485)) {
            class_2771 shape = bs.method_11654(class_2741.field_12485);
            bs = bs.method_11657(class_2741.field_12485,
                    shape == class_2771.field_12679 ? class_2771.field_12681
                            : shape == class_2771.field_12681 ? class_2771.field_12679 : shape);
        }

        if (bs.method_28498(class_2741.field_12525)) {
            class_2350 facing = bs.method_11654(class_2741.field_12525);
            if (facing.method_10166() == class_2350.class_2351.field_11052) {
                bs = bs.method_11657(class_2741.field_12525, facing.method_10153());
            }
        }
        return bs;
    }

    /** Tips a state onto its side: swaps the two axes and cycles the four facings the
        cell's sideways turn moves. */
    private static class_2680 flipState(class_2680 bs) {
        class_2680 flipped = bs;
        if (flipped.method_28498(class_2741.field_12496)) {
            class_2350.class_2351 axis = flipped.method_11654(class_2741.field_12496);
            flipped = flipped.method_11657(class_2741.field_12496,
                    axis == class_2350.class_2351.field_11052 ? class_2350.class_2351.field_11051
                            : axis == class_2350.class_2351.field_11051 ? class_2350.class_2351.field_11052
                                    : axis);
        }
        if (flipped.method_28498(class_2741.field_12525)) {
            class_2350 facing = flipped.method_11654(class_2741.field_12525);
            class_2350 turned = switch (facing) {
                case field_11036 -> class_2350.field_11043;
                case field_11033 -> class_2350.field_11035;
                case field_11035 -> class_2350.field_11036;
                case field_11043 -> class_2350.field_11033;
                default -> facing;
            };
            flipped = flipped.method_11657(class_2741.field_12525, turned);
        }
        return flipped;
    }

    /** Launches every valid living target over the grid upwards. */
    private void pushMobs() {
        for (class_1297 entity : world.method_8333((class_1297) null, mobArea(),
                candidate -> candidate instanceof class_1309 && SpellHelper.isValidTarget(candidate, caster))) {
            // Each entity's roll depends on its id, giving a lift of 1.6 to 2.8 times max(1,
            // √strength).
            double scatter = noise(startTime, entity.method_5628(), 3);
            double typeScale = Math.max(1.0, Math.sqrt(strength));
            double boost = (1.6 + scatter * 1.2) * typeScale;
            entity.method_18799(entity.method_18798().method_1031(0.0, boost, 0.0));
            entity.field_6037 = true;
        }
    }

    /** Applies the hit effect to entities standing over cells whose ring is at most {@code segment}. */
    private void pushMobsInCell(int segment) {
        for (class_1297 target : world.method_8335((class_1297) null, mobArea())) {
            // floor keeps positions just west or north of the grid out of cell 0.
            int gx = class_3532.method_15357((target.method_23317() - originX) / cellSize);
            int gz = class_3532.method_15357((target.method_23321() - originZ) / cellSize);
            if (gx < 0 || gz < 0 || gx >= STRIDE || gz >= STRIDE) continue;
            if (ringDistance(gx, gz) <= segment
                    && SpellCasting.isSafeTarget(target, caster)) {
                SpellCasting.sendHitEffect(world, target, caster, stats.getMaxDamage());
            }
        }
    }

    /** The grid's column, from below the world bottom to above its top. */
    private class_238 mobArea() {
        return new class_238(originX, world.method_31607() - 16, originZ,
                originX + span,
                world.method_31600() + 64,
                originZ + span);
    }

    /** Two nested cube frames centred above the grid, joined corner to corner, coloured by height. */
    private Map<class_2338, class_2680> shellStates() {
        HashMap<class_2338, class_2680> shell = new HashMap<>();
        int cx = originX + span / 2, cz = originZ + span / 2;
        // Kept 30 below the world top.
        int centreY = Math.min(floorY + heightSpan + 150, world.method_31600() - 30);
        // Clamped strength gives an outer half of 7 to 26 and an inner half of 3 to 12.
        int half = (int) Math.round(13.0 * clampStrength(strength));
        int innerHalf = (int) Math.round(6.0 * clampStrength(strength));
        List<int[]> outer = new ArrayList<>();
        List<int[]> inner = new ArrayList<>();
        for (int c = 0; c < 8; c++) {
            int sx = (c & 1) == 0 ? -1 : 1;
            int sy = (c & 2) == 0 ? -1 : 1;
            int sz = (c & 4) == 0 ? -1 : 1;
            outer.add(new int[] {cx + sx * half, centreY + sy * half, cz + sz * half});
            inner.add(new int[] {cx + sx * innerHalf, centreY + sy * innerHalf, cz + sz * innerHalf});
        }
        for (int c = 0; c < 8; c++) {
            for (int o = c + 1; o < 8; o++) {
                // Corners differing in one bit share an edge: twelve edges per cube, plus eight
                // struts joining matching corners.
                if (Integer.bitCount(c ^ o) != 1) continue;
                fillEdge(shell, outer.get(c), outer.get(o), centreY, half);
                // The inner cube uses the outer half, so both share one hue scale by height.
                fillEdge(shell, inner.get(c), inner.get(o), centreY, half);
            }
            fillEdge(shell, outer.get(c), inner.get(c), centreY, half);
        }
        return shell;
    }

    /** Straight line of hue blocks, the hue rising with height across the cage. */
    private static void fillEdge(Map<class_2338, class_2680> shell, int[] from, int[] to, int centreY, int half) {
        int steps = Math.max(Math.max(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1])), Math.abs(to[2] - from[2]));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : i / (double) steps;
            int y = (int) Math.round(class_3532.method_16436(t, from[1], to[1]));
            // Worked numbers: with half 13, y from centreY - 13 to centreY + 13 maps to hues 0 to
            // 6.
            shell.put(new class_2338(
                    (int) Math.round(class_3532.method_16436(t, from[0], to[0])), y,
                    (int) Math.round(class_3532.method_16436(t, from[2], to[2]))),
                    ModBlocks.HueBlock.stateForHue(class_3532.method_15340(
                            (y - centreY + half) * 7 / (2 * half + 1), 0, 6)));
        }
    }

    private void releaseTicket() {
        // Runs once; repeated calls do nothing.
        if (ticketHeld) {
            ticketHeld = false;
            world.method_14178().method_66010(
                    TICKET_TYPE, CENTER_CHUNK, ticketRadius);
        }
    }

    @Override
    protected void onEnd() {
        if (fastMode) {
            ShootingStarDemo.LOGGER.info(
                    "[carve-timer] Tesseract (fast, {} builders): server thread snapshot {} ms, apply {} ms (relight {} ms), worst cell {} ms, worst tick {} ms; builders read {} ms, clear {} ms, turn {} ms, frame {} ms (wall, {} ms CPU); first to last cell {} ms{}",
                    BUILDER_THREADS, snapshotNanos / 1_000_000, applyNanos / 1_000_000,
                    flushNanos / 1_000_000, worstCellNanos / 1_000_000, worstTickNanos / 1_000_000,
                    readNanos / 1_000_000, clearNanos / 1_000_000, turnNanos / 1_000_000,
                    frameNanos / 1_000_000, cpuNanos / 1_000_000,
                    (lastCellNanos - firstCellNanos) / 1_000_000,
                    verifyTotal > 0 ? ", verify " + verifyDiffer + " of " + verifyTotal
                            + " blocks differ (" + verifyNanos / 1_000_000 + " ms, left out)" : "");
        } else {
            ShootingStarDemo.LOGGER.info(
                    "[carve-timer] Tesseract (block by block): read {} ms, clear {} ms, turn {} ms, frame {} ms, flush {} ms, worst cell {} ms, worst tick {} ms, first to last cell {} ms",
                    readNanos / 1_000_000, clearNanos / 1_000_000, turnNanos / 1_000_000,
                    frameNanos / 1_000_000, flushNanos / 1_000_000, worstCellNanos / 1_000_000,
                    worstTickNanos / 1_000_000, (lastCellNanos - firstCellNanos) / 1_000_000);
        }
        ShootingStarDemo.LOGGER.info(
                "[carve-timer] Tesseract waits (cell-ticks): land loading {}, light {}, a neighbour building {}, own build {}; latest cell {} ticks late",
                landWaits, lightWaits, neighbourWaits, ownWaits, latestCellLate);
        // Relight what is left, drop unfinished builds and release every ticket.
        {
            // At the end, everything left is relit with no budget.
            while (!dirtyChunkQueue.isEmpty()) {
                long packed = dirtyChunkQueue.dequeueLong();
                class_2818 chunk = world.method_14178()
                        .method_21730(class_1923.method_8325(packed), class_1923.method_8332(packed));
                if (chunk != null) StarCarver.relight(world, chunk);
            }
            queuedChunks.clear();
            for (int cell : pendingCells) {
                // cancel(false) does not stop a carve already running; its snapshot's light is
                // flushed either way.
                cellBuilds[cell].future().cancel(false);
                cellBuilds[cell].snapshot().flushLight(world);
                cellBuilds[cell] = null;
            }
            pendingCells.clear(); cellQueue.clear();
            for (int i = 0; i < cellTickets.length; i++) {
                if (cellTickets[i] != null) releaseCellTickets(i);
            }
        }
        releaseTicket();
    }
}
