/*
 * Rescales HUD drawing so the layout behaves as if the screen were 710 units tall. pushScale and
 * popScale must be paired, and nested pushes share the scale fixed by the outermost one.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

/** A virtually fixed HUD scale independent of the current Minecraft GUI scale. */
public final class GuiScale {
    static final float BASE_HEIGHT = 710.0f;

    private static float scale = 1.0f;
    private static int depth;

    private GuiScale() {
    }

    public static void pushScale(class_332 context) {
        if (depth++ == 0) {
            // A height of 355 gives a scale of 0.5, so scaledWidth turns 640 into 1280. Outside
            // any push the scale is 1 and the helpers return the raw size.
            scale = context.method_51443() / BASE_HEIGHT;
        }
        Matrix3x2fStack matrices = context.method_51448();
        matrices.pushMatrix();
        matrices.scale(scale, scale);
    }

    public static void popScale(class_332 context) {
        context.method_51448().popMatrix();
        if (--depth == 0) {
            scale = 1.0f;
        }
    }

    public static int scaledWidth(class_332 context) {
        return (int) Math.ceil(context.method_51421() / scale);
    }

    public static int scaledHeight(class_332 context) {
        return (int) Math.ceil(context.method_51443() / scale);
    }
}
