package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.Spell;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The client keys for the skill menu, the cutscenes and each skill.
 */
public final class SkillKeyBindings {
	public static KeyMapping skillMenuKey;
	public static KeyMapping cutscenesKey;

	/**
	 * Identity maps kept as exact inverses of each other. Both are filled only in registerKeys, so
	 * they are empty until it has run.
	 */
	private static final Map<Spell, KeyMapping> skillKeys = new IdentityHashMap<>();
	private static final Map<KeyMapping, Spell> keySkills = new IdentityHashMap<>();

	private SkillKeyBindings() {}

	public static void registerKeys() {
		KeyMapping.Category category = KeyMapping.Category.register(
				Identifier.fromNamespaceAndPath("shooting_star_demo", "general"));
		skillMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.shooting_star_demo.skill_menu", InputConstants.Type.KEYBOARD, 11, category, 0));
		cutscenesKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.shooting_star_demo.cutscenes", InputConstants.Type.KEYBOARD, 13, category, 1));

		// Each skill set gets its own key category.
		for (SkillSet skillSet : SkillSet.getAll()) {
			KeyMapping.Category skillCategory = KeyMapping.Category.register(skillSet.id);
			for (int i = 0; i < skillSet.skills.size(); i++) {
				Spell skill = skillSet.skills.get(i);
				int defaultKey = skill.getKeyCode();
				// letters 'A'..'Z' map to key codes starting at 4
				if (defaultKey >= 65 && defaultKey <= 90) {
					// E.g. 'C' (67) becomes 4 + 2 = 6.
					defaultKey = 4 + (defaultKey - 65);
				} else {
					// Any default key outside 'A'..'Z' leaves the skill unbound.
					defaultKey = InputConstants.UNKNOWN.getValue();
				}

				KeyMapping keyMapping = KeyMappingHelper.registerKeyMapping(new KeyMapping(
						skillSet.getKeyName(skill), InputConstants.Type.KEYBOARD, defaultKey, skillCategory, i));
				skillKeys.put(skill, keyMapping);
				keySkills.put(keyMapping, skill);
			}
		}
	}

	/** The key mapping registered for a skill. */
	public static KeyMapping getKeyMapping(Spell skill) {
		return skillKeys.get(skill);
	}

	/** Short name of the key bound to a skill, as shown in the HUD. */
	public static String getKeyName(Spell skill) {
		return abbreviateKey(skillKeys.get(skill));
	}

	/**
	 * Shortens a key name: single words to at most three characters, several words to their
	 * initials (words starting with a digit kept whole), at most four characters.
	 */
	public static String abbreviateKey(KeyMapping keyMapping) {
		// An unbound key gives an empty string, and the HUD then draws no key tag.
		if (keyMapping.isUnbound()) {
			return "";
		}
		String name = getKeyComponent(keyMapping).getString();
		if (name.length() <= 3) {
			return name;
		}
		// E.g. "Space" becomes "Spa", "Left Shift" becomes "LS" and "Keypad 1" becomes "K1". The
		// split is on single spaces, so repeated spaces leave empty words, which are skipped
		// below.
		String[] words = name.split(" ");
		if (words.length == 1) {
			return name.substring(0, 3);
		}
		StringBuilder abbreviation = new StringBuilder();
		for (String word : words) {
			if (word.isEmpty()) {
				continue;
			}
			abbreviation.append(Character.isDigit(word.charAt(0)) ? word : word.substring(0, 1));
		}
		// A digit word is kept whole, so the result can grow past four characters before this cut.
		return abbreviation.length() <= 4 ? abbreviation.toString() : abbreviation.substring(0, 4);
	}

	/** Single-character keyboard keys as their upper-cased character; all others by their translated name. */
	public static Component getKeyComponent(KeyMapping keyMapping) {
		String key = keyMapping.saveString();
		String prefix = "key.keyboard.";
		// Only one-character keyboard names such as "key.keyboard.a" take this path, giving "A".
		if (key.startsWith(prefix) && key.length() == prefix.length() + 1) {
			return Component.literal(key.substring(prefix.length()).toUpperCase(Locale.ROOT));
		}
		return keyMapping.getTranslatedKeyMessage();
	}

	/** Rebinds a skill's key and saves the game options. */
	public static void bindKey(Spell skill, InputConstants.Key key) {
		skillKeys.get(skill).setKey(key);
		// Rebuilds the lookup from keys to mappings so the new binding takes effect, then persists
		// it.
		KeyMapping.resetMapping();
		Minecraft.getInstance().options.save();
	}

	/**
	 * Other mappings bound to the same key as this skill's key, leaving out debug keys and
	 * the keys of skills in other skill sets.
	 */
	public static List<KeyMapping> findConflicts(Spell skill) {
		KeyMapping own = skillKeys.get(skill);
		List<KeyMapping> conflicts = new ArrayList<>();
		if (own.isUnbound()) {
			return conflicts;
		}

		SkillSet ownSet = SkillSet.getSetOf(skill);
		for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
			// The skill's own mapping is excluded by identity. Mappings that belong to no skill
			// always count unless they are debug keys.
			if (other != own && other.same(own) && other.getCategory() != KeyMapping.Category.DEBUG
					&& (keySkills.get(other) == null || SkillSet.getSetOf(keySkills.get(other)) == ownSet)) {
				conflicts.add(other);
			}
		}
		return conflicts;
	}
}
