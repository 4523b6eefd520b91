/*
 * Edits a region of chunks off to the side and swaps the result into the live world in one step.
 * create copies the sections that overlap each chunk's Y range and stores a version from
 * ChunkLightUtil.acquire for that chunk. prepareCopies must run next: it builds the write arrays,
 * which getBlockState2, put and fillAir then read or write. isStale compares the stored versions
 * with the current ones. collectChangedChunks releases those versions, installs every flagged
 * section into the loaded chunk and returns the packed positions of the chunks it changed.
 */
package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

// Reads from copies of chunk sections and writes into separate section arrays that are swapped into the live chunks later.
final class ChunkSectionSnapshot implements Lighting.BlockWriter, Lighting.BlockReader {

    private static final BlockState AIR_STATE = Blocks.AIR.defaultBlockState();

    /**
     * Copied sections per chunk; indexes outside the copied Y range stay null and read as air.
     */
    private final Long2ObjectOpenHashMap<LevelChunkSection[]> originalSections = new Long2ObjectOpenHashMap<>();
    /**
     * Write arrays built by prepareCopies: a shallow clone of originalSections, so sections that
     * are not replaced are the same objects, and writes to them show up in later reads.
     */
    private final Long2ObjectOpenHashMap<LevelChunkSection[]> modifiedSections = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<boolean[]> changedFlags = new Long2ObjectOpenHashMap<>();
    /**
     * True where prepareCopies put in a fresh empty section, so fillAir can skip it.
     */
    private final Long2ObjectOpenHashMap<boolean[]> copiedFlags = new Long2ObjectOpenHashMap<>();
    /**
     * Per chunk, the value acquire returned; isStale compares it with getVersion.
     */
    private final Long2IntOpenHashMap chunkLightLevels = new Long2IntOpenHashMap();
    private final PalettedContainerFactory containerFactory;
    private final int minY, maxY;
    private final int minChunkX, minChunkZ, maxChunkX, maxChunkZ;
    private final int minBlockY, maxBlockY;
    /**
     * Counts reads and writes that hit a chunk or section outside the snapshot.
     */
    private int missCount;
    /**
     * Makes release run once; collectChangedChunks calls it again.
     */
    private boolean flushed;

    private long lastReadPos = Long.MIN_VALUE;
    private LevelChunkSection[] lastReadSections;
    private long lastWritePos = Long.MIN_VALUE;
    private LevelChunkSection[] lastWriteSections;
    private boolean[] lastWriteFlags;

    private ChunkSectionSnapshot(ServerLevel level, int baseChunkX, int baseChunkZ, int radiusChunk, int minBlockY, int maxBlockY) {
        this.minY = level.getMinY();
        this.maxY = level.getMaxY();
        this.containerFactory = level.palettedContainerFactory();
        this.minChunkX = baseChunkX;
        this.minChunkZ = baseChunkZ;
        this.maxChunkX = baseChunkX + radiusChunk;
        this.maxChunkZ = baseChunkZ + radiusChunk;
        this.minBlockY = minBlockY;
        this.maxBlockY = maxBlockY;
    }

    static ChunkSectionSnapshot create(ServerLevel level, Long2ObjectMap<int[]> yRanges, int baseChunkX, int baseChunkZ, int radiusChunk, int minBlockY, int maxBlockY) {
        ChunkSectionSnapshot chunkSectionSnapshot = new ChunkSectionSnapshot(level, baseChunkX, baseChunkZ, radiusChunk, minBlockY, maxBlockY);
        for (Long2ObjectMap.Entry<int[]> entry : yRanges.long2ObjectEntrySet()) {
            long chunkPos = entry.getLongKey();
            LevelChunk chunkNow = level.getChunkSource().getChunkNow(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
            LevelChunkSection[] sections = chunkNow.getSections();
            LevelChunkSection[] copy = new LevelChunkSection[sections.length];
            // Both ends are clamped to the world height and to the section array, so a range such
            // as [-200, 400] still copies only valid sections.
            int startIdx = Math.max(0, level.getSectionIndex(Math.max(entry.getValue()[0], chunkSectionSnapshot.minY)));
            int endIdx = Math.min(sections.length - 1, level.getSectionIndex(Math.min(entry.getValue()[1], chunkSectionSnapshot.maxY)));
            for (int i = startIdx; i <= endIdx; i++) {
                copy[i] = sections[i].copy();
            }
            chunkSectionSnapshot.originalSections.put(chunkPos, copy);
            chunkSectionSnapshot.chunkLightLevels.put(chunkPos, ChunkLightUtil.acquire(level, chunkPos));
        }
        return chunkSectionSnapshot;
    }

    boolean isStale(ServerLevel level) {
        for (Long2IntMap.Entry entry : chunkLightLevels.long2IntEntrySet()) {
            if (ChunkLightUtil.getVersion(level, entry.getLongKey()) != entry.getIntValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands back every chunk version taken in create; later calls do nothing.
     */
    void release(ServerLevel level) {
        if (!flushed) {
            flushed = true;
            for (long chunkPos : chunkLightLevels.keySet()) {
                ChunkLightUtil.release(level, chunkPos);
            }
        }
    }

    void prepareCopies() {
        for (Long2ObjectMap.Entry<LevelChunkSection[]> entry : originalSections.long2ObjectEntrySet()) {
            long chunkPos = entry.getLongKey();
            LevelChunkSection[] sections = entry.getValue();
            // Array clone only: the section objects are shared with originalSections.
            LevelChunkSection[] cloned = sections.clone();
            boolean[] changed = new boolean[sections.length];
            boolean[] copied = new boolean[sections.length];
            // These are block coordinates (chunk index times 16), compared directly with the
            // stored bounds.
            int chunkX = ChunkPos.getX(chunkPos) << 4;
            int chunkZ = ChunkPos.getZ(chunkPos) << 4;
            boolean isFullyInRadius = chunkX >= this.minChunkX && chunkX + 16 <= this.maxChunkX && chunkZ >= this.minChunkZ && chunkZ + 16 <= this.maxChunkZ;
            for (int j = 0; j < sections.length; j++) {
                int sectionMinY = this.minY + (j << 4);
                // A section is replaced only when the chunk passes the bounds check, the section
                // was copied and all 16 of its block rows fall inside [minBlockY, maxBlockY].
                if (isFullyInRadius && sections[j] != null && sectionMinY >= this.minBlockY && sectionMinY + 15 <= this.maxBlockY) {
                    // Fresh block storage that keeps the old biomes.
                    cloned[j] = new LevelChunkSection(this.containerFactory.createForBlockStates(), sections[j].getBiomes());
                    // Flagged when the old section held blocks, so the empty replacement is
                    // installed even if nothing is written into it.
                    changed[j] = !sections[j].hasOnlyAir();
                    copied[j] = true;
                }
            }
            modifiedSections.put(chunkPos, cloned);
            changedFlags.put(chunkPos, changed);
            copiedFlags.put(chunkPos, copied);
        }
    }

    @Override
    public BlockState getBlockState2(int x, int y, int z) {
        // Heights outside the world read as air, with no miss counted.
        if (y < this.minY || y > this.maxY) {
            return AIR_STATE;
        }
        long pos = ChunkPos.pack(x >> 4, z >> 4);
        if (pos != this.lastReadPos) {
            this.lastReadPos = pos;
            this.lastReadSections = this.originalSections.get(pos);
        }
        // Java subtracts before it shifts: with minY = -64, y = 0 gives 64 >> 4 = 4.
        LevelChunkSection section = this.lastReadSections == null ? null : this.lastReadSections[y - this.minY >> 4];
        if (section == null) {
            this.missCount++;
            return AIR_STATE;
        }
        return section.getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public void put(int x, int y, int z, BlockState state) {
        if (y < this.minY || y > this.maxY) {
            return;
        }
        long pos = ChunkPos.pack(x >> 4, z >> 4);
        if (pos != this.lastWritePos) {
            this.lastWritePos = pos;
            this.lastWriteSections = this.modifiedSections.get(pos);
            this.lastWriteFlags = this.changedFlags.get(pos);
        }
        // Section index counted from the world bottom, the same way as in getBlockState2.
        int sectionIdx = y - this.minY >> 4;
        LevelChunkSection section = this.lastWriteSections == null ? null : this.lastWriteSections[sectionIdx];
        if (section == null) {
            this.missCount++;
            return;
        }
        // Only real changes set a flag; rewriting the same state leaves a section free to stay
        // untouched.
        if (section.setBlockState(x & 15, y & 15, z & 15, state, false) != state) {
            this.lastWriteFlags[sectionIdx] = true;
        }
    }

    @Override
    public void fillAir(int x, int z, int from, int to) {
        // Clears one column from from to to, a section at a time.
        long chunkPosLong = ChunkPos.pack(x >> 4, z >> 4);
        // Null when the chunk is not in the snapshot; put then counts each block as a miss.
        boolean[] copiedFlagArray = this.copiedFlags.get(chunkPosLong);
        int clampedFrom = Math.max(from, this.minY);
        int clampedTo = Math.min(to, this.maxY);
        while (clampedFrom <= clampedTo) {
            int segmentEnd;
            int sectionIndex = clampedFrom - this.minY >> 4;
            // Sections replaced by fresh empty ones are already air
            if (copiedFlagArray != null && copiedFlagArray[sectionIndex]) {
                // Jumps to the first block of the next section, or just past clampedTo if that
                // comes sooner.
                clampedFrom = Math.min(clampedTo, this.minY + (sectionIndex << 4) + 15) + 1;
                continue;
            }
            // With minY = -64 and from = -60, the first run is -60..-49, the top of section 0; the
            // next pass starts at -48.
            for (segmentEnd = Math.min(clampedTo, this.minY + (sectionIndex << 4) + 15); clampedFrom <= segmentEnd; clampedFrom++) {
                this.put(x, clampedFrom, z, AIR_STATE);
            }
            clampedFrom = segmentEnd + 1;
        }
    }

    /**
     * Reads from the write arrays; null means the chunk or section was never copied.
     */
    BlockState getStoredBlockState(int x, int y, int z) {
        LevelChunkSection[] sections = this.modifiedSections.get(ChunkPos.pack(x >> 4, z >> 4));
        LevelChunkSection section = sections == null || y < this.minY || y > this.maxY ? null : sections[y - this.minY >> 4];
        return section == null ? null : section.getBlockState(x & 15, y & 15, z & 15);
    }

    int getMissCount() {
        return this.missCount;
    }

    long[] collectChangedChunks(ServerLevel level) {
        // Releases the chunk versions first, so nothing stays acquired even for chunks that are
        // skipped below.
        this.release(level);
        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        LongArrayList changedChunks = new LongArrayList();
        for (Long2ObjectMap.Entry<boolean[]> entry : changedFlags.long2ObjectEntrySet()) {
            long chunkPos = entry.getLongKey();
            boolean[] changed = entry.getValue();
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
            // Chunks that are no longer loaded are skipped, and their edits are dropped.
            if (chunk == null) continue;
            LevelChunkSection[] sections = chunk.getSections();
            LevelChunkSection[] modifiedStorage = this.modifiedSections.get(chunkPos);
            boolean hasChange = false;
            for (int i = 0; i < changed.length; i++) {
                if (!changed[i]) continue;
                hasChange = true;
                // Installs the edited section by putting it into the live chunk's section array.
                sections[i] = modifiedStorage[i];
                if (modifiedStorage[i].hasOnlyAir()) continue;
                lightEngine.updateSectionStatus(SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(i)), false);
            }
            if (!hasChange) continue;
            // Block entities in swapped sections are removed when the new state there has none;
            // positions are collected first so the map is not changed while its keys are iterated.
            if (!chunk.getBlockEntities().isEmpty()) {
                ArrayList<BlockPos> toRemoveBlockEntities = new ArrayList<>();
                for (BlockPos blockPosition : chunk.getBlockEntities().keySet()) {
                    int sectionIndex = chunk.getSectionIndex(blockPosition.getY());
                    if (sectionIndex < 0 || sectionIndex >= changed.length || !changed[sectionIndex] || sections[sectionIndex].getBlockState(blockPosition.getX() & 15, blockPosition.getY() & 15, blockPosition.getZ() & 15).hasBlockEntity())
                        continue;
                    toRemoveBlockEntities.add(blockPosition);
                }
                for (BlockPos blockPosition : toRemoveBlockEntities) {
                    chunk.removeBlockEntity(blockPosition);
                }
            }
            changedChunks.add(chunkPos);
            // Bumped only for chunks that were actually changed, which makes other snapshots of
            // those chunks report stale.
            ChunkLightUtil.bumpVersion(level, chunkPos);
        }
        return changedChunks.toLongArray();
    }
}
