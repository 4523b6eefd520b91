/*
 * After class_591's method_17087 has run, reads a StarPose from EffectRenderer for the entity
 * being posed and feeds each arm's three angles through class_3532.method_16439. The pose's weight
 * is the first argument, the current angle the second and the pose angle the third. Each arm is
 * handled separately, and a NaN pitch makes that arm keep the angles method_17087 gave it.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.StarPose;
import cyou.rimuru.shootingstardemo.client.fx.EffectRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Overrides the arm pose on the 3D player model every frame while EffectRenderer has a live pose.
@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
abstract class PlayerModelPoseMixin {

    /**
     * TAIL placement means these values are written after every angle the method itself set, so
     * they are not overwritten by it.
     */
    @Inject(method = "method_17087", at = @At("TAIL"))
    private void shootingStarDemo$castPose(class_1309 entity, float limbSwing, float limbSwingAmount,
                                           float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The lookup key is the entity's method_5628 value. The second argument comes from the
        // same method_60637(true) call that the class_761 hook passes to renderWorld.
        StarPose pose = EffectRenderer.getPose(entity.method_5628(),
                class_310.method_1551().method_60646().method_60637(true));
        // A null pose, or a weight of zero or below, returns before any part is touched.
        if (pose == null || pose.weight() <= 0.0f) {
            return;
        }

        // The cast goes through Object because the mixin class is not declared as a class_572
        // subtype; at run time this is the class_591 instance being injected into.
        class_572 model = (class_572) (Object) this;
        float weight = pose.weight();
        apply(model.field_3401, pose.rightArmPitch(), pose.rightArmYaw(), pose.rightArmRoll(), weight);
        apply(model.field_27433, pose.leftArmPitch(), pose.leftArmYaw(), pose.leftArmRoll(), weight);
    }

    private static void apply(class_630 part, float pitch, float yaw, float roll, float weight) {
        // Only pitch is tested, so a NaN pitch also skips that arm's yaw and roll, even when those
        // hold real numbers.
        if (Float.isNaN(pitch)) {
            return;
        }
        // Each of field_3654, field_3675 and field_3674 is set from method_16439 with the same
        // weight, its own current value and the matching pose angle.
        part.field_3654 = class_3532.method_16439(weight, part.field_3654, pitch);
        part.field_3675 = class_3532.method_16439(weight, part.field_3675, yaw);
        part.field_3674 = class_3532.method_16439(weight, part.field_3674, roll);
    }
}
