/*
 * Runs after method_19321 of the mixed-in class finishes and, when CinematicController returns a
 * pose, overwrites the shadowed position and rotation with that pose. The controller is given
 * field_18712, field_18718, field_18717 and the partial tick as method_19321 just left them, so it
 * can base the pose on that result.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.cinematic.CameraPose;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
abstract class CameraMixin {
    @Shadow
    private boolean field_18719;
    @Shadow
    private class_243 field_18712;
    @Shadow
    private float field_18717;
    @Shadow
    private float field_18718;

    @Shadow
    protected abstract void method_19322(class_243 position);

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    /**
     * Injecting at TAIL means the fields read below already hold this frame's values, and no later
     * step of method_19321 can undo the setter calls.
     */
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void shootingStarDemo$cinematic(class_1937 area, class_1297 focused, boolean thirdPersonReversed,
                                            boolean invertView, float partialTicks, CallbackInfo ci) {
        CameraPose pose = CinematicController.computeCameraPose(this.field_18712, this.field_18718, this.field_18717,
                partialTicks);
        // A null pose leaves everything method_19321 produced untouched.
        if (pose == null) return;
        // When method_1025 between the pose position and the focused entity's method_5836 point at
        // this partial tick exceeds 0.8, field_18719 is set true; nothing here sets it back to
        // false.
        if (pose.position().method_1025(focused.method_5836(partialTicks)) > 0.8) {
            this.field_18719 = true;
        }
        // The pose's yaw and pitch are applied before its position.
        this.method_19325(pose.yaw(), pose.pitch());
        this.method_19322(pose.position());
    }
}
