// Stand-in for Minecraft's "remove entities" packet (intermediary class_2716).
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntList;

public record class_2716(IntList ids) implements class_2596 {
    @Override
    public String toString() {
        return "remove entities " + ids;
    }
}
