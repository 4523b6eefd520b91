/*
 * After class_743.method_3129 fills in the input fields it inherits from class_744, this hook
 * overwrites them while MagicWheel is open. The six booleans become false and the two floats
 * become 0.0F. Running at TAIL is what lets these values override the original results instead of
 * being replaced by them.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.MagicWheel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
abstract class KeyboardInputMixin extends class_744 {

    @Inject(method = "method_3129", at = @At("TAIL"))
    private void shootingStarDemo$holdInWhiteSpace(boolean slow, float speedFactor, CallbackInfo ci) {
        if (MagicWheel.isOpen()) {
            this.field_3910 = false;
            this.field_3909 = false;
            this.field_3908 = false;
            this.field_3906 = false;
            this.field_3904 = false;
            this.field_3903 = false;
            this.field_3907 = 0.0F;
            this.field_3905 = 0.0F;
        }
    }
}
