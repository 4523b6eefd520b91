/*
 * Draws centered spell-title banners on the HUD. show adds a banner when the local player is
 * within 160 blocks of the caster, replacing any banner for the same spell and keeping at most
 * two. EffectManager.tick calls tick, which ages banners and drops them after 70 ticks, and render
 * stacks the live banners down from a quarter of the screen height with fade-in and fade-out.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.magic.Spell;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;

public final class TitleOverlay {
    /**
     * ageTicks is a one-element array so tick can mutate the age of an otherwise final record.
     */
    private static final record Banner(Spell spell, boolean persistent, int[] ageTicks) {}

    private static final int LIFETIME_TICKS = 70;
    private static final List<Banner> banners = new ArrayList<>();

    private TitleOverlay() {}

    public static void show(Spell spell, boolean persistent, Vec3 caster) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.position().distanceTo(caster) > 160.0) return;
        banners.removeIf(badge -> badge.spell == spell);
        banners.add(new Banner(spell, persistent, new int[] {0}));
        while (banners.size() > 2) banners.removeFirst();
    }

    static void tick() {
        // Removed on the tick its age reaches 71.
        banners.removeIf(badge -> ++badge.ageTicks[0] > LIFETIME_TICKS);
    }

    public static void render(GuiGraphicsExtractor graphics, float partialTick) {
        GuiScale.pushScale(graphics);
        renderBanners(graphics, partialTick);
        GuiScale.popScale(graphics);
    }

    private static void renderBanners(GuiGraphicsExtractor graphics, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int centerX = GuiScale.scaledWidth(graphics) / 2;
        int y = GuiScale.scaledHeight(graphics) / 4 + 6;
        for (Banner badge : banners) {
            float age = badge.ageTicks[0] + partialTick;
            // Fades in over 7 ticks and out over the last 16 (ages 54 to 70); at age 62, out is
            // 0.5 and alpha is 0.5.
            float in = Mth.clamp(age / 7.0F, 0.0F, 1.0F);
            float out = Mth.clamp((age - (LIFETIME_TICKS - 16)) / 16.0F, 0.0F, 1.0F);
            float alpha = in * (1.0F - out);
            if (alpha < 0.03F) continue;
            int a = (int) (alpha * 255.0F);

            // Letter spacing starts at 4 spaces and tightens to 1 as the fade-in completes; at in
            // = 0.5 the gap is (int) 2.5 = 2.
            String label = spaceOut(badge.spell.getLabel().toUpperCase(), (int) (1.0F + (1.0F - in) * 3.0F));
            graphics.centeredText(font, label, centerX, y, (a << 24) | 0xE8C66A);

            String title = badge.spell.getDisplayName();
            // Scales the title to 55 percent of screen width, capped at 2.6, and starts up to 45
            // percent larger during fade-in; a 100-pixel title on a 400-wide screen scales to 2.2.
            float titleScale = Math.min(2.6F, GuiScale.scaledWidth(graphics) * 0.55F / Math.max(1, font.width(title)))
                    * (1.0F + (1.0F - in) * 0.45F);
            int tint = badge.spell.getColor();
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(centerX, y + 14);
            pose.scale(titleScale, titleScale);
            int w = font.width(title);
            int glow = (int) (a * 0.28F);
            // Eight copies offset by one pixel, at 28 percent alpha in the spell tint, form a glow
            // outline.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        graphics.text(font, title, -w / 2 + dx, dy, (glow << 24) | (tint & 0x00FFFFFF), false);
                    }
                }
            }
            graphics.text(font, title, -w / 2, 0, (a << 24) | 0xFFFFFF, false);
            // A white pass, then a 55 percent tinted pass over it, gives a tint-washed white
            // title.
            graphics.text(font, title, -w / 2, 0, ((int) (a * 0.55F) << 24) | (tint & 0x00FFFFFF), false);
            pose.popMatrix();

            // The underline grows over 14 ticks; the six strips narrow from the full half-width to
            // one sixth and grow more opaque, so the center looks brightest.
            int halfLine = (int) (w * titleScale * 0.55F * Mth.clamp(age / 14.0F, 0.0F, 1.0F));
            int lineY = y + 14 + (int) (10.0F * titleScale) + 3;
            for (int i = 0; i < 6; i++) {
                int r = halfLine * (6 - i) / 6;
                graphics.fill(centerX - r, lineY, centerX + r, lineY + 1, ((int) (a * (0.25F + 0.15F * i)) << 24) | 0xE8C66A);
            }
            y += (int) (10.0F * titleScale) + 26;
        }
    }

    /**
     * Puts gap spaces between characters with none after the last; empty input gives an empty
     * string.
     */
    private static String spaceOut(String text, int gap) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            out.append(text.charAt(i));
            if (i < text.length() - 1) out.append(" ".repeat(gap));
        }
        return out.toString();
    }
}
