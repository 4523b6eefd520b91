/*
 * Draws a box beside the hotbar for the active spell of the held skill item, each frame. renderHud
 * gets the spell and its cooldown from MagicManager, places the box with getHudX and getHudY, and
 * then layers the background, icon, cooldown overlay, a fading white flash, two frames, a sparkle,
 * the key tag and the title. Each step paints over the ones before it, so the order of the calls
 * sets what ends up on top.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.Spell;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

/**
 * The in-game box next to the hotbar showing the active skill of the held skill item: the
 * skill's icon with its cooldown, the bound key below its right corner and the skill's name above.
 */
public final class SkillHud {
	private static final int SCALE = 2;

	/** Half the width of the vanilla hotbar. */
	private static final int MAIN_HAND_OVERHANG = 91;
	private static final int OFFHAND_SLOT_WIDTH = 29;

	private static final int HUD_WIDTH = 66;
	private static final int HUD_HEIGHT = 34;

	private SkillHud() {}

	public static void renderHud(GuiGraphicsExtractor graphics, float deltaTick) {
		Minecraft minecraft = Minecraft.getInstance();
		Player player = minecraft.player;
		SkillItem skillTool = SkillItem.findHeld(player);
		// skillTool is checked first, so isSpectator is only reached once a skill item is held.
		if (skillTool == null || minecraft.gui.hud.isHidden() || player.isSpectator()) {
			return;
		}

		SkillSet skillSet = skillTool.skillSet;
		Spell activeSkill = MagicManager.getActiveSpell(skillSet);
		Font font = minecraft.font;
		int x = getHudX(graphics, minecraft, player);
		int y = getHudY(graphics);
		int tierColor = activeSkill.getAccentColor();

		// Runs from 1 down to 0 over the first 10 idle ticks, counting the partial tick; for
		// example, idle 5 with a delta of 0.5 gives 1 - 0.55 = 0.45.
		float readiness = 1f - Mth.clamp((MagicManager.getIdleTicks() + deltaTick) / 10f, 0f, 1f);

		// dark background, then the icon over it
		graphics.fill(x, y, x + HUD_WIDTH, y + HUD_HEIGHT, 0xFF101010);
		// The box is 66 by 34 and the card is 64 by 32, so an offset of SCALE / 2 = 1 leaves a
		// 1-pixel margin on every side.
		SkillHudRenderer.drawSkillIcon(graphics, skillSet, activeSkill, x + SCALE / 2, y + SCALE / 2);
		SkillHudRenderer.drawCooldownOverlay(graphics, font, activeSkill, x + SCALE / 2, y + SCALE / 2);

		if (readiness > 0f) {
			// A readiness of 0.45 gives a white wash at alpha 72, which fades to nothing as the
			// idle ticks reach 10.
			int brightening = SkillHudRenderer.withAlpha((int) (160 * readiness), 0xFFFFFF);
			graphics.fill(x + SCALE / 2, y + SCALE / 2, x + HUD_WIDTH - SCALE / 2, y + HUD_HEIGHT - SCALE / 2,
					brightening);
		}

		// inner frame in the skill set's color, outer frame in the skill's color
		int frameBoost = (int) (80 + 175 * readiness);
		// The inner frame is always opaque; the outer frame sits one pixel further out and its
		// alpha follows frameBoost, for example 158 at a readiness of 0.45.
		graphics.outline(x, y, HUD_WIDTH, HUD_HEIGHT, SkillHudRenderer.withAlpha(255, skillSet.tier));
		graphics.outline(x - 1, y - 1, HUD_WIDTH + 2, HUD_HEIGHT + 2, SkillHudRenderer.withAlpha(frameBoost, tierColor));

		// The sparkle is centered on the box's top-left corner, not inside it.
		SkillHudRenderer.drawCrosshair(graphics, x, y, tierColor);

		String keyName = SkillKeyBindings.getKeyName(activeSkill);
		if (!keyName.isEmpty()) {
			// The tag's right and bottom edges sit 2 pixels past the box's bottom-right corner, so
			// the tag overhangs it.
			SkillHudRenderer.drawTooltip(graphics, font, keyName, x + HUD_WIDTH + SCALE, y + HUD_HEIGHT + SCALE,
					skillSet.tier);
		}

		// The title is cut to the width left between the box and the right edge of the screen,
		// less 4 pixels, and it is drawn 11 pixels above the box.
		int nameEnd = graphics.guiWidth() - x - SCALE * 2;
		graphics.text(font, font.plainSubstrByWidth(activeSkill.getTitle(), nameEnd),
				x + SCALE / 2, y - 11, SkillHudRenderer.withAlpha(255, tierColor), true);
	}

	/**
	 * The box starts 8 pixels right of the hotbar's right edge; with a gui width of 480 this is
	 * 240 + 91 + 8 = 339. A left-handed player with an offhand item moves it to 368, and a
	 * right-handed player with the attack indicator on the hotbar moves it to 361.
	 */
	static int getHudX(GuiGraphicsExtractor graphics, Minecraft minecraft, Player player) {
		int x = graphics.guiWidth() / 2 + MAIN_HAND_OVERHANG + 8;
		if (minecraft.options.mainHand().get() == HumanoidArm.LEFT) {
			x += player.getOffhandItem().isEmpty() ? 0 : OFFHAND_SLOT_WIDTH;
		} else if (minecraft.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) {
			x += 22;
		}
		return x;
	}

	/**
	 * The box's bottom row sits one pixel above the screen's bottom; a gui height of 270 gives y =
	 * 235.
	 */
	static int getHudY(GuiGraphicsExtractor graphics) {
		return graphics.guiHeight() - HUD_HEIGHT - 1;
	}
}
