/*
 * Diverts mouse presses and scroll events on the game window to MagicWheel while it is open,
 * cancelling the original handlers. This only happens when field_1755 is null, and for presses
 * also only when method_18506 returns null. Presses with any other action are left alone after the
 * release check.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.MagicWheel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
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
    private void shootingStarDemo$whiteSpaceClick(long window, int button, int action, int modifiers, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Releases are forwarded before any open-state check and never cancelled. A button pressed
        // while the wheel was open therefore still reports its release after the wheel closes.
        if (action == 0 && window == mc.method_22683().method_4490()) {
            MagicWheel.onMouseRelease(button);
        }
        if (action != 1 || window != mc.method_22683().method_4490()) {
            return;
        }
        if (mc.field_1755 != null || mc.method_18506() != null || !MagicWheel.isOpen()) {
            return;
        }
        if (!mc.field_1729.method_1613()) {
            mc.field_1729.method_1612();
        }
        MagicWheel.onMouseClick(button, modifiers);
        ci.cancel();
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$whiteSpaceScroll(long window, double scrollX, double scrollY, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (window != mc.method_22683().method_4490() || mc.field_1755 != null || !MagicWheel.isOpen()) {
            return;
        }
        // Only scrollY is forwarded. The whole event, horizontal part included, is still
        // cancelled.
        MagicWheel.onScroll(scrollY);
        ci.cancel();
    }
}
