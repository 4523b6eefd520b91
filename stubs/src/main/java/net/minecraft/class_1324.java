// Stand-in for Minecraft's attribute instance (intermediary class_1324): base value and modifiers by id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1324 {
    private final class_1320 attribute;
    private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();

    public class_1324(class_1320 attribute) {
        this.attribute = attribute;
    }

    /** Adds a modifier that is not saved, replacing one with the same id. */
    public void method_55696(class_1322 modifier) {
        modifiers.put(modifier.comp_2447(), modifier);
    }

    public boolean method_6200(class_2960 id) {
        return modifiers.remove(id) != null;
    }

    /** Host side (and motion): the value with every modifier applied. */
    public double value() {
        double base = attribute.defaultValue, v = base;
        for (class_1322 m : modifiers.values()) {
            if (m.comp_2450() == class_1322.class_1323.field_6328) v += m.comp_2449();
        }
        double sum = v;
        for (class_1322 m : modifiers.values()) {
            if (m.comp_2450() == class_1322.class_1323.field_6330) sum += v * m.comp_2449();
        }
        for (class_1322 m : modifiers.values()) {
            if (m.comp_2450() == class_1322.class_1323.field_6331) sum *= 1 + m.comp_2449();
        }
        return sum;
    }
}
