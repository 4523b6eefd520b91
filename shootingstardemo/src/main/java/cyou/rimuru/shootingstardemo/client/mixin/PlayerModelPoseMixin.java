package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.EffectHit;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
abstract class PlayerModelPoseMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void shootingStarDemo$castPose(final AvatarRenderState state, final CallbackInfo ci) {
        final EffectHit pose = state.getData(EffectHit.KEY);
        if (pose == null || pose.weight() <= 0.0f) {
            return;
        }

        final HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        final float factor = pose.weight();

        apply(model.rightArm, pose.rightArmXRot(), pose.rightArmYRot(), pose.rightArmZRot(), factor);
        apply(model.leftArm, pose.leftArmXRot(), pose.leftArmYRot(), pose.leftArmZRot(), factor);
    }

    private static void apply(final ModelPart arm, final float xRot, final float yRot, final float zRot, final float factor) {
        if (Float.isNaN(xRot)) {
            return;
        }
        arm.xRot = Mth.lerp(factor, arm.xRot, xRot);
        arm.yRot = Mth.lerp(factor, arm.yRot, yRot);
        arm.zRot = Mth.lerp(factor, arm.zRot, zRot);
    }
}
