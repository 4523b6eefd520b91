package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.registry.ConnectorBlock;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2672;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3227;
import net.minecraft.class_3532;
import net.minecraft.class_4076;

/**
 * Carves a crater column by column, outward from its center. Each column is
 * cleared to air from its floor up to the top of the terrain and its floor
 * block is replaced. Writes go straight into the chunk sections; the chunks
 * are requested from the listener before they are touched and released once
 * all their columns are done.
 */
public final class StarCarver {

    /** Carved floor Y of a column; {@link Integer#MIN_VALUE} leaves the column. */
    public interface HeightFn {
        int floorAt(int x, int z);
    }

    /** Replacement for the floor block of a column; {@code null} keeps it. */
    public interface BlockFn {
        class_2680 replace(int x, int y, int z, class_2680 old);
    }

    /** Floors of whole chunks at once: heights[ci * 256 + lx * 16 + lz]; false falls back to the HeightFn. */
    public interface BatchHeights {
        boolean fill(int[] chunkXZPairs, int count, int[] heights);
    }

    public interface ChunkListener {
        void onChunkRequested(class_1923 pos);
        void onChunkReleased(class_1923 pos);
    }

    /** Debug checks, from {@code -Dshooting_star_demo.carve.verify} or {@code -Dshooting_star_demo.tess.verify}. */
    public static final boolean VERIFY = Boolean.getBoolean("shooting_star_demo.carve.verify")
            || Boolean.getBoolean("shooting_star_demo.tess.verify");

    private static final class_2680 AIR = class_2246.field_10124.method_9564();
    /** Chunks' worth of columns per drain unless told otherwise. */
    private static final int DEFAULT_BATCH_SIZE = 32;

    /** Carvers whose spell ended before they were done. */
    private static final List<StarCarver> adopted = new ArrayList<>();

    private final class_3218 world;
    private final class_243 center;
    private final double radius;
    private final HeightFn heights;
    private final BlockFn blocks;
    /** A block that must stay, or null. */
    private final class_2338 kept;

    private ChunkListener listener;
    private BatchHeights batchFloors;
    private int batchSize = DEFAULT_BATCH_SIZE;
    private boolean keepCover;
    private String name = "Star carver";

    /** Radius carved so far; every column at or within it is done. */
    private double carved = -1;
    private final LongOpenHashSet held = new LongOpenHashSet();
    private final Long2ObjectOpenHashMap<int[]> floors = new Long2ObjectOpenHashMap<>();

    private int columns;
    private long nanos;
    private int checks;
    private int mismatches;

    /** The Shooting Star's crater: a bowl of radius {@code power} under the target; {@code strandedPos} is kept. */
    public StarCarver(class_3218 world, class_243 center, double power, class_2338 strandedPos) {
        this(world, center, power, (x, z) -> {
            double d2 = class_3532.method_33723(x + 0.5 - center.field_1352)
                    + class_3532.method_33723(z + 0.5 - center.field_1350);
            if (d2 > power * power) return Integer.MIN_VALUE;
            return Math.max(class_3532.method_15357(center.field_1351 - Math.sqrt(power * power - d2)),
                    world.method_31607());
        }, (x, y, z, old) -> null, strandedPos);
        name = "Shooting Star crater";
    }

    private StarCarver(class_3218 world, class_243 center, double radius, HeightFn heights, BlockFn blocks,
                       class_2338 kept) {
        this.world = world;
        this.center = center;
        this.radius = radius;
        this.heights = heights;
        this.blocks = blocks;
        this.kept = kept;
    }

    /** A carver of every column within {@code radius} of {@code center}; {@code kept} is a block to leave, or null. */
    public static StarCarver create(class_3218 world, class_243 center, double radius, HeightFn heights,
                                    BlockFn blocks, class_2338 kept) {
        return new StarCarver(world, center, radius, heights, blocks, kept);
    }

    public StarCarver withListener(ChunkListener listener) {
        this.listener = listener;
        return this;
    }

    /** Chunk columns (16 x 16 blocks) of area carved per drain. */
    public StarCarver withBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    /** Leaves the star blocks (core shards and trace lines) standing in the cleared columns. */
    public StarCarver keepCover() {
        this.keepCover = true;
        return this;
    }

    /** Label for the log. */
    public StarCarver setName(String name) {
        this.name = name;
        return this;
    }

    public StarCarver setBatchFloors(BatchHeights batchFloors) {
        this.batchFloors = batchFloors;
        return this;
    }

    public boolean isFinished() {
        return carved >= radius;
    }

    /** Carves the next ring, of batchSize chunks' worth of columns. */
    public void drain() {
        double r = Math.max(carved, 0);
        carveWithin(Math.sqrt(r * r + batchSize * 256 / Math.PI));
    }

    /** Requests the chunks of the columns out to {@code r} ahead of carving them. */
    public void prefetch(double r) {
        request(Math.min(r, radius));
    }

    /** Carves every column out to {@code r} from the center. */
    public void carveWithin(double r) {
        r = Math.min(r, radius);
        if (r <= carved) return;
        long start = System.nanoTime();
        LongArrayList touched = request(r);
        if (batchFloors != null) fillFloors(touched);

        ChunkWriteBuffer buffer = new ChunkWriteBuffer(world);
        double cx = center.field_1352, cz = center.field_1350;
        for (int z = (int) Math.ceil(cz - r - 0.5); z <= (int) Math.floor(cz + r - 0.5); z++) {
            double dz = z + 0.5 - cz;
            double w = Math.sqrt(Math.max(0, r * r - dz * dz));
            int x1 = (int) Math.floor(cx - 0.5 + w);
            // The run already carved out to the previous radius is skipped.
            int innerFrom = x1 + 1, innerTo = x1;
            if (carved >= 0 && carved * carved >= dz * dz) {
                double wi = Math.sqrt(carved * carved - dz * dz);
                innerFrom = (int) Math.ceil(cx - 0.5 - wi);
                innerTo = (int) Math.floor(cx - 0.5 + wi);
            }
            for (int x = (int) Math.ceil(cx - 0.5 - w); x <= x1; x++) {
                if (x >= innerFrom && x <= innerTo) {
                    x = innerTo;
                    continue;
                }
                carveColumn(buffer, x, z);
            }
        }
        buffer.flushChanged();
        carved = r;
        release();

        nanos += System.nanoTime() - start;
        if (isFinished()) {
            ShootingStarDemo.LOGGER.info("[carve-timer] {}: {} columns in {} ms{}", name, columns, nanos / 1_000_000,
                    VERIFY ? ", surface check: " + mismatches + " of " + checks + " differ" : "");
        }
    }

    public void recordSurfaceCheck(boolean differs) {
        checks++;
        if (differs) mismatches++;
    }

    private void carveColumn(ChunkWriteBuffer buffer, int x, int z) {
        int[] batch = floors.get(class_1923.method_8331(x >> 4, z >> 4));
        int floor = batch != null ? batch[(x & 15) * 16 + (z & 15)] : heights.floorAt(x, z);
        if (floor == Integer.MIN_VALUE) return;
        columns++;

        int top = terrainTop(x, z);
        for (int y = top; y > floor; y--) {
            if (isKept(x, y, z) || keepCover && isCover(buffer.getBlockState(x, y, z))) continue;
            buffer.setBlockState(x, y, z, AIR);
        }
        if (floor > top || isKept(x, floor, z)) return;
        class_2680 lining = blocks.replace(x, floor, z, buffer.getBlockState(x, floor, z));
        if (lining != null) buffer.setBlockState(x, floor, z, lining);
    }

    /** Top of the highest section of the column's chunk that holds anything. */
    private int terrainTop(int x, int z) {
        class_2826[] sections = world.method_8497(x >> 4, z >> 4).method_12006();
        for (int s = sections.length - 1; s >= 0; s--) {
            if (!sections[s].method_38292()) return (world.method_31604(s) << 4) + 15;
        }
        return world.method_31607() - 1;
    }

    private boolean isKept(int x, int y, int z) {
        return kept != null && x == kept.method_10263() && y == kept.method_10264() && z == kept.method_10260();
    }

    private static boolean isCover(class_2680 state) {
        return state.method_27852(ModBlocks.STAR_CORE_BLOCK) || state.method_27852(ModBlocks.STAR_TRACE_BLOCK);
    }

    /** Requests every chunk with columns out to {@code r} that are not carved yet; returns them. */
    private LongArrayList request(double r) {
        LongArrayList touched = new LongArrayList();
        int fromX = class_3532.method_15357(center.field_1352 - r) >> 4, toX = class_3532.method_15357(center.field_1352 + r) >> 4;
        int fromZ = class_3532.method_15357(center.field_1350 - r) >> 4, toZ = class_3532.method_15357(center.field_1350 + r) >> 4;
        for (int cx = fromX; cx <= toX; cx++) {
            for (int cz = fromZ; cz <= toZ; cz++) {
                long key = class_1923.method_8331(cx, cz);
                if (nearest(key) > r || doneAt(key) <= carved) continue;
                touched.add(key);
                if (held.add(key) && listener != null) listener.onChunkRequested(new class_1923(key));
            }
        }
        return touched;
    }

    /** Releases the chunks whose columns are all carved. */
    private void release() {
        LongIterator it = held.iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            if (doneAt(key) > carved) continue;
            it.remove();
            floors.remove(key);
            if (listener != null) listener.onChunkReleased(new class_1923(key));
        }
    }

    private void fillFloors(LongArrayList touched) {
        int[] pairs = new int[touched.size() * 2];
        int count = 0;
        for (int i = 0; i < touched.size(); i++) {
            long key = touched.getLong(i);
            if (floors.containsKey(key)) continue;
            pairs[count * 2] = class_1923.method_8325(key);
            pairs[count * 2 + 1] = class_1923.method_8332(key);
            count++;
        }
        if (count == 0) return;
        int[] result = new int[count * 256];
        if (!batchFloors.fill(pairs, count, result)) return;
        for (int ci = 0; ci < count; ci++) {
            floors.put(class_1923.method_8331(pairs[ci * 2], pairs[ci * 2 + 1]),
                    Arrays.copyOfRange(result, ci * 256, ci * 256 + 256));
        }
    }

    /** Distance from the center to the chunk's nearest column. */
    private double nearest(long key) {
        double x0 = (class_1923.method_8325(key) << 4) + 0.5, z0 = (class_1923.method_8332(key) << 4) + 0.5;
        return Math.hypot(class_3532.method_15350(center.field_1352, x0, x0 + 15) - center.field_1352,
                class_3532.method_15350(center.field_1350, z0, z0 + 15) - center.field_1350);
    }

    /** Carved radius at which all of the chunk's columns are done. */
    private double doneAt(long key) {
        double x0 = (class_1923.method_8325(key) << 4) + 0.5, z0 = (class_1923.method_8332(key) << 4) + 0.5;
        double dx = Math.max(Math.abs(x0 - center.field_1352), Math.abs(x0 + 15 - center.field_1352));
        double dz = Math.max(Math.abs(z0 - center.field_1350), Math.abs(z0 + 15 - center.field_1350));
        return Math.min(Math.hypot(dx, dz), radius);
    }

    private void releaseAll() {
        LongIterator it = held.iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            if (listener != null) listener.onChunkReleased(new class_1923(key));
        }
        held.clear();
        floors.clear();
    }

    // ---- registry of carvers that outlive their spell ----

    /** Adopts an unfinished carver so it keeps draining after its spell ended. */
    public static void register(StarCarver carver) {
        if (carver != null && !carver.isFinished()) adopted.add(carver);
    }

    /** Each server tick: drains every adopted carver one batch and drops the finished ones. */
    public static void pruneFinished() {
        Iterator<StarCarver> it = adopted.iterator();
        while (it.hasNext()) {
            StarCarver carver = it.next();
            carver.drain();
            if (carver.isFinished()) it.remove();
        }
    }

    /** Server stop: drains every adopted carver to its end and releases the chunks it holds. */
    public static void flushAll() {
        for (StarCarver carver : adopted) {
            while (!carver.isFinished()) carver.drain();
            carver.releaseAll();
        }
        adopted.clear();
    }

    // ---- direct writes ----

    /** Places a block map straight into the chunk sections, each connector block joined to its own kind beside it. */
    public static void writeBlocks(class_3218 world, Map<class_2338, class_2680> blocks) {
        ChunkWriteBuffer buffer = new ChunkWriteBuffer(world);
        for (Map.Entry<class_2338, class_2680> e : blocks.entrySet()) {
            class_2338 pos = e.getKey();
            buffer.setBlockState(pos.method_10263(), pos.method_10264(), pos.method_10260(), ConnectorBlock.updateConnections(
                    e.getValue(), pos, p -> blocks.containsKey(p) ? blocks.get(p) : world.method_8320(p)));
        }
        buffer.flushChanged();
    }

    /**
     * Brings a chunk up to date after direct section writes: its heightmaps,
     * and each section's empty flag in the light engine; then resends it to the players tracking it.
     */
    public static void relight(class_3218 world, class_2818 chunk) {
        class_2902.method_16684(chunk, EnumSet.allOf(class_2902.class_2903.class));
        class_3227 light = world.method_14178().method_17293();
        class_2826[] sections = chunk.method_12006();
        for (int s = 0; s < sections.length; s++) {
            light.method_15551(class_4076.method_18681(chunk.method_12004(), world.method_31604(s)),
                    sections[s].method_38292());
        }
        for (class_3222 player : PlayerLookup.tracking(world, chunk.method_12004()))
            player.field_13987.method_14364(new class_2672(chunk, light, null, null));
    }
}
