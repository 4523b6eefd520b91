// Stand-in for Mixin's Args: the arguments of a call, handed to a @ModifyArgs handler to read and replace; only the members this mod calls.
package org.spongepowered.asm.mixin.injection.invoke.arg;

public class Args {
    private final Object[] values;

    /** Host side: the call's arguments; changes are written into {@code values}. */
    public Args(Object[] values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int index) {
        return (T) values[index];
    }

    public <T> void set(int index, T value) {
        values[index] = value;
    }

    public int size() {
        return values.length;
    }
}
