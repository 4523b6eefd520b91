/*
 * Hooks four methods of class_757. Camera shake goes onto the pose stack before method_3198 runs,
 * and the value method_3196 returns is replaced during a cinematic blend. method_3172 is skipped
 * during a blend or while white space is fully open, and FrameMarkRenderer.render runs after
 * method_3192 returns.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.fx.EffectManager;
import cyou.rimuru.shootingstardemo.client.magic.WarpController;
import cyou.rimuru.shootingstardemo.client.render.FrameMarkRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
abstract class GameRendererMixin {
    @Inject(method = "method_3198", at = @At("HEAD"))
    private void shootingStarDemo$shake(class_4587 poseStack, float partialTicks, CallbackInfo ci) {
        // At HEAD, so the shake is already on poseStack before the method's own work uses it.
        EffectManager.applyCameraShake(poseStack, partialTicks);
    }

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void shootingStarDemo$cinematicFov(class_4184 camera, float partialTicks, boolean changingFov,
                                               CallbackInfoReturnable<Float> cir) {
        // Only when changingFov is true and a blend is active; otherwise the original value passes
        // through untouched. When replaced, that original value is what lerpFov receives.
        if (!changingFov || !CinematicController.isBlending()) return;
        cir.setReturnValue(CinematicController.lerpFov(cir.getReturnValue()));
    }

    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$hideHand(float partialTicks, boolean renderOutline, Matrix4f modelView,
                                           CallbackInfo ci) {
        // Hide the hand during a cinematic blend or while white space is fully open.
        if (CinematicController.isBlending() || WarpController.isFullyOpen()) ci.cancel();
    }

    /** Runs once at the end of every rendered frame. */
    @Inject(method = "method_3192", at = @At("RETURN"))
    private void shootingStarDemo$frameMark(class_9779 tick, boolean backgroundColor, CallbackInfo ci) {
        FrameMarkRenderer.render();
    }
}
