/*
 * Three injections into class_761.method_22710 give StarEffects what it needs at each stage of the
 * same call. At HEAD, the pose entry's matrix and the projection are stored through setMatrices.
 * Whenever class_279.method_1258 is invoked, renderStars draws using those stored matrices. At
 * RETURN, prepareFrame receives the camera and partialTick. The static state inside StarEffects is
 * the only link between the stages, and the injection points fix their order.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.StarEffects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
abstract class LevelRendererMixin {

    @Inject(method = "method_22710", at = @At("HEAD"))
    private void shootingStarDemo$capture(class_4587 pose, float partialTick, long frameTime, boolean renderBlockOutline,
                                          class_4184 camera, class_757 gameRenderer, class_765 lightTexture,
                                          Matrix4f projection, CallbackInfo ci) {
        // Reads the matrix of pose's current entry as it stands at HEAD, before any of the
        // original body runs.
        StarEffects.setMatrices(pose.method_23760().method_23761(), projection);
    }

    /**
     * An INVOKE point matches every call to method_1258 inside method_22710, so if there are
     * several, renderStars runs before each one.
     */
    @Inject(method = "method_22710",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_279;method_1258(F)V"))
    private void shootingStarDemo$keepDepth(class_4587 pose, float partialTick, long frameTime, boolean renderBlockOutline,
                                            class_4184 camera, class_757 gameRenderer, class_765 lightTexture,
                                            Matrix4f projection, CallbackInfo ci) {
        StarEffects.renderStars();
    }

    @Inject(method = "method_22710", at = @At("RETURN"))
    private void shootingStarDemo$render(class_4587 pose, float partialTick, long frameTime, boolean renderBlockOutline,
                                         class_4184 camera, class_757 gameRenderer, class_765 lightTexture,
                                         Matrix4f projection, CallbackInfo ci) {
        StarEffects.prepareFrame(camera, partialTick);
    }
}
