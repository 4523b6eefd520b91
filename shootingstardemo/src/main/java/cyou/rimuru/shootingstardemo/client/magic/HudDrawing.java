package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;

import net.minecraft.class_10799;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The HUD's low-level drawing primitives: a slot cell with its cooldown bar, a key
 * label with a matching-coloured frame, the corner-marker cross, and gradients with
 * fading ends.
 */
final class HudDrawing {
    /** A slot cell's size. */
    static final int BAR_WIDTH = 64;
    static final int BAR_HEIGHT = 32;
    /** A light red accent colour. */
    static final int BAR_COLOR = 0xFF5A5A;

    private HudDrawing() {
    }

    /** {@code alpha} (clamped to 0-255) over {@code rgb}, ignoring any alpha the caller's colour passes in. */
    static int withAlpha(int alpha, int rgb) {
        // For example, alpha 300 applied to 0x80FF5A5A gives 0xFFFF5A5A.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /** The skill's texture, dimmed while it is cooling down. */
    static void drawSkillSlot(class_332 context, SkillSet set, Skill skill, int x, int y) {
        boolean ready = MagicManager.getCooldown(skill) <= 0;
        context.method_52707(class_10799.field_56883, set.getSkillId(skill), x, y,
                BAR_WIDTH, BAR_HEIGHT, ready ? 0xFFFFFFFF : 0xFF7A7480);
    }

    static void drawCooldownBar(class_332 context, class_327 textRenderer, Skill skill, int x, int y) {
        int cooldown = MagicManager.getCooldown(skill);
        if (cooldown <= 0) {
            return;
        }

        // The bar is at least 1 px tall, so any remaining cooldown stays visible. A fraction of
        // 0.5 gives 16 px.
        int barHeight = Math.max(1, Math.round(BAR_HEIGHT * MagicManager.getCooldownFraction(skill)));
        // A translucent dark bar rising from the cell's bottom edge.
        context.method_25294(x, y + BAR_HEIGHT - barHeight, x + BAR_WIDTH, y + BAR_HEIGHT, 0x9A05020A);

        // A 1px line along the cooldown bar's top, in the skill's colour.
        context.method_25294(x, y + BAR_HEIGHT - barHeight, x + BAR_WIDTH, y + BAR_HEIGHT - barHeight + 1,
                withAlpha(192, skill.getColor()));

        // The remaining seconds, centred on the cell.
        String seconds = (cooldown + 19) / 20 + "s";
        int labelWidth = textRenderer.method_1727(seconds);
        context.method_51433(textRenderer, seconds, x + (BAR_WIDTH - labelWidth) / 2 + 1, y + 12 + 1, 0xFFFFFFFF, true);
    }

    /** A dark box sized to the text inside, framed in {@code color} and anchored by its bottom-right corner. */
    static void drawLabel(class_332 context, class_327 textRenderer, String text, int right, int bottom, int color) {
        // The text is drawn 3 px in, which leaves 2 px on its right inside the 5 px of padding.
        int labelWidth = textRenderer.method_1727(text) + 5;
        int labelHeight = 11;
        int left = right - labelWidth;
        int top = bottom - labelHeight;
        context.method_25294(left, top, right, bottom, 0xF0120A18);
        context.method_73198(left, top, labelWidth, labelHeight, withAlpha(224, color));
        context.method_51433(textRenderer, text, left + 3, top + 2, withAlpha(255, color), false);
    }

    /** A plus-shaped marker with a pale pixel at its centre. */
    static void drawCross(class_332 context, int x, int y, int color) {
        // A 5-wide row, a 3×3 block and a 5-tall column overlap into a plus with a thickened core.
        context.method_25294(x - 2, y, x + 3, y + 1, withAlpha(255, color));
        context.method_25294(x - 1, y - 1, x + 2, y + 2, withAlpha(255, color));
        context.method_25294(x, y - 2, x + 1, y + 3, withAlpha(255, color));
        context.method_25294(x, y, x + 1, y + 1, 0xFFFFF6D8);
    }

    /** Fills a 1-pixel tall strip whose alpha ramps up toward the middle - a vanishing edge. */
    static void drawHorizontalGradient(class_332 context, int x, int y, int width, int color, int alpha) {
        // Six strips overlap, each inset a further width/12 on each side. With alpha 240 their
        // alphas run from 40 to 140 and stack toward the centre, so the ends stay faintest.
        for (int i = 0; i < 6; i++) {
            int inset = (width * i) / 12;
            context.method_25294(x + inset, y, x + width - inset, y + 1, withAlpha(alpha / 6 + (alpha * i) / 12, color));
        }
    }

    /** The vertical counterpart of {@link #drawHorizontalGradient}. */
    static void drawVerticalGradient(class_332 context, int x, int y, int height, int color, int alpha) {
        for (int i = 0; i < 6; i++) {
            int inset = (height * i) / 12;
            context.method_25294(x, y + inset, x + 1, y + height - inset, withAlpha(alpha / 6 + (alpha * i) / 12, color));
        }
    }
}
