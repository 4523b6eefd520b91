// Stand-in for Mixin's CallbackInfoReturnable: a CallbackInfo that also carries the target method's return value; only the members this mod calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    /** Host side: the callback of one handler; {@code returnValue} is the value returned so far (at RETURN). */
    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    /** Returns {@code value} from the target method at once. */
    public void setReturnValue(R value) {
        cancel();
        returnValue = value;
    }

    public R getReturnValue() {
        return returnValue;
    }
}
