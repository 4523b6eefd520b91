// Stand-in for Minecraft's item display context (intermediary class_811): where an item is drawn; only the contexts this game draws.
package net.minecraft;

public enum class_811 {
    /** Held in the right hand, seen in first person. */
    field_4322,
    /** In a GUI slot. */
    field_4317
}
