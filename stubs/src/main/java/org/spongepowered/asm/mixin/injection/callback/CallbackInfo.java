// Stand-in for Mixin's CallbackInfo: handed to an @Inject handler; a cancellable one may cancel the rest of the target method; only the members this mod calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    /** Host side: the callback of one handler at a point of the target method {@code name}. */
    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public void cancel() {
        // Real Mixin throws CancellationException, not IllegalStateException.
        if (!cancellable) throw new IllegalStateException("The call " + name + " is not cancellable.");
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
