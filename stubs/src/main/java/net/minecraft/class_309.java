// Stand-in for Minecraft's keyboard handler (intermediary class_309): the window's key events feed the open screen or the key bindings.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;

public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) {
        this.client = client;
    }

    /** A key event from the window; {@code action} is 0 release, 1 press, 2 repeat. A press or repeat goes to the open screen, if any, not to the key bindings. */
    public void method_1466(long window, int action, class_11908 input) {
        if (Mixins.head(this, "method_1466", window, action, input).isCancelled()) return;
        if (action != 0 && client.field_1755 != null) {
            client.field_1755.method_25404(input);
            return;
        }
        class_3675.class_306 key = class_3675.method_15985(input);
        class_304.method_1416(key, action != 0);
        if (action == 1) class_304.method_1420(key);
    }
}
