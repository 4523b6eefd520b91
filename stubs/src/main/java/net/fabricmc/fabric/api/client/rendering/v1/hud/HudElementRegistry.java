// Stand-in for Fabric API's HudElementRegistry: the game's HUD layers and the mod's, drawn in order each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> LAYERS = new LinkedHashMap<>();

    static {
        // The game's own layers: of these the stand-in draws only the hotbar's selected slot (the held item).
        for (class_2960 id : List.of(VanillaHudElements.HOTBAR, VanillaHudElements.CROSSHAIR, VanillaHudElements.ARMOR_BAR,
                VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH,
                VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.STATUS_EFFECTS, VanillaHudElements.CHAT, VanillaHudElements.OVERLAY_MESSAGE,
                VanillaHudElements.SCOREBOARD, VanillaHudElements.BOSS_BAR)) {
            LAYERS.put(id, (context, tickCounter) -> { });
        }
        LAYERS.put(VanillaHudElements.HOTBAR, (context, tickCounter) -> {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 != null) {
                context.method_51427(client.field_1724.method_6047(), context.method_51421() / 2 - 8, context.method_51443() - 19);
            }
        });
    }

    private HudElementRegistry() {
    }

    /** Replaces the layer {@code id} with what {@code replacer} makes of it. */
    public static void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
        HudElement old = LAYERS.get(id);
        if (old == null) throw new IllegalArgumentException("No HUD element " + id);
        LAYERS.put(id, replacer.apply(old));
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
