// Stand-in for Minecraft's sound instance (intermediary class_1113): a sound to play with its category, volume, pitch and place; only the members this mod calls.
package net.minecraft;

public interface class_1113 {
    /** Host side: the sound event played. */
    class_3414 sound();

    /** Host side: its category. */
    class_3419 category();

    /** Host side: its volume. */
    float volume();

    /** Host side: its pitch. */
    float pitch();

    /** Host side: where it plays, or null for a sound not placed in the world. */
    class_243 position();

    /** Picks the sound file to play; returns the sound event's files, or null for an unknown event. */
    class_1146 method_4783(class_1144 soundManager);

    /** Host side: the sound file picked by {@link #method_4783}. */
    class_1111 resolved();

    /** Whether the sound starts even at volume 0. */
    default boolean method_4785() {
        return false;
    }

    /** A random source without a fixed seed. */
    static class_5819 method_43221() {
        return new class_5819(new java.util.Random().nextLong());
    }

    /** How the volume falls with distance. */
    enum class_1114 {
        field_5476,
        field_5478
    }
}
