// Stand-in for Minecraft's glyph as drawn (intermediary class_11243): a glyph on a page of its font's atlas, and the sampler it is drawn with; only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.spongepowered.asm.mixin.Mixins;

public record class_11243(Page comp_4637) {
    /** The atlas page the glyph is on. */
    public record Page(GpuTextureView comp_4629) {
    }

    /** The sampler the glyph is drawn with: fonts filter to the nearest texel. */
    public class_12137 comp_4056() {
        Object[] filter = Mixins.invoke(this, "comp_4056",
                "Lnet/minecraft/class_12136;method_75294(Lcom/mojang/blaze3d/textures/FilterMode;)Lnet/minecraft/class_12137;", FilterMode.NEAREST);
        return RenderSystem.getSamplerCache().method_75294((FilterMode) filter[0]);
    }
}
