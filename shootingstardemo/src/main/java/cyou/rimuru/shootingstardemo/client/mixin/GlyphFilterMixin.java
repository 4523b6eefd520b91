/*
 * Changes the filter mode that comp_4056 of class_11243 passes to class_12136.method_75294. A
 * glyph whose texture WhiteSpaceTextures recognises gets FilterMode.LINEAR, and every other glyph
 * keeps the font's filter.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import cyou.rimuru.shootingstardemo.client.magic.WhiteSpaceTextures;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Environment(EnvType.CLIENT)
@Mixin(class_11243.class)
abstract class GlyphFilterMixin {
    @ModifyArg(method = "comp_4056",
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/class_12136;method_75294(Lcom/mojang/blaze3d/textures/FilterMode;)Lnet/minecraft/class_12137;"))
    private FilterMode shootingStarDemo$smoothWhiteSpace(FilterMode fontFilter) {
        // The mixin instance is the target object, so the double cast reaches its accessors.
        class_11243 glyph = (class_11243) (Object) this;
        GpuTextureView texture = glyph.comp_4637().comp_4629();
        // A null texture view falls back to the font's filter.
        return texture != null && WhiteSpaceTextures.isWhiteSpaceTexture(texture.texture())
                ? FilterMode.LINEAR : fontFilter;
    }
}
