/*
 * Feeds EffectManager the camera state of each level render. At the head it hands over the view
 * rotation matrix. After the render returns, it passes the main camera and the partial ticks from
 * the camera render state. Both injectors target the same method, so their parameter lists must
 * match its signature by type. The differing parameter names have no effect.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import cyou.rimuru.shootingstardemo.client.fx.EffectManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void shootingStarDemo$capture(
        final GraphicsResourceAllocator graphicsResourceAllocator,
        final boolean needsFreshCapture,
        final CameraRenderState cameraRenderState,
        final GpuBufferSlice terrainFog,
        final Vector4f skyColorWithFog,
        final boolean isSky,
        final boolean renderOutline,
        final CallbackInfo ci) {

        EffectManager.setProjection(cameraRenderState.viewRotationMatrix);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void shootingStarDemo$render(
        final GraphicsResourceAllocator graphicsResourceAllocator,
        final boolean hasBlockEntityOutlines,
        final CameraRenderState cameraRenderState,
        final GpuBufferSlice baseFogBuffer,
        final Vector4f skyColorWithFog,
        final boolean shouldRenderPlayerFirstPerson,
        final boolean renderOutline,
        final CallbackInfo ci) {

        // The camera comes from the game renderer rather than from cameraRenderState; only the
        // partial ticks are taken from the render state.
        EffectManager.updateCamera(Minecraft.getInstance().gameRenderer.mainCamera(), cameraRenderState.cameraEntityPartialTicks);
    }
}
