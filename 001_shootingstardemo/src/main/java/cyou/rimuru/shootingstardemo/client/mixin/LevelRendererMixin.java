/*
 * Wraps class_761's method_22710 at three points, and all three share state through
 * EffectRenderer. At HEAD, the frustum and projection matrices are handed over through
 * captureMatrices. Just before the call to class_279.method_1258, keepDepth runs. At RETURN,
 * renderWorld draws with the camera and a value taken from the delta tracker. Because of this
 * order, renderWorld always sees matrices captured earlier in the same call.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.EffectRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
abstract class LevelRendererMixin {

    @Inject(method = "method_22710", at = @At("HEAD"))
    private void shootingStarDemo$capture(class_9779 deltaTracker, boolean renderBlockOutline, class_4184 camera,
                                          class_757 gameRenderer, class_765 lightmapTexture,
                                          Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        EffectRenderer.captureMatrices(frustumMatrix, projectionMatrix);
    }

    /**
     * An INVOKE point with no shift fires just before method_1258(F) is called, so keepDepth is
     * skipped on any pass where method_22710 never reaches that call.
     */
    @Inject(method = "method_22710", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_279;method_1258(F)V"))
    private void shootingStarDemo$keepDepth(class_9779 deltaTracker, boolean renderBlock, class_4184 camera,
                                            class_757 gameRenderer, class_765 lightmapTexture,
                                            Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        EffectRenderer.keepDepth();
    }

    /**
     * At RETURN the effects are drawn after the rest of method_22710 has run, using the same
     * deltaTracker.method_60637(true) value that the pose mixin reads.
     */
    @Inject(method = "method_22710", at = @At("RETURN"))
    private void shootingStarDemo$render(class_9779 deltaTracker, boolean renderBlockOutline, class_4184 camera,
                                         class_757 gameRenderer, class_765 lightmapTexture,
                                         Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        EffectRenderer.renderWorld(camera, deltaTracker.method_60637(true));
    }
}
