package cyou.rimuru.shootingstardemo.magic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cyou.rimuru.shootingstardemo.net.CooldownsPayload;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side entry point for casting skills. Before a skill is cast it checks that the player is
 * alive, not spectating, holding the skill set's item, and that the skill is off cooldown.
 * Cooldowns are tracked per player, per skill.
 */
public final class SkillCaster {
	/**
	 * Keyed by player UUID. Each array holds, per global skill index, the game time at which that
	 * skill is ready again; 0 means it has never been used.
	 */
	private static final Map<UUID, long[]> cooldowns = new HashMap<>();
	private static final int TICKS_PER_SECOND = 20;

	private SkillCaster() {}

	/** Casts the skill in the given global slot (see {@link SkillSet#getSkill}). */
	public static void castSlot(ServerPlayer player, int slot, float aimX, float aimY, float aimZ) {
		Spell skill = SkillSet.getSkill(slot);
		if (skill == null) return;
		// The slot comes from the client; getSkill returns null for any slot out of range, so an
		// unknown slot is ignored instead of throwing.
		tryCast(player, skill, new CastContext(aimX, aimY, aimZ).resolve(skill));
	}

	/** Casts a specific skill, with a server-resolved context (see {@link CastContext#of(Spell)}). */
	public static void castSkill(ServerPlayer player, Spell skill) {
		tryCast(player, skill, CastContext.of(skill));
	}

	/** Casts {@code skill} with the supplied context, enforcing all server-side gates. */
	public static void tryCast(ServerPlayer player, Spell skill, CastContext ctx) {
		SkillSet set = SkillSet.getSetOf(skill);
		if (set == null) return;
		// The player must be alive, not spectating, and holding this set's item.
		if (!player.isAlive() || player.isSpectator()) return;
		if (!SkillItem.isHolding(player, set)) return;

		int index = SkillSet.indexOf(skill);
		// Timers are absolute times on this level's game clock, so they must be compared against
		// the same clock.
		long now = player.level().getGameTime();
		long[] timers = getCooldowns(player);
		if (now < timers[index]) {
			long remaining = timers[index] - now;
			// Rounds up to whole seconds: 21 ticks left shows (21 + 19) / 20 = 2s and 20 ticks
			// shows 1s, so it never shows 0s while still recharging.
			sendActionBar(player, skill.getName() + " is recharging — " + ((remaining + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND) + "s");
			return;
		}
		// The cooldown is checked before the handler runs and set only after it succeeds.
		if (!set.invoke(player, skill, ctx)) return; // the handler refused -- the cooldown is not spent

		// creative players always get a fixed 20-tick cooldown
		timers[index] = now + (player.isCreative() ? 20 : skill.getCooldown());
		syncCooldowns(player);
	}

	/** Remaining cooldown for one skill, in ticks. */
	public static int getRemainingTicks(ServerPlayer player, Spell skill) {
		// Clamped at 0 because expired timers lie in the past.
		return (int) Math.max(0, getCooldowns(player)[SkillSet.indexOf(skill)] - player.level().getGameTime());
	}

	/** Shows a short purple overlay message to the player. */
	public static void sendActionBar(ServerPlayer player, String text) {
		player.sendOverlayMessage(Component.literal(text).withStyle(ChatFormatting.DARK_PURPLE));
	}

	/** Pushes the player's per-skill cooldown timers to their client. */
	public static void syncCooldowns(ServerPlayer player) {
		long now = player.level().getGameTime();
		long[] timers = getCooldowns(player);
		int[] remaining = new int[timers.length];
		int[] totals = new int[timers.length];
		for (int i = 0; i < timers.length; i++) {
			remaining[i] = (int) Math.max(0, timers[i] - now);
			// Uses the same duration rule as tryCast, so the client's total matches the timer the
			// server set.
			totals[i] = player.isCreative() ? 20 : SkillSet.getSkill(i).getCooldown();
		}
		ServerPlayNetworking.send(player, new CooldownsPayload(remaining, totals));
	}

	/** Drops all tracked cooldowns. */
	public static void clearAll() {
		cooldowns.clear();
	}

	private static long[] getCooldowns(ServerPlayer player) {
		// Created on first use, sized to the number of skills registered at that moment.
		return cooldowns.computeIfAbsent(player.getUUID(), id -> new long[SkillSet.skillCount()]);
	}
}
