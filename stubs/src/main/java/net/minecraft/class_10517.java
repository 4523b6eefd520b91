// Stand-in for Minecraft's special item model types (intermediary class_10517): the id → codec map of code-drawn item models; only the members this mod calls.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public final class class_10517 {
    /** The special model types by id. */
    public static final class_5699.class_10388<class_2960, MapCodec<? extends class_10515.class_10516>> field_55453 = new class_5699.class_10388<>();

    private class_10517() {
    }
}
