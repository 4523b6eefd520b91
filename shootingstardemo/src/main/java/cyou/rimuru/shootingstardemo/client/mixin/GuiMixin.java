/*
 * Client-only mixin that makes every call to class_329's method_1753 first run
 * WarpController.tickShatter, before the method's own body.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.WarpController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
abstract class GuiMixin {

    /**
     * The handler's class_332 and class_9779 parameters must match the target method's signature
     * for injection to apply, though neither is used here.
     */
    @Inject(method = "method_1753", at = @At("HEAD"))
    private void shootingStarDemo$whiteSpaceMirror(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        WarpController.tickShatter();
    }
}
