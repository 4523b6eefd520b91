/*
 * Routes loads of locations that SoundStretcher.isStretchedSound accepts through
 * SoundStretcher.loadStretched. The constructor hook publishes the instance as
 * SoundStretcher.sink. The load hook reuses the class's own location-to-future map as the cache.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.SoundStretcher;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_4231;
import net.minecraft.class_4237;
import net.minecraft.class_5912;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_4237.class)
abstract class SoundBufferLibraryMixin {

    @Shadow
    @Final
    private class_5912 field_18943;
    @Shadow
    @Final
    private Map<class_2960, CompletableFuture<class_4231>> field_18944;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void shootingStarDemo$remember(class_5912 resourceManager, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a class_4237 at compile
        // time. Being a static field, the last instance constructed wins.
        SoundStretcher.sink = (class_4237) (Object) this;
    }

    @Inject(method = "method_19743", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$stretched(class_2960 location,
                                            CallbackInfoReturnable<CompletableFuture<class_4231>> cir) {
        // Any other location falls through to the original method body.
        if (SoundStretcher.isStretchedSound(location)) {
            // computeIfAbsent keeps one future per location, so repeat requests share one async
            // load on the class_156.method_18349 executor. setReturnValue cancels the original
            // body.
            cir.setReturnValue(this.field_18944.computeIfAbsent(location,
                    key -> CompletableFuture.supplyAsync(
                            () -> SoundStretcher.loadStretched(this.field_18943, key), class_156.method_18349())));
        }
    }
}
