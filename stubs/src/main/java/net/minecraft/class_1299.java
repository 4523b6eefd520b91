// Stand-in for Minecraft's entity type (intermediary class_1299): an id and the dimensions.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_3222> PLAYER = of("minecraft:player", 0.6F, 1.8F);

    private final String id;
    private final class_4048 dimensions;

    private class_1299(String id, class_4048 dimensions) {
        this.id = id;
        this.dimensions = dimensions;
    }

    /** Host side: a type with an id such as "minecraft:zombie". */
    public static <T extends class_1297> class_1299<T> of(String id, float width, float height) {
        return new class_1299<>(id, new class_4048(width, height));
    }

    public class_4048 method_18386() {
        return dimensions;
    }

    @Override
    public String toString() {
        return id;
    }
}
