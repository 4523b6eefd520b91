package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

/**
 * Server-level usage counter for chunk tickets.
 * <p>
 * Tracks how many tickets and associated loads reference a chunk within
 * each server level. A load is only recorded while a ticket is held.
 */
public final class ChunkRefCounter {

    private static final Map<class_5321<class_1937>, Long2IntOpenHashMap> loadedCounts = new HashMap<>();
    private static final Map<class_5321<class_1937>, Long2IntOpenHashMap> ticketCounts = new HashMap<>();

    private ChunkRefCounter() {}

    /**
     * Records a new ticket for the given chunk.
     *
     * @return the load count of the chunk after the addition.
     */
    public static int acquire(class_3218 level, long packedChunkPos) {
        ticketCounts
                .computeIfAbsent(level.method_27983(), unused -> new Long2IntOpenHashMap())
                .addTo(packedChunkPos, 1);
        return count(level, packedChunkPos);
    }

    /**
     * Removes one ticket from the given chunk.
     * When the last ticket is dropped, the associated load count is also cleared.
     */
    public static void release(class_3218 level, long packedChunkPos) {
        Long2IntOpenHashMap tickets = ticketCounts.get(level.method_27983());
        if (tickets == null || !tickets.containsKey(packedChunkPos)) {
            return;
        }
        if (tickets.addTo(packedChunkPos, -1) <= 1) {
            tickets.remove(packedChunkPos);
            Long2IntOpenHashMap loaded = loadedCounts.get(level.method_27983());
            if (loaded != null) {
                loaded.remove(packedChunkPos);
            }
        }
    }

    /**
     * @return the current load count for the given chunk.
     */
    public static int count(class_3218 level, long packedChunkPos) {
        Long2IntOpenHashMap loaded = loadedCounts.get(level.method_27983());
        return loaded == null ? 0 : loaded.get(packedChunkPos);
    }

    /**
     * Records a chunk load for an already held ticket.
     * No-op when no ticket has been acquired for the chunk.
     */
    public static void refresh(class_3218 level, long packedChunkPos) {
        Long2IntOpenHashMap tickets = ticketCounts.get(level.method_27983());
        if (tickets == null || !tickets.containsKey(packedChunkPos)) {
            return;
        }
        loadedCounts
                .computeIfAbsent(level.method_27983(), unused -> new Long2IntOpenHashMap())
                .addTo(packedChunkPos, 1);
    }

    /**
     * Resets all reference counts.
     */
    public static void clear() {
        loadedCounts.clear();
        ticketCounts.clear();
    }
}
