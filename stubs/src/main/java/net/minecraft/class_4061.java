// Stand-in for Minecraft's attack indicator option (intermediary class_4061): off, under the crosshair, or beside the hotbar.
package net.minecraft;

public enum class_4061 {
    field_18151,
    field_18152,
    field_18153
}
