// Stand-in for Minecraft's block rotation (intermediary class_2470): quarter turns about the vertical axis.
package net.minecraft;

public enum class_2470 {
    field_11467(0),
    field_11463(1),
    field_11464(2),
    field_11465(3);

    private final int quarterTurns;

    class_2470(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    /**
     * Package-private here, while the game's rotation of a direction is public.
     */
    class_2350 rotate(class_2350 direction) {
        for (int i = 0; i < quarterTurns; i++) {
            direction = switch (direction) {
                case field_11043 -> class_2350.field_11034;
                case field_11034 -> class_2350.field_11035;
                case field_11035 -> class_2350.field_11039;
                case field_11039 -> class_2350.field_11043;
                default -> direction;
            };
        }
        return direction;
    }

    class_2350.class_2351 rotate(class_2350.class_2351 axis) {
        if (quarterTurns % 2 == 0) return axis;
        return axis == class_2350.class_2351.field_11048 ? class_2350.class_2351.field_11051
                : axis == class_2350.class_2351.field_11051 ? class_2350.class_2351.field_11048 : axis;
    }
}
