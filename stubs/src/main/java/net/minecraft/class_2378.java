// Stand-in for Minecraft's registry (intermediary class_2378): entries stored by id, in registration order.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_2378<T> implements Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /**
     * Entries are accepted at any time here, but Minecraft's registries reject new entries once
     * they are frozen after startup.
     */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        synchronized (registry) {
            if (registry.byId.containsKey(id))
                throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + registry.key.method_29177());
            if (registry.ids.containsKey(entry))
                throw new IllegalStateException("Adding duplicate value '" + entry + "' to registry " + registry.key.method_29177());
            registry.byId.put(id, entry);
            registry.ids.put(entry, id);
        }
        return entry;
    }

    class_5321<? extends class_2378<T>> key() {
        return key;
    }

    /** The id an entry was registered under, or null. */
    public class_2960 method_10221(T entry) {
        // An unregistered entry gives null here even for blocks and items, whose Minecraft
        // registries return their default id instead.
        return ids.get(entry);
    }

    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(byId.get(id));
    }

    public class_6880.class_6883<T> method_46747(class_5321<T> entryKey) {
        T value = byId.get(entryKey.method_29177());
        if (value == null) throw new IllegalStateException("Missing key in " + key.method_29177() + ": " + entryKey.method_29177());
        return new class_6880.class_6883<>(entryKey, value);
    }

    /** Entries in registration order. */
    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.method_29177() + " (" + byId.size() + ")]";
    }
}
