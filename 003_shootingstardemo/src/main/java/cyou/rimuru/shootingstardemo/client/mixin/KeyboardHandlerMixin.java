/*
 * Swallows keyboard input while StarWarpController is engaged and routes key presses to it. Input
 * goes to vanilla instead in several cases: for other windows, while a screen is open, for the two
 * listed key ranges and the screenshot and fullscreen keys, and while the debug modifier is held.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.StarWarpController;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$whiteSpace(final long window, final int action, final KeyEvent event, final CallbackInfo ci) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Action 0 always passes through, so this hook never swallows a release.
        if (action == 0) {
            return;
        }

        if (window != minecraft.getWindow().handle() || minecraft.gui.screen() != null) {
            return;
        }

        if (!StarWarpController.isEngaged()) {
            return;
        }

        // these key ranges always pass through to vanilla handling
        final int keyCode = event.key();
        if (keyCode >= 291 && keyCode <= 301) {
            return;
        }
        if (keyCode >= 302 && keyCode <= 313) {
            return;
        }
        if (minecraft.options.keyScreenshot.matches(event)) {
            return;
        }
        if (minecraft.options.keyFullscreen.matches(event)) {
            return;
        }
        if (minecraft.options.keyDebugModifier.isDown()) {
            return;
        }

        // Only action 1 is forwarded to the controller. Any other nonzero action is still
        // cancelled, so vanilla never sees it.
        if (action == 1) {
            StarWarpController.onKey(event);
        }
        ci.cancel();
    }
}
