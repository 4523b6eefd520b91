package cyou.rimuru.shootingstardemo.magic;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * An item that grants one {@link SkillSet}: a skill of that set can only be cast
 * while the item is held in either hand.
 */
public class SkillItem extends class_1792 {

    /** The skill set this item grants. */
    public final SkillSet skillSet;

    /** Called on the client when the item is used. No-op by default. */
    public static BiConsumer<class_1657, SkillItem> onUseHook = (player, item) -> {};

    /** Maps a skill to text; returns an empty string by default. */
    public static Function<Skill, String> keyFunction = skill -> "";

    /** Supplies the argument of the tooltip's hint line. */
    public static Supplier<String> hintSupplier = () -> "?";

    public SkillItem(SkillSet skillSet, class_1792.class_1793 settings) {
        super(settings);
        this.skillSet = skillSet;
    }

    /**
     * The first held {@link SkillItem} (main hand, then off hand), or
     * {@code null} if neither holds one or the player is {@code null}.
     */
    public static SkillItem findHeldSkill(class_1657 player) {
        if (player == null) return null;
        // The main hand wins when both hands hold a skill item.
        if (player.method_6047().method_7909() instanceof SkillItem held) return held;
        return player.method_6079().method_7909() instanceof SkillItem held ? held : null;
    }

    /** Whether {@code player}'s held items grant {@code set}. */
    public static boolean isHolding(class_1657 player, SkillSet set) {
        // Sets are compared by reference; either hand is enough.
        return player != null
                && ((player.method_6047().method_7909() instanceof SkillItem main && main.skillSet == set)
                || (player.method_6079().method_7909() instanceof SkillItem off && off.skillSet == set));
    }

    /**
     * On the client, passes the use to {@link #onUseHook}. Always succeeds with the held stack.
     */
    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        // Only the client side calls the hook; both sides return the same result.
        if (world.method_8608()) {
            onUseHook.accept(player, this);
        }
        return class_1271.method_22427(player.method_5998(hand));
    }

    // --- hint text -----------------------------------------------------------

    /**
     * Adds the item's {@code .lore} line and its {@code .hint} line, filled with the text
     * of {@link #hintSupplier}.
     */
    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 level, List<class_2561> tooltip, class_1836 flag) {
        tooltip.add(class_2561.method_43471(method_7876() + ".lore").method_27692(class_124.field_1068));
        // hintSupplier is called each time the tooltip is built, so its text can change between
        // builds.
        tooltip.add(class_2561.method_43469(method_7876() + ".hint", hintSupplier.get())
                .method_27692(class_124.field_1080));
    }
}
