package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.fx.EffectRenderer;
import cyou.rimuru.shootingstardemo.client.magic.ClientSpellMenu;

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

    @Inject(method = "method_1753", at = @At("HEAD"))
    private void shootingStarDemo$whiteSpaceMirror(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        ClientSpellMenu.mirrorWhiteSpace();
    }

    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$film(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        float tickDelta = deltaTracker.method_60637(true);
        if (CinematicController.hidesHud()) {
            EffectRenderer.renderHud(graphics, tickDelta);
            CinematicController.renderFilm(graphics, tickDelta);
            ci.cancel();
        }
    }

    @Inject(method = "method_1753", at = @At("TAIL"))
    private void shootingStarDemo$whiteSpace(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        ClientSpellMenu.renderWhiteSpace(graphics, deltaTracker.method_60637(true));
    }
}
