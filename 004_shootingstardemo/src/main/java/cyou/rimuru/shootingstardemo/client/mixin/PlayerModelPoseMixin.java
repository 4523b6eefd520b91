/*
 * Blends a pose supplied by StarEffects into two parts of the model after class_591.method_17087
 * has set them. The sample is looked up by entity.method_5628() and the client's method_1488
 * value. The three fields of field_3401 move toward (x, y, z) and those of field_27433 toward (vx,
 * vy, vz), with the sample's alpha as the blend factor for both.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.ParticleSample;
import cyou.rimuru.shootingstardemo.client.fx.StarEffects;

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

@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
abstract class PlayerModelPoseMixin {

    @Inject(method = "method_17087", at = @At("TAIL"))
    private void shootingStarDemo$castPose(class_1309 entity, float limbSwing, float limbSwingAmount,
                                           float partialTick, float ageInTicks, float headPitch, CallbackInfo ci) {
        ParticleSample sample = StarEffects.sampleEffect(entity.method_5628(),
                class_310.method_1551().method_1488());
        // A null sample, or one with alpha zero or below, leaves the pose exactly as method_17087
        // set it.
        if (sample == null || sample.getAlpha() <= 0.0f) {
            return;
        }
        class_572<?> model = (class_572<?>) (Object) this;
        float blend = sample.getAlpha();
        apply(model.field_3401, sample.getX(), sample.getY(), sample.getZ(), blend);
        apply(model.field_27433, sample.getVx(), sample.getVy(), sample.getVz(), blend);
    }

    private static void apply(class_630 part, float x, float y, float z, float blend) {
        // Only the first component is checked for NaN. A NaN there skips all three fields of that
        // part, so a sample can leave one part at its original pose while still driving the other.
        if (Float.isNaN(x)) {
            return;
        }
        part.field_3654 = class_3532.method_16439(blend, part.field_3654, x);
        part.field_3675 = class_3532.method_16439(blend, part.field_3675, y);
        part.field_3674 = class_3532.method_16439(blend, part.field_3674, z);
    }
}
