// Stand-in for Minecraft's vanilla item groups (intermediary class_7706): only the group this mod adds to, registered empty.
package net.minecraft;

public final class class_7706 {
    public static final class_5321<class_1761> field_40202 = register("combat");

    private class_7706() {
    }

    private static class_5321<class_1761> register(String path) {
        class_2960 id = class_2960.method_60656(path);
        class_2378.method_10230(class_7923.field_44687, id,
                new class_1761.class_7913().method_47321(class_2561.method_43471("itemGroup." + path)).method_47324());
        return class_5321.method_29179(class_7923.field_44687.key(), id);
    }
}
