// Stand-in for Minecraft's block mirror (intermediary class_2415): left-right swaps north and south, front-back east and west.
package net.minecraft;

public enum class_2415 {
    field_11302,
    field_11300,
    field_11301;

    class_2350 apply(class_2350 direction) {
        return switch (this) {
            case field_11300 -> direction == class_2350.field_11043 ? class_2350.field_11035
                    : direction == class_2350.field_11035 ? class_2350.field_11043 : direction;
            case field_11301 -> direction == class_2350.field_11034 ? class_2350.field_11039
                    : direction == class_2350.field_11039 ? class_2350.field_11034 : direction;
            default -> direction;
        };
    }
}
