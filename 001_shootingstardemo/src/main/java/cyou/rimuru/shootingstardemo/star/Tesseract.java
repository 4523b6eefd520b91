/*
 * Runs a timed spell that splits a square area around the anchor into an 8 by 8 grid of cells,
 * carves each cell down to a pit floor, places the cell's contents turned one of four ways above
 * the pit and sends the rest out as framed 16-block cubes around it. onTick drives everything: it
 * queues cells as their ready ticks approach, and once per world time advanceBuilds either
 * snapshots a cell and paints it on BUILDER_POOL threads, to be written back later by applyCell,
 * or paints it at once through HelperSink. Both paths share planCell and paintCell and wait on
 * ensureChunksLoaded and chunksReady. Chunks they change feed lightQueue and buildFutures, which
 * decide when chunk tickets are released and when the spell may finish. ceilingMap carries
 * structure bottoms from each carved cell into the planning of later cells, so the order in which
 * cells are carved changes the result.
 */
package cyou.rimuru.shootingstardemo.star;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.magic.MagicTuning;
import cyou.rimuru.shootingstardemo.registry.StarBlocks;
import cyou.rimuru.shootingstardemo.spell.Spell;
import cyou.rimuru.shootingstardemo.spell.SpellHelper;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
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
 * Carves an 8 by 8 grid of cells out of the land, turns each cell's contents and
 * scatters framed chunks of it above the pit.
 */
public final class Tesseract extends Spell {
    public static final int JITTER_HALF = 5;
    public static final int PALETTE_SIZE = 7;
    public static final int SHELL_SPAN = 9;
    public static final int PHASE_FIRST_TICK = 290;
    public static final int PHASE_SECOND_TICK = 398;

    public static final int PHASE_THIRD_TICK = 426;
    public static final int PHASE_FOURTH_TICK = 438;
    /**
     * Tick at which launchEntities runs; PHASE_SIXTH_TICK (474) is the ready tick of the first
     * ring 0 cell, and each ring after it starts CELL_TICKS later.
     */
    public static final int PHASE_FIFTH_TICK = 462;
    public static final int PHASE_SIXTH_TICK = 474;
    /**
     * Also scales pit depth: each ring step lowers the pit by round(CELL_TICKS * radius) blocks,
     * and computeLayer adds it to the lowest surface it allows.
     */
    public static final int CELL_TICKS = 20;

    public static final int LAYER_COUNT = 4;
    /**
     * Tick at which the star frame's light is refreshed; the anchor ticket is only let go more
     * than 20 ticks after it.
     */
    public static final int REFRESH_TICK = 562;

    /**
     * With TIME_LIMIT_TICKS, isFinished stops waiting for outstanding work once age passes 682 +
     * 6000 = 6682.
     */
    public static final int FINISH_TICK = 682;
    public static final int SPHERE_DIAMETER = 256;
    public static final int MIN_SHELL_GAP = 32;
    public static final int GRID_SIDE = 8;

    public static final int MAX_TICKET_RADIUS = 32;
    public static final int CHUNK_CARVE_RATE = 20;

    /**
     * Divides the blast radius, so a blast radius of 0.4 gives radius 1.0, a span of 256 and cells
     * 32 blocks wide.
     */
    public static final float RADIUS_SCALE = 0.4F;
    public static final double BASE_RADIUS = 200.0;
    public static final double MAX_RADIUS = 320.0;
    public static final int ROTATION_NONE = 0;
    public static final int ROTATION_QUARTER = 1;
    public static final int ROTATION_HALF = 2;

    public static final int ROTATION_THREE_QUARTER = 3;
    /**
     * Caps how many queued cells per tick may be looked at and fail to start; cells that do start
     * do not count against it.
     */
    private static final int MAX_CONCURRENT_CELLS = 3;
    /**
     * Inline cost allowed per tick for block-by-block carving, summed over the cells carved that
     * tick.
     */
    private static final long BUDGET_NANOS_PER_TICK = 1_500_000L;
    /**
     * Wall-clock limit, measured from the start of advanceBuilds, after which no more fast builds
     * are started or applied that tick.
     */
    private static final long BUILD_NANOS_LIMIT = 20_000_000L;
    /** Ticks before a cell's turn at which its fast build is queued. */
    public static final int CARVE_LEAD_TICKS = 30;
    private static final int TIME_LIMIT_TICKS = 6000;
    /** Turned off with {@code -Dshooting_star_demo.tess.fast=false}. */
    private static final boolean FAST_ENABLED =
            !"false".equals(System.getProperty("shooting_star_demo.tess.fast"));
    /** Turned on with {@code -Dshooting_star_demo.tess.verify}. */
    private static final boolean VERIFY_MODE = Boolean.getBoolean("shooting_star_demo.tess.verify");
    /**
     * Processor count minus two, passed through method_15340 with 2 and 8.
     */
    private static final int BUILDER_THREADS =
            class_3532.method_15340(Runtime.getRuntime().availableProcessors() - 2, 2, 8);
    /**
     * Daemon threads do not keep the JVM running on shutdown, and priority 4 sits just below
     * Java's normal priority of 5.
     */
    private static final ExecutorService BUILDER_POOL = Executors.newFixedThreadPool(BUILDER_THREADS, runnable -> {
        Thread thread = new Thread(runnable, "Tesseract builder");
        thread.setDaemon(true);
        thread.setPriority(4);
        return thread;
    });
    /**
     * One ticket type serves the anchor ticket and every per-cell ticket; removal has to pass the
     * same type, level and argument that were used to add it.
     */
    private static final class_3230<class_1923> TESSERACT_TICKET = class_3230.method_14291(
            "shooting_star_demo:tesseract", Comparator.comparingLong(class_1923::method_8324));

    /**
     * Chunk holding the origin block; it carries a ticket of level ticketRadius from construction
     * until releaseAnchor.
     */
    private final class_1923 ANCHOR_CHUNK;
    /**
     * Nanosecond totals and worst cases gathered for the summary lines written in onStop.
     */
    private long readNanos, clearNanos, turnNanos, frameNanos, flushNanos;
    private long worstCellNanos, snapshotNanos, applyNanos, worstTickNanos, builderCpuNanos;
    private long verifyNanos;
    /** Time spent this tick on verification, left out of the tick's cost. */
    private long tickBuildNanos;
    /**
     * Each wait counter grows by one for every tick on which a cell had to wait for that reason.
     */
    private int waitLandCount, waitLightCount, waitNeighbourCount, waitOwnCount, latestLateTicks, currentTick;
    private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    private long firstCellNanos, lastCellNanos;
    private long verifyBlockCount, verifyDiffCount;

    /**
     * Read once from FAST_ENABLED, so changing the property later has no effect on a running
     * spell.
     */
    private final boolean fastBuild;
    /**
     * Indexed by cellZ * GRID_SIDE + cellX; an entry is non-null only while its index is in
     * pendingCells.
     */
    private final CellBuild[] cellBuilds = new CellBuild[GRID_SIDE * GRID_SIDE];
    /**
     * Cells whose fast build has been started but not yet written back to the world.
     */
    private final List<Integer> pendingCells = new ArrayList<>();

    /**
     * Chunk keys still waiting for a light refresh; lightSet mirrors the queue so a chunk is
     * queued at most once and chunksReady can test membership quickly.
     */
    private final LongArrayFIFOQueue lightQueue = new LongArrayFIFOQueue();
    private final LongOpenHashSet lightSet = new LongOpenHashSet();
    /**
     * Wall time per tick given to draining lightQueue; whatever is left over carries to the next
     * tick.
     */
    private static final long LIGHT_BUDGET_NANOS = 25_000_000L;
    /**
     * Set when a cell's fast build failed or its land changed while it was being built; such a
     * cell is then carved block by block.
     */
    private final boolean[] blockwiseCells = new boolean[GRID_SIDE * GRID_SIDE];
    /**
     * Marks rings that already had one cell verified, so VERIFY_MODE checks at most one cell in
     * each of the four rings.
     */
    private final boolean[] verifiedRings = new boolean[LAYER_COUNT];

    /**
     * Lowest X and Z corner of the grid; cell (cellX, cellZ) starts at originX + cellX * cellSize,
     * originZ + cellZ * cellSize.
     */
    private final int originX, originZ;
    /**
     * Lowest Y copied out of each cell; everything from here up to the cell's ground is lifted.
     */
    private final int baseY;
    /**
     * Ready tick for each cell, copied from animatePhase.
     */
    private final int[] cellReadyTick = new int[GRID_SIDE * GRID_SIDE];
    private final boolean[] cellDone = new boolean[GRID_SIDE * GRID_SIDE];
    /**
     * Set once a cell has been added to cellQueue, so it is never queued twice by onTick.
     */
    private final boolean[] cellQueued = new boolean[GRID_SIDE * GRID_SIDE];
    private boolean anchorHeld = true;
    /**
     * Cells waiting to start, in the order their ready ticks arrived; failed fast builds are
     * pushed back onto the front.
     */
    private final ArrayDeque<Integer> cellQueue = new ArrayDeque<>();
    /** Chunks each cell holds a ticket on while it waits for them. */
    private final LongOpenHashSet[] cellTickets = new LongOpenHashSet[GRID_SIDE * GRID_SIDE];
    /**
     * Futures per chunk key; a chunk with an unfinished future holds back chunksReady, and
     * finished ones are pruned at the start of each advanceBuilds.
     */
    private final Long2ObjectOpenHashMap<CompletableFuture<?>> buildFutures = new Long2ObjectOpenHashMap<>();
    /** Lowest structure bottom placed above each block column. */
    private final Long2IntOpenHashMap ceilingMap = new Long2IntOpenHashMap();
    /**
     * World time of the last advanceBuilds call, so building runs once per world time however
     * often onTick is called.
     */
    private long lastWorldTime = Long.MIN_VALUE;

    private final double radius;
    /**
     * depth equals cellSize, since both are spanFor(radius) / GRID_SIDE.
     */
    private final int span, cellSize, depth, ticketRadius;
    private static final int BEDROCK_MARGIN = 4;
    private static final int ROOF_MARGIN = 6;
    public static final int CHUNK_WIDTH = 16;
    public static final int MAX_SCATTER_POINTS = 48;
    /**
     * Static and shared by all instances; each constructor resets it and recordCeiling adds every
     * placed structure to it.
     */
    public static volatile int totalStructures;

    /**
     * With blast radius 0.4: radius 1.0, span 256, cellSize and depth 32, and ticketRadius 14.
     */
    public Tesseract(class_3222 player, class_243 origin, long startTick, MagicTuning tuning) {
        super(ShootingStar.TESSERACT, player,
                player.method_19538(), origin, startTick, false, tuning);
        this.radius = radiusFor(tuning.blastRadius());
        this.span = spanFor(radius);
        this.cellSize = span / GRID_SIDE;
        this.depth = cellSizeFor(radius);
        // For span 256: (184.32 + 32) / 16 = 13.52, rounded up to 14, never above
        // MAX_TICKET_RADIUS.
        this.ticketRadius = Math.min((int) Math.ceil((span * 0.72 + 32.0) / 16.0), MAX_TICKET_RADIUS);
        // The grid is centred on the chunk boundary nearest the origin.
        this.originX = originFor(origin.field_1352, span);
        this.originZ = originFor(origin.field_1350, span);
        this.fastBuild = FAST_ENABLED;
        totalStructures = 0;
        // Pit source starts cellSize + 1 below the origin's block Y, but no lower than one above
        // the world's minimum Y.
        this.baseY = floorLimit(class_3532.method_15357(origin.field_1351), radius, world.method_31607());
        this.ANCHOR_CHUNK = new class_1923(class_2338.method_49638(origin));
        // Holds the area around the anchor loaded for the whole carving; released by
        // releaseAnchor.
        world.method_14178().method_17297(TESSERACT_TICKET, ANCHOR_CHUNK, ticketRadius, ANCHOR_CHUNK);
        System.arraycopy(animatePhase(), 0, cellReadyTick, 0, cellReadyTick.length);
        // Columns with no recorded structure read as Integer.MAX_VALUE, so planCell's comparison
        // never treats them as covered.
        this.ceilingMap.defaultReturnValue(Integer.MAX_VALUE);
    }

    /**
     * Calling this only makes the JVM initialise the class, creating the builder pool and the
     * ticket type ahead of first use.
     */
    public static void bootstrap() {
        // Intentionally empty.
    }

    @Override
    public double viewRange() {
        // For span 256 this is at least 256 * 0.75 + 400 = 592.
        return Math.max(super.viewRange(), span * 0.75 + 400.0);
    }

    public static double radiusFor(float blastRadius) {
        return blastRadius / RADIUS_SCALE;
    }

    /**
     * Spans are multiples of 8 below 128 and multiples of 128 from there on. For radius 0.25:
     * round(8) * 8 = 64. For radius 0.5: round(16) * 8 = 128 is not below 128, so the result is
     * round(1.0) * 128 = 128. For radius 2.5: 640.
     */
    public static int spanFor(double radius) {
        int maxSpan = 128;
        int cellSpan = Math.max(16, (int) Math.round(256.0 * radius / 8.0) * 8);
        return cellSpan < maxSpan ? cellSpan
                : (int) Math.round(256.0 * radius / maxSpan) * maxSpan;
    }

    public static int originFor(double anchorCoord, int span) {
        // Adding half a chunk before floorDiv snaps to the nearest multiple of 16, then half the
        // span is taken off. If method_15357 gives 100: floorDiv(108, 16) = 6, giving 96 - 128 =
        // -32 for span 256.
        return Math.floorDiv(class_3532.method_15357(anchorCoord) + CHUNK_WIDTH / 2, CHUNK_WIDTH) * CHUNK_WIDTH - span / 2;
    }

    public static int cellSizeFor(double radius) {
        return spanFor(radius) / GRID_SIDE;
    }

    public static int floorLimit(int groundTop, double radius, int minY) {
        // For ground 70, radius 1 and minY -64: max(70 - 1 - 32, -63) = 37.
        return Math.max(groundTop - 1 - cellSizeFor(radius), minY + 1);
    }

    /** Bottom of a cell's pit: inner rings go deeper, never below four blocks above the world floor. */
    public static int ceilingFor(int baseY, int cellX, int cellZ, double radius, int minY) {
        // For radius 1, baseY 37 and minY -64: ring 0 gives 37 - 4 * 20 = -43 and ring 3 gives 37
        // - 20 = 17; the lower bound min(37, -60) = -60 does not apply to either.
        return Math.max(baseY - (LAYER_COUNT - ringOf(cellX, cellZ)) * (int) Math.round(CELL_TICKS * radius),
                Math.min(baseY, minY + 4));
    }

    public static int extentFor(double radius) {
        // For radius 1: 32 + 40 = 72, the least distance kept between baseY and the Y at which the
        // turned cell is placed.
        return cellSizeFor(radius) + (int) Math.round(40.0 * radius);
    }

    /** Returns the Y the turned cell is placed at and how much of it is placed there. */
    public static int[] computeLayer(long seed, int cellX, int cellZ, double radius, int baseY, int topY, int ceilingY) {
        // Room left above the cell once all topY layers sit on baseY, keeping two blocks clear
        // under ceilingY.
        int maxHeight = ceilingY - 2 - baseY - topY;
        int surfaceExtent = extentFor(radius);
        // Everything fits: the lift is a random 90 to 249 times radius, capped by the room and at
        // least surfaceExtent. For ceilingY 319, baseY 37, topY 40 and radius 1, the room is 240,
        // so a span of 150 gives Y 187 with all 40 layers.
        if (maxHeight >= surfaceExtent) {
            return new int[]{baseY + Math.max(Math.min(scaledRandomSpan(seed, cellX, cellZ, radius),
                    maxHeight), surfaceExtent), topY};
        }
        // Not everything fits: the placement Y is held at least cellSize + CELL_TICKS above baseY,
        // and only the layers below ceilingY - 2 are kept, from 0 up to topY.
        int surfaceTop = Math.max(baseY + maxHeight, baseY + cellSizeFor(radius) + CELL_TICKS);
        return new int[]{surfaceTop, class_3532.method_15340(ceilingY - 2 - surfaceTop, 0, topY)};
    }

    /**
     * Each entry is {localX, localY, localZ, worldX, worldY, worldZ, rotation, layer}
     * for a 16-block piece of the cell lifted above the pit.
     */
    public static List<int[]> scatterStructures(long seed, int cellX, int cellZ,
                                                int cellSize, int depth, int ceilingY,
                                                int originX, int originZ,
                                                int minY, int maxY) {
        List<int[]> structures = new ArrayList<>();
        // Here ceilingY is the placed height and depth the full height; when everything was
        // placed, no structures are needed.
        if (ceilingY >= depth) {
            return structures;
        }

        final int CHUNK = CHUNK_WIDTH;
        final int MARGIN = CHUNK;
        // Number of 16-block pieces along each horizontal side and each vertical band, rounded up,
        // so a 32-block cell with 40 unplaced layers has 2 by 2 by 3 = 12 pieces.
        int footprint = (cellSize + CHUNK - 1) / CHUNK;
        int layers = (depth - ceilingY + CHUNK - 1) / CHUNK;
        List<double[]> candidates = new ArrayList<>();
        for (int layer = 0; layer < layers; layer++) {
            for (int fx = 0; fx < footprint; fx++) {
                for (int fz = 0; fz < footprint; fz++) {
                    // Each piece gets a seeded random sort key; sorting and keeping the first
                    // MAX_SCATTER_POINTS picks which pieces survive when there are more than 48.
                    candidates.add(new double[]{hashUnit(seed,
                            cellX * 131 + fx * 7 + layer * 977,
                            cellZ * 137 + fz * 13 + layer * 31), fx, layer, fz});
                }
            }
        }
        candidates.sort((a, b) -> Double.compare(a[0], b[0]));

        double centerX = originX + cellSize * 0.5;
        double centerZ = originZ + cellSize * 0.5;
        // Highest bottom Y a 16-block cube may take while keeping two blocks clear under maxY.
        int ceilingClearance = maxY - 2 - CHUNK;
        int heightRange = Math.max(1, ceilingClearance - (minY + MARGIN));
        int count = Math.min(MAX_SCATTER_POINTS, candidates.size());
        for (int i = 0; i < count; i++) {
            int fx = (int) candidates.get(i)[1];
            int layer = (int) candidates.get(i)[2];
            int fz = (int) candidates.get(i)[3];
            // Per-piece key for the hashUnit draws below, so each piece gets its own jitter,
            // reach, height and rotation.
            int key = layer * 4099 + fx * 61 + fz;
            double offsetX = fx * CHUNK + CHUNK * 0.5 - cellSize * 0.5;
            double offsetZ = fz * CHUNK + CHUNK * 0.5 - cellSize * 0.5;
            // A piece whose centre lies on the cell centre has no direction of its own and gets a
            // random angle; this happens when cellSize is 16, where the only piece's offset is 0.
            // Each band is then turned a further 0.9 radians, with up to 0.3 radians of jitter.
            double angle = (offsetX * offsetX + offsetZ * offsetZ < 1.0
                    ? hashUnit(seed, key, 1) * Math.PI * 2
                    : Math.atan2(offsetZ, offsetX))
                    + (layer + 1) * 0.9 + (hashUnit(seed, key, 2) - 0.5) * 0.6;
            // Pieces are thrown outward from about 0.71 cell widths plus 10 blocks, 12 blocks
            // further per band, with up to 14 blocks of random extra.
            double reach = cellSize * 0.71 + 10.0 + layer * CHUNK * 0.75
                    + hashUnit(seed, key, 3) * 14.0;
            // The 8 subtracted makes the cube's centre, not its corner, land at the reached point;
            // the last draw moves it between -5 and +5 blocks.
            int x = class_3532.method_15357(centerX + Math.cos(angle) * reach - CHUNK * 0.5)
                    + (int) (hashUnit(seed, key, 4) * 11) - 5;
            int z = class_3532.method_15357(centerZ + Math.sin(angle) * reach - CHUNK * 0.5)
                    + (int) (hashUnit(seed, key, 5) * 11) - 5;
            // Cubes hang down from ceilingClearance; the remainder by heightRange keeps each drop
            // within heightRange of the top, and heightRange is at least 1 so the remainder is
            // always defined.
            int y = ceilingClearance - (int) ((layer * CHUNK * 0.8
                    + hashUnit(seed, key, 6) * CHUNK * 2) % heightRange);
            // Entry [1] is the piece's Y inside the turned cell counted from its own bottom, which
            // starts at the placed height; paintCell subtracts that height again to find the
            // piece's band.
            structures.add(new int[]{fx * CHUNK, ceilingY + layer * CHUNK,
                    fz * CHUNK, x, y, z, (int) (hashUnit(seed, key, 7) * 4.0), layer});
        }
        return structures;
    }

    public static double clampScale(double scale) {
        return class_3532.method_15350(scale, 0.5, 2.0);
    }

    /** Tick at which each cell is carved; inner rings come first. */
    public static int[] animatePhase() {
        // Cells are numbered within their ring in row order; rings 0 and 1 add one tick per cell,
        // rings 2 and 3 one per two cells. This gives ring 0 ticks 474 to 477, ring 1 494 to 505,
        // ring 2 514 to 523 and ring 3 534 to 547.
        int[] cellReadyTick = new int[GRID_SIDE * GRID_SIDE];
        int[] ringCount = new int[LAYER_COUNT];
        for (int cellZ = 0; cellZ < GRID_SIDE; cellZ++) {
            for (int cellX = 0; cellX < GRID_SIDE; cellX++) {
                int ring = ringOf(cellX, cellZ);
                int firstPending = ringCount[ring]++;
                cellReadyTick[cellZ * GRID_SIDE + cellX] = PHASE_SIXTH_TICK + ring * CELL_TICKS
                        + (ring < 2 ? firstPending : firstPending / 2);
            }
        }
        return cellReadyTick;
    }

    public static int ringOf(int cellX, int cellZ) {
        // Ring is the Chebyshev distance from the grid centre, rounded down: the central 2 by 2
        // cells are ring 0 (4 cells) and the border is ring 3 (28 cells), with 12 in ring 1 and 20
        // in ring 2.
        double centre = 3.5;
        return (int) Math.floor(Math.max(Math.abs(cellX - centre), Math.abs(cellZ - centre)));
    }

    public static int pickVariant(long seed, int cellX, int cellZ) {
        double r = hashUnit(seed, cellX * 7 + 3, cellZ * 13 + 5);
        // Chances for rotations 0 to 3 are 42%, 20%, 18% and 20%.
        return r < 0.42 ? 0 : r < 0.62 ? 1 : r < 0.8 ? 2 : 3;
    }

    public static int randomSpan(long seed, int cellX, int cellZ) {
        return scaledRandomSpan(seed, cellX, cellZ, 1.0);
    }

    public static int scaledRandomSpan(long seed, int cellX, int cellZ, double scale) {
        // Gives 90 to 249 before scaling, rounded after scaling; for scale 1.5 a draw of 0.5 gives
        // round(170 * 1.5) = 255.
        return (int) Math.round((90 + (int) (hashUnit(seed,
                cellZ * 5 - 1, cellX * 11 + 9) * 160.0)) * scale);
    }

    /** Hashes the seed and two keys to a number in [0, 1). */
    static double hashUnit(long seed, int x, int z) {
        // Java multiplies before it XORs, so each key is spread by its own odd constant before
        // being mixed into the seed.
        long hashed = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        hashed = (hashed ^ (hashed >>> 31)) * 0xBF58476D1CE4E5B9L;
        hashed = hashed ^ (hashed >>> 29);
        // The top 53 bits divided by 2^53 give an even spread over [0, 1), never reaching 1.
        return (hashed >>> 11) / (double) (1L << 53);
    }

    @Override
    protected void onTick(int tick) {
        // Reapplied every 10 ticks for as long as the spell runs.
        if (caster != null && tick % 10 == 0) {
            SpellHelper.applyStunEffects(caster);
        }
        if (tick == PHASE_FIFTH_TICK) launchEntities();

        // Fast builds are queued CARVE_LEAD_TICKS early, so their off-thread work can finish by
        // the ready tick; a ring 0 cell ready at 474 is queued at 444.
        int lead = fastBuild ? CARVE_LEAD_TICKS : 0;
        for (int i = 0; i < cellReadyTick.length; i++) {
            if (!cellQueued[i] && tick >= cellReadyTick[i] - lead) {
                cellQueued[i] = true;
                cellQueue.add(i);
            }
        }
        // Only build once per game tick.
        long worldTime = world.method_8510();
        if (worldTime != lastWorldTime) {
            lastWorldTime = worldTime;
            advanceBuilds(tick);
        }

        for (int i = 0; i < LAYER_COUNT; i++) {
            // Fires 8 ticks into each ring's window (ticks 482, 502, 522 and 542) and hurts
            // entities in that ring and every ring inside it.
            if (tick == PHASE_SIXTH_TICK + i * CELL_TICKS + CELL_TICKS * 2 / 5)
                shoveEntitiesByRing(i);
        }
        if (tick == REFRESH_TICK) {
            LevelLightHack.refreshAt(world, buildStarFrame());
        }
        // The anchor ticket stays until all chunk futures and light refreshes are done, since
        // those chunks must stay loaded while that work is outstanding.
        if (anchorHeld && tick > REFRESH_TICK + 20
                && buildFutures.isEmpty() && lightSet.isEmpty()) {
            releaseAnchor();
        }
    }

    @Override
    protected boolean isFinished() {
        // Waiting for queued cells, pending builds and light work is cut short once age passes
        // FINISH_TICK + TIME_LIMIT_TICKS.
        return super.isFinished()
                && ((cellQueue.isEmpty() && pendingCells.isEmpty()
                && lightSet.isEmpty() && buildFutures.isEmpty())
                || age() > FINISH_TICK + TIME_LIMIT_TICKS);
    }

    private void advanceBuilds(int tick) {
        this.currentTick = tick;
        long tickStart = System.nanoTime();
        tickBuildNanos = 0;

        // Finished futures are dropped first, so chunksReady only sees work still in flight.
        buildFutures.long2ObjectEntrySet().removeIf(e -> e.getValue().isDone());

        if (fastBuild) {
            Iterator<Integer> it = pendingCells.iterator();
            while (it.hasNext()) {
                int i = it.next();
                CellBuild cb = cellBuilds[i];
                // A cell built early stays pending until its ready tick; once that tick has
                // passed, each tick still spent waiting for its own build is counted.
                if (tick < cellReadyTick[i] || !cb.buildFuture().isDone()) {
                    if (tick >= cellReadyTick[i]) waitOwnCount++;
                    continue;
                }
                // Cells left in pendingCells are applied on a later tick.
                if (System.nanoTime() - tickStart > BUILD_NANOS_LIMIT) break;
                it.remove();
                // Cleared before applyCell, so a failed build re-queued as block by block no
                // longer counts in overlapsPendingCell.
                cellBuilds[i] = null;
                applyCell(i, cb);
            }
        }

        long lightStartNanos = System.nanoTime();
        while (!lightQueue.isEmpty()
                && System.nanoTime() - lightStartNanos < LIGHT_BUDGET_NANOS) {
            long lightKey = lightQueue.dequeueLong();
            lightSet.remove(lightKey);
            class_2818 chunk = world.method_14178()
                    .method_21730(class_1923.method_8325(lightKey), class_1923.method_8332(lightKey));
            if (chunk != null) {
                long lightApplyStart = System.nanoTime();
                LevelLightHack.refreshChunk(world, chunk);
                flushNanos += System.nanoTime() - lightApplyStart;
                // Refreshing a chunk is followed by a request on the same chunk whose future goes
                // into buildFutures, so cell tickets and the anchor wait for it too.
                requestChunkLoads(new long[]{lightKey});
            }
        }

        long inlineNanos = 0;
        int storeCount = 0;
        Iterator<Integer> it = cellQueue.iterator();
        // storeCount rises for every cell looked at and falls back for every cell that starts, so
        // at most three cells per tick can be skipped or made to wait.
        while (it.hasNext() && storeCount < MAX_CONCURRENT_CELLS) {
            int i = it.next();
            storeCount++;
            // Fast builds are bounded by wall time this tick, block-by-block ones by their own cost.
            if (fastBuild && !blockwiseCells[i]
                    ? System.nanoTime() - tickStart > BUILD_NANOS_LIMIT
                    : inlineNanos >= BUDGET_NANOS_PER_TICK) continue;
            // Fast carving returns 0 right after handing off, so it never uses up the inline
            // budget; -1 from either path leaves the cell in the queue for the next tick.
            long cost = fastBuild && !blockwiseCells[i] ? carveCellAsync(i) : carveCellBlockwise(i);
            if (cost >= 0) {
                it.remove();
                inlineNanos += cost;
                storeCount--;
            }
        }

        // A cell's tickets outlive its carving until no light refresh or chunk future is left on
        // any chunk it touched.
        for (int i = 0; i < cellTickets.length; i++) {
            if (cellTickets[i] == null || !cellDone[i]) continue;
            if (chunksReady(cellTickets[i])) releaseCellTickets(i);
        }
        // Verification time is taken out of the worst tick.
        worstTickNanos = Math.max(worstTickNanos,
                System.nanoTime() - tickStart - tickBuildNanos);
    }

    /** Returns -1 while the cell has to wait, else the cost it took. */
    private long carveCellBlockwise(int index) {
        long carveStart = System.nanoTime();
        // Index is cellZ * GRID_SIDE + cellX, so index 10 is cell (2, 1).
        int cellX = index % GRID_SIDE, cellZ = index / GRID_SIDE;
        int x0 = originX + cellX * cellSize, z0 = originZ + cellZ * cellSize;
        LongOpenHashSet footprint = new LongOpenHashSet();
        collectChunks(x0, z0, cellSize, footprint);

        // Cell chunks are checked first, because the structure chunks are only known once planCell
        // has looked at the land.
        if (!ensureChunksLoaded(index, footprint)) return -1;

        CellPlan plan = planCell(cellX, cellZ);
        // A cell with one block or less above baseY is left as it is and counted done at no cost.
        if (plan == null) {
            markCellDone(index);
            return 0;
        }

        for (int[] spawn : plan.structures()) collectChunks(spawn[3], spawn[5], CHUNK_WIDTH, footprint);
        if (!ensureChunksLoaded(index, footprint)) return -1;
        // Waits while a pending fast build has any of these chunks in its snapshot, since applying
        // that build later would write its copy back over the chunk.
        if (overlapsPendingCell(footprint)) {
            waitNeighbourCount++;
            return -1;
        }

        // The chunks HelperSink changed are handed to requestChunkLoads so that their tickets wait
        // for those futures.
        requestChunkLoads(buildCellInline(cellX, cellZ, plan));
        markCellDone(index);
        return System.nanoTime() - carveStart;
    }

    private void requestChunkLoads(long[] chunks) {
        class_3227 lighting = world.method_14178().method_17293();
        for (long chunk : chunks) {
            buildFutures.put(chunk, lighting.method_53694(class_1923.method_8325(chunk), class_1923.method_8332(chunk)));
        }
    }

    private void markCellDone(int index) {
        cellDone[index] = true;
        // Lateness is the tick the cell was finished on minus its ready tick, keeping the largest.
        latestLateTicks = Math.max(latestLateTicks, currentTick - cellReadyTick[index]);
        long now = System.nanoTime();
        if (firstCellNanos == 0) firstCellNanos = now;
        lastCellNanos = now;
    }

    private static void collectChunks(int minX, int minZ, int extent, LongOpenHashSet out) {
        // Shifting by 4 rounds toward negative infinity, so minX -32 with extent 32 covers chunk
        // columns -2 and -1.
        for (int chunkX = minX >> 4; chunkX <= (minX + extent - 1) >> 4; chunkX++)
            for (int chunkZ = minZ >> 4; chunkZ <= (minZ + extent - 1) >> 4; chunkZ++)
                out.add(class_1923.method_8331(chunkX, chunkZ));
    }

    private boolean ensureChunksLoaded(int cellIndex, LongOpenHashSet footprint) {
        for (long position : footprint) {
            if (world.method_14178().method_21730(class_1923.method_8325(position), class_1923.method_8332(position))
                    == null) {
                requestChunkTickets(cellIndex, footprint);
                waitLandCount++;
                return false;
            }
        }
        boolean ready = chunksReady(footprint);
        waitLightCount += ready ? 0 : 1;
        return ready;
    }

    private void requestChunkTickets(int cellIndex, LongOpenHashSet footprint) {
        if (cellTickets[cellIndex] == null)
            cellTickets[cellIndex] = new LongOpenHashSet();
        for (long pos : footprint) {
            // The set keeps each chunk from getting a second ticket while the cell keeps retrying.
            if (cellTickets[cellIndex].add(pos))
                world.method_14178().method_17297(TESSERACT_TICKET,
                        new class_1923(pos), 1, new class_1923(pos));
        }
    }

    private boolean overlapsPendingCell(LongOpenHashSet footprint) {
        for (int pendingIndex : pendingCells) {
            LongOpenHashSet pendingChunks = cellBuilds[pendingIndex].chunkSet();
            for (long pos : footprint)
                if (pendingChunks.contains(pos)) return true;
        }
        return false;
    }

    private boolean chunksReady(LongOpenHashSet footprint) {
        for (long pos : footprint) {
            // A chunk is busy while it is waiting for a light refresh or has an unfinished future.
            if (lightSet.contains(pos)) return false;
            CompletableFuture<?> future = buildFutures.get(pos);
            if (future != null && !future.isDone()) return false;
        }
        return true;
    }

    private void releaseCellTickets(int cellIndex) {
        Iterator<Long> iter = cellTickets[cellIndex].iterator();
        while (iter.hasNext()) {
            long pos = iter.next();
            world.method_14178().method_17300(TESSERACT_TICKET,
                    new class_1923(pos), 1, new class_1923(pos));
        }
        // Dropping the set lets a later wait start a fresh one.
        cellTickets[cellIndex] = null;
    }

    /**
     * @param topY       Y at which the turned cell is placed
     * @param topHeight  how much of the turned cell is placed at {@code topY}; the rest goes to the structures
     * @param structures see {@link #scatterStructures}
     */
    private record CellPlan(int height, int rotation, int depth,
                            int topY, int topHeight,
                            List<int[]> structures) {
    }

    private CellPlan planCell(int cellX, int cellZ) {
        int x0 = originX + cellX * cellSize;
        int z0 = originZ + cellZ * cellSize;
        int top = this.baseY;
        // Ground is sampled every step blocks in each direction; a 32-block cell uses step 4,
        // giving 8 by 8 samples.
        int step = Math.max(4, cellSize / 16);
        // When the comp_643 flag of method_8597 is set, ground samples are capped at six below the
        // minimum Y plus comp_653.
        int roofLimit = world.method_8597().comp_643()
                ? world.method_31607() + world.method_8597().comp_653() - 6
                : Integer.MAX_VALUE;
        for (int x = x0; x < x0 + cellSize; x += step) {
            for (int z = z0; z < z0 + cellSize; z += step) {
                int ground = Math.min(world.method_8624(class_2902.class_2903.field_13197, x, z) + 1, roofLimit);
                int ceiling = ceilingMap.get(columnKey(x, z));
                // Structures already hang over this column: look for the land beneath them.
                if (ground > ceiling) {
                    ground = groundBelow(x, z, ceiling);
                }
                top = Math.max(top, ground);
            }
        }
        // Height is the highest sampled ground above baseY, kept below the world's top.
        int height = Math.min(top - this.baseY, world.method_31600() - 1 - this.baseY);
        if (height <= 1) {
            return null;
        }
        int rotation = pickVariant(seed, cellX, cellZ);
        // A three-quarter turn lays the column on its side, keeping only cellSize layers; for a
        // column higher than cellSize + round(16 * radius) (48 for radius 1) a half turn is used
        // instead.
        if (rotation == ROTATION_THREE_QUARTER && height > cellSize + (int) Math.round(16.0 * radius)) {
            rotation = ROTATION_HALF;
        }
        // A three-quarter turn places cellSize layers, because the cell's height becomes its
        // depth.
        int placedDepth = rotation == ROTATION_THREE_QUARTER ? cellSize : height;
        int[] layer = computeLayer(seed, cellX, cellZ, radius, this.baseY, placedDepth, world.method_31600() - 1);
        List<int[]> structures = scatterStructures(seed, cellX, cellZ, cellSize, placedDepth, layer[1],
                x0, z0, this.baseY + depth, world.method_31600() - 1);
        return new CellPlan(height, rotation, placedDepth, layer[0], layer[1], structures);
    }

    private int groundBelow(int x, int z, int fromY) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        // Scans down from just below fromY and stops above baseY; it returns one above the first
        // block method_26215 rejects, or baseY when none is found.
        for (int y = fromY - 1; y > baseY; y--) {
            if (!world.method_8320(pos.method_10103(x, y, z)).method_26215()) {
                return y + 1;
            }
        }
        return baseY;
    }

    private static long columnKey(int x, int z) {
        // X goes in the high 32 bits and Z in the low 32; masking keeps a negative Z from filling
        // the high bits with ones.
        return (long) x << 32 | z & 0xffffffffL;
    }

    /**
     * chunkSet is the full footprint, cell chunks plus structure chunks, checked by
     * overlapsPendingCell; blockMap is the verification copy, or null.
     */
    private record CellBuild(CellPlan plan, int ceilingY,
                             CellCarver carver,
                             CompletableFuture<long[]> buildFuture,
                             LongOpenHashSet chunkSet,
                             Long2ObjectOpenHashMap<class_2680> blockMap) {
    }

    interface BlockLookup {
        class_2680 getState(int x, int y, int z);
    }

    /**
     * Gates like carveCellBlockwise, then snapshots the chunks on this thread and paints into the
     * snapshot on BUILDER_POOL, leaving applyCell to write the result back.
     */
    private long carveCellAsync(int index) {
        int cellX = index % GRID_SIDE, cellZ = index / GRID_SIDE;
        int x0 = originX + cellX * cellSize, z0 = originZ + cellZ * cellSize;

        LongOpenHashSet footprint = new LongOpenHashSet();
        collectChunks(x0, z0, cellSize, footprint);
        if (!ensureChunksLoaded(index, footprint)) return -1L;

        CellPlan plan = planCell(cellX, cellZ);
        if (plan == null) {
            markCellDone(index);
            return 0L;
        }
        for (int[] spawn : plan.structures())
            collectChunks(spawn[3], spawn[5], CHUNK_WIDTH, footprint);
        if (!ensureChunksLoaded(index, footprint)) return -1L;
        if (overlapsPendingCell(footprint)) {
            waitNeighbourCount++;
            return -1L;
        }

        long snapshotStart = System.nanoTime();
        int ceilingY = ceilingFor(baseY, cellX, cellZ, radius, world.method_31607());
        int type = plan.height();

        // Y range to snapshot in each chunk the build touches.
        Long2ObjectOpenHashMap<int[]> chunkRanges = new Long2ObjectOpenHashMap<>();
        // The snapshot has to cover both where blocks are read, up to the top of the source
        // column, and where the turned cell is placed.
        int sourceMaxY = Math.max(baseY + type - 1, plan.topY() + plan.topHeight() - 1);
        LongOpenHashSet cellFootprint = new LongOpenHashSet();
        collectChunks(x0, z0, cellSize, cellFootprint);
        // Cell chunks need everything from the pit floor up to sourceMaxY.
        for (long chunk : cellFootprint) {
            mergeRange(chunkRanges, chunk, ceilingY, sourceMaxY);
        }
        for (int[] spawn : plan.structures()) {
            LongOpenHashSet spawnChunks = new LongOpenHashSet();
            collectChunks(spawn[3], spawn[5], CHUNK_WIDTH, spawnChunks);
            for (long chunk : spawnChunks) {
                // Structure chunks only need the 16 layers their cube takes up.
                mergeRange(chunkRanges, chunk, spawn[4], spawn[4] + CHUNK_WIDTH - 1);
            }
        }

        CellCarver carver = CellCarver.snapshot(world, chunkRanges, x0, z0, cellSize,
                ceilingY + 1, baseY + type - 1);

        Long2ObjectOpenHashMap<class_2680> blockMap = null;
        int ringIndex = ringOf(cellX, cellZ);
        long testStart = System.nanoTime();
        // Once per ring, paint the cell straight from the world too to compare with the build.
        if (VERIFY_MODE && !verifiedRings[ringIndex]) {
            verifiedRings[ringIndex] = true;
            Long2ObjectOpenHashMap<class_2680> plannedBlocks = new Long2ObjectOpenHashMap<>();
            int minY = world.method_31607(), maxY = world.method_31600() - 1;
            paintCell(cellX, cellZ, plan, ceilingY, blockLookup(),
                    (sx, sy, sz, state) -> {
                        if (sy >= minY && sy <= maxY)
                            plannedBlocks.put(class_2338.method_10064(sx, sy, sz), state);
                    }, new long[4]);
            blockMap = plannedBlocks;
        }
        long testCost = System.nanoTime() - testStart;
        verifyNanos += testCost;
        tickBuildNanos += testCost;

        // Tickets are taken on every chunk the build touches, even loaded ones, so none is
        // unloaded while the build runs.
        requestChunkTickets(index, footprint);

        // The carver is both the lookup and the sink for paintCell on a builder thread, so the
        // world itself is only written on the server thread in applyCell.
        CompletableFuture<long[]> buildFuture = CompletableFuture.supplyAsync(() -> {
            long[] stats = new long[5];
            long cpuStart = threadBean.getCurrentThreadCpuTime();
            carver.prepare();
            paintCell(cellX, cellZ, plan, ceilingY, carver, carver, stats);
            // The slot after paintCell's four times holds the builder thread's CPU time.
            stats[4] = threadBean.getCurrentThreadCpuTime() - cpuStart;
            return stats;
        }, BUILDER_POOL);

        cellBuilds[index] = new CellBuild(plan, ceilingY, carver, buildFuture, footprint, blockMap);
        pendingCells.add(index);
        // Verification time is taken out of the snapshot cost, and 0 is returned so the inline
        // budget is not charged.
        snapshotNanos += System.nanoTime() - snapshotStart - testCost;
        return 0L;
    }

    private static void mergeRange(Long2ObjectOpenHashMap<int[]> ranges,
                                   long chunkPos, int minY, int maxY) {
        int[] current = ranges.get(chunkPos);
        // Widens an existing range instead of adding a second one, so a chunk shared by the cell
        // and a structure is snapshotted once over their union.
        if (current == null) ranges.put(chunkPos, new int[]{minY, maxY});
        else {
            current[0] = Math.min(current[0], minY);
            current[1] = Math.max(current[1], maxY);
        }
    }

    private void applyCell(int index, CellBuild cb) {
        int cellX = index % GRID_SIDE, cellZ = index / GRID_SIDE;
        long[] stats;
        try {
            // Only done futures reach here, so join does not block; a failed or cancelled build
            // throws a RuntimeException.
            stats = cb.buildFuture().join();
        } catch (RuntimeException exception) {
            // The carver is released and the cell goes to the front of the queue to be carved
            // block by block on the next tick.
            ShootingStarDemo.LOGGER.error("[carve-timer] Tesseract: cell {} failed to build,"
                    + " carving it block by block", index, exception);
            cb.carver().release(world);
            blockwiseCells[index] = true;
            cellQueue.addFirst(index);
            return;
        }
        // Land edited after the snapshot would be overwritten by the snapshot's copy, so such a
        // cell is carved block by block from the live world instead.
        if (cb.carver().landChanged(world)) {
            ShootingStarDemo.LOGGER.info("[carve-timer] Tesseract: cell {}'s land changed"
                    + " while it was built, carving it block by block", index);
            cb.carver().release(world);
            blockwiseCells[index] = true;
            cellQueue.addFirst(index);
            return;
        }

        long applyStart = System.nanoTime();
        readNanos += stats[0];
        clearNanos += stats[1];
        turnNanos += stats[2];
        frameNanos += stats[3];
        builderCpuNanos += stats[4];

        long testStart = System.nanoTime();
        // Counts positions where the built block is not the same object as the one painted
        // straight from the world.
        if (cb.blockMap() != null) {
            int differs = 0;
            for (Long2ObjectMap.Entry<class_2680> e : cb.blockMap().long2ObjectEntrySet()) {
                long key = e.getLongKey();
                if (cb.carver().blockAt(class_2338.method_10061(key), class_2338.method_10071(key),
                        class_2338.method_10083(key)) != e.getValue()) differs++;
            }
            verifyBlockCount += cb.blockMap().size();
            verifyDiffCount += differs;
            ShootingStarDemo.LOGGER.info("[carve-timer] Tesseract verify: cell {} ({}, {}),"
                    + " {} of {} blocks differ", index, cellX, cellZ, differs, cb.blockMap().size());
        }
        long testCost = System.nanoTime() - testStart;
        verifyNanos += testCost;
        tickBuildNanos += testCost;

        if (cb.carver().outsideCount() > 0) {
            ShootingStarDemo.LOGGER.warn("[carve-timer] Tesseract: cell {} reached {}"
                    + " blocks outside what it took up", index,
                    cb.carver().outsideCount());
        }
        // Every chunk the write-back changed is queued once for a light refresh.
        for (long pos : cb.carver().apply(world))
            if (lightSet.add(pos)) lightQueue.enqueue(pos);

        // Recorded after the write-back, so later cells' planCell reads ground beneath these
        // cubes.
        recordCeiling(cb.plan().structures());

        clearEntitiesAbove(originX + cellX * cellSize, originZ + cellZ * cellSize, cb.ceilingY());
        markCellDone(index);

        long applyCost = System.nanoTime() - applyStart - testCost;
        applyNanos += applyCost;
        worstCellNanos = Math.max(worstCellNanos, applyCost);
    }

    /** Reads blocks from the loaded world, keeping the last chunk it looked at. */
    private BlockLookup blockLookup() {
        // The cached chunk is never null-checked, so every column read must lie in a chunk
        // ensureChunksLoaded has already found loaded.
        return new BlockLookup() {
            private long lastChunkKey = Long.MIN_VALUE;
            private class_2818 chunk;

            @Override
            public class_2680 getState(int sx, int sy, int sz) {
                long chunkKey = class_1923.method_8331(sx >> 4, sz >> 4);
                if (chunkKey != lastChunkKey) {
                    lastChunkKey = chunkKey;
                    chunk = Tesseract.this.world.method_14178().method_21730(sx >> 4, sz >> 4);
                }
                // The section is picked by method_31602 of Y, and the low four bits of each
                // coordinate index inside it.
                return chunk.method_38259(chunk.method_31602(sy))
                        .method_12254(sx & 15, sy & 15, sz & 15);
            }
        };
    }

    interface BlockSink {
        void put(int sx, int sy, int sz, class_2680 state);

        /**
         * Writes field_10124 over minY to maxY inclusive; writes nothing when minY is above maxY.
         */
        default void fillColumn(int sx, int sz, int minY, int maxY) {
            class_2680 air = class_2246.field_10124.method_9564();
            for (int sy = minY; sy <= maxY; sy++) put(sx, sy, sz, air);
        }
    }

    private long[] buildCellInline(int cellX, int cellZ, CellPlan plan) {
        long start = System.nanoTime();
        int ceilingY = ceilingFor(baseY, cellX, cellZ, radius, world.method_31607());
        HelperSink blockSink = new HelperSink(world);
        long[] stats = new long[4];
        paintCell(cellX, cellZ, plan, ceilingY, blockLookup(), blockSink::put, stats);
        // Recorded before flush, so later cells plan against these cubes even though the blocks
        // are only written by flush.
        recordCeiling(plan.structures());
        long drainStart = System.nanoTime();
        long[] footprint = blockSink.flush();
        long drainEnd = System.nanoTime();
        readNanos += stats[0]; clearNanos += stats[1];
        turnNanos += stats[2]; frameNanos += stats[3];
        flushNanos += drainEnd - drainStart;
        worstCellNanos = Math.max(worstCellNanos, drainEnd - start);
        clearEntitiesAbove(originX + cellX * cellSize, originZ + cellZ * cellSize, ceilingY);
        return footprint;
    }

    /**
     * Reads the cell, clears it down to {@code ceilingY}, lays its floor, places the turned
     * contents and the structures, then frames each structure. Times go into {@code stats[0..3]}.
     */
    private void paintCell(int cellX, int cellZ, CellPlan plan, int ceilingY,
                           BlockLookup lookup, BlockSink sink, long[] stats) {
        long snapshotStart = System.nanoTime();
        int x0 = originX + cellX * cellSize;
        int z0 = originZ + cellZ * cellSize;
        int height = plan.height();

        // Palette index per block; 0 means nothing is moved from there.
        char[] local = new char[cellSize * height * cellSize];
        List<class_2680> palette = new ArrayList<>();
        // Slot 0 stays null so that a zero in local means nothing is moved from there.
        palette.add(null);
        Object2IntOpenHashMap<class_2680> paletteIndex = new Object2IntOpenHashMap<>();
        for (int dx = 0; dx < cellSize; dx++)
            for (int dz = 0; dz < cellSize; dz++)
                for (int dy = 0; dy < height; dy++) {
                    class_2680 state = lookup.getState(x0 + dx, baseY + dy, z0 + dz);
                    // States method_26215 accepts, states method_31709 accepts and field_9987 are
                    // never copied.
                    if (state.method_26215() || state.method_31709()
                            || state.method_27852(class_2246.field_9987)) continue;
                    // getInt returns 0 for a state not yet seen, because fastutil maps default to
                    // 0 and slot 0 is reserved.
                    int idx = paletteIndex.getInt(state);
                    if (idx == 0) {
                        idx = palette.size();
                        palette.add(state);
                        paletteIndex.put(state, idx);
                    }
                    local[(dx * height + dy) * cellSize + dz] = (char) idx;
                }
        long snapshotEnd = System.nanoTime();

        // caveFill is four above the world's minimum Y; blocks at or below it are checked one by
        // one so field_9987 stays, and everything above is cleared without looking. For minY -64
        // and a pit floor of -43 the checked range is empty.
        int caveFill = world.method_31607() + 4;
        class_2680 airState = class_2246.field_10124.method_9564();
        for (int dx = 0; dx < cellSize; dx++)
            for (int dz = 0; dz < cellSize; dz++) {
                int x = x0 + dx, z = z0 + dz;
                for (int y = ceilingY + 1; y <= Math.min(caveFill, baseY + height - 1); y++)
                    if (!lookup.getState(x, y, z).method_27852(class_2246.field_9987))
                        sink.put(x, y, z, airState);
                sink.fillColumn(x, z,
                        Math.max(ceilingY + 1, caveFill + 1), baseY + height - 1);

                // The floor block is skipped where field_9987 already sits at ceilingY.
                if (lookup.getState(x, ceilingY, z).method_27852(class_2246.field_9987)) continue;
                boolean boundary = dx == 0 || dz == 0 || dx == cellSize - 1 || dz == cellSize - 1;
                double surfaceRoll = hashUnit(seed, x, z);
                // Edge columns get paletteAt's diagonal bands across the whole grid, so each
                // cell's rim carries on the gradient; inside columns are a 40, 30, 20 and 10
                // percent draw from four blocks.
                sink.put(x, ceilingY, z, boundary
                        ? paletteAt(cellX * cellSize + dx, cellZ * cellSize + dz, span)
                        : surfaceRoll < 0.40 ? class_2246.field_29032.method_9564()
                        : surfaceRoll < 0.70 ? class_2246.field_27114.method_9564()
                        : surfaceRoll < 0.90 ? class_2246.field_27165.method_9564()
                        : class_2246.field_27115.method_9564());
            }
        long frameTimeNanos = System.nanoTime();

        int rotation = plan.rotation();
        int topY = plan.topY();
        int topHeight = plan.topHeight();
        class_2680[] variants = new class_2680[palette.size()];
        // States are made movable, then turned to match the cell's rotation; slot 0 stays null and
        // is never read.
        for (int i = 1; i < variants.length; i++) {
            class_2680 base = normalizeState(palette.get(i));
            variants[i] = switch (rotation) {
                case ROTATION_QUARTER -> base.method_26186(class_2470.field_11463);
                case ROTATION_HALF -> rotateState(base);
                case ROTATION_THREE_QUARTER -> mirrorState(base);
                default -> base;
            };
        }
        Map<Long, int[]> structByChunk = new HashMap<>();
        List<int[]> structures = plan.structures();
        for (int[] st : structures)
            structByChunk.put(cellKey(st[0], st[1] - topHeight, st[2]), st);
        // Palettes turned for each structure rotation, made when first needed.
        class_2680[][] tinted = new class_2680[LAYER_COUNT][];
        // A three-quarter turn keeps at most cellSize layers; verticalOffset centres shorter
        // columns in the cell, so height 20 with cellSize 32 uses Z 6 to 25.
        int sourceBands = Math.min(height, cellSize);
        int verticalOffset = rotation == ROTATION_THREE_QUARTER
                ? (cellSize - sourceBands) / 2 : 0;

        for (int dx = 0; dx < cellSize; dx++)
            for (int dy = 0; dy < height; dy++)
                for (int dz = 0; dz < cellSize; dz++) {
                    char paletteIdx = local[(dx * height + dy) * cellSize + dz];
                    if (paletteIdx == 0) continue;
                    // For a three-quarter turn the bottom layers beyond cellSize are dropped: with
                    // height 40 and cellSize 32, dy 0 to 7 are skipped and the rest fill Z 31 to
                    // 0.
                    if (rotation == ROTATION_THREE_QUARTER && dy < height - sourceBands) continue;
                    int localX, localY, localZ;
                    switch (rotation) {
                        // A horizontal quarter turn: (dx, dz) goes to (cellSize - 1 - dz, dx).
                        case ROTATION_QUARTER -> {
                            localX = cellSize - 1 - dz;
                            localY = dy;
                            localZ = dx;
                        }
                        // Upside down and flipped along Z, matching rotateState's change of each
                        // block.
                        case ROTATION_HALF -> {
                            localX = dx;
                            localY = height - 1 - dy;
                            localZ = cellSize - 1 - dz;
                        }
                        // Tipped on its side: source Y becomes Z and source Z becomes Y, matching
                        // mirrorState.
                        case ROTATION_THREE_QUARTER -> {
                            localX = dx;
                            localY = dz;
                            localZ = height - 1 - dy + verticalOffset;
                        }
                        default -> {
                            localX = dx;
                            localY = dy;
                            localZ = dz;
                        }
                    }

                    // Layers below topHeight go into the stack at topY; layers above fall into
                    // their 16-block piece or are dropped.
                    if (localY < topHeight) {
                        sink.put(x0 + localX, topY + localY,
                                z0 + localZ, variants[paletteIdx]);
                        continue;
                    }

                    // Above the placed part, blocks only survive inside a structure.
                    int[] st = structByChunk.get(cellKey(localX, localY - topHeight, localZ));
                    if (st == null) continue;
                    // Each offset is 0 to 15 inside the piece's cube, and edge 15 mirrors it along
                    // the axes the structure's own rotation flips.
                    int structDx = localX - st[0], structDy = localY - st[1], structDz = localZ - st[2];
                    int edge = 15;
                    class_2680[] tintPalette = tinted[st[6]];
                    // Each palette is built the first time a structure with that rotation needs
                    // it, turning the already turned states a second time.
                    if (tintPalette == null) tintPalette = tinted[st[6]] = rotatePalette(variants, st[6]);
                    switch (st[6]) {
                        case ROTATION_QUARTER -> sink.put(st[3] + edge - structDz,
                                st[4] + structDy, st[5] + structDx, tintPalette[paletteIdx]);
                        case ROTATION_HALF -> sink.put(st[3] + structDx,
                                st[4] + edge - structDy, st[5] + edge - structDz, tintPalette[paletteIdx]);
                        case ROTATION_THREE_QUARTER -> sink.put(st[3] + structDx,
                                st[4] + structDz, st[5] + edge - structDy, tintPalette[paletteIdx]);
                        default -> sink.put(st[3] + structDx,
                                st[4] + structDy, st[5] + structDz, tintPalette[paletteIdx]);
                    }
                }
        long shapeEnd = System.nanoTime();

        // Frame the twelve edges of each structure's cube.
        for (int[] st : structures) {
            class_2680 leaf = StarBlocks.HueBlock.stateFor(
                    Math.floorMod(st[7] + cellX + cellZ, PALETTE_SIZE));
            for (int i = 0; i < CHUNK_WIDTH; i++)
                for (int dir = 0; dir < 4; dir++) {
                    // Each of the four (fu, fv) pairs in {0, 15} squared picks one edge along each
                    // axis, drawing all twelve edges; corners are written more than once. The
                    // frame is drawn after the contents, so it replaces whatever was there.
                    int fu = (dir & 1) == 0 ? 0 : 15, fv = (dir & 2) == 0 ? 0 : 15;
                    sink.put(st[3] + i, st[4] + fu, st[5] + fv, leaf);
                    sink.put(st[3] + fu, st[4] + i, st[5] + fv, leaf);
                    sink.put(st[3] + fu, st[4] + fv, st[5] + i, leaf);
                }
        }
        long frame = System.nanoTime();
        // stats slots 0 to 3 hold read, clear, turn and frame times, added rather than set so
        // callers can sum several cells.
        stats[0] += snapshotEnd - snapshotStart;
        stats[1] += frameTimeNanos - snapshotEnd;
        stats[2] += shapeEnd - frameTimeNanos;
        stats[3] += frame - shapeEnd;
    }

    private static class_2680[] rotatePalette(class_2680[] variants, int rotation) {
        class_2680[] tinted = new class_2680[variants.length];
        // Slot 0 is left null, as it marks an empty block.
        for (int i = 1; i < tinted.length; i++) {
            class_2680 base = variants[i];
            tinted[i] = switch (rotation) {
                case ROTATION_QUARTER -> base.method_26186(class_2470.field_11463);
                case ROTATION_HALF -> rotateState(base);
                case ROTATION_THREE_QUARTER -> mirrorState(base);
                default -> base;
            };
        }
        return tinted;
    }

    private void recordCeiling(List<int[]> structures) {
        totalStructures += structures.size();
        for (int[] st : structures)
            for (int cx = st[3]; cx < st[3] + CHUNK_WIDTH; cx++)
                for (int cz = st[5]; cz < st[5] + CHUNK_WIDTH; cz++) {
                    long key = columnKey(cx, cz);
                    // Keeps the lowest cube bottom over each of the 16 by 16 columns; the default
                    // Integer.MAX_VALUE makes the first cube over a column set it.
                    ceilingMap.put(key, Math.min(ceilingMap.get(key), st[4]));
                }
    }

    private void clearEntitiesAbove(int x0, int z0, int cellCeilingY) {
        for (class_1297 entity : world.method_8333((class_1297) null,
                new class_238(x0, cellCeilingY - 4, z0, x0 + cellSize, world.method_31600() - 1, z0 + cellSize),
                e -> !(e instanceof class_1309))) {
            if (!StarLauncher.isSafeTarget(entity, caster)) continue;
            StarLauncher.hurtEntity(world, entity, caster, HelperSink.damageKind());
        }
    }

    private static long cellKey(int x, int y, int z) {
        // Divides each coordinate by 16 and packs the three quotients in base 65536; callers only
        // pass coordinates of zero or more, so the division rounds down.
        return ((x / CHUNK_WIDTH * 65536L + y / CHUNK_WIDTH)
                * 65536L + z / CHUNK_WIDTH);
    }

    static class_2680 surfaceStateAt(int worldX, int worldZ) {
        return paletteAt(worldX, worldZ, SPHERE_DIAMETER);
    }

    static class_2680 paletteAt(int x, int z, int span) {
        // Splits x + z over twice the span into PALETTE_SIZE bands, capped at the last; for span
        // 256 and x + z = 300: 2100 / 512 = 4.
        int phase = Math.min((x + z) * PALETTE_SIZE / (2 * span), PALETTE_SIZE - 1);
        return StarBlocks.HueBlock.stateFor(phase);
    }

    /** Swaps blocks that would not survive being moved for ones that do. */
    public static class_2680 normalizeState(class_2680 state) {
        // A state holding a fluid keeps its block only if it has property field_12508, which is
        // then set to false; otherwise it becomes field_10092 or field_10225 by the fluid tag
        // test.
        if (!state.method_26227().method_15769()) {
            if (!state.method_28498(class_2741.field_12508))
                return state.method_26227().method_15767(class_3486.field_15518)
                        ? class_2246.field_10092.method_9564()
                        : class_2246.field_10225.method_9564();
            state = state.method_11657(class_2741.field_12508, false);
        }
        class_2248 block = state.method_26204();
        if (block == class_2246.field_10102) return class_2246.field_9979.method_9564();
        if (block == class_2246.field_10534) return class_2246.field_10344.method_9564();
        if (block == class_2246.field_10255) return class_2246.field_10115.method_9564();
        if (block == class_2246.field_28048) return class_2246.field_28049.method_9564();
        if (block instanceof class_2292) {
            // The registry id has "_concrete_powder" changed to "_concrete" in the same namespace;
            // when no block has that id, field_27165 is used.
            class_2960 powderId = class_7923.field_41175.method_10221(block);
            class_2960 concreteId = class_2960.method_60655(
                    powderId.method_12836(),
                    powderId.method_12832().replace("_concrete_powder", "_concrete"));
            return class_7923.field_41175
                    .method_17966(concreteId)
                    .map(class_2248::method_9564)
                    .orElse(class_2246.field_27165.method_9564());
        }
        if (state.method_26164(class_3481.field_15486)) return class_2246.field_10085.method_9564();
        // Every class_2346 block except field_10081 becomes field_27165.
        if (block instanceof class_2346 && block != class_2246.field_10081)
            return class_2246.field_27165.method_9564();

        return state;
    }

    /** Mirrors the state and turns it upside down. */
    public static class_2680 rotateState(class_2680 state) {
        // Mirrored with field_11300, then field_12518 and the field_12679 and field_12681 values
        // of field_12485 are swapped, and a field_12525 facing on axis field_11052 is reversed;
        // other values are kept.
        class_2680 rotated = state.method_26185(class_2415.field_11300);
        if (rotated.method_28498(class_2741.field_12518))
            rotated = rotated.method_11657(class_2741.field_12518,
                    rotated.method_11654(class_2741.field_12518) == class_2760.field_12619
                            ? class_2760.field_12617
                            : class_2760.field_12619);
        if (rotated.method_28498(class_2741.field_12485)) {
            class_2771 type = rotated.method_11654(class_2741.field_12485);
            rotated = rotated.method_11657(class_2741.field_12485,
                    type == class_2771.field_12679
                            ? class_2771.field_12681
                            : type == class_2771.field_12681
                            ? class_2771.field_12679 : type);
        }
        if (rotated.method_28498(class_2741.field_12525)) {
            class_2350 facing = rotated.method_11654(class_2741.field_12525);
            if (facing.method_10166() == class_2350.class_2351.field_11052)
                rotated = rotated.method_11657(class_2741.field_12525, facing.method_10153());
        }
        return rotated;
    }

    /** Tips the state over so that vertical and one horizontal axis trade places. */
    private static class_2680 mirrorState(class_2680 state) {
        class_2680 mirrored = state;
        // An axis property trades field_11052 and field_11051 and leaves the third axis alone.
        if (mirrored.method_28498(class_2741.field_12496)) {
            class_2350.class_2351 axis = mirrored.method_11654(class_2741.field_12496);
            mirrored = mirrored.method_11657(class_2741.field_12496,
                    axis == class_2350.class_2351.field_11052 ? class_2350.class_2351.field_11051
                    : axis == class_2350.class_2351.field_11051 ? class_2350.class_2351.field_11052 : axis);
        }
        if (mirrored.method_28498(class_2741.field_12525)) {
            class_2350 facing = mirrored.method_11654(class_2741.field_12525);
            // Four facings move round a cycle (field_11036 to field_11043 to field_11033 to
            // field_11035 and back), matching a tip over one axis; the other two facings stay.
            class_2350 swapped = switch (facing) {
                case field_11036 -> class_2350.field_11043;
                case field_11033 -> class_2350.field_11035;
                case field_11035 -> class_2350.field_11036;
                case field_11043 -> class_2350.field_11033;
                default -> facing;
            };
            mirrored = mirrored.method_11657(class_2741.field_12525, swapped);
        }
        return mirrored;
    }

    private void launchEntities() {
        for (class_1297 prey : world.method_8333((class_1297) null, cellBox(),
                e -> e instanceof class_1309 && SpellHelper.isValidTarget(e, caster))) {
            // The upward push is 1.6 to 2.8, multiplied by sqrt(radius) when radius is above 1;
            // for radius 4 it is 3.2 to 5.6.
            double lift = (1.6 + hashUnit(seed, prey.method_5628(), 3) * 1.2)
                    * Math.max(1.0, Math.sqrt(radius));

            prey.method_18799(prey.method_18798().method_1031(0.0, lift, 0.0));
            // field_6037 is set after the velocity change.
            prey.field_6037 = true;
        }
    }

    private void shoveEntitiesByRing(int maxRing) {
        for (class_1297 entity : world.method_8335((class_1297) null, cellBox())) {
            // Cell coordinates come from position relative to the grid origin; entities beyond the
            // grid edges are skipped.
            int cellX = class_3532.method_15357((entity.method_23317() - originX) / (double) cellSize);
            int cellZ = class_3532.method_15357((entity.method_23321() - originZ) / (double) cellSize);
            if (cellX < 0 || cellZ < 0 || cellX >= GRID_SIDE || cellZ >= GRID_SIDE) continue;
            if (ringOf(cellX, cellZ) > maxRing) continue;
            if (!StarLauncher.isSafeTarget(entity, caster)) continue;
            StarLauncher.hurtEntity(world, entity, caster, HelperSink.damageKind());
        }
    }

    private class_238 cellBox() {
        // Covers the whole grid horizontally, from 16 below the world's minimum Y to 64 above its
        // top.
        return new class_238(originX, world.method_31607() - 16,
                originZ, originX + span, world.method_31600() - 1 + 64, originZ + span);
    }

    /** Blocks of two nested cubes joined at their corners, hung above the grid. */
    private Map<class_2338, class_2680> buildStarFrame() {
        Map<class_2338, class_2680> edges = new HashMap<>();
        int centreX = originX + span / 2, centreZ = originZ + span / 2;
        // Hangs 150 blocks above the deepest lift, but at least 30 below the world's top.
        int centreY = Math.min(baseY + depth + 150,
                world.method_31600() - 1 - 30);
        // Half-widths come from radius through clampScale; radius 1 gives an outer cube of 13 and
        // an inner one of 6.
        int outer = (int) Math.round(13 * clampScale(radius));
        int inner = (int) Math.round(6 * clampScale(radius));

        List<int[]> outerCorners = new ArrayList<>();
        List<int[]> innerCorners = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose the X, Y and Z sign of corner i.
            int sx = (i & 1) == 0 ? -1 : 1;
            int sy = (i & 2) == 0 ? -1 : 1;
            int sz = (i & 4) == 0 ? -1 : 1;
            outerCorners.add(new int[]{centreX + sx * outer, centreY + sy * outer, centreZ + sz * outer});
            innerCorners.add(new int[]{centreX + sx * inner, centreY + sy * inner, centreZ + sz * inner});
        }

        for (int i = 0; i < 8; i++) {
            for (int j = i + 1; j < 8; j++) {
                // Corners differing in exactly one bit share an edge, giving 12 edges per cube;
                // the 8 corner struts bring the total to 32.
                if (Integer.bitCount(i ^ j) == 1) {
                    drawEdge(edges, outerCorners.get(i), outerCorners.get(j), centreY, outer);
                    // Inner edges are coloured on the outer cube's scale, so a colour matches the
                    // same height on both cubes.
                    drawEdge(edges, innerCorners.get(i), innerCorners.get(j), centreY, outer);
                }
            }
            drawEdge(edges, outerCorners.get(i), innerCorners.get(i), centreY, outer);
        }
        return edges;
    }

    private static void drawEdge(Map<class_2338, class_2680> into,
                                 int[] from, int[] to, int centreY, int shellOuter) {
        // One point per block along the longest axis keeps the line free of gaps.
        int steps = Math.max(Math.max(
                Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1])), Math.abs(to[2] - from[2]));
        for (int s = 0; s <= steps; s++) {
            double t = steps == 0 ? 0 : s / (double) steps;
            int y = (int) Math.round(class_3532.method_16436(t, from[1], to[1]));
            into.put(new class_2338(
                    (int) Math.round(class_3532.method_16436(t, from[0], to[0])), y,
                    (int) Math.round(class_3532.method_16436(t, from[2], to[2]))),
                    StarBlocks.HueBlock.stateFor(
                            class_3532.method_15340((y - centreY + shellOuter) * PALETTE_SIZE / (2 * shellOuter + 1), 0, PALETTE_SIZE - 1)));
        }
    }

    private void releaseAnchor() {
        // Called from onTick and onStop, so the ticket is removed at most once.
        if (!anchorHeld) return;
        anchorHeld = false;
        world.method_14178().method_17300(TESSERACT_TICKET, ANCHOR_CHUNK,
                ticketRadius, ANCHOR_CHUNK);
    }

    @Override
    protected void onStop() {
        // do and break pick one of two summary lines without a second flag test.
        do {
            if (fastBuild) {
                ShootingStarDemo.LOGGER.info("""
                                [carve-timer] Tesseract (fast, {} builders): server thread\
                                 snapshot {} ms, apply {} ms (relight {} ms), worst cell {} ms,\
                                 worst tick {} ms; builders read {} ms, clear {} ms, turn {} ms,\
                                 frame {} ms (wall, {} ms CPU); first to last cell {} ms{}""",
                        BUILDER_THREADS, snapshotNanos / 1_000_000,
                        applyNanos / 1_000_000, flushNanos / 1_000_000, worstCellNanos / 1_000_000,
                        worstTickNanos / 1_000_000, readNanos / 1_000_000, clearNanos / 1_000_000,
                        turnNanos / 1_000_000, frameNanos / 1_000_000, builderCpuNanos / 1_000_000,
                        (lastCellNanos - firstCellNanos) / 1_000_000,
                        verifyBlockCount > 0
                                ? ", verify " + verifyDiffCount + " of " + verifyBlockCount
                                + " blocks differ (" + verifyNanos / 1_000_000 + " ms, left out)" : "");
                break;
            }
            ShootingStarDemo.LOGGER.info("""
                            [carve-timer] Tesseract (block by block): read {} ms, clear {} ms,\
                             turn {} ms, frame {} ms, flush {} ms, worst cell {} ms, worst tick\
                             {} ms, first to last cell {} ms""",
                    readNanos / 1_000_000, clearNanos / 1_000_000, turnNanos / 1_000_000,
                    frameNanos / 1_000_000, flushNanos / 1_000_000, worstCellNanos / 1_000_000,
                    worstTickNanos / 1_000_000,
                    (lastCellNanos - firstCellNanos) / 1_000_000);
        } while (false);
        ShootingStarDemo.LOGGER.info("""
                        [carve-timer] Tesseract waits (cell-ticks): land loading {}, light {},\
                         a neighbour building {}, own build {}; latest cell {} ticks late""",
                waitLandCount, waitLightCount, waitNeighbourCount, waitOwnCount, latestLateTicks);
        // Light work left over is finished here without the per-tick time limit.
        while (!lightQueue.isEmpty()) {
            long pos = lightQueue.dequeueLong();
            class_2818 chunk = world.method_14178()
                    .method_21730(class_1923.method_8325(pos), class_1923.method_8332(pos));
            if (chunk != null) LevelLightHack.refreshChunk(world, chunk);
        }
        lightSet.clear();
        // Pending builds are cancelled without interrupting their threads and their carvers
        // released, so unapplied snapshots are never written.
        for (int index : pendingCells) {
            cellBuilds[index].buildFuture().cancel(false);
            cellBuilds[index].carver().release(world);
            cellBuilds[index] = null;
        }
        pendingCells.clear();
        cellQueue.clear();
        for (int i = 0; i < cellTickets.length; i++) {
            if (cellTickets[i] != null) releaseCellTickets(i);
        }
        releaseAnchor();
    }
}
