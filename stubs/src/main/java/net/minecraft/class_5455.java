// Stand-in for Minecraft's dynamic registry manager (intermediary class_5455): a world's data-driven registries (e.g. damage types), made on first use.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_5455 {
    private final Map<class_5321<?>, class_2378<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        return (class_2378<E>) registries.computeIfAbsent(key, k -> new class_2378<>((class_5321<class_2378<E>>) k));
    }
}
