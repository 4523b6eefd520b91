package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.Spell;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * Low-level 2D drawing for the skill HUD and the skill menu.
 */
final class SkillHudRenderer {
	/** On-screen size of a skill icon. */
	static final int CARD_WIDTH = 64;
	static final int CARD_HEIGHT = 32;

	/** A light red accent color. */
	static final int ACCENT_COLOR = 0xFF5A5A;

	private SkillHudRenderer() {}

	static int withAlpha(int alpha, int color) {
		// Alpha is clamped to 0..255 so it cannot spill into other bits, and any alpha already in
		// color is dropped. E.g. withAlpha(300, 0x12345678) is 0xFF345678.
		return Math.max(0, Math.min(255, alpha)) << 24 | (color & 0xFFFFFF);
	}

	/** Draws a skill's icon; skills on cooldown are dimmed. */
	static void drawSkillIcon(GuiGraphicsExtractor graphics, SkillSet skillSet, Spell skill, int x, int y) {
		boolean ready = MagicManager.getCooldownTicks(skill) <= 0;
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, skillSet.getSkillIdentifier(skill),
				x, y, CARD_WIDTH, CARD_HEIGHT, ready ? 0xFFFFFFFF : 0xFF7A7480);
	}

	/** Draws a skill's icon at the given size and opacity. */
	static void drawSkillIconFaded(GuiGraphicsExtractor graphics, SkillSet skillSet, Spell skill, int x, int y,
			int width, int height, float alpha) {
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, skillSet.getSkillIdentifier(skill),
				x, y, width, height, withAlpha(Math.round(alpha * 255), 0xFFFFFF));
	}

	/** Darkens the icon from the bottom by the remaining cooldown and shows the seconds left. */
	static void drawCooldownOverlay(GuiGraphicsExtractor graphics, Font font, Spell skill, int iconX, int iconY) {
		int ticksLeft = MagicManager.getCooldownTicks(skill);
		if (ticksLeft <= 0) {
			return;
		}
		// At least one pixel while any cooldown is left, so the bar never disappears early. E.g.
		// progress 0.5 gives 16 of 32 pixels.
		int barHeight = Math.max(1, Math.round(CARD_HEIGHT * MagicManager.getCooldownProgress(skill)));
		graphics.fill(iconX, iconY + CARD_HEIGHT - barHeight, iconX + CARD_WIDTH, iconY + CARD_HEIGHT, 0x9A05020A);
		// A one-pixel line in the skill's accent color along the top of the dark bar.
		graphics.fill(iconX, iconY + CARD_HEIGHT - barHeight,
				iconX + CARD_WIDTH, iconY + CARD_HEIGHT - barHeight + 1, withAlpha(192, skill.getAccentColor()));

		// Rounds up to whole seconds at 20 ticks each: 1 and 20 ticks show "1s", 21 ticks shows
		// "2s".
		String seconds = (ticksLeft + 19) / 20 + "s";
		graphics.text(font, seconds, iconX + (CARD_WIDTH - font.width(seconds)) / 2 + 1, iconY + 12 + 1,
				0xFFFFFFFF, true);
	}

	/** A small floating tag, e.g. a key hint, ending at the given right / bottom edge. */
	static void drawTooltip(GuiGraphicsExtractor graphics, Font font, String text, int right, int bottom,
			int accentColor) {
		// Adds 3 pixels of padding on the left and 2 on the right. The tag is 11 pixels tall, with
		// the text 2 pixels below its top.
		int width = font.width(text) + 5;
		int left = right - width;
		int top = bottom - 11;
		graphics.fill(left, top, right, bottom, 0xF0120A18);
		graphics.outline(left, top, width, 11, withAlpha(224, accentColor));
		graphics.text(font, text, left + 3, top + 2, withAlpha(255, accentColor), false);
	}

	/** A small plus-shaped sparkle centered on the given point. */
	static void drawCrosshair(GuiGraphicsExtractor graphics, int centerX, int centerY, int color) {
		// Three overlapping fills make a plus with 5-pixel arms and a 3x3 core. The last fill
		// lightens the center pixel.
		graphics.fill(centerX - 2, centerY, centerX + 3, centerY + 1, withAlpha(255, color));
		graphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, withAlpha(255, color));
		graphics.fill(centerX, centerY - 2, centerX + 1, centerY + 3, withAlpha(255, color));
		graphics.fill(centerX, centerY, centerX + 1, centerY + 1, 0xFFFFF6D8);
	}

	/** Draws a horizontal line fading into the background at both ends, with no hard edges. */
	static void drawHorizontalGradient(GuiGraphicsExtractor graphics, int x, int y, int length, int color,
			int alpha) {
		int steps = 6;
		for (int i = 0; i < steps; i++) {
			// Each pass is shorter by length / 12 at both ends and adds alpha / 12, so the blended
			// layers are densest in the middle. E.g. with length 60 and alpha 120, pass i is inset
			// 5 * i and drawn at alpha 20 + 10 * i.
			int inset = length * i / (steps * 2);
			graphics.fill(x + inset, y, x + length - inset, y + 1,
					withAlpha(alpha / steps + alpha * i / (steps * 2), color));
		}
	}

	/** Draws a vertical line fading into the background at both ends, with no hard edges. */
	static void drawVerticalGradient(GuiGraphicsExtractor graphics, int x, int y, int length, int color,
			int alpha) {
		int steps = 6;
		for (int i = 0; i < steps; i++) {
			int inset = length * i / (steps * 2);
			graphics.fill(x, y + inset, x + 1, y + length - inset,
					withAlpha(alpha / steps + alpha * i / (steps * 2), color));
		}
	}
}
