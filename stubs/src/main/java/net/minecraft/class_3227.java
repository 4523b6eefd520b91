// Stand-in for Minecraft's server lighting provider (intermediary class_3227): no light engine, it records what it is told.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.concurrent.CompletableFuture;

public class class_3227 {
    /** Sections marked as holding blocks (packed like block positions, in section coordinates). */
    private final LongSet nonEmptySections = new LongOpenHashSet();
    /** Host side: chunks handed over for relighting. */
    public long relitChunks;

    public void method_15551(class_4076 pos, boolean empty) {
        long key = class_2338.method_10064(pos.x(), pos.y(), pos.z());
        if (empty) nonEmptySections.remove(key);
        else nonEmptySections.add(key);
    }

    /** Relights a chunk: done at once here. */
    public CompletableFuture<?> method_53694(int chunkX, int chunkZ) {
        relitChunks++;
        return CompletableFuture.completedFuture(null);
    }
}
