// Stand-in for Minecraft's world chunk (intermediary class_2818): a column of 16x16x16 sections.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2818 {
    final class_1937 world;
    private final class_1923 pos;
    private final class_2826[] sections;
    /** Block entities by position; the stand-in's blocks carry none, so this stays empty. */
    private final Map<class_2338, Object> blockEntities = new HashMap<>();
    // Change accounting: the section last seen at each index and its change count then.
    private final class_2826[] seen;
    private final int[] seenChanges;

    class_2818(class_1937 world, class_1923 pos, class_2826[] sections) {
        this.world = world;
        this.pos = pos;
        this.sections = sections;
        this.seen = sections.clone();
        this.seenChanges = new int[sections.length];
        for (int i = 0; i < sections.length; i++) seenChanges[i] = sections[i].changes;
    }

    public class_1923 method_12004() {
        return pos;
    }

    public class_2826[] method_12006() {
        return sections;
    }

    public class_2826 method_38259(int index) {
        return sections[index];
    }

    public int method_31602(int y) {
        return world.method_31602(y);
    }

    public class_2680 method_8320(class_2338 p) {
        int s = method_31602(p.method_10264());
        if (s < 0 || s >= sections.length) return class_2246.field_10124.method_9564();
        return sections[s].method_12254(p.method_10263() & 15, p.method_10264() & 15, p.method_10260() & 15);
    }

    /** Sets a block; returns the previous state (null outside the height range). */
    class_2680 setBlockState(class_2338 p, class_2680 state) {
        int s = method_31602(p.method_10264());
        if (s < 0 || s >= sections.length) return null;
        class_2680 old = sections[s].method_12256(p.method_10263() & 15, p.method_10264() & 15, p.method_10260() & 15, state, false);
        if (old != state && old.method_31709()) method_12041(p);
        // This returns the old state even when it is unchanged, unlike Minecraft, which returns
        // null then.
        return old;
    }

    public int method_12005(class_2902.class_2903 type, int localX, int localZ) {
        return class_2902.top(this, type, localX, localZ);
    }

    public Map<class_2338, Object> method_12214() {
        return blockEntities;
    }

    public void method_12041(class_2338 p) {
        blockEntities.remove(p);
    }

    /**
     * Blocks changed since the last call: writes made through the sections, plus the
     * differences of sections that were swapped into the array in the meantime.
     */
    long countChanges() {
        long n = 0;
        for (int i = 0; i < sections.length; i++) {
            class_2826 old = seen[i], now = sections[i];
            n += old.changes - seenChanges[i];
            if (now != old) {
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++)
                            if (old.method_12254(x, y, z) != now.method_12254(x, y, z)) n++;
                seen[i] = now;
            }
            seenChanges[i] = now.changes;
        }
        return n;
    }
}
