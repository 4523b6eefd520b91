// Stand-in for Minecraft's vanilla items (intermediary class_1802): air (the empty stack's item), the netherite pickaxe and item registration.
package net.minecraft;

import java.util.function.Function;

public final class class_1802 {
    public static final class_1792 field_8162 =
            method_51348(class_5321.method_29179(class_7924.field_41197, class_2960.method_60656("air")), class_1792::new, new class_1792.class_1793());

    static {
        // A netherite pickaxe: netherite's speed (9) on the blocks a pickaxe mines.
        method_51348(class_5321.method_29179(class_7924.field_41197, class_2960.method_60656("netherite_pickaxe")), class_1792::new,
                new class_1792.class_1793().method_7889(1).method_24359().tool(class_6862.builtIn(class_7924.field_41254, "mineable/pickaxe",
                        "minecraft:stone", "minecraft:sandstone", "minecraft:red_sandstone", "minecraft:andesite", "minecraft:iron_block",
                        "minecraft:obsidian", "minecraft:crying_obsidian", "minecraft:magma_block", "minecraft:packed_ice", "minecraft:basalt",
                        "minecraft:blackstone", "minecraft:calcite", "minecraft:tuff", "minecraft:amethyst_block", "minecraft:pointed_dripstone",
                        "minecraft:dripstone_block", "minecraft:cobbled_deepslate", "minecraft:smooth_basalt", "minecraft:deepslate"), 9.0F));
    }

    private class_1802() {
    }

    public static class_1792 method_51348(class_5321<class_1792> key, Function<class_1792.class_1793, class_1792> factory,
                                          class_1792.class_1793 settings) {
        settings.registryKey = key;
        // Registers only the item, unlike Minecraft, whose item registration also maps a block
        // item to its block; the key is set first, as the item reads it for its translation key.
        return class_2378.method_10230(class_7923.field_41178, key.method_29177(), factory.apply(settings));
    }
}
