// Stand-in for Minecraft's codec helpers (intermediary class_5699): only the id mapper (class_10388) this mod registers into.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_5699 {
    private class_5699() {
    }

    /** A two-way map of ids and values. */
    public static final class class_10388<I, V> {
        private final Map<I, V> values = new HashMap<>();

        /** Puts {@code value} under {@code id}; an id is put once. */
        public void method_65325(I id, V value) {
            if (values.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Duplicate entry " + id);
        }

        /** Host side: the value under {@code id}, or null. */
        public V get(I id) {
            return values.get(id);
        }
    }
}
