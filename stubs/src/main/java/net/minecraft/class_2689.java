// Stand-in for Minecraft's state manager (intermediary class_2689): every combination of an owner's property values, one state each.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public final class class_2689<O, S> {
    private final Map<Map<class_2769<?>, Comparable<?>>, S> table = new HashMap<>();
    private final List<S> states = new ArrayList<>();

    private class_2689(O owner, List<class_2769<?>> properties,
                       BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> property : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        for (Map<class_2769<?>, Comparable<?>> combo : combos) {
            Map<class_2769<?>, Comparable<?>> values = java.util.Collections.unmodifiableMap(combo);
            S state = factory.apply(owner, values);
            table.put(values, state);
            states.add(state);
        }
    }

    /** The first state: every property at its first value. */
    public S method_11664() {
        return states.get(0);
    }

    /** The state with exactly these property values, or null. */
    S lookup(Map<class_2769<?>, Comparable<?>> values) {
        return table.get(values);
    }

    public static final class class_2690<O, S> {
        private final O owner;
        private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();

        class_2690(O owner) {
            this.owner = owner;
        }

        /**
         * Only a duplicate name is rejected here; Minecraft's builder also rejects a property
         * whose name is not valid or that has fewer than two values.
         */
        public class_2690<O, S> method_11667(class_2769<?>... added) {
            for (class_2769<?> property : added) {
                if (properties.putIfAbsent(property.method_11899(), property) != null)
                    throw new IllegalArgumentException("Duplicate property " + property.method_11899() + " on " + owner);
            }
            return this;
        }

        class_2689<O, S> build(BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
            List<class_2769<?>> sorted = new ArrayList<>(properties.values());
            sorted.sort(Comparator.comparing(class_2769::method_11899));
            return new class_2689<>(owner, sorted, factory);
        }
    }
}
