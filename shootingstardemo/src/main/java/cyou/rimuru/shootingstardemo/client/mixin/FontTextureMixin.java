/*
 * Before method_4616 of class_1060 runs, passes the location and texture it receives to
 * WhiteSpaceTextures.registerIfWhiteSpace. The same WhiteSpaceTextures class is queried by
 * GlyphFilterMixin when it picks a glyph filter.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.WhiteSpaceTextures;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1060.class)
abstract class FontTextureMixin {
    @Inject(method = "method_4616", at = @At("HEAD"))
    private void shootingStarDemo$noteWhiteSpaceFont(class_2960 location, class_1044 texture, CallbackInfo ci) {
        WhiteSpaceTextures.registerIfWhiteSpace(location, texture);
    }
}
