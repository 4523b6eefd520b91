// Stand-in for Minecraft's arm (intermediary class_1306): left or right, as the main-arm option holds it.
package net.minecraft;

public enum class_1306 {
    field_6182,
    field_6183
}
