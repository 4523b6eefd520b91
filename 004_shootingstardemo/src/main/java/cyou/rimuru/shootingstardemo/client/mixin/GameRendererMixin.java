/*
 * Hooks four methods of class_757 to the static effect and cutscene managers. Each hook reads its
 * decision fresh from those managers on every call and keeps no state of its own. The hooks add
 * camera shake, replace the returned value of method_3196 during cutscenes, skip method_3172 while
 * a cutscene or MagicWheel is active, and draw the watermark once method_3192 returns.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.fx.StarEffects;
import cyou.rimuru.shootingstardemo.client.magic.MagicWheel;
import cyou.rimuru.shootingstardemo.client.render.WatermarkRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
abstract class GameRendererMixin {

    /**
     * Running at HEAD puts the shake transform on pose before any of the original body uses that
     * stack.
     */
    @Inject(method = "method_3198", at = @At("HEAD"))
    private void shootingStarDemo$shake(class_4587 pose, float partialTick, CallbackInfo ci) {
        StarEffects.applyCameraShake(pose, partialTick);
    }

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void shootingStarDemo$cinematicFov(class_4184 camera, float partialTick, boolean useFovSetting,
                                               CallbackInfoReturnable<Double> cir) {
        // The value is only rewritten when useFovSetting is true and a cutscene is playing;
        // otherwise method_3196's own result is returned unchanged. applyZoom works in float, so
        // the Double is narrowed and widened back, dropping any precision beyond float.
        if (useFovSetting && CutsceneManager.isPlaying()) {
            cir.setReturnValue((double) CutsceneManager.applyZoom(cir.getReturnValue().floatValue()));
        }
    }

    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$hideHand(class_4587 pose, class_4184 camera, float partialTick, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole original body, not just part of it.
        if (CutsceneManager.isPlaying() || MagicWheel.isInteractive()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3192", at = @At("RETURN"))
    private void shootingStarDemo$frameMark(float partialTick, long frameTime, boolean renderLevel, CallbackInfo ci) {
        WatermarkRenderer.render();
    }
}
