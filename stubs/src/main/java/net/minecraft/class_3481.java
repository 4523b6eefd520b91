// Stand-in for Minecraft's block tags (intermediary class_3481): only the ones this mod names.
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_15486 = class_6862.builtIn(class_7924.field_41254, "anvil",
            "minecraft:anvil", "minecraft:chipped_anvil", "minecraft:damaged_anvil");

    private class_3481() {
    }
}
