// Stand-in for Minecraft's game rules (intermediary class_1928): only the rule this mod reads.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1928 {
    public static final class_4313<Boolean> field_19388 = new class_4313<>("mobGriefing", true);

    private final Map<class_4313<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T method_76185(class_4313<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue);
    }

    /** Host side: changes a rule. */
    public <T> void set(class_4313<T> rule, T value) {
        values.put(rule, value);
    }

    /** A rule's key with its default value. */
    public static final class class_4313<T> {
        final String name;
        final T defaultValue;

        class_4313(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
