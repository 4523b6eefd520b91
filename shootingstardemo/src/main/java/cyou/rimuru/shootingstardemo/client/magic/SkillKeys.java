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

/** The skill menu's keybinding, and each skill's own key binding - one per skill. */
public final class SkillKeys {
    /** Opens the skill menu; H by default. */
    public static class_304 skillMenuKey;

    /** Opens the cutscenes; J by default. */
    public static class_304 cutscenesKey;

    /**
     * Keyed by identity. The two maps are inverses, filled together in registerKeyBindings.
     */
    private static final Map<Skill, class_304> bindingBySkill = new IdentityHashMap<>();

    private static final Map<class_304, Skill> skillByBinding = new IdentityHashMap<>();

    private SkillKeys() {
    }

    /** Registers the menu keys and one key binding per skill. */
    public static void registerKeyBindings() {
        class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("shooting_star_demo", "general"));
        skillMenuKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.shooting_star_demo.skill_menu", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_H, category, 0));
        cutscenesKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.shooting_star_demo.cutscenes", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_J, category, 1));

        for (SkillSet set : SkillSet.getAllSets()) {
            // Each skill set gets its own category, named by the set's id.
            class_304.class_11900 skillCategory = class_304.class_11900.method_74698(set.id);

            for (int i = 0; i < set.skills.size(); i++) {
                Skill skill = set.skills.get(i);
                // The skill's own default key, or unbound when it has none (0).
                int defaultKey = skill.getDefaultKey() == 0
                        ? class_3675.field_16237.method_1444() : skill.getDefaultKey();
                class_304 binding = KeyBindingHelper.registerKeyBinding(new class_304(
                        set.getTranslationKey(skill), class_3675.class_307.field_1668, defaultKey, skillCategory, i));
                // A skill listed in two sets keeps the later set's binding here, while both
                // bindings map back to it.
                bindingBySkill.put(skill, binding);
                skillByBinding.put(binding, skill);
            }
        }
    }

    /** The keybinding for {@code skill}, or null if no set claims it. */
    public static class_304 getBinding(Skill skill) {
        return bindingBySkill.get(skill);
    }

    /** A skill's key's short label, or "" when unbound. */
    public static String getKeyLabel(Skill skill) {
        return getShortLabel(bindingBySkill.get(skill));
    }

    /** A key's short label for the HUD - "R", "F11", "MB4". */
    public static String getShortLabel(class_304 binding) {
        if (binding.method_1415()) {
            return "";
        }

        String name = getKeyDisplayName(binding).getString();
        // Names of up to 3 characters pass through. A single longer word is cut to 3, e.g.
        // "Escape" → "Esc".
        if (name.length() <= 3) {
            return name;
        }

        // For example, "Left Shift" → "LS", "Mouse Button 4" → "MB4" and "Keypad 1" → "K1". The
        // result is capped at 4 characters.
        String[] words = name.split(" ");
        if (words.length == 1) {
            return name.substring(0, 3);
        }

        // Words starting with a digit are kept whole, the others shrink to their first letter.
        StringBuilder label = new StringBuilder();
        for (String word : words) {
            // Repeated spaces split into empty words, which are skipped.
            if (!word.isEmpty()) {
                label.append(Character.isDigit(word.charAt(0)) ? word : word.substring(0, 1));
            }
        }
        return label.length() <= 4 ? label.toString() : label.substring(0, 4);
    }

    /** The bound key's name; single-letter keyboard keys are shown as the upper-case letter. */
    public static class_2561 getKeyDisplayName(class_304 binding) {
        String translationKey = binding.method_1428();
        // Exactly one character must follow the prefix, e.g. "key.keyboard.r" → "R". Longer names
        // such as "key.keyboard.f11" use the translated name.
        if (translationKey.startsWith("key.keyboard.") && translationKey.length() == "key.keyboard.".length() + 1) {
            return class_2561.method_43470(translationKey.substring("key.keyboard.".length()).toUpperCase(Locale.ROOT));
        }
        return binding.method_16007();
    }

    /** Binds {@code skill}'s key, in the live options and on disk. */
    public static void setBoundKey(Skill skill, class_3675.class_306 key) {
        // The skill must have been registered by registerKeyBindings; the map holds no others.
        class_304 binding = bindingBySkill.get(skill);
        binding.method_1422(key);

        // Refresh the key lookup, then save the options.
        class_304.method_1426();
        class_310.method_1551().field_1690.method_1640();
    }

    /**
     * The other bindings on the same key as {@code skill}'s, outside one excluded category;
     * other skills' bindings only count when they are in the same set.
     */
    public static List<class_304> getConflictingBindings(Skill skill) {
        class_304 binding = bindingBySkill.get(skill);
        List<class_304> conflicts = new ArrayList<>();
        if (binding.method_1415()) {
            return conflicts;
        }

        SkillSet set = SkillSet.getSetOf(skill);

        // Every binding in the options counts, not just this mod's. The skill's own binding is
        // excluded by identity.
        for (class_304 other : class_310.method_1551().field_1690.field_1839) {
            if (other != binding && other.method_1435(binding)
                    && other.method_1423() != class_304.class_11900.field_63465) {
                Skill otherSkill = skillByBinding.get(other);
                // Non-skill bindings always conflict. Skills of other sets may share the key,
                // since WarpController matches hot-keys only among the selected item's skills.
                if (otherSkill == null || SkillSet.getSetOf(otherSkill) == set) {
                    conflicts.add(other);
                }
            }
        }
        return conflicts;
    }
}
