/*
 * Replaces the two arguments of the method_5872 call inside method_1606 while
 * WarpController.isOpen() is true. The index-0 hook computes both clamped values, returns the yaw
 * and parks the pitch in a field. The index-1 hook then reads that field, so it relies on running
 * after the index-0 hook for the same call.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.WarpController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
abstract class MouseTurnMixin {

    // Pitch computed together with the yaw, handed over to the second argument
    @Unique
    private double shootingStarDemo$pitch = Double.NaN;

    @ModifyArg(method = "method_1606",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_5872(DD)V"), index = 0)
    private double shootingStarDemo$whiteSpaceYaw(double yaw, double pitch) {
        // Resetting to NaN on this path makes the pitch hook pass its own argument through
        // unchanged.
        if (!WarpController.isOpen()) {
            this.shootingStarDemo$pitch = Double.NaN;
            return yaw;
        }
        // clampOffset returns yaw at index 0 and pitch at index 1.
        double[] turned = WarpController.clampOffset(yaw, pitch);
        this.shootingStarDemo$pitch = turned[1];
        return turned[0];
    }

    @ModifyArg(method = "method_1606",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_5872(DD)V"), index = 1)
    private double shootingStarDemo$whiteSpacePitch(double yaw, double pitch) {
        // Read-and-clear, so a stored pitch is used for one call only and never leaks into a later
        // one.
        double adjusted = this.shootingStarDemo$pitch;
        this.shootingStarDemo$pitch = Double.NaN;
        return Double.isNaN(adjusted) ? pitch : adjusted;
    }
}
