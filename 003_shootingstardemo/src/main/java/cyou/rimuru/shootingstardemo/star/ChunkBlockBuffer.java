/*
 * Batches block writes into loaded chunks and reports which chunks changed. setBlockState2 writes
 * directly into a chunk's section storage and flags each section whose state really changed.
 * getBlockState3 reads through the same chunk map. flush then updates the light engine's section
 * status for each changed section that is not all air, calls ChunkLightRefresher for each changed
 * chunk, bumps that chunk's version and empties the buffer, so the buffer can be reused after each
 * flush.
 */
package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

// Writes block states straight into loaded chunk sections and tracks which sections changed.
public final class ChunkBlockBuffer {

    private final ServerLevel level;
    /**
     * Chunks touched since the last flush, keyed by packed chunk position; reads through
     * getBlockState3 add entries here too.
     */
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    /**
     * One flag per section, only for chunks that were written to; chunks that were only read have
     * no entry, and flush skips them.
     */
    private final Long2ObjectMap<boolean[]> changedFlags = new Long2ObjectOpenHashMap<>();

    /**
     * Single-entry cache of the last chunk written to, so runs of writes in one chunk skip both
     * map lookups; Long.MIN_VALUE means nothing is cached.
     */
    private long lastPos = Long.MIN_VALUE;
    private LevelChunk lastChunk;
    private boolean[] lastFlags;

    public ChunkBlockBuffer(ServerLevel level) {
        this.level = level;
    }

    public void setBlockState2(int x, int y, int z, BlockState state) {
        // Heights outside the level's build range are dropped silently.
        if (y < this.level.getMinY() || y > this.level.getMaxY()) {
            return;
        }
        // The shift is a floor division, so negative coordinates land in the right chunk: x = -1
        // gives chunk -1, not 0.
        long pos = ChunkPos.pack(x >> 4, z >> 4);
        if (pos != this.lastPos) {
            this.lastPos = pos;
            if (!this.chunks.containsKey(pos)) {
                // Bumped only the first time a chunk enters the buffer, before it is loaded; flush
                // bumps it again once the writes are done.
                ChunkLightUtil.bumpVersion(this.level, pos);
            }
            this.lastChunk = this.chunks.computeIfAbsent(pos, k -> this.level.getChunk(x >> 4, z >> 4));
            this.lastFlags = this.changedFlags.computeIfAbsent(pos, k -> new boolean[this.lastChunk.getSections().length]);
        }

        int sectionIdx = this.lastChunk.getSectionIndex(y);
        // The masks give coordinates local to the section (x = -1 becomes 15), and the call
        // returns the state it replaced.
        BlockState old = this.lastChunk.getSections()[sectionIdx].setBlockState(x & 15, y & 15, z & 15, state, false);
        // Block states are shared instances, so identity is enough here; rewriting the same state
        // flags nothing.
        if (old != state) {
            this.lastFlags[sectionIdx] = true;
            // Only a block entity belonging to the replaced state is removed.
            if (old.hasBlockEntity()) {
                this.lastChunk.removeBlockEntity(new BlockPos(x, y, z));
            }
        }
    }

    public BlockState getBlockState3(int x, int y, int z) {
        long pos = ChunkPos.pack(x >> 4, z >> 4);
        // The write cache is used only on a match, and this path never updates it.
        LevelChunk chunk = pos == this.lastPos ? this.lastChunk : this.chunks.computeIfAbsent(pos, k -> this.level.getChunk(x >> 4, z >> 4));
        return chunk.getBlockState(new BlockPos(x, y, z));
    }

    public boolean isEmpty() {
        return this.chunks.isEmpty();
    }

    public long[] flush() {
        ThreadedLevelLightEngine lightEngine = this.level.getChunkSource().getLightEngine();
        LongArrayList changedChunks = new LongArrayList();

        for (Long2ObjectMap.Entry<LevelChunk> entry : this.chunks.long2ObjectEntrySet()) {
            LevelChunk chunk = entry.getValue();
            boolean[] flags = this.changedFlags.get(entry.getLongKey());
            // Chunks loaded only for reading have no flags.
            if (flags == null) continue;

            LevelChunkSection[] sections = chunk.getSections();
            boolean changed = false;
            for (int i = 0; i < sections.length; i++) {
                if (!flags[i]) continue;
                changed = true;
                // All-air sections get no status update; the false argument marks the section as
                // not empty.
                if (!sections[i].hasOnlyAir()) {
                    lightEngine.updateSectionStatus(SectionPos.of(chunk.getPos(), this.level.getSectionYFromSectionIndex(i)), false);
                }
            }
            if (changed) {
                ChunkLightRefresher.refresh(this.level, chunk);
                changedChunks.add(entry.getLongKey());
                ChunkLightUtil.bumpVersion(this.level, entry.getLongKey());
            }
        }

        // Resetting lastPos makes the next write look up the chunk and its flags again, rather
        // than using arrays from before the flush.
        this.chunks.clear();
        this.changedFlags.clear();
        this.lastPos = Long.MIN_VALUE;
        this.lastChunk = null;

        return changedChunks.toLongArray();
    }
}
