// Stand-in for Minecraft's block half (intermediary class_2760): top or bottom.
package net.minecraft;

public enum class_2760 {
    field_12619("top"),
    field_12617("bottom");

    private final String name;

    class_2760(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
