// Stand-in for Minecraft's built-in registries (intermediary class_7923): sounds, blocks, items, item groups, chunk ticket types.
package net.minecraft;

import java.lang.invoke.MethodHandles;

public final class class_7923 {
    public static final class_2378<class_3414> field_41172 = new class_2378<>(class_5321.method_29180(class_2960.method_60656("sound_event")));
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254);
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197);
    public static final class_2378<class_1761> field_44687 = new class_2378<>(class_5321.method_29180(class_2960.method_60656("creative_mode_tab")));
    public static final class_2378<class_3230> field_55881 = new class_2378<>(class_5321.method_29180(class_2960.method_60656("ticket_type")));

    static {
        // Bootstrap: the vanilla blocks, items and item groups are registered as soon as any registry is used.
        try {
            MethodHandles.lookup().ensureInitialized(class_2246.class);
            MethodHandles.lookup().ensureInitialized(class_1802.class);
            MethodHandles.lookup().ensureInitialized(class_7706.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private class_7923() {
    }
}
