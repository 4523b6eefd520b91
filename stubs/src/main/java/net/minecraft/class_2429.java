// Stand-in for Minecraft's connecting block (intermediary class_2429): only its direction -> side property map.
package net.minecraft;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class class_2429 {
    public static final Map<class_2350, class_2746> field_11329;

    static {
        Map<class_2350, class_2746> map = new EnumMap<>(class_2350.class);
        // Makes new properties here, where the game maps each side to its shared block state
        // property.
        map.put(class_2350.field_11043, class_2746.method_11825("north"));
        map.put(class_2350.field_11034, class_2746.method_11825("east"));
        map.put(class_2350.field_11035, class_2746.method_11825("south"));
        map.put(class_2350.field_11039, class_2746.method_11825("west"));
        map.put(class_2350.field_11036, class_2746.method_11825("up"));
        map.put(class_2350.field_11033, class_2746.method_11825("down"));
        field_11329 = Collections.unmodifiableMap(map);
    }

    private class_2429() {
    }
}
