// Stand-in for Minecraft's sound category (intermediary class_3419): only the categories this mod names.
package net.minecraft;

public enum class_3419 {
    field_15250("master"),
    field_15248("players"),
    field_61058("ui");

    private final String name;

    class_3419(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
