// Stand-in for Minecraft's relative-teleport flags (intermediary class_2709): the mod passes none, teleports are absolute.
package net.minecraft;

public enum class_2709 {
}
