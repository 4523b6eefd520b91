// Stand-in for Minecraft's piston behavior (intermediary class_3619): normal (the default) or block.
package net.minecraft;

public enum class_3619 {
    field_15974,
    field_15972
}
