package cyou.rimuru.shootingstardemo.magic;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_10712;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

/*
 * ============================================================================
 *  SKILL ITEM
 *
 *  An item bound to one skill set. The static hooks are set by the app:
 *  onUse runs on the client on right-click, hintFactory builds hint text for a
 *  skill, and defaultHint fills the tooltip's hint line.
 * ============================================================================
 */
public class SkillItem extends class_1792 {

    /** [app] Right-click hook (cast dispatch). */
    public static BiConsumer<class_1657, SkillItem> onUse = (player, item) -> {
    };

    /** [app] Builds hint text for a skill. */
    public static Function<Skill, String> hintFactory = skill -> "";

    /** [app] Argument of the tooltip's hint line. */
    public static Supplier<String> defaultHint = () -> "?";

    /** The skill set this item casts from. */
    public final SkillSet skill;

    /**
     * The set is fixed at construction; isHolding compares it by reference, so each set needs to
     * be handed one and the same instance.
     */
    public SkillItem(SkillSet skill, class_1792.class_1793 settings) {
        super(settings);
        this.skill = skill;
    }

    /** The SkillItem in hand — main first, then off — or null. */
    public static SkillItem findHeld(class_1657 player) {
        // The main hand wins: when both hands hold a SkillItem, the off-hand one is never
        // returned.
        if (player == null) return null;
        if (player.method_6047().method_7909() instanceof SkillItem item) return item;
        return player.method_6079().method_7909() instanceof SkillItem offItem ? offItem : null;
    }

    /** True if this exact set's item is held. */
    public static boolean isHolding(class_1657 player, SkillSet set) {
        if (player == null) return false;
        // Reference comparison: an item of another set never matches, even if that set holds the
        // same skills.
        return (player.method_6047().method_7909() instanceof SkillItem main && main.skill == set)
                || (player.method_6079().method_7909() instanceof SkillItem off && off.skill == set);
    }

    /** Right-click. Client-side: fire the app cast dispatch; server: no-op. */
    @Override
    public class_1269 method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        // The hook runs only when the world check passes, but the same result is returned either
        // way.
        if (world.method_8608()) onUse.accept(player, this);
        return class_1269.field_5812;
    }

    /**
     * Both keys derive from the item's translation key as "<key>.lore" and "<key>.hint".
     * defaultHint is read on every tooltip build, so replacing it takes effect at once.
     */
    @Override
    public void method_67187(class_1799 stack, class_1792.class_9635 context, class_10712 display,
                             Consumer<class_2561> tooltip, class_1836 type) {
        // A lore line, then a hint line filled with defaultHint's text.
        tooltip.accept(class_2561.method_43471(method_7876() + ".lore").method_27692(class_124.field_1068));
        tooltip.accept(class_2561.method_43469(method_7876() + ".hint", defaultHint.get()).method_27692(class_124.field_1080));
    }
}
