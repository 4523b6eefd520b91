// Stand-in for Minecraft's in-game HUD (intermediary class_329): draws the HUD layers each frame unless the HUD is hidden (F1); only the members this mod calls.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import org.spongepowered.asm.mixin.Mixins;

public class class_329 {
    private final class_310 client;

    public class_329(class_310 client) {
        this.client = client;
    }

    public void method_1753(class_332 graphics, class_9779 tickCounter) {
        if (Mixins.head(this, "method_1753", graphics, tickCounter).isCancelled()) return;
        if (!client.field_1690.field_1842) HudElementRegistry.render(graphics, tickCounter);
        Mixins.tail(this, "method_1753", graphics, tickCounter);
    }
}
