/*
 * Wires the client half of the mod. Initialization registers key bindings, the saved cutscene
 * setting, items, the HUD shader, receivers for spell-effect and cooldown packets, a disconnect
 * reset, a screen hook, HUD layers and the skill-item hooks. Each client tick then advances the
 * magic handler, the wheel, error reporting, cutscenes and star effects, and drains key presses
 * for the cutscene toggle, the wheel and per-skill selection. A skill-item use, through
 * SkillItem.onUseHook or the entity callback, ends in onUse, which either cycles the spell or
 * sends a CastPacket for the server to cast.
 */
package cyou.rimuru.shootingstardemo.client;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.fx.FloatingTextHud;
import cyou.rimuru.shootingstardemo.client.fx.StarEffects;
import cyou.rimuru.shootingstardemo.client.item.ClientItems;
import cyou.rimuru.shootingstardemo.client.magic.ClientSpellCooldown;
import cyou.rimuru.shootingstardemo.client.magic.HudDrawing;
import cyou.rimuru.shootingstardemo.client.magic.MagicHandler;
import cyou.rimuru.shootingstardemo.client.magic.MagicWheel;
import cyou.rimuru.shootingstardemo.client.magic.SkillHud;
import cyou.rimuru.shootingstardemo.client.magic.SkillKeyBindings;
import cyou.rimuru.shootingstardemo.client.render.GpuInfoScreen;
import cyou.rimuru.shootingstardemo.client.render.GpuReport;
import cyou.rimuru.shootingstardemo.client.render.StarScreenCheck;
import cyou.rimuru.shootingstardemo.client.render.WarmupScreen;
import cyou.rimuru.shootingstardemo.magic.MagicContext;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.net.CooldownPacket;
import cyou.rimuru.shootingstardemo.net.SpellFxPacket;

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
 * Client initializer: registers the spell shader, packet receivers and HUD layers, wires the
 * skill items' right-click, and runs the client tick for cooldowns, cutscenes and keys.
 */
@Environment(EnvType.CLIENT)
public final class ShootingStarDemoClient implements ClientModInitializer {
    @Override public void onInitializeClient() {
        SkillKeyBindings.register();
        CutsceneManager.loadSettings();
        ClientItems.register();

        CoreShaderRegistrationCallback.EVENT.register(context -> {
            // The callback stores the loaded program in the static HudDrawing.shader field, so
            // HudDrawing can use it once shader loading has run.
            context.register(HudDrawing.WHITE_SPACE_ID, class_290.field_1575, p -> HudDrawing.shader = p);
        });

        // Star-effect packets
        ClientPlayNetworking.registerGlobalReceiver(SpellFxPacket.TYPE, (packet, player, sender) ->
                StarEffects.handlePacket(packet));
        ClientPlayNetworking.registerGlobalReceiver(CooldownPacket.TYPE, (packet, player, sender) ->
                MagicHandler.syncCooldowns(packet));

        // Clearing effects and closing the wheel on disconnect keeps them from carrying into the
        // next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            StarEffects.reset();
            MagicWheel.close();
        });

        ClientTickEvents.END_CLIENT_TICK.register(ShootingStarDemoClient::tick);
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // The GPU check wins: StarScreenCheck is consulted only when the screen is a class_442
            // and the report is compatible, so at most one replacement screen opens per init.
            if (screen instanceof class_442 && !GpuReport.load().isCompatible()) {
                client.method_1507(new GpuInfoScreen(GpuReport.load()));
            } else if (screen instanceof class_442 && StarScreenCheck.isRequired()) {
                // WarmupScreen is given the screen it replaces.
                client.method_1507(new WarmupScreen(screen));
            }
        });
        // Layers draw in the order listed, so each one paints over those before it.
        HudRenderCallback.EVENT.register((graphics, tickDelta) -> {
            StarEffects.renderLabels(graphics, tickDelta);
            FloatingTextHud.render(graphics, tickDelta);
            SkillHud.render(graphics, tickDelta);
            CutsceneManager.renderOverlay(graphics, tickDelta);
        });
        // Registered after the layers above, so the wheel draws over them
        HudRenderCallback.EVENT.register((graphics, tickDelta) -> MagicWheel.render(graphics, tickDelta));

        // Client behavior reaches SkillItem through its static fields: uses route to onUse, and
        // key labels and the menu hint come from SkillKeyBindings.
        SkillItem.onUseHook = ShootingStarDemoClient::onUse;
        SkillItem.keyFunction = SkillKeyBindings::getBoundKeyText;
        SkillItem.hintSupplier = () ->
                SkillKeyBindings.getBoundKeyText(SkillKeyBindings.skillMenuKey).getString();
        UseEntityCallback.EVENT.register((player, world, hand, entity, entityHitResult) -> {
            if (!world.method_8608() || player.method_7325()) return class_1269.field_5811;
            var stack = player.method_5998(hand);
            // Only a held SkillItem claims the interaction, running onUse and method_6104 and
            // returning field_5814; every other case, including the early exit above, returns
            // field_5811.
            if (stack.method_7909() instanceof SkillItem skillItem) {
                onUse(player, skillItem);
                player.method_6104(hand);
                return class_1269.field_5814;
            }
            return class_1269.field_5811;
        });

        ShootingStarDemo.LOGGER.info("The Stellar Remote answers to its wielder.");
    }

    /**
     * MagicHandler, the wheel and ErrorReporter tick even while paused; cutscenes and star effects
     * tick only when mc.method_1493() is false.
     */
    private static void tick(class_310 mc) {
        MagicHandler.tick();
        MagicWheel.tick(mc);
        ErrorReporter.flush(mc);

        boolean paused = mc.method_1493();
        // Cutscenes don't advance while the game is paused
        if (!paused) CutsceneManager.tick();
        // The cutscene key winds down a playing cutscene or toggles cutscenes on and off
        while (SkillKeyBindings.cutscenesKey.method_1436()) {
            // A null result means a playing cutscene was wound down, so no status message is
            // shown.
            String toggle = CutsceneManager.toggleCutscenes();
            if (toggle != null && mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470(toggle)
                        .method_27692(class_124.field_1065), true);
            }
        }

        if (!paused) StarEffects.tick(mc);

        class_746 player = mc.field_1724;
        // The menu key opens the wheel
        while (SkillKeyBindings.skillMenuKey.method_1436()) {
            // The while loop drains every queued press; presses made with no player or while
            // mc.field_1755 is set are consumed and dropped rather than opening the wheel later.
            if (player != null && mc.field_1755 == null) openMenu(mc, player);
        }
        // Per-skill keys pick the active spell
        for (SkillSet skillSet : SkillSet.all()) for (Skill skill : skillSet.skills) {
            class_304 kb = SkillKeyBindings.getKeyBinding(skill);
            while (kb.method_1436()) {
                // The continue still goes back to method_1436(), so presses made while a screen is
                // open or the matching skill set is not held are consumed instead of piling up.
                if (mc.field_1755 != null || !SkillItem.isHolding(player, skillSet)) continue;
                MagicHandler.selectSpell(skill);
            }
        }
    }

    /**
     * The player argument is unused; only the client is needed to open the wheel.
     */
    private static void openMenu(class_310 mc, class_1657 player) {
        MagicWheel.open(mc);
    }

    /**
     * Right-click with a skill item: sneaking cycles the current spell, otherwise the current
     * spell is cast on the server unless it is still recharging.
     */
    private static void onUse(class_1657 player, SkillItem item) {
        // The current spell is looked up before the sneak check but used only on the cast path.
        Skill currentSpell = MagicHandler.getCurrentSpell(item.skillSet);
        // Sneak + right-click cycles spells
        if (player.method_5715()) {
            MagicHandler.selectSpell(MagicHandler.nextSpell(item.skillSet));
            return;
        }
        int cooldownLeft = MagicHandler.getCooldown(currentSpell);
        if (cooldownLeft > 0) {
            // Cooldowns are in ticks, 20 per second, and round up to whole seconds: 21 ticks gives
            // (21+19)/20 = 2s, 20 gives 39/20 = 1s, 1 gives 20/20 = 1s.
            player.method_7353(class_2561.method_43470(
                            currentSpell.displayName() + " is recharging — " + ((cooldownLeft + 19) / 20) + "s")
                    .method_27692(class_124.field_1064), true);
            return;
        }
        // The server runs the cast with the client's direction
        MagicContext context = ClientSpellCooldown.contextFor(currentSpell);
        // The spell is sent as its SkillSet.indexOf index, the same value the server receiver
        // passes to SkillManager.castSkillByIndex, together with the direction from
        // ClientSpellCooldown.contextFor.
        ClientPlayNetworking.send(new CastPacket(SkillSet.indexOf(currentSpell),
                context.dirX(), context.dirY(), context.dirZ()));
    }
}
