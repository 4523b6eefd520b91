/*
 * Hooks four methods of class_757 to pass control to the demo's client effect code. At the head of
 * method_3198 the pose stack goes to EffectRenderer.applyShake. The Double returned by method_3196
 * is rewritten by CinematicController. method_3172 is cancelled while a cinematic is active or the
 * spell menu is open. FrameHooks is told when method_3192 returns. The hooks keep no state of
 * their own, and every decision reads static state held by the other client classes.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.fx.EffectRenderer;
import cyou.rimuru.shootingstardemo.client.magic.ClientSpellMenu;
import cyou.rimuru.shootingstardemo.client.render.FrameHooks;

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

    /**
     * Runs at HEAD, so applyShake changes matrices before any of method_3198's own code uses them.
     */
    @Inject(method = "method_3198", at = @At("HEAD"))
    private void shootingStarDemo$shake(class_4587 matrices, float tickDelta, CallbackInfo ci) {
        EffectRenderer.applyShake(matrices, tickDelta);
    }

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void shootingStarDemo$cinematicFov(class_4184 camera, float tickDelta,
                                               boolean changingFov, CallbackInfoReturnable<Double> cir) {
        // The returned value is replaced only when changingFov is true and a cinematic is active;
        // in all other cases the result of method_3196 passes through untouched.
        if (changingFov && CinematicController.isActive()) {
            cir.setReturnValue((double) CinematicController.adjustFov(((Double) cir.getReturnValue()).floatValue()));
        }
    }

    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$hideHand(class_4184 camera, float tickDelta, Matrix4f frustumMatrix, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole body of method_3172 for that call, not just part of
        // it.
        if (CinematicController.isActive() || ClientSpellMenu.isOpen()) {
            ci.cancel();
        }
    }

    /**
     * At RETURN, onFrameRendered runs only after the rest of method_3192 has executed.
     */
    @Inject(method = "method_3192", at = @At("RETURN"))
    private void shootingStarDemo$frameMark(class_9779 deltaTracker, boolean tick, CallbackInfo ci) {
        FrameHooks.onFrameRendered();
    }
}
