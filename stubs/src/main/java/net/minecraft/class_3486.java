// Stand-in for Minecraft's fluid tags (intermediary class_3486): only the ones this mod names.
package net.minecraft;

public final class class_3486 {
    public static final class_6862<class_3611> field_15518 =
            class_6862.builtIn(class_5321.method_29180(class_2960.method_60656("fluid")), "lava",
                    "minecraft:lava", "minecraft:flowing_lava");

    private class_3486() {
    }
}
