package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.net.CooldownPacket;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2960;
import standin.Launcher;

/**
 * The test game with the skills wiring of 002's ShootingStarDemoClient (keys, cooldown receiver, cooldown tick, skills HUD,
 * the White Space menu's tick, key and HUD layer),
 * registered the way that entrypoint does while it is not built; skipped once a client entrypoint has registered the keys.
 */
final class ClientGame {
    private ClientGame() {}

    static synchronized Launcher get() {
        Launcher game = TestGame.get();
        if (SkillKeys.skillMenuKey == null) {
            SkillKeys.registerKeyBindings();
            ClientPlayNetworking.registerGlobalReceiver(CooldownPacket.TYPE,
                    (payload, context) -> context.client().execute(() -> MagicManager.applySync(payload)));
            HudRenderer.init();
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                MagicManager.tickCooldowns();
                WarpController.tick(client);
                while (SkillKeys.skillMenuKey.method_1436()) {
                    if (client.field_1724 != null && client.field_1755 == null) WarpController.open(client);
                }
            });
            HudElementRegistry.addLast(class_2960.method_60655(ShootingStarDemo.MOD_ID, "skills"),
                    (drawContext, tickCounter) -> MagicHud.render(drawContext, tickCounter.method_60637(true)));
            HudElementRegistry.addLast(class_2960.method_60655(ShootingStarDemo.MOD_ID, "white_space"),
                    (drawContext, tickCounter) -> WarpController.render(drawContext, tickCounter.method_60637(true)));
        }
        return game;
    }
}
