// Stand-in for Minecraft's vanilla blocks (intermediary class_2246): the flat world's blocks and every block this mod names.
package net.minecraft;

import java.util.function.Function;

public final class class_2246 {
    public static final class_2248 field_10124 = register("air", class_2248::new, settings(0.0F, 0.0F).air());
    public static final class_2248 field_10340 = register("stone", class_2248::new, settings(1.5F, 6.0F).method_29292());
    /**
     * Grass here is a plain block that never spreads or turns to dirt, unlike Minecraft's grass
     * block class.
     */
    public static final class_2248 field_10219 = register("grass_block", class_2248::new, settings(0.6F, 0.6F));
    public static final class_2248 field_10566 = register("dirt", class_2248::new, settings(0.5F, 0.5F));
    public static final class_2248 field_10253 = register("coarse_dirt", class_2248::new, settings(0.5F, 0.5F));
    public static final class_2248 field_9987 = register("bedrock", class_2248::new, settings(-1.0F, 3600000.0F));
    /**
     * Lava here is a plain block that carries the lava fluid, where Minecraft uses a fluid block
     * that flows.
     */
    public static final class_2248 field_10164 = register("lava", class_2248::new,
            settings(100.0F, 100.0F).fluid(class_3610.LAVA).method_9631(state -> 15));
    public static final class_2248 field_10102 = register("sand", class_2346::new, settings(0.5F, 0.5F));
    public static final class_2248 field_10534 = register("red_sand", class_2346::new, settings(0.5F, 0.5F));
    public static final class_2248 field_10255 = register("gravel", class_2346::new, settings(0.6F, 0.6F));
    public static final class_2248 field_9979 = register("sandstone", class_2248::new, settings(0.8F, 0.8F).method_29292());
    public static final class_2248 field_10344 = register("red_sandstone", class_2248::new, settings(0.8F, 0.8F).method_29292());
    public static final class_2248 field_10115 = register("andesite", class_2248::new, settings(1.5F, 6.0F).method_29292());
    public static final class_2248 field_10085 = register("iron_block", class_2248::new, settings(5.0F, 6.0F).method_29292());
    public static final class_2248 field_10540 = register("obsidian", class_2248::new, settings(50.0F, 1200.0F).method_29292());
    public static final class_2248 field_22423 = register("crying_obsidian", class_2248::new,
            settings(50.0F, 1200.0F).method_29292().method_9631(state -> 10));
    /**
     * This stub's magma block is a plain block and hurts nothing standing on it, unlike
     * Minecraft's, which damages entities on top.
     */
    public static final class_2248 field_10092 = register("magma_block", class_2248::new,
            settings(0.5F, 0.5F).method_29292().method_9631(state -> 3));
    public static final class_2248 field_10225 = register("packed_ice", class_2248::new, settings(0.5F, 0.5F));
    public static final class_2248 field_10081 = register("dragon_egg", class_2346::new, settings(3.0F, 9.0F).method_9631(state -> 1));
    public static final class_2248 field_22091 = register("basalt", class_2248::new, settings(1.25F, 4.2F).method_29292());
    public static final class_2248 field_23869 = register("blackstone", class_2248::new, settings(1.5F, 6.0F).method_29292());
    public static final class_2248 field_27114 = register("calcite", class_2248::new, settings(0.75F, 0.75F).method_29292());
    public static final class_2248 field_27115 = register("tinted_glass", class_2248::new, settings(0.3F, 0.3F));
    public static final class_2248 field_27165 = register("tuff", class_2248::new, settings(1.5F, 6.0F).method_29292());
    public static final class_2248 field_27159 = register("amethyst_block", class_2248::new, settings(1.5F, 1.5F).method_29292());
    /**
     * Pointed dripstone is a plain block here, while Minecraft gives it its own class with a thin,
     * non-full shape.
     */
    public static final class_2248 field_28048 = register("pointed_dripstone", class_2248::new, settings(1.5F, 3.0F));
    public static final class_2248 field_28049 = register("dripstone_block", class_2248::new, settings(1.5F, 1.0F).method_29292());
    public static final class_2248 field_29031 = register("cobbled_deepslate", class_2248::new, settings(3.5F, 6.0F).method_29292());
    public static final class_2248 field_29032 = register("smooth_basalt", class_2248::new, settings(1.25F, 4.2F).method_29292());
    public static final class_2248 field_28888 = register("deepslate", class_2248::new, settings(3.0F, 6.0F).method_29292());

    private class_2246() {
    }

    public static class_2248 method_63053(class_5321<class_2248> key, Function<class_4970.class_2251, class_2248> factory,
                                          class_4970.class_2251 settings) {
        settings.registryKey = key;
        return class_2378.method_10230(class_7923.field_41175, key.method_29177(), factory.apply(settings));
    }

    /** Never: e.g. no entity type may spawn on the block. */
    public static boolean method_26114(class_2680 state, class_1922 world, class_2338 pos, class_1299<?> type) {
        return false;
    }

    private static class_4970.class_2251 settings(float hardness, float resistance) {
        return class_4970.class_2251.method_9637().method_9629(hardness, resistance);
    }

    private static class_2248 register(String path, Function<class_4970.class_2251, class_2248> factory, class_4970.class_2251 settings) {
        return method_63053(class_5321.method_29179(class_7924.field_41254, class_2960.method_60656(path)), factory, settings);
    }
}
