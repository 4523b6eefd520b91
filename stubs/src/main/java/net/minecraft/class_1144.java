// Stand-in for Minecraft's sound manager (intermediary class_1144): records and prints the sounds the client plays.
package net.minecraft;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.GameLog;

public class class_1144 {
    /** One sound played: what, in which category, how loud and high, where. */
    public record Played(class_3414 sound, class_3419 category, float volume, float pitch, class_243 pos) {
    }

    private final List<Played> played = new CopyOnWriteArrayList<>();

    /** Host side: plays a sound at a position (null: not placed in the world): recorded and printed. */
    public void play(class_3414 sound, class_3419 category, float volume, float pitch, class_243 pos) {
        played.add(new Played(sound, category, volume, pitch, pos));
        GameLog.print("sound", String.format(Locale.ROOT, "client plays %s (%s)%s volume %.2f pitch %.2f",
                sound.comp_3319(), category, pos == null ? "" : " at " + pos, volume, pitch));
    }

    public void method_4873(class_1113 sound) {
        play(sound.sound(), sound.category(), sound.volume(), sound.pitch(), sound.position());
    }

    /** Host side: every sound played so far, oldest first. */
    public List<Played> played() {
        return List.copyOf(played);
    }
}
