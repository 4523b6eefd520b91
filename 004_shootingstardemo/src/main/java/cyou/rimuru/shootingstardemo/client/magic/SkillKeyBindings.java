package cyou.rimuru.shootingstardemo.client.magic;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side registry mapping each {@link Skill} to its own key binding, plus the skill-menu and
 * cutscene keys.
 */
public final class SkillKeyBindings {
	private SkillKeyBindings() {}

	/** Key for the skill menu. Registered in {@link #register()}. */
	public static class_304 skillMenuKey;

	/** Key for cutscene playback. Registered in {@link #register()}. */
	public static class_304 cutscenesKey;

	/** Every skill's key binding, keyed both ways so a key binding can find its {@link Skill}. */
	private static final Map<Skill, class_304> skillKeys = new IdentityHashMap<>();
	/**
	 * Both maps are filled together in register() and compare by reference, so any equals on Skill
	 * or class_304 is ignored.
	 */
	private static final Map<class_304, Skill> keyToSkill = new IdentityHashMap<>();

	/**
	 * Registers the skill-menu and cutscene keys and one key binding per skill, grouped in one
	 * category per skill set.
	 */
	public static void register() {
		String category = "key.category.shooting_star_demo.general";
		skillMenuKey = KeyBindingHelper.registerKeyBinding(new class_304("key.shooting_star_demo.skill_menu", class_3675.class_307.field_1668, GLFW.GLFW_KEY_H, category));
		// Until register() runs, skillMenuKey and cutscenesKey stay null.
		cutscenesKey = KeyBindingHelper.registerKeyBinding(new class_304("key.shooting_star_demo.cutscenes", class_3675.class_307.field_1668, GLFW.GLFW_KEY_J, category));

		for (SkillSet skillSet : SkillSet.all()) {
			class_2960 skillId = skillSet.id;
			// Each set gets its own category built from its id; namespace "a" and path "b" give
			// "key.category.a.b".
			String perSkillCategory = "key.category." + skillId.method_12836() + "." + skillId.method_12832();

			for (int index = 0; index < skillSet.skills.size(); index++) {
				Skill skill = skillSet.skills.get(index);
				// A defaultKeyCode of 0 means no default was given, so the code of
				// class_3675.field_16237 is used instead.
				int defaultKey = (skill.defaultKeyCode() == 0) ? class_3675.field_16237.method_1444() : skill.defaultKeyCode();
				class_304 binding = KeyBindingHelper.registerKeyBinding(new class_304(
					skillSet.translationKey(skill),
					class_3675.class_307.field_1668,
					defaultKey,
					perSkillCategory
				));
				skillKeys.put(skill, binding);
				keyToSkill.put(binding, skill);
			}
		}
	}

	/** The key binding for {@code skill}, or {@code null} if none is registered. */
	public static class_304 getKeyBinding(Skill skill) {
		return skillKeys.get(skill);
	}

	/**
	 * A short, abbreviated label for {@code skill}'s bound key (see {@link #abbreviateKeyName}),
	 * or an empty string when the skill is unbound.
	 */
	public static String getKeyLabel(Skill skill) {
		return abbreviateKeyName(getKeyBinding(skill));
	}

	/**
	 * Abbreviates the bind's key for compact display in a HUD slot.
	 *
	 * <p>Names of up to three characters are kept as they are; a single longer word is cut to its
	 * first three letters; several words are collapsed to their initials (words starting with a
	 * digit are kept whole), e.g. {@code "Right Shift"} becomes {@code "RS"}, cut to at most four
	 * characters.
	 */
	public static String abbreviateKeyName(class_304 binding) {
		if (binding.method_1415()) return "";
		String name = getBoundKeyText(binding).getString();
		if (name.length() <= 3) return name;
		String[] words = name.split(" ");
		if (words.length == 1) return name.substring(0, 3);
		StringBuilder abbreviation = new StringBuilder();
		for (String word : words) {
			// Consecutive spaces produce empty words, which are skipped.
			if (word.isEmpty()) continue;
			// A word that starts with a digit is kept whole, so "Keypad 10" becomes "K10".
			abbreviation.append(Character.isDigit(word.charAt(0)) ? word : word.substring(0, 1));
		}
		// The result is cut to four characters, so a five-word name "A B C D E" gives "ABCD".
		return abbreviation.length() <= 4 ? abbreviation.toString() : abbreviation.substring(0, 4);
	}

	/**
	 * A single-letter keyboard bind's name as its upper-case letter (e.g. {@code key.keyboard.h => "H"})
	 * rather than its localized text. Other binds fall back to the localized text.
	 */
	public static class_2561 getBoundKeyText(class_304 binding) {
		String translateKey = binding.method_1428();
		String prefix = "key.keyboard.";
		// Only exactly one character after the prefix qualifies; "key.keyboard.left.shift" falls
		// back to the localized text.
		if (translateKey.startsWith(prefix) && translateKey.length() == prefix.length() + 1) {
			return class_2561.method_43470(translateKey.substring(prefix.length()).toUpperCase(Locale.ROOT));
		}
		return binding.method_16007();
	}

	/**
	 * Rebinds {@code skill} to {@code key}, refreshes the key lookup and saves the options.
	 */
	public static void setBoundKey(Skill skill, class_3675.class_306 key) {
		// skill must have a registered binding; for an unknown skill the lookup returns null.
		skillKeys.get(skill).method_1422(key);
		// The key lookup must be refreshed after the rebind and before saving, or presses of the
		// new key would not resolve to this binding.
		class_304.method_1426();
		class_310.method_1551().field_1690.method_1640();
	}

	/**
	 * Every key bind that shares {@code skill}'s current key: vanilla binds and skills of the same
	 * skill set. Empty when {@code skill} is unbound.
	 */
	public static List<class_304> findConflicts(Skill skill) {
		class_304 candidate = skillKeys.get(skill);
		List<class_304> conflicts = new ArrayList<>();
		// An unbound key never conflicts, so the result is an empty list.
		if (candidate.method_1415()) return conflicts;

		SkillSet candidateSet = SkillSet.setOf(skill);
		for (class_304 other : class_310.method_1551().field_1690.field_1839) {
			if (other == candidate) continue;
			if (!other.method_1435(candidate)) continue; // not bound to the same key

			Skill otherSkill = keyToSkill.get(other); // null for vanilla binds
			// Skills of other sets may share a key; vanilla binds and same-set skills clash.
			if (otherSkill == null || SkillSet.setOf(otherSkill) == candidateSet) {
				conflicts.add(other);
			}
		}
		return conflicts;
	}
}
