package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4061;

/**
 * The skill HUD slot drawn while a skill item is held.
 *
 * <p>It shows the currently selected skill's icon, its cooldown overlay
 * ({@link SkillRenderer#drawCooldownOverlay}), its key bind and its name. It sits right of the
 * vanilla hotbar, shifted further right past the offhand slot or the hotbar attack indicator.
 */
public final class SkillHud {
	private SkillHud() {}

	private static final int panelWidth = SkillRenderer.iconWidth + 2;
	private static final int panelHeight = SkillRenderer.iconHeight + 2;

	public static void render(class_332 graphics, float tickDelta) {
		class_310 client = class_310.method_1551();
		class_1657 player = client.field_1724;
		SkillItem skillItem = SkillItem.findHeldSkill(player);
		if (skillItem == null) return;
		if (client.field_1690.field_1842) return;
		if (player.method_7325()) return;

		SkillSet skillSet = skillItem.skillSet;
		Skill currentSpell = MagicHandler.getCurrentSpell(skillSet);
		class_327 textRenderer = client.field_1772;

		int barX = computeHudX(graphics, client, player);
		int barY = computeHudY(graphics);
		int color = currentSpell.color();

		// Pulse strength fades linearly 1 -> 0 over 10 ticks after each cast.
		float pulse = 1.0F - class_3532.method_15363((MagicHandler.getTicksSinceCast() + tickDelta) / 10.0F, 0.0F, 1.0F);

		// Background and icon (greyed while on cooldown).
		graphics.method_25294(barX, barY, barX + panelWidth, barY + panelHeight, 0xFF120B18);
		SkillRenderer.drawIcon(graphics, skillSet, currentSpell, barX + 1, barY + 1);
		// Cooldown overlay on top of the greyed icon: fill and time remaining.
		SkillRenderer.drawCooldownOverlay(graphics, textRenderer, currentSpell, barX + 1, barY + 1);
		// A white flash over the slot that fades with the pulse.
		if (pulse > 0.0F) {
			// The flash covers only the 64 × 32 icon area inside the 1 px panel edge; at pulse
			// 0.45 its alpha is (int) (160 × 0.45) = 72.
			int x1 = barX + 1;
			int y1 = barY + 1;
			graphics.method_25294(x1, y1, barX + panelWidth - 1, barY + panelHeight - 1,
				SkillRenderer.withAlpha((int) (160.0F * pulse), 0xFFFFFF));
		}
		// Inner border in the set's colour; outer border in the skill's colour, brighter during the pulse.
		graphics.method_49601(barX, barY, panelWidth, panelHeight, SkillRenderer.withAlpha(0xFF, skillSet.slots));
		// At rest the outer border's alpha is 80; at pulse 0.45 it is (int) (80 + 78.75) = 158; at
		// pulse 1 it is 255.
		graphics.method_49601(barX - 1, barY - 1, panelWidth + 2, panelHeight + 2, SkillRenderer.withAlpha((int) (80.0F + 175.0F * pulse), color));

		// A small cross pinned to the top-left corner marks this active slot.
		SkillRenderer.drawCross(graphics, barX, barY, color);

		// The bound key, abbreviated, beside the bottom-right corner in the set's colour.
		String keyLabel = SkillKeyBindings.getKeyLabel(currentSpell);
		if (!keyLabel.isEmpty()) {
			SkillRenderer.drawLabel(graphics, textRenderer, keyLabel, barX + panelWidth + 2, barY + panelHeight + 2, skillSet.slots);
		}

		// Skill name in the skill's colour, just above the slot, drawn with a shadow for readability.
		int nameMaxWidth = graphics.method_51421() - barX - 4;
		String name = textRenderer.method_27523(currentSpell.displayName(), nameMaxWidth);
		graphics.method_51433(textRenderer, name, barX + 1, barY - textRenderer.field_2000 - 2, SkillRenderer.withAlpha(0xFF, color), true);
	}

	static int computeHudX(class_332 graphics, class_310 client, class_1657 player) {
		// The vanilla hotbar is 182 px wide and centred, so its right edge is at half the width
		// plus 91, plus an 8 px gap; a 480 px wide screen gives x = 339.
		int x = graphics.method_51421() / 2 + 91 + 8; // End of normal hotbar
		// The 29 px shift past the offhand slot applies only when the offhand holds an item. Only
		// when this branch is not taken can the attack indicator add 22 px.
		if (client.field_1690.method_42552().method_41753() == class_1306.field_6182) {
			if (!player.method_6079().method_7960()) x += 29;
		} else if (client.field_1690.method_42565().method_41753() == class_4061.field_18153) {
			x += 22;
		}
		return x;
	}

	static int computeHudY(class_332 graphics) {
		// panelHeight is 34, so the slot's bottom sits 1 px above the screen bottom, e.g. y = 205
		// on a 240 px tall screen.
		return graphics.method_51443() - panelHeight - 1; // Bottom of normal hotbar
	}
}
