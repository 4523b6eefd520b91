// Stand-in for Minecraft's key binding (intermediary class_304): a named action bound to a key, counting the presses the keyboard feeds it; only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_304 {
    private static final Map<String, class_304> BY_ID = new LinkedHashMap<>();
    private static final Map<class_3675.class_306, List<class_304>> BY_KEY = new HashMap<>();
    /** Keys and buttons held down now. */
    private static final Set<class_3675.class_306> HELD = new HashSet<>();

    private final String id;
    private final class_11900 category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, class_11900 category, int order) {
        this.id = id;
        this.category = category;
        this.boundKey = type.method_1447(code);
        BY_ID.put(id, this);
        method_1426();
    }

    /** Rebuilds the key-to-bindings lookup after bindings changed keys. */
    public static void method_1426() {
        BY_KEY.clear();
        for (class_304 binding : BY_ID.values()) BY_KEY.computeIfAbsent(binding.boundKey, k -> new ArrayList<>()).add(binding);
    }

    /** The keyboard: a key went down or up. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        if (pressed) HELD.add(key);
        else HELD.remove(key);
        for (class_304 binding : BY_KEY.getOrDefault(key, List.of())) binding.pressed = pressed;
    }

    /** The keyboard: one press of a key, counted on each binding on it. */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 binding : BY_KEY.getOrDefault(key, List.of())) binding.timesPressed++;
    }

    /** Releases every binding (the keys may still be held). */
    public static void method_1437() {
        for (class_304 binding : BY_ID.values()) binding.pressed = false;
    }

    /** Sets each binding pressed again if its key is still held. */
    public static void method_73359() {
        for (class_304 binding : BY_ID.values()) binding.pressed = HELD.contains(binding.boundKey);
    }

    /** Whether the key event is on this binding's keyboard key. */
    public boolean method_1417(class_11908 key) {
        return boundKey == class_3675.method_15985(key);
    }

    /** Whether the click is of this binding's mouse button. */
    public boolean method_1433(class_11909 click) {
        return boundKey == class_3675.class_307.field_1672.method_1447(click.input().comp_4801());
    }

    /** Takes one counted press; false when none is left. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1415() {
        return boundKey == class_3675.field_16237;
    }

    public String method_1428() {
        return boundKey.method_1441();
    }

    /** The bound key's name. */
    public class_2561 method_16007() {
        return class_2561.method_43470(boundKey.displayName());
    }

    public void method_1422(class_3675.class_306 key) {
        this.boundKey = key;
    }

    /** Whether both are bound to the same key. */
    public boolean method_1435(class_304 other) {
        return boundKey == other.boundKey;
    }

    public class_11900 method_1423() {
        return category;
    }

    /** The translation key naming this binding. */
    public String method_1431() {
        return id;
    }

    /** Host side: the bindings on a key. */
    public static List<class_304> boundTo(class_3675.class_306 key) {
        return List.copyOf(BY_KEY.getOrDefault(key, List.of()));
    }

    @Override
    public String toString() {
        return class_2561.method_43471(id).getString() + " (" + category + ") on " + boundKey.displayName();
    }

    /** A category of key bindings, known by its id and named by the key {@code key.category.<namespace>.<path>}. */
    public static final class class_11900 {
        private static final List<class_11900> CATEGORIES = new ArrayList<>();

        /** The debug keys' category. */
        public static final class_11900 field_63465 = method_74698(class_2960.method_60656("debug"));

        private final class_2960 id;

        private class_11900(class_2960 id) {
            this.id = id;
        }

        public static class_11900 method_74698(class_2960 id) {
            for (class_11900 category : CATEGORIES) {
                if (category.id.equals(id)) throw new IllegalArgumentException("Key category " + id + " is already registered");
            }
            class_11900 category = new class_11900(id);
            CATEGORIES.add(category);
            return category;
        }

        @Override
        public String toString() {
            return class_2561.method_43471("key.category." + id.method_12836() + "." + id.method_12832()).getString();
        }
    }
}
