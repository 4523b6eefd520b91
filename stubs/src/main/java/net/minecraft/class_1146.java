// Stand-in for Minecraft's sound event entry (intermediary class_1146): the files a sound event plays, one picked by weight each time.
package net.minecraft;

import java.util.List;

public class class_1146 {
    private final List<class_1111> files;

    /** Host side: the event's files (from sounds.json). */
    public class_1146(List<class_1111> files) {
        this.files = List.copyOf(files);
    }

    /** Host side: one file, picked by weight. */
    public class_1111 pick(class_5819 random) {
        int total = files.stream().mapToInt(class_1111::method_4894).sum();
        int roll = (int) (random.method_43058() * total);
        for (class_1111 file : files) {
            roll -= file.method_4894();
            if (roll < 0) return file;
        }
        return files.get(files.size() - 1);
    }
}
