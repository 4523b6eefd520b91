// Stand-in for Minecraft's entity attribute (intermediary class_1320): id and base value.
package net.minecraft;

public final class class_1320 {
    private final String id;
    final double defaultValue;

    class_1320(String id, double defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return id;
    }
}
