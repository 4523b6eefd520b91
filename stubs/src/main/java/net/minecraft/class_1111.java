// Stand-in for Minecraft's sound file entry (intermediary class_1111): one file of a sound event with its volume, pitch, weight and attenuation; only the members this mod calls.
package net.minecraft;

public class class_1111 {
    /** Host side: how the entry names its sound: a file, or another sound event. */
    public enum Kind {
        FILE,
        EVENT
    }

    private final class_2960 id;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final Kind kind;
    private final boolean stream;
    private final boolean preload;
    private final int attenuation;

    public class_1111(class_2960 id, float volume, float pitch, int weight, Kind kind, boolean stream, boolean preload,
                      int attenuation) {
        this.id = id;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.kind = kind;
        this.stream = stream;
        this.preload = preload;
        this.attenuation = attenuation;
    }

    public class_2960 method_4767() {
        return id;
    }

    public float method_4771() {
        return volume;
    }

    public float method_4772() {
        return pitch;
    }

    public int method_4894() {
        return weight;
    }

    public Kind method_4768() {
        return kind;
    }

    public boolean method_4769() {
        return stream;
    }

    public int method_4770() {
        return attenuation;
    }

    /** Host side: the file, {@code <ns>:sounds/<path>.ogg}. */
    public class_2960 location() {
        return class_2960.method_60655(id.method_12836(), "sounds/" + id.method_12832() + ".ogg");
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
