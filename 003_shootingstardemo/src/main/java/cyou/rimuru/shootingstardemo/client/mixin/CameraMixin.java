/*
 * Overrides the camera with a cutscene pose when one is active. After vanilla aligns the camera to
 * its entity, CutsceneManager receives that position, yaw, pitch and partial ticks and may return
 * a replacement pose, which is then applied. A null pose leaves vanilla's result untouched. Field
 * of view is passed through CutsceneManager.applyFov only while it reports rendering.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.cinematic.CameraPose;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
abstract class CameraMixin {

    @Shadow
    private boolean detached;
    @Shadow
    private Vec3 position;
    @Shadow
    private float xRot;
    @Shadow
    private float yRot;
    @Shadow
    private Entity entity;

    @Shadow
    protected abstract void setPosition(final Vec3 position);

    @Shadow
    protected abstract void setRotation(final float yRot, final float xRot);

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void shootingStarDemo$cinematic(final float partialTicks, final CallbackInfo ci) {
        final CameraPose pose = CutsceneManager.computeCamera(this.position, this.yRot, this.xRot, partialTicks);
        if (pose == null) {
            return;
        }
        // The distance is squared, so the threshold is about 0.89 blocks. A pose 1 block from the
        // eye gives 1.0 > 0.8 and marks the camera detached. A pose at the eye leaves detached as
        // vanilla set it.
        if (pose.position().distanceToSqr(this.entity.getEyePosition(partialTicks)) > 0.8D) {
            this.detached = true;
        }
        this.setRotation(pose.yaw(), pose.pitch());
        this.setPosition(pose.position());
    }

    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void shootingStarDemo$cinematicFov(final float partialTicks, final CallbackInfoReturnable<Float> cir) {
        if (CutsceneManager.isRendering()) {
            cir.setReturnValue(CutsceneManager.applyFov(cir.getReturnValue()));
        }
    }
}
