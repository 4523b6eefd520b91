/*
 * Lays out and draws the spell menu as flat panels placed around the camera: title, divider, item
 * column, the selected item's detail panel, a scrolling strip of skill cards with tuning sliders,
 * a cutscene switch, a credit line and info cards, plus the warp and shatter transitions.
 * buildEntries is the single layout pass that turns WarpController state into Projector.Panel
 * objects and projects them. render draws those panels far to near, dispatching on each kind tag.
 * Hit tests, slider values and anchor positions rebuild the same layout. Every rebuild also
 * rewrites the scroll window and WarpController's zoom fields.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.ValueRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Static-only holder; the static fields below carry the last built layout, the shard set and the
 * scroll window from one call to the next.
 */
final class MagicMenuRenderer {

    /**
     * Panel kind tags stored in Projector.Panel.kind; render's switch maps each to one draw
     * method, and topHoverName treats KIND_INFO and KIND_INFO_BUTTON specially while an info card
     * is open.
     */
    static final int KIND_GLYPH = 0;
    static final int KIND_ITEM = 1;
    static final int KIND_LABEL = 2;
    static final int KIND_PANEL = 3;
    static final int KIND_NOTCH = 4;
    static final int KIND_SKILL = 5;
    static final int KIND_INFO = 6;
    static final int KIND_INFO_BUTTON = 7;
    static final int KIND_RULE = 8;
    static final int KIND_CREDIT = 9;
    static final int KIND_SLIDER = 10;
    static final int KIND_SWITCH = 11;
    static final int KIND_SCROLL = 12;
    static final int KIND_WARN = 13;

    /**
     * Accent used by the over-power warning card, both for its side stripe and for its title and
     * alert icon.
     */
    private static final int WARN_COLOR = 0xE5484D;

    /**
     * Height given to every title glyph panel; each glyph's width is its own advance plus 2.
     */
    private static final int TITLE_HEIGHT = 30;
    /**
     * Serves two roles: the horizontal padding added to a hover label's text width, and the height
     * of label and credit panels.
     */
    private static final int LABEL_GAP = 14;
    /**
     * Item column geometry: items sit at x ITEM_X, each one ITEM_STEP below the previous, in
     * ITEM_SIZE-square panels.
     */
    private static final int CARD_OFFSET = 22;
    private static final int ITEM_X = -17;
    private static final int ITEM_STEP = 26;
    private static final int ITEM_SIZE = 26;
    /**
     * Centre line of the item column; listBottom spreads the items evenly above and below it.
     */
    private static final int LIST_TOP = -21;
    /**
     * Colour applied to the handle text inside the credit notice and the locked-skill unlock
     * message.
     */
    private static final int HANDLE_COLOR = 0xFF3348;
    private static final int PANEL_PAD = 4;
    /**
     * Size of one skill card; the card pitch in cardPitch and the 22 in SkillStrip's end offsets
     * assume this height.
     */
    private static final int SKILL_CARD_WIDTH = 156;
    private static final int SKILL_CARD_HEIGHT = 22;
    private static final int FADE_START = 26;
    private static final int TINT_COLOR = 64;
    private static final int SLIDE_DELAY = 167;
    private static final int TOOLTIP_PAD = 4;
    private static final int TOOLTIP_GAP = 16;
    private static final int TOOLTIP_ROW = 12;
    /**
     * Slider bars are SLIDER_WIDTH by SLIDER_GAP, placed SLIDER_OFFSETS below their card's top;
     * SLIDER_KEYS supplies the action prefix for each, in power, damage, speed order, matching
     * tuneKind's 0, 1, 2.
     */
    private static final int SLIDER_WIDTH = 148;
    private static final int SLIDER_GAP = 11;
    private static final int[] SLIDER_OFFSETS = {18, 30, 42};
    private static final String[] SLIDER_KEYS = {"power:", "damage:", "speed:"};
    private static final int PANEL_SLIDE = 37;
    private static final int CUTSCENE_FADE = 40;
    private static final float SCROLL_SCALE = 12f;
    private static final int TRACK_X = 44;
    private static final int TRACK_WIDTH = 68;
    private static final int SCROLL_WIDTH = -99;
    private static final int CARD_WIDTH = 120;
    private static final int SKILL_CARD_PAD = 16;
    private static final int TAG_HEIGHT = 6;
    private static final int TAG_X = 200;
    /**
     * Passed as the third argument to Projector.pointOnSphere for the info card's resting
     * position, where every other panel uses 1.88.
     */
    private static final float INFO_SCALE = 1.62f;
    private static final float INFO_WIDTH = 0.10f;
    /**
     * Peak amplitude of pulse: the retreat offset briefly shrinks by up to this much after an
     * action is selected.
     */
    private static final float INFO_ALPHA = 0.04f;
    private static final float INFO_OFFSET = 0.05f;
    /**
     * Multiplied by openingFactor to give the recede amount that every menu panel subtracts while
     * an info card is open.
     */
    private static final float INFO_DELAY = 0.10f;
    private static final int WARN_RADIUS = 58;
    private static final int WARN_HEIGHT = 16;
    private static final int CARD_TEXT_Y = TAG_X - 96;
    /**
     * Wrap width for info-card body text and the threshold above which drawCardTitle drops letter
     * spacing.
     */
    private static final int INFO_TEXT_WIDTH = 180;
    /**
     * The shatter grid is SHARD_COLS by SHARD_ROWS cells, each cut into two triangles, so 9 by 6
     * gives 108 shards.
     */
    private static final int SHARD_COLS = 9;
    private static final int SHARD_ROWS = 6;
    /**
     * Panels from the most recent render call; findEntry searches this list, so it reflects the
     * last drawn frame, not a fresh layout.
     */
    private static List<Projector.Panel> entries = List.of();
    /**
     * Built lazily on the first SHATTER frame from the screen size at that moment and kept until
     * reset.
     */
    private static Shard[] shards;

    /**
     * Vertical window that skill strips may occupy, rewritten by frameScroll on every layout pass;
     * scrollExtent is their difference.
     */
    private static float scrollTop;
    private static float scrollBottom;
    /**
     * While NaN the scroll window is not capped; once set, frameScroll shrinks any larger window
     * symmetrically to this height.
     */
    static float previousRange = Float.NaN;

    private MagicMenuRenderer() {
    }

    /**
     * Drops the cached panels and shards so the next shatter rebuilds its pieces for the
     * then-current screen size.
     */
    static void reset() {
        entries = List.of();
        shards = null;
    }

    /**
     * Per-frame entry point: layout first, then interaction updates that depend on the fresh
     * layout, then the backdrop, the panels far to near, and finally the centre icon and hint text
     * on top.
     */
    static void render(class_332 graphics, float partialTick) {
        int width = graphics.method_51421();
        int height = graphics.method_51443();
        // Whole ticks plus the partial tick give a continuous clock; every fade in the layout is
        // measured against it.
        float elapsedTicks = WarpController.tick + partialTick;
        // Font size is derived from a window value scaled by half the ratio tan(0.17°)/tan(35°),
        // and must be set before any text is measured in buildEntries.
        HudRenderer.setFontSize(class_310.method_1551().method_22683().method_4506() * 0.5F
                * (float) (Math.tan(Math.toRadians(0.17F)) / Math.tan(Math.toRadians(35.0))));
        float[] camera = WarpController.getAimAngles(partialTick);
        Projector projector = new Projector(camera[0], camera[1], width, height);
        List<Projector.Panel> list = buildEntries(projector, elapsedTicks, partialTick);
        // Cached so findEntry and other callers see exactly the panels drawn this frame.
        entries = list;

        // Interaction only runs while the menu is open; during transitions the hover state is left
        // as it was.
        if (WarpController.isOpen()) {
            if (WarpController.activeAction != null) {
                // While a slider is being dragged, the fraction under the screen centre feeds
                // updateFill; normalizedValue halves the full size, so it samples the centre
                // point.
                WarpController.updateFill(normalizedValue(list, WarpController.activeAction, width, height));
            }
            // A dragged action keeps the hover even if the crosshair leaves its panel; otherwise
            // the nearest hittable panel under the centre wins.
            WarpController.hoveredAction = WarpController.activeAction != null
                    ? WarpController.activeAction
                    : topHoverName(list, width, height);
        }
        // The backdrop is drawn before any panel so panels always sit on top of the white fill or
        // the shatter pieces.
        renderTransition(graphics, width, height, elapsedTicks, partialTick);
        graphics.method_71048();
        class_327 font = class_310.method_1551().field_1772;
        // Sorted on a copy so the cached entries list keeps its layout order; farthest first means
        // nearer panels paint over farther ones.
        List<Projector.Panel> ordered = new ArrayList<>(list);
        ordered.sort(Comparator.comparingDouble((Projector.Panel p) -> p.distance).reversed());
        for (Projector.Panel panel : ordered) {
            // Panels without a transform or with alpha at or below 0.004 cost nothing and are
            // skipped; the transform is set only by projectPanel.
            if (panel.transform == null || panel.alpha <= 0.004f) {
                continue;
            }
            // Each panel draws in its own local pixel space: the pushed matrix multiplied by its
            // projection transform, popped afterwards so panels do not compound.
            graphics.method_51448().pushMatrix();
            graphics.method_51448().mul(panel.transform);
            switch (panel.kind) {
                case KIND_GLYPH -> renderTitleGlyph(graphics, font, panel);
                case KIND_ITEM -> renderItem(graphics, panel, elapsedTicks, partialTick);
                case KIND_LABEL -> renderLabel(graphics, font, panel);
                case KIND_PANEL -> renderPanel(graphics, font, panel);
                case KIND_NOTCH -> renderCursor(graphics, panel);
                case KIND_SKILL -> renderSkillCard(graphics, font, panel, elapsedTicks, partialTick);
                case KIND_INFO -> renderInfoCard(graphics, font, panel, elapsedTicks, partialTick);
                case KIND_INFO_BUTTON -> renderInfoButton(graphics, font, panel, partialTick);
                case KIND_RULE -> renderRule(graphics, panel, elapsedTicks);
                case KIND_CREDIT -> renderNotice(graphics, font, panel);
                case KIND_SLIDER -> renderTuneCard(graphics, font, panel, partialTick);
                case KIND_SWITCH -> renderCutsceneSwitch(graphics, font, panel, partialTick);
                case KIND_SCROLL -> renderScrollBar(graphics, panel);
                case KIND_WARN -> renderWarning(graphics, font, panel);
                default -> {
                }
            }
            graphics.method_51448().popMatrix();
        }
        graphics.method_71048();
        renderHintIcon(graphics, width, height, elapsedTicks, partialTick);
        renderHint(graphics, font, width, height, elapsedTicks);
    }

    /**
     * Rebuilds the layout for the given partial tick instead of using the cached entries, so it
     * can answer between frames; it still rewrites the scroll and zoom state as a side effect.
     */
    static String hoveredNameAt(int width, int height, float partialTick) {
        float[] camera = WarpController.getAimAngles(partialTick);
        Projector projector = new Projector(camera[0], camera[1], width, height);
        return topHoverName(buildEntries(projector, WarpController.tick + partialTick, partialTick), width, height);
    }

    /**
     * Linear search by name over the last frame's panels; returns the first match, or null when no
     * panel has that name.
     */
    static Projector.Panel findEntry(String name) {
        for (Projector.Panel entry : entries) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Same fresh rebuild as hoveredNameAt, returning the slider fraction at the screen centre, or
     * NaN when the named panel is absent or cannot be mapped.
     */
    static float valueAt(String name, int width, int height, float partialTick) {
        float[] camera = WarpController.getAimAngles(partialTick);
        Projector projector = new Projector(camera[0], camera[1], width, height);
        return normalizedValue(buildEntries(projector, WarpController.tick + partialTick, partialTick), name, width, height);
    }

    /**
     * Maps the point (x/2, y/2) into the named panel's local space and converts its x into track
     * units: local 44 gives 0, 112 gives 1, 78 gives 0.5; values outside the track fall outside
     * 0..1 and are not clamped here.
     */
    private static float normalizedValue(List<Projector.Panel> list, String name, float x, float y) {
        for (Projector.Panel entry : list) {
            if (entry.name.equals(name)) {
                Vector2f local = entry.toLocal(x * 0.5f, y * 0.5f);
                if (local == null) {
                    return Float.NaN;
                }
                // The 44 and 68 here must match the track drawn in renderTuneCard and the knob
                // placed by knobPosition, or dragging would drift from the drawn knob.
                return (local.x - 44f) / 68f;
            }
        }
        return Float.NaN;
    }

    /**
     * Current setting of the named slider as a 0..1 fraction; a missing skill or one without a
     * power range gives 0.
     */
    static float tuneFraction(String name) {
        Skill skill = WarpController.findMagicByAction(name);
        return skill == null || skill.getPowerRange() == null ? 0f : fractionOf(skill, tuneKind(name));
    }

    // 0 = power, 1 = damage, 2 = speed
    private static int tuneKind(String name) {
        // Anything without "power:" or "speed:" falls to damage, which also covers
        // "slider.prev:damage:..." names because contains matches anywhere.
        return name.contains("power:") ? 0 : name.contains("speed:") ? 2 : 1;
    }

    /**
     * Power uses the skill's own range, speed the shared default range, and damage its level index
     * spread evenly: with five levels, index 2 gives 2/4 = 0.5.
     */
    private static float fractionOf(Skill skill, int kind) {
        return switch (kind) {
            case 0 -> skill.getPowerRange().toFraction(SkillSettings.getPower(skill));
            case 2 -> PowerLevel.DEFAULT_RANGE.toFraction(SkillSettings.getSpeed(skill));
            default -> (float) PowerLevel.levelIndexOf(SkillSettings.getDamage(skill))
                    / (PowerLevel.LEVELS.length - 1);
        };
    }

    /**
     * World point of a slider knob at the given fraction, from a layout built one tick ahead with
     * a camera looking straight ahead, so it does not depend on current aim.
     */
    static Vector3f knobPosition(String name, float fraction) {
        // buildEntries also updates scroll and zoom state here, just as in render.
        for (Projector.Panel entry : buildEntries(screenBounds(), WarpController.tick + 1f, 1f)) {
            if (entry.name.equals(name)) {
                // Local x 44 + fraction·68 mirrors the track in renderTuneCard; the knob sits at
                // the bar's vertical middle.
                return entry.pointAt(44f + fraction * 68f, entry.height * 0.5f);
            }
        }
        return null;
    }

    /**
     * Projector with zero aim angles and the window's scaled size, used where positions must not
     * depend on where the camera points.
     */
    private static Projector screenBounds() {
        class_310 minecraft = class_310.method_1551();
        return new Projector(0f, 0f,
                minecraft.method_22683().method_4486(), minecraft.method_22683().method_4502());
    }

    /**
     * Copy of the named panel's world position from the same straight-ahead layout, so callers can
     * change it without touching the panel; null when no such panel exists.
     */
    static Vector3f anchorPosition(String name) {
        for (Projector.Panel entry : buildEntries(screenBounds(), WarpController.tick + 1f, 1f)) {
            if (entry.name.equals(name)) {
                return new Vector3f(entry.position);
            }
        }
        return null;
    }

    /**
     * Builds every panel for one moment in time. Steps run in order: transition factors, scroll
     * window, zoom, extent, then title, rule, items, previous and selected rows, credit and info
     * cards, and finally projection of all panels. Later steps read values from earlier ones.
     */
    private static List<Projector.Panel> buildEntries(Projector projector, float elapsedTicks, float partialTick) {
        class_327 font = class_310.method_1551().field_1772;
        List<Projector.Panel> list = new ArrayList<>();

        WarpController.WarpState state = WarpController.state;
        float elapsed = elapsedTicks - WarpController.stateStartTick;
        // Exit factors: WARP_OUT ramps out from 0 to 1 over 4 ticks and SHATTER ramps gone over 2
        // ticks; both stay 0 in other states. shatter and startle are their complements and
        // multiply most alphas.
        float out = state == WarpController.WarpState.WARP_OUT ? clamp01(elapsed / 4f) : 0f;
        float gone = state == WarpController.WarpState.SHATTER ? clamp01(elapsed / 2f) : 0f;
        float shatter = 1f - gone;
        float startle = 1f - out;
        // While an info card opens, the rest of the menu dims to 55% at most and recedes by up to
        // INFO_DELAY.
        float close = openingFactor(elapsedTicks);
        float dim = 1f - 0.45f * close;
        float recede = INFO_DELAY * close;
        float zWorld = 1.88f;

        // frameScroll must run before lerpBlend and any SkillStrip, since both read scrollTop and
        // scrollBottom through scrollExtent.
        frameScroll(projector);
        // lerpBlend also clamps the zoom fields to the selected strip's reach and may snap them,
        // then returns the interpolated scroll used for this frame.
        float scroll = lerpBlend(partialTick);
        // No selection means no strip; panelExtent only reads the strip when selectedIndex is at
        // least 0, so null is never dereferenced.
        SkillStrip selectedStrip = WarpController.selectedIndex >= 0
                ? new SkillStrip(WarpController.selectedIndex, scroll) : null;
        float[] bounds = panelExtent(font, selectedStrip);

        // The title sits 22 above the top of everything below it, so it rises when the selected
        // panel or strip extends higher.
        float titleY = bounds[0] + 22f;
        String title = HudRenderer.spacedUpper(class_2561.method_43471("gui.shooting_star_demo.void.title").getString());
        // Starts at minus half the full title width so the glyph row is centred on x 0.
        float cursor = -font.method_27525(HudRenderer.title(title)) * 0.5f;
        int pos = 0;
        // Walks by code point so a character outside the basic plane becomes one glyph panel; pos
        // is the char index, so such a glyph advances it by 2.
        while (pos < title.length()) {
            int code = title.codePointAt(pos);
            class_5250 glyph = HudRenderer.title(new String(Character.toChars(code)));
            int advance = font.method_27525(glyph);
            // Spaces only advance the cursor and get no panel; the name suffix is the char index,
            // so names stay unique.
            if (code != ' ') {
                Projector.Panel p = new Projector.Panel("title:" + pos,
                        Projector.pointOnSphere(cursor + advance * 0.5f, titleY, zWorld), advance + 2, TITLE_HEIGHT);
                p.kind = KIND_GLYPH;
                p.content = glyph;
                // Glyphs appear one after another: the glyph at index 4 starts at tick 8.4 and is
                // fully visible at tick 11.4.
                p.alpha = clamp01((elapsedTicks - 7f - 0.35f * pos) / 3f) * shatter * dim * startle;
                p.retreat(-recede);
                list.add(p);
            }
            cursor += advance;
            pos += Character.charCount(code);
        }
        // Fourteen 22-wide segments centred on x 0, from -143 to 143, sit 9 below the title;
        // renderRule styles index 0 and 13 as the ends, so a new count must update that check.
        int ruleSegments = 14;
        float ruleSpan = 22f;
        // ruleReveal climbs from 0 to 14 between ticks 6 and 14; segment i is created once the
        // value passes i, and its own reveal is the fractional part that has passed it.
        float ruleReveal = clamp01((elapsedTicks - 6f) / 8f) * ruleSegments;
        for (int i = 0; i < ruleSegments && ruleReveal > i; i++) {
            Projector.Panel rule = new Projector.Panel("rule:" + i,
                    Projector.pointOnSphere((i + 0.5f - ruleSegments * 0.5f) * ruleSpan, titleY - 9f, zWorld),
                    (int) ruleSpan, 6);
            rule.kind = KIND_RULE;
            rule.blend = 1f;
            rule.index = i;
            rule.reveal = clamp01(ruleReveal - i);
            rule.alpha = 0.85f * shatter * dim * startle;
            rule.retreat(-recede);
            list.add(rule);
        }

        int itemCount = WarpController.magicItems.size();
        for (int i = 0; i < itemCount; i++) {
            // Item i starts appearing at tick 8 + 0.6·i and takes 5 ticks; item 3 starts at 9.8.
            float reveal = clamp01((elapsedTicks - 8f - 0.6f * i) / 5f);
            if (reveal <= 0f) {
                continue;
            }
            // Item panel names are "item:" plus the path of the spell id; getFill and
            // renderHintIcon key on this name.
            String id = "item:" + WarpController.getSpell(i).id.method_12832();
            // On warp-out the column collapses from the last item upward: with 4 items, item 3
            // starts shrinking at once and item 0 after 0.75 ticks, each taking 2 ticks.
            float itemOut = state == WarpController.WarpState.WARP_OUT
                    ? clamp01((elapsed - (itemCount - 1 - i) * 0.25f) / 2f) : 0f;
            float fill = WarpController.getFill(id, partialTick);
            Projector.Panel panel = new Projector.Panel(id,
                    Projector.pointOnSphere(ITEM_X, listBottom() - ITEM_STEP * i, zWorld), ITEM_SIZE, ITEM_SIZE);
            panel.kind = KIND_ITEM;
            panel.index = i;
            panel.circular = true;
            // Only items more than 60% revealed can be hovered, which keeps clicks off items that
            // are still popping in.
            panel.visible = reveal > 0.6f;
            // easeOutBack overshoots past 1, so the scale runs from 0.4 past 1 and settles at 1;
            // the warp-out term shrinks it to 0 with a cubic curve.
            float scale = class_3532.method_16439(easeOutBack(reveal), 0.4f, 1f) * (1f - cube(itemOut));
            panel.scaleX = scale;
            panel.scaleY = scale;
            panel.alpha = clamp01(reveal * 3f) * shatter * dim * (1f - itemOut);
            // Retreat offset adds up to five effects: hover fill pushes by up to 0.1, the select
            // flash by up to 0.05, an unrevealed item by up to −0.25, minus the recede and the
            // click pulse.
            panel.retreat(0.1f * fill + 0.05f * slotFlash(i, elapsedTicks)
                    - 0.25f * (1f - easeOutCubic(reveal)) - recede - pulse(id, elapsedTicks));
            list.add(panel);

            // Hover labels appear for any filled item except the selected one, whose name already
            // shows in its detail panel.
            if (fill > 0.02f && i != WarpController.selectedIndex) {
                class_5250 label = HudRenderer.text(WarpController.magicStacks.get(i).method_7964());
                int labelWidth = font.method_27525(label) + LABEL_GAP;
                // Centred at −36 − w/2 so the label's right edge sits at x −36 whatever its width;
                // all such labels share the name "label".
                Projector.Panel tag = new Projector.Panel("label",
                        Projector.pointOnSphere(-36f - labelWidth * 0.5f,
                                listBottom() - ITEM_STEP * i, zWorld), labelWidth, LABEL_GAP);
                tag.kind = KIND_LABEL;
                tag.content = label;
                tag.alpha = fill * shatter;
                tag.retreat(0.1f * fill + 0.06f);
                list.add(tag);
            }
        }

        int selected = WarpController.selectedIndex;
        int previous = WarpController.previousIndex;
        // For 4 ticks after the selection changes, the old panel and strip shrink away with emerge
        // falling from 1 to 0 while the new one grows in.
        if (previous >= 0 && previous != selected && elapsedTicks - WarpController.switchTick < 4f) {
            float emerge = 1f - clamp01((elapsedTicks - WarpController.switchTick) / 4f);
            addPanelRow(list, font, previous, emerge, emerge, shatter * dim,
                    recede, out, "panel:prev");
            // A null prefix marks the outgoing strip: cards are named "skill.prev:" and sliders
            // "slider.prev:", they use emerge as their scale, and they are never hoverable.
            addSkillRows(list, new SkillStrip(previous, 0f), null, emerge, shatter * dim,
                    recede, out, elapsedTicks, partialTick);
        }
        if (selected >= 0) {
            // The detail panel grows from 1 to 7 ticks after lockEndTick, and its contents fade in
            // from 4 to 7 ticks after it.
            addPanelRow(list, font, selected,
                    clamp01((elapsedTicks - WarpController.lockEndTick - 1f) / 6f),
                    clamp01((elapsedTicks - WarpController.lockEndTick - 4f) / 3f),
                    shatter * dim, recede, out, "panel");
            addCutsceneSwitch(list, font, selected, elapsedTicks, shatter * dim, recede, out, partialTick);
            // Small marker at x 0 on the selected item's row, sitting between the item column and
            // the detail panel.
            Projector.Panel notch = new Projector.Panel("notch",
                    Projector.pointOnSphere(0f, listBottom() - ITEM_STEP * selected, zWorld), 6, 10);
            notch.kind = KIND_NOTCH;
            notch.alpha = clamp01((elapsedTicks - WarpController.lockEndTick - 1f) / 3f) * shatter * dim * startle;
            notch.retreat(-recede);
            list.add(notch);

            // The selected strip's cards appear one by one from 2 ticks after lockEndTick, each
            // 0.8 ticks after the previous.
            addSkillRows(list, selectedStrip, "skill:", -1f, shatter * dim, recede, out,
                    elapsedTicks, partialTick);
            // Scroll bars are added only when the strip can scroll; this guard keeps maxOffset
            // above 0 for the division in addScrollBars.
            if (WarpController.zoomAmount > 0f) {
                // The inner fade takes 5 ticks, but the ×2.5 and outer clamp make the bars fully
                // opaque after 2 of them.
                addScrollBars(list, selectedStrip, clamp01(
                        clamp01((elapsedTicks - WarpController.lockEndTick - 2f) / 5f) * 2.5f) * shatter * dim * startle);
            }
        }

        class_2561 notice = demoNotice();
        // Credit sits 18 below the lowest element and is as wide as its text plus 16.
        Projector.Panel credit = new Projector.Panel("credit",
                Projector.pointOnSphere(0f, bounds[1] - 18f, zWorld), font.method_27525(notice) + 16, LABEL_GAP);
        credit.kind = KIND_CREDIT;
        credit.content = notice;
        credit.alpha = clamp01((elapsedTicks - 13f - 6f) / 6f) * shatter * dim * startle;
        credit.retreat(-recede);
        list.add(credit);

        // Both casts can exist at once: the previous card closes while the active one opens, and
        // the later one is added last.
        if (WarpController.previousCast != null) {
            addInfoCard(list, font, WarpController.previousCast, elapsedTicks, shatter, out, partialTick);
        }
        if (WarpController.activeCast != null) {
            addInfoCard(list, font, WarpController.activeCast, elapsedTicks, shatter, out, partialTick);
        }

        // Projection runs after all panels exist, since several were placed relative to others
        // through pointAt; render and the hit tests rely on the transform and distance it sets.
        for (Projector.Panel panel : list) {
            projector.projectPanel(panel);
        }
        return list;
    }

    /**
     * Despite the name, this is the y of item 0, the highest one; each later item is ITEM_STEP
     * lower. With 3 items: −21 + 13·2 = 5, so items sit at 5, −21 and −47, centred on LIST_TOP.
     */
    private static float listBottom() {
        return LIST_TOP + ITEM_STEP / 2f * (WarpController.magicItems.size() - 1);
    }

    /**
     * Returns {top, bottom} covering the item column and, with a selection, the strip and the
     * detail panel plus the 22 units below it that hold the cutscene switch. With 3 items and
     * nothing selected this gives {18, −60}.
     */
    private static float[] panelExtent(class_327 font, SkillStrip strip) {
        int count = WarpController.magicItems.size();
        float top = listBottom() + ITEM_STEP / 2f;
        float bottom = listBottom() - ITEM_STEP * (count - 1) - ITEM_STEP / 2f;
        int selected = WarpController.selectedIndex;
        if (selected >= 0) {
            // Null graphics makes layoutItemPanel measure only, giving the same height the drawn
            // panel will have.
            int height = layoutItemPanel(null, font, selected, 1f, 1f);
            float centre = clampToScroll(listBottom() - ITEM_STEP * selected, height);
            top = Math.max(top, strip.top);
            bottom = Math.min(bottom, strip.top - strip.height);
            top = Math.max(top, centre + height * 0.5f);
            bottom = Math.min(bottom, centre - height * 0.5f - 6f - 16f);
        }
        return new float[]{top, bottom};
    }

    /**
     * Keeps a panel of the given height inside the band from −175 + h/2 + 22 to 133 − h/2; for h
     * 150 the centre is held between −78 and 58. The 22 at the bottom leaves room for the switch.
     */
    private static float clampToScroll(float centre, int height) {
        return class_3532.method_15363(centre, -175f + height * 0.5f + 6f + 16f, 133f - height * 0.5f);
    }

    /**
     * Adds the cutscene toggle under the selected detail panel once 6 ticks have passed after
     * lockEndTick, growing over 4 ticks.
     */
    private static void addCutsceneSwitch(List<Projector.Panel> list, class_327 font, int index,
                                          float elapsedTicks, float alpha, float recede, float out, float partialTick) {
        float reveal = clamp01((elapsedTicks - WarpController.lockEndTick - 6f) / 4f);
        if (reveal <= 0f) {
            return;
        }
        int height = layoutItemPanel(null, font, index, 1f, 1f);
        // Uses the same clamped y and measured height as addPanelRow, so the switch stays attached
        // to the panel below it.
        float top = clampToScroll(listBottom() - ITEM_STEP * index, height);
        String id = "switch:cutscenes";
        Projector.Panel panel = new Projector.Panel(id,
                Projector.pointOnSphere(-99f, top - height * 0.5f - 6f - 8f, 1.88f), 120, 16);
        panel.kind = KIND_SWITCH;
        panel.pivotY = 0f;
        panel.scaleY = easeOutCubic(reveal) * (1f - cube(out));
        panel.alpha = clamp01(reveal * 2.5f) * alpha * (1f - out);
        panel.visible = reveal > 0.6f;
        panel.retreat(0.05f * WarpController.getFill(id, partialTick) - recede - pulse(id, elapsedTicks));
        list.add(panel);
    }

    /**
     * Draws the toggle card: label at the left, on or off text beside a 22×10 track, and a handle
     * that slides across the track.
     */
    private static void renderCutsceneSwitch(class_332 graphics, class_327 font, Projector.Panel panel, float partialTick) {
        float alpha = panel.alpha;
        float fill = WarpController.getFill(panel.name, partialTick);
        boolean on = CinematicController.isCutscenesEnabled();
        // Calls WarpController's own lerpBlend, not the one in this class; its value slides the
        // handle and blends the track colour.
        float knob = WarpController.lerpBlend(partialTick);

        HudRenderer.drawBorder(graphics, 0, 2, panel.width, panel.height, HudRenderer.DARK_NAVY, 0.12f * alpha, 1, false);
        HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height,
                HudRenderer.lerpColor(HudRenderer.SOFT_WHITE, HudRenderer.WHITE, fill), alpha, 1, true);

        // With the 120-wide panel the track starts at x 90, and the handle moves 12 pixels, from x
        // 91 to 103, as knob goes from 0 to 1.
        int track = panel.width - 30;
        HudRenderer.drawPanel(graphics, track, 3, 22, 10, HudRenderer.lerpColor(HudRenderer.PALE_GRAY, HudRenderer.AMBER, knob),
                alpha, 3, true);
        int handle = track + 1 + Math.round(12f * knob);
        HudRenderer.drawGlow(graphics, handle, 4, 8, HudRenderer.SOFT_WHITE, alpha, 4);
        HudRenderer.drawGlow(graphics, handle, 4, 8, HudRenderer.lerpColor(HudRenderer.SILVER, HudRenderer.AMBER, fill), alpha, 1);

        // Text is skipped below 0.02 alpha, while the shapes above still draw.
        if (alpha > 0.02f) {
            graphics.method_51439(font, HudRenderer.text(class_2561.method_43471("gui.shooting_star_demo.void.cutscenes")),
                    8, 5, HudRenderer.withAlpha(alpha, HudRenderer.DARK_SLATE), false);
            class_5250 state = HudRenderer.text(class_2561.method_43471(on ? "gui.shooting_star_demo.void.on" : "gui.shooting_star_demo.void.off"));
            graphics.method_51439(font, state, track - 4 - font.method_27525(state), 5,
                    HudRenderer.withAlpha(alpha, on ? HudRenderer.DARK_SLATE : HudRenderer.STEEL), false);
        }
    }

    /**
     * Vertical step from one card to the next: a 22-tall card plus 37 for its three sliders plus a
     * 5 gap gives 64; a card without sliders uses 22 plus 4.
     */
    private static int cardPitch(Skill skill) {
        return skill.getPowerRange() != null ? 64 : 26;
    }

    /**
     * Extra depth a card's sliders add below it; SkillStrip adds this to the 22 card height to
     * find where the card block ends.
     */
    private static float tuneOffset(Skill skill) {
        return skill.getPowerRange() != null ? 37f : 0f;
    }

    private static float scrollExtent() {
        return scrollTop - scrollBottom;
    }

    /**
     * Sets the vertical window for skill strips from the projector's focal length. The bottom term
     * converts 16 screen units into layout units, so the window depends on the field of view. A
     * known previousRange then caps the height: an extent of 300 against 280 moves each edge in by
     * 10.
     */
    private static void frameScroll(Projector projector) {
        float limit = 205.88235f;
        scrollTop = limit - 41f;
        scrollBottom = -limit + 16f / (projector.focalLength
                * (float) Math.tan(Math.toRadians(0.17f))) + 28f;
        if (!Float.isNaN(previousRange)) {
            float grown = Math.max(0f, (scrollTop - scrollBottom - previousRange) * 0.5f);
            scrollTop -= grown;
            scrollBottom += grown;
        }
    }

    /**
     * Syncs WarpController's zoom fields with the selected strip: zoomAmount becomes the strip's
     * scroll reach, and all three zoom values are clamped into 0..reach, so with no selection they
     * all become 0. Returns the displayed scroll interpolated by partialTick.
     */
    private static float lerpBlend(float partialTick) {
        SkillStrip strip = WarpController.selectedIndex >= 0
                ? new SkillStrip(WarpController.selectedIndex, 0f) : null;
        float reach = strip == null ? 0f : strip.maxOffset();
        WarpController.zoomAmount = reach;
        WarpController.displayedZoom = class_3532.method_15363(WarpController.displayedZoom, 0f, reach);
        WarpController.prevDisplayedZoom = class_3532.method_15363(WarpController.prevDisplayedZoom, 0f, reach);
        WarpController.targetZoom = class_3532.method_15363(WarpController.targetZoom, 0f, reach);
        // The active flag asks for one snap: it is cleared here and, once the strip can scroll,
        // the view jumps to the card the player holds.
        if (WarpController.active && reach > 0f) {
            WarpController.active = false;
            snapToSelected(strip);
        }
        return class_3532.method_16439(partialTick, WarpController.prevDisplayedZoom, WarpController.displayedZoom);
    }

    /**
     * Jumps without animation to the first stop whose window reaches the held skill's bottom, by
     * setting target, previous and displayed zoom to the same value; a skill that is not held or
     * not in the strip leaves the zoom unchanged.
     */
    private static void snapToSelected(SkillStrip strip) {
        SkillSet set = WarpController.getSpell(strip.index);
        Skill held = WarpController.ownedMagic[strip.index] ? MagicManager.getSelected(set) : null;
        int own = held == null ? -1 : strip.skills.indexOf(held);
        if (own < 0) {
            return;
        }
        int snap = 0;
        // Walks forward while the window starting at stop snap cannot reach the held card's end,
        // never past the held card itself.
        while (snap < own && strip.ends[own] - strip.starts[snap] > scrollExtent()) {
            snap++;
        }
        float target = strip.starts[snap];
        WarpController.targetZoom = target;
        WarpController.prevDisplayedZoom = target;
        WarpController.displayedZoom = target;
    }

    /**
     * Vertical layout of one item's skill cards in strip units: starts and ends hold each card
     * block's top and bottom offsets, lastStop is the last scroll stop that is still needed,
     * offset is the clamped scroll, and top and height give the visible window.
     */
    private static final class SkillStrip {
        final int index;
        final List<Skill> skills;
        final float[] starts;
        final float[] ends;
        final int lastStop;
        final float offset;
        final float top;
        final float height;

        SkillStrip(int index, float scroll) {
            this.index = index;
            // Built fresh each time; it reads the scroll window through scrollExtent, so
            // frameScroll must have run first.
            this.skills = ShootingStarMagic.getMagics(WarpController.getSpell(index));
            int n = skills.size();
            this.starts = new float[n];
            this.ends = new float[n];
            // Example for cards with, without and with sliders: starts 0, 64, 90 and ends 59, 112,
            // 149.
            for (int i = 0; i < n; i++) {
                starts[i] = i == 0 ? 0f : starts[i - 1] + cardPitch(skills.get(i - 1));
                ends[i] = starts[i] + 22f + tuneOffset(skills.get(i));
            }
            int stop = 0;
            // lastStop is the first stop from which the final card fits in the window; with an
            // extent of 100 the example needs stop 1, since 149 − 64 = 85 fits and 149 does not.
            while (stop < n - 1 && ends[n - 1] - starts[stop] > scrollExtent()) {
                stop++;
            }
            this.lastStop = stop;
            // Scroll is clamped between 0 and the last useful stop, so no scroll can show empty
            // space below the last card.
            this.offset = class_3532.method_15363(scroll, 0f, starts[lastStop]);
            int at = stopIndexAt(offset);
            // Height blends between the spans visible at the two stops around the offset; in the
            // example it runs from 59 at offset 0 to 85 at offset 64.
            this.height = at == lastStop
                    ? visibleSpan(at)
                    : class_3532.method_16439((offset - starts[at]) / (starts[at + 1] - starts[at]),
                    visibleSpan(at), visibleSpan(at + 1));
            // The window is centred on the item's row but held inside the scroll window, so its
            // bottom never goes below scrollBottom.
            this.top = class_3532.method_15363(
                    listBottom() - ITEM_STEP * index + height * 0.5f,
                    scrollBottom + height, scrollTop);
        }

        float maxOffset() {
            return starts[lastStop];
        }

        float totalHeight() {
            return ends[ends.length - 1];
        }

        /**
         * Strip-space y of card i's top: a card whose start equals the current offset sits exactly
         * at the window top.
         */
        float offsetOf(int i) {
            return top - (starts[i] - offset);
        }

        /**
         * Cards fade out over 12 units as they leave the window: a card sticking 6 units out above
         * or below gets 0.5.
         */
        float fadeAt(int i) {
            float itemTop = offsetOf(i);
            float itemBottom = itemTop - (ends[i] - starts[i]);
            float overlap = Math.max(0f, itemTop - top) + Math.max(0f, top - height - itemBottom);
            return clamp01(1f - overlap / 12f);
        }

        /**
         * Grows the span from card i while each further card ends within the window; with an
         * extent of 100 the example yields 59 from card 0 and 85 from card 1.
         */
        private float visibleSpan(int i) {
            float span = ends[i] - starts[i];
            for (int j = i + 1; j < ends.length && ends[j] - starts[i] <= scrollExtent(); j++) {
                span = ends[j] - starts[i];
            }
            return span;
        }

        /**
         * Largest stop up to lastStop whose start is at or below the scroll offset.
         */
        private int stopIndexAt(float scrollOffset) {
            int stop = 0;
            while (stop < lastStop && starts[stop + 1] <= scrollOffset) {
                stop++;
            }
            return stop;
        }
    }

    /**
     * Scroll target one stop up or down from the given scroll, clamped to the first and last
     * stops; 0 when nothing is selected.
     */
    static float stopOffset(float scroll, int direction) {
        if (WarpController.selectedIndex < 0) {
            return 0f;
        }
        SkillStrip s = new SkillStrip(WarpController.selectedIndex, scroll);
        return s.starts[class_3532.method_15340(s.stopIndexAt(scroll) + direction, 0, s.lastStop)];
    }

    /**
     * How many cards fit in the window from the stop at this scroll, always at least 1; 1 when
     * nothing is selected.
     */
    static int visibleStopCount(float scroll) {
        if (WarpController.selectedIndex < 0) {
            return 1;
        }
        SkillStrip s = new SkillStrip(WarpController.selectedIndex, scroll);
        int start = s.stopIndexAt(scroll);
        int count = 1;
        while (start + count < s.ends.length
                && s.ends[start + count] - s.starts[start] <= scrollExtent()) {
            count++;
        }
        return count;
    }

    /**
     * Builds the credit line, recolouring the first occurrence of the handle inside the notice; if
     * the handle does not occur, the notice is returned plain.
     */
    private static class_2561 demoNotice() {
        String notice = ShootingStarDemo.DEMO_NOTICE;
        String handle = ShootingStarDemo.DEMO_HANDLE;
        int at = notice.indexOf(handle);
        if (at < 0) {
            return HudRenderer.text(notice);
        }
        return HudRenderer.text(class_2561.method_43470(notice.substring(0, at))
                .method_10852(class_2561.method_43470(handle).method_54663(HANDLE_COLOR))
                .method_10852(class_2561.method_43470(notice.substring(at + handle.length()))));
    }

    /**
     * A rule inset 8 on each side runs above centred text; both are skipped at alpha 0.02 or
     * below.
     */
    private static void renderNotice(class_332 graphics, class_327 font, Projector.Panel panel) {
        class_2561 text = (class_2561) panel.content;
        if (panel.alpha > 0.02f) {
            HudRenderer.drawRule(graphics, 8, 0, panel.width - 16, HudRenderer.SILVER, 1f, panel.alpha, 0);
            graphics.method_51439(font, text, (panel.width - font.method_27525(text)) / 2, 4,
                    HudRenderer.withAlpha(panel.alpha, HudRenderer.STEEL), false);
        }
    }

    /**
     * Adds one detail panel for the item at index: scale drives the vertical grow, emerge drives
     * the content reveal, and a scale of 0 or less adds nothing.
     */
    private static void addPanelRow(List<Projector.Panel> list, class_327 font, int index,
                                    float scale, float emerge, float alpha, float recede, float out, String name) {
        if (scale <= 0f) {
            return;
        }
        int height = layoutItemPanel(null, font, index, 1f, 1f);
        float top = clampToScroll(listBottom() - ITEM_STEP * index, height);
        Projector.Panel panel = new Projector.Panel(name,
                Projector.pointOnSphere(-99f, top, 1.88f), 120, height);
        panel.kind = KIND_PANEL;
        panel.index = index;
        panel.pivotY = 0f;
        panel.scaleY = easeOutCubic(scale) * (1f - cube(out));
        panel.alpha = clamp01(scale * 3f) * alpha * (1f - out);
        panel.reveal = emerge * (1f - out);
        panel.retreat(-recede);
        list.add(panel);
    }

    /**
     * Adds the cards, and their sliders, for one strip. A non-null prefix marks the selected strip
     * and staggers the cards in; a null prefix marks the outgoing strip and uses local as its
     * fixed scale.
     */
    private static void addSkillRows(List<Projector.Panel> list, SkillStrip strip, String prefix,
                                     float local, float alpha, float recede, float out, float elapsedTicks, float partialTick) {
        for (int j = 0; j < strip.skills.size(); j++) {
            Skill skill = strip.skills.get(j);
            // offsetOf gives the card block's top, and 11 is half the 22-tall card, so the card's
            // centre point lands on that top.
            float cardTop = strip.offsetOf(j) - 11f;
            float fade = strip.fadeAt(j);
            // Sliders are added even when the card itself is skipped below, since they carry their
            // own staggered timing.
            addSliderRows(list, strip.index, skill, j, cardTop, prefix == null, local, alpha * fade, recede, out,
                    elapsedTicks, partialTick);
            float scale = prefix == null ? local
                    : clamp01((elapsedTicks - WarpController.lockEndTick - 2f - 0.8f * j) / 5f);
            if (scale <= 0f) {
                continue;
            }
            String cardName = (prefix == null ? "skill.prev:" : prefix) + skill.getId();
            Projector.Panel panel = new Projector.Panel(cardName,
                    Projector.pointOnSphere(82f, cardTop, 1.88f),
                    SKILL_CARD_WIDTH, SKILL_CARD_HEIGHT);
            panel.kind = KIND_SKILL;
            panel.index = strip.index;
            panel.content = skill;
            panel.pivotX = 0f;
            panel.scaleX = (0.3f + 0.7f * easeOutCubic(scale)) * (1f - cube(out));
            panel.alpha = clamp01(scale * 2.5f) * alpha * (1f - out) * fade;
            // Only selected-strip cards past 60% of their grow can be hovered.
            panel.visible = prefix != null && scale > 0.6f;
            panel.retreat(0.1f * WarpController.getFill(cardName, partialTick) - recede - pulse(cardName, elapsedTicks));
            // A failed action shakes its card for 6 ticks with decaying amplitude: at age 3 the
            // offset is sin(7.8)·3·0.5.
            if (cardName.equals(WarpController.failedAction)) {
                float age = elapsedTicks - WarpController.failedTick;
                if (age < 6f) {
                    panel.shake = class_3532.method_15374(age * 2.6f) * 3f * (1f - age / 6f);
                }
            }
            list.add(panel);
        }
    }

    /**
     * Adds the three tuning bars below a card whose skill has a power range. fresh is true for the
     * outgoing strip, which gets "slider.prev:" names and no hovering. The selected strip delays
     * bar t of card j by 3 + 0.8·j + 0.6·t ticks.
     */
    private static void addSliderRows(List<Projector.Panel> list, int stripIndex, Skill skill, int j, float cardTop,
                                      boolean fresh, float local, float alpha, float recede, float out,
                                      float elapsedTicks, float partialTick) {
        if (skill.getPowerRange() == null) {
            return;
        }
        for (int t = 0; t < SLIDER_KEYS.length; t++) {
            float level = fresh ? local
                    : clamp01((elapsedTicks - WarpController.lockEndTick - 3f - 0.8f * j - 0.6f * t) / 5f);
            if (level <= 0f) {
                continue;
            }
            // Selected-strip slider names are key plus skill id, such as "power:" followed by the
            // id; tuneKind and findMagicByAction rely on this form.
            String name = (fresh ? "slider.prev:" : "") + SLIDER_KEYS[t] + skill.getId();
            Projector.Panel bar = new Projector.Panel(name,
                    Projector.pointOnSphere(86f, cardTop - SLIDER_OFFSETS[t], 1.88f),
                    SLIDER_WIDTH, SLIDER_GAP);
            bar.kind = KIND_SLIDER;
            bar.index = stripIndex;
            bar.content = skill;
            bar.pivotX = 0f;
            bar.scaleX = (0.3f + 0.7f * easeOutCubic(level)) * (1f - cube(out));
            bar.alpha = clamp01(level * 2.5f) * alpha * (1f - out);
            bar.visible = !fresh && level > 0.6f;
            float grow = WarpController.getFill(name, partialTick);
            bar.retreat(0.05f * grow - recede - pulse(name, elapsedTicks));
            list.add(bar);

            // The warning card exists only for the power bar of the selected strip, only while the
            // power is above the maximum, and only while the bar is hovered or dragged.
            if (t == 0 && !fresh && SkillSettings.isPowerAboveMax(skill)) {
                float targeted = Math.max(grow, name.equals(WarpController.activeAction) ? 1f : 0f);
                if (targeted > 0.01f) {
                    Projector.Panel flag = new Projector.Panel("warncard:" + skill.getId(),
                            Projector.pointOnSphere(86f,
                                    cardTop - SLIDER_OFFSETS[0] - 5.5f - 3f - 20f, 1.88f),
                            SLIDER_WIDTH, 40);
                    flag.kind = KIND_WARN;
                    flag.content = skill;
                    flag.scaleY = 0.6f + 0.4f * easeOutCubic(targeted);
                    flag.alpha = clamp01(targeted * 1.5f) * bar.alpha;
                    flag.retreat(0.15f - recede);
                    list.add(flag);
                }
            }
        }
    }

    /**
     * Splits the scroll track into pieces at most 16 units tall along the right of the strip, each
     * carrying the track and handle extents so each piece can draw its share of the handle.
     */
    private static void addScrollBars(List<Projector.Panel> list, SkillStrip strip, float alpha) {
        // Handle length scales with the visible fraction but never drops below 16: a window of 100
        // over a total of 250 gives 40.
        float handle = Math.max(16f, strip.height * strip.height / strip.totalHeight());
        // Moves the handle from the window top at offset 0 down to the bottom at maxOffset; the
        // caller only calls this when maxOffset is above 0.
        float handleTop = strip.top - (strip.height - handle) * strip.offset / strip.maxOffset();
        float handleBottom = handleTop - handle;
        float bottom = strip.top - strip.height;
        // A 40-unit track gives three pieces of 16, 16 and 8; Math.max keeps any piece at least 1
        // unit tall.
        int segments = (int) Math.ceil(strip.height / 16f);
        for (int i = 0; i < segments; i++) {
            float top = strip.top - 16 * i;
            int segment = Math.max(1, Math.round(Math.min(16f, top - bottom)));
            Projector.Panel bar = new Projector.Panel("scroll:" + i,
                    Projector.pointOnSphere(169f, top - segment * 0.5f, 1.88f), 4, segment);
            bar.kind = KIND_SCROLL;
            bar.index = strip.index;
            bar.blend = 1f;
            // Holds the piece's top and bottom and the handle's top and bottom in strip units,
            // which renderScrollBar intersects.
            bar.content = new float[]{top, top - segment, handleTop, handleBottom};
            bar.alpha = alpha;
            list.add(bar);
        }
    }

    /**
     * Adds an info card and its buttons for one cast: the active cast grows in over 8 ticks, the
     * previous one shrinks out over 5 ticks.
     */
    private static void addInfoCard(List<Projector.Panel> list, class_327 font,
                                    WarpController.ActiveCast cast, float elapsedTicks, float alpha, float out, float partialTick) {
        boolean opening = cast == WarpController.activeCast;
        float scale = (opening
                ? clamp01((elapsedTicks - cast.startTick) / 8f)
                : 1f - clamp01((elapsedTicks - cast.endTick) / 5f)) * (1f - out);
        // Null graphics measures the 200-wide body without drawing; the measured height fixes the
        // card and button positions.
        int h = renderCardBody(null, font, cast, 200, 1f, 0f, 0f);
        Vector3f target = Projector.pointOnSphere(cast.offsetX, cast.offsetY, INFO_SCALE);
        // The card flies from the cast's start direction to its resting point; opening uses
        // easeOutBack, which overshoots and settles.
        Vector3f pos = new Vector3f(cast.direction).lerp(target,
                opening ? easeOutBack(scale) : easeOutCubic(scale));
        Projector.Panel card = new Projector.Panel(opening ? "info" : "info:closing", pos, 200, h);
        card.kind = KIND_INFO;
        card.content = cast;
        float grow = easeOutCubic(scale);
        // Starts at the origin's size, e.g. originWidth 40 gives a scale of 0.2, and grows to full
        // size together with the move.
        card.scaleX = class_3532.method_16439(grow, cast.originWidth / 200f, 1f);
        card.scaleY = class_3532.method_16439(grow, (float) cast.originHeight / h, 1f);
        card.alpha = clamp01(scale * 3f) * alpha;
        // Content fades in from 5 to 8 ticks after opening, and fades out in the first 2 ticks of
        // closing, before the card itself has shrunk.
        card.reveal = opening
                ? clamp01((elapsedTicks - cast.startTick - 5f) / 3f)
                : clamp01(1f - (elapsedTicks - cast.endTick) / 2f);
        card.reveal *= 1f - out;
        // Only a nearly fully opened active card is hoverable; a closing card and its buttons
        // never are.
        card.visible = opening && scale > 0.9f;
        list.add(card);

        for (String which : infoButtons(cast)) {
            int[] rect = buttonRect(cast, which, h);
            float fill = opening ? WarpController.getFill(which, partialTick) : 0f;
            Projector.Panel button = new Projector.Panel(opening ? which : which + ":closing",
                    card.pointAt(rect[0] + 29f, rect[1] + 8f), 58, 16);
            button.kind = KIND_INFO_BUTTON;
            button.content = cast;
            button.alpha = card.alpha * card.reveal;
            button.visible = card.visible;
            float nudge = 0.006f + 0.02f * fill - pulse(which, elapsedTicks);
            button.retreat(nudge);
            // The button's fixedDistance is set just below the card's own distance from
            // Projector.CENTER, lowered further by the same nudge applied to its retreat.
            button.fixedDistance = card.position.distance(Projector.CENTER) - 0.005f - nudge;
            list.add(button);
        }
    }

    /**
     * 0..1 measure of how open an info card is, which dims and recedes the rest of the menu; an
     * active cast takes precedence over a closing one.
     */
    private static float openingFactor(float elapsedTicks) {
        if (WarpController.activeCast != null) {
            return clamp01((elapsedTicks - WarpController.activeCast.startTick) / 8f);
        }
        if (WarpController.previousCast != null) {
            return 1f - clamp01((elapsedTicks - WarpController.previousCast.endTick) / 5f);
        }
        return 0f;
    }

    /**
     * The selected slot flashes up over 3 ticks after lockStartTick, and the previously selected
     * slot fades down over 3 ticks after the switch.
     */
    private static float slotFlash(int i, float elapsedTicks) {
        if (i == WarpController.selectedIndex) {
            return clamp01((elapsedTicks - WarpController.lockStartTick) / 3f);
        }
        if (i == WarpController.previousIndex) {
            return 1f - clamp01((elapsedTicks - WarpController.switchTick) / 3f);
        }
        return 0f;
    }

    /**
     * Brief push on the last selected action only: 0.04·sin(π·t) over 4 ticks, peaking at tick 2
     * and back to 0 at tick 4.
     */
    private static float pulse(String name, float elapsedTicks) {
        if (!name.equals(WarpController.lastSelectedAction)) {
            return 0f;
        }
        return INFO_ALPHA * class_3532.method_15374(3.1415927f * clamp01((elapsedTicks - WarpController.lastSelectTick) / 4f));
    }

    /**
     * Nearest panel under the screen centre that is projected, hoverable and at least half opaque;
     * null when the menu is closed or nothing is hit.
     */
    private static String topHoverName(List<Projector.Panel> list, float width, float height) {
        if (!WarpController.isOpen()) {
            return null;
        }
        List<Projector.Panel> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingDouble(p -> p.distance));
        boolean infoOpen = WarpController.activeCast != null;
        for (Projector.Panel panel : sorted) {
            if (panel.transform == null || !panel.visible || panel.alpha < 0.5f) {
                continue;
            }
            // While an info card is open, only the card and its buttons can be hit, so panels
            // behind it cannot be clicked.
            if (!infoOpen || panel.kind == KIND_INFO || panel.kind == KIND_INFO_BUTTON) {
                Vector2f local = panel.toLocal(width * 0.5f, height * 0.5f);
                if (panel.contains(local)) {
                    // Hits on the card body are reported as "info", whatever the card's panel
                    // name.
                    return panel.kind == KIND_INFO ? "info" : panel.name;
                }
            }
        }
        return null;
    }

    /**
     * True for a real skill entry; a locked ShootingStarMagic entry or a plain item card counts as
     * false.
     */
    private static boolean isSkillEntry(WarpController.ActiveCast cast) {
        return cast.magic != null && !(cast.magic instanceof ShootingStarMagic);
    }

    private static String[] infoButtons(WarpController.ActiveCast cast) {
        return isSkillEntry(cast)
                ? new String[]{"info:setkey", "info:select", "info:close"}
                : new String[]{"info:close"};
    }

    /**
     * Button row sits 26 above the card's bottom, matching the 10 + 16 + 10 that renderCardBody
     * adds at its end. Skill cards get three 58-wide buttons at x 9, 71 and 133, leaving 9 on each
     * side of 200; other cards get only close, centred at 71.
     */
    private static int[] buttonRect(WarpController.ActiveCast cast, String name, int height) {
        int rowY = height - 16 - 10;
        if (!isSkillEntry(cast)) {
            return name.equals("info:close") ? new int[]{71, rowY} : null;
        }
        return switch (name) {
            case "info:setkey" -> new int[]{9, rowY};
            case "info:select" -> new int[]{71, rowY};
            case "info:close" -> new int[]{133, rowY};
            default -> null;
        };
    }

    /**
     * Backdrop under the panels: a spark that grows in over 10 ticks on WARP_IN, a full fill while
     * OPEN, the fill for 3 more ticks on WARP_OUT before the spark shrinks over 5, and the shatter
     * effect.
     */
    private static void renderTransition(class_332 graphics, int width, int height, float elapsedTicks, float partialTick) {
        float elapsed = elapsedTicks - WarpController.stateStartTick;
        switch (WarpController.state) {
            case WARP_IN -> {
                float t = clamp01(elapsed / 10f);
                HudRenderer.drawSpark(graphics, width, height, easeInOutCubic(t), 1f);
            }
            case OPEN -> graphics.method_25294(0, 0, width, height, -1);
            case WARP_OUT -> {
                if (elapsed < 3f) {
                    graphics.method_25294(0, 0, width, height, -1);
                } else {
                    float t = clamp01((elapsed - 3f) / 5f);
                    HudRenderer.drawSpark(graphics, width, height, 1f - easeInOutCubic(t), 1f);
                }
            }
            case SHATTER -> renderShatter(graphics, width, height, elapsed);
            default -> {
            }
        }
    }

    /**
     * One triangle piece: resting vertices and centroid in screen pixels, velocity in pixels per
     * tick, spin in degrees per tick, and an angle and scale passed through to the shader path.
     */
    private static final class Shard {
        final float[] xs = new float[3];
        final float[] ys = new float[3];
        float cx;
        float cy;
        float vx;
        float vy;
        float spin;
        float angle;
        float scale;
    }

    /**
     * Animates the shard pieces for the given elapsed ticks since SHATTER began; the motion is a
     * closed-form function of time, so no per-frame state is updated.
     */
    private static void renderShatter(class_332 graphics, int width, int height, float elapsed) {
        if (shards == null) {
            shards = buildShards(width, height);
        }

        boolean shaderOn = ShatterShader.isAvailable();
        // Pieces stay fully opaque for 8 ticks, then fade out over the next 6 and are invisible
        // from tick 14.
        float ttlFade = 1f - clamp01((elapsed - 8f) / 6f);
        // Motion starts 1 tick after the break, so the pieces hold still under the flash first.
        float t = Math.max(0f, elapsed - 1f);
        // Gravity of 0.25% of the screen height per tick squared, so the fall scales with
        // resolution.
        float gravity = height * 0.0025f;
        // Pieces shrink toward their centroids to 70% of their size over 13 ticks.
        float near = 1f - 0.3f * clamp01(t / 13f);
        int flashMode = elapsed < 2f ? 1 : 0;

        float[] dx = new float[3];
        float[] dy = new float[3];
        for (Shard s : shards) {
            float cx = s.cx + s.vx * t;
            // Centroid follows a ballistic path: linear velocity plus 0.5·g·t²; y grows downward
            // here, so the positive term pulls pieces down.
            float cy = s.cy + s.vy * t + 0.5f * gravity * t * t;
            float spin = (float) Math.toRadians(s.spin * t);
            float cosA = class_3532.method_15362(spin);
            float sinA = class_3532.method_15374(spin);
            // Each vertex is scaled about the centroid, rotated by spin·t degrees and moved to the
            // new centroid.
            for (int v = 0; v < 3; v++) {
                float ox = (s.xs[v] - s.cx) * near;
                float oy = (s.ys[v] - s.cy) * near;
                dx[v] = cx + ox * cosA - oy * sinA;
                dy[v] = cy + ox * sinA + oy * cosA;
            }
            graphics.method_51448().pushMatrix();
            // maps the 64-unit reference triangle onto this shard's current corners
            graphics.method_51448().mul(new Matrix3x2f(
                    (dx[1] - dx[0]) / 64f, (dy[1] - dy[0]) / 64f,
                    (dx[2] - dx[0]) / 64f, (dy[2] - dy[0]) / 64f,
                    dx[0], dy[0]));
            if (shaderOn) {
                HudRenderer.drawHueSpot(graphics, cx / width, cy / height, s.angle + spin * 0.8f, s.scale,
                        ttlFade, elapsed < 2f);
            } else {
                HudRenderer.drawBarTile(graphics, HudRenderer.PEARL, ttlFade, flashMode);
            }
            graphics.method_51448().popMatrix();
        }
        // White flash over the first 2 ticks, fading from 75% to 0.
        if (elapsed < 2f) {
            graphics.method_25294(0, 0, width, height,
                    HudRenderer.withAlpha(0.75f * (1f - elapsed / 2f), HudRenderer.WHITE));
        }
    }

    /**
     * Cuts the screen into a jittered grid and splits each cell into two triangles. The result is
     * the same for the same size and shatterOffset, since all randomness comes from the
     * index-seeded noise.
     */
    private static Shard[] buildShards(int width, int height) {
        int cols = SHARD_COLS;
        int rows = SHARD_ROWS;
        float stepX = width / (float) cols;
        float stepY = height / (float) rows;
        float[][] px = new float[cols + 1][rows + 1];
        float[][] py = new float[cols + 1][rows + 1];
        for (int i = 0; i <= cols; i++) {
            for (int j = 0; j <= rows; j++) {
                boolean borderX = i == 0 || i == cols;
                boolean borderY = j == 0 || j == rows;
                // Inner grid points move up to ±35% of a cell; border points stay on the screen
                // edge, so the pieces still cover the screen from edge to edge.
                px[i][j] = i * stepX + (borderX ? 0f : (noise(i, j, 1) - 0.5f) * 0.7f * stepX);
                py[i][j] = j * stepY + (borderY ? 0f : (noise(i, j, 2) - 0.5f) * 0.7f * stepY);
            }
        }
        // Burst origin sits at the vertical middle, shifted sideways by half of shatterOffset
        // times the width.
        float originX = width * (0.5f + WarpController.shatterOffset * 0.5f);
        float originY = height * 0.5f;

        List<Shard> list = new ArrayList<>();
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                int[][] corner = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                // each grid cell is split into two triangles along a random diagonal
                boolean flip = noise(i, j, 3) < 0.5f;
                int[][][] tris = flip
                        ? new int[][][]{{corner[0], corner[1], corner[2]}, {corner[0], corner[2], corner[3]}}
                        : new int[][][]{{corner[0], corner[1], corner[3]}, {corner[1], corner[2], corner[3]}};
                for (int t = 0; t < 2; t++) {
                    Shard s = new Shard();
                    for (int v = 0; v < 3; v++) {
                        s.xs[v] = px[tris[t][v][0]][tris[t][v][1]];
                        s.ys[v] = py[tris[t][v][0]][tris[t][v][1]];
                    }
                    s.cx = (s.xs[0] + s.xs[1] + s.xs[2]) / 3f;
                    s.cy = (s.ys[0] + s.ys[1] + s.ys[2]) / 3f;
                    float ox = s.cx - originX;
                    float oy = s.cy - originY;
                    // Distance is floored at 1 so a centroid exactly at the origin does not divide
                    // by zero.
                    float dist = Math.max(1f, class_3532.method_15355(ox * ox + oy * oy));
                    // Outward speed ranges from 1.2% to 3.7% of the screen height per tick, and a
                    // small upward kick is added in vy.
                    float speed = height * (0.012f + 0.025f * noise(i, j, 4 + t));
                    s.vx = ox / dist * speed;
                    s.vy = oy / dist * speed - height * 0.004f;
                    // Spin of 4 to 18 degrees per tick with a random sign; angle varies by ±0.875
                    // and is flipped by π for about a third of the pieces.
                    s.spin = (4f + 14f * noise(i, j, 6 + t)) * (noise(i, j, 8 + t) < 0.5f ? -1f : 1f);
                    s.angle = (noise(i, j, 10 + t) - 0.5f) * 1.75f + (noise(i, j, 14 + t) < 0.34f ? 3.1415927f : 0f);
                    s.scale = 0.82f + 0.45f * noise(i, j, 12 + t);
                    list.add(s);
                }
            }
        }
        return list.toArray(new Shard[0]);
    }

    /**
     * Hashes the cell and salt with integer mixing and returns the low 24 bits scaled to [0, 1);
     * different salts give independent values for the same cell.
     */
    private static float noise(int i, int j, int salt) {
        int n = i * 374761393 + j * 668265263 + salt * 1274126177;
        n = (n ^ (n >>> 13)) * 1274126177;
        n ^= n >>> 16;
        return (n & 0xFFFFFF) / 16777216f;
    }

    private static void renderTitleGlyph(class_332 graphics, class_327 font, Projector.Panel panel) {
        graphics.method_51439(font, (class_2561) panel.content, 1, 9,
                HudRenderer.withAlpha(panel.alpha, HudRenderer.DARK_SLATE), false);
    }

    /**
     * The first and last of the 14 segments get end styles 1 and 2, and the rest style 4; reveal
     * tells how much of each is drawn.
     */
    private static void renderRule(class_332 graphics, Projector.Panel panel, float elapsedTicks) {
        int style = panel.index == 0 ? 1 : panel.index == 13 ? 2 : 4;
        HudRenderer.drawRule(graphics, 0, 3, panel.width, HudRenderer.STEEL,
                panel.reveal, panel.alpha, style);
    }

    /**
     * Draws an item slot: a hover glow in the set's colour, a drop border, a face that flashes on
     * selection, and the item icon once alpha is above 0.5.
     */
    private static void renderItem(class_332 graphics, Projector.Panel panel,
                                   float elapsedTicks, float partialTick) {
        int i = panel.index;
        SkillSet set = WarpController.getSpell(i);
        float fill = WarpController.getFill(panel.name, partialTick);
        float flash = slotFlash(i, elapsedTicks);
        float alpha = panel.alpha;
        // set.index is used directly as a colour here and in the other draw methods.
        int color = set.index;

        HudRenderer.drawGlow(graphics, -4, -4, 34, color, 0.5f * fill * alpha, 2);
        HudRenderer.drawBorder(graphics, 2, 4, 22, 22, HudRenderer.DARK_NAVY, 0.18f * alpha, 3, false);

        int fillColor = HudRenderer.lerpColor(HudRenderer.SOFT_WHITE, HudRenderer.AMBER, flash);
        HudRenderer.drawGlow(graphics, 2, 2, 22, fillColor, alpha, 4);
        HudRenderer.drawGlow(graphics, 2, 2, 22,
                flash > 0.5f ? HudRenderer.WHITE : HudRenderer.lerpColor(HudRenderer.SILVER, color, fill), alpha, flash > 0.5f ? 3 : 1);
        if (alpha > 0.5f) {
            graphics.method_51427(WarpController.magicStacks.get(i), 5, 5);
            // The veil is drawn over the icon at 55% so an item that is not carried looks washed
            // out.
            if (!WarpController.ownedMagic[i]) {
                // veils items the player is not carrying
                HudRenderer.drawGlow(graphics, 3, 3, 20, fillColor, 0.55f * alpha, 0);
            }
        }
    }

    private static void renderLabel(class_332 graphics, class_327 font, Projector.Panel panel) {
        float alpha = panel.alpha;
        HudRenderer.drawBorder(graphics, 0, 2, panel.width, panel.height,
                HudRenderer.DARK_NAVY, 0.12f * alpha, 3, false);
        HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height, HudRenderer.SOFT_WHITE, alpha, 3, true);
        class_2561 text = (class_2561) panel.content;
        if (alpha > 0.05f) {
            graphics.method_51439(font, text, (panel.width - font.method_27525(text)) / 2, 4,
                    HudRenderer.withAlpha(alpha, HudRenderer.DARK_SLATE), false);
        }
    }

    /**
     * Detail panel frame with a 2-pixel accent in the set's colour along the top; the contents
     * come from layoutItemPanel in draw mode.
     */
    private static void renderPanel(class_332 graphics, class_327 font, Projector.Panel panel) {
        float alpha = panel.alpha;
        SkillSet set = WarpController.getSpell(panel.index);
        HudRenderer.drawBorder(graphics, 0, 4, panel.width, panel.height, HudRenderer.DARK_NAVY, 0.16f * alpha, 1, true);
        HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height, HudRenderer.SOFT_WHITE, alpha, 1, true);
        HudRenderer.drawPanel(graphics, 3, 0, panel.width - 6, 2, set.index, alpha, 0, false);
        layoutItemPanel(graphics, font, panel.index, alpha, panel.reveal);
    }

    /** Lays out (and, with a non-null graphics, draws) the item panel; returns its height. */
    private static int layoutItemPanel(class_332 graphics, class_327 font, int index, float alpha, float reveal) {
        SkillItem item = WarpController.magicItems.get(index);
        SkillSet set = item.skill;
        boolean carried = WarpController.ownedMagic[index];
        // Text follows alpha times reveal, while the frames and rules use alpha alone; the draw
        // flag skips text below 0.02.
        float textAlpha = alpha * reveal;
        boolean draw = graphics != null && textAlpha > 0.02f;
        int y = 9;
        String name = WarpController.magicStacks.get(index).method_7964().getString();
        // Letter-spaced wrap at 104 wide; a name that would need more than 3 lines is wrapped
        // again as plain uppercase.
        List<class_5481> lines = wrapSpaced(font, name, 104);
        if (lines.size() > 3) {
            lines = font.method_1728(HudRenderer.caption(name.toUpperCase(Locale.ROOT)), 104);
        }
        for (class_5481 line : lines) {
            if (draw) {
                graphics.method_51430(font, line, (120 - font.method_30880(line)) / 2, y,
                        HudRenderer.withAlpha(textAlpha, HudRenderer.DARK_SLATE), false);
            }
            // Line advances run whether or not anything is drawn, so the measured height equals
            // the drawn one.
            y += 10;
        }
        y += 3;
        if (graphics != null) {
            HudRenderer.drawRule(graphics, 12, y, 96, HudRenderer.SILVER, 1f, textAlpha);
        }
        y += 6;
        if (graphics != null) {
            HudRenderer.drawBorder(graphics, 40, y + 2, 40, 40, HudRenderer.DARK_NAVY, 0.12f * alpha, 3, false);
            HudRenderer.drawGlow(graphics, 40, y, 40, HudRenderer.SOFT_WHITE, alpha, 4);
            HudRenderer.drawGlow(graphics, 40, y, 40, HudRenderer.SILVER, alpha, 1);
            if (reveal > 0.5f) {
                graphics.method_51448().pushMatrix();
                graphics.method_51448().translate(44f, y + 4f);
                graphics.method_51448().scale(2f, 2f);
                graphics.method_51427(WarpController.magicStacks.get(index), 0, 0);
                graphics.method_51448().popMatrix();
            }
        }
        // Skips the 40-square icon box plus 7; a one-line name and two lore lines give a total
        // height of 128.
        y += 47;
        List<class_5481> lore = font.method_1728(
                HudRenderer.text(class_2561.method_43471(item.method_7876() + ".lore")), 104);
        // At most 6 lore lines at 8 each, so long lore cannot push the panel past a fixed height.
        for (int i = 0; i < Math.min(6, lore.size()); i++) {
            if (draw) {
                graphics.method_51430(font, lore.get(i), (120 - font.method_30880(lore.get(i))) / 2, y,
                        HudRenderer.withAlpha(textAlpha, HudRenderer.STEEL), false);
            }
            y += 8;
        }
        y += 5;
        class_5250 status = HudRenderer.text(class_2561.method_43471(carried ? "gui.shooting_star_demo.void.carried"
                : "gui.shooting_star_demo.void.not_carried"));
        int statusWidth = font.method_27525(status) + 12;
        if (graphics != null) {
            HudRenderer.drawPanel(graphics, (120 - statusWidth) / 2, y, statusWidth, 12,
                    carried ? 15135979 : HudRenderer.PALE_GRAY, alpha, 3, true);
            if (draw) {
                graphics.method_51439(font, status, (120 - font.method_27525(status)) / 2, y + 3,
                        HudRenderer.withAlpha(textAlpha, carried ? HudRenderer.GREEN : HudRenderer.STEEL), false);
            }
        }
        y += 16;
        int count = set.skills.size();
        class_5250 skillsLine = HudRenderer.text(count == 1
                ? class_2561.method_43471("gui.shooting_star_demo.void.skills_one")
                : class_2561.method_43469("gui.shooting_star_demo.void.skills", Integer.valueOf(count)));
        if (draw) {
            graphics.method_51439(font, skillsLine, (120 - font.method_27525(skillsLine)) / 2, y,
                    HudRenderer.withAlpha(textAlpha, HudRenderer.STEEL), false);
        }
        y += 9;
        // Adds 7 of bottom padding.
        return y + 7;
    }

    /**
     * Greedy wrap of words rendered with spacedUpper, joined by three spaces; a single word wider
     * than maxWidth still gets its own line.
     */
    private static List<class_5481> wrapSpaced(class_327 font, String text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        String current = "";
        for (String word : text.trim().split(" +")) {
            String spaced = HudRenderer.spacedUpper(word);
            String joined = current.isEmpty() ? spaced : current + "   " + spaced;
            if (!current.isEmpty() && font.method_27525(HudRenderer.caption(joined)) > maxWidth) {
                lines.add(HudRenderer.caption(current).method_30937());
                current = spaced;
            } else {
                current = joined;
            }
        }
        if (!current.isEmpty()) {
            lines.add(HudRenderer.caption(current).method_30937());
        }
        return lines;
    }

    /**
     * Draws this piece's faint track, then the part of the handle inside it, converted to local
     * pixels from the piece's top: a piece over 100..84 with the handle over 90..50 fills rows 10
     * to 16.
     */
    private static void renderScrollBar(class_332 graphics, Projector.Panel panel) {
        float[] bounds = (float[]) panel.content;
        float alpha = panel.alpha;
        graphics.method_25294(1, 0, 3, panel.height, HudRenderer.withAlpha(0.35f * alpha, HudRenderer.SILVER));
        float top = Math.min(bounds[0], bounds[2]);
        float bottom = Math.max(bounds[1], bounds[3]);
        // No overlap means the handle is elsewhere on the track and this piece shows the track
        // only.
        if (top > bottom) {
            graphics.method_25294(0, Math.round(bounds[0] - top), 4, Math.round(bounds[0] - bottom),
                    HudRenderer.withAlpha(alpha, WarpController.getSpell(panel.index).index));
        }
    }

    /**
     * Draws the selection marker as an amber bar tile bent by a fixed affine matrix.
     */
    private static void renderCursor(class_332 graphics, Projector.Panel panel) {
        graphics.method_51448().pushMatrix();
        graphics.method_51448().mul(new Matrix3x2f(-0.09375F, 0.078125F, 0.0F, 0.15625F, 6.0F, 0.0F));
        HudRenderer.drawBarTile(graphics, HudRenderer.AMBER, panel.alpha, 2);
        graphics.method_51448().popMatrix();
    }

    /**
     * Card for a skill that is still locked: a faded icon, a "locked" label with a lock glyph at
     * the right, and the name and group ellipsized into the space between x 44 and that label.
     */
    private static void renderLockedSkill(class_332 graphics, class_327 font, Projector.Panel panel,
                                          ShootingStarMagic magic, float partialTick) {
        SkillSet set = WarpController.getSpell(panel.index);
        float fill = WarpController.getFill(panel.name, partialTick);
        float alpha = panel.alpha;
        HudRenderer.drawBorder(graphics, 0, 2, panel.width, panel.height, HudRenderer.DARK_NAVY, 0.12f * alpha, 1, false);
        HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height,
                HudRenderer.lerpColor(HudRenderer.SOFT_WHITE, HudRenderer.WHITE, fill), alpha, 1, true);
        if (fill > 0.01f) {
            HudRenderer.drawPanel(graphics, 0, 3, 3, panel.height - 6, set.index, alpha * fill, 0, false);
        }
        graphics.method_52707(class_10799.field_56883, set.getSkillId(magic), 6, 3, 32, 16,
                HudRenderer.withAlpha(alpha * 0.55f, HudRenderer.WHITE));
        if (alpha > 0.02f) {
            class_5250 locked = HudRenderer.text(class_2561.method_43471("gui.shooting_star_demo.void.locked"));
            int lockX = panel.width - 12;
            int lockedX = lockX - 4 - font.method_27525(locked);
            graphics.method_51439(font, locked, lockedX, 8, HudRenderer.withAlpha(alpha, HudRenderer.STEEL), false);
            drawLock(graphics, lockX, 11, alpha);
            int right = lockedX - 4;
            int color = HudRenderer.withAlpha(alpha, HudRenderer.MID_GRAY);
            graphics.method_51439(font, ellipsize(font, magic.getDisplayName(), right - 44, false), 44, 4, color, false);
            graphics.method_51439(font, ellipsize(font, magic.getGroup(), right - 44, true), 44, 12, color, false);
        }
    }

    /**
     * Lock glyph: a 7×5 body at (x, y) with a shackle bar 3 above and two legs joining it down to
     * the body.
     */
    private static void drawLock(class_332 graphics, int x, int y, float alpha) {
        int color = HudRenderer.withAlpha(alpha, HudRenderer.STEEL);
        graphics.method_25294(x, y, x + 7, y + 5, color);
        graphics.method_25294(x + 1, y - 3, x + 6, y - 2, color);
        graphics.method_25294(x + 1, y - 2, x + 2, y, color);
        graphics.method_25294(x + 5, y - 2, x + 6, y, color);
    }

    /**
     * ShootingStarMagic content goes to the locked layout; any other content is drawn as a usable
     * skill.
     */
    private static void renderSkillCard(class_332 graphics, class_327 font, Projector.Panel panel,
                                        float elapsedTicks, float partialTick) {
        if (panel.content instanceof ShootingStarMagic magic) {
            renderLockedSkill(graphics, font, panel, magic, partialTick);
            return;
        }
        Skill skill = (Skill) panel.content;
        SkillSet set = WarpController.getSpell(panel.index);
        boolean carried = WarpController.ownedMagic[panel.index];
        float fill = WarpController.getFill(panel.name, partialTick);
        float alpha = panel.alpha;

        // The amber stripe marks the skill the carried item currently has selected, and it wins
        // over the hover stripe.
        boolean on = carried && MagicManager.getSelected(set) == skill;
        HudRenderer.drawBorder(graphics, 0, 2, panel.width, panel.height,
                HudRenderer.DARK_NAVY, 0.12f * alpha, 1, false);
        HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height,
                HudRenderer.lerpColor(HudRenderer.SOFT_WHITE, HudRenderer.WHITE, fill), alpha, 1, true);
        if (on) {
            HudRenderer.drawPanel(graphics, 0, 3, 3, panel.height - 6, HudRenderer.AMBER, alpha, 0, false);
        } else if (fill > 0.01f) {
            HudRenderer.drawPanel(graphics, 0, 3, 3, panel.height - 6, set.index, alpha * fill, 0, false);
        }
        int cooldown = MagicManager.getCooldown(skill);
        // An icon on cooldown is tinted, and one that is not carried is drawn at 40% alpha.
        int iconTint = carried && cooldown > 0 ? 10132132 : HudRenderer.WHITE;
        graphics.method_52707(class_10799.field_56883, set.getSkillId(skill), 6, 3, 32, 16,
                HudRenderer.withAlpha(carried ? alpha : alpha * 0.4f, iconTint));
        if (alpha > 0.02f) {
            String keyName = SkillKeys.getKeyLabel(skill);
            // Right-side elements are laid out from the card's right edge inward: the key tag,
            // then the countdown; rightEdge then bounds the name and group text.
            int tag = measureTag(font, keyName);
            int rightEdge = panel.width - 5;
            if (tag > 0) {
                drawTag(graphics, font, keyName, rightEdge, 6,
                        !SkillKeys.getConflictingBindings(skill).isEmpty(), alpha);
                rightEdge -= tag + 4;
            }
            if (carried && cooldown > 0) {
                // Ticks rounded up to whole seconds: 21 ticks shows "2s" and 20 shows "1s".
                class_5250 countdown = HudRenderer.text((cooldown + 19) / 20 + "s");
                rightEdge -= font.method_27525(countdown);
                graphics.method_51439(font, countdown, rightEdge, 8,
                        HudRenderer.withAlpha(alpha, HudRenderer.STEEL), false);
                rightEdge -= 4;
                float ready = 1f - MagicManager.getCooldownFraction(skill);
                // A one-pixel bar along the bottom fills with the skill's colour as the cooldown
                // runs out.
                graphics.method_25294(6, panel.height - 2, panel.width - 6, panel.height - 1,
                        HudRenderer.withAlpha(0.12f * alpha, HudRenderer.DARK_SLATE));
                graphics.method_25294(6, panel.height - 2, 6 + Math.round((panel.width - 12) * ready),
                        panel.height - 1, HudRenderer.withAlpha(alpha, skill.getColor()));
            }
            graphics.method_51439(font, ellipsize(font, skill.getDisplayName(), rightEdge - 44, false),
                    44, 4, HudRenderer.withAlpha(alpha, carried ? HudRenderer.DARK_SLATE : HudRenderer.MID_GRAY), false);
            graphics.method_51439(font, ellipsize(font, skill.getGroup(), rightEdge - 44, true),
                    44, 12, HudRenderer.withAlpha(alpha, carried ? HudRenderer.STEEL : HudRenderer.MID_GRAY), false);
        }
        // A skill just cast flashes amber for 6 ticks.
        if (panel.name.equals(WarpController.castingAction)) {
            float flash = 1f - clamp01((elapsedTicks - WarpController.castingTick) / 6f);
            HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height,
                    HudRenderer.AMBER, 0.55f * flash * alpha, 1, false);
        }
    }

    /**
     * Draws one tuning slider: a track from 44 to 112, filled up to the current fraction, a tick
     * at the default value, a knob, the label and the value text.
     */
    private static void renderTuneCard(class_332 graphics, class_327 font, Projector.Panel panel, float partialTick) {
        Skill skill = (Skill) panel.content;
        int kind = tuneKind(panel.name);
        float fill = WarpController.getFill(panel.name, partialTick);
        boolean focused = panel.name.equals(WarpController.activeAction);
        float alpha = panel.alpha;

        HudRenderer.drawBorder(graphics, 0, 1, panel.width, panel.height, HudRenderer.DARK_NAVY,
                0.08f * alpha, 0, false);
        HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height,
                HudRenderer.lerpColor(HudRenderer.SOFT_WHITE, HudRenderer.WHITE, fill), alpha, 0, true);

        int fillX = 44 + Math.round(68f * fractionOf(skill, kind));
        // Marks the range's fallback value for power and speed; damage is marked at the far end, x
        // 112.
        int markX = 44 + Math.round(68f * (kind == 0 ? skill.getPowerRange().toFraction(skill.getPowerRange().fallback())
                : kind == 2 ? PowerLevel.DEFAULT_RANGE.toFraction(PowerLevel.DEFAULT_RANGE.fallback()) : 1f));
        HudRenderer.drawPanel(graphics, 44, 4, 68, 3, HudRenderer.PALE_GRAY, alpha, 3, true);
        // A fill narrower than 2 pixels is skipped.
        if (fillX - 44 >= 2) {
            HudRenderer.drawPanel(graphics, 44, 4, fillX - 44, 3, skill.getColor(), alpha, 3, false);
        }
        graphics.method_25294(markX, 1, markX + 1, 3, HudRenderer.withAlpha(0.7f * alpha, HudRenderer.STEEL));
        HudRenderer.drawGlow(graphics, fillX - 4, 1, 9, HudRenderer.SOFT_WHITE, alpha, 4);
        int headColor = focused ? HudRenderer.AMBER
                : HudRenderer.lerpColor(HudRenderer.SILVER, skill.getColor(), fill);
        HudRenderer.drawGlow(graphics, fillX - 4, 1, 9, headColor, alpha,
                focused ? 3 : 1);

        if (alpha > 0.02f) {
            // The power label reads "power" for logarithmic ranges and "radius" otherwise.
            graphics.method_51439(font, HudRenderer.text(class_2561.method_43471(
                            "gui.shooting_star_demo.void." + (kind == 1 ? "damage"
                                    : kind == 2 ? "speed" : skill.getPowerRange().logarithmic() ? "power" : "radius"))),
                    6, 2, HudRenderer.withAlpha(alpha, HudRenderer.STEEL), false);
            // Infinite damage draws two small glows side by side instead of a number.
            if (kind == 1 && SkillSettings.getDamage(skill) == Float.POSITIVE_INFINITY) {
                HudRenderer.drawGlow(graphics, panel.width - 17, 3, 6, HudRenderer.DARK_SLATE, alpha, 1);
                HudRenderer.drawGlow(graphics, panel.width - 12, 3, 6, HudRenderer.DARK_SLATE, alpha, 1);
            } else {
                class_5250 value = HudRenderer.text(kind == 0
                        ? formatValue(skill.getPowerRange(), SkillSettings.getPower(skill))
                        : kind == 2 ? formatValue(PowerLevel.DEFAULT_RANGE, SkillSettings.getSpeed(skill))
                        : formatCount(SkillSettings.getDamage(skill)));
                graphics.method_51439(font, value, panel.width - 6 - font.method_27525(value), 2,
                        HudRenderer.withAlpha(alpha, HudRenderer.DARK_SLATE), false);
            }
        }
    }

    /**
     * Over-power warning: a tinted card with a red stripe, an alert icon and title, and the body
     * text naming the maximum.
     */
    private static void renderWarning(class_332 graphics, class_327 font, Projector.Panel panel) {
        Skill skill = (Skill) panel.content;
        float alpha = panel.alpha;
        HudRenderer.drawBorder(graphics, 0, 3, panel.width, panel.height,
                HudRenderer.DARK_NAVY, 0.18f * alpha, 1, false);
        HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height, 16774131, alpha, 1, true);
        HudRenderer.drawPanel(graphics, 0, 3, 3, panel.height - 6, WARN_COLOR, alpha, 0, false);
        if (alpha < 0.02f) {
            return;
        }
        drawAlertIcon(graphics, 12, 4, alpha);
        graphics.method_51439(font, HudRenderer.text(class_2561.method_43471(
                        "gui.shooting_star_demo.void.warn_title")),
                20, 5, HudRenderer.withAlpha(alpha, WARN_COLOR), false);
        class_5250 body = HudRenderer.text(class_2561.method_43469(
                "gui.shooting_star_demo.void.warn",
                formatValue(skill.getPowerRange(), skill.getMaxPower())));
        int y = 16;
        // Lines are dropped once y passes height − 8; a 40-tall card fits lines at 16, 24 and 32.
        for (class_5481 line : font.method_1728(body, panel.width - 16)) {
            if (y > panel.height - 8) {
                break;
            }
            graphics.method_51430(font, line, 8, y, HudRenderer.withAlpha(alpha, HudRenderer.STEEL), false);
            y += 8;
        }
    }

    /**
     * Warning triangle 9 rows tall that widens by one pixel on each side every two rows, from 1
     * pixel to 9, with a white bar and dot cut in.
     */
    private static void drawAlertIcon(class_332 graphics, int cx, int cy, float alpha) {
        for (int row = 0; row < 9; row++) {
            int half = (row + 1) / 2;
            graphics.method_25294(cx - half, cy + row, cx + half + 1, cy + row + 1, HudRenderer.withAlpha(alpha, WARN_COLOR));
        }
        graphics.method_25294(cx, cy + 3, cx + 1, cy + 6, HudRenderer.withAlpha(alpha, HudRenderer.WHITE));
        graphics.method_25294(cx, cy + 7, cx + 1, cy + 8, HudRenderer.withAlpha(alpha, HudRenderer.WHITE));
    }

    /**
     * Linear ranges show rounded integers, e.g. 7.6 as "8". Logarithmic ones show a multiplier:
     * 0.5 becomes "0.5×", 0.25 stays "0.25×", 3.14 becomes "3.1×", 12 becomes "12×" and 12.5 stays
     * "12.5×".
     */
    static String formatValue(ValueRange spec, float value) {
        if (!spec.logarithmic()) {
            return Integer.toString(Math.round(value));
        }
        String number;
        if (value < 1f) {
            number = String.format(Locale.ROOT, "%.2f", value);
            // Removes a single trailing zero in the two-decimal case only.
            if (number.endsWith("0")) {
                number = number.substring(0, number.length() - 1);
            }
        } else if (value < 10f) {
            number = String.format(Locale.ROOT, "%.1f", value);
        } else {
            number = value == Math.round(value)
                    ? Integer.toString(Math.round(value))
                    : String.format(Locale.ROOT, "%.1f", value);
        }
        return number + "\u00d7";
    }

    /**
     * Infinity shows as "∞"; any other value is rounded to an integer.
     */
    static String formatCount(float value) {
        return value == Float.POSITIVE_INFINITY ? "\u221E" : Integer.toString(Math.round(value));
    }

    /**
     * Hint for a hovered slider: the skill name, a line specific to speed, power or damage, and
     * the shared how-to text, joined by " · ". A missing skill or range gives empty text.
     */
    private static class_2561 tuneTooltip(String action) {
        Skill skill = WarpController.findMagicByAction(action);
        if (skill == null || skill.getPowerRange() == null) {
            return class_2561.method_43473();
        }
        class_5250 tip;
        if (action.startsWith("speed:")) {
            tip = class_2561.method_43469("gui.shooting_star_demo.tune.speed",
                    formatValue(PowerLevel.DEFAULT_RANGE, SkillSettings.getSpeed(skill)));
        } else if (action.startsWith("power:")) {
            ValueRange spec = skill.getPowerRange();
            float value = SkillSettings.getPower(skill);
            // The power key is per skill id; the second argument is the value times displayScale
            // with thousands separators, e.g. 2.5 at a scale of 1000 gives "2,500".
            tip = class_2561.method_43469("gui.shooting_star_demo.tune." + skill.getId(),
                    formatValue(spec, value),
                    String.format(Locale.ROOT, "%,d", Math.round(value * spec.displayScale())));
        } else {
            float value = SkillSettings.getDamage(skill);
            // Damage is also shown halved: 7 gives 3.5 and 8 gives 4.
            float maxHearts = value / 2f;
            tip = value == Float.POSITIVE_INFINITY
                    ? class_2561.method_43471("gui.shooting_star_demo.tune.damage_infinite")
                    : class_2561.method_43469("gui.shooting_star_demo.tune.damage", formatCount(value),
                    maxHearts == Math.round(maxHearts)
                            ? Integer.toString(Math.round(maxHearts))
                            : String.format(Locale.ROOT, "%.1f", maxHearts));
        }
        return class_2561.method_43470(skill.getDisplayName() + " \u00b7 ").method_10852(tip)
                .method_27693(" \u00b7 ").method_10852(class_2561.method_43471("gui.shooting_star_demo.tune.how"));
    }

    /**
     * Width of a key tag, 4 pixels of left padding plus 3 on the right around the text; an empty
     * label gives 0 so no tag is drawn.
     */
    private static int measureTag(class_327 font, String text) {
        return text.isEmpty() ? 0 : font.method_27525(HudRenderer.text(text)) + 7;
    }

    /**
     * Right-aligned tag; a clashing binding switches its fill and text to warning colours.
     */
    private static void drawTag(class_332 graphics, class_327 font, String text,
                                int right, int y, boolean clash, float alpha) {
        int width = measureTag(font, text);
        HudRenderer.drawPanel(graphics, right - width, y, width, 10, clash ? 16507875 : HudRenderer.SOFT_WHITE, alpha, 0, true);
        graphics.method_51439(font, HudRenderer.text(text), right - width + 4, y + 2,
                HudRenderer.withAlpha(alpha, clash ? HudRenderer.RED : HudRenderer.STEEL), false);
    }

    /**
     * Drops one character at a time, trims trailing whitespace and appends "…" until the text
     * fits. If even one character plus "…" is too wide, that last attempt is returned anyway.
     * plain chooses between the two text styles.
     */
    private static class_2561 ellipsize(class_327 font, String text, int width, boolean plain) {
        class_5250 full = plain ? HudRenderer.text(text) : HudRenderer.caption(text);
        if (font.method_27525(full) <= width) {
            return full;
        }
        String clipped = text;
        while (clipped.length() > 1) {
            clipped = clipped.substring(0, clipped.length() - 1);
            full = plain ? HudRenderer.text(clipped.strip() + "\u2026")
                    : HudRenderer.caption(clipped.strip() + "\u2026");
            if (font.method_27525(full) <= width) {
                return full;
            }
        }
        return full;
    }

    /**
     * Card frame with a 22-tall header band and a separator line; the body is drawn only once the
     * reveal is above 0.01.
     */
    private static void renderInfoCard(class_332 graphics, class_327 font, Projector.Panel panel,
                                       float elapsedTicks, float partialTick) {
        WarpController.ActiveCast cast = (WarpController.ActiveCast) panel.content;
        float alpha = panel.alpha;

        HudRenderer.drawBorder(graphics, 0, 6, panel.width, panel.height, HudRenderer.DARK_NAVY, 0.22f * alpha, 2, true);
        HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height, HudRenderer.SOFT_WHITE, alpha, 2, true);

        HudRenderer.drawPanel(graphics, 1, 1, panel.width - 2, 22, HudRenderer.PALE_GRAY, alpha, 2, false);
        graphics.method_25294(1, 23, panel.width - 1, 24, HudRenderer.withAlpha(alpha, HudRenderer.SILVER));

        if (panel.reveal > 0.01f) {
            renderCardBody(graphics, font, cast, panel.width, alpha, panel.reveal, partialTick);
        }
    }

    /**
     * Letter-spaced title, or plain uppercase when the spaced form is wider than INFO_TEXT_WIDTH;
     * draw false only measures.
     */
    private static void drawCardTitle(class_332 graphics, class_327 font, String text,
                                      int width, int y, float alpha, boolean draw) {
        class_5250 caption = HudRenderer.text(HudRenderer.spacedUpper(text));
        if (font.method_27525(caption) > INFO_TEXT_WIDTH) {
            caption = HudRenderer.text(text.toUpperCase(Locale.ROOT));
        }
        if (draw) {
            graphics.method_51439(font, caption, (width - font.method_27525(caption)) / 2, y,
                    HudRenderer.withAlpha(alpha, HudRenderer.STEEL), false);
        }
    }

    /** Lays out (and, with a non-null graphics, draws) the info card body; returns the card height. */
    private static int renderCardBody(class_332 graphics, class_327 font, WarpController.ActiveCast cast, int width,
                                      float alpha, float reveal, float partialTick) {
        // Three layouts: a locked magic, a usable skill, or the bare item when the cast has no
        // magic. Each advances y the same way whether or not it draws.
        float fadeAlpha = alpha * reveal;
        boolean draw = graphics != null && fadeAlpha > 0.02f;
        Skill skill = cast.magic;
        int entry = cast.slot;
        SkillSet set = WarpController.getSpell(entry);
        boolean carried = WarpController.ownedMagic[entry];
        String name = skill != null ? skill.getDisplayName()
                : WarpController.magicStacks.get(entry).method_7964().getString();

        class_2561 title = HudRenderer.caption(HudRenderer.spacedUpper(name));
        // A title that does not fit within 8 pixels of each edge is ellipsized as uppercase text.
        if (font.method_27525(title) > width - 16) {
            title = ellipsize(font, name.toUpperCase(Locale.ROOT), width - 16, false);
        }
        if (draw) {
            graphics.method_51439(font, title, (width - font.method_27525(title)) / 2, 8,
                    HudRenderer.withAlpha(fadeAlpha, HudRenderer.DARK_SLATE), false);
        }

        int y = 30;
        if (skill instanceof ShootingStarMagic locked) {
            if (graphics != null) {
                HudRenderer.drawBorder(graphics, 36, y + 2, 128, 64,
                        HudRenderer.DARK_NAVY, 0.16f * alpha, 0, false);
                if (reveal > 0.5f) {
                    graphics.method_51448().pushMatrix();
                    graphics.method_51448().translate(36f, y);
                    graphics.method_51448().scale(2f, 2f);
                    graphics.method_52707(class_10799.field_56883, set.getSkillId(locked), 0, 0, 64, 32,
                            HudRenderer.withAlpha(alpha, HudRenderer.WHITE));
                    graphics.method_51448().popMatrix();
                }
                graphics.method_73198(35, y - 1, 130, 66, HudRenderer.withAlpha(alpha, HudRenderer.SILVER));
            }
            y += 71;
            drawCardTitle(graphics, font, locked.getGroup(), width, y, fadeAlpha, draw);
            y += 12;
            class_5250 status = HudRenderer.text(
                    class_2561.method_43471("gui.shooting_star_demo.void.locked"));
            if (draw) {
                graphics.method_51439(font, status, (width - font.method_27525(status)) / 2, y,
                        HudRenderer.withAlpha(fadeAlpha, HudRenderer.STEEL), false);
            }
            y += 12;
            // The handle passed into the unlock message gets the same colour as in the credit
            // line.
            class_5250 handle = class_2561.method_43470(ShootingStarDemo.DEMO_HANDLE).method_54663(HANDLE_COLOR);
            for (class_5481 line : font.method_1728(HudRenderer.caption(class_2561.method_43469(
                            "gui.shooting_star_demo.void.unlocks_at", locked.formatCost(), handle)),
                    INFO_TEXT_WIDTH)) {
                if (draw) {
                    graphics.method_51430(font, line, (width - font.method_30880(line)) / 2, y,
                            HudRenderer.withAlpha(fadeAlpha, HudRenderer.DARK_SLATE), false);
                }
                y += 10;
            }
        } else if (skill != null) {
            if (graphics != null) {
                HudRenderer.drawBorder(graphics, 36, y + 2, 128, 64, HudRenderer.DARK_NAVY,
                        0.16f * alpha, 0, false);
                if (reveal > 0.5f) {
                    graphics.method_51448().pushMatrix();
                    graphics.method_51448().translate(36f, y);
                    graphics.method_51448().scale(2f, 2f);
                    HudDrawing.drawSkillSlot(graphics, set, skill, 0, 0);
                    HudDrawing.drawCooldownBar(graphics, font, skill, 0, 0);
                    graphics.method_51448().popMatrix();
                }
                // Outline around the 128×64 preview in the skill's colour, drawn even before the
                // preview itself appears at reveal 0.5.
                graphics.method_73198(35, y - 1, 130, 66, HudRenderer.withAlpha(alpha, skill.getColor()));
            }
            y += 71;
            drawCardTitle(graphics, font, skill.getGroup(), width, y, fadeAlpha, draw);
            y += 12;

            for (class_5481 line : font.method_1728(HudRenderer.caption(set.getDescription(skill)), INFO_TEXT_WIDTH)) {
                if (draw) {
                    graphics.method_51430(font, line, 10, y,
                            HudRenderer.withAlpha(fadeAlpha, HudRenderer.DARK_SLATE), false);
                }
                y += 10;
            }

            y += 4;
            if (graphics != null) {
                HudRenderer.drawRule(graphics, 10, y, 180, HudRenderer.SILVER, 1f, fadeAlpha);
            }
            y += 6;
            int cooldownTicks = MagicManager.getCooldown(skill);
            if (draw) {
                graphics.method_51439(font, HudRenderer.text(class_2561.method_43469(
                                "gui.shooting_star_demo.skill.recharge",
                                Integer.valueOf((MagicManager.getMaxCooldown(skill) + 19) / 20))),
                        10, y, HudRenderer.withAlpha(fadeAlpha, HudRenderer.STEEL), false);
                class_5250 status = HudRenderer.text(cooldownTicks > 0
                        ? class_2561.method_43469("gui.shooting_star_demo.skill.recharging",
                        Integer.valueOf((cooldownTicks + 19) / 20))
                        : class_2561.method_43471("gui.shooting_star_demo.skill.ready"));
                graphics.method_51439(font, status,
                        190 - font.method_27525(status), y,
                        HudRenderer.withAlpha(fadeAlpha, cooldownTicks > 0 ? HudRenderer.DARK_SLATE : HudRenderer.GREEN), false);
            }
            y += 9;
            if (graphics != null && cooldownTicks > 0) {
                // Remaining cooldown drawn as a 180-pixel bar that fills as the skill recharges.
                int fillPx = Math.round(180f * (1f - MagicManager.getCooldownFraction(skill)));
                graphics.method_25294(10, y, 190, y + 1,
                        HudRenderer.withAlpha(0.12f * fadeAlpha, HudRenderer.DARK_SLATE));
                graphics.method_25294(10, y, 10 + fillPx, y + 1,
                        HudRenderer.withAlpha(fadeAlpha, skill.getColor()));
            }
            y += 4;
            // While this skill waits for a key, its blinking prompt replaces the key and clash
            // lines; blink flips every 4 ticks.
            if (WarpController.pendingSkill == skill) {
                boolean blink = WarpController.tick / 4 % 2 == 0;
                for (class_5481 line : font.method_1728(HudRenderer.text(class_2561.method_43469(
                                "gui.shooting_star_demo.menu.binding", skill.getDisplayName())),
                        INFO_TEXT_WIDTH)) {
                    if (draw) {
                        graphics.method_51430(font, line, 10, y,
                                HudRenderer.withAlpha(fadeAlpha * (blink ? 1f : 0.55f), 13208082), false);
                    }
                    y += 9;
                }
            } else {
                class_304 bound = SkillKeys.getBinding(skill);
                // When bound.method_1415() is true the no-key text is shown; otherwise the key's
                // short label.
                class_5250 keyline = HudRenderer.text(bound.method_1415()
                        ? class_2561.method_43471("gui.shooting_star_demo.void.no_key")
                        : class_2561.method_43469("gui.shooting_star_demo.skill.key",
                        SkillKeys.getShortLabel(bound)));
                if (draw) {
                    graphics.method_51439(font, keyline, 10, y,
                            HudRenderer.withAlpha(fadeAlpha, HudRenderer.STEEL), false);
                }
                y += 9;
                List<class_304> clashing = SkillKeys.getConflictingBindings(skill);
                if (!clashing.isEmpty()) {
                    // Names only the first clashing binding, ellipsized to 180 pixels.
                    String label = class_2561.method_43469("gui.shooting_star_demo.skill.clash",
                            class_2561.method_43471(clashing.getFirst().method_1431())).getString();
                    if (draw) {
                        graphics.method_51439(font, ellipsize(font, label, 180, true),
                                10, y, HudRenderer.withAlpha(fadeAlpha, HudRenderer.RED), false);
                    }
                    y += 9;
                }
            }
            if (!carried) {
                if (draw) {
                    graphics.method_51439(font, HudRenderer.text(class_2561.method_43471(
                                    "gui.shooting_star_demo.void.not_carried_hint")),
                            10, y, HudRenderer.withAlpha(fadeAlpha, HudRenderer.STEEL), false);
                }
                y += 9;
            }

        } else {
            if (graphics != null) {
                // Item fallback: a 48-square framed slot with the item drawn at double size,
                // followed by the lore and a status line.
                HudRenderer.drawBorder(graphics, (width - 48) / 2, y + 2, 48, 48,
                        HudRenderer.DARK_NAVY, 0.12f * alpha, 3, false);
                HudRenderer.drawGlow(graphics, (width - 48) / 2, y, 48, HudRenderer.SOFT_WHITE, alpha, 4);
                HudRenderer.drawGlow(graphics, (width - 48) / 2, y, 48, set.index, alpha, 1);
                if (reveal > 0.5f) {
                    graphics.method_51448().pushMatrix();
                    graphics.method_51448().translate((width - 32) / 2f, y + 8f);
                    graphics.method_51448().scale(2f, 2f);
                    graphics.method_51427(WarpController.magicStacks.get(entry), 0, 0);
                    graphics.method_51448().popMatrix();
                }
            }
            y += 56;
            for (class_5481 line : font.method_1728(HudRenderer.caption(class_2561.method_43471(
                            WarpController.magicItems.get(entry).method_7876() + ".lore")),
                    INFO_TEXT_WIDTH)) {
                if (draw) {
                    graphics.method_51430(font, line, (width - font.method_30880(line)) / 2, y,
                            HudRenderer.withAlpha(fadeAlpha, HudRenderer.DARK_SLATE), false);
                }
                y += 10;
            }
            y += 4;
            if (graphics != null) {
                HudRenderer.drawRule(graphics, 10, y, 180, HudRenderer.SILVER, 1f, fadeAlpha);
            }
            y += 6;
            int count = set.skills.size();
            class_5250 status = HudRenderer.text(class_2561.method_43471(carried
                            ? "gui.shooting_star_demo.void.carried" : "gui.shooting_star_demo.void.not_carried")
                    .method_27693(" \u00b7 ")
                    .method_10852(count == 1 ? class_2561.method_43471("gui.shooting_star_demo.void.skills_one")
                            : class_2561.method_43469("gui.shooting_star_demo.void.skills", Integer.valueOf(count))));
            if (draw) {
                graphics.method_51439(font, status, (width - font.method_27525(status)) / 2, y,
                        HudRenderer.withAlpha(fadeAlpha, carried ? HudRenderer.GREEN : HudRenderer.STEEL), false);
            }
            y += 9;
            if (!carried) {
                class_5250 hint = HudRenderer.text(
                        class_2561.method_43471("gui.shooting_star_demo.void.not_carried_hint"));
                if (draw) {
                    graphics.method_51439(font, hint, (width - font.method_27525(hint)) / 2, y,
                            HudRenderer.withAlpha(fadeAlpha, HudRenderer.STEEL), false);
                }
                y += 9;
            }
        }

        // Ends with 10 of gap, the 16-tall button row and 10 below it; buttonRect finds the row at
        // height − 26.
        y += 10;
        return y + 16 + 10;
    }

    /**
     * One info-card button; a ":closing" suffix (8 characters) is removed to recover the action,
     * which picks the label and style.
     */
    private static void renderInfoButton(class_332 graphics, class_327 font, Projector.Panel panel, float partialTick) {
        WarpController.ActiveCast cast = (WarpController.ActiveCast) panel.content;
        String action = panel.name.endsWith(":closing") ? panel.name.substring(0, panel.name.length() - 8) : panel.name;
        float fill = WarpController.getFill(panel.name, partialTick);
        Skill skill = cast.magic;

        class_5250 label;
        int kind; // 0 plain, 1 disabled, 2 highlighted
        if (action.equals("info:setkey")) {
            label = class_2561.method_43471("gui.shooting_star_demo.void.set_key");
            // Set-key glows while this skill is the one waiting for a key.
            kind = WarpController.pendingSkill != null && WarpController.pendingSkill == skill ? 2 : 0;
        } else if (action.equals("info:select")) {
            SkillSet set = WarpController.getSpell(cast.slot);
            boolean carried = WarpController.ownedMagic[cast.slot];
            boolean on = carried && MagicManager.getSelected(set) == skill;
            label = class_2561.method_43471(on
                    ? "gui.shooting_star_demo.void.selected" : "gui.shooting_star_demo.void.select");
            // Select is disabled for an item that is not carried, plain once already selected, and
            // highlighted when it can be used.
            kind = !carried ? 1 : on ? 0 : 2;
        } else {
            label = class_2561.method_43471("gui.shooting_star_demo.void.close");
            kind = 0;
        }

        float alpha = panel.alpha;
        int edge = kind == 2 ? HudRenderer.lerpColor(HudRenderer.AMBER, 16765562, fill)
                : kind == 1 ? HudRenderer.PALE_GRAY : HudRenderer.lerpColor(HudRenderer.SOFT_WHITE, HudRenderer.CREAM, fill);
        // The drop border drops from 1 to 3 pixels as the hover fill grows.
        HudRenderer.drawBorder(graphics, 0, 1 + Math.round(2f * fill), panel.width, panel.height,
                HudRenderer.DARK_NAVY, (0.1f + 0.12f * fill) * alpha, 3, false);
        HudRenderer.drawPanel(graphics, 0, 0, panel.width, panel.height, edge, alpha, 3, true);
        class_5250 text = HudRenderer.text(label);
        if (alpha > 0.02f) {
            graphics.method_51439(font, text, (panel.width - font.method_27525(text)) / 2, 5,
                    HudRenderer.withAlpha(alpha,
                            kind == 1 ? HudRenderer.MID_GRAY : HudRenderer.DARK_SLATE), false);
        }
    }

    /**
     * Centre crosshair icon: it fades in from 4 to 8 ticks into WARP_IN, stays while OPEN, and
     * blends toward the hovered thing's accent colour.
     */
    private static void renderHintIcon(class_332 graphics, int width, int height, float elapsedTicks, float partialTick) {
        float hold = switch (WarpController.state) {
            case WARP_IN -> clamp01((elapsedTicks - WarpController.stateStartTick - 4f) / 4f);
            case OPEN -> 1f;
            default -> 0f;
        };
        if (hold <= 0f) {
            return;
        }
        String hover = WarpController.hoveredAction;
        float fill = hover == null ? 0f : WarpController.getFill(hover, partialTick);
        int accent = HudRenderer.AMBER;
        if (hover != null && hover.startsWith("item:")) {
            // Item hovers take their item's colour, skill hovers the selected item's colour, and
            // slider hovers the skill's own colour; otherwise amber remains.
            int index = WarpController.indexOfMagic(hover.substring(5));
            accent = index >= 0 ? WarpController.getSpell(index).index : accent;
        } else if (hover != null && hover.startsWith("skill:") && WarpController.selectedIndex >= 0) {
            accent = WarpController.getSpell(WarpController.selectedIndex).index;
        } else if (WarpController.isWheelAction(hover) && WarpController.findMagicByAction(hover) != null) {
            accent = WarpController.findMagicByAction(hover).getColor();
        }
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(width * 0.5f, height * 0.5f);
        HudRenderer.drawIcon(graphics, 0, 0, HudRenderer.lerpColor(HudRenderer.DARK_SLATE, accent, fill), fill, hold);
        // click burst
        float tapAge = (elapsedTicks - WarpController.lastSelectTick) / 5f;
        // For 5 ticks after a select, a glow burst grows from 10 to 28 pixels wide and fades out.
        if (tapAge >= 0f && tapAge < 1f) {
            int spread = Math.round(10f + 18f * easeOutCubic(tapAge));
            HudRenderer.drawGlow(graphics, -spread / 2, -spread / 2, spread, accent, (1f - tapAge) * hold, 1);
        }
        graphics.method_51448().popMatrix();
    }

    /**
     * Bottom hint line, first match wins: key-binding prompt, slider tooltip, cutscene hint,
     * locked-skill hint, then the default hint.
     */
    private static void renderHint(class_332 graphics, class_327 font, int width, int height,
                                   float elapsedTicks) {
        if (!WarpController.isOpen()) {
            return;
        }
        // A locked-skill hint needs no info card open and a "skill:" hover; the id after the
        // 6-character prefix goes to ShootingStarMagic.fromId, and a non-null result selects this
        // hint.
        ShootingStarMagic locked = (WarpController.activeCast == null && WarpController.hoveredAction != null
                && WarpController.hoveredAction.startsWith("skill:"))
                ? ShootingStarMagic.fromId(WarpController.hoveredAction.substring(6)) : null;
        class_2561 line;
        float alpha;
        int grey = HudRenderer.STEEL;
        if (WarpController.pendingSkill != null) {
            line = class_2561.method_43469("gui.shooting_star_demo.menu.binding", WarpController.pendingSkill.getDisplayName());
            alpha = 1f;
            grey = 13208082;
        } else if (WarpController.isWheelAction(WarpController.hoveredAction) && WarpController.activeCast == null) {
            line = tuneTooltip(WarpController.hoveredAction);
            alpha = 1f;
            grey = HudRenderer.DARK_SLATE;
        } else if ("switch:cutscenes".equals(WarpController.hoveredAction) && WarpController.activeCast == null) {
            line = class_2561.method_43469("gui.shooting_star_demo.void.cutscenes_hint",
                    class_2561.method_43471(CinematicController.isCutscenesEnabled()
                            ? "gui.shooting_star_demo.void.on" : "gui.shooting_star_demo.void.off"),
                    SkillKeys.getShortLabel(SkillKeys.cutscenesKey));
            alpha = 1f;
            grey = HudRenderer.DARK_SLATE;
        } else if (locked != null) {
            line = class_2561.method_43469("gui.shooting_star_demo.void.locked_hint", locked.getDisplayName());
            alpha = 1f;
            grey = HudRenderer.DARK_SLATE;
        } else {
            line = class_2561.method_43469("gui.shooting_star_demo.void.hint",
                    SkillKeys.getShortLabel(SkillKeys.skillMenuKey));
            // The default hint is timed on the whole-tick clock, not on the menu's open time: it
            // fades in between ticks 14 and 20 and out between 120 and 140.
            alpha = clamp01((elapsedTicks - 14f) / 6f)
                    * (1f - clamp01((elapsedTicks - 120f) / 20f));
        }
        if (alpha <= 0.02f) {
            return;
        }
        class_5250 text = HudRenderer.captionSized(line, class_310.method_1551().method_22683().method_4495());
        graphics.method_51439(font, text, (width - font.method_27525(text)) / 2, height - 16,
                HudRenderer.withAlpha(alpha, grey), false);
    }

    static float clamp01(float v) {
        return class_3532.method_15363(v, 0f, 1f);
    }

    /**
     * Fast start and slow finish: 0.5 maps to 0.875.
     */
    static float easeOutCubic(float t) {
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    static float cube(float t) {
        return t * t * t;
    }

    /**
     * Slow at both ends: 0.25 maps to 0.0625 and 0.75 to 0.9375.
     */
    static float easeInOutCubic(float t) {
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /**
     * Runs from 0 at t 0 to 1 at t 1 but overshoots in between, e.g. about 1.047 at t 0.8; callers
     * use this for the pop-in bounce.
     */
    static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        float x = t - 1f;
        return 1f + c3 * x * x * x + c1 * x * x;
    }

}
