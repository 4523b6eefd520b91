/*
 * Wraps method_22710 of class_761. At HEAD the model-view and projection matrices it receives are
 * handed to EffectManager.setMatrices. At RETURN, EffectManager.renderWorld is called with the
 * camera and tick.method_60637(true). Within one call the HEAD hook always runs before the RETURN
 * hook, so renderWorld follows setMatrices from the same invocation.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import cyou.rimuru.shootingstardemo.client.fx.EffectManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
abstract class LevelRendererMixin {
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void shootingStarDemo$capture(class_9922 state, class_9779 tick, boolean collectBlockEntities,
                                          class_4184 camera, Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
                                          Matrix4f frustumMatrix, GpuBufferSlice fogBuffer, Vector4f fogColor,
                                          boolean bl, CallbackInfo ci) {
        // The arguments are passed on exactly as the target method received them.
        EffectManager.setMatrices(modelViewMatrix, projectionMatrix);
    }

    @Inject(method = "method_22710", at = @At("RETURN"))
    private void shootingStarDemo$render(class_9922 state, class_9779 tick, boolean collectBlockEntities,
                                         class_4184 camera, Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
                                         Matrix4f frustumMatrix, GpuBufferSlice fogBuffer, Vector4f fogColor,
                                         boolean bl, CallbackInfo ci) {
        // A RETURN injection runs at each return point of the target, after all of its own drawing
        // code in that call.
        EffectManager.renderWorld(camera, tick.method_60637(true));
    }
}
