/*
 * After method_62604 of class_1007 finishes, stores in data, under CasterPose.KEY, the pose that
 * EffectManager.findPose returns for state.method_5628() and the frame's tickDelta.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.CasterPose;
import cyou.rimuru.shootingstardemo.client.fx.EffectManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
abstract class AvatarPoseMixin {
    @Inject(method = "method_62604", at = @At("TAIL"))
    private void shootingStarDemo$castPose(class_11890 state, class_10055 data, float tickDelta, CallbackInfo ci) {
        // Injected at TAIL, so this entry is written after everything the target method itself
        // puts into data.
        data.setData(CasterPose.KEY, EffectManager.findPose(state.method_5628(), tickDelta));
    }
}
