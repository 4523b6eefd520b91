package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11897;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_4076;

/**
 * Working copy of the chunk sections a star may touch. Reads are served from copies
 * taken when the snapshot is created, writes go to a separate set of sections, and
 * {@link #collectChangedChunks} installs the written sections into the live chunks.
 */
final class SectionSnapshot implements TesseractCarver.BlockSource, TesseractCarver.BlockSink {
	private static final class_2680 AIR = class_2246.field_10124.method_9564();

	private final int minY;
	private final int maxY;
	private final class_11897 randomSource;

	/** Copies of the live sections taken at creation; reads are served from these. */
	private final Long2ObjectOpenHashMap<class_2826[]> snapshotSections = new Long2ObjectOpenHashMap<>();

	/** Sections that receive the writes and are committed to the live chunks. */
	private final Long2ObjectOpenHashMap<class_2826[]> workingSections = new Long2ObjectOpenHashMap<>();
	/** Per chunk, per section: set once at least one voxel actually changed there. */
	private final Long2ObjectOpenHashMap<boolean[]> dirtyFlags = new Long2ObjectOpenHashMap<>();
	/** Per chunk, per section: set when the section was rebuilt empty because it lies fully inside the region. */
	private final Long2ObjectOpenHashMap<boolean[]> clearedFlags = new Long2ObjectOpenHashMap<>();
	private final int regionMinX;
	private final int regionMinZ;
	private final int regionMaxX;
	private final int regionMaxZ;
	private final int minRegionY;
	private final int maxRegionY;

	/** Accesses to sections that were not copied. */
	private int misses;

	/** Version of each covered chunk at the time the snapshot was taken. */
	private final Long2IntOpenHashMap lightValues = new Long2IntOpenHashMap();

	private boolean flushed;

	private long cachedKey = Long.MIN_VALUE;
	private class_2826[] cachedSections;

	private long lastWriteKey = Long.MIN_VALUE;
	private class_2826[] lastWriteSections;
	private boolean[] lastWriteFlags;

	private SectionSnapshot(class_3218 world, int startX, int startZ, int radius, int minRegionY, int maxRegionY) {
		this.minY = world.method_31607();
		this.maxY = world.method_31600();
		this.randomSource = world.method_74142();
		this.regionMinX = startX;
		this.regionMinZ = startZ;
		this.regionMaxX = startX + radius;
		this.regionMaxZ = startZ + radius;
		this.minRegionY = minRegionY;
		this.maxRegionY = maxRegionY;
	}

	/**
	 * Copies, for each chunk, the sections covering its given vertical range and
	 * records the chunk's current version.
	 */
	static SectionSnapshot create(class_3218 world, Long2ObjectMap<int[]> yRanges, int startX, int startZ, int radius,
			int minRegionY, int maxRegionY) {
		SectionSnapshot snapshot = new SectionSnapshot(world, startX, startZ, radius, minRegionY, maxRegionY);

		for (Long2ObjectMap.Entry<int[]> entry : yRanges.long2ObjectEntrySet()) {
			long packedPos = entry.getLongKey();
			class_2826[] sections = world.method_14178().method_21730(class_1923.method_8325(packedPos), class_1923.method_8332(packedPos)).method_12006();
			class_2826[] dsts = new class_2826[sections.length];
			int minSec = Math.max(0, world.method_31602(Math.max(entry.getValue()[0], snapshot.minY)));
			int maxSec = Math.min(sections.length - 1, world.method_31602(Math.min(entry.getValue()[1], snapshot.maxY)));
			for (int i = minSec; i <= maxSec; i++) {
				dsts[i] = sections[i].method_61771();
			}
			snapshot.snapshotSections.put(packedPos, dsts);

			snapshot.lightValues.put(packedPos, ChunkRefCounter.acquire(world, packedPos));
		}
		return snapshot;
	}

	/** Whether the version of any covered chunk changed since the snapshot was taken. */
	boolean hasLightChanges(class_3218 world) {
		for (Long2IntMap.Entry entry : lightValues.long2IntEntrySet()) {
			if (ChunkRefCounter.count(world, entry.getLongKey()) != entry.getIntValue()) {
				return true;
			}
		}

		return false;
	}

	/** Releases every covered chunk; runs at most once. */
	void flushLight(class_3218 world) {
		if (flushed) {
			return;
		}
		flushed = true;
		for (long packedPos : lightValues.keySet()) {
			ChunkRefCounter.release(world, packedPos);
		}
	}

	/**
	 * Prepares the working sections. A section of a chunk lying fully inside the region,
	 * whose height lies fully inside the vertical range, is replaced by an empty section
	 * that keeps its biomes; it counts as changed if it held anything but air.
	 */
	void copyModifiedSections() {
		for (Long2ObjectMap.Entry<class_2826[]> entry : snapshotSections.long2ObjectEntrySet()) {
			long packedPos = entry.getLongKey();
			class_2826[] originals = entry.getValue();
			class_2826[] sections = originals.clone();
			boolean[] dirty = new boolean[originals.length];
			boolean[] interior = new boolean[originals.length];
			int baseX = class_1923.method_8325(packedPos) << 4;
			int baseZ = class_1923.method_8332(packedPos) << 4;
			boolean interiorDrop = baseX >= regionMinX && baseX + 16 <= regionMaxX && baseZ >= regionMinZ && baseZ + 16 <= regionMaxZ;
			for (int i = 0; i < originals.length; i++) {
				int baseY = minY + (i << 4);

				if (!interiorDrop || originals[i] == null || baseY < minRegionY || baseY + 15 > maxRegionY) {
					continue;
				}

				sections[i] = new class_2826(randomSource.method_74158(), originals[i].method_38294());
				dirty[i] = !originals[i].method_38292();
				interior[i] = true;
			}
			workingSections.put(packedPos, sections);
			dirtyFlags.put(packedPos, dirty);
			clearedFlags.put(packedPos, interior);
		}
	}

	/** Reads from the copied sections; outside the world height and in sections not copied this is air. */
	@Override
	public class_2680 stateAt(int x, int y, int z) {
		if (y < minY || y > maxY) {
			return AIR;
		}

		long packedPos = class_1923.method_8331(x >> 4, z >> 4);
		if (packedPos != cachedKey) {
			cachedKey = packedPos;
			cachedSections = snapshotSections.get(packedPos);
		}

		class_2826 section = cachedSections == null ? null : cachedSections[(y - minY) >> 4];
		if (section == null) {
			misses++;
			return AIR;
		}
		return section.method_12254(x & 15, y & 15, z & 15);
	}

	/** Writes to the working sections and flags a section once a voxel in it changes. */
	@Override
	public void put(int x, int y, int z, class_2680 state) {
		if (y < minY || y > maxY) {
			return;
		}

		long packedPos = class_1923.method_8331(x >> 4, z >> 4);
		if (packedPos != lastWriteKey) {
			lastWriteKey = packedPos;
			lastWriteSections = workingSections.get(packedPos);
			lastWriteFlags = dirtyFlags.get(packedPos);
		}

		int sec = (y - minY) >> 4;
		class_2826 section = lastWriteSections == null ? null : lastWriteSections[sec];
		if (section == null) {
			misses++;
			return;
		}

		class_2680 old = section.method_12256(x & 15, y & 15, z & 15, state, false);
		if (old != state) {
			lastWriteFlags[sec] = true;
		}
	}

	/** Sets a column to air; sections rebuilt empty are already air and are skipped. */
	@Override
	public void fillColumn(int x, int z, int fromY, int toY) {
		boolean[] uniform = clearedFlags.get(class_1923.method_8331(x >> 4, z >> 4));

		fromY = Math.max(fromY, minY);
		toY = Math.min(toY, maxY);

		while (fromY <= toY) {
			int sec = (fromY - minY) >> 4;
			int sectionTop = Math.min(toY, minY + (sec << 4) + 15);
			if (uniform == null || !uniform[sec]) {
				for (int y = fromY; y <= sectionTop; y++) {
					put(x, y, z, AIR);
				}
			}
			fromY = sectionTop + 1;
		}
	}

	/**
	 * Reads a voxel from the working sections. Returns {@code null} for a section that
	 * was not copied or a height outside the world.
	 */
	class_2680 peekBlockState(int x, int y, int z) {
		class_2826[] sections = workingSections.get(class_1923.method_8331(x >> 4, z >> 4));
		class_2826 section = sections == null || y < minY || y > maxY ? null : sections[(y - minY) >> 4];

		return section == null ? null : section.method_12254(x & 15, y & 15, z & 15);
	}

	int getMissCount() {
		return misses;
	}

	/**
	 * Commits the result: installs the changed working sections into the loaded chunks,
	 * marks non-empty ones in the lighting provider and removes block entities whose new
	 * block has none. Returns the chunks that were actually modified.
	 */
	long[] collectChangedChunks(class_3218 world) {
		flushLight(world);

		class_3227 tracker = world.method_14178().method_17293();
		LongArrayList changed = new LongArrayList();
		for (Long2ObjectMap.Entry<boolean[]> entry : dirtyFlags.long2ObjectEntrySet()) {
			long packedPos = entry.getLongKey();
			boolean[] dirty = entry.getValue();
			class_2818 chunk = world.method_14178().method_21730(class_1923.method_8325(packedPos), class_1923.method_8332(packedPos));
			if (chunk == null) {
				continue;
			}
			class_2826[] dstArray = chunk.method_12006();

			class_2826[] srcArray = workingSections.get(packedPos);
			boolean any = false;
			for (int s = 0; s < dirty.length; s++) {
				if (!dirty[s]) {
					continue;
				}

				any = true;
				dstArray[s] = srcArray[s];

				if (!srcArray[s].method_38292()) {
					tracker.method_15551(class_4076.method_18681(chunk.method_12004(), world.method_31604(s)), false);
				}
			}

			if (!any) {
				continue;
			}

			if (!chunk.method_12214().isEmpty()) {
				List<class_2338> pruned = new ArrayList<>();
				for (class_2338 pos : chunk.method_12214().keySet()) {
					int sec = chunk.method_31602(pos.method_10264());

					if (sec < 0 || sec >= dirty.length || !dirty[sec]) {
						continue;
					}

					if (!dstArray[sec].method_12254(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15).method_31709()) {
						pruned.add(pos);
					}
				}

				for (class_2338 pos : pruned) {
					chunk.method_12041(pos);
				}
			}

			changed.add(packedPos);
			ChunkRefCounter.refresh(world, packedPos);
		}

		return changed.toLongArray();
	}
}
