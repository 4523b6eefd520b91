// Stand-in for Minecraft's mouse handler (intermediary class_312): the window's cursor, button and wheel events. While the cursor is locked (in game, no screen) its movement turns the player at the next frame; buttons feed the open screen or the key bindings; only the members this mod calls.
package net.minecraft;

import org.spongepowered.asm.mixin.Mixins;
import standin.GameLog;

public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    /** Cursor movement not yet turned into a turn of the player. */
    private double deltaX;
    private double deltaY;
    private boolean locked;

    public class_312(class_310 client) {
        this.client = client;
    }

    /** A button event from the window; {@code action} is 1 press, 0 release. A press on an open screen goes to it at the cursor; in game, a press locks the cursor. */
    public void method_1601(long window, class_11910 input, int action) {
        if (Mixins.head(this, "method_1601", window, input, action).isCancelled()) return;
        class_1041 w = client.method_22683();
        if (window != w.method_4490()) return;
        if (client.field_1755 != null) {
            if (action == 1) client.field_1755.method_25402(new class_11909(x * w.method_4486() / w.method_4489(), y * w.method_4502() / w.method_4506(), input));
            return;
        }
        if (action == 1 && !locked) method_1612();
        class_3675.class_306 button = class_3675.class_307.field_1672.method_1447(input.comp_4801());
        class_304.method_1416(button, action == 1);
        if (action == 1) class_304.method_1420(button);
    }

    /** A wheel event from the window. In game the wheel scrolls the hotbar, which the stand-in does not model. */
    public void method_1598(long window, double horizontal, double vertical) {
        if (Mixins.head(this, "method_1598", window, horizontal, vertical).isCancelled()) return;
        if (window == client.method_22683().method_4490() && client.field_1755 == null)
            GameLog.print("mouse", "wheel " + vertical + ": no hotbar in the stand-in");
    }

    /** The cursor moved to (x, y) in window pixels; while it is locked the movement is kept for the next turn. */
    public void method_1600(long window, double x, double y) {
        if (window != client.method_22683().method_4490()) return;
        if (locked) {
            deltaX += x - this.x;
            deltaY += y - this.y;
        }
        this.x = x;
        this.y = y;
    }

    /** Turns the player by the cursor movement kept since the last turn; at the default sensitivity one pixel is one unit. */
    private void method_1606(double timeDelta) {
        double dx = deltaX;
        double dy = deltaY;
        deltaX = 0;
        deltaY = 0;
        if (client.field_1724 == null || dx == 0 && dy == 0) return;
        Object[] turn = Mixins.invoke(this, "method_1606", "Lnet/minecraft/class_746;method_5872(DD)V", dx, dy);
        client.field_1724.method_5872((double) turn[0], (double) turn[1]);
    }

    public boolean method_1613() {
        return locked;
    }

    /** Locks (grabs) the cursor: its movement turns the player. */
    public void method_1612() {
        locked = true;
    }

    /** Unlocks (frees) the cursor: its movement no longer turns the player. */
    public void method_1610() {
        locked = false;
    }

    /** Host side: each frame, the turn while the cursor is locked in the focused window. */
    public void frame() {
        if (locked && client.method_1569()) method_1606(0.0);
        else deltaX = deltaY = 0;
    }

    /** Host side: the cursor position in window pixels. */
    public double x() {
        return x;
    }

    public double y() {
        return y;
    }
}
