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

/** The skill-selection HUD: a panel showing the selected skill and its cooldown, in-world. */
public final class MagicHud {
    /**
     * The panel is the skill slot plus a 1-pixel border on every side, which is why the slot, bar
     * and flash are drawn at x + 1, y + 1.
     */
    private static final int PANEL_WIDTH = HudDrawing.BAR_WIDTH + 2;

    private static final int PANEL_HEIGHT = HudDrawing.BAR_HEIGHT + 2;

    private MagicHud() {
    }

    public static void render(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;

        // Only while a skill item is held, the HUD isn't hidden, and not in spectator mode.
        SkillItem skillItem = SkillItem.findHeld(player);
        // Nothing is drawn unless a skill item is held, the HUD is not hidden and the player is
        // not a spectator.
        if (skillItem == null || client.field_1690.field_1842 || player.method_7325()) {
            return;
        }

        SkillSet set = skillItem.skill;
        Skill selected = MagicManager.getSelected(set);
        class_327 textRenderer = client.field_1772;
        int x = computeX(context, client, player);
        int y = computeY(context);

        int accentColor = selected.getColor();
        // A decaying flash after casting: 1 the instant after a cast, fading out over ~10 ticks.
        float castFlash = 1.0f - class_3532.method_15363((MagicManager.getTicksSinceCast() + tickDelta) / 10.0f, 0.0f, 1.0f);

        // A dark face under the slot, its cooldown, and a white flash after a cast.
        context.method_25294(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 0xFF120B18);
        HudDrawing.drawSkillSlot(context, set, selected, x + 1, y + 1);

        // The cooldown bar goes over the slot and under the flash, so the white flash covers both.
        HudDrawing.drawCooldownBar(context, textRenderer, selected, x + 1, y + 1);
        if (castFlash > 0.0f) {
            context.method_25294(x + 1, y + 1, x + PANEL_WIDTH - 1, y + PANEL_HEIGHT - 1, HudDrawing.withAlpha((int) (160 * castFlash), 0xFFFFFF));
        }

        // The base border in this set's colour, with an outer edge in the skill's own colour
        // (brightest after a cast).
        context.method_73198(x, y, PANEL_WIDTH, PANEL_HEIGHT, HudDrawing.withAlpha(255, set.index));
        // The outer edge's alpha runs from 80 at rest up to 255 right after a cast. For example, a
        // castFlash of 0.5 gives 80 + 87 = 167.
        context.method_73198(x - 1, y - 1, PANEL_WIDTH + 2, PANEL_HEIGHT + 2, HudDrawing.withAlpha((int) (80 + 175 * castFlash), accentColor));
        HudDrawing.drawCross(context, x, y, accentColor);

        // The skill's key label, in the set's colour, just past the panel's bottom-right corner.
        String skillKey = SkillKeys.getKeyLabel(selected);
        // Skills without a key label get no label text at all.
        if (!skillKey.isEmpty()) {
            HudDrawing.drawLabel(context, textRenderer, skillKey, x + PANEL_WIDTH + 2, y + PANEL_HEIGHT + 2, set.index);
        }

        // The skill's name above the slot, trimmed to the space between here and the screen
        // edge so long names don't run off it.
        String name = selected.getDisplayName();
        // This is the room from the panel's left edge to the screen's right edge, less a 4-pixel
        // margin.
        int maxWidth = context.method_51421() - x - 4;
        context.method_51433(textRenderer, textRenderer.method_27523(name, maxWidth), x + 1, y - 11, HudDrawing.withAlpha(255, accentColor), true);
    }

    /** The HUD's left edge - right of the hotbar, past the offhand slot or the attack indicator when they sit there. */
    static int computeX(class_332 context, class_310 client, class_1657 player) {
        // Screen centre plus half of the 182-pixel hotbar, plus an 8-pixel gap.
        int x = context.method_51421() / 2 + 91 + 8;
        // Under this main-arm setting the offhand slot sits here. The HUD shifts by 29 px only
        // when the offhand stack is not empty.
        if (client.field_1690.method_42552().method_41753() == class_1306.field_6182) {
            x += player.method_6079().method_7960() ? 0 : 29;
        } else if (client.field_1690.method_42565().method_41753() == class_4061.field_18153) {
            // Otherwise, the HUD makes 22 px of room when the attack indicator is set to this
            // mode.
            x += 22;
        }
        return x;
    }

    /** The panel's top edge, one pixel above the screen's bottom. */
    static int computeY(class_332 context) {
        // For example, a screen 240 high and a panel 20 high gives y = 219.
        return context.method_51443() - PANEL_HEIGHT - 1;
    }
}
