// Stand-in for Minecraft's game option value (intermediary class_7172): one option's current value.
package net.minecraft;

public final class class_7172<T> {
    private T value;

    public class_7172(T value) {
        this.value = value;
    }

    public T method_41753() {
        return value;
    }

    /** Host side: sets the value. */
    public void set(T value) {
        this.value = value;
    }
}
