/*
 * Keeps a short list of recent spell captions and draws them stacked from a quarter of the way
 * down the screen. show adds a caption, first dropping any older entry for the same skill and then
 * the oldest entries beyond two. tick ages each entry by one and removes it after 70 ticks. render
 * draws the list inside ScreenScale's reference-height scaling, so every layout number is in
 * reference units. Each entry's age is a one-element array, so it can change in place while the
 * record stays as it is.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.magic.Skill;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

/**
 * Spell calls in the upper part of the screen: the spell's name above its
 * incantation, growing in and fading out. At most two are shown at once;
 * {@link StarEffects} ticks the queue.
 */
public final class FloatingTextHud {
    /**
     * An entry is drawn for ages 0 through 70 and removed on the tick its age reaches 71. The fade
     * in renderEntries also reaches zero at 54 + 16 = 70.
     */
    private static final int LIFETIME_TICKS = 70;
    private static final List<QueuedMessage> entries = new ArrayList<>();

    private record QueuedMessage(Skill spell,
            boolean reversed, int[] age) {
    }

    private FloatingTextHud() {}

    /** Shows a skill's name and incantation on the HUD. Ignored without a player or when far away. */
    public static void show(Skill spell, boolean reversed, class_243 sourcePos) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        if (client.field_1724.method_19538().method_1022(sourcePos) > 160) {
            return;
        }
        // Re-casting the same skill restarts its caption: the old entry goes and a new one at age
        // 0 is appended, so it renders lowest.
        entries.removeIf(entry -> entry.spell == spell);
        entries.add(new QueuedMessage(spell, reversed, new int[1]));
        // Entries stay in insertion order, so index 0 is the oldest and trimming from the front
        // keeps the two newest.
        while (entries.size() > 2) {
            entries.remove(0);
        }
    }

    static void tick() {
        // The age is incremented before the test, so an entry added at age 0 is removed on its
        // 71st tick.
        entries.removeIf(entry -> ++entry.age[0] > LIFETIME_TICKS);
    }

    public static void render(class_332 context, float tickDelta) {
        ScreenScale.begin(context);
        renderEntries(context, tickDelta);
        ScreenScale.end(context);
    }

    private static void renderEntries(class_332 context, float tickDelta) {
        class_327 font = class_310.method_1551().field_1772;
        int centerX = ScreenScale.scaledWidth(context) / 2;
        // Each entry then moves y down by its own height.
        int y = ScreenScale.scaledHeight(context) / 4 + 6;
        for (QueuedMessage entry : entries) {
            // tickDelta adds the fraction of the current tick, so grow and fade change smoothly
            // between ticks.
            float age = entry.age[0] + tickDelta;
            float grow = class_3532.method_15363(age / 7f, 0f, 1f);
            // grow rises from 0 to 1 over the first 7 ticks, and fade falls from 1 to 0 between
            // ages 54 and 70; for example, age 62 gives fade 1 - 8/16 = 0.5 and alpha 0.5.
            float fade = 1f - class_3532.method_15363((age - 54f) / 16f, 0f, 1f);
            float alpha = grow * fade;
            // A skipped entry does not advance y, so the next entry moves up into its slot.
            if (alpha < 0.03f) {
                continue;
            }
            int a = (int) (255 * alpha);
            int white = (a << 24) | 0xFFFFFF;
            // The name's letter spacing is 1 + (1 - grow) * 3 truncated: 4 spaces at grow 0, down
            // to 1 at grow 1.
            int gold = (a << 24) | 0xE8C66A;
            // Spell name, letter-spaced wider while it grows in.
            context.method_25300(font, spaceOut(entry.spell.getName().toUpperCase(), (int) (1 + (1f - grow) * 3)),
                    centerX, y, gold);

            // Incantation: centred, scaled up, with a faint tinted outline.
            String line = entry.spell.getIncantation();
            // Fits the incantation to 55% of the scaled width, capped at 2.6, and makes it up to
            // 45% larger while it grows in. For example, a 200-wide line on a 1000-wide screen
            // gives min(2.6, 2.75) = 2.6, times 1.45 at grow 0. Math.max keeps an empty line from
            // dividing by zero.
            float scale = Math.min(2.6f, ScreenScale.scaledWidth(context) * 0.55f / Math.max(1, font.method_1727(line)))
                    * (1f + (1f - grow) * 0.45f);
            int tint = entry.spell.getColor();
            class_4587 stack = context.method_51448();
            // The push and the pop after drawing restore the pose for the underline and the next
            // entries.
            stack.method_22903();
            // After this translate and scale, drawing at x = -w/2 centres the unscaled text width
            // on centerX.
            stack.method_46416(centerX, y + 14, 0f);
            stack.method_22905(scale, scale, 1f);
            int w = font.method_1727(line);
            int shadowA = (int) (a * 0.28f);
            // The outline is eight copies offset by one unit in each direction, at 28% of the
            // alpha, in the spell's tint; the centre offset is skipped.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        context.method_51433(font, line, -w / 2 + dx, dy, (shadowA << 24) | (tint & 0xFFFFFF), false);
                    }
                }
            }
            context.method_51433(font, line, -w / 2, 0, white, false);
            // The tint at 55% alpha is drawn over the white body to colour it.
            context.method_51433(font, line, -w / 2, 0, ((int) (a * 0.55f) << 24) | (tint & 0xFFFFFF), false);
            stack.method_22909();

            // Underline below the incantation, drawn as narrowing, more opaque strokes.
            int lineWidth = (int) (w * scale * 0.55f * class_3532.method_15363(age / 14f, 0f, 1f));
            // The underline width widens over the first 14 ticks; lineWidth is a half-width taken
            // from 55% of the scaled text width.
            int lineY = y + 14 + (int) (10 * scale) + 3;
            // Stroke s spans ±lineWidth*(6-s)/6 at alpha factor 0.25 + 0.15s, so the narrower
            // strokes are more opaque and the stack brightens toward the centre; for example,
            // lineWidth 60 gives half-widths 60, 50, 40, 30, 20 and 10.
            for (int s = 0; s < 6; s++) {
                int inset = lineWidth * (6 - s) / 6;
                context.method_25294(centerX - inset, lineY, centerX + inset, lineY + 1,
                        (int) (a * (0.25f + 0.15f * s)) << 24 | 0xE8C66A);
            }
            // The next entry starts below this one's scaled incantation, plus a 26-unit gap.
            y += (int) (10 * scale) + 26;
        }
    }

    /**
     * Puts the spaces between characters but not after the last one. An empty text gives an empty
     * result, and a count of 0 returns the text unchanged.
     */
    private static String spaceOut(String text, int spaces) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            out.append(text.charAt(i));
            if (i < text.length() - 1) {
                out.append(" ".repeat(spaces));
            }
        }
        return out.toString();
    }
}
