/*
 * Stacks skill banners for casts near the local player. spawn adds one when the player is within
 * 160 of the origin, replacing any banner for the same skill and keeping the newest two.
 * EffectManager.tick calls tick, which ages each banner by one per tick. render draws them top to
 * bottom, adding tickDelta to the age for smooth fades.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.joml.Matrix3x2fStack;

import cyou.rimuru.shootingstardemo.magic.Skill;

/**
 * Banner shown on screen when a skill is cast near the player: the spaced-out group
 * name, the scaled skill name with a coloured outline, and a short underline.
 * At most two banners are shown at once.
 */
public final class ShootingStarHud {

	/**
	 * Matches the fade-out in renderShots, which reaches zero at age 70.
	 */
	private static final int LIFETIME_TICKS = 70;
	private static final List<Shot> shots = new ArrayList<>();

	/**
	 * elapsed is a one-element array so the age can be incremented inside the record.
	 */
	private record Shot(Skill skill, boolean flipped, int[] elapsed) {}

	private ShootingStarHud() {
	}

	public static void spawn(Skill skill, boolean flipped, class_243 origin) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null || client.field_1724.method_73189().method_1022(origin) > 160) {
			return;
		}
		// Removes by skill identity, so recasting a skill restarts its banner at the end of the
		// list.
		shots.removeIf(shot -> shot.skill == skill);
		shots.add(new Shot(skill, flipped, new int[]{0}));
		while (shots.size() > 2) {
			shots.removeFirst();
		}
	}

	static void tick() {
		// The age is incremented before the comparison, so a banner is dropped when it reaches 71.
		shots.removeIf(shot -> ++shot.elapsed[0] > LIFETIME_TICKS);
	}

	public static void render(class_332 context, float tickDelta) {
		GuiScale.pushScale(context);
		renderShots(context, tickDelta);
		GuiScale.popScale(context);
	}

	private static void renderShots(class_332 context, float tickDelta) {
		class_327 font = class_310.method_1551().field_1772;
		int centerX = GuiScale.scaledWidth(context) / 2;
		int baseY = GuiScale.scaledHeight(context) / 4 + 6;
		for (Shot shot : shots) {
			// Fade in over 7 ticks, fade out over the last 16; the letter spacing and scale shrink as it fades in.
			float age = shot.elapsed[0] + tickDelta;
			float fadeIn = class_3532.method_15363(age / 7f, 0f, 1f);
			// Fade-out runs from age 54 to 70. At age 62, fade is 1 × (1 − 0.5) = 0.5, giving
			// alpha 127.
			float fade = fadeIn * (1f - class_3532.method_15363((age - 54f) / 16f, 0f, 1f));
			if (fade < 0.03f) {
				continue;
			}
			int alpha = (int) (fade * 255);
			// The gap is four spaces at age 0 and shrinks to one once fully faded in; a fade-in of
			// 0.5 gives two.
			String groupRow = spaceLetters(shot.skill.getGroup().toUpperCase(), 1 + (int) ((1f - fadeIn) * 3f));
			context.method_25300(font, groupRow, centerX, baseY, (alpha << 24) | 0xE8C66A);

			String name = shot.skill.getDisplayName();
			// The name is fitted to 55% of the screen width and capped at 2.6, then enlarged up to
			// 1.45× early on. A 100-pixel name on a 400-wide screen gives 2.2, or 3.19 at age 0.
			float scale = Math.min(2.6f, GuiScale.scaledWidth(context) * 0.55f
				/ Math.max(1, font.method_1727(name))) * (1f + (1f - fadeIn) * 0.45f);
			int accent = shot.skill.getColor();
			Matrix3x2fStack pose = context.method_51448();
			pose.pushMatrix();
			pose.translate(centerX, baseY + 14);
			pose.scale(scale, scale);
			int nameWidth = font.method_1727(name);
			int glow = (int) (alpha * 0.28f);
			// Eight offset copies in the accent colour at 28% alpha form an outline, then white
			// and a 55% accent tint are drawn over the centre.
			for (int ox = -1; ox <= 1; ox++) {
				for (int oy = -1; oy <= 1; oy++) {
					if (ox != 0 || oy != 0) {
						context.method_51433(font, name, -nameWidth / 2 + ox, oy, (glow << 24) | (accent & 0xFFFFFF), false);
					}
				}
			}
			context.method_51433(font, name, -nameWidth / 2, 0, (alpha << 24) | 0xFFFFFF, false);
			context.method_51433(font, name, -nameWidth / 2, 0, ((int) (alpha * 0.55f) << 24) | (accent & 0xFFFFFF), false);
			pose.popMatrix();

			// Underline made of stacked segments that widen over the first 14 ticks.
			int lineWidth = (int) (nameWidth * scale * 0.55f * class_3532.method_15363(age / 14f, 0f, 1f));
			int lineY = baseY + 14 + (int) (10 * scale) + 3;
			// Six stacked bars, each narrower and more opaque. Bar 0 spans the full width at 25%
			// alpha, and bar 5 spans a sixth of it at full alpha, brightening the middle.
			for (int seg = 0; seg < 6; seg++) {
				int inset = lineWidth * (6 - seg) / 6;
				context.method_25294(centerX - inset, lineY, centerX + inset, lineY + 1,
					(int) (alpha * (0.25f + 0.15f * seg)) << 24 | 0xE8C66A);
			}
			// The next banner starts below this one's scaled name height plus 26.
			baseY += (int) (10 * scale) + 26;
		}
	}

	private static String spaceLetters(String text, int gap) {
		// Puts the gap between characters but not after the last, so empty text stays empty.
		StringBuilder spaced = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			spaced.append(text.charAt(i));
			if (i < text.length() - 1) {
				spaced.append(" ".repeat(gap));
			}
		}
		return spaced.toString();
	}
}
