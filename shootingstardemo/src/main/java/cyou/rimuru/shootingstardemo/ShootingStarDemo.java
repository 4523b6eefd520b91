/*
 * Wires the mod together at startup. onInitialize fills the registries and loads the spell
 * classes. It then registers one client-to-server payload type and two server-to-client payload
 * types, and hooks networking, tick and shutdown events. Incoming cast packets go to
 * SpellCaster.castSkillAt along with the sending player, and joining players get their cooldowns
 * synced. Each server tick ends by advancing the spell manager and pending star removals, and
 * stopping the server clears spell and caster state.
 */
package cyou.rimuru.shootingstardemo;

import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.SpellCaster;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.net.CooldownPacket;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.registry.ModItems;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.registry.ModSpells;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarRemover;
import cyou.rimuru.shootingstardemo.star.TesseractCarver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class ShootingStarDemo implements ModInitializer {
	public static final String MOD_ID = "shooting_star_demo";

	/** File logger with a console fallback; writes to {@code shooting_star.log}. */
	public static final ShootingStarLogger LOGGER = new ShootingStarLogger();

	/**
	 * Both strings are built by decoded() during class initialization, so they are ready before
	 * onInitialize logs the notice.
	 */
	public static final String DEMO_NOTICE =
			decoded("RGVtbyBtYWRlIGJ5IHRpa3Rvay5jb20vQHJpbXVydS5kZXYgLSBBbGwgcmlnaHRzIHJlc2VydmVk");
	public static final String DEMO_HANDLE = decoded("dGlrdG9rLmNvbS9AcmltdXJ1LmRldg==");

	@Override
	public void onInitialize() {
		// Registries are filled first. The next four static calls make Java load and initialize
		// those spell classes now rather than on first cast.
		ModSounds.register();
		ModBlocks.init();
		ModSpells.register();
		ModItems.register();
		ShootingStarSpell.preload();
		GungnirSpell.noop();
		SevenStarsSpell.preload();
		TesseractCarver.warmUp();

		// Payload types are registered before the receiver for CastPacket.TYPE is attached,
		// because Fabric expects a type to be registered before a handler uses it.
		PayloadTypeRegistry.playC2S().register(CastPacket.TYPE, CastPacket.CODEC);
		PayloadTypeRegistry.playS2C().register(SpellEffectPacket.TYPE, SpellEffectPacket.CODEC);
		PayloadTypeRegistry.playS2C().register(CooldownPacket.TYPE, CooldownPacket.CODEC);

		ServerPlayNetworking.registerGlobalReceiver(CastPacket.TYPE, (payload, context) ->
				SpellCaster.castSkillAt(context.player(), payload.getSlot(), payload.getValue(),
						payload.getMaxValue(), payload.getInitial()));

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				SpellCaster.syncCooldowns(handler.method_32311()));
		// Both handlers run at the end of every server tick, in registration order.
		ServerTickEvents.END_SERVER_TICK.register(SpellManager::tickAll);
		ServerTickEvents.END_SERVER_TICK.register(ShootingStarRemover::tickPendingRemovals);
		// Static spell and caster state is emptied, so a later server started in the same JVM
		// begins without leftovers.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			SpellManager.clearAll();
			SpellCaster.reset();
		});

		LOGGER.info("The Shooting Star demo is armed with {} skills. {}",
				SkillSet.getSkillCount(), DEMO_NOTICE);
	}

	/**
	 * Reads standard Base64 as UTF-8 text. Malformed input throws IllegalArgumentException, which
	 * would abort class initialization.
	 */
	private static String decoded(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}
}
