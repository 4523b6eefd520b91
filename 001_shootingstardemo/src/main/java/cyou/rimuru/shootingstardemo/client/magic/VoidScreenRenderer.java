/*
 * Builds the spell menu as a set of flat cards placed in 3D space, draws them each frame, and
 * answers hit tests against them. Every entry point rebuilds the full element list from
 * ClientSpellMenu's static state through buildElements. That method derives each card's position,
 * scale, alpha and offset from the ticks elapsed since start stamps such as panelStart or
 * transitionStart, then hands every card to MenuLayout, whose transform and depth render and the
 * hit tests read. A rebuild also rewrites the shared scroll limits and clamps ClientSpellMenu's
 * scroll fields, so the hit-test helpers have the same side effects as a frame. The shatter
 * triangles are built lazily on first use and dropped by reset.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.magic.ClientSpellMenu.InfoCard;
import cyou.rimuru.shootingstardemo.client.magic.ClientSpellMenu.TransitionType;
import cyou.rimuru.shootingstardemo.client.magic.MenuLayout.MenuElement;
import cyou.rimuru.shootingstardemo.magic.MagicElement;
import cyou.rimuru.shootingstardemo.magic.MagicInstance;
import cyou.rimuru.shootingstardemo.magic.MagicItem;
import cyou.rimuru.shootingstardemo.magic.MagicTuning;
import cyou.rimuru.shootingstardemo.magic.SpellConfig;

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

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Holds only static members. The state it carries between calls is the last rendered element list,
 * the shard mesh, the scroll limits and savedSpan, all held in the static fields below.
 */
final class VoidScreenRenderer {

    // Element types, stored in MenuElement.type and dispatched in render().
    static final int TYPE_TITLE = 0;
    static final int TYPE_ITEM = 1;
    static final int TYPE_LABEL = 2;
    static final int TYPE_PANEL = 3;
    static final int TYPE_NOTCH = 4;
    static final int TYPE_SKILL = 5;
    static final int TYPE_INFO = 6;
    static final int TYPE_BUTTON = 7;
    static final int TYPE_RULE = 8;
    static final int TYPE_CREDIT = 9;
    static final int TYPE_SLIDER = 10;
    static final int TYPE_SWITCH = 11;
    static final int TYPE_SCROLL = 12;
    static final int TYPE_WARN = 13;

    /**
     * Used for the warning card's side strip, its title text and the warning triangle, so all
     * three match.
     */
    private static final int WARN_COLOR = 15026253;
    private static final int TITLE_HEIGHT = 30;
    /**
     * buildElements also uses the literals 14 and 7 (half of it) and 22 for these marks, and
     * drawRuleMark gives index 13 the end style, so changing the count means changing those values
     * together.
     */
    private static final int RULE_COUNT = 14;
    private static final int RULE_WIDTH = 22;
    /**
     * The item column sits at x -17, each 26-unit square. Row i is centred at firstRowY() - 26 *
     * i, so rows touch with no gap.
     */
    private static final int ITEM_X = -17;
    private static final int ITEM_SIZE = 26;
    private static final int ITEM_SPACING = 26;
    private static final int ITEM_TOP_OFFSET = -21;
    private static final int HANDLE_COLOR = 16724808;
    private static final int SKILL_X = 4;
    private static final int SKILL_WIDTH = 156;
    private static final int SKILL_HEIGHT = 22;
    /**
     * Distance from one skill row's top to the next. A compact row is 22 tall plus a 4-unit gap. A
     * tuned row is 22 plus the 37-unit slider block plus a 5-unit gap.
     */
    private static final int COMPACT_SLOT_HEIGHT = 26;
    private static final int TUNED_SLOT_HEIGHT = 64;
    private static final int SCROLL_X = 167;
    private static final int SCROLL_WIDTH = 4;
    private static final int SCROLL_TILE = 16;
    private static final int SLIDER_INSET = 12;
    private static final int SLIDER_WIDTH = 148;
    private static final int SLIDER_HEIGHT = 11;
    /**
     * Offsets from a skill row's centre to the centres of its power, damage and speed sliders, in
     * the same order as SLIDER_LABELS.
     */
    private static final int[] SLIDER_OFFSETS = {18, 30, 42};
    /**
     * These prefixes begin each slider's element id. tuneKindOf and tuneHint read the kind back
     * from the id, so the order power, damage, speed must stay in step with kinds 0, 1 and 2.
     */
    private static final String[] SLIDER_LABELS = {"power:", "damage:", "speed:"};
    private static final int TUNER_BLOCK = 37;
    private static final int WARN_HEIGHT = 40;
    /**
     * A row that has moved this far past either edge of the visible span is fully transparent. At
     * half this distance its visibility is 0.5.
     */
    private static final float FADE_DISTANCE = 12.0F;
    /**
     * The slider track runs from local x 44 to 44 + 68 = 112. sliderFractionOf computes fraction =
     * (x - 44) / 68, so x 78 gives 0.5, and elementPositionOf inverts the same formula.
     */
    private static final int SLIDER_X = 44;
    private static final int SLIDER_RANGE = 68;
    private static final int PANEL_X = -99;
    private static final int PANEL_WIDTH = 120;
    private static final int SWITCH_HEIGHT = 16;
    private static final int SWITCH_GAP = 6;
    private static final int INFO_WIDTH = 200;
    private static final float INFO_Z = 1.62F;
    private static final float ITEM_HOVER_LIFT = 0.1F;
    private static final float PULSE_DEPTH = 0.04F;
    private static final float SLIDER_HOVER_LIFT = 0.05F;
    private static final float SKILL_HOVER_LIFT = 0.1F;
    private static final int BUTTON_WIDTH = 58;
    private static final int BUTTON_HEIGHT = 16;
    private static final int PANEL_TEXT_WIDTH = 104;
    private static final int INFO_TEXT_WIDTH = 180;
    private static final int BUTTON_MARGIN = 9;
    private static final int NOTCH_WIDTH = 6;

    /**
     * Last list built by render, in build order. findElement searches it. It stays empty until the
     * first frame and after reset.
     */
    private static List<MenuElement> elements = List.of();
    /**
     * Built from the screen size on the first shatter frame and reused afterwards. reset sets it
     * back to null, so the next shatter builds a fresh mesh.
     */
    private static Shard[] shards;
    /**
     * Vertical limits of the skill-row window. updateScrollLimits rewrites them on every build,
     * and SkillScroll reads them through scrollRange and its clamp of top.
     */
    private static float scrollTop;
    private static float scrollBottom;
    /**
     * NaN means no cap. Otherwise updateScrollLimits narrows the scroll window to at most this
     * height. Other classes in the package can set it.
     */
    static float savedSpan = Float.NaN;

    private VoidScreenRenderer() {}

    /**
     * Clears only the element list and the shard mesh. savedSpan and the scroll limits keep their
     * values until the next build recomputes the limits.
     */
    static void reset() {
        elements = List.of();
        shards = null;
    }

    // === Frame render ===

    static void render(class_332 gui, float partialTick) {
        // sw and sh are the screen size used for layout and hit testing. The hit point is always
        // the screen centre (sw / 2, sh / 2).
        int sw = gui.method_51421();
        int sh = gui.method_51443();
        MagicRenderer.clearFrame(gui);

        // All animation timing below is measured in fractional ticks against start stamps kept by
        // ClientSpellMenu.
        float nowTicks = ClientSpellMenu.ticks + partialTick;

        // The tan(0.17°) factor also appears in updateScrollLimits, so a change to the angle or
        // the 35° value must be made in both places.
        MagicRenderer.setScale(class_310.method_1551().method_22683().method_4506() * 0.5F
                * (float) (Math.tan(Math.toRadians(0.17F)) / Math.tan(Math.toRadians(35.0))));

        // layoutBounds supplies the first two MenuLayout arguments. The hit-test entry points
        // fetch them the same way, so their layouts match the drawn one.
        float[] r = ClientSpellMenu.layoutBounds(partialTick);
        List<MenuElement> built = buildElements(new MenuLayout(r[0], r[1], sw, sh), nowTicks, partialTick);
        // Stored before hover and drag are resolved, so findElement already returns this frame's
        // elements to anything those calls reach.
        elements = built;

        // While a slider is focused, each frame feeds dragFocusedSlider the fraction under the
        // screen centre. That value is NaN when localPoint misses and can fall outside 0..1. Hover
        // stays pinned to the focused id, so the drag survives the pointer leaving the track.
        if (ClientSpellMenu.isOpen()) {
            if (ClientSpellMenu.focusedName != null) {
                ClientSpellMenu.dragFocusedSlider(sliderFractionOf(built, ClientSpellMenu.focusedName, sw, sh));
            }
            ClientSpellMenu.hoveredName = ClientSpellMenu.focusedName != null
                    ? ClientSpellMenu.focusedName : findHoveredName(built, sw, sh);
        }

        // The transition backdrop is drawn before any element, so it sits behind the whole menu.
        drawTransitionFrame(gui, sw, sh, nowTicks, partialTick);

        class_327 tr = class_310.method_1551().field_1772;
        // A sorted copy is drawn, so the stored elements list keeps its build order.
        List<MenuElement> draw = new ArrayList<>(built);
        // Far → near, so closer slots overdraw farther ones on screen.
        draw.sort(Comparator.comparingDouble((MenuElement e) -> e.depth).reversed());
        for (MenuElement e : draw) {
            // Skips elements that received no transform and those at alpha 0.004 or below.
            // Anything that faint would not show but would still cost a draw.
            if (e.transform == null || e.alpha <= 0.004F) continue;
            MagicRenderer.clearFrame(gui);
            gui.method_51448().method_22903();
            gui.method_51448().method_34425(MagicRenderer.toMatrix4f(e.transform));
            switch (e.type) {
                case TYPE_TITLE -> drawLabelText(gui, tr, e);
                case TYPE_ITEM -> drawItemIcon(gui, e, nowTicks, partialTick);
                case TYPE_LABEL -> drawItemLabel(gui, tr, e);
                case TYPE_PANEL -> drawElementPanel(gui, tr, e);
                case TYPE_NOTCH -> drawNotch(gui, e);
                case TYPE_SKILL -> drawSkillEntry(gui, tr, e, nowTicks, partialTick);
                case TYPE_INFO -> drawInfoCard(gui, tr, e, nowTicks, partialTick);
                case TYPE_BUTTON -> drawButton(gui, tr, e, partialTick);
                case TYPE_RULE -> drawRuleMark(gui, e, nowTicks);
                case TYPE_CREDIT -> drawCreditLine(gui, tr, e);
                case TYPE_SLIDER -> drawTuneBar(gui, tr, e, partialTick);
                case TYPE_SWITCH -> drawCutsceneSwitch(gui, tr, e, partialTick);
                case TYPE_SCROLL -> drawScrollTile(gui, e);
                case TYPE_WARN -> drawWarnCard(gui, tr, e);
                default -> {
                }
            }
            gui.method_51448().method_22909();
        }

        // The crosshair and hint are drawn last in screen space, on top of every element.
        drawCrosshair(gui, sw, sh, nowTicks, partialTick);
        drawHint(gui, tr, sw, sh, nowTicks);
    }

    // === Hit testing ===

    static String hoveredActionAt(int screenWidth, int screenHeight, float partialTick) {
        // Rebuilds the list for this partialTick instead of reading the cached elements. Like any
        // build, this also clamps the shared scroll state.
        float[] r = ClientSpellMenu.layoutBounds(partialTick);
        MenuLayout layout = new MenuLayout(r[0], r[1], screenWidth, screenHeight);
        List<MenuElement> events = buildElements(layout, ClientSpellMenu.ticks + partialTick, partialTick);
        return findHoveredName(events, screenWidth, screenHeight);
    }

    /**
     * Returns the first match in the last rendered list. Ids such as "label" can occur more than
     * once, and the method returns null before the first frame or when no element has that id.
     */
    static MenuElement findElement(String name) {
        for (MenuElement e : elements) if (e.id.equals(name)) return e;
        return null;
    }

    static float sliderFractionAt(String name, int screenWidth, int screenHeight, float partialTick) {
        float[] r = ClientSpellMenu.layoutBounds(partialTick);
        List<MenuElement> events = buildElements(
                new MenuLayout(r[0], r[1], screenWidth, screenHeight),
                ClientSpellMenu.ticks + partialTick, partialTick);
        return sliderFractionOf(events, name, screenWidth, screenHeight);
    }

    /** Fraction along a slider's track under the screen centre, or NaN. */
    private static float sliderFractionOf(List<MenuElement> events, String name, float sw, float sh) {
        // Only the first element with the id is used. The result is not clamped, so a centre point
        // left of the track gives a negative fraction, for example x 30 gives -0.21.
        for (MenuElement e : events) {
            if (!e.id.equals(name)) continue;
            Vector2f p = e.localPoint(sw * 0.5F, sh * 0.5F);
            return p == null ? Float.NaN : (p.x - SLIDER_X) / SLIDER_RANGE;
        }
        return Float.NaN;
    }

    /**
     * Returns 0 for an id with no instance or with an untunable instance. Otherwise the slider
     * kind is read from the id.
     */
    static float getSkillTuneFraction(String name) {
        MagicInstance instance = ClientSpellMenu.instanceFor(name);
        if (instance == null || instance.tuning() == null) return 0.0F;
        return tuneFraction(instance, tuneKindOf(name));
    }

    /** 0 = power, 1 = damage, 2 = speed. */
    private static int tuneKindOf(String name) {
        // Uses contains, so previous-panel ids such as "slider.prev:power:..." map to the same
        // kind. Any id without "power:" or "speed:" is treated as damage.
        return name.contains("power:") ? 0 : name.contains("speed:") ? 2 : 1;
    }

    /**
     * Power uses the instance's own config and speed uses the shared SPEED_CONFIG. Damage is a
     * discrete step index spread over 0..1, so with five steps, step 2 gives 2 / 4 = 0.5.
     */
    private static float tuneFraction(MagicInstance instance, int kind) {
        return switch (kind) {
            case 0 -> instance.tuning().toFraction(ClientSpellCosts.powerOf(instance));
            case 2 -> MagicTuning.SPEED_CONFIG.toFraction(ClientSpellCosts.speedOf(instance));
            default -> (float) MagicTuning.stepIndex(ClientSpellCosts.damageOf(instance))
                    / (MagicTuning.DAMAGE_STEPS.length - 1);
        };
    }

    /** World point of a slider at the given fraction of its track. */
    static Vector3f elementPositionOf(String name, float fraction) {
        // Builds with a zero-bound screen layout at the end of the next tick. It returns the point
        // at the given fraction along the track at half the slider height, or null when no slider
        // has that id.
        for (MenuElement e : buildElements(screenLayout(), ClientSpellMenu.ticks + 1.0F, 1.0F)) {
            if (e.id.equals(name)) return e.anchorAt(SLIDER_X + fraction * SLIDER_RANGE, e.height * 0.5F);
        }
        return null;
    }

    /**
     * Uses zero layout bounds and the window dimensions from method_4486 and method_4502, unlike
     * render, which takes the bounds from layoutBounds.
     */
    private static MenuLayout screenLayout() {
        class_310 mc = class_310.method_1551();
        return new MenuLayout(0.0F, 0.0F, mc.method_22683().method_4486(), mc.method_22683().method_4502());
    }

    /**
     * Returns a copy of the element's position, so callers can change it without moving the
     * element. Returns null when the id is absent.
     */
    static Vector3f elementVectorOf(String name) {
        for (MenuElement e : buildElements(screenLayout(), ClientSpellMenu.ticks + 1.0F, 1.0F)) {
            if (e.id.equals(name)) return new Vector3f(e.position);
        }
        return null;
    }

    /**
     * Creates every element in a fixed order: title glyphs, rule marks, items and captions, the
     * previous panel, the open panel with its switch, notch, rows and scroll bar, then the credit
     * line and info cards. Only positions, scales and alphas are computed here; layout.add at the
     * end places them.
     */
    private static List<MenuElement> buildElements(MenuLayout layout, float nowTicks, float partialTick) {
        class_327 font = class_310.method_1551().field_1772;
        List<MenuElement> events = new ArrayList<>();

        // warpOffset runs from 0 to 1 over the first 4 ticks of WARP_OUT. shatterEnvelope falls
        // from 1 to 0 over 2 ticks of SHATTER, so one tick into a shatter every factor using it is
        // halved.
        TransitionType warp = ClientSpellMenu.transition;
        float warpTicks = nowTicks - ClientSpellMenu.transitionStart;
        float warpOffset = warp == TransitionType.WARP_OUT ? clamp01(warpTicks / 4.0F) : 0.0F;
        float shatterEnvelope = 1.0F - (warp == TransitionType.SHATTER ? clamp01(warpTicks / 2.0F) : 0.0F);
        // The ladder recedes while an info card is up.
        float cardT = getInfoFade(nowTicks);
        // size is used only as an alpha factor, so a fully open card dims the ladder to 55% rather
        // than shrinking it. depth pushes each ladder element back by up to 0.1.
        float size = 1.0F - 0.45F * cardT;
        float depth = 0.1F * cardT;
        // The shared plane for the ladder. Helper methods repeat the literal 1.88, so a change
        // must be made there too.
        float planeZ = 1.88F;
        // The limits must be set before updateScrollOffset, because the SkillScroll built there
        // reads scrollTop and scrollBottom through scrollRange.
        updateScrollLimits(layout);
        float scrollValue = updateScrollOffset(partialTick);
        // Built with the interpolated scroll value. It is null exactly when nothing is selected,
        // and computeScrollBounds reads it only in that same case.
        SkillScroll scroll = ClientSpellMenu.selectedIndex >= 0
                ? new SkillScroll(ClientSpellMenu.selectedIndex, scrollValue) : null;
        float[] bounds = computeScrollBounds(font, scroll);

        // The title row sits 22 units beyond the top of the content bounds, and the rule marks sit
        // 9 below it.
        float cursor = bounds[0] + 22.0F;
        String titleText = MagicRenderer.formatTitle(class_2561.method_43471("gui.shooting_star_demo.void.title").getString());
        // rx starts at minus half the full title width. Each glyph is centred at rx + w / 2 before
        // rx advances by w, so with a 100-wide title and an 8-wide first glyph the first centre is
        // -46.
        float rx = -font.method_27525(MagicRenderer.titleOf(titleText)) * 0.5F;
        int cp;
        // Steps by code point, so a surrogate pair stays one glyph. ci is a char index and serves
        // as both the id suffix and the stagger.
        for (int ci = 0; ci < titleText.length(); ci += Character.charCount(cp)) {
            cp = titleText.codePointAt(ci);
            class_5250 glyph = MagicRenderer.titleOf(new String(Character.toChars(cp)));
            int w = font.method_27525(glyph);
            // A space still advances rx but gets no element of its own.
            if (cp != ' ') {
                MenuElement e = new MenuElement("title:" + ci,
                        MenuLayout.elementCenterFor(rx + w * 0.5F, cursor, planeZ), w + 2, TITLE_HEIGHT);
                e.type = TYPE_TITLE;
                e.data = glyph;
                // Each glyph fades in over 3 ticks starting at 7 + 0.35 * ci. The glyph at ci 10
                // starts at tick 10.5 and is opaque at 13.5.
                e.alpha = clamp01((nowTicks - 7.0F - 0.35F * ci) / 3.0F) * shatterEnvelope * size * (1.0F - warpOffset);
                e.shiftY(-depth);
                events.add(e);
            }
            rx += (float) w;
        }

        // Advances from 0 to 14 between ticks 6 and 14, so one mark starts about every 0.57 ticks.
        // The loop stops at the first mark not yet started, and each mark's progress is its
        // partial fill.
        float ruleProgress = clamp01((nowTicks - 6.0F) / 8.0F) * 14.0F;
        for (int rule = 0; rule < RULE_COUNT && ruleProgress > rule; rule++) {
            // Mark centres are (rule - 6.5) * 22, so mark 0 sits at -143 and mark 13 at 143,
            // symmetric about the title.
            MenuElement e = new MenuElement("rule:" + rule,
                    MenuLayout.elementCenterFor((rule + 0.5F - 7.0F) * 22.0F, cursor - 9.0F, planeZ), RULE_WIDTH, 6);
            e.type = TYPE_RULE;
            e.flat = 1.0F;
            e.index = rule;
            e.progress = clamp01(ruleProgress - rule);
            e.alpha = 0.85F * shatterEnvelope * size * (1.0F - warpOffset);
            e.shiftY(-depth);
            events.add(e);
        }

        int itemCount = ClientSpellMenu.items.size();
        for (int i = 0; i < itemCount; i++) {
            // Item i starts 0.6 ticks after the previous one, beginning at tick 8, and takes 5
            // ticks. Items that have not started get no element at all.
            float itemT = clamp01((nowTicks - 8.0F - 0.6F * i) / 5.0F);
            if (itemT <= 0.0F) continue;
            // drawCrosshair strips the five-character "item:" prefix to look the item up again, so
            // the id format must stay as built here.
            String name = "item:" + ClientSpellMenu.elementAt(i).id.method_12832();
            // In WARP_OUT the items fall in reverse order, the last one first, each 0.25 ticks
            // after the one below it, over 2 ticks. With four items, item 0 starts at 0.75 ticks.
            float fall = warp == TransitionType.WARP_OUT ? clamp01((warpTicks - (itemCount - 1 - i) * 0.25F) / 2.0F) : 0.0F;
            float hover = ClientSpellMenu.hoverGlow(name, partialTick);
            MenuElement e = new MenuElement(name,
                    MenuLayout.elementCenterFor(ITEM_X, firstRowY() - ITEM_SPACING * i, planeZ), ITEM_SIZE, ITEM_SIZE);
            e.type = TYPE_ITEM;
            e.index = i;
            e.isItem = true;
            e.clickable = itemT > 0.6F;
            // easeOutBackFull overshoots before settling, so grow passes 1. At itemT 0.7 the ease
            // is about 1.08, giving a scale near 1.05, and the fall then shrinks it cubically
            // toward 0.
            float grow = class_3532.method_16439(easeOutBackFull(itemT), 0.4F, 1.0F) * (1.0F - easeInCubicFull(fall));
            e.scaleX = grow;
            e.scaleY = grow;
            e.alpha = clamp01(itemT * 3.0F) * shatterEnvelope * size * (1.0F - fall);
            // Sums the hover lift (up to 0.1), the selection glow (up to 0.05), an entry offset of
            // -0.25 that eases to 0, the recede depth and the click pulse.
            e.shiftY(ITEM_HOVER_LIFT * hover + 0.05F * getSelectionGlow(i, nowTicks)
                    - 0.25F * (1.0F - easeOutCubicFull(itemT)) - depth - computePulse(name, nowTicks));
            events.add(e);

            // Caption beside a hovered item that isn't the open one.
            if (hover > 0.02F && i != ClientSpellMenu.selectedIndex) {
                // Every caption has the id "label", so hit tests and findElement cannot tell
                // captions apart.
                class_5250 cap = MagicRenderer.styleCaption(ClientSpellMenu.itemStacks.get(i).method_7964());
                int capW = font.method_27525(cap) + 14;
                // The caption's right edge sits at x -36, just left of the item square, on the
                // same row.
                MenuElement label = new MenuElement("label",
                        MenuLayout.elementCenterFor(-36.0F - capW * 0.5F, firstRowY() - ITEM_SPACING * i, planeZ), capW, 14);
                label.type = TYPE_LABEL;
                label.data = cap;
                // Caption alpha ignores size and warpOffset, so a caption stays fully bright while
                // a card is open.
                label.alpha = hover * shatterEnvelope;
                label.shiftY(0.1F * hover + 0.06F);
                events.add(label);
            }
        }

        int selected = ClientSpellMenu.selectedIndex;
        int prevIdx = ClientSpellMenu.previousIndex;
        // The previous panel lingers for 4 ticks after prevStart. It is skipped when it is the
        // same item as the current selection.
        if (prevIdx >= 0 && prevIdx != selected && nowTicks - ClientSpellMenu.prevStart < 4.0F) {
            float fade = 1.0F - clamp01((nowTicks - ClientSpellMenu.prevStart) / 4.0F);
            // itemT and reveal both use the fading value. The rows are built from scroll offset 0
            // with a null prefix, which marks them as non-clickable "prev" elements.
            addSkillPanel(events, font, prevIdx, fade, fade, shatterEnvelope * size, depth, warpOffset, "panel:prev");
            addSkillRows(events, new SkillScroll(prevIdx, 0.0F), null, fade, shatterEnvelope * size, depth, warpOffset,
                    nowTicks, partialTick);
        }

        if (selected >= 0) {
            // The open panel grows from tick 1 to 7 after panelStart, and its text reveals from
            // tick 4 to 7.
            addSkillPanel(events, font, selected, clamp01((nowTicks - ClientSpellMenu.panelStart - 1.0F) / 6.0F),
                    clamp01((nowTicks - ClientSpellMenu.panelStart - 4.0F) / 3.0F), shatterEnvelope * size, depth,
                    warpOffset, "panel");
            addCutsceneSwitch(events, font, selected, nowTicks, shatterEnvelope * size, depth, warpOffset, partialTick);
            // Marks which item the open panel belongs to.
            MenuElement marker = new MenuElement("notch",
                    MenuLayout.elementCenterFor(0.0F, firstRowY() - ITEM_SPACING * selected, planeZ), NOTCH_WIDTH, 10);
            // The notch fades in over ticks 1 to 4 after panelStart and sits at x 0 on the
            // selected item's row.
            marker.type = TYPE_NOTCH;
            marker.alpha = clamp01((nowTicks - ClientSpellMenu.panelStart - 1.0F) / 3.0F) * shatterEnvelope * size
                    * (1.0F - warpOffset);
            marker.shiftY(-depth);
            events.add(marker);

            // swingT -1 is ignored here, because a non-null prefix gives each row its own stagger.
            addSkillRows(events, scroll, "skill:", -1.0F, shatterEnvelope * size, depth, warpOffset, nowTicks, partialTick);
            // The scroll bar is built only when the list overflows, which also keeps
            // addScrollBar's divisor chosenOffset above zero. barT reaches 1 two ticks after it
            // starts, 4 ticks after panelStart.
            if (ClientSpellMenu.maxScroll > 0.0F) {
                addScrollBar(events, scroll, clamp01(clamp01((nowTicks - ClientSpellMenu.panelStart - 2.0F) / 5.0F) * 2.5F)
                        * shatterEnvelope * size * (1.0F - warpOffset));
            }
        }

        // The credit sits 18 units inside the bottom bound and fades in over ticks 19 to 25.
        class_2561 notice = buildDemoNotice();
        MenuElement credit = new MenuElement("credit",
                MenuLayout.elementCenterFor(0.0F, bounds[1] - 18.0F, planeZ), font.method_27525(notice) + 16, 14);
        credit.type = TYPE_CREDIT;
        credit.data = notice;
        credit.alpha = clamp01((nowTicks - 13.0F - 6.0F) / 6.0F) * shatterEnvelope * size * (1.0F - warpOffset);
        credit.shiftY(-depth);
        events.add(credit);

        // The closing card is added before the open card, so during a swap both are present and
        // each uses its own timing.
        if (ClientSpellMenu.closingCard != null) {
            addInfoCard(events, font, ClientSpellMenu.closingCard, nowTicks, shatterEnvelope, warpOffset, partialTick);
        }
        if (ClientSpellMenu.infoCard != null) {
            addInfoCard(events, font, ClientSpellMenu.infoCard, nowTicks, shatterEnvelope, warpOffset, partialTick);
        }

        // Elements are registered with the layout only after all of them exist. The returned list
        // keeps build order.
        for (MenuElement e : events) layout.add(e);
        return events;
    }

    /** Y of the first item row; later rows step down by ITEM_SPACING. */
    private static float firstRowY() {
        // Centres the column on y -21. With five items the first row is at 31 and the last at -73.
        return ITEM_TOP_OFFSET + 13.0F * (ClientSpellMenu.items.size() - 1);
    }

    /** {top, bottom} extent of the item column, the open panel and its skill rows. */
    private static float[] computeScrollBounds(class_327 font, SkillScroll scroll) {
        int itemCount = ClientSpellMenu.items.size();
        // Starts from the item column's extent: half a row (13) beyond the first and last row
        // centres.
        float ceiling = firstRowY() + 13.0F;
        float floor = firstRowY() - ITEM_SPACING * (itemCount - 1) - 13.0F;
        int selected = ClientSpellMenu.selectedIndex;
        if (selected >= 0) {
            int baseHeight = measureSlot(null, font, selected, 1.0F, 1.0F);
            // Uses the same clamped centre as addSkillPanel, so the bounds match where the panel
            // is actually drawn.
            float anchor = clampScrollOffset(firstRowY() - ITEM_SPACING * selected, baseHeight);
            float top = Math.max(ceiling, scroll.top);
            float bottom = Math.min(floor, scroll.top - scroll.span);
            ceiling = Math.max(top, anchor + baseHeight * 0.5F);
            // The extra 6 and 16 reserve the gap and height of the cutscene switch below the
            // panel.
            floor = Math.min(bottom, anchor - baseHeight * 0.5F - 6.0F - 16.0F);
        }
        return new float[]{ceiling, floor};
    }

    /** Keeps a panel of the given height, plus the switch below it, on screen. */
    private static float clampScrollOffset(float offset, int panelHeight) {
        // Allows centres from -175 + h / 2 + 22 up to 133 - h / 2. For a 150-tall panel that range
        // is -53 to 58, so the panel's top stays at or below 133 and the switch's bottom at or
        // above -175.
        return class_3532.method_15363(offset, -175.0F + panelHeight * 0.5F + 6.0F + 16.0F, 133.0F - panelHeight * 0.5F);
    }

    private static void addCutsceneSwitch(List<MenuElement> events, class_327 font, int selected,
                                          float nowTicks, float dim, float depth, float warpOffset, float partialTick) {
        // The switch appears from tick 6 to 10 after panelStart.
        float itemT = clamp01((nowTicks - ClientSpellMenu.panelStart - 6.0F) / 4.0F);
        if (itemT <= 0.0F) return;
        int height = measureSlot(null, font, selected, 1.0F, 1.0F);
        float offset = clampScrollOffset(firstRowY() - ITEM_SPACING * selected, height);
        String name = "switch:cutscenes";
        // Centred 6 units plus half its 16-unit height (8) beyond the panel edge at offset -
        // height / 2.
        MenuElement e = new MenuElement(name,
                MenuLayout.elementCenterFor(PANEL_X, offset - height * 0.5F - SWITCH_GAP - 8.0F, 1.88F), PANEL_WIDTH,
                SWITCH_HEIGHT);
        e.type = TYPE_SWITCH;
        // pivotY 0 makes the vertical grow and shrink happen about the element's y-0 edge.
        e.pivotY = 0.0F;
        e.scaleY = easeOutCubicFull(itemT) * (1.0F - easeInCubicFull(warpOffset));
        e.alpha = clamp01(itemT * 2.5F) * dim * (1.0F - warpOffset);
        e.clickable = itemT > 0.6F;
        e.shiftY(0.05F * ClientSpellMenu.hoverGlow(name, partialTick) - depth - computePulse(name, nowTicks));
        events.add(e);
    }

    private static void drawCutsceneSwitch(class_332 gui, class_327 font, MenuElement e, float partialTick) {
        float alpha = e.alpha;
        float hover = ClientSpellMenu.hoverGlow(e.id, partialTick);
        boolean enabled = CinematicController.isEnabled();
        float toggle = ClientSpellMenu.cutsceneToggle(partialTick);
        MagicRenderer.drawShadow(gui, 0, 2, e.width, e.height, 1712688, 0.12F * alpha, 1, false);
        MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, MagicRenderer.lerpColor(16514044, 16777215, hover), alpha, 1, true);
        // The 22-wide track sits 8 units from the right edge. The knob moves 12 units along it as
        // the toggle animates from 0 to 1.
        int trackX = e.width - 30;
        MagicRenderer.drawPanel(gui, trackX, 3, 22, 10, MagicRenderer.lerpColor(15659251, 16037439, toggle), alpha, 3, true);
        int knobX = trackX + 1 + Math.round(12.0F * toggle);
        MagicRenderer.drawSquare(gui, knobX, 4, 8, 16514044, alpha, 4);
        MagicRenderer.drawSquare(gui, knobX, 4, 8, MagicRenderer.lerpColor(13225686, 16037439, hover), alpha, 1);
        // The on/off word follows CinematicController.isEnabled() at once, while the knob follows
        // the animated toggle value, so for a few frames the two can disagree.
        if (alpha > 0.02F) {
            gui.method_51439(font, MagicRenderer.styleCaption(class_2561.method_43471("gui.shooting_star_demo.void.cutscenes")),
                    8, 5, MagicRenderer.withAlpha(alpha, 3883080), false);
            class_5250 state = MagicRenderer.styleCaption(class_2561.method_43471(enabled ? "gui.shooting_star_demo.void.on"
                    : "gui.shooting_star_demo.void.off"));
            gui.method_51439(font, state, trackX - 4 - font.method_27525(state), 5,
                    MagicRenderer.withAlpha(alpha, enabled ? 3883080 : 9080985), false);
        }
    }

    /** Skills with a tuner take a taller slot. */
    private static int slotHeight(MagicInstance instance) {
        // Returns 64 for a skill with tuning and 26 otherwise, the distance to the next row.
        return instance.tuning() != null ? TUNED_SLOT_HEIGHT : COMPACT_SLOT_HEIGHT;
    }

    /** Extra height below a skill row taken by its tuner sliders. */
    private static float skillBodyOffset(MagicInstance instance) {
        // Returns 37, the slider block, for a skill with tuning and 0 otherwise. It is added to a
        // row's 22-unit height to find where its block ends.
        return instance.tuning() != null ? TUNER_BLOCK : 0.0F;
    }

    /**
     * The height available to skill rows. It depends on the limits set by the most recent
     * updateScrollLimits.
     */
    private static float scrollRange() {
        return scrollTop - scrollBottom;
    }

    private static void updateScrollLimits(MenuLayout layout) {
        // The top limit is 164.88. The bottom limit depends on layout.scale through the same
        // tan(0.17°) factor used in render.
        float half = 205.88235F;
        scrollTop = half - 41.0F;
        scrollBottom = -half + 16.0F / (layout.scale * (float) Math.tan(Math.toRadians(0.17F))) + 28.0F;
        // A savedSpan only ever narrows the window. If the range is 300 and savedSpan is 200, 50
        // is taken off each end.
        if (!Float.isNaN(savedSpan)) {
            float excess = Math.max(0.0F, (scrollTop - scrollBottom - savedSpan) * 0.5F);
            scrollTop -= excess;
            scrollBottom += excess;
        }
    }

    private static float updateScrollOffset(float partialTick) {
        SkillScroll scroll = ClientSpellMenu.selectedIndex >= 0
                ? new SkillScroll(ClientSpellMenu.selectedIndex, 0.0F) : null;
        // The furthest useful offset is that of the chosen row. With nothing selected it is 0,
        // which pins every scroll field at 0.
        float total = scroll == null ? 0.0F : scroll.chosenOffset();
        ClientSpellMenu.maxScroll = total;
        // All three scroll fields are clamped on every build, so switching to a shorter list
        // leaves no offset past its end.
        ClientSpellMenu.scrollOffset = class_3532.method_15363(ClientSpellMenu.scrollOffset, 0.0F, total);
        ClientSpellMenu.prevScrollOffset = class_3532.method_15363(ClientSpellMenu.prevScrollOffset, 0.0F, total);
        ClientSpellMenu.scrollTarget = class_3532.method_15363(ClientSpellMenu.scrollTarget, 0.0F, total);
        // A pending snap is consumed only when scrolling is possible. Otherwise it waits for a
        // list that overflows.
        if (ClientSpellMenu.pendingSnap && total > 0.0F) {
            ClientSpellMenu.pendingSnap = false;
            snapScrollToSkill(scroll);
        }
        // Interpolates from prevScrollOffset to scrollOffset by partialTick.
        return class_3532.method_16439(partialTick, ClientSpellMenu.prevScrollOffset, ClientSpellMenu.scrollOffset);
    }

    /** Scrolls so the element's current skill is in view. */
    private static void snapScrollToSkill(SkillScroll scroll) {
        // Snaps only when the element is carried and its current spell is one of this list's
        // instances, compared with indexOf.
        MagicElement spell = ClientSpellMenu.elementAt(scroll.index);
        MagicInstance mounted = ClientSpellMenu.carried[scroll.index] ? ClientSpellManager.useSpell(spell) : null;
        int slot = mounted == null ? -1 : scroll.skills.indexOf(mounted);
        if (slot < 0) return;
        int top = 0;
        while (top < slot && scroll.ends[slot] - scroll.offsets[top] > scrollRange()) top++;
        // Picks the first row from which the current skill's row still ends inside the window.
        // With rows at 0, 26 and 52 ending at 22, 48 and 74, and a range of 50, slot 2 gives top 1
        // and offset 26.
        float offset = scroll.offsets[top];
        // Setting all three fields together skips the easing, so the list jumps straight to the
        // row.
        ClientSpellMenu.scrollTarget = offset;
        ClientSpellMenu.prevScrollOffset = offset;
        ClientSpellMenu.scrollOffset = offset;
    }

    /** Layout of an element's skill rows for one scroll position. */
    private static final class SkillScroll {
        /**
         * The element's slot index. It also chooses which item row the list is centred on.
         */
        final int index;
        /**
         * The list can contain LockedSkill entries. drawSkillEntry checks for them before casting.
         */
        final List<MagicInstance> skills;
        /**
         * Each row's top, measured from the first row's top, as a running sum of slot heights.
         */
        final float[] offsets;
        /**
         * Each row's bottom: its top plus 22, plus 37 when it has tuners.
         */
        final float[] ends;
        /**
         * The last row worth scrolling to. Scrolling past it would show no further rows.
         */
        final int chosen;
        /**
         * The scroll value clamped to 0 through offsets[chosen].
         */
        final float focus;
        /**
         * Screen y of the window's top edge after clamping to the scroll limits.
         */
        final float top;
        /**
         * Window height, blended between two neighbouring rows' fit heights as the list scrolls.
         */
        final float span;

        SkillScroll(int slot, float scrollValue) {
            index = slot;
            skills = LockedSkill.find(ClientSpellMenu.elementAt(slot));
            int count = skills.size();
            offsets = new float[count];
            ends = new float[count];
            for (int i = 0; i < count; i++) {
                // For a compact, a tuned and a compact row the offsets are 0, 26 and 90, and the
                // ends are 22, 85 and 112.
                offsets[i] = i == 0 ? 0.0F : offsets[i - 1] + slotHeight(skills.get(i - 1));
                ends[i] = offsets[i] + SKILL_HEIGHT + skillBodyOffset(skills.get(i));
            }
            // First row from which the rest of the list fits in the scroll range.
            int k = 0;
            while (k < count - 1 && ends[count - 1] - offsets[k] > scrollRange()) k++;
            // With those rows and a range of 80, k moves past rows 0 and 1 (112 > 80 and 86 > 80)
            // and stops at count - 1, which is 2.
            chosen = k;
            focus = class_3532.method_15363(scrollValue, 0.0F, offsets[chosen]);
            int j = indexAtOffset(focus);
            // Between two rows the span blends their fit heights by how far focus has moved
            // between their offsets. At focus 13, between offsets 0 and 26, it is the average of
            // the two.
            span = j == chosen ? widthFrom(j)
                    : class_3532.method_16439((focus - offsets[j]) / (offsets[j + 1] - offsets[j]), widthFrom(j), widthFrom(j + 1));
            // Centres the window on the element's item row, then clamps it so its top is no higher
            // than scrollTop and its bottom no lower than scrollBottom.
            top = class_3532.method_15363(firstRowY() - ITEM_SPACING * slot + span * 0.5F, scrollBottom + span, scrollTop);
        }

        /**
         * The largest offset the list can scroll to. It also serves as maxScroll.
         */
        float chosenOffset() {
            return offsets[chosen];
        }

        /**
         * The bottom of the last row, which is the full list height. It sets the thumb size in
         * addScrollBar.
         */
        float totalLength() {
            return ends[ends.length - 1];
        }

        /**
         * The row at focus sits at the window top. A row 26 further down sits 26 lower.
         */
        float scrollPositionOf(int row) {
            return top - (offsets[row] - focus);
        }

        /** Fades a row out as it leaves the visible span. */
        float visibilityOf(int row) {
            // Uses the row's top and its bottom below.
            float rowTop = scrollPositionOf(row);
            // The row's height includes the tuner block.
            float rowBottom = rowTop - (ends[row] - offsets[row]);
            // Adds how far the row sticks out above the window to how far it sticks out below,
            // then fades over FADE_DISTANCE. A row 6 units out is at 0.5.
            return clamp01(1.0F - (Math.max(0.0F, rowTop - top) + Math.max(0.0F, top - span - rowBottom)) / FADE_DISTANCE);
        }

        /**
         * Starting at the given row, grows while whole following rows still fit in the scroll
         * range. The row itself always counts, even if it alone is taller.
         */
        private float widthFrom(int row) {
            float width = ends[row] - offsets[row];
            for (int j = row + 1; j < ends.length && ends[j] - offsets[row] <= scrollRange(); j++) {
                width = ends[j] - offsets[row];
            }
            return width;
        }

        /**
         * Returns the last row, not beyond chosen, whose offset is at or before the position.
         */
        private int indexAtOffset(float position) {
            int row = 0;
            while (row < chosen && offsets[row + 1] <= position) row++;
            return row;
        }
    }

    /** Scroll offset of the row {@code delta} rows away from the one at {@code offset}. */
    static float scrollOffsetFor(float offset, int delta) {
        // Returns 0 with no selection. Otherwise the target row is clamped to 0 through chosen, so
        // stepping back from the first row stays on it.
        if (ClientSpellMenu.selectedIndex < 0) return 0.0F;
        SkillScroll scroll = new SkillScroll(ClientSpellMenu.selectedIndex, offset);
        return scroll.offsets[class_3532.method_15340(scroll.indexAtOffset(offset) + delta, 0, scroll.chosen)];
    }

    /** Number of rows that fit in view starting at the row at {@code offset}. */
    static int visibleCountAt(float offset) {
        // Returns 1 with no selection.
        if (ClientSpellMenu.selectedIndex < 0) return 1;
        SkillScroll scroll = new SkillScroll(ClientSpellMenu.selectedIndex, offset);
        int top = scroll.indexAtOffset(offset);
        // Always at least 1. Rows are added while the block from the top row still fits within
        // scrollRange.
        int count = 1;
        while (top + count < scroll.ends.length && scroll.ends[top + count] - scroll.offsets[top] <= scrollRange()) count++;
        return count;
    }

    /** The demo notice with the handle highlighted. */
    private static class_2561 buildDemoNotice() {
        // Only the first occurrence of the handle is coloured. If the handle is missing, the whole
        // notice becomes a plain caption.
        String text = ShootingStarDemo.DEMO_NOTICE;
        String handle = ShootingStarDemo.DEMO_HANDLE;
        int at = text.indexOf(handle);
        if (at < 0) return MagicRenderer.captionOf(text);
        return MagicRenderer.styleCaption(
                class_2561.method_43470(text.substring(0, at))
                        .method_10852(class_2561.method_43470(handle).method_54663(HANDLE_COLOR))
                        .method_10852(class_2561.method_43470(text.substring(at + handle.length()))));
    }

    /**
     * Draws a rule across the width minus 8 on each side, with the centred notice below it, both
     * skipped at alpha 0.02 or below.
     */
    private static void drawCreditLine(class_332 gui, class_327 font, MenuElement e) {
        class_2561 label = (class_2561) e.data;
        if (e.alpha > 0.02F) {
            MagicRenderer.drawLine(gui, 8, 0, e.width - 16, 13225686, 1.0F, e.alpha, 0);
            gui.method_51439(font, label, (e.width - font.method_27525(label)) / 2, 4, MagicRenderer.withAlpha(e.alpha, 9080985), false);
        }
    }

    /**
     * The height comes from measureSlot with no gui, so measuring draws nothing. The panel follows
     * its item row but stays within the clampScrollOffset range. progress carries the text reveal
     * to drawElementPanel.
     */
    private static void addSkillPanel(List<MenuElement> events, class_327 font, int selected, float itemT, float reveal,
                                      float dim, float depth, float warpOffset, String name) {
        if (itemT <= 0.0F) return;
        int height = measureSlot(null, font, selected, 1.0F, 1.0F);
        float offset = clampScrollOffset(firstRowY() - ITEM_SPACING * selected, height);
        MenuElement e = new MenuElement(name, MenuLayout.elementCenterFor(PANEL_X, offset, 1.88F), PANEL_WIDTH, height);
        e.type = TYPE_PANEL;
        e.index = selected;
        e.pivotY = 0.0F;
        e.scaleY = easeOutCubicFull(itemT) * (1.0F - easeInCubicFull(warpOffset));
        e.alpha = clamp01(itemT * 3.0F) * dim * (1.0F - warpOffset);
        e.progress = reveal * (1.0F - warpOffset);
        e.shiftY(-depth);
        events.add(e);
    }

    /** Skill rows beside the open panel; a null prefix builds the fading rows of the previous panel. */
    private static void addSkillRows(List<MenuElement> events, SkillScroll scroll,
                                     String prefix, float swingT, float dim, float depth, float warpOffset,
                                     float nowTicks, float partialTick) {
        // Every row is built, including those far outside the window. Their alpha is cut by
        // visibility rather than the rows being skipped.
        for (int row = 0; row < scroll.skills.size(); row++) {
            MagicInstance instance = scroll.skills.get(row);
            // A row's centre is 11 units, half its height, below the row top.
            float panelY = scroll.scrollPositionOf(row) - 11.0F;
            float windowT = scroll.visibilityOf(row);
            // Sliders are added before the row's own timing check, so they follow their own
            // stagger and dimming.
            addSliderRows(events, scroll.index, instance, row, panelY, prefix == null, swingT, dim * windowT, depth,
                    warpOffset, nowTicks, partialTick);
            // Open-panel rows start 0.8 ticks apart, from tick 2 after panelStart, and take 5
            // ticks.
            float itemT = prefix == null ? swingT
                    : clamp01((nowTicks - ClientSpellMenu.panelStart - 2.0F - 0.8F * row) / 5.0F);
            if (itemT <= 0.0F) continue;
            // The "skill:" prefix is what drawCrosshair and drawHint look for, and drawHint strips
            // its six characters to find a LockedSkill.
            String name = (prefix == null ? "skill.prev:" : prefix) + instance.id();
            MenuElement e = new MenuElement(name, MenuLayout.elementCenterFor(82.0F, panelY, 1.88F), SKILL_WIDTH, SKILL_HEIGHT);
            e.type = TYPE_SKILL;
            e.index = scroll.index;
            e.data = instance;
            // pivotX 0 grows the row from its left edge, starting at 30% width.
            e.pivotX = 0.0F;
            e.scaleX = (0.3F + 0.7F * easeOutCubicFull(itemT)) * (1.0F - easeInCubicFull(warpOffset));
            e.alpha = clamp01(itemT * 2.5F) * dim * (1.0F - warpOffset) * windowT;
            // Previous-panel rows are never clickable. Open rows become clickable at 60% of their
            // entrance.
            e.clickable = prefix != null && itemT > 0.6F;
            e.shiftY(SKILL_HOVER_LIFT * ClientSpellMenu.hoverGlow(name, partialTick) - depth - computePulse(name, nowTicks));
            // The shake lasts 6 ticks as a wave that starts at amplitude 3 and decays linearly, so
            // at 3 ticks the amplitude is 1.5.
            if (name.equals(ClientSpellMenu.shakeId)) {
                float ex = nowTicks - ClientSpellMenu.shakeStart;
                if (ex < 6.0F) e.shake = class_3532.method_15374(ex * 2.6F) * 3.0F * (1.0F - ex / 6.0F);
            }
            events.add(e);
        }
    }

    /** Power, damage and speed sliders under a tunable skill row. */
    private static void addSliderRows(List<MenuElement> events, int slot, MagicInstance instance, int row, float panelY,
                                      boolean previous, float swingT, float dim, float depth, float warpOffset,
                                      float nowTicks, float partialTick) {
        // Skills without tuning get no sliders. This matches their smaller slot height.
        if (instance.tuning() == null) return;
        for (int bar = 0; bar < SLIDER_LABELS.length; bar++) {
            // Each slider starts 0.6 ticks after the one before it, from 3 ticks plus the row's
            // 0.8-tick stagger after panelStart.
            float itemT = previous ? swingT
                    : clamp01((nowTicks - ClientSpellMenu.panelStart - 3.0F - 0.8F * row - 0.6F * bar) / 5.0F);
            if (itemT <= 0.0F) continue;
            // Ids look like "power:" followed by the instance id. Previous-panel sliders carry a
            // "slider.prev:" prefix, so they never match a focused or hovered open slider.
            String name = (previous ? "slider.prev:" : "") + SLIDER_LABELS[bar] + instance.id();
            MenuElement e = new MenuElement(name,
                    MenuLayout.elementCenterFor(86.0F, panelY - SLIDER_OFFSETS[bar], 1.88F), SLIDER_WIDTH, SLIDER_HEIGHT);
            e.type = TYPE_SLIDER;
            e.index = slot;
            e.data = instance;
            e.pivotX = 0.0F;
            e.scaleX = (0.3F + 0.7F * easeOutCubicFull(itemT)) * (1.0F - easeInCubicFull(warpOffset));
            e.alpha = clamp01(itemT * 2.5F) * dim * (1.0F - warpOffset);
            e.clickable = !previous && itemT > 0.6F;
            float hover = ClientSpellMenu.hoverGlow(name, partialTick);
            e.shiftY(SLIDER_HOVER_LIFT * hover - depth - computePulse(name, nowTicks));
            events.add(e);
            // Warning card above the power slider while it is hovered or dragged.
            if (bar == 0 && !previous && ClientSpellCosts.needsWarning(instance)) {
                // The card shows while the power slider is hovered, and stays at full strength
                // while it is dragged.
                float warnGlow = Math.max(hover, name.equals(ClientSpellMenu.focusedName) ? 1.0F : 0.0F);
                if (warnGlow > 0.01F) {
                    // The slider's edge is at panelY - 23.5. The card's near edge sits 3 units
                    // past that, on the side away from the row, and its centre is another 20 units
                    // on, half its 40-unit height.
                    MenuElement warn = new MenuElement("warncard:" + instance.id(),
                            MenuLayout.elementCenterFor(86.0F, panelY - SLIDER_OFFSETS[0] - 5.5F - 3.0F - 20.0F, 1.88F),
                            SLIDER_WIDTH, WARN_HEIGHT);
                    warn.type = TYPE_WARN;
                    warn.data = instance;
                    // The card grows from 60% to full height as the glow rises, and its alpha
                    // never exceeds the slider's.
                    warn.scaleY = 0.6F + 0.4F * easeOutCubicFull(warnGlow);
                    warn.alpha = clamp01(warnGlow * 1.5F) * e.alpha;
                    warn.shiftY(0.15F - depth);
                    events.add(warn);
                }
            }
        }
    }

    /** Scroll bar split into tiles of at most SCROLL_TILE pixels. */
    private static void addScrollBar(List<MenuElement> events, SkillScroll scroll, float barT) {
        // The thumb is span² / total, at least 16. A 200 span over a 400 list gives a 100 thumb.
        float thumb = Math.max(16.0F, scroll.span * scroll.span / scroll.totalLength());
        // The thumb slides from the window top to top - (span - thumb) as focus goes from 0 to
        // chosenOffset.
        float thumbTop = scroll.top - (scroll.span - thumb) * scroll.focus / scroll.chosenOffset();
        float thumbBottom = thumbTop - thumb;
        float trackBottom = scroll.top - scroll.span;
        // The track is split into ceil(span / 16) tiles. For a span of 200 that is 13 tiles, the
        // last one 8 tall.
        int tiles = (int) Math.ceil(scroll.span / 16.0F);
        for (int tile = 0; tile < tiles; tile++) {
            float top = scroll.top - SCROLL_TILE * tile;
            int height = Math.max(1, Math.round(Math.min(16.0F, top - trackBottom)));
            MenuElement e = new MenuElement("scroll:" + tile,
                    MenuLayout.elementCenterFor(169.0F, top - height * 0.5F, 1.88F), SCROLL_WIDTH, height);
            e.type = TYPE_SCROLL;
            e.index = scroll.index;
            e.flat = 1.0F;
            // Packs tile top, tile bottom, thumb top and thumb bottom in the order drawScrollTile
            // reads them. The x of 169 is SCROLL_X plus half of SCROLL_WIDTH.
            e.data = new float[]{top, top - height, thumbTop, thumbBottom};
            e.alpha = barT;
            events.add(e);
        }
    }

    // === Info card ===

    private static void addInfoCard(List<MenuElement> events, class_327 font, InfoCard card, float nowTicks,
                                    float shatter, float warp, float partialTick) {
        // The opening card flies in over 8 ticks and a closing card flies back over 5. WARP_OUT
        // scales both toward their origin.
        boolean opening = card == ClientSpellMenu.infoCard;
        float flight = (opening
                ? clamp01((nowTicks - card.openTime) / 8.0F)
                : 1.0F - clamp01((nowTicks - card.closeTime) / 5.0F)) * (1.0F - warp);
        // Measured with reveal 0 and no gui. It only supplies the height, which the buttons'
        // positions depend on.
        int height = measureCard(null, font, card, INFO_WIDTH, 1.0F, 0.0F, 0.0F);

        // Flies between the element it was opened from and its resting place.
        Vector3f anchor = MenuLayout.elementCenterFor(card.targetX, card.targetY, INFO_Z);
        // The opening card overshoots its resting place, while the closing card eases back to its
        // origin without overshoot.
        Vector3f center = new Vector3f(card.origin).lerp(anchor, opening ? easeOutBackFull(flight) : easeOutCubicFull(flight));

        MenuElement e = new MenuElement(opening ? "info" : "info:closing", center, INFO_WIDTH, height);
        e.type = TYPE_INFO;
        e.data = card;
        float grow = easeOutCubicFull(flight);
        // Starts at the origin element's size relative to the 200-wide card and its measured
        // height, so the card appears to grow out of the element it came from.
        e.scaleX = class_3532.method_16439(grow, card.originWidth / 200.0F, 1.0F);
        e.scaleY = class_3532.method_16439(grow, (float) card.originHeight / height, 1.0F);
        e.alpha = clamp01(flight * 3.0F) * shatter;
        // Content reveals from tick 5 to 8 after opening. On closing it disappears within 2 ticks.
        e.progress = opening
                ? clamp01((nowTicks - card.openTime - 5.0F) / 3.0F)
                : clamp01(1.0F - (nowTicks - card.closeTime) / 2.0F);
        e.progress *= 1.0F - warp;
        // Only the opening card can be clicked, and only once 90% of its flight is done.
        e.clickable = opening && flight > 0.9F;
        events.add(e);

        // Buttons are anchored in the card's local space at their left and top plus half a button
        // (29, 8), so they travel and scale with the card.
        for (String id : infoButtonsFor(card)) {
            int[] geom = infoButtonPosition(card, id, height);
            float hover = opening ? ClientSpellMenu.hoverGlow(id, partialTick) : 0.0F;
            // Buttons of a closing card get a ":closing" suffix, so they never share ids with the
            // new card's buttons. drawButton strips the suffix again.
            MenuElement b = new MenuElement(opening ? id : id + ":closing",
                    e.anchorAt(geom[0] + 29.0F, geom[1] + 8.0F), BUTTON_WIDTH, BUTTON_HEIGHT);
            b.type = TYPE_BUTTON;
            b.data = card;
            b.alpha = e.alpha * e.progress;
            b.clickable = e.clickable;
            // A small base offset plus hover lift, minus the click pulse.
            float lift = 0.006F + 0.02F * hover - computePulse(id, nowTicks);
            b.shiftY(lift);
            // Derived from the card's distance to MenuLayout.CENTER, minus 0.005 and the lift, so
            // it follows the card as it flies.
            b.depthLimit = e.position.distance(MenuLayout.CENTER) - 0.005F - lift;
            events.add(b);
        }
    }

    private static float getInfoFade(float nowTicks) {
        // The open card wins over a closing one. This uses the same 8-tick and 5-tick curves as
        // the card flight, without the warp factor.
        if (ClientSpellMenu.infoCard != null) {
            return clamp01((nowTicks - ClientSpellMenu.infoCard.openTime) / 8.0F);
        }
        if (ClientSpellMenu.closingCard != null) {
            return 1.0F - clamp01((nowTicks - ClientSpellMenu.closingCard.closeTime) / 5.0F);
        }
        return 0.0F;
    }

    private static float getSelectionGlow(int i, float nowTicks) {
        // The selected index is checked first, so if the same index is also the previous one its
        // glow rises.
        if (i == ClientSpellMenu.selectedIndex) {
            return clamp01((nowTicks - ClientSpellMenu.selectStart) / 3.0F);
        }
        if (i == ClientSpellMenu.previousIndex) {
            return 1.0F - clamp01((nowTicks - ClientSpellMenu.prevStart) / 3.0F);
        }
        return 0.0F;
    }

    // === Click pulse ===

    private static float computePulse(String elementId, float nowTicks) {
        if (!elementId.equals(ClientSpellMenu.pulseId)) return 0.0F;
        // Only the id matching pulseId moves. A half wave rises to 0.04 at 2 ticks and returns to
        // 0 at 4, then stays at 0 because the time is clamped.
        return PULSE_DEPTH * class_3532.method_15374(3.1415927F * clamp01((nowTicks - ClientSpellMenu.pulseStart) / 4.0F));
    }

    // === Hover search: nearest clickable element under the screen centre ===

    private static String findHoveredName(List<MenuElement> events, float screenWidth, float screenHeight) {
        // Returns null whenever the menu is closed, even if elements exist.
        if (!ClientSpellMenu.isOpen()) return null;
        List<MenuElement> sorted = new ArrayList<>(events);
        // Nearest first, the reverse of the draw order, so the front-most hit wins.
        sorted.sort(Comparator.comparingDouble(e -> e.depth));
        boolean cardOpen = ClientSpellMenu.infoCard != null;
        for (MenuElement e : sorted) {
            // An element must be placed, clickable and at least half opaque to take hover.
            if (e.transform == null || !e.clickable || e.alpha < 0.5F) continue;
            // An open card takes the pointer from everything behind it.
            if (cardOpen && e.type != TYPE_INFO && e.type != TYPE_BUTTON) continue;
            if (e.containsPoint(e.localPoint(screenWidth * 0.5F, screenHeight * 0.5F))) {
                // Every card hit reports "info", whatever the card element's id.
                return e.type == TYPE_INFO ? "info" : e.id;
            }
        }
        return null;
    }

    /**
     * A card counts as an unlocked skill when it holds a skill that is not a LockedSkill.
     */
    private static boolean isUnlockedSkill(InfoCard card) {
        return card.skill != null && !(card.skill instanceof LockedSkill);
    }

    /**
     * Unlocked skills get three buttons. Locked skills and element cards get only close.
     */
    private static String[] infoButtonsFor(InfoCard card) {
        return isUnlockedSkill(card)
                ? new String[]{"info:setkey", "info:select", "info:close"}
                : new String[]{"info:close"};
    }

    /**
     * Buttons sit 10 units above the card bottom. Columns at 9, 71 and 133 leave 4-unit gaps and
     * 9-unit margins on the 200-wide card, and 71 + 29 = 100 centres a lone close button. An
     * unknown id gives null.
     */
    private static int[] infoButtonPosition(InfoCard card, String id, int height) {
        int buttonY = height - BUTTON_HEIGHT - 10;
        if (!isUnlockedSkill(card)) {
            return id.equals("info:close") ? new int[]{71, buttonY} : null;
        }
        return switch (id) {
            case "info:setkey" -> new int[]{BUTTON_MARGIN, buttonY};
            case "info:select" -> new int[]{71, buttonY};
            case "info:close" -> new int[]{133, buttonY};
            default -> null;
        };
    }

    // === Transition frame content ===

    private static void drawTransitionFrame(class_332 gui, int w, int h, float nowTicks, float partialTick) {
        // Measured from transitionStart, like the element timings in buildElements.
        float warpTicks = nowTicks - ClientSpellMenu.transitionStart;
        switch (ClientSpellMenu.transition) {
            // The gradient eases in over 10 ticks.
            case WARP_IN -> MagicRenderer.drawGradient(gui, w, h, easeInOutCubicFull(clamp01(warpTicks / 10.0F)), 1.0F);
            case OPEN -> gui.method_25294(0, 0, w, h, -1);
            // WARP_OUT holds the full fill for 3 ticks, then eases the gradient back out over 5
            // ticks.
            case WARP_OUT -> {
                if (warpTicks < 3.0F) gui.method_25294(0, 0, w, h, -1);
                else MagicRenderer.drawGradient(gui, w, h, 1.0F - easeInOutCubicFull(clamp01((warpTicks - 3.0F) / 5.0F)), 1.0F);
            }
            case SHATTER -> drawShatter(gui, w, h, warpTicks);
            default -> {
            }
        }
    }

    // === Shatter: the screen split into triangles that fly apart ===

    private static final class Shard {
        final float[] vertexX = new float[3];
        final float[] vertexY = new float[3];
        float centerX;
        float centerY;
        float velocityX;
        float velocityY;
        float spin;
        float tint;
        float scale;
    }

    private static void drawShatter(class_332 gui, int w, int h, float warpTicks) {
        // The mesh takes the screen size of the first shatter frame, until reset drops it.
        if (shards == null) shards = buildShards(w, h);
        // When MagicRenderer.WHITE is null each shard is drawn as a flat triangle instead of a
        // colour wheel.
        boolean engineUp = MagicRenderer.WHITE != null;
        // Shards fade out between ticks 8 and 14.
        float survive = 1.0F - clamp01((warpTicks - 8.0F) / 6.0F);
        // Motion starts 1 tick after the shatter begins, so during the first tick the shards hold
        // still.
        float dt = Math.max(0.0F, warpTicks - 1.0F);
        // Gravity is 0.0025 of the screen height per tick squared. On a 480-high screen it is 1.2,
        // so after 10 ticks of motion a shard has dropped 60 units from gravity alone.
        float gravityPx = h * 0.0025F;
        // Shards shrink to 70% of their size over 13 ticks of motion.
        float shrink = 1.0F - 0.3F * clamp01(dt / 13.0F);
        int firstFlash = warpTicks < 2.0F ? 1 : 0;
        float[] vx = new float[3];
        float[] vy = new float[3];
        for (Shard s : shards) {
            // Position is centre + velocity · dt, plus half of gravity · dt² on y.
            float cx = s.centerX + s.velocityX * dt;
            float cy = s.centerY + s.velocityY * dt + 0.5F * gravityPx * dt * dt;
            // spin is in degrees per tick. ang is also fed to the colour wheel's tint, so shards
            // shift colour as they turn.
            float ang = (float) Math.toRadians(s.spin * dt);
            float cos = class_3532.method_15362(ang);
            float sin = class_3532.method_15374(ang);
            for (int i = 0; i < 3; i++) { // rotate vertices about the shard centre
                // Vertices are scaled about the centre before rotation, so shrinking keeps each
                // shard in place.
                float rx = (s.vertexX[i] - s.centerX) * shrink;
                float ry = (s.vertexY[i] - s.centerY) * shrink;
                vx[i] = cx + rx * cos - ry * sin;
                vy[i] = cy + rx * sin + ry * cos;
            }
            // The column for x maps 64 units to v1 - v0 and the one for y maps 64 units to v2 -
            // v0, with v0 as the origin.
            gui.method_51448().method_22903();
            // Maps the 64px unit triangle onto the shard's vertices.
            gui.method_51448().method_34425(MagicRenderer.toMatrix4f(new Matrix3x2f(
                    (vx[1] - vx[0]) / 64.0F, (vy[1] - vy[0]) / 64.0F,
                    (vx[2] - vx[0]) / 64.0F, (vy[2] - vy[0]) / 64.0F, vx[0], vy[0])));
            if (engineUp) {
                MagicRenderer.drawColorWheel(gui, cx / w, cy / h, s.tint + ang * 0.8F, s.scale, survive, warpTicks < 2.0F);
            } else {
                MagicRenderer.drawTriangle(gui, 15923455, survive, firstFlash);
            }
            gui.method_51448().method_22909();
        }
        // A flash overlay starts at alpha 0.75 and fades to 0 over the first 2 ticks, matching the
        // firstFlash window.
        if (warpTicks < 2.0F) {
            gui.method_25294(0, 0, w, h, MagicRenderer.withAlpha(0.75F * (1.0F - warpTicks / 2.0F), 16777215));
        }
    }

    /** Jittered 9×6 vertex grid cut into two triangles per cell. */
    private static Shard[] buildShards(int w, int h) {
        // Cell sizes for a 9 × 6 grid. The vertex arrays therefore hold 10 × 7 points.
        float cw = w / 9.0F;
        float ch = h / 6.0F;
        float[][] vx = new float[10][7];
        float[][] vy = new float[10][7];
        for (int i = 0; i <= 9; i++) {
            for (int j = 0; j <= 6; j++) {
                // Vertices on the screen edge stay on it.
                boolean edgeX = i == 0 || i == 9;
                // Without this, jitter would pull border vertices inward and leave gaps at the
                // screen edges.
                boolean edgeY = j == 0 || j == 6;
                // Interior vertices move by up to ±35% of a cell on each axis, using separate
                // noise channels 1 and 2.
                vx[i][j] = i * cw + (edgeX ? 0.0F : (hashNoise(i, j, 1) - 0.5F) * 0.7F * cw);
                vy[i][j] = j * ch + (edgeY ? 0.0F : (hashNoise(i, j, 2) - 0.5F) * 0.7F * ch);
            }
        }
        // The blast centre moves horizontally with shardSpread. 0 is mid-screen, and 1 or -1 put
        // it at the right or left edge.
        float ex = w * (0.5F + ClientSpellMenu.shardSpread * 0.5F);
        float ey = h * 0.5F;
        List<Shard> out = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 6; j++) {
                int[][] corners = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                // Each cell picks one of its two diagonals from noise, so the cut pattern is
                // irregular. In total there are 9 · 6 · 2 = 108 shards.
                int[][][] polys = hashNoise(i, j, 3) < 0.5F
                        ? new int[][][]{{corners[0], corners[1], corners[2]}, {corners[0], corners[2], corners[3]}}
                        : new int[][][]{{corners[0], corners[1], corners[3]}, {corners[1], corners[2], corners[3]}};
                for (int half = 0; half < 2; half++) {
                    Shard s = new Shard();
                    for (int k = 0; k < 3; k++) {
                        s.vertexX[k] = vx[polys[half][k][0]][polys[half][k][1]];
                        s.vertexY[k] = vy[polys[half][k][0]][polys[half][k][1]];
                    }
                    s.centerX = (s.vertexX[0] + s.vertexX[1] + s.vertexX[2]) / 3.0F;
                    s.centerY = (s.vertexY[0] + s.vertexY[1] + s.vertexY[2]) / 3.0F;
                    float fx = s.centerX - ex;
                    float fy = s.centerY - ey;
                    // The length is floored at 1, so a shard centred on the blast point still gets
                    // a finite direction.
                    float flen = Math.max(1.0F, class_3532.method_15355(fx * fx + fy * fy));
                    // Speed ranges from 0.012 to 0.037 of the screen height per tick, and each
                    // half of a cell uses its own noise channel.
                    float speed = h * (0.012F + 0.025F * hashNoise(i, j, 4 + half));
                    s.velocityX = fx / flen * speed;
                    // Subtracting 0.004 of the screen height adds the same fixed y offset to every
                    // shard's velocity.
                    s.velocityY = fy / flen * speed - h * 0.004F;
                    // Spins at 4 to 18 degrees per tick, in a direction chosen by noise.
                    s.spin = (4.0F + 14.0F * hashNoise(i, j, 6 + half)) * (hashNoise(i, j, 8 + half) < 0.5F ? -1.0F : 1.0F);
                    // The tint jitters by ±0.875, and about a third of the shards also get π
                    // added.
                    s.tint = (hashNoise(i, j, 10 + half) - 0.5F) * 1.75F
                            + (hashNoise(i, j, 14 + half) < 0.34F ? 3.1415927F : 0.0F);
                    // The colour-wheel scale ranges from 0.82 to 1.27.
                    s.scale = 0.82F + 0.45F * hashNoise(i, j, 12 + half);
                    out.add(s);
                }
            }
        }
        return out.toArray(new Shard[0]);
    }

    /** Deterministic 0-1 hash noise. */
    private static float hashNoise(int a, int b, int c) {
        // Plain int arithmetic that wraps on overflow. The same (a, b, c) always gives the same
        // value, so every shatter looks identical, and c picks an independent channel.
        int h = a * 374_761_393 + b * 668_265_263 + c * 1_274_126_177;
        h = (h ^ (h >>> 13)) * 1_274_126_177;
        // Keeps the low 24 bits and divides by 2^24, giving a value in [0, 1).
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16_777_216.0F;
    }

    // === Element drawing ===

    private static void drawLabelText(class_332 gui, class_327 textRenderer, MenuElement e) {
        // Drawn at x 1 because the element is 2 wider than the glyph.
        gui.method_51439(textRenderer, (class_2561) e.data, 1, 9, MagicRenderer.withAlpha(e.alpha, 3883080), false);
    }

    private static void drawRuleMark(class_332 gui, MenuElement e, float nowTicks) {
        // The first and last marks (index 13, which is RULE_COUNT - 1) get their own styles, and
        // the rest share style 4.
        int style = e.index == 0 ? 1 : e.index == 13 ? 2 : 4;
        MagicRenderer.drawLine(gui, 0, 3, e.width, 9080985, e.progress, e.alpha, style);
    }

    private static void drawItemIcon(class_332 gui, MenuElement e, float nowTicks, float partialTick) {
        int slot = e.index;
        MagicElement element = ClientSpellMenu.elementAt(slot);
        float hover = ClientSpellMenu.hoverGlow(e.id, partialTick);
        float glow = getSelectionGlow(slot, nowTicks);
        float alpha = e.alpha;
        int color = element.color;
        // A 34-unit halo starts 4 units outside the 26-unit element and shows only with hover.
        MagicRenderer.drawSquare(gui, -4, -4, 34, color, 0.5F * hover * alpha, 2);
        MagicRenderer.drawShadow(gui, 2, 4, 22, 22, 1712688, 0.18F * alpha, 3, false);
        int fill = MagicRenderer.lerpColor(16514044, 16037439, glow);
        MagicRenderer.drawSquare(gui, 2, 2, 22, fill, alpha, 4);
        // Past half glow, the border switches to a fixed colour and style. Below that it blends
        // toward the element colour with hover.
        MagicRenderer.drawSquare(gui, 2, 2, 22, glow > 0.5F ? 16777215 : MagicRenderer.lerpColor(13225686, color, hover),
                alpha, glow > 0.5F ? 3 : 1);
        // The stack is drawn only above half alpha. Uncarried items get a translucent cover on
        // top.
        if (alpha > 0.5F) {
            gui.method_51427(ClientSpellMenu.itemStacks.get(slot), 5, 5);
            if (!ClientSpellMenu.carried[slot]) {
                MagicRenderer.drawSquare(gui, 3, 3, 20, fill, 0.55F * alpha, 0);
            }
        }
    }

    /**
     * A captioned pill with a soft shadow, its text centred and hidden at alpha 0.05 or below.
     */
    private static void drawItemLabel(class_332 gui, class_327 font, MenuElement e) {
        float alpha = e.alpha;
        MagicRenderer.drawShadow(gui, 0, 2, e.width, e.height, 1712688, 0.12F * alpha, 3, false);
        MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, 16514044, alpha, 3, true);
        class_2561 label = (class_2561) e.data;
        if (alpha > 0.05F) {
            gui.method_51439(font, label, (e.width - font.method_27525(label)) / 2, 4, MagicRenderer.withAlpha(alpha, 3883080), false);
        }
    }

    /**
     * Draws the panel frame and a 2-unit element-colour strip inset 3 units, then lets measureSlot
     * draw the contents with this element's reveal progress.
     */
    private static void drawElementPanel(class_332 gui, class_327 font, MenuElement e) {
        float alpha = e.alpha;
        MagicElement element = ClientSpellMenu.elementAt(e.index);
        MagicRenderer.drawShadow(gui, 0, 4, e.width, e.height, 1712688, 0.16F * alpha, 1, true);
        MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, 16514044, alpha, 1, true);
        MagicRenderer.drawPanel(gui, 3, 0, e.width - 6, 2, element.color, alpha, 0, false);
        measureSlot(gui, font, e.index, alpha, e.progress);
    }

    /** Draws an item's panel contents when {@code gui} is non-null; returns the panel height either way. */
    private static int measureSlot(class_332 gui, class_327 font, int index, float alpha, float reveal) {
        // Every y step runs whether or not gui is null, so the measured height always equals the
        // drawn height. New content must advance y outside the gui checks.
        MagicItem item = ClientSpellMenu.items.get(index);
        MagicElement element = item.element;
        boolean carried = ClientSpellMenu.carried[index];
        float textAlpha = alpha * reveal;
        boolean drawText = gui != null && textAlpha > 0.02F;
        int y = 9;
        String name = ClientSpellMenu.itemStacks.get(index).method_7964().getString();
        // If title-styled wrapping takes more than three lines, the name is re-wrapped in
        // uppercase by the font instead.
        List<class_5481> lines = wrapWords(font, name, PANEL_TEXT_WIDTH);
        if (lines.size() > 3) {
            lines = font.method_1728(MagicRenderer.styleCaption(name.toUpperCase(Locale.ROOT)), PANEL_TEXT_WIDTH);
        }
        for (class_5481 line : lines) {
            if (drawText) {
                gui.method_51430(font, line, (PANEL_WIDTH - font.method_30880(line)) / 2, y,
                        MagicRenderer.withAlpha(textAlpha, 3883080), false);
            }
            // For one name line and three lore lines the total is 9 + 10 + 3 + 6 + 47 + 24 + 5 +
            // 16 + 9 + 7 = 136.
            y += 10;
        }
        y += 3;
        if (gui != null) {
            MagicRenderer.drawDivider(gui, 12, y, 96, 13225686, 1.0F, textAlpha);
        }
        y += 6;
        if (gui != null) {
            MagicRenderer.drawShadow(gui, 40, y + 2, 40, 40, 1712688, 0.12F * alpha, 3, false);
            MagicRenderer.drawSquare(gui, 40, y, 40, 16514044, alpha, 4);
            MagicRenderer.drawSquare(gui, 40, y, 40, 13225686, alpha, 1);
            // The item is drawn at twice its size at (44, y + 4), which fits it inside the 40-unit
            // box at x 40.
            if (reveal > 0.5F) {
                gui.method_51448().method_22903();
                gui.method_51448().method_46416(44.0F, y + 4.0F, 0.0F);
                gui.method_51448().method_22905(2.0F, 2.0F, 1.0F);
                gui.method_51427(ClientSpellMenu.itemStacks.get(index), 0, 0);
                gui.method_51448().method_22909();
            }
        }
        y += 47;
        List<class_5481> lore = font.method_1728(
                MagicRenderer.styleCaption(class_2561.method_43471(item.method_7876() + ".lore")), PANEL_TEXT_WIDTH);
        // Lore is capped at six lines, so a long description cannot stretch the panel without
        // limit.
        for (int i = 0; i < Math.min(6, lore.size()); i++) {
            if (drawText) {
                gui.method_51430(font, lore.get(i), (PANEL_WIDTH - font.method_30880(lore.get(i))) / 2, y,
                        MagicRenderer.withAlpha(textAlpha, 9080985), false);
            }
            y += 8;
        }
        y += 5;
        class_5250 status = MagicRenderer.styleCaption(class_2561.method_43471(carried
                ? "gui.shooting_star_demo.void.carried" : "gui.shooting_star_demo.void.not_carried"));
        int statusWidth = font.method_27525(status) + 12;
        if (gui != null) {
            MagicRenderer.drawPanel(gui, (PANEL_WIDTH - statusWidth) / 2, y, statusWidth, 12, carried ? 15135979 : 15659251,
                    alpha, 3, true);
            if (drawText) {
                gui.method_51439(font, status, (PANEL_WIDTH - font.method_27525(status)) / 2, y + 3,
                        MagicRenderer.withAlpha(textAlpha, carried ? 3055195 : 9080985), false);
            }
        }
        y += 16;
        int skillCount = element.skills.size();
        class_5250 count = MagicRenderer.styleCaption(skillCount == 1
                ? class_2561.method_43471("gui.shooting_star_demo.void.skills_one")
                : class_2561.method_43469("gui.shooting_star_demo.void.skills", skillCount));
        if (drawText) {
            gui.method_51439(font, count, (PANEL_WIDTH - font.method_27525(count)) / 2, y,
                    MagicRenderer.withAlpha(textAlpha, 9080985), false);
        }
        y += 9;
        return y + 7;
    }

    /** Word wrap with the title styling applied to each word. */
    private static List<class_5481> wrapWords(class_327 font, String text, int maxWidth) {
        // Words are split on runs of spaces, title-styled one by one and joined with three spaces.
        // A single word wider than maxWidth still gets a line to itself.
        List<class_5481> lines = new ArrayList<>();
        String line = "";
        for (String word : text.trim().split(" +")) {
            String styled = MagicRenderer.formatTitle(word);
            String candidate = line.isEmpty() ? styled : line + "   " + styled;
            // The width check runs only when the line already has a word, so the first word is
            // never pushed onto a new line.
            if (!line.isEmpty() && font.method_27525(MagicRenderer.styleCaption(candidate)) > maxWidth) {
                lines.add(MagicRenderer.styleCaption(line).method_30937());
                line = styled;
            } else {
                line = candidate;
            }
        }
        if (!line.isEmpty()) {
            lines.add(MagicRenderer.styleCaption(line).method_30937());
        }
        return lines;
    }

    private static void drawScrollTile(class_332 gui, MenuElement e) {
        // {tile top, tile bottom, thumb top, thumb bottom}
        float[] data = (float[]) e.data;
        float alpha = e.alpha;
        gui.method_25294(1, 0, 3, e.height, MagicRenderer.withAlpha(0.35F * alpha, 13225686));
        // Intersects this tile with the thumb in world y, where larger is higher. For a tile from
        // 100 to 84 and a thumb from 90 to 40, rows 10 to 16 of the tile are filled.
        float top = Math.min(data[0], data[2]);
        float bottom = Math.max(data[1], data[3]);
        if (top > bottom) {
            gui.method_25294(0, Math.round(data[0] - top), 4, Math.round(data[0] - bottom),
                    MagicRenderer.withAlpha(alpha, ClientSpellMenu.elementAt(e.index).color));
        }
    }

    private static void drawNotch(class_332 gui, MenuElement e) {
        gui.method_51448().method_22903();
        // Applied to the 64-unit triangle, the matrix gives the vertices (6, 0), (0, 5) and (6,
        // 10), a wedge filling the 6 × 10 notch with its tip at x 0.
        gui.method_51448().method_34425(MagicRenderer.toMatrix4f(new Matrix3x2f(-0.09375F, 0.078125F, 0.0F, 0.15625F, 6.0F, 0.0F)));
        MagicRenderer.drawTriangle(gui, 16037439, e.alpha, 2);
        gui.method_51448().method_22909();
    }

    /**
     * Uses the skill-row frame, a dimmed lock icon and a locked label with a padlock on the right.
     * Name and description are truncated to the space between x 44 and the label.
     */
    private static void drawLockedSkill(class_332 gui, class_327 font, MenuElement e, LockedSkill locked, float partialTick) {
        MagicElement element = ClientSpellMenu.elementAt(e.index);
        float hover = ClientSpellMenu.hoverGlow(e.id, partialTick);
        float alpha = e.alpha;
        MagicRenderer.drawShadow(gui, 0, 2, e.width, e.height, 1712688, 0.12F * alpha, 1, false);
        MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, MagicRenderer.lerpColor(16514044, 16777215, hover), alpha, 1, true);
        if (hover > 0.01F) {
            MagicRenderer.drawPanel(gui, 0, 3, 3, e.height - 6, element.color, alpha * hover, 0, false);
        }
        SkillIcons.drawLocked(gui, element, locked, 6, 3, 32, 16, alpha * 0.55F);
        if (alpha > 0.02F) {
            class_5250 lockedText = MagicRenderer.styleCaption(class_2561.method_43471("gui.shooting_star_demo.void.locked"));
            int lockX = e.width - 12;
            int textX = lockX - 4 - font.method_27525(lockedText);
            gui.method_51439(font, lockedText, textX, 8, MagicRenderer.withAlpha(alpha, 9080985), false);
            drawLock(gui, lockX, 11, alpha);
            int right = textX - 4;
            int color = MagicRenderer.withAlpha(alpha, 11909826);
            gui.method_51439(font, truncate(font, locked.displayName(), right - 44, false), 44, 4, color, false);
            gui.method_51439(font, truncate(font, locked.description(), right - 44, true), 44, 12, color, false);
        }
    }

    /** Small padlock glyph. */
    private static void drawLock(class_332 gui, int x, int y, float alpha) {
        // A 7 × 5 body with a shackle bar and two posts above it.
        int color = MagicRenderer.withAlpha(alpha, 9080985);
        gui.method_25294(x, y, x + 7, y + 5, color);
        gui.method_25294(x + 1, y - 3, x + 6, y - 2, color);
        gui.method_25294(x + 1, y - 2, x + 2, y, color);
        gui.method_25294(x + 5, y - 2, x + 6, y, color);
    }

    private static void drawSkillEntry(class_332 gui, class_327 font, MenuElement e, float nowTicks, float partialTick) {
        if (e.data instanceof LockedSkill locked) {
            drawLockedSkill(gui, font, e, locked, partialTick);
            return;
        }
        MagicInstance skill = (MagicInstance) e.data;
        MagicElement element = ClientSpellMenu.elementAt(e.index);
        boolean carried = ClientSpellMenu.carried[e.index];
        float hover = ClientSpellMenu.hoverGlow(e.id, partialTick);
        float alpha = e.alpha;
        // A row is active when the element is carried and its current spell is this exact
        // instance.
        boolean active = carried && ClientSpellManager.useSpell(element) == skill;
        MagicRenderer.drawShadow(gui, 0, 2, e.width, e.height, 1712688, 0.12F * alpha, 1, false);
        MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, MagicRenderer.lerpColor(16514044, 16777215, hover), alpha, 1, true);
        if (active) {
            MagicRenderer.drawPanel(gui, 0, 3, 3, e.height - 6, 16037439, alpha, 0, false);
        } else if (hover > 0.01F) {
            MagicRenderer.drawPanel(gui, 0, 3, 3, e.height - 6, element.color, alpha * hover, 0, false);
        }
        int cooldown = ClientSpellManager.cooldownOf(skill);
        // tint is only compared against the fixed value below, to decide whether the cooldown
        // cover is drawn.
        int tint = carried && cooldown > 0 ? 10132132 : 16777215;
        gui.method_51448().method_22903();
        gui.method_51448().method_46416(6.0F, 3.0F, 0.0F);
        gui.method_51448().method_22905(0.5F, 0.5F, 1.0F);
        SkillIcons.draw(gui, element, skill, 0, 0);
        gui.method_51448().method_22909();
        // Uncarried skills get a pale cover over the icon, and carried skills on cooldown get a
        // darker one.
        if (!carried || tint != 16777215) {
            MagicRenderer.drawPanel(gui, 6, 3, 32, 16, carried ? 9079444 : 16514044, (carried ? 0.35F : 0.6F) * alpha, 0, false);
        }
        if (alpha > 0.02F) {
            String key = SkillKeys.keyLabel(skill);
            // A skill with no key gets a zero-width tag, so no tag is drawn and no space is taken.
            int tagWidth = keyTagWidth(font, key);
            int right = e.width - 5;
            if (tagWidth > 0) {
                drawKeyTag(gui, font, key, right, 6, !SkillKeys.clashesOf(skill).isEmpty(), alpha);
                right -= tagWidth + 4;
            }
            if (carried && cooldown > 0) {
                // (cooldown + 19) / 20 rounds ticks up to whole seconds, so 21 ticks show as 2s
                // and 20 ticks as 1s.
                class_5250 seconds = MagicRenderer.captionOf((cooldown + 19) / 20 + "s");
                right -= font.method_27525(seconds);
                gui.method_51439(font, seconds, right, 8, MagicRenderer.withAlpha(alpha, 9080985), false);
                right -= 4;
                // The bar fills with 1 - cooldownProgress along the row's bottom edge, inset 6
                // units on each side.
                float progress = 1.0F - ClientSpellManager.cooldownProgress(skill);
                gui.method_25294(6, e.height - 2, e.width - 6, e.height - 1, MagicRenderer.withAlpha(0.12F * alpha, 3883080));
                gui.method_25294(6, e.height - 2, 6 + Math.round((e.width - 12) * progress), e.height - 1,
                        MagicRenderer.withAlpha(alpha, skill.color()));
            }
            gui.method_51439(font, truncate(font, skill.displayName(), right - 44, false), 44, 4,
                    MagicRenderer.withAlpha(alpha, carried ? 3883080 : 11909826), false);
            gui.method_51439(font, truncate(font, skill.description(), right - 44, true), 44, 12,
                    MagicRenderer.withAlpha(alpha, carried ? 9080985 : 11909826), false);
        }
        // The flash fades over 6 ticks from flashStart.
        if (e.id.equals(ClientSpellMenu.flashId)) {
            float fade = 1.0F - clamp01((nowTicks - ClientSpellMenu.flashStart) / 6.0F);
            MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, 16037439, 0.55F * fade * alpha, 1, false);
        }
    }

    private static void drawTuneBar(class_332 gui, class_327 font, MenuElement e, float partialTick) {
        MagicInstance skill = (MagicInstance) e.data;
        int kind = tuneKindOf(e.id);
        float hover = ClientSpellMenu.hoverGlow(e.id, partialTick);
        boolean dragging = e.id.equals(ClientSpellMenu.focusedName);
        float alpha = e.alpha;
        MagicRenderer.drawShadow(gui, 0, 1, e.width, e.height, 1712688, 0.08F * alpha, 0, false);
        MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, MagicRenderer.lerpColor(16514044, 16777215, hover), alpha, 0, true);
        // knobX is 44 + round(68 · fraction). A fraction of 0.25 puts the knob at 61.
        int knobX = SLIDER_X + Math.round(68.0F * tuneFraction(skill, kind));
        // The default marker for damage is always at the full end of the track.
        int defaultX = SLIDER_X + Math.round(68.0F * (kind == 0 ? skill.tuning().toFraction(skill.tuning().defaultValue())
                : kind == 2 ? MagicTuning.SPEED_CONFIG.toFraction(MagicTuning.SPEED_CONFIG.defaultValue()) : 1.0F));
        MagicRenderer.drawPanel(gui, SLIDER_X, 4, SLIDER_RANGE, 3, 15659251, alpha, 3, true);
        if (knobX - SLIDER_X >= 2) {
            MagicRenderer.drawPanel(gui, SLIDER_X, 4, knobX - SLIDER_X, 3, skill.color(), alpha, 3, false);
        }
        gui.method_25294(defaultX, 1, defaultX + 1, 3, MagicRenderer.withAlpha(0.7F * alpha, 9080985));
        MagicRenderer.drawSquare(gui, knobX - 4, 1, 9, 16514044, alpha, 4);
        MagicRenderer.drawSquare(gui, knobX - 4, 1, 9, dragging ? 16037439 : MagicRenderer.lerpColor(13225686, skill.color(), hover),
                alpha, dragging ? 3 : 1);
        if (alpha > 0.02F) {
            // The label key is "damage" or "speed" by kind. For power it is "power" for multiplier
            // configs and "radius" otherwise.
            gui.method_51439(font,
                    MagicRenderer.styleCaption(class_2561.method_43471("gui.shooting_star_demo.void."
                            + (kind == 1 ? "damage" : kind == 2 ? "speed" : skill.tuning().isMultiplier() ? "power" : "radius"))),
                    6, 2, MagicRenderer.withAlpha(alpha, 9080985), false);
            // Infinite damage is drawn as two small squares instead of a number.
            if (kind == 1 && ClientSpellCosts.damageOf(skill) == Float.POSITIVE_INFINITY) {
                MagicRenderer.drawSquare(gui, e.width - 17, 3, 6, 3883080, alpha, 1);
                MagicRenderer.drawSquare(gui, e.width - 12, 3, 6, 3883080, alpha, 1);
            } else {
                class_5250 value = MagicRenderer.captionOf(kind == 0
                        ? formatTuneValue(skill.tuning(), ClientSpellCosts.powerOf(skill))
                        : kind == 2 ? formatTuneValue(MagicTuning.SPEED_CONFIG, ClientSpellCosts.speedOf(skill))
                        : formatDamage(ClientSpellCosts.damageOf(skill)));
                gui.method_51439(font, value, e.width - 6 - font.method_27525(value), 2, MagicRenderer.withAlpha(alpha, 3883080), false);
            }
        }
    }

    private static void drawWarnCard(class_332 gui, class_327 font, MenuElement e) {
        MagicInstance skill = (MagicInstance) e.data;
        float alpha = e.alpha;
        MagicRenderer.drawShadow(gui, 0, 3, e.width, e.height, 1712688, 0.18F * alpha, 1, false);
        MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, 16774131, alpha, 1, true);
        MagicRenderer.drawPanel(gui, 0, 3, 3, e.height - 6, WARN_COLOR, alpha, 0, false);
        if (alpha < 0.02F) return;
        drawWarnIcon(gui, 12, 4, alpha);
        gui.method_51439(font, MagicRenderer.styleCaption(class_2561.method_43471("gui.shooting_star_demo.void.warn_title")),
                20, 5, MagicRenderer.withAlpha(alpha, WARN_COLOR), false);
        class_5250 text = MagicRenderer.styleCaption(class_2561.method_43469("gui.shooting_star_demo.void.warn",
                formatTuneValue(skill.tuning(), skill.warnThreshold())));
        // Lines start at y 16, 8 apart, and stop once y would pass height - 8. On a 40-unit card
        // that allows three lines, at 16, 24 and 32.
        int y = 16;
        for (class_5481 line : font.method_1728(text, e.width - 16)) {
            if (y > e.height - 8) break;
            gui.method_51430(font, line, 8, y, MagicRenderer.withAlpha(alpha, 9080985), false);
            y += 8;
        }
    }

    /** Warning triangle with an exclamation mark. */
    private static void drawWarnIcon(class_332 gui, int x, int y, float alpha) {
        for (int row = 0; row < 9; row++) {
            // Each pair of rows widens by one unit per side, from 1 unit at row 0 to 9 at row 8.
            int half = (row + 1) / 2;
            gui.method_25294(x - half, y + row, x + 1 + half, y + row + 1, MagicRenderer.withAlpha(alpha, WARN_COLOR));
        }
        // A 3-unit bar and a 1-unit dot in the fixed second colour form the exclamation mark.
        gui.method_25294(x, y + 3, x + 1, y + 6, MagicRenderer.withAlpha(alpha, 16777215));
        gui.method_25294(x, y + 7, x + 1, y + 8, MagicRenderer.withAlpha(alpha, 16777215));
    }

    static String formatTuneValue(SpellConfig config, float value) {
        // Non-multiplier values are shown as rounded integers with no suffix.
        if (!config.isMultiplier()) {
            return Integer.toString(Math.round(value));
        }
        String text;
        if (value < 1.0F) {
            String fixed = String.format(Locale.ROOT, "%.2f", value);
            // Below 1 the value gets two decimals with one trailing zero trimmed, so 0.50 becomes
            // "0.5" and 0.25 stays.
            text = fixed.endsWith("0") ? fixed.substring(0, fixed.length() - 1) : fixed;
        } else if (value < 10.0F) {
            // From 1 up to 10 the value gets one decimal, so 2 becomes "2.0".
            text = String.format(Locale.ROOT, "%.1f", value);
        } else {
            // From 10 up, whole numbers drop the decimal, so 12 gives "12" and 12.5 stays "12.5".
            text = value == Math.round(value) ? Integer.toString(Math.round(value))
                    : String.format(Locale.ROOT, "%.1f", value);
        }
        return text + "\u00d7";
    }

    static String formatDamage(float damage) {
        // Infinite damage becomes "∞". Any other value is rounded.
        return damage == Float.POSITIVE_INFINITY ? "\u221e" : Integer.toString(Math.round(damage));
    }

    /** Bottom hint line for a hovered tuner slider. */
    private static class_2561 tuneHint(String name) {
        // Returns an empty component when the id has no tuned instance.
        MagicInstance skill = ClientSpellMenu.instanceFor(name);
        if (skill != null && skill.tuning() != null) {
            class_5250 text;
            // Unlike tuneKindOf, this checks prefixes with startsWith, and any id that is neither
            // speed nor power falls through to damage.
            if (name.startsWith("speed:")) {
                text = class_2561.method_43469("gui.shooting_star_demo.tune.speed",
                        formatTuneValue(MagicTuning.SPEED_CONFIG, ClientSpellCosts.speedOf(skill)));
            } else if (name.startsWith("power:")) {
                SpellConfig config = skill.tuning();
                float power = ClientSpellCosts.powerOf(skill);
                // The translation key is built per skill id. Its second argument is power times
                // baseValue, rounded with grouping, so 2.5 × 1000 gives "2,500".
                text = class_2561.method_43469("gui.shooting_star_demo.tune." + skill.id(),
                        formatTuneValue(config, power),
                        String.format(Locale.ROOT, "%,d", Math.round(power * config.baseValue())));
            } else {
                float damage = ClientSpellCosts.damageOf(skill);
                // Damage is also shown halved: 7 gives 3.5, and 8 gives 4 without a decimal.
                float hearts = damage / 2.0F;
                text = damage == Float.POSITIVE_INFINITY
                        ? class_2561.method_43471("gui.shooting_star_demo.tune.damage_infinite")
                        : class_2561.method_43469("gui.shooting_star_demo.tune.damage",
                        formatDamage(damage),
                        hearts == Math.round(hearts) ? Integer.toString(Math.round(hearts))
                                : String.format(Locale.ROOT, "%.1f", hearts));
            }
            // Joins the skill name, the value text and the how-to text with middle-dot separators.
            return class_2561.method_43470(skill.displayName() + " \u00b7 ").method_10852(text).method_27693(" \u00b7 ")
                    .method_10852(class_2561.method_43471("gui.shooting_star_demo.tune.how"));
        }
        return class_2561.method_43473();
    }

    private static int keyTagWidth(class_327 font, String key) {
        // An empty key gives 0, which callers read as "no tag". Otherwise the caption width plus 7
        // leaves 4 on the left and 3 on the right.
        return key.isEmpty() ? 0 : font.method_27525(MagicRenderer.captionOf(key)) + 7;
    }

    /** Key label chip, right-aligned at {@code right}; tinted when the key clashes. */
    private static void drawKeyTag(class_332 gui, class_327 font, String key, int right, int y, boolean clash, float alpha) {
        // The tag's right edge is at right, so callers pass the row's right margin and subtract
        // the width afterwards.
        int width = keyTagWidth(font, key);
        MagicRenderer.drawPanel(gui, right - width, y, width, 10, clash ? 16507875 : 16514044, alpha, 0, true);
        gui.method_51439(font, MagicRenderer.captionOf(key), right - width + 4, y + 2,
                MagicRenderer.withAlpha(alpha, clash ? 14239816 : 9080985), false);
    }

    /** Shortens text with an ellipsis until it fits {@code maxWidth}. */
    private static class_2561 truncate(class_327 font, String text, int maxWidth, boolean small) {
        // Text that already fits is returned as is, without an ellipsis.
        class_5250 styled = small ? MagicRenderer.captionOf(text) : MagicRenderer.styleCaption(text);
        if (font.method_27525(styled) <= maxWidth) {
            return styled;
        }
        String cut = text;
        while (cut.length() > 1) {
            cut = cut.substring(0, cut.length() - 1);
            // Trailing whitespace is stripped before the ellipsis, so a cut never leaves a space
            // before it.
            styled = small ? MagicRenderer.captionOf(cut.strip() + "\u2026") : MagicRenderer.styleCaption(cut.strip() + "\u2026");
            if (font.method_27525(styled) <= maxWidth) {
                return styled;
            }
        }
        // If even one character plus the ellipsis is too wide, that last attempt is returned
        // anyway.
        return styled;
    }

    private static void drawInfoCard(class_332 gui, class_327 font, MenuElement e, float nowTicks, float partialTick) {
        InfoCard card = (InfoCard) e.data;
        float alpha = e.alpha;
        MagicRenderer.drawShadow(gui, 0, 6, e.width, e.height, 1712688, 0.22F * alpha, 2, true);
        MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, 16514044, alpha, 2, true);
        // A 22-tall header band with a 1-unit rule below it. Contents are drawn only once progress
        // passes 0.01.
        MagicRenderer.drawPanel(gui, 1, 1, e.width - 2, 22, 15659251, alpha, 2, false);
        gui.method_25294(1, 23, e.width - 1, 24, MagicRenderer.withAlpha(alpha, 13225686));
        if (e.progress > 0.01F) {
            measureCard(gui, font, card, e.width, alpha, e.progress, partialTick);
        }
    }

    private static void drawCentredSubtitle(class_332 gui, class_327 font, String text, int width, int y, float alpha,
                                            boolean draw) {
        class_5250 styled = MagicRenderer.captionOf(MagicRenderer.formatTitle(text));
        // If the title-style text is wider than 180, plain uppercase text is used instead. y is
        // not changed here, so callers advance it.
        if (font.method_27525(styled) > INFO_TEXT_WIDTH) {
            styled = MagicRenderer.captionOf(text.toUpperCase(Locale.ROOT));
        }
        if (draw) {
            gui.method_51439(font, styled, (width - font.method_27525(styled)) / 2, y, MagicRenderer.withAlpha(alpha, 9080985), false);
        }
    }

    /** Draws the info card contents when {@code gui} is non-null; returns the card height either way. */
    private static int measureCard(class_332 gui, class_327 font, InfoCard card, int width, float alpha, float reveal,
                                   float partialTick) {
        // Has three branches: a locked skill, an unlocked skill, and the element itself when skill
        // is null. As in measureSlot, y advances the same way whether or not gui is null.
        float textAlpha = alpha * reveal;
        boolean drawText = gui != null && textAlpha > 0.02F;
        MagicInstance skill = card.skill;
        int slot = card.elementIndex;
        MagicElement element = ClientSpellMenu.elementAt(slot);
        boolean carried = ClientSpellMenu.carried[slot];
        String name = skill != null ? skill.displayName() : ClientSpellMenu.itemStacks.get(slot).method_7964().getString();
        class_2561 title = MagicRenderer.styleCaption(MagicRenderer.formatTitle(name));
        // A title wider than the card minus 16 falls back to truncated uppercase.
        if (font.method_27525(title) > width - 16) {
            title = truncate(font, name.toUpperCase(Locale.ROOT), width - 16, false);
        }
        if (drawText) {
            gui.method_51439(font, title, (width - font.method_27525(title)) / 2, 8, MagicRenderer.withAlpha(textAlpha, 3883080), false);
        }
        int y = 30;
        // The preview is drawn at 64 × 32 and doubled to 128 × 64, with a 130 × 66 border one unit
        // outside it.
        if (skill instanceof LockedSkill locked) {
            if (gui != null) {
                MagicRenderer.drawShadow(gui, 36, y + 2, 128, 64, 1712688, 0.16F * alpha, 0, false);
                if (reveal > 0.5F) {
                    gui.method_51448().method_22903();
                    gui.method_51448().method_46416(36.0F, y, 0.0F);
                    gui.method_51448().method_22905(2.0F, 2.0F, 1.0F);
                    SkillIcons.drawLocked(gui, element, locked, 0, 0, 64, 32, alpha);
                    gui.method_51448().method_22909();
                }
                gui.method_49601(35, y - 1, 130, 66, MagicRenderer.withAlpha(alpha, 13225686));
            }
            y += 71;
            drawCentredSubtitle(gui, font, locked.description(), width, y, textAlpha, drawText);
            y += 12;
            class_5250 lockedText = MagicRenderer.styleCaption(class_2561.method_43471("gui.shooting_star_demo.void.locked"));
            if (drawText) {
                gui.method_51439(font, lockedText, (width - font.method_27525(lockedText)) / 2, y,
                        MagicRenderer.withAlpha(textAlpha, 9080985), false);
            }
            y += 12;
            // Only the handle is coloured. The rest of the unlock line keeps the prose style.
            class_5250 handle = class_2561.method_43470(ShootingStarDemo.DEMO_HANDLE)
                    .method_27694(style -> style.method_36139(HANDLE_COLOR));
            for (class_5481 line : font.method_1728(MagicRenderer.proseOf(class_2561.method_43469(
                    "gui.shooting_star_demo.void.unlocks_at", locked.unlockRequirement(), handle)), INFO_TEXT_WIDTH)) {
                if (drawText) {
                    gui.method_51430(font, line, (width - font.method_30880(line)) / 2, y,
                            MagicRenderer.withAlpha(textAlpha, 3883080), false);
                }
                y += 10;
            }
        } else if (skill != null) {
            if (gui != null) {
                MagicRenderer.drawShadow(gui, 36, y + 2, 128, 64, 1712688, 0.16F * alpha, 0, false);
                if (reveal > 0.5F) {
                    gui.method_51448().method_22903();
                    gui.method_51448().method_46416(36.0F, y, 0.0F);
                    gui.method_51448().method_22905(2.0F, 2.0F, 1.0F);
                    SkillIcons.draw(gui, element, skill, 0, 0);
                    SkillIcons.drawOverlay(gui, font, skill, 0, 0);
                    gui.method_51448().method_22909();
                }
                gui.method_49601(35, y - 1, 130, 66, MagicRenderer.withAlpha(alpha, skill.color()));
            }
            y += 71;
            drawCentredSubtitle(gui, font, skill.description(), width, y, textAlpha, drawText);
            y += 12;
            for (class_5481 line : font.method_1728(MagicRenderer.proseOf(element.describe(skill)), INFO_TEXT_WIDTH)) {
                if (drawText) {
                    gui.method_51430(font, line, 10, y, MagicRenderer.withAlpha(textAlpha, 3883080), false);
                }
                y += 10;
            }
            y += 4;
            if (gui != null) {
                MagicRenderer.drawDivider(gui, 10, y, 180, 13225686, 1.0F, textAlpha);
            }
            y += 6;
            // Recharge and remaining cooldown are both rounded up to whole seconds with (ticks +
            // 19) / 20.
            int cooldown = ClientSpellManager.cooldownOf(skill);
            if (drawText) {
                gui.method_51439(font,
                        MagicRenderer.styleCaption(class_2561.method_43469("gui.shooting_star_demo.skill.recharge",
                                (ClientSpellManager.rechargeTicks(skill) + 19) / 20)),
                        10, y, MagicRenderer.withAlpha(textAlpha, 9080985), false);
                class_5250 state = MagicRenderer.styleCaption(cooldown > 0
                        ? class_2561.method_43469("gui.shooting_star_demo.skill.recharging", (cooldown + 19) / 20)
                        : class_2561.method_43471("gui.shooting_star_demo.skill.ready"));
                gui.method_51439(font, state, 190 - font.method_27525(state), y,
                        MagicRenderer.withAlpha(textAlpha, cooldown > 0 ? 3883080 : 3055195), false);
            }
            y += 9;
            if (gui != null && cooldown > 0) {
                // The bar spans 180 units from x 10 and advances y only by the 4 below, whether or
                // not it is drawn.
                int fill = Math.round(180.0F * (1.0F - ClientSpellManager.cooldownProgress(skill)));
                gui.method_25294(10, y, 190, y + 1, MagicRenderer.withAlpha(0.12F * textAlpha, 3883080));
                gui.method_25294(10, y, 10 + fill, y + 1, MagicRenderer.withAlpha(textAlpha, skill.color()));
            }
            y += 4;
            if (ClientSpellMenu.bindingSkill == skill) {
                // Blinks on whole ticks, switching between full and 0.55 alpha every 4 ticks.
                boolean blink = ClientSpellMenu.ticks / 4 % 2 == 0;
                for (class_5481 line : font.method_1728(MagicRenderer.styleCaption(class_2561.method_43469(
                        "gui.shooting_star_demo.menu.binding", skill.displayName())), INFO_TEXT_WIDTH)) {
                    if (drawText) {
                        gui.method_51430(font, line, 10, y, MagicRenderer.withAlpha(textAlpha * (blink ? 1.0F : 0.55F), 13208082), false);
                    }
                    y += 9;
                }
            } else {
                // Shows the no-key text when method_1415 is true. Otherwise it names the bound
                // key, and at most the first clash is listed.
                class_304 key = SkillKeys.bindingOf(skill);
                class_5250 keyText = MagicRenderer.styleCaption(key.method_1415()
                        ? class_2561.method_43471("gui.shooting_star_demo.void.no_key")
                        : class_2561.method_43469("gui.shooting_star_demo.skill.key", SkillKeys.keyName(key)));
                if (drawText) {
                    gui.method_51439(font, keyText, 10, y, MagicRenderer.withAlpha(textAlpha, 9080985), false);
                }
                y += 9;
                List<class_304> clashes = SkillKeys.clashesOf(skill);
                if (!clashes.isEmpty()) {
                    String clash = class_2561.method_43469("gui.shooting_star_demo.skill.clash",
                            class_2561.method_43471(clashes.get(0).method_1431())).getString();
                    if (drawText) {
                        gui.method_51439(font, truncate(font, clash, INFO_TEXT_WIDTH, true), 10, y,
                                MagicRenderer.withAlpha(textAlpha, 14239816), false);
                    }
                    y += 9;
                }
            }
            if (!carried) {
                if (drawText) {
                    gui.method_51439(font,
                            MagicRenderer.styleCaption(class_2561.method_43471("gui.shooting_star_demo.void.not_carried_hint")),
                            10, y, MagicRenderer.withAlpha(textAlpha, 9080985), false);
                }
                y += 9;
            }
        } else {
            // For an element card: a 48-unit framed box with the item at double size, then lore,
            // then the carried status with the skill count.
            if (gui != null) {
                MagicRenderer.drawShadow(gui, (width - 48) / 2, y + 2, 48, 48, 1712688, 0.12F * alpha, 3, false);
                MagicRenderer.drawSquare(gui, (width - 48) / 2, y, 48, 16514044, alpha, 4);
                MagicRenderer.drawSquare(gui, (width - 48) / 2, y, 48, element.color, alpha, 1);
                if (reveal > 0.5F) {
                    gui.method_51448().method_22903();
                    gui.method_51448().method_46416((width - 32) / 2.0F, y + 8.0F, 0.0F);
                    gui.method_51448().method_22905(2.0F, 2.0F, 1.0F);
                    gui.method_51427(ClientSpellMenu.itemStacks.get(slot), 0, 0);
                    gui.method_51448().method_22909();
                }
            }
            // For two lore lines on a carried element, y goes 30 → 86 → 106 → 110 → 116 → 125,
            // then 135 after the gap, and the height is 135 + 16 + 10 = 161.
            y += 56;
            for (class_5481 line : font.method_1728(MagicRenderer.proseOf(class_2561.method_43471(
                    ClientSpellMenu.items.get(slot).method_7876() + ".lore")), INFO_TEXT_WIDTH)) {
                if (drawText) {
                    gui.method_51430(font, line, (width - font.method_30880(line)) / 2, y,
                            MagicRenderer.withAlpha(textAlpha, 3883080), false);
                }
                y += 10;
            }
            y += 4;
            if (gui != null) {
                MagicRenderer.drawDivider(gui, 10, y, 180, 13225686, 1.0F, textAlpha);
            }
            y += 6;
            int skillCount = element.skills.size();
            class_5250 status = MagicRenderer.styleCaption(class_2561.method_43471(carried
                    ? "gui.shooting_star_demo.void.carried" : "gui.shooting_star_demo.void.not_carried")
                    .method_27693(" \u00b7 ")
                    .method_10852(skillCount == 1 ? class_2561.method_43471("gui.shooting_star_demo.void.skills_one")
                            : class_2561.method_43469("gui.shooting_star_demo.void.skills", skillCount)));
            if (drawText) {
                gui.method_51439(font, status, (width - font.method_27525(status)) / 2, y,
                        MagicRenderer.withAlpha(textAlpha, carried ? 3055195 : 9080985), false);
            }
            y += 9;
            if (!carried) {
                class_5250 hint = MagicRenderer.styleCaption(class_2561.method_43471("gui.shooting_star_demo.void.not_carried_hint"));
                if (drawText) {
                    gui.method_51439(font, hint, (width - font.method_27525(hint)) / 2, y,
                            MagicRenderer.withAlpha(textAlpha, 9080985), false);
                }
                y += 9;
            }
        }
        y += 10;
        // infoButtonPosition places buttons at height - 16 - 10, which is exactly this y, so the
        // buttons follow the content.
        return y + BUTTON_HEIGHT + 10;
    }

    private static void drawButton(class_332 gui, class_327 font, MenuElement e, float partialTick) {
        InfoCard card = (InfoCard) e.data;
        // ":closing" is 8 characters long. Stripping it gives the base id, so closing buttons keep
        // their labels.
        String id = e.id.endsWith(":closing") ? e.id.substring(0, e.id.length() - 8) : e.id;
        float hover = ClientSpellMenu.hoverGlow(e.id, partialTick);
        MagicInstance skill = card.skill;
        class_5250 label;
        // 0 = plain, 1 = disabled, 2 = highlighted
        int style;
        if (id.equals("info:setkey")) {
            label = class_2561.method_43471("gui.shooting_star_demo.void.set_key");
            // Set Key is highlighted while this card's skill is waiting for a key.
            style = ClientSpellMenu.bindingSkill != null && ClientSpellMenu.bindingSkill == skill ? 2 : 0;
        } else if (id.equals("info:select")) {
            MagicElement element = ClientSpellMenu.elementAt(card.elementIndex);
            boolean carried = ClientSpellMenu.carried[card.elementIndex];
            boolean selected = carried && ClientSpellManager.useSpell(element) == skill;
            label = class_2561.method_43471(selected ? "gui.shooting_star_demo.void.selected"
                    : "gui.shooting_star_demo.void.select");
            // Select is disabled for an uncarried element, plain once the skill is already
            // selected, and highlighted when it can be picked.
            style = !carried ? 1 : selected ? 0 : 2;
        } else {
            label = class_2561.method_43471("gui.shooting_star_demo.void.close");
            style = 0;
        }
        float alpha = e.alpha;
        int fill = style == 2 ? MagicRenderer.lerpColor(16037439, 16765562, hover)
                : style == 1 ? 15659251 : MagicRenderer.lerpColor(16514044, 16774364, hover);
        // Hover drops the shadow up to 2 units further and darkens it.
        MagicRenderer.drawShadow(gui, 0, 1 + Math.round(2.0F * hover), e.width, e.height, 1712688,
                (0.1F + 0.12F * hover) * alpha, 3, false);
        MagicRenderer.drawPanel(gui, 0, 0, e.width, e.height, fill, alpha, 3, true);
        class_5250 text = MagicRenderer.styleCaption(label);
        if (alpha > 0.02F) {
            gui.method_51439(font, text, (e.width - font.method_27525(text)) / 2, 5,
                    MagicRenderer.withAlpha(alpha, style == 1 ? 11909826 : 3883080), false);
        }
    }

    /** Centre-screen reticle, tinted by whatever is hovered. */
    private static void drawCrosshair(class_332 gui, int w, int h, float nowTicks, float partialTick) {
        // The reticle fades in between ticks 4 and 8 of WARP_IN and is hidden in every transition
        // other than WARP_IN and OPEN.
        float visible = switch (ClientSpellMenu.transition) {
            case WARP_IN -> clamp01((nowTicks - ClientSpellMenu.transitionStart - 4.0F) / 4.0F);
            case OPEN -> 1.0F;
            default -> 0.0F;
        };
        if (visible <= 0.0F) return;
        String hovered = ClientSpellMenu.hoveredName;
        float hover = hovered == null ? 0.0F : ClientSpellMenu.hoverGlow(hovered, partialTick);
        int color = 16037439;
        // An item takes its element's colour, a skill row the open element's colour, and a tune
        // slider its instance's colour. Anything else keeps the default.
        if (hovered != null && hovered.startsWith("item:")) {
            int index = ClientSpellMenu.indexOfItem(hovered.substring(5));
            color = index >= 0 ? ClientSpellMenu.elementAt(index).color : color;
        } else if (hovered != null && hovered.startsWith("skill:") && ClientSpellMenu.selectedIndex >= 0) {
            color = ClientSpellMenu.elementAt(ClientSpellMenu.selectedIndex).color;
        } else if (ClientSpellMenu.isTuneSlider(hovered) && ClientSpellMenu.instanceFor(hovered) != null) {
            color = ClientSpellMenu.instanceFor(hovered).color();
        }
        gui.method_51448().method_22903();
        gui.method_51448().method_46416(w * 0.5F, h * 0.5F, 0.0F);
        MagicRenderer.drawCursor(gui, 0, 0, MagicRenderer.lerpColor(3883080, color, hover), hover, visible);
        // The ring grows from 10 to 28 units over 5 ticks after pulseStart, whichever element was
        // pulsed.
        float pulse = (nowTicks - ClientSpellMenu.pulseStart) / 5.0F;
        if (pulse >= 0.0F && pulse < 1.0F) {
            int size = Math.round(10.0F + 18.0F * easeOutCubicFull(pulse));
            MagicRenderer.drawSquare(gui, -size / 2, -size / 2, size, color, (1.0F - pulse) * visible, 1);
        }
        gui.method_51448().method_22909();
    }

    /** Hint line at the bottom of the screen. */
    private static void drawHint(class_332 gui, class_327 font, int w, int h, float nowTicks) {
        if (!ClientSpellMenu.isOpen()) return;
        // A locked hint applies only with no card open and a "skill:" id that LockedSkill.byId
        // resolves.
        LockedSkill locked = ClientSpellMenu.infoCard == null && ClientSpellMenu.hoveredName != null
                && ClientSpellMenu.hoveredName.startsWith("skill:")
                ? LockedSkill.byId(ClientSpellMenu.hoveredName.substring(6)) : null;
        int color = 9080985;
        class_2561 hint;
        float alpha;
        // In order of priority: key binding, tune slider, cutscene switch, locked skill, then the
        // default menu hint.
        if (ClientSpellMenu.bindingSkill != null) {
            hint = class_2561.method_43469("gui.shooting_star_demo.menu.binding", ClientSpellMenu.bindingSkill.displayName());
            alpha = 1.0F;
            color = 13208082;
        } else if (ClientSpellMenu.isTuneSlider(ClientSpellMenu.hoveredName) && ClientSpellMenu.infoCard == null) {
            hint = tuneHint(ClientSpellMenu.hoveredName);
            alpha = 1.0F;
            color = 3883080;
        } else if ("switch:cutscenes".equals(ClientSpellMenu.hoveredName) && ClientSpellMenu.infoCard == null) {
            hint = class_2561.method_43469("gui.shooting_star_demo.void.cutscenes_hint",
                    class_2561.method_43471(CinematicController.isEnabled()
                            ? "gui.shooting_star_demo.void.on" : "gui.shooting_star_demo.void.off"),
                    SkillKeys.keyName(SkillKeys.cutsceneKey));
            alpha = 1.0F;
            color = 3883080;
        } else if (locked != null) {
            hint = class_2561.method_43469("gui.shooting_star_demo.void.locked_hint", locked.displayName());
            alpha = 1.0F;
            color = 3883080;
        } else {
            hint = class_2561.method_43469("gui.shooting_star_demo.void.hint", SkillKeys.keyName(SkillKeys.menuKey));
            // The default hint fades in between ticks 14 and 20 and out between ticks 120 and 140,
            // measured from the same tick count as the other timings.
            alpha = clamp01((nowTicks - 14.0F) / 6.0F) * (1.0F - clamp01((nowTicks - 120.0F) / 20.0F));
        }
        if (alpha <= 0.02F) return;
        // The window value from method_4495 is passed to hintOf along with the hint.
        class_5250 text = MagicRenderer.hintOf(hint, (float) class_310.method_1551().method_22683().method_4495());
        gui.method_51439(font, text, (w - font.method_27525(text)) / 2, h - 16, MagicRenderer.withAlpha(alpha, color), false);
    }

    // === Easing ===

    static float clamp01(float t) {
        // Every time-based factor in this class goes through this clamp before it is eased.
        return class_3532.method_15363(t, 0.0F, 1.0F);
    }

    /**
     * Fast start and gentle stop: 0.5 maps to 0.875. The input is not clamped, so callers clamp it
     * first.
     */
    static float easeOutCubicFull(float t) {
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    /**
     * Slow start: 0.5 maps to 0.125.
     */
    static float easeInCubicFull(float t) {
        return t * t * t;
    }

    /**
     * Symmetric about 0.5: 0.25 maps to 0.0625 and 0.75 to 0.9375.
     */
    static float easeInOutCubicFull(float t) {
        return t < 0.5F ? 4.0F * t * t * t : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 3.0) / 2.0F;
    }

    /**
     * Maps 0 to 0 and 1 to 1, but overshoots in between, reaching about 1.1 near 0.58. That
     * overshoot gives the items and the info card their bounce.
     */
    static float easeOutBackFull(float t) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        float u = t - 1.0F;
        return 1.0F + c3 * u * u * u + c1 * u * u;
    }
}
