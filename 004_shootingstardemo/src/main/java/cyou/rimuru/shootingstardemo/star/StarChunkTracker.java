/*
 * Writes block states straight into live chunks, loading each chunk on first use and keeping it in
 * a map with one changed flag per section. flushChanged then passes each non-empty changed section
 * to method_15551, sends every changed chunk, flushes its light and clears all state, so the
 * tracker can be reused.
 */
package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_4076;

public final class StarChunkTracker {
    private final class_3218 world;
    private final Long2ObjectMap<class_2818> chunks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<boolean[]> chunkFlags = new Long2ObjectOpenHashMap<>();
    private long lastChunkKey = Long.MIN_VALUE;
    private class_2818 lastChunk;
    private boolean[] lastFlags;

    public StarChunkTracker(class_3218 world) {
        this.world = world;
    }

    /**
     * Heights outside the world are ignored. A chunk's light is flushed once, when the chunk is
     * first touched here, before it is loaded. A section is flagged only when the previous state
     * is a different object, and the block entity at the position is removed if the old state
     * gives true from method_31709.
     */
    public void setBlockState(int x, int y, int z, class_2680 state) {
        if (y < world.method_31607() || y > world.method_31600() - 1) return;
        long key = class_1923.method_8331(x >> 4, z >> 4);
        if (key != lastChunkKey) {
            lastChunkKey = key;
            if (!chunks.containsKey(key))
                LightHelper.flushLight(world, key);
            lastChunk = chunks.computeIfAbsent(key, k -> world.method_8497(x >> 4, z >> 4));
            lastFlags = chunkFlags.computeIfAbsent(key, k -> new boolean[lastChunk.method_12006().length]);
        }
        int idx = lastChunk.method_31602(y);
        class_2680 old = lastChunk.method_12006()[idx].method_12256(x & 15, y & 15, z & 15, state, false);
        if (old != state) {
            lastFlags[idx] = true;
            if (old.method_31709())
                lastChunk.method_12041(new class_2338(x, y, z));
        }
    }

    /**
     * Chunks loaded here are kept in the map but get no flags array, so flushChanged skips them,
     * although isEmpty will already return false.
     */
    public class_2680 getBlockState(int x, int y, int z) {
        long key = class_1923.method_8331(x >> 4, z >> 4);
        class_2818 chunk = key == lastChunkKey ? lastChunk : chunks.computeIfAbsent(key, k -> world.method_8497(x >> 4, z >> 4));
        return chunk.method_8320(new class_2338(x, y, z));
    }

    public boolean isEmpty() {
        return chunks.isEmpty();
    }

    /**
     * The result lists chunks with at least one flagged section. Resetting lastChunkKey forces the
     * next setBlockState to look the chunk up again and create a new flags array.
     */
    public long[] flushChanged() {
        class_3227 tracker = world.method_14178().method_17293();
        LongArrayList affected = new LongArrayList();
        for (Long2ObjectMap.Entry<class_2818> entry : chunks.long2ObjectEntrySet()) {
            class_2818 chunk = entry.getValue();
            boolean[] flags = chunkFlags.get(entry.getLongKey());
            if (flags == null) continue;
            class_2826[] sections = chunk.method_12006();
            boolean changed = false;
            for (int idx = 0; idx < sections.length; idx++) {
                if (!flags[idx]) continue;
                changed = true;
                if (!sections[idx].method_38292())
                    tracker.method_15551(class_4076.method_18681(chunk.method_12004(), world.method_31604(idx)), false);
            }
            if (changed) {
                ChunkCarver.sendChunk(world, chunk);
                affected.add(entry.getLongKey());
                LightHelper.flushLight(world, entry.getLongKey());
            }
        }
        chunks.clear();
        chunkFlags.clear();
        lastChunkKey = Long.MIN_VALUE;
        lastChunk = null;
        return affected.toLongArray();
    }
}
