// Stand-in for Minecraft's sound manager (intermediary class_1144): resolves the sounds the client plays to their files (sounds.json), loads them through the sound buffer library, ticks the tickable ones; records and prints them.
package net.minecraft;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.GameLog;

public class class_1144 {
    /** One sound played: what, in which category, how loud and high, where; the file played and its decoded samples (null if none). */
    public record Played(class_3414 sound, class_3419 category, float volume, float pitch, class_243 pos, class_1111 file,
                         class_4231 buffer) {
    }

    /** The file of an unknown sound event. */
    public static final class_1111 field_5592 = new class_1111(class_2960.method_60655("minecraft", "empty"), 1, 1, 1,
            class_1111.Kind.FILE, false, false, 16);
    /** The file of a sound event that is silent on purpose. */
    public static final class_1111 field_42936 = new class_1111(class_2960.method_60655("minecraft", "intentionally_empty"),
            1, 1, 1, class_1111.Kind.FILE, false, false, 16);
    private static final java.util.regex.Pattern EVENT =
            java.util.regex.Pattern.compile("\"([^\"]+)\"\\s*:\\s*\\{\\s*\"sounds\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final java.util.regex.Pattern STRING = java.util.regex.Pattern.compile("\"([^\"]+)\"");

    private final java.util.Map<String, java.util.Map<class_2960, class_1146>> events = new java.util.concurrent.ConcurrentHashMap<>();
    private final class_4237 buffers = new class_4237(new class_3300());
    private final class_5819 random = class_1113.method_43221();
    private final List<class_1117> ticking = new CopyOnWriteArrayList<>();

    private final List<Played> played = new CopyOnWriteArrayList<>();
    private List<class_3419> pausedExcept;
    private final java.util.Set<class_1113> active = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    /** Host side: plays a sound at a position (null: not placed in the world): recorded and printed. */
    public void play(class_3414 sound, class_3419 category, float volume, float pitch, class_243 pos) {
        class_1146 files = event(sound.comp_3319());
        record(sound, category, volume, pitch, pos, files == null ? field_5592 : files.pick(random));
    }

    private void record(class_3414 sound, class_3419 category, float volume, float pitch, class_243 pos, class_1111 file) {
        class_4231 buffer = file == field_5592 || file == field_42936 ? null : buffers.method_19743(file.location()).join();
        played.add(new Played(sound, category, volume, pitch, pos, file, buffer));
        GameLog.print("sound", String.format(Locale.ROOT, "client plays %s (%s)%s volume %.2f pitch %.2f",
                sound.comp_3319(), category, pos == null ? "" : " at " + pos, volume, pitch));
    }

    public void method_4873(class_1113 sound) {
        sound.method_4783(this);
        if (sound.volume() == 0 && !sound.method_4785()) return;
        record(sound.sound(), sound.category(), sound.volume(), sound.pitch(), sound.position(), sound.resolved());
        active.add(sound);
        if (sound instanceof class_1117 tickable) ticking.add(tickable);
    }

    /** Host side: one client tick: ticks the tickable sounds, stops the ones that have ended or were stopped. */
    public void tick() {
        for (class_1117 sound : ticking) {
            if (method_4877(sound)) sound.method_16896();
            if (!method_4877(sound) || sound.method_4793()) {
                ticking.remove(sound);
                method_4870(sound);
            }
        }
    }

    /** Host side: the files of a sound event, from {@code assets/<ns>/sounds.json}; null for an unknown event. */
    public class_1146 event(class_2960 id) {
        return events.computeIfAbsent(id.method_12836(), namespace -> {
            java.util.Map<class_2960, class_1146> found = new java.util.HashMap<>();
            try (java.io.InputStream in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("assets/" + namespace + "/sounds.json")) {
                if (in == null) return found;
                java.util.regex.Matcher event = EVENT.matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                while (event.find()) {
                    List<class_1111> files = new java.util.ArrayList<>();
                    for (java.util.regex.Matcher file = STRING.matcher(event.group(2)); file.find(); ) {
                        class_2960 fileId = file.group(1).contains(":") ? class_2960.method_60654(file.group(1))
                                : class_2960.method_60655("minecraft", file.group(1));
                        files.add(new class_1111(fileId, 1, 1, 1, class_1111.Kind.FILE, false, false, 16));
                    }
                    found.put(class_2960.method_60655(namespace, event.group(1)), new class_1146(files));
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return found;
        }).get(id);
    }

    /** Whether this sound instance was played and not stopped. */
    public boolean method_4877(class_1113 sound) {
        return active.contains(sound);
    }

    /** Stops a playing sound instance: printed when it was playing. */
    public void method_4870(class_1113 sound) {
        if (active.remove(sound)) {
            GameLog.print("sound", "client stops " + sound.sound().comp_3319());
        }
    }

    /** Pauses every sound but those of the given categories: printed. */
    public void method_71939(class_3419[] except) {
        pausedExcept = java.util.List.of(except);
        standin.GameLog.print("sound", "paused all but " + pausedExcept);
    }

    /** Resumes the paused sounds: printed. */
    public void method_4880() {
        pausedExcept = null;
        standin.GameLog.print("sound", "resumed all");
    }

    /** Host side: the categories left playing while the others are paused, or null when nothing is paused. */
    public List<class_3419> pausedExcept() {
        return pausedExcept;
    }

    /** Host side: every sound played so far, oldest first. */
    public List<Played> played() {
        return List.copyOf(played);
    }
}
