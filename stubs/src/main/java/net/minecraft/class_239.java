// Stand-in for Minecraft's hit result (intermediary class_239): where a ray stopped and on what.
package net.minecraft;

public class class_239 {
    private final class_243 pos;
    private final class_240 type;

    public class_239(class_243 pos, class_240 type) {
        this.pos = pos;
        this.type = type;
    }

    public class_240 method_17783() {
        return type;
    }

    public class_243 method_17784() {
        return pos;
    }

    /** What was hit: nothing, a block or an entity. */
    public enum class_240 {
        field_1333, field_1332, field_1331
    }
}
