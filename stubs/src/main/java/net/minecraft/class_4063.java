// Stand-in for Minecraft's cloud mode option (intermediary class_4063).
package net.minecraft;

public enum class_4063 {
    /**
     * There is no off mode here, unlike Minecraft's cloud mode.
     */
    FAST,
    FANCY
}
