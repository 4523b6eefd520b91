/*
 * Forces the first boolean argument of class_1044.method_4527 to true whenever SpecialTextures
 * tracks this instance, and leaves it as passed otherwise, so a caller's true is never turned into
 * false.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.SpecialTextures;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_1044.class)
abstract class GlyphFilterMixin {

    @ModifyVariable(method = "method_4527", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private boolean shootingStarDemo$smoothWhiteSpace(boolean blur) {
        return blur || SpecialTextures.isTracked((class_1044) (Object) this);
    }
}
