// Stand-in for Minecraft's tickable sound instance (intermediary class_1117): a sound the sound manager ticks while it plays; only the members this mod calls.
package net.minecraft;

public interface class_1117 extends class_1113 {
    /** Whether the sound has ended: the sound manager then stops it. */
    boolean method_4793();

    /** One client tick while the sound plays. */
    void method_16896();
}
