// Stand-in for Minecraft's texture manager (intermediary class_1060): the textures registered by id; only the members this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import org.spongepowered.asm.mixin.Mixins;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** Registers {@code texture} under {@code id}, in place of any texture registered under it before. */
    public void method_4616(class_2960 id, class_1044 texture) {
        if (Mixins.head(this, "method_4616", id, texture).isCancelled()) return;
        textures.put(id, texture);
    }

    /** Host side: the texture registered under {@code id}, or null. */
    public class_1044 texture(class_2960 id) {
        return textures.get(id);
    }
}
