/*
 * When StarWarpController is engaged, replaces the two rotation deltas that turnPlayer passes to
 * LocalPlayer.turn with clampAim's result, indices 0 and 1 in the call's argument order. Otherwise
 * the arguments pass through unchanged.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.magic.StarWarpController;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(MouseHandler.class)
abstract class MouseTurnMixin {

    @ModifyArgs(
        method = "turnPlayer",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V")
    )
    private void shootingStarDemo$whiteSpaceTurn(final Args args) {
        if (!StarWarpController.isEngaged()) {
            return;
        }
        final double[] clamped = StarWarpController.clampAim(args.<Double>get(0), args.<Double>get(1));
        args.set(0, clamped[0]);
        args.set(1, clamped[1]);
    }
}
