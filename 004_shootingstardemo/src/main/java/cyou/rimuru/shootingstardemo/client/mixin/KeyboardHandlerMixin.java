/*
 * Sends key events on the game window to MagicWheel while it is open and field_1755 is null,
 * cancelling the original handler so the game does not also act on them. Events with action 0,
 * events from another window, events while field_1755 is set and events while the wheel is closed
 * all pass through untouched.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.MagicWheel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_309.class)
abstract class KeyboardHandlerMixin {

    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$whiteSpace(long window, int key, int scanCode, int action, int modifiers,
                                             CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (action == 0 || window != mc.method_22683().method_4490() || mc.field_1755 != null
                || !MagicWheel.isOpen()) {
            return;
        }
        // Function keys, the two passed-through key bindings and F3 combos keep working
        if ((key >= 291 && key <= 314) || mc.field_1690.field_1835.method_1417(key, scanCode)
                || mc.field_1690.field_1836.method_1417(key, scanCode)
                || class_3675.method_15987(window, 292)) {
            return;
        }
        // Any action other than 0 or 1 that reaches this point is cancelled without calling onKey,
        // so MagicWheel only ever receives action 1.
        if (action == 1) {
            MagicWheel.onKey(key, scanCode, modifiers);
        }
        ci.cancel();
    }
}
