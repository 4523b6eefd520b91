// Stand-in for Minecraft's item (intermediary class_1792) with its settings (class_1793) and tooltip context (class_9635): only the members this mod calls.
package net.minecraft;

import java.util.function.Consumer;

public class class_1792 {
    private final class_1793 settings;

    public class_1792(class_1793 settings) {
        this.settings = settings;
    }

    /** Right click with the item in hand. */
    public class_1269 method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }

    /** Adds the item's tooltip lines. */
    public void method_67187(class_1799 stack, class_9635 context, class_10712 display, Consumer<class_2561> tooltip, class_1836 type) {
    }

    /** The tool's speed on the block: its speed on the blocks it mines, else the hand's. */
    float miningSpeed(class_2680 state) {
        return correctFor(state) ? settings.toolSpeed : 1.0F;
    }

    /** Whether the item is a tool that mines the block (and harvests it). */
    boolean correctFor(class_2680 state) {
        return settings.mineable != null && state.method_26164(settings.mineable);
    }

    /** "item.<ns>.<path>", or "block.<ns>.<path>" for settings with the block prefix. */
    public String method_7876() {
        if (settings.registryKey == null) throw new IllegalStateException("Item has no registry key");
        class_2960 id = settings.registryKey.method_29177();
        return (settings.blockPrefixed ? "block." : "item.") + id.method_12836() + "." + id.method_12832();
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id != null ? id.toString() : "Item{?}";
    }

    public static class class_1793 {
        int maxCount = 64;
        class_1814 rarity = class_1814.field_8906;
        boolean fireproof;
        boolean blockPrefixed;
        class_5321<class_1792> registryKey;
        class_6862<class_2248> mineable;
        float toolSpeed;

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public class_1793 method_7894(class_1814 rarity) {
            this.rarity = rarity;
            return this;
        }

        public class_1793 method_24359() {
            this.fireproof = true;
            return this;
        }

        public class_1793 method_63685() {
            this.blockPrefixed = true;
            return this;
        }

        /** A tool of the given material's speed for the blocks of the tag. */
        class_1793 tool(class_6862<class_2248> mineable, float speed) {
            this.mineable = mineable;
            this.toolSpeed = speed;
            return this;
        }
    }

    /** What a tooltip is built for (world and settings); nothing of it is read here. */
    public interface class_9635 {
    }
}
