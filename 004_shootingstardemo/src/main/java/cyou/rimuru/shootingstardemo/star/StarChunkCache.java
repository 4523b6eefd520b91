/*
 * Copies the sections of a set of chunks, serves block reads from those copies and routes writes
 * into a second per-chunk array, then swaps the changed sections into the live chunks. Calls must
 * go in order: create takes the copies and a light snapshot for each chunk, replaceSections builds
 * the write arrays, blockAt, put and fillColumn run against them, and applyChanges installs them.
 * Writes before replaceSections find no write array and only count as misses. Reads and writes
 * each keep a one-chunk lookup cache, and missCount counts every access that lands outside the
 * copied sections.
 */
package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_4076;

/**
 * Non-replaced entries of a write array are the same objects as in the read array, because
 * replaceSections clones it shallowly, so writes there show up in blockAt; replaced sections are
 * separate objects.
 */
final class StarChunkCache implements TesseractSpell.BlockSource, TesseractSpell.BlockSink {
    private static final class_2680 AIR_STATE = class_2246.field_10124.method_9564();
    private final Long2ObjectOpenHashMap<class_2826[]> sectionsByChunk = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<class_2826[]> savedSections = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<boolean[]> dirtyFlags = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<boolean[]> replacedFlags = new Long2ObjectOpenHashMap<>();
    private final Long2IntOpenHashMap lightMap = new Long2IntOpenHashMap();
    /**
     * The max bounds are exclusive: minX 0 and size 32 give maxBlockX 32, so chunks starting at x
     * 0 and 16 count as interior.
     */
    private final int minBlockX, minBlockZ, maxBlockX, maxBlockZ;
    private final int regionMinY, regionMaxY;
    private final int minY, maxY;
    private int missCount;
    private boolean lightInitialized;
    /**
     * Long.MIN_VALUE means no chunk is cached yet; cachedSections may still be null when the
     * cached chunk is not in the map.
     */
    private long cachedChunkKey = Long.MIN_VALUE;
    private class_2826[] cachedSections;
    private long cachedWriteKey = Long.MIN_VALUE;
    private class_2826[] cachedWriteSections;
    private boolean[] cachedWriteDirty;

    private StarChunkCache(class_3218 world, int minX, int minZ, int size, int regionMinY, int regionMaxY) {
        this.minY = world.method_31607();
        this.maxY = world.method_31600() - 1;
        this.minBlockX = minX;
        this.minBlockZ = minZ;
        this.maxBlockX = minX + size;
        this.maxBlockZ = minZ + size;
        this.regionMinY = regionMinY;
        this.regionMaxY = regionMaxY;
    }

    /**
     * Each int[] value holds the lowest and highest block y to copy for that chunk. Both are
     * clamped to the world height before being turned into section indices, so sections outside
     * the span stay null.
     */
    static StarChunkCache create(class_3218 world, Long2ObjectMap<int[]> keys, int minX, int minZ, int size, int regionMinY, int regionMaxY) {
        StarChunkCache cache = new StarChunkCache(world, minX, minZ, size, regionMinY, regionMaxY);
        for (Long2ObjectMap.Entry<int[]> entry : keys.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            class_2826[] source = world.method_14178().method_21730(class_1923.method_8325(key), class_1923.method_8332(key)).method_12006();
            class_2826[] copies = new class_2826[source.length];
            int[] span = entry.getValue();
            int from = Math.max(0, world.method_31602(Math.max(span[0], cache.minY)));
            int to = Math.min(source.length - 1, world.method_31602(Math.min(span[1], cache.maxY)));
            // Only sections inside the requested vertical span are copied
            for (int sec = from; sec <= to; sec++)
                copies[sec] = new class_2826(PaletteCopier.copyPalette(source[sec].method_12265()), source[sec].method_38294());
            cache.sectionsByChunk.put(key, copies);
            // The light snapshot taken here is what hasLightDifference later compares against.
            cache.lightMap.put(key, LightHelper.snapshotLight(world, key));
        }
        return cache;
    }

    /**
     * Returns true at the first chunk whose current checksum differs from its snapshot, and false
     * when the map is empty.
     */
    boolean hasLightDifference(class_3218 world) {
        for (Long2IntMap.Entry entry : lightMap.long2IntEntrySet())
            if (LightHelper.lightChecksum(world, entry.getLongKey()) != entry.getIntValue()) return true;
        return false;
    }

    /**
     * The flag makes this run once, so applyChanges can call it every time without resetting light
     * twice.
     */
    void initLight(class_3218 world) {
        if (lightInitialized) return;
        lightInitialized = true;
        for (long key : lightMap.keySet())
            LightHelper.resetLight(world, key);
    }

    /**
     * A section is replaced with a fresh AIR_STATE section only when its chunk lies wholly inside
     * the XZ bounds, the section was copied, and all 16 of its rows lie inside the vertical
     * region. For example, with minY -64, section 4 covers y 0..15 and needs regionMinY <= 0 and
     * regionMaxY >= 15.
     */
    void replaceSections() {
        for (Long2ObjectMap.Entry<class_2826[]> entry : sectionsByChunk.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            class_2826[] live = entry.getValue();
            class_2826[] copy = live.clone();
            boolean[] dirty = new boolean[live.length];
            boolean[] replaced = new boolean[live.length];
            int chunkMinX = class_1923.method_8325(key) << 4;
            int chunkMinZ = class_1923.method_8332(key) << 4;
            boolean interior = chunkMinX >= minBlockX && chunkMinX + 16 <= maxBlockX && chunkMinZ >= minBlockZ && chunkMinZ + 16 <= maxBlockZ;
            for (int sec = 0; sec < live.length; sec++) {
                int secMinY = minY + (sec << 4);
                if (!interior || live[sec] == null || secMinY < regionMinY || secMinY + 15 > regionMaxY)
                    continue;
                // Sections fully inside the region start out as empty air sections
                copy[sec] = new class_2826(new class_2841(class_2248.field_10651, AIR_STATE, class_2841.class_6563.field_34569), live[sec].method_38294());
                // A replacement is marked dirty only when method_38292 on the copied section is
                // false. Otherwise it is written back only if a later put changes it.
                dirty[sec] = !live[sec].method_38292();
                replaced[sec] = true;
            }
            savedSections.put(key, copy);
            dirtyFlags.put(key, dirty);
            replacedFlags.put(key, replaced);
        }
    }

    @Override
    public class_2680 blockAt(int x, int y, int z) {
        if (y < minY || y > maxY) return AIR_STATE;
        long key = class_1923.method_8331(x >> 4, z >> 4);
        if (key != cachedChunkKey) {
            cachedChunkKey = key;
            cachedSections = sectionsByChunk.get(key);
        }
        class_2826 section = cachedSections == null ? null : cachedSections[(y - minY) >> 4];
        if (section == null) {
            missCount++;
            return AIR_STATE;
        }
        return section.method_12254(x & 15, y & 15, z & 15);
    }

    @Override
    public void put(int x, int y, int z, class_2680 state) {
        if (y < minY || y > maxY) return;
        long key = class_1923.method_8331(x >> 4, z >> 4);
        if (key != cachedWriteKey) {
            cachedWriteKey = key;
            cachedWriteSections = savedSections.get(key);
            cachedWriteDirty = dirtyFlags.get(key);
        }
        int idx = (y - minY) >> 4;
        class_2826 section = cachedWriteSections == null ? null : cachedWriteSections[idx];
        if (section == null) {
            missCount++;
            return;
        }
        if (section.method_12256(x & 15, y & 15, z & 15, state, false) != state)
            cachedWriteDirty[idx] = true;
    }

    @Override
    public void fillColumn(int x, int z, int minY, int maxY) {
        boolean[] rep = replacedFlags.get(class_1923.method_8331(x >> 4, z >> 4));
        int lo = Math.max(minY, this.minY);
        int hi = Math.min(maxY, this.maxY);
        // Walk section by section, skipping sections that were already replaced with air
        while (lo <= hi) {
            int idx = (lo - this.minY) >> 4;
            int end = Math.min(hi, this.minY + (idx << 4) + 15);
            if (rep == null || !rep[idx])
                for (int y = lo; y <= end; y++)
                    put(x, y, z, AIR_STATE);
            lo = end + 1;
        }
    }

    /**
     * Reads from the write arrays, not the read copies, and returns null instead of AIR_STATE for
     * a missing chunk, a missing section or an out-of-range height.
     */
    class_2680 peekBlockState(int x, int y, int z) {
        class_2826[] s = savedSections.get(class_1923.method_8331(x >> 4, z >> 4));
        class_2826 section = s == null || y < minY || y > maxY ? null : s[(y - minY) >> 4];
        return section == null ? null : section.method_12254(x & 15, y & 15, z & 15);
    }

    int getMissCount() {
        return missCount;
    }

    /**
     * For each chunk with flags, dirty sections are stored directly into the live chunk's array.
     * Each swapped section for which method_38292 is false is passed to method_15551. Chunks that
     * return null from method_21730 are skipped. The result lists only chunks where at least one
     * section was swapped, and each of them gets its light flushed.
     */
    long[] applyChanges(class_3218 world) {
        initLight(world);
        class_3227 tracker = world.method_14178().method_17293();
        LongArrayList affected = new LongArrayList();
        for (Long2ObjectMap.Entry<boolean[]> entry : dirtyFlags.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            boolean[] dirty = entry.getValue();
            class_2818 chunk = world.method_14178().method_21730(class_1923.method_8325(key), class_1923.method_8332(key));
            if (chunk == null) continue;
            class_2826[] sections = chunk.method_12006();
            class_2826[] copy = savedSections.get(key);
            boolean changed = false;
            for (int idx = 0; idx < dirty.length; idx++) {
                if (!dirty[idx]) continue;
                changed = true;
                sections[idx] = copy[idx];
                if (!copy[idx].method_38292())
                    tracker.method_15551(class_4076.method_18681(chunk.method_12004(), world.method_31604(idx)), false);
            }
            if (!changed) continue;
            // Drop block entities whose block no longer has one after the swap
            if (!chunk.method_12214().isEmpty()) {
                // Positions are gathered first and removed in a second loop, so removal starts
                // only after iteration over the key set has finished.
                List<class_2338> stale = new ArrayList<>();
                for (class_2338 pos : chunk.method_12214().keySet()) {
                    int idx = chunk.method_31602(pos.method_10264());
                    // An entry is dropped only if it lies in a swapped section and the new state
                    // there gives false from method_31709. The index check skips heights outside
                    // the section array.
                    if (idx >= 0 && idx < dirty.length && dirty[idx]
                            && !sections[idx].method_12254(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15).method_31709())
                        stale.add(pos);
                }
                for (class_2338 pos : stale)
                    chunk.method_12041(pos);
            }
            affected.add(key);
            LightHelper.flushLight(world, key);
        }
        return affected.toLongArray();
    }
}
