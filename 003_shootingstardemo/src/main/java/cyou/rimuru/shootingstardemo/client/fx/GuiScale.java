package cyou.rimuru.shootingstardemo.client.fx;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * Scales HUD drawing to a fixed 710-pixel-tall design surface so the overlay
 * reads the same at every window size.
 */
public final class GuiScale {
    /** Design-space height; widths are derived to preserve the window aspect ratio. */
    static final float DESIGN_HEIGHT = 710f;

    private static float scale = 1f;
    // Nesting depth: push/pop must be strictly paired; the scale is taken on
    // the outermost push and reset on the matching pop.
    private static int depth;

    private GuiScale() {
    }

    public static void pushScale(GuiGraphicsExtractor g) {
        if (depth++ == 0) {
            // Only the outermost push reads the window height; nested pushes reuse that value. A
            // 355-tall GUI gives a scale of 0.5.
            scale = g.guiHeight() / DESIGN_HEIGHT;
        }
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(scale, scale);
    }

    public static void popScale(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
        if (--depth == 0) {
            scale = 1f;
        }
    }

    /** Design-space width at the current scale. */
    public static int scaledWidth(GuiGraphicsExtractor g) {
        // Dividing by the scale keeps the window aspect ratio. At scale 0.5, a 640×355 GUI becomes
        // 1280×710 in design space.
        return (int) Math.ceil(g.guiWidth() / scale);
    }

    /** Design-space height at the current scale. */
    public static int scaledHeight(GuiGraphicsExtractor g) {
        return (int) Math.ceil(g.guiHeight() / scale);
    }
}
