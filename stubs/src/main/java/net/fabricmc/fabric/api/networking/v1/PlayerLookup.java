// Stand-in for Fabric API's PlayerLookup: only the players of a world within a radius of a point.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class PlayerLookup {
    private PlayerLookup() {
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
