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
}
