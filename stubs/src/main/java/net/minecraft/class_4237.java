// Stand-in for Minecraft's sound buffer library (intermediary class_4237): decodes each sound file it is asked for once, on a worker thread, and keeps it; only the members this mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class class_4237 {
    private final class_5912 field_18943;
    private final Map<class_2960, CompletableFuture<class_4231>> field_18944 = new ConcurrentHashMap<>();

    public class_4237(class_5912 resources) {
        this.field_18943 = resources;
        Mixins.tail(this, "<init>", resources);
    }

    /** The decoded file at {@code location} ({@code <ns>:sounds/….ogg}). */
    public CompletableFuture<class_4231> method_19743(class_2960 location) {
        CallbackInfoReturnable<CompletableFuture<class_4231>> ci = Mixins.head(this, "method_19743", location);
        if (ci.isCancelled()) return ci.getReturnValue();
        return field_18944.computeIfAbsent(location, id -> CompletableFuture.supplyAsync(() -> {
            try (InputStream in = field_18943.open(id); class_4228 stream = new class_4228(in)) {
                return new class_4231(stream.method_59757(), stream.method_19719());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, class_156.method_18349()));
    }
}
