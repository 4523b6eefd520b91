/*
 * Serves stretched sounds through the vanilla sound buffer cache. The constructor hook publishes
 * each new library into the static SoundStretcher.soundBufferLibrary, so the most recently built
 * instance is the one kept there. Ids that SoundStretcher recognises as stretched are answered
 * from the same cache map vanilla uses; every other id falls through to vanilla loading.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import cyou.rimuru.shootingstardemo.client.fx.SoundStretcher;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
abstract class SoundBufferLibraryMixin {

    @Shadow
    @Final
    private ResourceProvider resourceManager;
    @Shadow
    @Final
    private Map<Identifier, CompletableFuture<SoundBuffer>> cache;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void shootingStarDemo$remember(final ResourceProvider resourceManager, final CallbackInfo ci) {
        // The double cast is needed because the compiler types this as the mixin class, which is
        // unrelated to SoundBufferLibrary.
        SoundStretcher.soundBufferLibrary = (SoundBufferLibrary) (Object) this;
    }

    @Inject(method = "getCompleteBuffer", at = @At("HEAD"), cancellable = true)
    private void shootingStarDemo$stretched(final Identifier location,
        final CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        if (!SoundStretcher.isStretchedId(location)) {
            return;
        }
        // computeIfAbsent keeps one future per id, so repeated requests share a single load on the
        // non-critical IO pool instead of starting new ones.
        cir.setReturnValue(this.cache.computeIfAbsent(location,
            id -> CompletableFuture.supplyAsync(() -> SoundStretcher.loadStretched(this.resourceManager, id),
                Util.nonCriticalIoPool())));
    }
}
