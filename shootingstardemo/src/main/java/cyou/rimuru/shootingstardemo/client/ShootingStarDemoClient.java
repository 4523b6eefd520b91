/*
 * Client entry point that wires the mod's client pieces into Fabric. It registers keys, network
 * receivers, tick and screen hooks, and HUD layers, and it gives SkillItem its client callbacks.
 * Each client tick then advances cooldowns, the warp view and effects, and handles key presses.
 * Using a skill item either cycles the selected skill or sends a CastPacket to the server. The
 * cinematic overlay state decides which HUD layers draw, both the mod's own and the stock ones.
 */
package cyou.rimuru.shootingstardemo.client;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.fx.EffectManager;
import cyou.rimuru.shootingstardemo.client.fx.ShootingStarHud;
import cyou.rimuru.shootingstardemo.client.item.CustomItemModel;
import cyou.rimuru.shootingstardemo.client.magic.HudRenderer;
import cyou.rimuru.shootingstardemo.client.magic.MagicHud;
import cyou.rimuru.shootingstardemo.client.magic.MagicManager;
import cyou.rimuru.shootingstardemo.client.magic.SkillKeys;
import cyou.rimuru.shootingstardemo.client.magic.SkillSettings;
import cyou.rimuru.shootingstardemo.client.magic.WarpController;
import cyou.rimuru.shootingstardemo.client.render.GpuCheck;
import cyou.rimuru.shootingstardemo.client.render.GpuCheckScreen;
import cyou.rimuru.shootingstardemo.client.render.SpellShaderWarmup;
import cyou.rimuru.shootingstardemo.client.render.WarmupScreen;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.net.CooldownPacket;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_10517;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class ShootingStarDemoClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		SkillKeys.registerKeyBindings();
		CinematicController.loadConfig();
		HudRenderer.init();
		class_10517.field_55453.method_65325(CustomItemModel.ID, CustomItemModel.CODEC);

		// Both receivers pass their payload to the client's execute rather than changing
		// EffectManager or MagicManager state inside the receiver callback.
		ClientPlayNetworking.registerGlobalReceiver(SpellEffectPacket.TYPE,
				(payload, context) -> context.client().execute(() -> EffectManager.onCast(payload)));

		ClientPlayNetworking.registerGlobalReceiver(CooldownPacket.TYPE,
				(payload, context) -> context.client().execute(() -> MagicManager.applySync(payload)));

		// Clears effects and closes the warp view so neither carries over into the next
		// connection.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			EffectManager.reset();
			WarpController.close();
		});

		ClientTickEvents.END_CLIENT_TICK.register(ShootingStarDemoClient::tick);

		ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
			// On a class_442 screen, a failed GPU check shows GpuCheckScreen first. The shader
			// warmup starts only once the check has passed, and WarmupScreen keeps the original
			// screen to return to.
			if (screen instanceof class_442) {
				if (!GpuCheck.get().isPassed()) {
					client.method_1507(new GpuCheckScreen(GpuCheck.get()));
				} else if (SpellShaderWarmup.startWarmup()) {
					client.method_1507(new WarmupScreen(screen));
				}
			}
		});

		HudElementRegistry.addLast(class_2960.method_60655(ShootingStarDemo.MOD_ID, "skills"),
				(drawContext, tickCounter) -> {
					float tickDelta = tickCounter.method_60637(true);
					// While the overlay is active, only the effect HUD and the cinematic layer
					// draw. In every case the cinematic layer draws last, so it sits above the
					// other mod layers.
					if (CinematicController.isOverlayActive()) {
						EffectManager.renderHud(drawContext, tickDelta);
						CinematicController.render(drawContext, tickDelta);
						return;
					}
					EffectManager.renderFloatingText(drawContext, tickDelta);
					ShootingStarHud.render(drawContext, tickDelta);
					MagicHud.render(drawContext, tickDelta);
					CinematicController.render(drawContext, tickDelta);
				});

		HudElementRegistry.addLast(class_2960.method_60655(ShootingStarDemo.MOD_ID, "white_space"),
				(drawContext, tickCounter) -> WarpController.render(drawContext, tickCounter.method_60637(true)));

		// Keep the stock HUD, but hide it whenever the cinematic overlay is active.
		for (class_2960 vanillaElement : new class_2960[] {
				VanillaHudElements.HOTBAR,
				VanillaHudElements.CROSSHAIR,
				VanillaHudElements.ARMOR_BAR,
				VanillaHudElements.HEALTH_BAR,
				VanillaHudElements.FOOD_BAR,
				VanillaHudElements.AIR_BAR,
				VanillaHudElements.MOUNT_HEALTH,
				VanillaHudElements.INFO_BAR,
				VanillaHudElements.EXPERIENCE_LEVEL,
				VanillaHudElements.HELD_ITEM_TOOLTIP,
				VanillaHudElements.STATUS_EFFECTS,
				VanillaHudElements.CHAT,
				VanillaHudElements.OVERLAY_MESSAGE,
				VanillaHudElements.SCOREBOARD,
				VanillaHudElements.BOSS_BAR
		}) {
			// Each listed stock element is wrapped, not removed, so it still renders normally
			// whenever the overlay is off.
			HudElementRegistry.replaceElement(vanillaElement, original -> (drawContext, tickCounter) -> {
				if (!CinematicController.isOverlayActive()) {
					original.render(drawContext, tickCounter);
				}
			});
		}

		// SkillItem reaches the client only through these static hooks. The item's use, its key
		// hint and its default hint all route into this class and SkillKeys.
		SkillItem.onUse = ShootingStarDemoClient::onUse;
		SkillItem.hintFactory = SkillKeys::getKeyLabel;
		SkillItem.defaultHint = () -> SkillKeys.getKeyDisplayName(SkillKeys.skillMenuKey).getString();

		// Right-clicking an entity with a skill item uses the item as well (client side).
		UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
			// Only the skill-item branch returns field_5814 after casting and calling method_6104.
			// Every other case returns field_5811.
			if (world.method_8608() && !player.method_7325()) {
				if (player.method_5998(hand).method_7909() instanceof SkillItem skillItem) {
					onUse(player, skillItem);
					player.method_6104(hand);
					return class_1269.field_5814;
				}
				return class_1269.field_5811;
			}
			return class_1269.field_5811;
		});

		ShootingStarDemo.LOGGER.info("The Stellar Remote answers to its wielder.");
	}

	private static void tick(class_310 client) {
		// Cooldowns and the warp view advance every tick, even while the game is paused.
		MagicManager.tickCooldowns();
		WarpController.tick(client);
		SpellEffectReporter.notifyPlayer(client);
		// The cinematic track and the effects only advance while the game is not paused.
		boolean menuGamePaused = client.method_1493();
		if (!menuGamePaused) {
			CinematicController.tickTrack();
		}
		// The while loop drains every queued press. Presses are consumed even when no player
		// exists to receive the notice.
		while (SkillKeys.cutscenesKey.method_1436()) {
			String notice = CinematicController.toggleCutscenes();
			if (notice != null && client.field_1724 != null) {
				client.field_1724.method_7353(
						class_2561.method_43470(notice).method_27692(class_124.field_1065), true);
			}
		}
		if (!menuGamePaused) {
			EffectManager.tick(client);
		}

		class_746 player = client.field_1724;
		// Presses of the menu key are consumed even when a screen is open or there is no player,
		// so they do not fire later.
		while (SkillKeys.skillMenuKey.method_1436()) {
			if (player != null && client.field_1755 == null) {
				openMenu(client, player);
			}
		}

		// Every binding of every skill set is drained each tick. A press selects its skill only
		// when no screen is open and the player holds an item of that set.
		for (SkillSet skillSet : SkillSet.getAllSets()) {
			for (Skill skill : skillSet.skills) {
				class_304 binding = SkillKeys.getBinding(skill);
				while (binding.method_1436()) {
					if (client.field_1755 == null && SkillItem.isHolding(player, skillSet)) {
						MagicManager.select(skill);
					}
				}
			}
		}
	}

	/**
	 * The menu key opens the warp view.
	 */
	private static void openMenu(class_310 client, class_1657 player) {
		WarpController.open(client);
	}

	private static void onUse(class_1657 player, SkillItem skillItem) {
		// The skill that gets cast is the one currently selected for the item's skill, not the
		// item's own skill.
		Skill skill = MagicManager.getSelected(skillItem.skill);

		// Sneaking switches to the next skill instead of casting.
		if (player.method_5715()) {
			// Sneaking cycles the selection and never casts, even while the skill is recharging.
			MagicManager.select(MagicManager.nextMagic(skillItem.skill));
			return;
		}

		int remaining = MagicManager.getCooldown(skill);
		// The remaining cooldown is rounded up to whole seconds at 20 per second. For example, 21
		// gives (21+19)/20 = 2s, and 1 gives 1s.
		if (remaining > 0) {
			player.method_7353(
					class_2561.method_43470(skill.getDisplayName()
									+ " is recharging — " + ((remaining + 19) / 20) + "s")
							.method_27692(class_124.field_1064), true);
			return;
		}

		PowerLevel power = SkillSettings.getStats(skill);
		// The server receives the skill's index across all sets, together with the power value,
		// max damage and speed from SkillSettings.
		ClientPlayNetworking.send(new CastPacket(SkillSet.getIndex(skill),
				power.getValue(), power.getMaxDamage(), power.getSpeed()));
	}
}
