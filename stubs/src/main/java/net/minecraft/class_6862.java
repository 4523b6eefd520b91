// Stand-in for Minecraft's tag key (intermediary class_6862): a registry and an id; members come from the game's built-in lists and data/<ns>/tags/<registry>/<path>.json on the classpath.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class class_6862<T> {
    private static final Map<class_6862<?>, List<String>> BUILT_IN = new ConcurrentHashMap<>();
    private static final Map<class_6862<?>, Set<class_2960>> RESOLVED = new ConcurrentHashMap<>();
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*(:)?");

    private final class_5321<? extends class_2378<T>> registry;
    private final class_2960 id;

    private class_6862(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        this.registry = registry;
        this.id = id;
    }

    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        // Each call builds a new key in this stub, while Minecraft interns tag keys, so two keys
        // with the same registry and id are equal here but not always the same object.
        return new class_6862<>(registry, id);
    }

    /** A vanilla tag with its built-in members (the game's own data is not on the classpath). */
    static <T> class_6862<T> builtIn(class_5321<? extends class_2378<T>> registry, String path, String... members) {
        class_6862<T> tag = new class_6862<>(registry, class_2960.method_60656(path));
        BUILT_IN.put(tag, List.of(members));
        return tag;
    }

    /** Whether the entry with this id is a member (resolving nested #tags). */
    boolean contains(class_2960 entry) {
        return RESOLVED.computeIfAbsent(this, tag -> tag.resolve(new HashSet<>())).contains(entry);
    }

    private Set<class_2960> resolve(Set<class_6862<?>> visiting) {
        Set<class_2960> members = new LinkedHashSet<>();
        if (!visiting.add(this)) return members;
        Deque<String> values = new ArrayDeque<>(BUILT_IN.getOrDefault(this, List.of()));
        values.addAll(readDataFiles());
        for (String value : values) {
            if (value.startsWith("#")) {
                members.addAll(new class_6862<T>(registry, class_2960.method_60654(value.substring(1))).resolve(visiting));
            } else {
                members.add(class_2960.method_60654(value));
            }
        }
        return members;
    }

    private List<String> readDataFiles() {
        String file = "data/" + id.method_12836() + "/tags/" + registry.method_29177().method_12832() + "/" + id.method_12832() + ".json";
        List<String> values = new java.util.ArrayList<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                String json;
                try (InputStream in = urls.nextElement().openStream()) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                int start = json.indexOf("\"values\"");
                if (start < 0) continue;
                int open = json.indexOf('[', start), close = json.indexOf(']', open);
                // This clears only the values from files read earlier, so the built-in members
                // added above always stay, unlike Minecraft, where a replace flag drops the
                // entries of lower-priority packs.
                if (json.matches("(?s).*\"replace\"\\s*:\\s*true.*")) values.clear();
                Matcher m = STRING.matcher(json.substring(open + 1, close));
                while (m.find()) {
                    if (m.group(2) == null) values.add(m.group(1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read tag file " + file, e);
        }
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_6862<?> other && registry.equals(other.registry) && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, id);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.method_29177() + " / " + id + "]";
    }
}
