/*
 * Captures mouse clicks and scrolling for StarWarpController while it is engaged. Button releases
 * on the game window reach the controller regardless of engagement or open screens. Presses are
 * forwarded and cancelled only when no screen or overlay is shown. Scrolls are forwarded and
 * cancelled only when no screen is open.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.StarWarpController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$whiteSpaceClick(final long window, final MouseButtonInfo buttonInfo, final int action, final CallbackInfo ci) {
        final Minecraft minecraft = Minecraft.getInstance();
        // This runs before the action filter, so a release is delivered even if a screen opened or
        // the controller disengaged since the press.
        if (action == 0 && window == minecraft.getWindow().handle()) {
            StarWarpController.onPrimaryRelease(buttonInfo.button());
        }
        if (action != 1) {
            return;
        }
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        if (minecraft.gui.screen() != null || minecraft.gui.overlay() != null) {
            return;
        }
        if (!StarWarpController.isEngaged()) {
            return;
        }
        // Grabs the cursor when it is free before forwarding the press, since the cancel below
        // stops the rest of vanilla's handling.
        if (!minecraft.mouseHandler.isMouseGrabbed()) {
            minecraft.mouseHandler.grabMouse();
        }
        StarWarpController.onMouseButton(buttonInfo);
        ci.cancel();
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$whiteSpaceScroll(final long window, final double xo, final double yo, final CallbackInfo ci) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        if (minecraft.gui.screen() != null || !StarWarpController.isEngaged()) {
            return;
        }
        // Only the vertical offset reaches the controller. The horizontal offset is dropped along
        // with vanilla's handling.
        StarWarpController.onScroll(yo);
        ci.cancel();
    }
}
