/*
 * Sets up the client side: key bindings, cutscenes, a special item model mapping, packet receivers
 * that hand star effects and cooldowns to EffectManager and MagicManager, and a reset on
 * disconnect. The title screen is gated first by a GPU check and then by an effect warmup. One
 * shared flag, CutsceneManager.isScreenDark, steers both the mod's HUD elements and the wrapped
 * vanilla HUD elements, which are hidden while it holds. SkillItem's static hooks are filled in
 * here so item code can cast, and the per-tick handler turns key clicks into casts, menu opens and
 * cutscene toggles.
 */
package cyou.rimuru.shootingstardemo.client;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.fx.EffectManager;
import cyou.rimuru.shootingstardemo.client.fx.TitleOverlay;
import cyou.rimuru.shootingstardemo.client.item.ItemDisplayTracker;
import cyou.rimuru.shootingstardemo.client.magic.MagicManager;
import cyou.rimuru.shootingstardemo.client.magic.SkillHud;
import cyou.rimuru.shootingstardemo.client.magic.SkillKeyBindings;
import cyou.rimuru.shootingstardemo.client.magic.SkillSettings;
import cyou.rimuru.shootingstardemo.client.magic.StarWarpController;
import cyou.rimuru.shootingstardemo.client.magic.WhiteSpaceRenderer;
import cyou.rimuru.shootingstardemo.client.render.GpuCheck;
import cyou.rimuru.shootingstardemo.client.render.GpuScreen;
import cyou.rimuru.shootingstardemo.client.render.ShaderWarmup;
import cyou.rimuru.shootingstardemo.client.render.WarmupScreen;
import cyou.rimuru.shootingstardemo.magic.CastContext;
import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.CastPayload;
import cyou.rimuru.shootingstardemo.net.CooldownsPayload;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public final class ShootingStarDemoClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        SkillKeyBindings.registerKeys();
        CutsceneManager.load();
        WhiteSpaceRenderer.preload();
        // Maps the tracker's item id to its model type in the special model renderer table, so
        // item models that name this id resolve to it.
        net.minecraft.client.renderer.special.SpecialModelRenderers.ID_MAPPER.put(
                ItemDisplayTracker.ITEM_ID, ItemDisplayTracker.MODEL_TYPE);

        // Incoming magic: the server tells us where a star fell.
        ClientPlayNetworking.registerGlobalReceiver(SpellFxPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> EffectManager.onStarPacket(payload)));

        // As with the star receiver above, execute() queues the work as a task on the client,
        // where the cooldown state is applied.
        ClientPlayNetworking.registerGlobalReceiver(CooldownsPayload.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> MagicManager.applyCooldowns(payload)));

        // Drops live effects and the warp state on disconnect, so nothing from the old world shows
        // up after the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            EffectManager.clear();
            StarWarpController.reset();
        });

        ClientTickEvents.END_CLIENT_TICK.register(ShootingStarDemoClient::tick);

        // The GPU capability check and the effect warmup run from the title screen.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register(
                (client, screen, width, height) -> {
                    // AFTER_INIT fires every time the title screen is initialized, so this gate
                    // runs each time it opens. A failed GPU check takes precedence, and the warmup
                    // screen appears only when startWarmup reports that a warmup began.
                    if (screen instanceof net.minecraft.client.gui.screens.TitleScreen) {
                        if (!GpuCheck.get().isPassed()) {
                            client.gui.setScreen(new GpuScreen(GpuCheck.get()));
                        } else if (ShaderWarmup.startWarmup()) {
                            client.gui.setScreen(new WarmupScreen(screen));
                        }
                    }
                });

        // While the screen is dark only the effects and the cinematic overlay are drawn.
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.addLast(
                net.minecraft.resources.Identifier.fromNamespaceAndPath(ShootingStarDemo.MOD_ID, "skills"),
                (graphics, deltaTracker) -> {
                    final float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
                    // In the dark branch the floating texts, title overlay and skill HUD are
                    // skipped. CutsceneManager.render is the last call in both branches, so the
                    // cinematic always draws on top of this element.
                    if (CutsceneManager.isScreenDark()) {
                        EffectManager.renderEffects(graphics, partialTick);
                        CutsceneManager.render(graphics, partialTick);
                        return;
                    }
                    EffectManager.renderFloatingTexts(graphics, partialTick);
                    TitleOverlay.render(graphics, partialTick);
                    SkillHud.renderHud(graphics, partialTick);
                    // The cinematic's caption draws above the gameplay HUD.
                    CutsceneManager.render(graphics, partialTick);
                });
        // Registered after the skill HUD, so it draws above it.
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.addLast(
                net.minecraft.resources.Identifier.fromNamespaceAndPath(ShootingStarDemo.MOD_ID, "white_space"),
                (graphics, deltaTracker) -> StarWarpController.render(graphics,
                        deltaTracker.getGameTimeDeltaPartialTick(true)));

        // The vanilla HUD stands down while the screen is dark.
        final Identifier[] vanillaElements = {VanillaHudElements.HOTBAR, VanillaHudElements.CROSSHAIR,
                VanillaHudElements.ARMOR_BAR, VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR,
                VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH, VanillaHudElements.INFO_BAR,
                VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.MOB_EFFECTS, VanillaHudElements.CHAT, VanillaHudElements.OVERLAY_MESSAGE,
                VanillaHudElements.SCOREBOARD, VanillaHudElements.BOSS_BAR};
        // Each listed vanilla element is replaced by a wrapper that calls the original layer only
        // while the screen is not dark. During a dark cutscene the hotbar, chat and boss bar all
        // disappear, and they return once the flag clears.
        for (final Identifier vanillaElement : vanillaElements) {
            HudElementRegistry.replaceElement(vanillaElement, guiHudLayer -> (graphics, deltaTracker) -> {
                if (!CutsceneManager.isScreenDark()) {
                    guiHudLayer.extractRenderState(graphics, deltaTracker);
                }
            });
        }

        // SkillItem exposes static hooks that its item code calls, and they are filled with the
        // client-only cast routine and key-name lookups.
        SkillItem.ON_USE = ShootingStarDemoClient::onUse;
        SkillItem.descriptionFormatter = SkillKeyBindings::getKeyName;
        SkillItem.hintSupplier = () -> SkillKeyBindings.getKeyComponent(
                SkillKeyBindings.skillMenuKey).getString();
        // Right-clicking an entity while holding the remote casts instead of interacting with it.
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // The server side and spectators fall through to normal handling, so only the client's
            // own use of the remote is intercepted.
            if (!level.isClientSide() || player.isSpectator()) return InteractionResult.PASS;
            if (!(player.getItemInHand(hand).getItem() instanceof SkillItem item)) return InteractionResult.PASS;
            onUse(player, item);
            player.swing(hand, net.minecraft.world.item.component.SwingAnimation.DEFAULT, false);
            // FAIL ends the interaction, so the entity itself is not used; any cast has already
            // been sent by onUse and the swing was played just above.
            return InteractionResult.FAIL;
        });
        ShootingStarDemo.LOGGER.info("The Stellar Remote answers to its wielder.");
    }

    /**
     * Cooldowns, the warp controller and chat failure reports advance even while paused; cutscene
     * updates and effect ticks are skipped while paused.
     */
    private static void tick(final net.minecraft.client.Minecraft mc) {
        MagicManager.tickCooldowns();
        StarWarpController.tick(mc);
        // Report queued effect failures in chat.
        ChatFailureReporter.sendPendingFailures(mc);

        final boolean paused = mc.isPaused();
        if (!paused) CutsceneManager.update();

        // toggleCutscenes may return null, and then nothing is shown; every queued click toggles
        // once.
        while (SkillKeyBindings.cutscenesKey.consumeClick()) {
            final String toast = CutsceneManager.toggleCutscenes();
            if (toast != null && mc.player != null)
                mc.player.sendOverlayMessage(Component.literal(toast).withStyle(ChatFormatting.GOLD));
        }
        if (!paused) EffectManager.tick(mc);

        final LocalPlayer player = mc.player;

        // Clicks are drained even when a screen is open, so they do not pile up and fire later;
        // the menu opens only when no screen is showing.
        while (SkillKeyBindings.skillMenuKey.consumeClick()) {
            if (player != null && mc.gui.screen() == null) openMenu(mc, player);
        }

        for (final SkillSet set : SkillSet.getAll()) {
            for (final cyou.rimuru.shootingstardemo.magic.Spell spell : set.skills) {
                final var key = SkillKeyBindings.getKeyMapping(spell);
                // The loop consumes clicks made while a screen is open without casting. A cast
                // starts only if the player holds a remote of the set that owns this spell.
                while (key.consumeClick()) {
                    if (mc.gui.screen() != null) continue;
                    if (SkillItem.isHolding(player, set)) MagicManager.startCast(spell);
                }
            }
        }
    }

    /**
     * The player argument is not read; opening the menu is left entirely to the warp controller.
     */
    private static void openMenu(final net.minecraft.client.Minecraft mc, final Player player) {
        StarWarpController.open(mc);
    }

    /**
     * Right-click while holding the remote: crouching starts the next spell of the set,
     * otherwise the current spell is sent to the server unless it is recharging.
     */
    private static void onUse(final Player player, final SkillItem item) {
        // The crouching branch starts the next spell without a cooldown check here; only the plain
        // right-click path checks the current spell's recharge.
        final var current = MagicManager.spellFor(item.skillSet);
        if (player.isShiftKeyDown()) {
            MagicManager.startCast(MagicManager.nextSpell(item.skillSet));
            return;
        }
        final int remaining = MagicManager.remainingCooldown(current);
        // The remaining cooldown is converted to whole seconds, rounded up: 21 gives (21+19)/20 =
        // 2s, 20 gives 1s, and 1 also gives 1s.
        if (remaining > 0) {
            player.sendOverlayMessage(Component.literal(current.displayName() + " is recharging — "
                    + ((remaining + 19) / 20) + "s").withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }
        // The aim point comes from the spell's stored CastContext, and the index from
        // SkillSet.indexOf is what the server receiver reads as skillIndex.
        final CastContext stats = SkillSettings.getStats(current);
        ClientPlayNetworking.send(new CastPayload(SkillSet.indexOf(current),
                stats.aimX(), stats.aimY(), stats.aimZ()));
    }
}
