// Stand-in for Minecraft's screen (intermediary class_437): title, size and buttons, set up by the client's setScreen (then Fabric's AFTER_INIT), ticked and drawn into the recording GUI graphics; only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_4185> buttons = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** Sizes the screen and builds its widgets ({@link #method_25426}), then runs Fabric's AFTER_INIT; the client's setScreen calls it. */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        buttons.clear();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    /** Adds the screen's widgets. */
    protected void method_25426() {
    }

    protected <T extends class_4185> T method_37063(T button) {
        buttons.add(button);
        return button;
    }

    /** One client tick while the screen is open. */
    public void method_25393() {
    }

    /** Draws the background, then the buttons. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4185 button : buttons) button.method_25394(context, mouseX, mouseY, delta);
    }

    /** The default background: the screen darkened. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /** A key pressed (or repeated) while the screen is open: Escape closes it through {@link #method_25419} where {@link #method_25422} allows. */
    public boolean method_25404(class_11908 input) {
        if (!input.method_74231() || !method_25422()) return false;
        method_25419();
        return true;
    }

    /** A click at the cursor, in GUI pixels: it goes to the button under it. */
    public boolean method_25402(class_11909 click) {
        for (class_4185 button : buttons) if (button.method_25402(click)) return true;
        return false;
    }

    /** Closes the screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** Whether the game pauses while the screen is open. */
    public boolean method_25421() {
        return true;
    }

    /** Whether Escape closes the screen. */
    public boolean method_25422() {
        return true;
    }

    /** Host side: the buttons {@link #method_25426} added. */
    public List<class_4185> buttons() {
        return List.copyOf(buttons);
    }
}
