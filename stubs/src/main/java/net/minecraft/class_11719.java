// Stand-in for Minecraft's font description (intermediary class_11719): which font a text is set in; only the members this mod calls.
package net.minecraft;

public interface class_11719 {
    /** Host side: the game's default font. */
    class_11719 DEFAULT = new class_11721(class_2960.method_60656("default"));

    /** Host side: the font's id. */
    class_2960 id();

    /** A font loaded from the resources ({@code assets/<namespace>/font/<path>.json}). */
    record class_11721(class_2960 id) implements class_11719 {
    }
}
