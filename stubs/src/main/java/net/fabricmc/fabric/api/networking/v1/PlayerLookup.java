// Stand-in for Fabric API's PlayerLookup: the players of a world near a point or tracking a chunk.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

public final class PlayerLookup {
    /** The server's view distance in chunks. */
    public static final int VIEW_DISTANCE = 10;

    private PlayerLookup() {
    }

    /** The players whose view distance covers the chunk. */
    public static Collection<class_3222> tracking(class_3218 world, class_1923 chunk) {
        Collection<class_3222> found = new ArrayList<>();
        for (class_3222 player : world.method_18456()) {
            class_1923 at = new class_1923(class_3532.method_15357(player.method_73189().field_1352) >> 4,
                    class_3532.method_15357(player.method_73189().field_1350) >> 4);
            if (Math.abs(at.field_9181 - chunk.field_9181) <= VIEW_DISTANCE
                    && Math.abs(at.field_9180 - chunk.field_9180) <= VIEW_DISTANCE) found.add(player);
        }
        return found;
    }

    public static Collection<class_3222> around(class_3218 world, class_243 pos, double radius) {
        double radiusSq = radius * radius;
        Collection<class_3222> found = new ArrayList<>();
        for (class_3222 player : world.method_18456()) {
            if (player.method_73189().method_1025(pos) <= radiusSq) found.add(player);
        }
        return found;
    }
}
