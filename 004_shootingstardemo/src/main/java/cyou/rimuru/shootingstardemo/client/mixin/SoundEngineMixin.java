/*
 * While StarEffects reports music ducked, class_1140.method_4850 returns 0.0001f without running
 * its body. This applies to every non-null category except field_15248 and field_15250, and those
 * two categories and a null category keep their normal value.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.StarEffects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1140;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1140.class)
abstract class SoundEngineMixin {

    @Inject(method = "method_4850", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$hush(@Nullable class_3419 category, CallbackInfoReturnable<Float> cir) {
        if (StarEffects.isMusicDucked() && category != null
                && category != class_3419.field_15248 && category != class_3419.field_15250) {
            cir.setReturnValue(0.0001f);
        }
    }
}
