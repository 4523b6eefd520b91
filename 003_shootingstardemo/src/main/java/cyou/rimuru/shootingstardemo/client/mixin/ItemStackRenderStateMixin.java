/*
 * Records the display context of each item render state into the static
 * ItemDisplayTracker.currentContext just before that state submits, so code running during the
 * submission can read which context is being drawn. The value is overwritten by the next submit
 * and is never cleared here, so it stays set after the submission ends.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.shootingstardemo.client.item.ItemDisplayTracker;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStackRenderState.class)
abstract class ItemStackRenderStateMixin {

    @Shadow
    ItemDisplayContext displayContext;

    @Inject(method = "submit", at = @At("HEAD"))
    private void shootingStarDemo$context(final PoseStack poseStack, final SubmitNodeCollector submitNodeCollector, final int lightCoords,
        final int overlayCoords, final int outlineColor, final CallbackInfo ci) {
        ItemDisplayTracker.currentContext = this.displayContext;
    }
}
