package cyou.rimuru.shootingstardemo.magic;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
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

public class MagicItem extends class_1792 {
    public final MagicElement element;

    /**
     * These are static and mutable, so a single assignment changes behaviour for every MagicItem
     * at once.
     */
    public static BiConsumer<class_1657, MagicItem> onUseCallback = (player, item) -> {};
    public static Function<MagicInstance, String> descriptionFunction = instance -> "";
    public static Supplier<String> hintSupplier = () -> "?";

    public MagicItem(MagicElement element, class_1792.class_1793 settings) {
        super(settings);
        this.element = element;
    }

    /**
     * The method_6047 stack is checked first, so when both stacks hold a MagicItem, that one is
     * returned. A null player gives null.
     */
    public static MagicItem findMagicInHand(class_1657 player) {
        if (player == null) return null;
        if (player.method_6047().method_7909() instanceof MagicItem item) return item;
        if (player.method_6079().method_7909() instanceof MagicItem item) return item;
        return null;
    }

    /**
     * Unlike findMagicInHand, this checks both stacks against the element. It returns true even
     * when the first stack holds a MagicItem of another element and the second holds the match.
     */
    public static boolean isHolding(class_1657 player, MagicElement element) {
        if (player == null) return false;
        if (player.method_6047().method_7909() instanceof MagicItem item && item.element == element) return true;
        return player.method_6079().method_7909() instanceof MagicItem item && item.element == element;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // The callback fires only when method_8608() is true for the world. Either way, the stack
        // from method_5998(hand) is wrapped by method_22427 and returned.
        if (world.method_8608())
            onUseCallback.accept(user, this);
        return class_1271.method_22427(user.method_5998(hand));
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 type) {
        Consumer<class_2561> list = tooltip::add;
        // Both lines build translation keys by appending a suffix to method_7876(). The hint line
        // gets hintSupplier's string as its only argument, and that string is fetched again every
        // time the tooltip is built.
        list.accept(class_2561.method_43471(method_7876() + ".lore").method_27692(class_124.field_1068));
        list.accept(class_2561.method_43469(method_7876() + ".hint", hintSupplier.get()).method_27692(class_124.field_1080));
    }
}
