// Stand-in for Minecraft's item rarity (intermediary class_1814): common (the default) or epic.
package net.minecraft;

public enum class_1814 {
    field_8906,
    field_8904
}
