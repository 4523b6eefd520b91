/*
 * After method_3129 of class_743 runs, and whenever WarpController reports open, overwrites the
 * inherited fields field_54155 and field_55868 with class_10185.field_54098 and
 * class_241.field_1340. The values the target method just computed are discarded for that call.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.WarpController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
abstract class KeyboardInputMixin extends class_744 {
    @Inject(method = "method_3129", at = @At("TAIL"))
    private void shootingStarDemo$holdInWhiteSpace(CallbackInfo ci) {
        if (!WarpController.isOpen()) return;
        this.field_54155 = class_10185.field_54098;
        this.field_55868 = class_241.field_1340;
    }
}
