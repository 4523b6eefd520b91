// Stand-in for Minecraft's GUI texture setup (intermediary class_11231): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * The textures a GUI element samples: {@code texture} with {@code sampler} (both null for an untextured element), and whether
 * the light map is bound too.
 */
public record class_11231(GpuTextureView texture, class_12137 sampler, boolean lightmap) {
    /** No texture. */
    public static class_11231 method_70899() {
        return new class_11231(null, null, false);
    }

    /** One texture. */
    public static class_11231 method_70900(GpuTextureView texture, class_12137 sampler) {
        return new class_11231(texture, sampler, false);
    }

    /** One texture and the light map. */
    public static class_11231 method_70902(GpuTextureView texture, class_12137 sampler) {
        return new class_11231(texture, sampler, true);
    }
}
