// Stand-in for Minecraft's special item model renderer (intermediary class_10515): an item model drawn by code; only the members this mod implements and the game calls.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public interface class_10515<T> {
    /** Draws the item: its vertices into {@code vertices}, placed by {@code matrices}. */
    void method_65694(T data, class_811 displayContext, class_4587 matrices, class_4588 vertices, int light, int overlay, boolean glint);

    /** The data the drawing needs, read from the stack. */
    T method_65695(class_1799 stack);

    /** The model as read from an item asset, before it is baked. */
    interface class_10516 {
        MapCodec<? extends class_10516> method_65694();

        class_10515<?> method_65695();
    }
}
