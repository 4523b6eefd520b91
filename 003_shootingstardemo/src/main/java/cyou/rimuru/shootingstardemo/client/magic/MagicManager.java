/*
 * Holds client-side spell selection and cooldown display state: the chosen spell for each skill
 * set, cooldown arrays copied from a server payload, and an idle counter that resets on each
 * selection. applyPayload replaces both arrays. tickCooldowns moves the cooldowns and the idle
 * counter forward once per call. The getters index the arrays by SkillSet.indexOf.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import java.util.IdentityHashMap;
import java.util.Map;

import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.Spell;
import cyou.rimuru.shootingstardemo.net.CooldownsPayload;
import cyou.rimuru.shootingstardemo.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public final class MagicManager {
	/**
	 * Keyed by identity; a set with no entry falls back to its first skill.
	 */
	private static final Map<SkillSet, Spell> spellByGroup = new IdentityHashMap<>();
	private static int[] cooldownTicks = new int[0];
	private static int[] maxCooldownTicks = new int[0];
	/**
	 * Starts at the cap, so the client counts as long idle before any selection; tickCooldowns
	 * stops at this cap, so the counter cannot overflow.
	 */
	private static int idleTicks = Integer.MAX_VALUE / 2;

	private MagicManager() {
	}

	public static Spell getActiveSpell(SkillSet group) {
		return spellByGroup.getOrDefault(group, group.skills.getFirst());
	}

	public static void setActive(Spell spell) {
		SkillSet group = SkillSet.groupOf(spell);
		spellByGroup.put(group, spell);
		idleTicks = 0;
		Player player = Minecraft.getInstance().player;
		if (player != null) {
			player.level().playLocalSound(player.getX(), player.getY(), player.getZ(), ModSounds.STAFF_SELECT, SoundSource.PLAYERS,
				0.8F, 0.9F + group.skills.indexOf(spell) * 0.05F, false);
			player.sendOverlayMessage(Component.literal("\u2726 " + spell.getName()).withColor(spell.getColor()));
		}
	}

	public static Spell nextSpell(SkillSet group) {
		int index = group.skills.indexOf(getActiveSpell(group));
		// After the last skill, wraps back to the first.
		return group.skills.get((index + 1) % group.skills.size());
	}

	public static int getCooldownTicks(Spell spell) {
		int index = SkillSet.indexOf(spell);
		// A spell past the end of the last payload's array reports zero, which also covers the
		// case where no payload has arrived yet.
		return index < cooldownTicks.length ? cooldownTicks[index] : 0;
	}

	public static float getCooldownProgress(Spell spell) {
		int index = SkillSet.indexOf(spell);
		return index < cooldownTicks.length ? Math.min(1.0F, (float) cooldownTicks[index] / maxCooldownTicks[index]) : 0.0F;
	}

	public static int getMaxCooldownTicks(Spell spell) {
		int index = SkillSet.indexOf(spell);
		return index < maxCooldownTicks.length ? maxCooldownTicks[index] : spell.getCooldown();
	}

	public static int getIdleTicks() {
		return idleTicks;
	}

	public static void applyPayload(CooldownsPayload payload) {
		cooldownTicks = payload.remaining().clone();
		maxCooldownTicks = new int[cooldownTicks.length];
		for (int i = 0; i < maxCooldownTicks.length; i++) {
			// Durations are floored at 1, and default to 1 where the payload's list is shorter, so
			// getCooldownProgress never divides by zero.
			maxCooldownTicks[i] = Math.max(1, i < payload.durations().length ? payload.durations()[i] : 1);
		}
	}

	public static void tickCooldowns() {
		for (int i = 0; i < cooldownTicks.length; i++) {
			if (cooldownTicks[i] > 0) {
				cooldownTicks[i]--;
			}
		}
		if (idleTicks < Integer.MAX_VALUE / 2) {
			idleTicks++;
		}
	}
}
