/*
 * Sets up the client side: key bindings, a core shader, handlers for the two server-to-client
 * payloads, a reset on disconnect, screen redirection, HUD drawing, per-tick input, and the hooks
 * MagicItem calls. Each tick advances cooldowns, the menu and ClientTicker. It then advances the
 * cinematic and effects when the game is not paused, and drains queued key presses into messages,
 * menu opening or skill selection. Using a magic item, through the MagicItem hook or by
 * right-clicking an entity, either cycles that element's selected skill or sends a
 * SpellCastPayload. The server passes that payload to SpellManager.cast.
 */
package cyou.rimuru.shootingstardemo.client;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.fx.EffectRenderer;
import cyou.rimuru.shootingstardemo.client.fx.FxParticles;
import cyou.rimuru.shootingstardemo.client.item.StellarRemoteItems;
import cyou.rimuru.shootingstardemo.client.magic.ClientKeyBindings;
import cyou.rimuru.shootingstardemo.client.magic.ClientSpellCosts;
import cyou.rimuru.shootingstardemo.client.magic.ClientSpellHud;
import cyou.rimuru.shootingstardemo.client.magic.ClientSpellManager;
import cyou.rimuru.shootingstardemo.client.magic.ClientSpellMenu;
import cyou.rimuru.shootingstardemo.client.magic.MagicRenderer;
import cyou.rimuru.shootingstardemo.client.render.RenderConfigScreen;
import cyou.rimuru.shootingstardemo.client.render.RenderSettings;
import cyou.rimuru.shootingstardemo.client.render.RenderToggle;
import cyou.rimuru.shootingstardemo.client.render.SpellScreen;
import cyou.rimuru.shootingstardemo.magic.MagicElement;
import cyou.rimuru.shootingstardemo.magic.MagicInstance;
import cyou.rimuru.shootingstardemo.magic.MagicItem;
import cyou.rimuru.shootingstardemo.magic.MagicTuning;
import cyou.rimuru.shootingstardemo.net.ClientSpellPayload;
import cyou.rimuru.shootingstardemo.net.SpellCastPayload;
import cyou.rimuru.shootingstardemo.net.SpellEffectPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_290;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.class_746;

/**
 * Client bootstrap.
 */
@Environment(EnvType.CLIENT)
public final class ShootingStarDemoClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientKeyBindings.init();
        CinematicController.init();
        StellarRemoteItems.init();

        // The shader built by this callback is kept in MagicRenderer.shader for later drawing.
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(
                MagicRenderer.WHITE_SPACE_TEXTURE,
                class_290.field_1575,
                shader -> MagicRenderer.shader = shader
        ));

        // execute schedules the work on the client's own executor, so EffectRenderer and
        // ClientSpellManager are updated there and not from the networking callback.
        ClientPlayNetworking.registerGlobalReceiver(SpellEffectPayload.ID, (payload, context) ->
                context.client().execute(() -> EffectRenderer.renderFromPacket(payload)));
        ClientPlayNetworking.registerGlobalReceiver(ClientSpellPayload.ID, (payload, context) ->
                context.client().execute(() -> ClientSpellManager.useSpell(payload)));
        // Dropping effects and menu state here means a later connection starts without leftovers.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            EffectRenderer.clear();
            ClientSpellMenu.reset();
        });
        ClientTickEvents.END_CLIENT_TICK.register(ShootingStarDemoClient::tick);

        // On the title screen, show the render configuration first; once configured, show the
        // spell screen when it is enabled.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Configuration takes priority: while RenderSettings is unconfigured, SpellScreen is
            // never opened, even with RenderToggle enabled.
            if (screen instanceof class_442 && !RenderSettings.get().isConfigured()) {
                client.method_1507(new RenderConfigScreen(RenderSettings.get()));
            } else if (screen instanceof class_442 && RenderToggle.isEnabled()) {
                client.method_1507(new SpellScreen(screen));
            }
        });

        HudRenderCallback.EVENT.register((context, tickCounter) -> {
            // One tickDelta value is shared by all four layers. They draw in this order, so
            // CinematicController's HUD is drawn last.
            float tickDelta = tickCounter.method_60637(true);
            EffectRenderer.renderHud(context, tickDelta);
            FxParticles.render(context, tickDelta);
            ClientSpellHud.render(context, tickDelta);
            CinematicController.renderHud(context, tickDelta);
        });

        // MagicItem calls back through these static fields. onUse is the same path the entity
        // callback below uses, so both ways of using an item behave alike.
        MagicItem.onUseCallback = ShootingStarDemoClient::onUse;
        MagicItem.descriptionFunction = ClientKeyBindings::keyName;
        MagicItem.hintSupplier = () -> ClientKeyBindings.keyName(ClientKeyBindings.menuKey).getString();

        // Right-clicking an entity with a magic item uses it on the client side.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // field_5811 is returned here and when the held item is not a MagicItem; field_5814 is
            // returned only after onUse has run.
            if (!world.method_8608() || player.method_7325()) {
                return class_1269.field_5811;
            }
            if (player.method_5998(hand).method_7909() instanceof MagicItem magicItem) {
                onUse(player, magicItem);
                player.method_6104(hand);
                return class_1269.field_5814;
            }
            return class_1269.field_5811;
        });

        ShootingStarDemo.LOGGER.info("The Stellar Remote answers to its wielder.");
    }

    private static void tick(class_310 client) {
        ClientSpellManager.tickCooldowns();
        ClientSpellMenu.tick(client);
        ClientTicker.tick(client);

        // paused is read once per tick. Cooldowns, the menu and ClientTicker run every tick, while
        // CinematicController and EffectRenderer advance only when paused is false.
        boolean paused = client.method_1493();
        if (!paused) {
            CinematicController.tick();
        }

        // The loop drains every queued press, so two presses in one tick poll two messages. A
        // message is shown only when it is non-null and a player exists.
        while (ClientKeyBindings.cinematicKey.method_1436()) {
            String message = CinematicController.pollMessage();
            if (message != null && client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(message)
                        .method_27692(class_124.field_1065), true);
            }
        }

        // Effects only advance while the game is not paused.
        if (!paused) {
            EffectRenderer.tick(client);
        }

        class_746 player = client.field_1724;

        // Presses are consumed even with no player or with a screen open, so they are not replayed
        // once the screen closes.
        while (ClientKeyBindings.menuKey.method_1436()) {
            if (player != null && client.field_1755 == null) {
                openMenu(client, player);
            }
        }

        // Each skill has its own key; a press selects that skill when its element can be used.
        for (MagicElement element : MagicElement.values()) {
            for (MagicInstance instance : element.instances) {
                class_304 key = ClientKeyBindings.keyFor(instance);
                // A press that arrives while a screen is open is consumed by the continue and
                // dropped. Otherwise the skill is selected only if MagicItem.canUse allows its
                // element.
                while (key.method_1436()) {
                    if (client.field_1755 != null) {
                        continue;
                    }

                    if (MagicItem.canUse(player, element)) {
                        ClientSpellManager.select(instance);
                    }
                }
            }
        }
    }

    private static void openMenu(class_310 client, class_1657 player) {
        ClientSpellMenu.open(client);
    }

    private static void onUse(class_1657 player, MagicItem magicItem) {
        // The selected instance is looked up before the method_5715 check, but only the cooldown
        // path below uses it.
        MagicInstance instance = ClientSpellManager.selectedFor(magicItem.element);

        if (player.method_5715()) {
            // When method_5715 is true, the use cycles to the next skill of the item's element
            // instead of casting.
            ClientSpellManager.select(ClientSpellManager.nextFor(magicItem.element));
            return;
        }

        // Cooldown is in ticks and shown as whole seconds, rounded up by (cooldown + 19) / 20: 1
        // tick gives 1s, 20 gives 1s, 21 gives 2s.
        int cooldown = ClientSpellManager.cooldownOf(instance);
        if (cooldown > 0) {
            player.method_7353(class_2561.method_43470(
                            instance.displayName() + " is recharging — " + (cooldown + 19) / 20 + "s")
                    .method_27692(class_124.field_1064), true);
            return;
        }

        // The element index and the tuned power, radius and duration are sent to the server. There
        // they become the skill index, power, radius and duration given to SpellManager.cast.
        MagicTuning tuning = ClientSpellCosts.tuningFor(instance);
        ClientPlayNetworking.send(new SpellCastPayload(
                MagicElement.indexOf(instance), tuning.power(), tuning.radius(), tuning.duration()));
    }
}
