/*
 * Routes the main window's mouse input to WarpController. Action 0 clicks always reach
 * releaseAction. Action 1 clicks, while open with no field_1755 and no method_18506 result, go to
 * onMouse and are cancelled. Scrolls in method_1598, while open with no field_1755, go to onScroll
 * and are cancelled.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.WarpController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
abstract class MouseHandlerMixin {
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$whiteSpaceClick(long window, class_11910 event, int action, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (action == 0 && window == client.method_22683().method_4490()) {
            // Releases are passed on even when closed or a screen is shown, and are not cancelled,
            // so the game still handles them afterwards.
            WarpController.releaseAction(event.comp_4801());
        }
        if (action != 1 || window != client.method_22683().method_4490()
                || client.field_1755 != null || client.method_18506() != null) return;
        if (!WarpController.isOpen()) return;
        if (!client.field_1729.method_1613()) {
            // Ensures field_1729.method_1613() holds before WarpController sees the press.
            client.field_1729.method_1612();
        }
        WarpController.onMouse(event);
        // Cancelling skips the rest of method_1601 for this press.
        ci.cancel();
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$whiteSpaceScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (window != client.method_22683().method_4490()
                || client.field_1755 != null || !WarpController.isOpen()) return;
        WarpController.onScroll(vertical);
        ci.cancel();
    }
}
