// Stand-in for Minecraft's heightmaps (intermediary class_2902): computed from the blocks when asked.
package net.minecraft;

import java.util.function.Predicate;

public final class class_2902 {
    private class_2902() {}

    /** Rebuilds a chunk's heightmaps: nothing to do, they are read from the blocks each time. */
    public static void method_16684(class_2818 chunk, java.util.Set<class_2903> types) {
    }

    /** Y of the highest block in the column that the type counts, or the world bottom - 1. */
    static int top(class_2818 chunk, class_2903 type, int localX, int localZ) {
        class_2826[] sections = chunk.method_12006();
        int bottom = chunk.world.method_31607();
        for (int s = sections.length - 1; s >= 0; s--) {
            class_2826 section = sections[s];
            if (section == null || section.method_38292()) continue;
            for (int y = 15; y >= 0; y--) {
                if (type.predicate.test(section.method_12254(localX, y, localZ))) return bottom + (s << 4) + y;
            }
        }
        return bottom - 1;
    }

    /** Heightmap kinds. Without block collision shapes here, motion blocking = any block or fluid. */
    public enum class_2903 {
        field_13197(s -> !s.method_26215()),
        field_13203(s -> !s.method_26215() || !s.method_26227().method_15769());

        private final Predicate<class_2680> predicate;

        class_2903(Predicate<class_2680> predicate) {
            this.predicate = predicate;
        }

        public Predicate<class_2680> method_16402() {
            return predicate;
        }
    }
}
