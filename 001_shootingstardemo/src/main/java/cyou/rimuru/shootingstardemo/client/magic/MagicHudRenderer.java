/*
 * Draws the spell HUD: a magic's 64x32 icon, greyed while ClientSpellManager reports a cooldown,
 * plus a darkening cooldown overlay with seconds left, right-anchored labels, a small crosshair
 * and 1px lines that fade toward their ends. All methods are static and keep no state. The tinted
 * draws set a colour on the context and reset it to opaque white before returning, so later draws
 * are unaffected.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.shootingstardemo.magic.MagicElement;
import cyou.rimuru.shootingstardemo.magic.MagicInstance;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class MagicHudRenderer {
    /**
     * Used both as the drawn size and as the full texture size, so each icon draws its whole
     * sprite.
     */
    static final int WIDTH = 64;
    static final int HEIGHT = 32;
    static final int ACCENT_COLOR = 0xFF5A5A;

    private MagicHudRenderer() { }

    /**
     * Clamps alpha into 0..255 and puts it over the low 24 bits of rgb; e.g. withAlpha(192,
     * 0xFF5A5A) gives 0xC0FF5A5A, and 300 is treated as 255.
     */
    static int withAlpha(int alpha, int rgb) {
        return Math.max(0, Math.min(255, alpha)) << 24 | (rgb & 0xFFFFFF);
    }

    static void drawMagicIcon(class_332 context, MagicElement element, MagicInstance magic, int x, int y) {
        // A cooldown of zero or less from ClientSpellManager counts as ready.
        boolean ready = ClientSpellManager.tickCooldowns(magic) <= 0;
        class_2960 icon = element.iconFor(magic);
        // Turns the element's icon id into a texture path in the same namespace, e.g. path "fire"
        // becomes "textures/gui/sprites/fire.png".
        class_2960 icon32 = class_2960.method_60655(
                icon.method_12836(), "textures/gui/sprites/" + icon.method_12832() + ".png");
        if (!ready) {
            context.method_51422(0.47843137f, 0.45490196f, 0.5019608f, 1f);
        }
        context.method_25290(icon32, x, y, 0f, 0f, WIDTH, HEIGHT, WIDTH, HEIGHT);
        context.method_51422(1f, 1f, 1f, 1f);
    }

    static void drawMagicIconTinted(class_332 context, MagicElement element, MagicInstance magic, int x, int y, int width, int height, float alpha) {
        class_2960 icon = element.iconFor(magic);
        class_2960 icon32 = class_2960.method_60655(
                icon.method_12836(), "textures/gui/sprites/" + icon.method_12832() + ".png");
        // Blending must be on for an alpha below 1 to show the background; the whole 64x32 texture
        // is stretched to width by height.
        RenderSystem.enableBlend();
        context.method_51422(1f, 1f, 1f, alpha);
        context.method_25293(icon32, x, y, width, height, 0f, 0f, WIDTH, HEIGHT, WIDTH, HEIGHT);
        context.method_51422(1f, 1f, 1f, 1f);
    }

    // Darkens the bottom part of the icon in proportion to the remaining cooldown
    // and prints the remaining seconds on top.
    static void drawCooldownBar(class_332 context, class_327 font, MagicInstance magic, int x, int y) {
        int cooldownTicks = ClientSpellManager.tickCooldowns(magic);
        if (cooldownTicks <= 0) {
            return;
        }
        // At least one pixel tall so a nearly finished cooldown still shows; e.g. a fraction of
        // 0.5 covers the lower 16 of 32 rows.
        int emptyHeight = Math.max(1, Math.round(HEIGHT * ClientSpellManager.cooldownFraction(magic)));
        context.method_25294(x, y + HEIGHT - emptyHeight, x + WIDTH, y + HEIGHT, 0x9A05020A);
        // A 1px accent line on the overlay's top edge.
        context.method_25294(x, y + HEIGHT - emptyHeight, x + WIDTH, y + HEIGHT - emptyHeight + 1, withAlpha(192, magic.accentColor()));
        // Ticks become whole seconds rounded up at 20 a second: 21 ticks shows "2s", 20 or 1 tick
        // shows "1s".
        String text = ((cooldownTicks + 19) / 20) + "s";
        int textX = x + (WIDTH - font.method_1727(text)) / 2 + 1;
        int textY = y + HEIGHT / 2 - 4 + 1;
        context.method_51433(font, text, textX, textY, 0xFFFFFFFF, true);
    }

    static void drawLabel(class_332 context, class_327 font, String text, int anchorX, int anchorY, int accentColor) {
        // The box is the text width plus 5 px wide and 11 px tall, with its bottom-right corner on
        // the anchor, so labels grow leftward.
        int width = font.method_1727(text) + 5;
        int left = anchorX - width;
        int top = anchorY - 11;
        context.method_25294(left, top, anchorX, anchorY, 0xF0120A18);
        context.method_49601(left, top, width, 11, withAlpha(224, accentColor));
        context.method_51433(font, text, left + 3, top + 2, withAlpha(255, accentColor), false);
    }

    static void drawCrosshair(class_332 context, int centerX, int centerY, int accentColor) {
        int color = withAlpha(255, accentColor);
        // Three overlapping rectangles (5x1, 3x3, 1x5) form a small plus; the last call repaints
        // the centre pixel in a pale colour.
        context.method_25294(centerX - 2, centerY, centerX + 3, centerY + 1, color);
        context.method_25294(centerX - 1, centerY - 1, centerX + 2, centerY + 2, color);
        context.method_25294(centerX, centerY - 2, centerX + 1, centerY + 3, color);
        context.method_25294(centerX, centerY, centerX + 1, centerY + 1, 0xFFFFF6D8);
    }

    // Horizontal 1px line built from overlapping segments, fading out toward both ends.
    static void drawGradientH(class_332 context, int x, int y, int width, int rgb, int alpha) {
        for (int row = 0; row < 6; row++) {
            // Six segments, each inset width*row/12 from both ends with rising alpha; width 60 and
            // alpha 120 give row 0 all 60 px at alpha 20 and row 5 the middle 10 px at alpha 70,
            // so the ends carry one faint layer and the centre all six.
            int inset = width * row / 12;
            int rowAlpha = alpha / 6 + alpha * row / 12;
            context.method_25294(x + inset, y, x + width - inset, y + 1, withAlpha(rowAlpha, rgb));
        }
    }

    // Vertical 1px line built from overlapping segments, fading out toward both ends.
    static void drawGradientV(class_332 context, int x, int y, int height, int rgb, int alpha) {
        // Same layering as drawGradientH, with insets taken from height along y.
        for (int column = 0; column < 6; column++) {
            int inset = height * column / 12;
            int columnAlpha = alpha / 6 + alpha * column / 12;
            context.method_25294(x, y + inset, x + 1, y + height - inset, withAlpha(columnAlpha, rgb));
        }
    }
}
