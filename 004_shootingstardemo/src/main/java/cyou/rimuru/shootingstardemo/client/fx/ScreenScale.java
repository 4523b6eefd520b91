package cyou.rimuru.shootingstardemo.client.fx;

import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Scales HUD drawing so that the screen is {@link #REFERENCE_HEIGHT} units
 * tall. Calls may nest; the scale is taken by the outermost one.
 */
public final class ScreenScale {

    static final float REFERENCE_HEIGHT = 710f;

    private static float scale = 1f;
    private static int depth;

    private ScreenScale() {
    }

    public static void begin(class_332 graphics) {
        // Only the outermost begin computes the scale. Every begin pushes the pose, so each needs
        // a matching end.
        if (depth++ == 0) {
            scale = graphics.method_51443() / REFERENCE_HEIGHT;
        }
        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        pose.method_22905(scale, scale, 1f);
    }

    public static void end(class_332 graphics) {
        graphics.method_51448().method_22909();
        if (--depth == 0) {
            scale = 1f;
        }
    }

    public static int scaledWidth(class_332 graphics) {
        // Example: a 1420-high, 2560-wide screen gives a scale of 2 and a scaled width of 1280.
        return (int) Math.ceil(graphics.method_51421() / scale);
    }

    public static int scaledHeight(class_332 graphics) {
        return (int) Math.ceil(graphics.method_51443() / scale);
    }
}
