package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Low-level skill drawing primitives used by the in-game HUD ({@link SkillHud}).
 */
final class SkillRenderer {
	/**
	 * The HUD panel adds a 1 px border on each side, which makes it 66 × 34.
	 */
	static final int iconWidth = 64;
	static final int iconHeight = 32;

	/** Red accent colour (RGB, no alpha). */
	static final int accentColor = 0xFF5A5A;

	private SkillRenderer() {}

	/** {@code rgb} drawn with the given {@code alpha} (0–255, clamped). */
	static int withAlpha(int alpha, int rgb) {
		// Alpha is clamped to 0–255; for example, 300 becomes 255. The top byte of rgb is dropped,
		// so colours that already carry alpha are accepted.
		int a = Math.max(0, Math.min(255, alpha));
		return (a << 24) | (rgb & 0xFFFFFF);
	}

	/** Draws the skill sprite at full opacity, greyed out when {@code skill} is on cooldown. */
	static void drawIcon(class_332 graphics, SkillSet skillSet, Skill skill, int x, int y) {
		boolean off_cooldown = MagicHandler.getCooldown(skill) <= 0;
		class_2960 spriteId = skillSet.skillId(skill);
		// The sprite id maps to a file path; "ns:skills/x" reads
		// "ns:textures/gui/sprites/skills/x.png".
		class_2960 texture = new class_2960(spriteId.method_12836(), "textures/gui/sprites/" + spriteId.method_12832() + ".png");
		if (!off_cooldown) {
			graphics.method_51422(0.47843137F, 0.45490196F, 0.5019608F, 1.0F);
		}
		graphics.method_25290(texture, x, y, 0.0F, 0.0F, iconWidth, iconHeight, iconWidth, iconHeight);
		// The colour is reset to opaque white after every draw, so the grey tint never carries
		// over to later drawing.
		graphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
	}

	/** Draws the skill sprite scaled to {@code outWidth}×{@code outHeight} at the given {@code alpha}. */
	static void drawFadedIcon(class_332 graphics, SkillSet skillSet, Skill skill, int x, int y, int outWidth, int outHeight, float alpha) {
		class_2960 spriteId = skillSet.skillId(skill);
		class_2960 texture = new class_2960(spriteId.method_12836(), "textures/gui/sprites/" + spriteId.method_12832() + ".png");
		// Blending must be on for an alpha below 1 to draw translucently.
		RenderSystem.enableBlend();
		graphics.method_51422(1.0F, 1.0F, 1.0F, alpha);
		graphics.method_25293(texture, x, y, outWidth, outHeight, 0.0F, 0.0F, iconWidth, iconHeight, iconWidth, iconHeight);
		graphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * If {@code skill} is on cooldown, draws a translucent fill over the icon area at ({@code x},
	 * {@code y}), its height scaled by the cooldown fraction, plus the remaining seconds. Does
	 * nothing once the skill is ready.
	 */
	static void drawCooldownOverlay(class_332 graphics, class_327 textRenderer, Skill skill, int x, int y) {
		int cooldown = MagicHandler.getCooldown(skill);
		if (cooldown <= 0) return;

		float fraction = MagicHandler.getCooldownFraction(skill);
		// At least 1 px is filled while any cooldown remains; fraction 0.01 gives round(0.32) = 0,
		// which is raised to 1, and fraction 0.25 gives 8 px.
		int fillHeight = Math.max(1, Math.round(iconHeight * fraction));

		// Translucent dark fill rising from the bottom of the icon.
		graphics.method_25294(x, y + iconHeight - fillHeight, x + iconWidth, y + iconHeight, 0x9A05020A);
		// One-pixel line in the skill's colour along the top edge of the fill.
		graphics.method_25294(x, y + iconHeight - fillHeight, x + iconWidth, y + iconHeight - fillHeight + 1, withAlpha(192, skill.color()));

		// Remaining duration, in seconds rounded up.
		String timer = ((cooldown + 19) / 20) + "s";
		// The timer is ticks / 20 rounded up, so 21 ticks shows "2s". It is centred horizontally
		// and drawn at y + 13, both shifted 1 px right and down.
		graphics.method_51433(textRenderer, timer, x + (iconWidth - textRenderer.method_1727(timer)) / 2 + 1, y + iconHeight / 2 - 4 + 1, 0xFFFFFFFF, true);
	}

	/**
	 * A small text callout whose bottom-right corner is at ({@code right}, {@code bottom}): a dark
	 * panel with a border and text in {@code color}.
	 */
	static void drawLabel(class_332 graphics, class_327 textRenderer, String text, int right, int bottom, int color) {
		int pad = 2;
		int h = 11;
		// The width is the text plus 2 px padding on each side plus 1; with a fixed 11 px height,
		// the text starts at (x + 3, y + 2).
		int w = textRenderer.method_1727(text) + pad * 2 + 1;
		int x = right - w;
		int y = bottom - h;
		graphics.method_25294(x, y, right, bottom, 0xF0120A18);
		graphics.method_49601(x, y, w, h, withAlpha(224, color));
		graphics.method_51433(textRenderer, text, x + pad + 1, y + pad, withAlpha(255, color), false);
	}

	/** A small pixel-art cross (plus) centered at ({@code cx}, {@code cy}) in {@code color}. */
	static void drawCross(class_332 graphics, int cx, int cy, int color) {
		// Three overlapping fills form a 5 px horizontal bar, a 3 × 3 centre and a 5 px vertical
		// bar; the last fill recolours the centre pixel.
		graphics.method_25294(cx - 2, cy, cx + 3, cy + 1, withAlpha(255, color));
		graphics.method_25294(cx - 1, cy - 1, cx + 2, cy + 2, withAlpha(255, color));
		graphics.method_25294(cx, cy - 2, cx + 1, cy + 3, withAlpha(255, color));
		graphics.method_25294(cx, cy, cx + 1, cy + 1, 0xFFFFF6D8);
	}

	/**
	 * Fills a horizontal fading bar of the given {@code color}: strongest near the middle,
	 * fading out toward the left and right ends.
	 */
	static void drawHorizontalGradient(class_332 graphics, int x, int y, int width, int color, int maxAlpha) {
		int strips = 6;
		for (int i = 0; i < strips; i++) {
			// The strips narrow toward the centre and stack, so the alpha builds up there. With
			// width 60 and maxAlpha 120, strip 0 spans all 60 px at alpha 20, and strip 5 is inset
			// 25 px at alpha 70.
			int inset = width * i / (strips * 2);
			int alpha = maxAlpha / strips + maxAlpha * i / (strips * 2);
			graphics.method_25294(x + inset, y, x + width - inset, y + 1, withAlpha(alpha, color));
		}
	}

	/**
	 * Fills a vertical fading bar of the given {@code color}: strongest near the middle,
	 * fading out toward the top and bottom ends.
	 */
	static void drawVerticalGradient(class_332 graphics, int x, int y, int height, int color, int maxAlpha) {
		int strips = 6;
		for (int i = 0; i < strips; i++) {
			// The same stacking as drawHorizontalGradient, applied along the vertical axis.
			int inset = height * i / (strips * 2);
			int alpha = maxAlpha / strips + maxAlpha * i / (strips * 2);
			graphics.method_25294(x, y + inset, x + 1, y + height - inset, withAlpha(alpha, color));
		}
	}
}
