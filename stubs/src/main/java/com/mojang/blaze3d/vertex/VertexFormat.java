// Stand-in for Blaze3D's vertex format: the named elements of a vertex, and the draw modes; only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class VertexFormat {
    private final List<String> elements;

    /** Host side: a format of the named elements, in order. */
    public VertexFormat(String... elements) {
        this.elements = List.of(elements);
    }

    @Override
    public String toString() {
        return String.join("+", elements);
    }

    /** How vertices make primitives. */
    public enum class_5596 {
        /** Four vertices a quad. */
        field_27382
    }
}
