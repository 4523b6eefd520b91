// Stand-in for Minecraft's vertex formats (intermediary class_290): only the formats this mod names.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public final class class_290 {
    /** Position, texture coordinate, colour. */
    public static final VertexFormat field_1575 = new VertexFormat("Position", "UV0", "Color");

    private class_290() {
    }
}
