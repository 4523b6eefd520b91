/*
 * Writes block states straight into the world's live chunks and flags each chunk section in which
 * a voxel really changed. Loaded chunks and their flag arrays are kept per packed chunk position,
 * with the most recently written chunk cached. flushChanged then walks the flagged chunks, hands
 * changed non-empty sections to the chunk manager's tracker, relights and refreshes those chunks,
 * and clears all state so the buffer can be reused.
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

/**
 * Writes and reads blocks directly in the live chunks, remembering which sections
 * changed so that {@link #flushChanged} can finish them off.
 */
public final class ChunkWriteBuffer {
	private final class_3218 world;
	private final Long2ObjectMap<class_2818> chunks = new Long2ObjectOpenHashMap<>();
	private final Long2ObjectMap<boolean[]> dirtyFlags = new Long2ObjectOpenHashMap<>();

	// Last chunk touched by a write, with its per-section change flags.
	private long cachedKey = Long.MIN_VALUE;
	private class_2818 cachedChunk;
	private boolean[] cachedFlags;

	public ChunkWriteBuffer(class_3218 world) {
		this.world = world;
	}

	public void setBlockState(int x, int y, int z, class_2680 state) {
		// Heights outside the world's build range are dropped without any effect.
		if (y < world.method_31607() || y > world.method_31600()) {
			return;
		}

		// Arithmetic shift keeps negative coordinates right: x = -1 gives chunk -1, not 0.
		long packedPos = class_1923.method_8331(x >> 4, z >> 4);
		if (packedPos != cachedKey) {
			cachedKey = packedPos;
			// Refreshed only when the chunk first enters this batch; returning to it later does
			// not refresh again.
			if (!chunks.containsKey(packedPos)) ChunkRefCounter.refresh(world, packedPos);
			cachedChunk = chunks.computeIfAbsent(packedPos, k -> world.method_8497(x >> 4, z >> 4));
			// One flag per section of the chunk.
			cachedFlags = dirtyFlags.computeIfAbsent(packedPos, k -> new boolean[cachedChunk.method_12006().length]);
		}

		int sec = cachedChunk.method_31602(y);
		// The low four bits give the local coordinate, so x = -1 maps to 15.
		class_2680 old = cachedChunk.method_12006()[sec].method_12256(x & 15, y & 15, z & 15, state, false);

		// Only an actual change flags the section, so rewriting the same state leaves it clean.
		if (old != state) {
			cachedFlags[sec] = true;

			if (old.method_31709()) {
				cachedChunk.method_12041(new class_2338(x, y, z));
			}
		}
	}

	public class_2680 getBlockState(int x, int y, int z) {
		long packedPos = class_1923.method_8331(x >> 4, z >> 4);
		// A chunk loaded only by reads gets no flag array; flushChanged skips it.
		return (packedPos == cachedKey ? cachedChunk : chunks.computeIfAbsent(packedPos, k -> world.method_8497(x >> 4, z >> 4))).method_8320(new class_2338(x, y, z));
	}

	public boolean isEmpty() {
		return chunks.isEmpty();
	}

	public long[] flushChanged() {
		class_3227 tracker = world.method_14178().method_17293();
		LongArrayList changed = new LongArrayList();

		for (Long2ObjectMap.Entry<class_2818> entry : chunks.long2ObjectEntrySet()) {
			class_2818 chunk = entry.getValue();
			boolean[] flags = dirtyFlags.get(entry.getLongKey());
			if (flags == null) continue;
			class_2826[] sections = chunk.method_12006();

			boolean any = false;
			for (int s = 0; s < sections.length; s++) {
				if (!flags[s]) continue;

				any = true;

				// Empty sections are flagged but not passed to the tracker; the index s is turned
				// into a section Y coordinate first.
				if (!sections[s].method_38292()) {
					tracker.method_15551(class_4076.method_18681(chunk.method_12004(), world.method_31604(s)), false);
				}
			}

			// Chunks with no flagged section are neither relit, returned nor refreshed.
			if (any) {
				StarCarver.relight(world, chunk);
				changed.add(entry.getLongKey());
				ChunkRefCounter.refresh(world, entry.getLongKey());
			}
		}

		chunks.clear();
		dirtyFlags.clear();
		// Resetting the key forces the next write to load its chunk and flags afresh.
		cachedKey = Long.MIN_VALUE;
		cachedChunk = null;
		return changed.toLongArray();
	}
}
