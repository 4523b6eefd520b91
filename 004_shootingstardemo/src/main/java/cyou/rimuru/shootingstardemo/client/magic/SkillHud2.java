/*
 * Builds a list of Layout.Entry cards each frame (title glyphs, rule dashes, the item column, the
 * selected item's panel, a scrolled strip of skill rows with sliders and warnings, a scroll bar, a
 * switch, a credit line and info cards), places them on a Layout, then paints them farthest first
 * by kind. The build reads timing and selection from MagicWheel's static fields and writes back
 * into them: the charge values are clamped and may be snapped, and the hovered action is set each
 * frame. setupPanel must run before any SkillStrip is made, because the strip reads the window
 * bounds panelTop and panelBottom that it writes. The same build is rerun by the query methods for
 * hit tests, slider fractions and entry positions, while findEntry reads only the list the last
 * frame saved. The warp, white and shatter backgrounds are drawn before the cards, and the pointer
 * and hint line after them.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.magic.PowerCurve;
import cyou.rimuru.shootingstardemo.magic.MagicContext;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The void menu overlay: builds every card as a {@link Layout.Entry} (title glyphs,
 * item column, the selected item's panel with its skill rows and sliders, the info
 * card) and draws them, together with the warp transitions, pointer and hint line.
 */
final class SkillHud2 {

    /* Entry kinds. */
    static final int TITLE_GLYPH = 0;
    /**
     * Kind codes stored in Layout.Entry.kind; renderOverlay's switch picks the draw method from
     * them, and hoveredEntryKey checks INFO_KIND and INFO_TEXT_KIND to limit hits while a card is
     * open.
     */
    static final int ITEM_KIND = 1;
    static final int LABEL_KIND = 2;
    static final int PANEL_KIND = 3;
    static final int NOTCH_KIND = 4;
    static final int SKILL_KIND = 5;
    static final int INFO_KIND = 6;
    static final int INFO_TEXT_KIND = 7;
    static final int RULE_KIND = 8;
    static final int CREDIT_KIND = 9;
    static final int SLIDER_KIND = 10;
    static final int SWITCH_KIND = 11;
    static final int SCROLL_KIND = 12;
    static final int WARN_KIND = 13;

    private static final int TITLE_BAND_HEIGHT = 30;
    private static final int TITLE_TICK_COUNT = 14;
    private static final int DIVIDER_X_STEP = 22;
    private static final int ITEM_LEFT = -17;
    private static final int BUTTON_SIZE = 26;
    private static final int SLOT_SPACING = 26;
    private static final int LIST_TOP = -21;
    /**
     * Colour applied to the handle text inside the credit line and the unlock message of locked
     * skills.
     */
    private static final int ACCENT_SOFT = 16724808;
    private static final int SCROLL_WIDTH = 4;
    private static final int SKILL_ROW_WIDTH = 156;
    private static final int SKILL_ROW_HEIGHT = 22;
    private static final int SKILL_CARD_HEIGHT = 26;
    private static final int KEY_PANEL_HEIGHT = 64;
    private static final int SCROLL_LEFT = 167;
    private static final int PANEL_GAP = 4;
    private static final int TEAR_RIM_HEIGHT = 16;
    private static final int PANEL_PADDING = 12;
    private static final int SLIDER_WIDTH = 148;
    private static final int SLIDER_HEIGHT = 11;
    /**
     * Offsets below a skill row's top for the power, damage and speed sliders, in the same order
     * as SLIDER_KEYS.
     */
    private static final int[] SLIDER_SLOT_TOPS = {18, 30, 42};
    /**
     * Key prefixes for the three sliders; sliderIndex finds them with contains, so the same test
     * works on keys that carry an extra "slider.prev:" prefix.
     */
    private static final String[] SLIDER_KEYS = {"power:", "damage:", "speed:"};
    private static final int PANEL_FILL_LEFT = 37;
    private static final int WARN_CARD_HEIGHT = 40;
    private static final float REVEAL_OVERLAP = 12.0F;
    private static final int SLIDER_TRACK_LEFT = 44;
    private static final int SLIDER_TRACK_WIDTH = 68;
    private static final int PANEL_LEFT = -99;
    private static final int PANEL_WIDTH = 120;
    private static final int SWITCH_HEIGHT = 16;
    private static final int DIVIDER_BAR_SIZE = 6;
    private static final int INFO_PANEL_WIDTH = 200;
    private static final float CARD_DEPTH = 1.62F;
    private static final float HOVER_SHIFT = 0.1F;
    private static final float POINTED_BUMP = 0.04F;
    private static final float SLIDER_HOVER_SHIFT = 0.05F;
    private static final float SPIN_CW_RATE = 0.1F;
    private static final int MENU_TICK_WIDTH = 58;
    private static final int MENU_TICK_HEIGHT = 16;
    private static final int LABEL_WRAP_WIDTH = 104;
    private static final int INFO_TEXT_WIDTH = 180;
    /**
     * The shatter grid has 9 by 6 cells, each split into two triangles, so 108 shards; buildShards
     * uses the same counts as literals.
     */
    private static final int SHARD_COLUMNS = 9;
    private static final int SHARD_ROWS = 6;

    /**
     * Static-only holder; no instances.
     */
    private SkillHud2() {}

    /**
     * Clears the saved frame so findEntry returns null until the next render, and drops the shard
     * cache so the next shatter rebuilds its grid for the screen size at that time.
     */
    static void reset() {
        lastEntries = List.of();
        shards = null;
    }

    /** Everything the last frame placed. */
    private static List<Layout.Entry> lastEntries = List.of();

    /**
     * Per frame: build and place every card, update the held slider and the hovered action, draw
     * the background transition, paint the cards by depth, then draw the pointer and hint on top.
     */
    static void renderOverlay(class_332 gfx, float partialTick) {
        int w = gfx.method_51421(), h = gfx.method_51443();
        HudDrawing.clearFrame(gfx);
        // Fractional UI time; every fade and stagger below is measured against this value in
        // ticks.
        float uiTick = MagicWheel.ticks + partialTick;
        // The size scale is half of a window value from class_310 times a ratio of two tangents;
        // it is set before building so every card sized by HudDrawing in this frame uses it.
        HudDrawing.setSizeScale(class_310.method_1551().method_22683().method_4506() * 0.5F
                * (float) (Math.tan(Math.toRadians(0.17000000178813934)) / Math.tan(Math.toRadians(35.0))));
        var rel = MagicWheel.getRelativeAngles(partialTick);
        // The layout gets the interpolated relative angles, so the placed cards follow the view as
        // it turns between ticks.
        Layout lay = new Layout(rel[0], rel[1], w, h);
        List<Layout.Entry> entries = buildEntries(lay, uiTick, partialTick);
        // Saved so findEntry and other callers between frames see exactly what this frame placed.
        lastEntries = entries;

        if (MagicWheel.isOpen()) {
            // While a slider is held, the fraction under the screen centre is pushed every frame;
            // it is NaN when the centre leaves the card and can fall outside 0..1 past the track
            // ends, so applyCharge receives raw values.
            if (MagicWheel.selectedAction != null)
                MagicWheel.applyCharge(fractionOf(entries, MagicWheel.selectedAction, w, h));
            // A held action keeps the hover pinned to itself, so dragging a slider off its card
            // does not move the highlight to another entry.
            MagicWheel.hoveredAction =
                    MagicWheel.selectedAction != null ? MagicWheel.selectedAction : hoveredEntryKey(entries, w, h);
        }

        // The transition is painted before any card so the white fill or warp lies underneath the
        // menu.
        drawTransition(gfx, w, h, uiTick, partialTick);

        class_327 font = class_310.method_1551().field_1772;
        List<Layout.Entry> sorted = new ArrayList<>(entries);
        // Descending zOrder paints the largest value first and the smallest last, which leaves the
        // smallest zOrder on top; hoveredEntryKey sorts ascending for the same reason.
        sorted.sort(java.util.Comparator.comparingDouble((Layout.Entry e) -> e.zOrder).reversed()); // farthest painted first
        for (Layout.Entry e : sorted) {
            // Entries the layout did not place have no transform; near-zero alpha skips the whole
            // card, pushes included.
            if (e.transform == null || e.alpha <= 0.004f) continue;
            // Each card gets a fresh frame and its own pushed matrix, so the draw methods work in
            // the card's local units from 0 to width and height.
            HudDrawing.clearFrame(gfx);
            gfx.method_51448().method_22903();
            gfx.method_51448().method_34425(HudDrawing.toMatrix4f(e.transform));
            switch (e.kind) {
                case TITLE_GLYPH -> drawTextLine(gfx, font, e);
                case ITEM_KIND -> drawItemSlot(gfx, e, uiTick, partialTick);
                case LABEL_KIND -> drawTextPill(gfx, font, e);
                case PANEL_KIND -> drawSkillTile(gfx, font, e);
                case NOTCH_KIND -> drawNotch(gfx, e);
                case SKILL_KIND -> drawSkillRow(gfx, font, e, uiTick, partialTick);
                case INFO_KIND -> drawInfoCard(gfx, font, e, uiTick, partialTick);
                case INFO_TEXT_KIND -> drawInfoText(gfx, font, e, partialTick);
                case RULE_KIND -> drawRule(gfx, e, uiTick);
                case CREDIT_KIND -> drawCredit(gfx, font, e);
                case SLIDER_KIND -> drawSlider(gfx, font, e, partialTick);
                case SWITCH_KIND -> drawSwitch(gfx, font, e, partialTick);
                case SCROLL_KIND -> drawScrollBar(gfx, e);
                case WARN_KIND -> drawWarnCard(gfx, font, e);
                default -> {
                }
            }
            // Pops the matrix pushed for this card; the push and pop must stay paired or later
            // cards inherit this card's transform.
            gfx.method_51448().method_22909();
        }

        // Pointer and hint come last so they sit above every card.
        drawPointer(gfx, w, h, uiTick, partialTick);
        drawHint(gfx, font, w, h, uiTick);
    }

    /** The key of the entry under the screen centre for a screen of the given size. */
    static String hoveredKeyAt(int width, int height, float partialTick) {
        // Rebuilds the whole entry list for the given screen size instead of reading lastEntries;
        // the build also clamps MagicWheel's charge fields and rewrites the panel bounds, so
        // calling it has the same side effects as a frame.
        float[] rel = MagicWheel.getRelativeAngles(partialTick);
        return hoveredEntryKey(buildEntries(new Layout(rel[0], rel[1], width, height), MagicWheel.ticks + partialTick, partialTick),
                width, height);
    }

    static Layout.Entry findEntry(String key) {
        // Linear scan of the last frame; the first matching key wins, which matters for the shared
        // "label" key, and null comes back after reset or for keys not placed.
        for (Layout.Entry e : lastEntries) if (e.key.equals(key)) return e;
        return null;
    }

    /**
     * Like hoveredKeyAt, this runs a full build with its side effects, then measures the slider
     * under the screen centre.
     */
    static float fractionAt(String key, int width, int height, float partialTick) {
        float[] rel = MagicWheel.getRelativeAngles(partialTick);
        return fractionOf(buildEntries(new Layout(rel[0], rel[1], width, height), MagicWheel.ticks + partialTick, partialTick),
                key, width, height);
    }

    /** Where the screen centre sits along a slider's track, 0..1, or NaN when it misses. */
    private static float fractionOf(List<Layout.Entry> entries, String key, float width, float height) {
        // For example a local x of 78 gives (78 - 44) / 68 = 0.5; 44 and 68 are the track's left
        // edge and width inside the 148-wide slider, and results outside 0..1 are returned
        // unclamped.
        for (Layout.Entry e : entries) {
            if (e.key.equals(key)) {
                Vector2f p = e.localPoint(width * 0.5F, height * 0.5F);
                return p == null ? Float.NaN : (p.x - 44.0F) / 68.0F;
            }
        }
        return Float.NaN;
    }

    static float getSliderValue(String key) {
        Skill s = MagicWheel.lookupSpell(key);
        // Returns 0 when the key names no skill or the skill has no curve, since such skills carry
        // no sliders.
        return s != null && s.curve() != null ? sliderFraction(s, sliderIndex(key)) : 0.0F;
    }

    /** 0 = power, 1 = damage, 2 = speed. */
    private static int sliderIndex(String key) {
        // Power is tested first, then speed, and anything else counts as damage, so a key holding
        // neither prefix still yields slider 1.
        return key.contains("power:") ? 0 : key.contains("speed:") ? 2 : 1;
    }

    /**
     * Power uses the skill's own curve, speed uses the shared POWER_CURVE, and damage is the level
     * index over the last index, so with five damage levels level 2 gives 2 / 4 = 0.5.
     */
    private static float sliderFraction(Skill s, int slider) {
        float value;
        switch (slider) {
            case 0:
                value = s.curve().toFraction(ClientSpellCooldown.powerOf(s));
                break;
            case 2:
                value = MagicContext.POWER_CURVE.toFraction(ClientSpellCooldown.speedOf(s));
                break;
            default:
                value = (float) MagicContext.damageLevelOf(ClientSpellCooldown.damageOf(s))
                        / (MagicContext.DAMAGE_LEVELS.length - 1);
                break;
        }
        return value;
    }

    /** The point along a slider's track at the given fraction. */
    static Vector3f getEntryX(String key, float value) {
        Layout lay = screenLayout();
        for (Layout.Entry e : buildEntries(lay, MagicWheel.ticks + 1.0F, 1.0F))
            if (e.key.equals(key)) return e.positionAt(44.0F + value * 68.0F, e.height * 0.5F);
        return null;
    }

    /**
     * Zero relative angles give the layout as seen straight on, sized to the two window dimensions
     * read from class_310.
     */
    private static Layout screenLayout() {
        class_310 mc = class_310.method_1551();
        return new Layout(0.0F, 0.0F, mc.method_22683().method_4486(), mc.method_22683().method_4502());
    }

    static Vector3f getEntryBounds(String key) {
        Layout lay = screenLayout();
        for (Layout.Entry e : buildEntries(lay, MagicWheel.ticks + 1.0F, 1.0F)) {
            // A copy of the position, so callers may change the vector without moving the entry.
            if (e.key.equals(key)) return new Vector3f(e.pos);
        }
        return null;
    }

    /** Builds every card of the frame and places it on the layout. */
    private static List<Layout.Entry> buildEntries(Layout lay, float uiTick, float partialTick) {
        class_327 font = class_310.method_1551().field_1772;
        List<Layout.Entry> entries = new ArrayList<>();
        MagicWheel.WarpPhase ph = MagicWheel.phase;
        // Ticks since the current warp phase began; the phase fades below are all measured from
        // it.
        float pu = uiTick - MagicWheel.phaseStartTick;

        // wrapOut rises from 0 to 1 over the first 4 ticks of WARP_OUT (pu 2 gives 0.5), and
        // shatterA falls from 1 to 0 over the first 2 ticks of SHATTER; outside those phases they
        // stay at 0 and 1.
        float wrapOut   = ph == MagicWheel.WarpPhase.WARP_OUT ? clamp01(pu / 4.0F) : 0f;
        float shatterA  = 1f - (ph == MagicWheel.WarpPhase.SHATTER ? clamp01(pu / 2.0F) : 0f);
        float alphaIn   = computeFadeIn(uiTick);
        // With an info card fully open, alphaIn is 1, so the menu behind dims to 1 - 0.45 = 0.55
        // and spinCw pushes every menu card by 0.1.
        float alphaOut  = 1f - 0.45F * alphaIn;
        float spinCw    = 0.1F * alphaIn;
        // Depth passed to Layout.toPoint for menu cards; the helpers below repeat it as the
        // literal 1.88, and info cards use 1.62 instead.
        float titleBase = 1.88f;

        // Must come before any SkillStrip, because the strip's scroll range and window read
        // panelHeight, panelTop and panelBottom.
        setupPanel(lay);

        // Also clamps the stored charge values into the selected strip's scroll range before they
        // are interpolated.
        float charge = computeSliderValue(partialTick);

        // No strip without a selection; panelSpan then measures the item column alone.
        SkillStrip sel = MagicWheel.selectedIndex >= 0 ? new SkillStrip(MagicWheel.selectedIndex, charge) : null;
        float[] span = panelSpan(font, sel);
        // The title band sits 22 units above the top of everything in the column.
        float COL_MARK   = span[0] + 22.0F;

        // title, one entry per glyph with a stagger
        String title = HudDrawing.titleOf(class_2561.method_43471("gui.shooting_star_demo.void.title").getString());
        // Starting at minus half the full title width centres the glyph run on x 0.
        float txt = -font.method_27525(HudDrawing.glyphOf(title)) * 0.5f;
        int cp;
        // Steps by code point so surrogate pairs stay together; j stays a char index, so the
        // "title:" keys and the stagger use char offsets.
        for (int j = 0; j < title.length(); j += Character.charCount(cp)) {
            cp = title.codePointAt(j);
            class_5250 glyph = HudDrawing.glyphOf(String.valueOf(Character.toChars(cp)));
            int gw = font.method_27525(glyph);
            // Spaces get no entry but still advance the pen by their width.
            if (cp != ' ') {
                Layout.Entry e = new Layout.Entry("title:" + j, Layout.toPoint(txt + gw * 0.5f, COL_MARK, titleBase), gw + 2, 30);
                e.kind = TITLE_GLYPH;
                e.payload = glyph;
                // Each glyph fades in over 3 ticks starting at 7 + 0.35 * j, so the glyph at j 4
                // starts at 8.4 and is full at 11.4; shatter, card dimming and warp-out all
                // multiply in.
                e.alpha = clamp01((uiTick - 7.0F - 0.35F * j) / 3.0F) * shatterA * alphaOut * (1 - wrapOut);
                e.shift(-spinCw);
                entries.add(e);
            }
            txt += (float) gw;
        }
        // rule dashes under the title
        float dRise = clamp01((uiTick - 6.0F) / 8.0F) * 14.0F;
        for (int k = 0; k < 14 && dRise > k; k++) {
            // Dashes are centred on x 0 in 22-unit steps: k 0 sits at -143 and k 13 at 143.
            Layout.Entry d = new Layout.Entry("rule:" + k, Layout.toPoint((k + 0.5f - 7.0F) * 22.0F,
                    COL_MARK - 9.0F, titleBase), 22, 6);
            d.kind = RULE_KIND;
            d.scale = 1f; d.index = k;
            d.length = clamp01(dRise - k);
            d.alpha = 0.85F * shatterA * alphaOut * (1 - wrapOut);
            d.shift(-spinCw);
            entries.add(d);
        }

        // item column
        int spellCount = MagicWheel.spellItems.size();
        for (int i = 0; i < spellCount; i++) {
            // Slots appear one after another, 0.6 ticks apart, each growing over 5 ticks from tick
            // 8; a slot not yet started gets no entry at all.
            float show = clamp01((uiTick - 8.0F - 0.6F * i) / 5.0F);
            if (show <= 0) continue;
            String key = "item:" + MagicWheel.getSpellType(i).id.method_12832();
            // later slots break away first
            float sg = (ph == MagicWheel.WarpPhase.WARP_OUT)
                    ? clamp01((pu - (spellCount - 1 - i) * 0.25F) / 2.0F) : 0f;
            float hover = MagicWheel.getHoverProgress(key, partialTick);
            // Row i sits 26 units below row i - 1, starting at listTop, so slot 0 is the top row.
            Layout.Entry s = new Layout.Entry(key, Layout.toPoint(-17.0F, listTop() - 26 * i, titleBase), 26, 26);
            // highlighted only turns on after show passes 0.6, and hoveredEntryKey ignores entries
            // without it, so a slot cannot be hovered while still growing in.
            s.kind = ITEM_KIND; s.index = i; s.pinned = true; s.highlighted = show > 0.6f;
            // Size pops from 0.4 to 1 with the overshoot of easeOutBack, then shrinks to 0 as the
            // slot breaks away.
            float pop = class_3532.method_16439(easeOutBack(show), 0.4f, 1.0f) * (1 - easeInCubic(sg));
            s.fill = pop;
            s.fillTarget = pop;
            s.alpha = clamp01(show * 3) * shatterA * alphaOut * (1 - sg);
            // The depth shift adds hover (0.1), the selection offset (0.05 at full), up to 0.25
            // for a slot still appearing, the menu-wide spinCw and the short pointed pulse from
            // getHoverOffset.
            s.shift(0.1F * hover + 0.05F * getPanelOffset(i, uiTick) - 0.25F * (1 - easeOutCubic(show)) - spinCw - getHoverOffset(key, uiTick));
            entries.add(s);

            // hover label with the item's name
            if (hover > 0.02f && i != MagicWheel.selectedIndex) {
                class_5250 lab = HudDrawing.textOf(MagicWheel.spellStacks.get(i).method_7964());
                int pw = font.method_27525(lab) + 14;
                // Placed so the label's right edge lands at x -36, left of the slot column.
                Layout.Entry le = new Layout.Entry("label", Layout.toPoint(-36.0F - pw * 0.5f, listTop() - 26 * i, titleBase), pw, 14);
                le.kind = LABEL_KIND; le.payload = lab; le.alpha = hover * shatterA;
                le.shift(0.1F * hover + 0.06F);
                entries.add(le);
            }
        }

        // selection panels: the outgoing one fades while the new one grows
        int selected = MagicWheel.selectedIndex;
        int prev = MagicWheel.previousIndex;
        // The previous selection keeps drawing for 4 ticks after a change, so the old panel can
        // fade while the new one grows.
        boolean switching = prev >= 0 && prev != selected && uiTick - MagicWheel.previousSelectTick < 4.0F;
        if (switching) {
            // out falls from 1 to 0 over those 4 ticks and drives the panel size, its detail and
            // the old strip's reveal.
            float out = 1f - clamp01((uiTick - MagicWheel.previousSelectTick) / 4.0F);
            addPanel(entries, font, prev, out, out, shatterA * alphaOut, spinCw, wrapOut, "panel:prev");
            // The old strip is built at charge 0 so it shows its first rows; the null prefix gives
            // "skill.prev:" keys and uses out as the reveal.
            addStrip(entries, new SkillStrip(prev, 0.0F), null, out, shatterA * alphaOut, spinCw, wrapOut, uiTick, partialTick);
        }
        if (selected >= 0) {
            // The panel grows over 6 ticks from one tick after selection, and its detail text
            // starts 4 ticks after selection and takes 3.
            float show = clamp01((uiTick - MagicWheel.selectAnimStart - 1.0F) / 6.0F);
            float show2 = clamp01((uiTick - MagicWheel.selectAnimStart - 4.0F) / 3.0F);
            addPanel(entries, font, selected, show, show2, shatterA * alphaOut, spinCw, wrapOut, "panel");
            addSwitch(entries, font, selected, uiTick, shatterA * alphaOut, spinCw, wrapOut, partialTick);

            // A small marker at x 0 beside the selected slot's row.
            Layout.Entry notch = new Layout.Entry("notch", Layout.toPoint(0.0F, listTop() - 26 * selected, titleBase), 6, 10);
            notch.kind = NOTCH_KIND;
            notch.alpha = clamp01((uiTick - MagicWheel.selectAnimStart - 1.0F) / 3.0F)
                    * shatterA * alphaOut * (1 - wrapOut);
            notch.shift(-spinCw);
            entries.add(notch);

            addStrip(entries, sel, "skill:", -1f, shatterA * alphaOut, spinCw, wrapOut, uiTick, partialTick);
            // The scroll bar is only added when the strip can scroll; its fade runs over 5 ticks
            // but the 2.5 factor saturates it after 2.
            if (MagicWheel.chargeLevel > 0)
                addScrollbar(entries, sel, clamp01(clamp01((uiTick - MagicWheel.selectAnimStart - 2.0F) / 5.0F) * 2.5F)
                        * shatterA * alphaOut * (1 - wrapOut));
        }

        class_2561 text = creditText();
        // The credit sits 18 units below the bottom of everything in the column.
        Layout.Entry credit = new Layout.Entry("credit", Layout.toPoint(0.0F, span[1] - 18.0F, titleBase), font.method_27525(text) + 16, 14);
        credit.kind = CREDIT_KIND;
        credit.payload = text;
        // Fades in over 6 ticks from tick 19.
        credit.alpha = clamp01((uiTick - 13.0F - 6.0F) / 6.0F)
                * shatterA * alphaOut * (1 - wrapOut);
        credit.shift(-spinCw);
        entries.add(credit);

        // The closing card and the opening card may both be present while a new cast replaces an
        // old one; paint order still follows zOrder, not list order.
        if (MagicWheel.previousCast != null)
            addInfoCard(entries, font, MagicWheel.previousCast, uiTick, shatterA, wrapOut, partialTick);
        if (MagicWheel.activeCast != null)
            addInfoCard(entries, font, MagicWheel.activeCast, uiTick, shatterA, wrapOut, partialTick);

        // Placement happens once every card exists; the query methods and hit tests read the
        // transforms it sets.
        for (Layout.Entry e : entries) lay.place(e);
        return entries;
    }

    /** Centre of the first row of the item column. */
    private static float listTop() { return -21.0F + 13.0F * (MagicWheel.spellItems.size() - 1); }

    /**
     * Height of the window the skill strip scrolls in, set by setupPanel for the current build.
     */
    private static float panelHeight() { return panelTop - panelBottom; }

    /** Top and bottom edge of everything in the column, the selected panel included. */
    private static float[] panelSpan(class_327 font, SkillStrip sel) {
        // Without a selection the span is the column plus half a slot (13) at each end.
        int count = MagicWheel.spellItems.size();
        float up = listTop() + 13.0F;
        float down = listTop() - 26 * (count - 1) - 13.0F;
        int index = MagicWheel.selectedIndex;
        if (index >= 0) {
            // Measuring with a null gfx returns the panel height without drawing.
            int sz = measureLabel(null, font, index, 1f, 1f);
            float docked = clampToPanel(listTop() - 26 * index, sz);
            float top = Math.max(up, sel.anchorY);
            float bottom = Math.min(down, sel.anchorY - sel.visibleHeight);
            // With a selection the span also covers the strip's visible window and the docked
            // panel, and below it the 6-unit gap and 16-unit switch.
            up = Math.max(top, docked + sz * 0.5f);
            down = Math.min(bottom, docked - sz * 0.5f - 6.0F - 16.0F);
        }
        return new float[] { up, down };
    }

    /**
     * Keeps a panel of height h centred at spot so its top stays at or below 133 and its bottom,
     * with the 6 gap and 16 switch under it, stays at or above -175; a 200-high panel may only sit
     * between -53 and 33.
     */
    private static float clampToPanel(float spot, int warnableLevel) {
        return class_3532.method_15363(spot,
                -175.0F + warnableLevel * 0.5f + 6.0F + 16.0F,
                133.0F - warnableLevel * 0.5f);
    }

    private static void addSwitch(List<Layout.Entry> out, class_327 font, int index, float uiTick, float alphaOut,
            float spinCw, float wrapOut, float partialTick) {
        // The switch appears 6 ticks after selection and takes 4 to grow in; before that it gets
        // no entry.
        float show = clamp01((uiTick - MagicWheel.selectAnimStart - 6.0F) / 4.0F);
        if (show <= 0.0F) return;
        int height = measureLabel(null, font, index, 1.0F, 1.0F);
        float top = clampToPanel(listTop() - 26 * index, height);
        String key = "switch:cutscenes";
        // Placed under the docked panel: half the panel height, then the 6-unit gap, then half the
        // 16-unit switch height.
        Layout.Entry e = new Layout.Entry(key, Layout.toPoint(-99.0F, top - height * 0.5F - 6.0F - 8.0F, 1.88F), 120, 16);
        e.kind = SWITCH_KIND;
        e.lean = 0.0F;
        e.fillTarget = easeOutCubic(show) * (1.0F - easeInCubic(wrapOut));
        e.alpha = clamp01(show * 2.5F) * alphaOut * (1.0F - wrapOut);
        e.highlighted = show > 0.6F;
        e.shift(0.05F * MagicWheel.getHoverProgress(key, partialTick) - spinCw - getHoverOffset(key, uiTick));
        out.add(e);
    }

    /**
     * Draws the cutscene toggle: label on the left, on or off text beside a 22 by 10 track, and a
     * knob that slides with the switch progress.
     */
    private static void drawSwitch(class_332 gfx, class_327 font, Layout.Entry e, float partialTick) {
        float a = e.alpha;
        float hover = MagicWheel.getHoverProgress(e.key, partialTick);
        boolean on = CutsceneManager.getCutscenesEnabled();
        float toggle = MagicWheel.getSwitchProgress(partialTick);
        HudDrawing.drawGlow(gfx, 0, 2, e.width, e.height, 1712688, 0.12F * a, 1, false);
        HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, HudDrawing.lerpColor(16514044, 16777215, hover), a, 1, true);
        int trackX = e.width - 30;
        HudDrawing.drawFrame(gfx, trackX, 3, 22, 10, HudDrawing.lerpColor(15659251, 16037439, toggle), a, 3, true);
        // The knob moves 12 units across the track; toggle 0.5 puts it at trackX + 7.
        int knobX = trackX + 1 + Math.round(12.0F * toggle);
        HudDrawing.drawBar(gfx, knobX, 4, 8, 16514044, a, 4);
        HudDrawing.drawBar(gfx, knobX, 4, 8, HudDrawing.lerpColor(13225686, 16037439, hover), a, 1);
        // Text is skipped when nearly transparent; the frame and knob still draw.
        if (a > 0.02F) {
            gfx.method_51439(font, HudDrawing.textOf(class_2561.method_43471("gui.shooting_star_demo.void.cutscenes")), 8, 5,
                    HudDrawing.withAlpha(a, 3883080), false);
            class_5250 state = HudDrawing.textOf(class_2561.method_43471(on ? "gui.shooting_star_demo.void.on"
                    : "gui.shooting_star_demo.void.off"));
            gfx.method_51439(font, state, trackX - 4 - font.method_27525(state), 5,
                    HudDrawing.withAlpha(a, on ? 3883080 : 9080985), false);
        }
    }

    /**
     * Rows with a curve reserve 64 units for the row and its three sliders, plain rows 26.
     */
    private static int cardHeight(Skill s) { return s.curve() != null ? 64 : 26; }

    /**
     * Extra height a row with sliders spans past its 22-unit header: 22 + 37 = 59.
     */
    private static float cardOffset(Skill s) { return s.curve() != null ? 37.0F : 0.0F; }

    /**
     * Bounds of the strip's scroll window, rewritten by setupPanel at the start of every build and
     * read by SkillStrip and panelHeight.
     */
    private static float panelTop, panelBottom;

    /** Height the plate shrank to on the last measured column, or NaN. */
    static float lastPanelHeight = Float.NaN;

    private static void setupPanel(Layout lay) {
        // The top is fixed; the bottom moves with the layout's viewScale through the tangent term.
        float plateHalf = 205.88235F;
        panelTop = plateHalf - 41.0F;
        panelBottom = -plateHalf + 16.0F / (lay.viewScale * (float) Math.tan(Math.toRadians(0.17000000178813934))) + 28.0F;

        // shrink the plate evenly from both ends when the content is shorter
        if (!Float.isNaN(lastPanelHeight)) {
            // Shrinks each end by half the unused height: a 300-unit window with 200 units of
            // content loses 50 at the top and 50 at the bottom; taller content leaves the window
            // as is.
            float underfill = Math.max(0f, panelTop - panelBottom - lastPanelHeight) * 0.5f;
            panelTop -= underfill;
            panelBottom += underfill;
        }
    }

    /** Clamps the charge state to the selected strip and returns the interpolated charge. */
    private static float computeSliderValue(float partialTick) {
        // A strip at charge 0 is built only to learn the scroll limit; without a selection the
        // limit is 0 and every charge value is pinned to 0.
        SkillStrip sel = MagicWheel.selectedIndex >= 0 ? new SkillStrip(MagicWheel.selectedIndex, 0.0F) : null;
        float chargeLevel = sel == null ? 0.0F : sel.maxStart();
        MagicWheel.chargeLevel = chargeLevel;
        // All three charge values are clamped so neither easing nor interpolation can go past the
        // last scrollable row.
        MagicWheel.charge = class_3532.method_15363(MagicWheel.charge, 0.0F, chargeLevel);
        MagicWheel.previousCharge = class_3532.method_15363(MagicWheel.previousCharge, 0.0F, chargeLevel);
        MagicWheel.targetCharge = class_3532.method_15363(MagicWheel.targetCharge, 0.0F, chargeLevel);
        // A pending warp triggers one snap to the current skill, but only once the strip can
        // scroll; with a limit of 0 the flag stays set.
        if (MagicWheel.warpActive && chargeLevel > 0) {
            MagicWheel.warpActive = false;
            snapPanelTo(sel);
        }
        // Interpolates between last tick's and this tick's charge by the partial tick.
        return class_3532.method_16439(partialTick, MagicWheel.previousCharge, MagicWheel.charge);
    }

    /** Scrolls the strip so the current skill is in view, without easing. */
    private static void snapPanelTo(SkillStrip sel) {
        // Scrolls so the current skill's row fits in the window; nothing happens for an unowned
        // item, no current skill, or a skill not in this strip.
        SkillSet spellType = MagicWheel.getSpellType(sel.index);
        Skill current = MagicWheel.ownedSpells[sel.index]
                ? ClientSpellHandler.getCurrentSpell(spellType) : null;
        int target = current == null ? -1 : sel.skills.indexOf(current);
        if (target < 0) return;
        int resting;
        // Picks the first start row from which the target row's end fits: with starts 0, 64, 128,
        // target 2 ending at 187 and a 150-unit window, row 0 gives 187 > 150 and row 1 gives 123,
        // so the strip rests at 64.
        for (resting = 0; resting < target && sel.ends[target] - sel.starts[resting] > panelHeight(); resting++) {}
        float rest = sel.starts[resting];
        // Setting all three values equal removes any easing or interpolation, so the jump shows at
        // once.
        MagicWheel.targetCharge = rest;
        MagicWheel.previousCharge = rest;
        MagicWheel.charge = rest;
    }

    /** The selected item's skill column, scrolled by the charge value. */
    private static final class SkillStrip {
        /**
         * Rebuilt on every use from the item index and a charge; it holds no state between frames.
         */
        final int index;
        final List<Skill> skills;
        final float[] starts;
        final float[] ends;
        /** Last row the column can scroll to. */
        final int pivot;
        /** The charge, clamped into the scroll range. */
        final float progress;
        /** Top of the visible window. */
        final float anchorY;
        final float visibleHeight;

        /**
         * starts are running totals of the previous rows' card heights, and ends add the 22-unit
         * header plus the slider span; two curve rows then a plain row give starts 0, 64, 128 and
         * ends 59, 123, 150.
         */
        SkillStrip(int index, float charge) {
            this.index = index;
            skills = ClientSpellTarget.skillsFor(MagicWheel.getSpellType(index));
            int n = skills.size();
            starts = new float[n];
            ends = new float[n];
            for (int i = 0; i < n; i++) {
                starts[i] = i == 0 ? 0.0F : starts[i - 1] + cardHeight(skills.get(i - 1));
                ends[i] = starts[i] + 22.0F + cardOffset(skills.get(i));
            }
            int p;
            // pivot is the first row from which the last row's end fits in the window, capped at
            // the last row; with those rows and a 100-unit window, row 0 needs 150 and row 1 needs
            // 86, so pivot is 1 and the scroll limit is 64.
            for (p = 0; p < n - 1 && ends[n - 1] - starts[p] > panelHeight(); p++) {}
            pivot = p;
            // Charge beyond the limit is clamped here too, so rows below the pivot are never
            // scrolled to the top.
            this.progress = class_3532.method_15363(charge, 0.0F, starts[pivot]);
            int level = indexFor(this.progress);
            // Between two rows the window height blends the spans that fit from each row, by how
            // far progress lies between their starts; at the pivot there is no next row to blend
            // with.
            visibleHeight = level == pivot ? spanFrom(level)
                    : class_3532.method_16439((this.progress - starts[level]) / (starts[level + 1] - starts[level]),
                    spanFrom(level), spanFrom(level + 1));
            // The window's top is centred on the item's row, then clamped so the window stays
            // between panelBottom and panelTop.
            this.anchorY = class_3532.method_15363(listTop() - 26 * index + visibleHeight * 0.5f,
                    panelBottom + visibleHeight, panelTop);
        }

        float maxStart() { return starts[pivot]; }

        float maxOffset() { return ends[ends.length - 1]; }

        /**
         * The row at progress sits at anchorY and earlier rows rise above it by their start
         * distance.
         */
        float offsetOf(int item) { return anchorY - (starts[item] - progress); }

        /** Fades a row out as it leaves the visible window. */
        float alphaOf(int item) {
            float start = offsetOf(item);
            float end = start - (ends[item] - starts[item]);
            // A row fades out over 12 units as it passes above the window top or below its bottom;
            // a row starting 6 units above the top gets 0.5.
            return clamp01(1 - (Math.max(0, start - anchorY) + Math.max(0, anchorY - visibleHeight - end)) / 12.0F);
        }

        /**
         * Total height of the rows from p that fit whole in the window; row p counts even when it
         * alone is taller.
         */
        private float spanFrom(int p) {
            float span = ends[p] - starts[p];
            for (int i = p + 1; i < ends.length && ends[i] - starts[p] <= panelHeight(); i++)
                span = ends[i] - starts[p];
            return span;
        }

        /**
         * The last row whose start is at or below charge, never past the pivot.
         */
        private int indexFor(float charge) {
            int p;
            for (p = 0; p < pivot && starts[p + 1] <= charge; p++) {}
            return p;
        }
    }

    /** The charge value of the row {@code item} steps away from the one at {@code charge}. */
    static float getCutsceneShift(float charge, int item) {
        // Returns 0 without a selection; otherwise the target row is clamped to 0..pivot, so
        // stepping +1 from row 0 returns starts[1] and stepping past the pivot returns the scroll
        // limit.
        if (MagicWheel.selectedIndex < 0) return 0.0F;
        SkillStrip sel = new SkillStrip(MagicWheel.selectedIndex, charge);
        return sel.starts[class_3532.method_15340(sel.indexFor(charge) + item, 0, sel.pivot)];
    }

    /** How many skill rows fit in view at the given charge. */
    static int getVisibleCount(float charge) {
        // One row is counted even when it alone exceeds the window; each later row counts while it
        // still ends inside the window measured from the first visible row.
        if (MagicWheel.selectedIndex < 0) return 1;
        SkillStrip sel = new SkillStrip(MagicWheel.selectedIndex, charge);
        int first = sel.indexFor(charge);
        int end;
        for (end = 1; first + end < sel.ends.length && sel.ends[first + end] - sel.starts[first] <= panelHeight(); end++) {}
        return end;
    }

    /**
     * The handle inside the notice is tinted with ACCENT_SOFT; when the notice does not contain it
     * the notice is returned as a plain caption.
     */
    private static class_2561 creditText() {
        String notice = ShootingStarDemo.DEMO_NOTICE;
        String handle = ShootingStarDemo.DEMO_HANDLE;
        int at = notice.indexOf(handle);
        if (at < 0) return HudDrawing.captionOf(notice);
        return HudDrawing.textOf(class_2561.method_43470(notice.substring(0, at))
                .method_10852(class_2561.method_43470(handle).method_27694(s -> s.method_36139(ACCENT_SOFT)))
                .method_10852(class_2561.method_43470(notice.substring(at + handle.length()))));
    }

    /**
     * A track line under centred text, both skipped when nearly transparent.
     */
    private static void drawCredit(class_332 gfx, class_327 font, Layout.Entry e) {
        class_2561 text = (class_2561) e.payload;
        if (e.alpha > 0.02F) {
            HudDrawing.drawTrack(gfx, 8, 0, e.width - 16, 13225686, 1.0F, e.alpha, 0);
            gfx.method_51439(font, text, (e.width - font.method_27525(text)) / 2, 4, HudDrawing.withAlpha(e.alpha, 9080985), false);
        }
    }

    /**
     * The panel's height comes from a measuring run of measureLabel, and its centre is clamped by
     * clampToPanel; length carries the detail fade that drawSkillTile passes on.
     */
    private static void addPanel(List<Layout.Entry> out, class_327 font, int index, float panelShow, float show, float alphaOut, float spinCw, float wrapOut, String entryKey) {
        if (panelShow <= 0) return;
        int ceil = measureLabel(null, font, index, 1f, 1f);
        float top = clampToPanel(listTop() - 26 * index, ceil);
        Layout.Entry p = new Layout.Entry(entryKey, Layout.toPoint(-99.0F, top, 1.88F), 120, ceil);
        p.kind = PANEL_KIND; p.index = index;
        p.lean = 0.0F;
        p.fillTarget = easeOutCubic(panelShow) * (1 - easeInCubic(wrapOut));
        p.alpha = clamp01(panelShow * 3) * alphaOut * (1 - wrapOut);
        p.length = show * (1 - wrapOut);
        p.shift(-spinCw);
        out.add(p);
    }

    /** One row per skill of the strip, plus its sliders. A null prefix builds the outgoing column. */
    private static void addStrip(List<Layout.Entry> out, SkillStrip L, String prefix,
                                      float preview, float alphaOut, float spinCw, float wrapOut, float uiTick, float partialTick) {
        for (int i = 0; i < L.skills.size(); i++) {
            Skill s = L.skills.get(i);
            // 11 is half of the 22-unit row header, shifting from the row's top edge to the point
            // passed to toPoint.
            float top = L.offsetOf(i) - 11.0F;
            float spot = L.alphaOf(i);
            // Sliders are added before the row's own reveal check, since they follow their own
            // stagger starting a tick later.
            addSliderRows(out, L.index, s, i, top, prefix == null, preview, alphaOut * spot, spinCw, wrapOut, uiTick, partialTick);
            float reveal = prefix == null ? preview
                    : clamp01((uiTick - MagicWheel.selectAnimStart - 2.0F - 0.8F * i) / 5.0F);
            if (reveal <= 0) continue;
            String key = (prefix == null ? "skill.prev:" : prefix) + s.id();
            Layout.Entry e = new Layout.Entry(key, Layout.toPoint(82.0F, top, 1.88F), 156, 22);
            e.kind = SKILL_KIND; e.index = L.index; e.payload = s;
            e.spin = 0f;
            // Rows grow from 30% to full as they reveal and collapse during warp-out.
            e.fill = (0.3f + 0.7f * easeOutCubic(reveal)) * (1 - easeInCubic(wrapOut));
            e.alpha = clamp01(reveal * 2.5f) * alphaOut * (1 - wrapOut) * spot;
            e.highlighted = prefix != null && reveal > 0.6f;
            e.shift(0.1F * MagicWheel.getHoverProgress(key, partialTick) - spinCw - getHoverOffset(key, uiTick));

            // short wobble on the row that was just acted on
            if (key.equals(MagicWheel.pendingAction)) {
                float time = uiTick - MagicWheel.pendingTick;
                if (time < 6.0F) {
                    e.wobble = class_3532.method_15374(time * 2.6F) * 3.0F * (1 - time / 6.0F);
                }
            }
            out.add(e);
        }
    }

    /** The power, damage and speed sliders of one skill row, plus the warning card on the power slider. */
    private static void addSliderRows(List<Layout.Entry> out, int index, Skill s, int i, float top,
                                      boolean previous, float preview, float alphaOut, float spinCw, float wrapOut, float uiTick, float partialTick) {
        // Skills without a curve have no sliders, matching the shorter card height of 26.
        if (s.curve() == null) return;
        for (int j = 0; j < SLIDER_KEYS.length; j++) {
            // Each slider reveals 0.6 ticks after the one above it and a tick after its row.
            float reveal = previous ? preview : clamp01((uiTick - MagicWheel.selectAnimStart - 3.0F - 0.8F * i - 0.6F * j) / 5.0F);
            if (reveal <= 0) continue;
            String key = (previous ? "slider.prev:" : "") + SLIDER_KEYS[j] + s.id();
            // Sliders sit 18, 30 and 42 units below the row top.
            Layout.Entry e = new Layout.Entry(key, Layout.toPoint(86.0F, top - SLIDER_SLOT_TOPS[j], 1.88F), 148, 11);
            e.kind = SLIDER_KIND; e.index = index; e.payload = s;
            e.spin = 0f;
            e.fill = (0.3f + 0.7f * easeOutCubic(reveal)) * (1 - easeInCubic(wrapOut));
            e.alpha = clamp01(reveal * 2.5f) * alphaOut * (1 - wrapOut);
            e.highlighted = !previous && reveal > 0.6f;
            float hover = MagicWheel.getHoverProgress(key, partialTick);
            e.shift(0.05F * hover - spinCw - getHoverOffset(key, uiTick));
            out.add(e);

            // Only the power slider of the current strip carries the warning, for skills that
            // ClientSpellCooldown reports as risky; it shows while hovered or held.
            if (j == 0 && !previous && ClientSpellCooldown.isRisky(s)) {
                float warn = Math.max(hover, key.equals(MagicWheel.selectedAction) ? 1f : 0f);
                if (warn > 0.01f) {
                    // Placed under the power slider: its 18 offset, half the 11-unit slider, a
                    // 3-unit gap and half the 40-unit card.
                    Layout.Entry c = new Layout.Entry("warncard:" + s.id(), Layout.toPoint(86.0F, top - SLIDER_SLOT_TOPS[0] - 5.5F - 3.0F - 20.0F, 1.88F), 148,
                            40);
                    c.kind = WARN_KIND; c.payload = s;
                    c.fillTarget = 0.6f + 0.4f * easeOutCubic(warn);
                    c.alpha = clamp01(warn * 1.5f) * e.alpha;
                    // A fixed 0.15 shift keeps the warning apart in depth from the sliders it
                    // covers.
                    c.shift(0.15F - spinCw);
                    out.add(c);
                }
            }
        }
    }

    /** Scroll bar beside the strip, split into 16-unit pieces that each know the thumb's span. */
    private static void addScrollbar(List<Layout.Entry> out, SkillStrip sel, float alpha) {
        // The thumb's size is the visible share of the total height, at least 16: a 100-unit
        // window over 200 units gives 50.
        float thumb = Math.max(16.0F, sel.visibleHeight * sel.visibleHeight / sel.maxOffset());
        // The thumb's top moves from anchorY down by the window minus the thumb as progress goes
        // from 0 to the limit; the caller only adds the bar when the limit is above 0.
        float thumbTop = sel.anchorY - (sel.visibleHeight - thumb) * sel.progress / sel.maxStart();
        float thumbBottom = thumbTop - thumb;
        float railBottom = sel.anchorY - sel.visibleHeight;
        // The rail is cut into 16-unit pieces from the top: a 40-unit window gives pieces of 16,
        // 16 and 8.
        int steps = (int) Math.ceil(sel.visibleHeight / 16.0F);
        for (int k = 0; k < steps; k++) {
            float y = sel.anchorY - 16 * k;
            // The last piece stops at the rail bottom, never below one unit high.
            int height = Math.max(1, Math.round(Math.min(16.0F, y - railBottom)));
            Layout.Entry e = new Layout.Entry("scroll:" + k, Layout.toPoint(169.0F, y - height * 0.5F, 1.88F), 4, height);
            e.kind = SCROLL_KIND;
            e.index = sel.index;
            e.scale = 1.0F;
            // Rail piece top and bottom, then thumb top and bottom, all in panel units, for
            // drawScrollBar to intersect.
            e.payload = new float[]{y, y - height, thumbTop, thumbBottom};
            e.alpha = alpha;
            out.add(e);
        }
    }

    /** The info card for a cast and its action buttons. */
    private static void addInfoCard(List<Layout.Entry> out, class_327 font, MagicWheel.ActiveCast c,
                                        float uiTick, float alphaOut, float wrapOut, float partialTick) {
        // An open card grows over 8 ticks from its start; a closing one shrinks over 5 ticks from
        // its end.
        boolean open = c == MagicWheel.activeCast;
        float q = (open ? clamp01((uiTick - c.startTick) / 8.0F) : 1.0F - clamp01((uiTick - c.endTick) / 5.0F)) * (1 - wrapOut);
        // A measuring run with a null gfx gives the card height for this cast's content.
        int height = drawInfoBody((class_332) null, font, c, 200, 1.0F, 0.0F, 0.0F);
        Vector3f rest = Layout.toPoint(c.targetX, c.targetY, 1.62F);
        // A copy of the start offset is interpolated, since JOML's lerp changes the vector it is
        // called on; opening overshoots with easeOutBack.
        Vector3f goal = new Vector3f(c.offset).lerp(rest, open ? easeOutBack(q) : easeOutCubic(q));
        Layout.Entry card = new Layout.Entry(open ? "info" : "info:closing", goal, 200, height);
        card.kind = INFO_KIND; card.payload = c;
        float ql = easeOutCubic(q);
        card.fill = class_3532.method_16439(ql, c.durationTicks / 200.0F, 1f);
        card.fillTarget = class_3532.method_16439(ql, (float) c.fadeTicks / height, 1f);
        card.alpha = clamp01(q * 3) * alphaOut;
        // The body text fades in over 3 ticks starting 5 ticks after opening, and vanishes within
        // 2 ticks of closing.
        card.length = open
                ? clamp01((uiTick - c.startTick - 5.0F) / 3.0F)
                : clamp01(1 - (uiTick - c.endTick) / 2.0F);
        card.length *= 1 - wrapOut;
        // Only an open, nearly settled card can be hovered.
        card.highlighted = open && q > 0.9f;
        out.add(card);

        for (String action : actionIds(c)) {
            int[] formation = actionPosition(c, action, height);
            float hover = open ? MagicWheel.getHoverProgress(action, partialTick) : 0f;
            // Button centres are their corner plus half the 58 by 16 size; keys of a closing card
            // get ":closing" so they do not clash with the open card's buttons.
            Layout.Entry tick = new Layout.Entry(open ? action : action + ":closing", card.positionAt(formation[0] + 29.0F, formation[1] + 8.0F), 58, 16);
            tick.kind = INFO_TEXT_KIND; tick.payload = c;
            // Buttons follow the card's fade and its body detail fade.
            tick.alpha = card.alpha * card.length;
            tick.highlighted = card.highlighted;
            float focus = 0.006F + 0.02f * hover - getHoverOffset(action, uiTick);
            tick.shift(focus);
            tick.tilt = card.pos.distance(Layout.CURSOR) - 0.005f - focus;
            out.add(tick);
        }
    }

    /** How far the info card is open, 0..1. */
    private static float computeFadeIn(float uiTick) {
        // An open cast wins over a closing one; the result is the info card's openness, used to
        // dim the menu.
        if (MagicWheel.activeCast != null) return clamp01((uiTick - MagicWheel.activeCast.startTick) / 8.0F);
        if (MagicWheel.previousCast != null) return 1 - clamp01((uiTick - MagicWheel.previousCast.endTick) / 5.0F);
        return 0;
    }

    /**
     * The selected slot ramps to 1 over 3 ticks after selection while the previous one ramps back
     * to 0.
     */
    private static float getPanelOffset(int index, float uiTick) {
        if (index == MagicWheel.selectedIndex)
            return clamp01((uiTick - MagicWheel.selectTick) / 3.0F);
        if (index == MagicWheel.previousIndex)
            return 1 - clamp01((uiTick - MagicWheel.previousSelectTick) / 3.0F);
        return 0;
    }

    /** A short push back on the pointed entry. */
    private static float getHoverOffset(String action, float uiTick) {
        // A half sine over 4 ticks: 0.04 at 2 ticks, back to 0 at 4, and 0 for any entry other
        // than the pointed one.
        if (!action.equals(MagicWheel.pointedAction)) return 0f;
        return 0.04F * class_3532.method_15374(3.1415927F * clamp01((uiTick - MagicWheel.pointedTick) / 4.0F));
    }

    /** Top-most interactive entry under the screen centre; while a card is open only the card counts. */
    private static String hoveredEntryKey(List<Layout.Entry> entries, float width, float height) {
        // Ascending zOrder checks the entry painted last first, so the first hit is the one on
        // top.
        if (!MagicWheel.isOpen()) return null;
        List<Layout.Entry> top = new ArrayList<>(entries);
        top.sort(java.util.Comparator.comparingDouble(e -> e.zOrder));
        boolean open = MagicWheel.activeCast != null;
        for (Layout.Entry e : top) {
            // Only placed, highlighted entries at alpha 0.5 or more take hits.
            if (e.transform == null || !e.highlighted || e.alpha < 0.5f) continue;
            if (open && e.kind != INFO_KIND && e.kind != INFO_TEXT_KIND) continue;
            if (e.contains(e.localPoint(width * 0.5f, height * 0.5f)))
                return e.kind == INFO_KIND ? "info" : e.key;
        }
        return null;
    }

    private static boolean isSkillCard(MagicWheel.ActiveCast c) {
        // Casts for locked placeholder skills (ClientSpellTarget) and for bare items count as
        // non-skill cards.
        return c.skill != null && !(c.skill instanceof ClientSpellTarget);
    }

    private static String[] actionIds(MagicWheel.ActiveCast c) {
        // Skill cards get three buttons; every other card only a close button.
        return isSkillCard(c) ? new String[]{"info:setkey", "info:select", "info:close"} : new String[]{"info:close"};
    }

    private static int[] actionPosition(MagicWheel.ActiveCast c, String action, int height) {
        // Buttons sit 16 + 10 above the card bottom; the x values 9, 71 and 133 fit three 58-wide
        // buttons with 4-unit gaps and 9-unit margins in the 200-wide card, and a lone close at 71
        // is centred at 100.
        int y = height - 16 - 10;
        if (!isSkillCard(c)) {
            // Unknown actions give null; actionIds only returns the known ones.
            return action.equals("info:close") ? new int[]{71, y} : null;
        }
        int[] pos;
        switch (action) {
            case "info:setkey":
                pos = new int[]{9, y};
                break;
            case "info:select":
                pos = new int[]{71, y};
                break;
            case "info:close":
                pos = new int[]{133, y};
                break;
            default:
                pos = null;
                break;
        }
        return pos;
    }

    /**
     * WARP_IN grows the warp over 10 ticks; OPEN fills the screen with colour -1; WARP_OUT keeps
     * that fill 3 ticks, then shrinks the warp over 5; SHATTER breaks the screen into shards.
     */
    private static void drawTransition(class_332 gfx, int width, int height, float uiTick, float partialTick) {
        float pu = uiTick - MagicWheel.phaseStartTick;
        switch (MagicWheel.phase) {
            case WARP_IN:
                HudDrawing.drawWarp(gfx, width, height, easeInOutCubic(clamp01(pu / 10.0F)), 1.0F);
                break;
            case OPEN:
                gfx.method_25294(0, 0, width, height, -1);
                break;
            case WARP_OUT:
                if (pu < 3.0F) {
                    gfx.method_25294(0, 0, width, height, -1);
                    break;
                }
                HudDrawing.drawWarp(gfx, width, height, 1.0F - easeInOutCubic(clamp01((pu - 3.0F) / 5.0F)), 1.0F);
                break;
            case SHATTER:
                // The third argument is the ticks since the shatter began, not a partial tick.
                drawShatter(gfx, width, height, pu);
                break;
            default:
                break;
        }
    }

    /**
     * One triangle of the shattered screen, built once by buildShards and moved on the fly by
     * drawShatter.
     */
    private static final class Shard {
        final float[] xs = new float[3];   // corners at rest
        final float[] ys = new float[3];
        float cx, cy;                      // rest centroid
        float vx, vy;                      // launch velocity per tick
        float spin;                        // degrees per tick
        float angle;                       // colour wheel angle
        float alpha;                       // colour wheel brightness
    }

    /**
     * Built on the first shatter frame for that screen size and kept until reset.
     */
    private static Shard[] shards;

    /**
     * Each shard flies from its rest centroid with its velocity and a gravity pull, spins, and
     * shrinks slightly; the whole set fades out between ticks 8 and 14 of the phase.
     */
    private static void drawShatter(class_332 gfx, int w, int w2, float partialTick) {
        if (shards == null) shards = buildShards(w, w2);
        boolean useColor = HudDrawing.shader != null;
        float fade = 1f - clamp01((partialTick - 8.0F) / 6.0F);
        // Motion starts one tick into the phase; gravity scales with screen height.
        float t = Math.max(0, partialTick - 1.0F);
        float grav = w2 * 0.0025F;
        // Shards shrink toward their centroids by up to 30% over 13 ticks.
        float craze = 1 - 0.3F * clamp01(t / 13.0F);
        int flash = partialTick < 2.0F ? 1 : 0;
        float[] rx = new float[3], ry = new float[3];
        for (Shard s : shards) {
            // Ballistic path: rest centroid plus velocity times t plus half of gravity times t
            // squared.
            float x = s.cx + s.vx * t, y = s.cy + s.vy * t + 0.5f * grav * t * t;
            float r = (float) Math.toRadians(s.spin * t);
            float cr = class_3532.method_15362(r), sr = class_3532.method_15374(r);
            for (int k = 0; k < 3; k++) {
                // Each corner is taken relative to the centroid, scaled, rotated by the spin angle
                // and moved to the current centre.
                float px = (s.xs[k] - s.cx) * craze, py = (s.ys[k] - s.cy) * craze;
                rx[k] = x + px * cr - py * sr;
                ry[k] = y + px * sr + py * cr;
            }
            gfx.method_51448().method_22903();
            // The matrix maps a 64-unit base triangle onto the moved corners: local (0,0) lands on
            // corner 0, (64,0) on corner 1 and (0,64) on corner 2.
            gfx.method_51448().method_34425(HudDrawing.toMatrix4f(new Matrix3x2f((rx[1] - rx[0]) / 64f, (ry[1] - ry[0]) / 64f, (rx[2] - rx[0]) / 64f, (ry[2] - ry[0]) / 64f, rx[0], ry[0])));
            // With a shader available, each shard draws a colour wheel sampled at its screen
            // position; otherwise a flat triangle, flashed during the first 2 ticks.
            if (useColor)
                HudDrawing.drawColorWheel(gfx, x / w, y / w2, s.angle + r * 0.8f, s.alpha, fade, partialTick < 2.0F);
            else HudDrawing.drawTriangle(gfx, 15923455, fade, flash);
            gfx.method_51448().method_22909();
        }
        // A full-screen overlay fades from 0.75 alpha to 0 over the first 2 ticks.
        if (partialTick < 2.0F)
            gfx.method_25294(0, 0, w, w2, HudDrawing.withAlpha(0.75F * (1.0F - partialTick / 2.0F), 16777215));
    }

    /** Splits the screen into a jittered 9x6 grid of triangle pairs. */
    private static Shard[] buildShards(int width, int height) {
        // Grid points on a 10 by 7 lattice; interior points are jittered by up to 35% of a cell
        // each way, border points are not, so the shards still tile the screen edge to edge.
        float cellW = width / 9.0F;
        float cellH = height / 6.0F;
        float[][] gx = new float[10][7];
        float[][] gy = new float[10][7];
        for (int x = 0; x <= 9; x++) {
            for (int y = 0; y <= 6; y++) {
                boolean edgeX = x == 0 || x == 9;
                boolean edgeY = y == 0 || y == 6;
                gx[x][y] = x * cellW + (edgeX ? 0.0F : (noiseHash(x, y, 1) - 0.5F) * 0.7F * cellW);
                gy[x][y] = y * cellH + (edgeY ? 0.0F : (noiseHash(x, y, 2) - 0.5F) * 0.7F * cellH);
            }
        }
        // The burst origin is mid-height; shatterCenter 0 puts it at the screen centre and 1 at
        // the right edge.
        float originX = width * (0.5F + MagicWheel.shatterCenter * 0.5F);
        float originY = height * 0.5F;
        List<Shard> list = new ArrayList<>();
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 6; y++) {
                int[][] quad = {{x, y}, {x + 1, y}, {x + 1, y + 1}, {x, y + 1}};
                // The hash picks which diagonal splits each cell, so the pattern is irregular but
                // the same on every build.
                int[][][] tris = noiseHash(x, y, 3) < 0.5F ? new int[][][]{{quad[0], quad[1], quad[2]}, {quad[0], quad[2], quad[3]}}
                        : new int[][][]{{quad[0], quad[1], quad[3]}, {quad[1], quad[2], quad[3]}};
                for (int t = 0; t < 2; t++) {
                    Shard s = new Shard();
                    for (int k = 0; k < 3; k++) {
                        s.xs[k] = gx[tris[t][k][0]][tris[t][k][1]];
                        s.ys[k] = gy[tris[t][k][0]][tris[t][k][1]];
                    }
                    s.cx = (s.xs[0] + s.xs[1] + s.xs[2]) / 3.0F;
                    s.cy = (s.ys[0] + s.ys[1] + s.ys[2]) / 3.0F;
                    float dx = s.cx - originX;
                    float dy = s.cy - originY;
                    // The distance floor of 1 avoids dividing by zero for a shard whose centroid
                    // is at the origin.
                    float dist = Math.max(1.0F, class_3532.method_15355(dx * dx + dy * dy));
                    float speed = height * (0.012F + 0.025F * noiseHash(x, y, 4 + t));
                    s.vx = dx / dist * speed;
                    // Shards fly away from the origin at a hashed speed, with a small upward bias
                    // taken off the vertical speed.
                    s.vy = dy / dist * speed - height * 0.004F;
                    // Spin is 4 to 18 degrees per tick, with a hashed sign.
                    s.spin = (4.0F + 14.0F * noiseHash(x, y, 6 + t)) * (noiseHash(x, y, 8 + t) < 0.5F ? -1.0F : 1.0F);
                    s.angle = (noiseHash(x, y, 10 + t) - 0.5F) * 1.75F + (noiseHash(x, y, 14 + t) < 0.34F ? 3.1415927F : 0.0F);
                    s.alpha = 0.82F + 0.45F * noiseHash(x, y, 12 + t);
                    list.add(s);
                }
            }
        }
        return list.toArray(new Shard[0]);
    }

    /** Deterministic [0,1) value from an integer triple. */
    private static float noiseHash(int a, int b, int c) {
        // Integer overflow wraps, so equal inputs always give equal outputs; the low 24 bits
        // divided by 2^24 land in [0,1).
        int h = a * 374761393 + b * 668265263 + c * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return ((h & 0xffffff) / (float) 0x1000000);
    }

    private static void drawTextLine(class_332 gfx, class_327 font, Layout.Entry e) {
        // Drawn 1 unit in and 9 down inside the 30-unit title band entry.
        gfx.method_51439(font, (class_2561) e.payload, 1, 9, HudDrawing.withAlpha(e.alpha, 3883080), false);
    }

    private static void drawRule(class_332 gfx, Layout.Entry e, float uiTick) {
        // The first dash gets side 1, the last (index 13) side 2, every other side 4, passed on to
        // drawTrack.
        int side = e.index == 0 ? 1 : e.index == 13 ? 2 : 4;
        HudDrawing.drawTrack(gfx, 0, 3, e.width, 9080985, e.length, e.alpha, side);
    }

    /**
     * The slot's frame, glow and icon; the set's slots value is used as its accent colour.
     */
    private static void drawItemSlot(class_332 gfx, Layout.Entry e, float uiTick, float partialTick) {
        int index = e.index;
        SkillSet st = MagicWheel.getSpellType(index);
        float hover = MagicWheel.getHoverProgress(e.key, partialTick);
        float shift   = getPanelOffset(index, uiTick);
        float alpha = e.alpha;
        int accent = st.slots;

        HudDrawing.drawBar(gfx, -4, -4, 34, accent, 0.5f * hover * alpha, 2);
        HudDrawing.drawGlow(gfx, 2, 4, 22, 22, 1712688, 0.18f * alpha, 3, false);
        // Past half of the selection offset the border switches to style 3 and a fixed colour
        // instead of the hover blend.
        int s = HudDrawing.lerpColor(16514044, 16037439, shift);
        HudDrawing.drawBar(gfx, 2, 2, 22, s, alpha, 4);
        HudDrawing.drawBar(gfx, 2, 2, 22, shift > 0.5f ? 16777215 : HudDrawing.lerpColor(13225686, accent, hover), alpha, shift > 0.5f ? 3 : 1);
        // The item icon only draws above half alpha; unowned items get a translucent cover over
        // it.
        if (alpha > 0.5f) {
            gfx.method_51427(MagicWheel.spellStacks.get(index), 5, 5);
            if (!MagicWheel.ownedSpells[index])
                HudDrawing.drawBar(gfx, 3, 3, 20, s, 0.55f * alpha, 0);
        }
    }

    private static void drawTextPill(class_332 gfx, class_327 font, Layout.Entry e) {
        float a = e.alpha;
        HudDrawing.drawGlow(gfx, 0, 2, e.width, e.height, 1712688, 0.12f * a, 3, false);
        HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, 16514044, a, 3, true);
        class_2561 t = (class_2561) e.payload;
        if (a > 0.05f) gfx.method_51439(font, t, (e.width - font.method_27525(t)) / 2, 4, HudDrawing.withAlpha(a, 3883080), false);
    }

    /** The selected item's panel. */
    private static void drawSkillTile(class_332 gfx, class_327 font, Layout.Entry e) {
        float a = e.alpha;
        SkillSet st = MagicWheel.getSpellType(e.index);
        HudDrawing.drawGlow(gfx, 0, 4, e.width, e.height, 1712688, 0.16F * a, 1, true);
        HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, 16514044, a, 1, true);
        HudDrawing.drawFrame(gfx, 3, 0, e.width - 6, 2, st.slots, a, 0, false);
        measureLabel(gfx, font, e.index, a, e.length);
    }

    /** Draws the panel body when {@code gfx} is non-null; always returns its height. */
    private static int measureLabel(class_332 gfx, class_327 font, int index, float alpha, float detail) {
        SkillItem item = MagicWheel.spellItems.get(index);
        SkillSet set = item.skillSet;
        boolean owned = MagicWheel.ownedSpells[index];
        float a = alpha * detail;
        boolean drawText = gfx != null && a > 0.02F;
        int y = 9;
        String name = MagicWheel.spellStacks.get(index).method_7964().getString();
        List<class_5481> lines = wrapTitle(font, name, 104);
        // More than three styled lines falls back to a plain upper-case wrap, which packs the
        // words more tightly.
        if (lines.size() > 3) {
            lines = font.method_1728(HudDrawing.textOf(name.toUpperCase(Locale.ROOT)), 104);
        }
        for (class_5481 line : lines) {
            if (drawText) {
                // Lines are centred in the 120-unit panel width.
                gfx.method_51430(font, line, (120 - font.method_30880(line)) / 2, y, HudDrawing.withAlpha(a, 3883080),
                        false);
            }
            y += 10;
        }
        y += 3;
        if (gfx != null) {
            HudDrawing.drawDivider(gfx, 12, y, 96, 13225686, 1.0F, a);
        }
        y += 6;
        if (gfx != null) {
            HudDrawing.drawGlow(gfx, 40, y + 2, 40, 40, 1712688, 0.12F * alpha, 3, false);
            HudDrawing.drawBar(gfx, 40, y, 40, 16514044, alpha, 4);
            HudDrawing.drawBar(gfx, 40, y, 40, 13225686, alpha, 1);
            // The item icon draws at double scale 4 units inside the 40-unit box, and only once
            // detail passes half.
            if (detail > 0.5F) {
                gfx.method_51448().method_22903();
                gfx.method_51448().method_46416(44.0F, y + 4.0F, 0.0F);
                gfx.method_51448().method_22905(2.0F, 2.0F, 1.0F);
                gfx.method_51427(MagicWheel.spellStacks.get(index), 0, 0);
                gfx.method_51448().method_22909();
            }
        }
        y += 47;
        List<class_5481> lore = font.method_1728(HudDrawing.textOf(class_2561.method_43471(item.method_7876() + ".lore")), 104);
        for (int k = 0; k < Math.min(6, lore.size()); k++) {
            if (drawText) {
                gfx.method_51430(font, lore.get(k),
                        (120 - font.method_30880(lore.get(k))) / 2, y, HudDrawing.withAlpha(a, 9080985), false);
            }
            y += 8;
        }
        y += 5;
        class_5250 status = HudDrawing.textOf(class_2561.method_43471(owned ? "gui.shooting_star_demo.void.carried"
                : "gui.shooting_star_demo.void.not_carried"));
        int statusWidth = font.method_27525(status) + 12;
        if (gfx != null) {
            HudDrawing.drawFrame(gfx, (120 - statusWidth) / 2, y, statusWidth, 12, owned ? 15135979 : 15659251, alpha, 3, true);
            if (drawText) {
                gfx.method_51439(font, status, (120 - font.method_27525(status)) / 2, y + 3,
                        HudDrawing.withAlpha(a, owned ? 3055195 : 9080985), false);
            }
        }
        y += 16;
        int size = set.skills.size();
        // Exactly one skill uses its own translation key; any other count, 0 included, uses the
        // counted form.
        class_5250 count = HudDrawing.textOf(size == 1 ? class_2561.method_43471("gui.shooting_star_demo.void.skills_one")
                : class_2561.method_43469("gui.shooting_star_demo.void.skills", size));
        if (drawText) {
            gfx.method_51439(font, count, (120 - font.method_27525(count)) / 2, y, HudDrawing.withAlpha(a, 9080985),
                    false);
        }
        y += 9;
        return y + 7;
    }

    /** Wraps a spaced title word by word. */
    private static List<class_5481> wrapTitle(class_327 font, String s, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        String line = "";
        for (String word : s.trim().split(" +")) {
            String titled = HudDrawing.titleOf(word);
            String joined = line.isEmpty() ? titled : line + "   " + titled;
            if (!line.isEmpty() && font.method_27525(HudDrawing.textOf(joined)) > maxWidth) {
                lines.add(HudDrawing.textOf(line).method_30937());
                line = titled;
            } else {
                line = joined;
            }
        }
        if (!line.isEmpty()) {
            lines.add(HudDrawing.textOf(line).method_30937());
        }
        return lines;
    }

    /**
     * A faint 2-unit rail fills the piece; the thumb is the overlap of this piece and the thumb
     * span, drawn only when they overlap.
     */
    private static void drawScrollBar(class_332 gfx, Layout.Entry e) {
        float[] span = (float[]) e.payload;
        float a = e.alpha;
        gfx.method_25294(1, 0, 3, e.height, HudDrawing.withAlpha(0.35F * a, 13225686));
        float top = Math.min(span[0], span[2]);
        float bottom = Math.max(span[1], span[3]);
        if (top > bottom) {
            // Panel y runs upward, so local rows are the piece top minus the value: a piece from
            // 100 to 84 with a thumb from 90 to 60 paints local rows 10 to 16.
            gfx.method_25294(0, Math.round(span[0] - top), 4, Math.round(span[0] - bottom),
                    HudDrawing.withAlpha(a, MagicWheel.getSpellType(e.index).slots));
        }
    }

    private static void drawNotch(class_332 gfx, Layout.Entry e) {
        gfx.method_51448().method_22903();
        // With the same 64-unit base triangle the shards use, corners land at (6,0), (0,5) and
        // (6,10), filling the 6 by 10 notch entry.
        gfx.method_51448().method_34425(HudDrawing.toMatrix4f(new Matrix3x2f(-0.09375F, 0.078125F, 0.0F, 0.15625F, 6.0F, 0.0F)));
        HudDrawing.drawTriangle(gfx, 16037439, e.alpha, 2);
        gfx.method_51448().method_22909();
    }

    /** A skill row that is not unlocked yet. */
    private static void drawLockedSkill(class_332 gfx, class_327 font, Layout.Entry e, ClientSpellTarget t, float partialTick) {
        SkillSet st = MagicWheel.getSpellType(e.index);
        float hover = MagicWheel.getHoverProgress(e.key, partialTick);
        float a = e.alpha;
        HudDrawing.drawGlow(gfx, 0, 2, e.width, e.height, 1712688, 0.12f * a, 1, false);
        HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, HudDrawing.lerpColor(16514044, 16777215, hover), a, 1, true);
        if (hover > 0.01f) HudDrawing.drawFrame(gfx, 0, 3, 3, e.height - 6, st.slots, a * hover, 0, false);
        SkillRenderer.drawIcon(gfx, st, t, 6, 3, 32, 16, a * 0.55f);
        if (a > 0.02f) {
            class_5250 verdict = HudDrawing.textOf(class_2561.method_43471("gui.shooting_star_demo.void.locked"));
            // Laid out right to left: the padlock at width - 12, the locked text 4 units left of
            // it, and the title text ending 4 units before that.
            int textX = e.width - 12;
            int verdictX = textX - 4 - font.method_27525(verdict);
            gfx.method_51439(font, verdict, verdictX, 8, HudDrawing.withAlpha(a, 9080985), false);
            drawLockGlyph(gfx, textX, 11, a);
            int contentX = verdictX - 4;
            int color = HudDrawing.withAlpha(a, 11909826);
            gfx.method_51439(font, wrapSingle(font, t.title(), contentX - 44, false), 44, 4, color, false);
            gfx.method_51439(font, wrapSingle(font, t.subtitle(), contentX - 44, true), 44, 12, color, false);
        }
    }

    /** A small pixel padlock. */
    private static void drawLockGlyph(class_332 gfx, int x, int y, float a) {
        // 7 by 5 body with a 5-unit bar 3 rows above and two 1-unit legs joining them.
        int c = HudDrawing.withAlpha(a, 9080985);
        gfx.method_25294(x, y, x + 7, y + 5, c);            // body
        gfx.method_25294(x + 1, y - 3, x + 6, y - 2, c);    // shackle bar
        gfx.method_25294(x + 1, y - 2, x + 2, y, c);        // shackle legs
        gfx.method_25294(x + 5, y - 2, x + 6, y, c);
    }

    private static void drawSkillRow(class_332 gfx, class_327 font, Layout.Entry e, float uiTick, float partialTick) {
        // Locked placeholders are handed to drawLockedSkill; everything else is a real skill row.
        if (e.payload instanceof ClientSpellTarget t) {
            drawLockedSkill(gfx, font, e, t, partialTick);
            return;
        }
        Skill s = (Skill) e.payload;
        SkillSet st = MagicWheel.getSpellType(e.index);
        boolean owned = MagicWheel.ownedSpells[e.index];
        float hover = MagicWheel.getHoverProgress(e.key, partialTick);
        float a = e.alpha;

        // Only an owned item can have a current skill.
        boolean current = owned && ClientSpellHandler.getCurrentSpell(st) == s;

        HudDrawing.drawGlow(gfx, 0, 2, e.width, e.height, 1712688, 0.12f * a, 1, false);
        HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, HudDrawing.lerpColor(16514044, 16777215, hover), a, 1, true);
        // accent bar on the left edge: the current skill, or the hover
        int accent = st.slots;
        // The current skill's marker wins over the hover accent.
        if (current) HudDrawing.drawFrame(gfx, 0, 3, 3, e.height - 6, 16037439, a, 0, false);
        else if (hover > 0.01f) HudDrawing.drawFrame(gfx, 0, 3, 3, e.height - 6, accent, a * hover, 0, false);

        int cd = ClientSpellHandler.getCooldown(s);
        // A cooling skill of an owned item gets a dimmed face; unowned or cooling icons get a
        // translucent cover.
        int face = owned && cd > 0 ? 10132132 : 16777215;
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(6.0F, 3.0F, 0.0F);
        // The icon draws at half scale from (6,3), inside the 32 by 16 box outlined below.
        gfx.method_51448().method_22905(0.5f, 0.5f, 1f);
        SkillRenderer.drawIcon(gfx, st, s, 0, 0);
        gfx.method_51448().method_22909();
        if (!owned || face != 16777215)
            HudDrawing.drawFrame(gfx, 6, 3, 32, 16, owned ? 9079444 : 16514044, (owned ? 0.35f : 0.6f) * a, 0, false);

        if (a > 0.02f) {
            // right to left: key binding tag, then the cooldown timer
            String binding = SkillKeyBindings.getKeyLabel(s);
            // Right to left: the key tag first, then the cooldown, each taking space from textX so
            // the title stops before them.
            int bindingTextW = measureKeyLabel(font, binding);
            int textX = e.width - 5;
            if (bindingTextW > 0) {
                drawKeyLabel(gfx, font, binding, textX, 6, !SkillKeyBindings.findConflicts(s).isEmpty(), a);
                textX -= bindingTextW + 4;
            }
            if (owned && cd > 0) {
                // Ticks are rounded up to whole 20-tick seconds: 21 ticks show as 2s.
                class_5250 cdt = HudDrawing.captionOf(((cd + 19) / 20) + "s");
                textX -= font.method_27525(cdt);
                gfx.method_51439(font, cdt, textX, 8, HudDrawing.withAlpha(a, 9080985), false);
                textX -= 4;
                // A bar along the bottom edge fills with the part of the cooldown already elapsed.
                float f = 1f - ClientSpellHandler.getCooldownFraction(s);
                gfx.method_25294(6, e.height - 2, e.width - 6, e.height - 1, HudDrawing.withAlpha(0.12f * a, 3883080));
                gfx.method_25294(6, e.height - 2, 6 + Math.round((e.width - 12) * f), e.height - 1, HudDrawing.withAlpha(a, s.accentColor()));
            }
            // Title and subtitle start at x 44 and are cut with an ellipsis to end before textX.
            gfx.method_51439(font, wrapSingle(font, s.title(), textX - 44, false), 44, 4, HudDrawing.withAlpha(a, owned ? 3883080 : 11909826), false);
            gfx.method_51439(font, wrapSingle(font, s.subtitle(), textX - 44, true), 44, 12, HudDrawing.withAlpha(a, owned ? 9080985 : 11909826), false);
        }

        // flash on a row that was just triggered
        if (e.key.equals(MagicWheel.flashAction)) {
            // The triggered row flashes an outline that fades over 6 ticks.
            float time = 1f - clamp01((uiTick - MagicWheel.flashTick) / 6.0F);
            HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, 16037439, 0.55f * time * a, 1, false);
        }
    }

    /** One tuning slider: track, fill up to the value, default mark and knob. */
    private static void drawSlider(class_332 gfx, class_327 font, Layout.Entry e, float partialTick) {
        Skill s = (Skill) e.payload;
        int slider = sliderIndex(e.key);
        float hover = MagicWheel.getHoverProgress(e.key, partialTick);
        boolean held = e.key.equals(MagicWheel.selectedAction);
        float a = e.alpha;
        HudDrawing.drawGlow(gfx, 0, 1, e.width, e.height, 1712688, 0.08F * a, 0, false);
        HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, HudDrawing.lerpColor(16514044, 16777215, hover), a, 0, true);
        int knob = 44 + Math.round(68.0F * sliderFraction(s, slider));
        int mark = 44 + Math.round(68.0F * (slider == 0 ? s.curve().toFraction(s.curve().defaultValue())
                : slider == 2 ? MagicContext.POWER_CURVE.toFraction(MagicContext.POWER_CURVE.defaultValue()) : 1.0F));
        HudDrawing.drawFrame(gfx, 44, 4, 68, 3, 15659251, a, 3, true);
        // The filled part is skipped when it would be under 2 units wide.
        if (knob - 44 >= 2) {
            HudDrawing.drawFrame(gfx, 44, 4, knob - 44, 3, s.accentColor(), a, 3, false);
        }
        gfx.method_25294(mark, 1, mark + 1, 3, HudDrawing.withAlpha(0.7F * a, 9080985));
        HudDrawing.drawBar(gfx, knob - 4, 1, 9, 16514044, a, 4);
        // A held slider's knob switches to style 3 and a fixed colour instead of the hover blend.
        HudDrawing.drawBar(gfx, knob - 4, 1, 9, held ? 16037439 : HudDrawing.lerpColor(13225686, s.accentColor(), hover), a, held ? 3 : 1);
        if (a > 0.02F) {
            gfx.method_51439(font,
                    HudDrawing.textOf(class_2561.method_43471("gui.shooting_star_demo.void."
                    + (slider == 1 ? "damage" : slider == 2 ? "speed" : s.curve().isWhole() ? "power" : "radius"))), 6, 2,
                    HudDrawing.withAlpha(a, 9080985), false);
            // Infinite damage is drawn as two small bars instead of text.
            if (slider == 1 && ClientSpellCooldown.damageOf(s) == Float.POSITIVE_INFINITY) {
                HudDrawing.drawBar(gfx, e.width - 17, 3, 6, 3883080, a, 1);
                HudDrawing.drawBar(gfx, e.width - 12, 3, 6, 3883080, a, 1);
            } else {
                class_5250 value = HudDrawing.captionOf(slider == 0 ? formatValue(s.curve(), ClientSpellCooldown.powerOf(s))
                        : slider == 2 ? formatValue(MagicContext.POWER_CURVE, ClientSpellCooldown.speedOf(s))
                        : formatNumber(ClientSpellCooldown.damageOf(s)));
                gfx.method_51439(font, value, e.width - 6 - font.method_27525(value), 2, HudDrawing.withAlpha(a, 3883080),
                        false);
            }
        }
    }

    private static final int WARN_YELLOW = 15026253;

    /**
     * The warning title and the warning level text, wrapped to the card width minus 16; lines stop
     * once y passes 8 units from the bottom, so a 40-unit card shows at most three.
     */
    private static void drawWarnCard(class_332 gfx, class_327 font, Layout.Entry e) {
        Skill s = (Skill) e.payload;
        float a = e.alpha;
        HudDrawing.drawGlow(gfx, 0, 3, e.width, e.height, 1712688, 0.18f * a, 1, false);
        HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, 16774131, a, 1, true);
        HudDrawing.drawFrame(gfx, 0, 3, 3, e.height - 6, WARN_YELLOW, a, 0, false);
        if (a < 0.02f) return;
        drawWarnGlyph(gfx, 12, 4, a);
        gfx.method_51439(font, HudDrawing.textOf(class_2561.method_43471("gui.shooting_star_demo.void.warn_title")), 20, 5,
                HudDrawing.withAlpha(a, WARN_YELLOW), false);
        class_5250 body = HudDrawing.textOf(class_2561.method_43469("gui.shooting_star_demo.void.warn",
                formatValue(s.curve(), s.warnLevel())));
        int y = 16;
        for (class_5481 line : font.method_1728(body, e.width - 16)) {
            if (y > e.height - 8) break;
            gfx.method_51430(font, line, 8, y, HudDrawing.withAlpha(a, 9080985), false);
            y += 8;
        }
    }

    /** A pixel warning triangle with an exclamation mark. */
    private static void drawWarnGlyph(class_332 gfx, int x, int y, float a) {
        // Row r is (r + 1) / 2 units wide on each side of the centre, widening downward; the mark
        // is a 3-unit stem with a 1-unit dot below it.
        for (int row = 0; row < 9; row++) {
            int half = (row + 1) / 2;
            gfx.method_25294(x - half, y + row, x + 1 + half, y + row + 1, HudDrawing.withAlpha(a, 15026253));
        }
        gfx.method_25294(x, y + 3, x + 1, y + 6, HudDrawing.withAlpha(a, 16777215));
        gfx.method_25294(x, y + 7, x + 1, y + 8, HudDrawing.withAlpha(a, 16777215));
    }

    /** Formats a curve value; multiplier curves get a "×" suffix. */
    static String formatValue(PowerCurve curve, float v1) {
        // Curves that are not whole show a rounded integer with no suffix.
        if (!curve.isWhole()) return Integer.toString(Math.round(v1));
        String n;
        if (v1 < 1f) {
            // Below 1: two decimals with one trailing zero trimmed, so 0.50 shows "0.5×" and 0.25
            // stays; below 10: one decimal, 2.5 shows "2.5×"; at 10 and above an exact whole
            // number drops the decimals.
            n = String.format(java.util.Locale.ROOT, "%.2f", v1);
            if (n.endsWith("0")) n = n.substring(0, n.length() - 1);
        } else if (v1 < 10f) {
            n = String.format(java.util.Locale.ROOT, "%.1f", v1);
        } else {
            n = v1 == Math.round(v1) ? Integer.toString(Math.round(v1)) : String.format(java.util.Locale.ROOT, "%.1f", v1);
        }
        return n + "×";
    }

    /** Whole number, or the infinity sign. */
    static String formatNumber(float v1) {
        return v1 == Float.POSITIVE_INFINITY ? "\u221E" : Integer.toString(Math.round(v1)); // ∞
    }

    /** The hint line for a hovered slider. */
    private static class_2561 tuningLine(String key) {
        Skill s = MagicWheel.lookupSpell(key);
        // Without a skill or curve the hint is empty text.
        if (s == null || s.curve() == null) return class_2561.method_43473();
        class_5250 body;
        if (key.startsWith("speed:")) {
            body = class_2561.method_43469("gui.shooting_star_demo.tune.speed", formatValue(MagicContext.POWER_CURVE, ClientSpellCooldown.speedOf(s)));
        } else if (key.startsWith("power:")) {
            PowerCurve curve = s.curve();
            float v1 = ClientSpellCooldown.powerOf(s);
            // The power hint uses a translation key per skill id and gives both the formatted
            // value and value times the curve's multiplier, rounded with thousands grouping.
            body = class_2561.method_43469("gui.shooting_star_demo.tune." + s.id(), formatValue(curve, v1),
                    String.format(Locale.ROOT, "%,d", Math.round(v1 * curve.multiplier())));
        } else {
            float r = ClientSpellCooldown.damageOf(s);
            // Damage is halved for the second argument, shown whole or with one decimal: 7 gives
            // 3.5, 8 gives 4.
            float blocks = r / 2f;
            body = r == Float.POSITIVE_INFINITY ? class_2561.method_43471("gui.shooting_star_demo.tune.damage_infinite")
                    : class_2561.method_43469("gui.shooting_star_demo.tune.damage", formatNumber(r),
                    blocks == Math.round(blocks) ? Integer.toString(Math.round(blocks)) : String.format(Locale.ROOT, "%.1f", blocks));
        }
        // Skill title, tuning text and the how-to line are joined with " · ".
        return class_2561.method_43470(s.title() + " · ").method_10852(body)
                .method_27693(" · ").method_10852(class_2561.method_43471("gui.shooting_star_demo.tune.how"));
    }

    /** Pixel width of a key-label tag, zero for an unbound key. */
    private static int measureKeyLabel(class_327 font, String label) {
        // Seven units of padding around the caption width; zero tells the callers to skip the tag.
        return label.isEmpty() ? 0 : font.method_27525(HudDrawing.captionOf(label)) + 7;
    }

    /** A key-label tag ending at {@code right}; red when the key clashes. */
    private static void drawKeyLabel(class_332 gfx, class_327 font, String label, int right, int y, boolean conflict, float a) {
        int w = measureKeyLabel(font, label);
        // The tag ends at right; a clashing key swaps the fill and text colours.
        HudDrawing.drawFrame(gfx, right - w, y, w, 10, conflict ? 16507875 : 16514044, a, 0, true);
        gfx.method_51439(font, HudDrawing.captionOf(label), right - w + 4, y + 2, HudDrawing.withAlpha(a, conflict ? 14239816 : 9080985), false);
    }

    /** Cuts the text with an ellipsis until it fits. */
    private static class_2561 wrapSingle(class_327 font, String s, int maxWidth, boolean caption) {
        // Drops one character at a time, strips trailing space and appends an ellipsis until it
        // fits; at a single character the last attempt is returned even if it is still too wide.
        class_5250 text = caption ? HudDrawing.captionOf(s) : HudDrawing.textOf(s);
        if (font.method_27525(text) <= maxWidth) {
            return text;
        }
        String cut = s;
        while (cut.length() > 1) {
            cut = cut.substring(0, cut.length() - 1);
            text = caption ? HudDrawing.captionOf(cut.strip() + "\u2026") : HudDrawing.textOf(cut.strip() + "\u2026");
            if (font.method_27525(text) <= maxWidth) {
                return text;
            }
        }
        return text;
    }

    /**
     * A header band 22 units high with a line under it at y 23, then the body once its detail fade
     * has started.
     */
    private static void drawInfoCard(class_332 gfx, class_327 font, Layout.Entry e, float uiTick, float partialTick) {
        MagicWheel.ActiveCast c = (MagicWheel.ActiveCast) e.payload;
        float a = e.alpha;
        HudDrawing.drawGlow(gfx, 0, 6, e.width, e.height, 1712688, 0.22F * a, 2, true);
        HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, 16514044, a, 2, true);
        HudDrawing.drawFrame(gfx, 1, 1, e.width - 2, 22, 15659251, a, 2, false);
        gfx.method_25294(1, 23, e.width - 1, 24, HudDrawing.withAlpha(a, 13225686));
        if (e.length > 0.01F) {
            drawInfoBody(gfx, font, c, e.width, a, e.length, partialTick);
        }
    }

    /**
     * Falls back to plain upper case when the styled subtitle is wider than 180; the caller
     * reserves the 12-unit line whether or not it draws.
     */
    private static void drawCenteredSubtitle(class_332 gfx, class_327 font, String s, int width, int y, float a, boolean draw) {
        class_5250 text = HudDrawing.captionOf(HudDrawing.titleOf(s));
        if (font.method_27525(text) > 180) {
            text = HudDrawing.captionOf(s.toUpperCase(Locale.ROOT));
        }
        if (draw) {
            gfx.method_51439(font, text, (width - font.method_27525(text)) / 2, y, HudDrawing.withAlpha(a, 9080985), false);
        }
    }

    /** Draws the info card body when {@code gfx} is non-null; always returns the card height. */
    private static int drawInfoBody(class_332 gfx, class_327 font, MagicWheel.ActiveCast c, int width, float alpha, float detail, float partialTick) {
        float a = alpha * detail;
        boolean draw = gfx != null && a > 0.02F;
        Skill skill = c.skill;
        int slot = c.slot;
        SkillSet st = MagicWheel.getSpellType(slot);
        boolean owned = MagicWheel.ownedSpells[slot];
        String name = skill != null ? skill.title() : MagicWheel.spellStacks.get(slot).method_7964().getString();
        class_2561 title = HudDrawing.textOf(HudDrawing.titleOf(name));
        // A styled title too wide for the card falls back to upper case, cut with an ellipsis.
        if (font.method_27525(title) > width - 16) {
            title = wrapSingle(font, name.toUpperCase(Locale.ROOT), width - 16, false);
        }
        if (draw) {
            gfx.method_51439(font, title, (width - font.method_27525(title)) / 2, 8, HudDrawing.withAlpha(a, 3883080), false);
        }
        int y = 30;
        if (skill instanceof ClientSpellTarget target) {
            if (gfx != null) {
                // The 128 by 64 preview box starts at x 36 so it is centred in the 200-wide card;
                // the outline is one unit larger all round.
                HudDrawing.drawGlow(gfx, 36, y + 2, 128, 64, 1712688, 0.16F * alpha, 0, false);
                if (detail > 0.5F) {
                    gfx.method_51448().method_22903();
                    gfx.method_51448().method_46416(36.0F, y, 0.0F);
                    gfx.method_51448().method_22905(2.0F, 2.0F, 1.0F);
                    SkillRenderer.drawIcon(gfx, st, target, 0, 0, 64, 32, alpha);
                    gfx.method_51448().method_22909();
                }
                gfx.method_49601(35, y - 1, 130, 66, HudDrawing.withAlpha(alpha, 13225686));
            }
            // 71 is the 64-unit box plus a 7-unit gap.
            y += 71;
            drawCenteredSubtitle(gfx, font, target.subtitle(), width, y, a, draw);
            y += 12;
            class_5250 locked = HudDrawing.textOf(class_2561.method_43471("gui.shooting_star_demo.void.locked"));
            if (draw) {
                gfx.method_51439(font, locked, (width - font.method_27525(locked)) / 2, y, HudDrawing.withAlpha(a, 9080985),
                        false);
            }
            y += 12;
            class_5250 handle = class_2561.method_43470(ShootingStarDemo.DEMO_HANDLE)
                    .method_27694(style -> style.method_36139(ACCENT_SOFT));
            for (class_5481 line : font.method_1728(HudDrawing.bodyOf(class_2561.method_43469("gui.shooting_star_demo.void.unlocks_at",
                    target.unlockText(), handle)), 180)) {
                if (draw) {
                    gfx.method_51430(font, line, (width - font.method_30880(line)) / 2, y, HudDrawing.withAlpha(a, 3883080),
                            false);
                }
                y += 10;
            }
        } else if (skill != null) {
            if (gfx != null) {
                HudDrawing.drawGlow(gfx, 36, y + 2, 128, 64, 1712688, 0.16F * alpha, 0, false);
                if (detail > 0.5F) {
                    gfx.method_51448().method_22903();
                    gfx.method_51448().method_46416(36.0F, y, 0.0F);
                    gfx.method_51448().method_22905(2.0F, 2.0F, 1.0F);
                    SkillRenderer.drawIcon(gfx, st, skill, 0, 0);
                    SkillRenderer.drawCaption(gfx, font, skill, 0, 0);
                    gfx.method_51448().method_22909();
                }
                gfx.method_49601(35, y - 1, 130, 66, HudDrawing.withAlpha(alpha, skill.accentColor()));
            }
            y += 71;
            drawCenteredSubtitle(gfx, font, skill.subtitle(), width, y, a, draw);
            y += 12;
            for (class_5481 line : font.method_1728(HudDrawing.bodyOf(st.describe(skill)), 180)) {
                if (draw) {
                    gfx.method_51430(font, line, 10, y, HudDrawing.withAlpha(a, 3883080), false);
                }
                y += 10;
            }
            y += 4;
            if (gfx != null) {
                HudDrawing.drawDivider(gfx, 10, y, 180, 13225686, 1.0F, a);
            }
            y += 6;
            int cd = ClientSpellHandler.getCooldown(skill);
            if (draw) {
                // Left: the full recharge time rounded up to seconds; right: the time still left,
                // or the ready text.
                gfx.method_51439(font,
                        HudDrawing.textOf(class_2561.method_43469("gui.shooting_star_demo.skill.recharge",
                        (ClientSpellHandler.getCooldownTicks(skill) + 19) / 20)),
                        10, y, HudDrawing.withAlpha(a, 9080985), false);
                class_5250 status = HudDrawing.textOf(cd > 0
                        ? class_2561.method_43469("gui.shooting_star_demo.skill.recharging", (cd + 19) / 20)
                        : class_2561.method_43471("gui.shooting_star_demo.skill.ready"));
                gfx.method_51439(font, status, 190 - font.method_27525(status), y,
                        HudDrawing.withAlpha(a, cd > 0 ? 3883080 : 3055195), false);
            }
            y += 9;
            // A thin progress line over the 180-unit text width shows the elapsed part of the
            // cooldown.
            if (gfx != null && cd > 0) {
                int round = Math.round(180.0F * (1.0F - ClientSpellHandler.getCooldownFraction(skill)));
                gfx.method_25294(10, y, 190, y + 1, HudDrawing.withAlpha(0.12F * a, 3883080));
                gfx.method_25294(10, y, 10 + round, y + 1, HudDrawing.withAlpha(a, skill.accentColor()));
            }
            y += 4;
            if (MagicWheel.pendingBinding == skill) {
                // While this skill waits for a key, its prompt blinks every 4 ticks between full
                // and 0.55 alpha.
                boolean blink = MagicWheel.ticks / 4 % 2 == 0;
                for (class_5481 line : font.method_1728(HudDrawing.textOf(class_2561.method_43469("gui.shooting_star_demo.menu.binding",
                        skill.title())), 180)) {
                    if (draw) {
                        gfx.method_51430(font, line, 10, y, HudDrawing.withAlpha(a * (blink ? 1.0F : 0.55F), 13208082),
                                false);
                    }
                    y += 9;
                }
            } else {
                class_304 key = SkillKeyBindings.keyMappingFor(skill);
                class_5250 keyText = HudDrawing.textOf(key.method_1415()
                        ? class_2561.method_43471("gui.shooting_star_demo.void.no_key")
                        : class_2561.method_43469("gui.shooting_star_demo.skill.key", SkillKeyBindings.getKeyLabel(key)));
                if (draw) {
                    gfx.method_51439(font, keyText, 10, y, HudDrawing.withAlpha(a, 9080985), false);
                }
                y += 9;
                List<class_304> clashes = SkillKeyBindings.findConflicts(skill);
                // Only the first clashing mapping is named.
                if (!clashes.isEmpty()) {
                    String clash = class_2561.method_43469("gui.shooting_star_demo.skill.clash",
                            class_2561.method_43471(clashes.get(0).method_1431())).getString();
                    if (draw) {
                        gfx.method_51439(font, wrapSingle(font, clash, 180, true), 10, y, HudDrawing.withAlpha(a, 14239816), false);
                    }
                    y += 9;
                }
            }
            if (!owned) {
                if (draw) {
                    gfx.method_51439(font,
                            HudDrawing.textOf(class_2561.method_43471("gui.shooting_star_demo.void.not_carried_hint")), 10, y,
                            HudDrawing.withAlpha(a, 9080985), false);
                }
                y += 9;
            }
        } else {
            if (gfx != null) {
                // The 48-unit item box is centred; the icon is drawn at double scale 8 units below
                // its top.
                HudDrawing.drawGlow(gfx, (width - 48) / 2, y + 2, 48, 48, 1712688, 0.12F * alpha, 3, false);
                HudDrawing.drawBar(gfx, (width - 48) / 2, y, 48, 16514044, alpha, 4);
                HudDrawing.drawBar(gfx, (width - 48) / 2, y, 48, st.slots, alpha, 1);
                if (detail > 0.5F) {
                    gfx.method_51448().method_22903();
                    gfx.method_51448().method_46416((width - 32) / 2.0F, y + 8.0F, 0.0F);
                    gfx.method_51448().method_22905(2.0F, 2.0F, 1.0F);
                    gfx.method_51427(MagicWheel.spellStacks.get(slot), 0, 0);
                    gfx.method_51448().method_22909();
                }
            }
            y += 56;
            for (class_5481 line : font.method_1728(HudDrawing.bodyOf(class_2561.method_43471(MagicWheel.spellItems.get(slot)
                    .method_7876() + ".lore")), 180)) {
                if (draw) {
                    gfx.method_51430(font, line, (width - font.method_30880(line)) / 2, y, HudDrawing.withAlpha(a, 3883080),
                            false);
                }
                y += 10;
            }
            y += 4;
            if (gfx != null) {
                HudDrawing.drawDivider(gfx, 10, y, 180, 13225686, 1.0F, a);
            }
            y += 6;
            int size = st.skills.size();
            class_5250 status = HudDrawing.textOf(class_2561.method_43471(owned ? "gui.shooting_star_demo.void.carried"
                    : "gui.shooting_star_demo.void.not_carried").method_27693(" \u00b7 ")
                    .method_10852(size == 1 ? class_2561.method_43471("gui.shooting_star_demo.void.skills_one")
                    : class_2561.method_43469("gui.shooting_star_demo.void.skills", size)));
            if (draw) {
                gfx.method_51439(font, status, (width - font.method_27525(status)) / 2, y,
                        HudDrawing.withAlpha(a, owned ? 3055195 : 9080985), false);
            }
            y += 9;
            if (!owned) {
                class_5250 hint = HudDrawing.textOf(class_2561.method_43471("gui.shooting_star_demo.void.not_carried_hint"));
                if (draw) {
                    gfx.method_51439(font, hint, (width - font.method_27525(hint)) / 2, y, HudDrawing.withAlpha(a, 9080985),
                            false);
                }
                y += 9;
            }
        }
        // Bottom padding before the button row.
        y += 10;
        return y + 16 + 10;
    }

    /** One of the info card's action buttons. */
    private static void drawInfoText(class_332 gfx, class_327 font, Layout.Entry e, float partialTick) {
        MagicWheel.ActiveCast c = (MagicWheel.ActiveCast) e.payload;
        // ":closing" is 8 characters; stripping it lets closing buttons pick the same label as
        // open ones.
        String action = e.key.endsWith(":closing") ? e.key.substring(0, e.key.length() - 8) : e.key;
        float hover = MagicWheel.getHoverProgress(e.key, partialTick);
        Skill skill = c.skill;
        class_5250 label;
        int style; // 0 = plain, 1 = disabled, 2 = accent
        if (action.equals("info:setkey")) {
            label = class_2561.method_43471("gui.shooting_star_demo.void.set_key");
            // Set Key is accented while this skill waits for a key.
            style = MagicWheel.pendingBinding != null && MagicWheel.pendingBinding == skill ? 2 : 0;
        } else if (action.equals("info:select")) {
            SkillSet st = MagicWheel.getSpellType(c.slot);
            boolean owned = MagicWheel.ownedSpells[c.slot];
            boolean selected = owned && ClientSpellHandler.getCurrentSpell(st) == skill;
            label = class_2561.method_43471(selected ? "gui.shooting_star_demo.void.selected"
                    : "gui.shooting_star_demo.void.select");
            // Unowned items disable Select; the already current skill gets the plain style and any
            // other skill the accent.
            style = !owned ? 1 : selected ? 0 : 2;
        } else {
            label = class_2561.method_43471("gui.shooting_star_demo.void.close");
            style = 0;
        }
        float a = e.alpha;
        int fill = style == 2 ? HudDrawing.lerpColor(16037439, 16765562, hover) : style == 1 ? 15659251 : HudDrawing.lerpColor(16514044, 16774364, hover);
        HudDrawing.drawGlow(gfx, 0, 1 + Math.round(2.0F * hover), e.width, e.height, 1712688, (0.1F + 0.12F * hover) * a, 3, false);
        HudDrawing.drawFrame(gfx, 0, 0, e.width, e.height, fill, a, 3, true);
        class_5250 text = HudDrawing.textOf(label);
        if (a > 0.02F) {
            gfx.method_51439(font, text, (e.width - font.method_27525(text)) / 2, 5,
                    HudDrawing.withAlpha(a, style == 1 ? 11909826 : 3883080), false);
        }
    }

    /** The centre pointer, tinted by what it hovers. */
    private static void drawPointer(class_332 gfx, int width, int height, float uiTick, float partialTick) {
        float show;
        switch (MagicWheel.phase) {
            case WARP_IN:
                show = clamp01((uiTick - MagicWheel.phaseStartTick - 4.0F) / 4.0F);
                break;
            case OPEN:
                show = 1.0F;
                break;
            default:
                show = 0.0F;
                break;
        }
        if (show <= 0.0F) {
            return;
        }
        String hovered = MagicWheel.hoveredAction;
        float hover = hovered == null ? 0.0F : MagicWheel.getHoverProgress(hovered, partialTick);
        int color = 16037439;
        // The tint comes from the hovered item's set, the selected set for skill rows, or the
        // skill's accent for adjustable entries; the default colour stays otherwise.
        if (hovered != null && hovered.startsWith("item:")) {
            int index = MagicWheel.indexOfItem(hovered.substring(5));
            color = index >= 0 ? MagicWheel.getSpellType(index).slots : color;
        } else if (hovered != null && hovered.startsWith("skill:") && MagicWheel.selectedIndex >= 0) {
            color = MagicWheel.getSpellType(MagicWheel.selectedIndex).slots;
        } else if (MagicWheel.isAdjustable(hovered) && MagicWheel.lookupSpell(hovered) != null) {
            color = MagicWheel.lookupSpell(hovered).accentColor();
        }
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(width * 0.5F, height * 0.5F, 0.0F);
        HudDrawing.drawCrosshair(gfx, 0, 0, HudDrawing.lerpColor(3883080, color, hover), hover, show);
        // For 5 ticks after an entry is pointed at, a square grows from 10 to 28 units and fades
        // out.
        float pulse = (uiTick - MagicWheel.pointedTick) / 5.0F;
        if (pulse >= 0.0F && pulse < 1.0F) {
            int size = Math.round(10.0F + 18.0F * easeOutCubic(pulse));
            HudDrawing.drawBar(gfx, -size / 2, -size / 2, size, color, (1.0F - pulse) * show, 1);
        }
        gfx.method_51448().method_22909();
    }

    /** The hint line at the bottom of the screen. */
    private static void drawHint(class_332 gfx, class_327 font, int width, int height, float uiTick) {
        if (!MagicWheel.isOpen()) return;
        // Order of precedence: a pending key binding, an adjustable slider, the cutscene switch, a
        // locked skill row, then the default hint.
        boolean adjustable = MagicWheel.activeCast == null && MagicWheel.hoveredAction != null && MagicWheel.hoveredAction.startsWith("skill:");
        // The text after "skill:" (6 characters) is looked up as a locked placeholder; any other
        // hover gives null.
        ClientSpellTarget lockedHover = adjustable ? ClientSpellTarget.fromKey(MagicWheel.hoveredAction.substring(6)) : null;
        class_2561 t1;
        float alpha; int color = 9080985;
        if (MagicWheel.pendingBinding != null) {
            t1 = class_2561.method_43469("gui.shooting_star_demo.menu.binding", MagicWheel.pendingBinding.title()); alpha = 1f; color = 13208082;
        } else if (MagicWheel.isAdjustable(MagicWheel.hoveredAction) && MagicWheel.activeCast == null) {
            t1 = tuningLine(MagicWheel.hoveredAction); alpha = 1f; color = 3883080;
        } else if ("switch:cutscenes".equals(MagicWheel.hoveredAction) && MagicWheel.activeCast == null) {
            t1 = class_2561.method_43469("gui.shooting_star_demo.void.cutscenes_hint",
                    class_2561.method_43471(CutsceneManager.getCutscenesEnabled()
                            ? "gui.shooting_star_demo.void.on" : "gui.shooting_star_demo.void.off"),
                    SkillKeyBindings.getKeyLabel(SkillKeyBindings.cutscenesKey));
            alpha = 1f; color = 3883080;
        } else if (lockedHover != null) {
            t1 = class_2561.method_43469("gui.shooting_star_demo.void.locked_hint", lockedHover.title());
            alpha = 1f; color = 3883080;
        } else {
            t1 = class_2561.method_43469("gui.shooting_star_demo.void.hint", SkillKeyBindings.getKeyLabel(SkillKeyBindings.skillMenuKey));
            // The default hint fades in over 6 ticks from tick 14 and out over 20 ticks from tick
            // 120.
            alpha = clamp01((uiTick - 14.0F) / 6f) * (1f - clamp01((uiTick - 120.0F) / 20f));
        }
        if (alpha <= 0.02f) return;
        // The caption is scaled by a window factor read from class_310 before it is centred 16
        // units above the bottom edge.
        class_5250 text = HudDrawing.scaledCaption(t1, (float) class_310.method_1551().method_22683().method_4495());
        gfx.method_51439(font, text, (width - font.method_27525(text)) / 2, height - 16, HudDrawing.withAlpha(alpha, color), false);
    }

    static float clamp01(float x) { return class_3532.method_15363(x, 0f, 1f); }

    /** Cubic ease-out: 1 - (1-t)^3. */
    static float easeOutCubic(float t) { float o = 1f - t; return 1f - o * o * o; }

    /** Cubic ease-in: t^3. */
    static float easeInCubic(float t) { return t * t * t; }

    /** Cubic ease-in-out. */
    static float easeInOutCubic(float t) {
        // Symmetric halves joined at t 0.5: t 0.25 gives 0.0625 and t 0.75 gives 0.9375.
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2.0F * t + 2.0F, 3.0) / 2.0F;
    }

    /** easeOutBack: overshoots slightly, then settles to 1. */
    static float easeOutBack(float t) {
        // Starts at 0 for t 0, rises past 1 (about 1.10 at t 0.6) and settles to exactly 1 at t 1.
        float c = 1.70158f;
        float c3 = c + 1f;
        float u = t - 1f;
        return 1f + c3 * u * u * u + c * u * u;
    }
}
