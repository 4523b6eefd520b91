/*
 * Adds a step at the end of method_62110 on class_591 that reads a CasterPose stored on the
 * class_10055 state. When the pose has a positive scale, two class_630 parts of the model are
 * moved toward the pose's rotation triples (x, y, z and dx, dy, dz), with the scale as the weight.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.CasterPose;

import net.minecraft.class_10055;
import net.minecraft.class_3532;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
abstract class PlayerModelPoseMixin {

    /**
     * Injecting at TAIL runs this after the target's own posing, so each blend starts from the
     * rotations the method already set.
     */
    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("TAIL"))
    private void shootingStarDemo$castPose(final class_10055 state, final CallbackInfo ci) {
        final CasterPose pose = state.getData(CasterPose.KEY);
        // A missing pose, or a scale of zero or less, leaves the model unchanged.
        if (pose == null || pose.scale() <= 0.0f) {
            return;
        }

        final class_572 model = (class_572) (Object) this;
        final float factor = pose.scale();

        apply(model.field_3401, pose.x(), pose.y(), pose.z(), factor);
        apply(model.field_27433, pose.dx(), pose.dy(), pose.dz(), factor);
    }

    private static void apply(final class_630 arm, final float xRot, final float yRot, final float zRot, final float factor) {
        // A NaN xRot skips that part entirely, so a pose can leave one arm out; yRot and zRot are
        // not checked for NaN.
        if (Float.isNaN(xRot)) {
            return;
        }
        arm.field_3654 = class_3532.method_16439(factor, arm.field_3654, xRot);
        arm.field_3675 = class_3532.method_16439(factor, arm.field_3675, yRot);
        arm.field_3674 = class_3532.method_16439(factor, arm.field_3674, zRot);
    }
}
