// Stand-in for Minecraft's sampler cache (intermediary class_12136): one GL sampler object per filter mode; only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;
import java.util.EnumMap;
import java.util.Map;

public class class_12136 {
    private final Map<FilterMode, class_12137> samplers = new EnumMap<>(FilterMode.class);

    /** The clamped sampler that filters with {@code mode}. */
    public class_12137 method_75294(FilterMode mode) {
        return samplers.computeIfAbsent(mode, class_12137::new);
    }
}
