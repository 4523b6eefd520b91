// Stand-in for Minecraft's input utilities (intermediary class_3675): keys by type and code, named after GLFW's key names; only the members this mod calls.
package net.minecraft;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.lwjgl.glfw.GLFW;

public final class class_3675 {
    /** Keyboard key names as in the key translation keys ("h", "left.shift", "keypad.1", "f11"), by GLFW key code. */
    private static final Map<Integer, String> KEY_NAMES = keyNames();

    public static final class_306 field_16237 = class_307.field_1668.method_1447(GLFW.GLFW_KEY_UNKNOWN);

    private class_3675() {
    }

    /** The keyboard key of a key event. */
    public static class_306 method_15985(class_11908 input) {
        return class_307.field_1668.method_1447(input.comp_4795());
    }

    /** Host side: the key whose translation key is {@code translationKey} ("key.keyboard.h", "key.mouse.left"), or the unknown key. */
    public static class_306 fromTranslationKey(String translationKey) {
        for (class_307 type : class_307.values()) {
            if (!translationKey.startsWith(type.prefix)) continue;
            String name = translationKey.substring(type.prefix.length());
            if (type == class_307.field_1668) return byName(name);
            for (int button = 0; button < 8; button++) {
                class_306 key = type.method_1447(button);
                if (key.method_1441().equals(translationKey)) return key;
            }
        }
        return field_16237;
    }

    /** Host side: the keyboard key named {@code name} ("h", "left.shift", "f11"), or the unknown key. */
    public static class_306 byName(String name) {
        for (Map.Entry<Integer, String> e : KEY_NAMES.entrySet()) {
            if (e.getValue().equals(name)) return class_307.field_1668.method_1447(e.getKey());
        }
        return field_16237;
    }

    /** GLFW_KEY_LEFT_SHIFT becomes "left.shift", GLFW_KEY_KP_1 "keypad.1", GLFW_KEY_LEFT_SUPER "left.win". */
    private static Map<Integer, String> keyNames() {
        Map<Integer, String> names = new HashMap<>();
        for (Field field : GLFW.class.getFields()) {
            String name = field.getName();
            if (!name.startsWith("GLFW_KEY_") || field.getType() != int.class
                    || name.equals("GLFW_KEY_LAST") || name.equals("GLFW_KEY_UNKNOWN")) continue;
            try {
                names.put(field.getInt(null), name.substring("GLFW_KEY_".length()).toLowerCase(Locale.ROOT)
                        .replace("kp_", "keypad_").replace("super", "win").replace('_', '.'));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return names;
    }

    /** A key or button: a type and a code. One instance per type and code. */
    public static final class class_306 {
        private final class_307 type;
        private final int code;
        private final String translationKey;

        private class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
            this.translationKey = type.prefix + type.name(code);
        }

        public int method_1444() {
            return code;
        }

        public String method_1441() {
            return translationKey;
        }

        /** Host side: the key's English name: "H", "Left Shift", "F11", "Keypad 1", "Left Button". */
        public String displayName() {
            if (this == field_16237) return "Not Bound";
            String name = type == class_307.field_1672 ? translationKey.substring(type.prefix.length()) + ".button"
                    : translationKey.substring(type.prefix.length());
            return Arrays.stream(name.split("\\."))
                    .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                    .collect(Collectors.joining(" "));
        }

        @Override
        public String toString() {
            return translationKey;
        }
    }

    /** Keyboard keys or mouse buttons. */
    public enum class_307 {
        field_1668("key.keyboard."),
        field_1672("key.mouse.");

        private final String prefix;
        private final Map<Integer, class_306> keys = new ConcurrentHashMap<>();

        class_307(String prefix) {
            this.prefix = prefix;
        }

        public class_306 method_1447(int code) {
            return keys.computeIfAbsent(code, c -> new class_306(this, c));
        }

        private String name(int code) {
            if (this == field_1672) return switch (code) {
                case 0 -> "left";
                case 1 -> "right";
                case 2 -> "middle";
                default -> String.valueOf(code + 1);
            };
            return KEY_NAMES.getOrDefault(code, "unknown");
        }
    }
}
