// Stand-in for Minecraft's raycast context (intermediary class_3959): a segment, the block shapes and the fluids it stops at.
package net.minecraft;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_242 fluidHandling;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_3726 shapeContext) {
        this.start = start;
        this.end = end;
        this.fluidHandling = fluidHandling;
    }

    class_243 start() {
        return start;
    }

    class_243 end() {
        return end;
    }

    boolean fluids() {
        return fluidHandling.fluids;
    }

    /** Which block shape stops the ray; blocks are full cubes here, so every kind is the collision shape. */
    public enum class_3960 {
        field_23142
    }

    /** Whether fluids stop the ray. */
    public enum class_242 {
        field_1348(false);

        private final boolean fluids;

        class_242(boolean fluids) {
            this.fluids = fluids;
        }
    }
}
