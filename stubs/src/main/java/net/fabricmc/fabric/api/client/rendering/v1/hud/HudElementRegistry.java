// Stand-in for Fabric API's HudElementRegistry: the mod's HUD layers, drawn in order each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> LAYERS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds a layer above all others; an id is added once. */
    public static void addLast(class_2960 id, HudElement element) {
        if (LAYERS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " is already registered");
    }

    /** Host side: draws every layer, bottom first. */
    public static void render(class_332 context, class_9779 tickCounter) {
        for (HudElement element : List.copyOf(LAYERS.values())) element.render(context, tickCounter);
    }
}
