/*
 * Two HEAD handlers on class_329.method_1753 run each time it is called. One advances MagicWheel's
 * shatter state unconditionally. The other, while CutsceneManager reports the HUD hidden, draws
 * the StarEffects overlay and then the cutscene overlay in place of the original body.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.fx.StarEffects;
import cyou.rimuru.shootingstardemo.client.magic.MagicWheel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
abstract class GuiMixin {

    @Inject(method = "method_1753", at = @At("HEAD"))
    private void shootingStarDemo$whiteSpaceMirror(class_332 graphics, float partialTick, CallbackInfo ci) {
        MagicWheel.tickShatter();
    }

    /**
     * ci.cancel only stops the original body of method_1753, so with the HUD hidden the two
     * overlays are the only drawing done. The StarEffects overlay is drawn first and the cutscene
     * overlay after it.
     */
    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$film(class_332 graphics, float partialTick, CallbackInfo ci) {
        if (CutsceneManager.isHudHidden()) {
            StarEffects.renderOverlay(graphics, partialTick);
            CutsceneManager.renderOverlay(graphics, partialTick);
            ci.cancel();
        }
    }
}
