/*
 * While WarpController reports open and field_1755 is null, key events for the main window are
 * kept from the rest of method_1466. Action 1 is also forwarded to WarpController.onKey, while
 * other non-zero actions are only cancelled. Action 0 always passes through.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.WarpController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_309.class)
abstract class KeyboardHandlerMixin {
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$whiteSpace(long window, int action, class_11908 event, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (action == 0 || window != client.method_22683().method_4490()
                || client.field_1755 != null || !WarpController.isOpen()) return;
        int key = event.comp_4795();
        // Key codes 291 to 314 are left to the game.
        if (key >= 291 && key <= 314) return;
        // Events matching field_1835 or field_1836, and any event while field_63471.method_1434()
        // is true, are also left to the game.
        if (client.field_1690.field_1835.method_1417(event)
                || client.field_1690.field_1836.method_1417(event)
                || client.field_1690.field_63471.method_1434()) return;
        if (action == 1) WarpController.onKey(event);
        ci.cancel();
    }
}
