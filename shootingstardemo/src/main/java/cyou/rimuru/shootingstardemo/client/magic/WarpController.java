package cyou.rimuru.shootingstardemo.client.magic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_418;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.registry.ModSounds;

/**
 * Client-side state machine for the magic menu overlay.
 *
 * <p>Rendering and hit-testing live in {@link MagicMenuRenderer}, view projection in {@link Projector}.
 *
 * <p>The overlay counts as <em>active</em> ({@link #isActive()}) from {@link #open} until it is
 * closed, including the warp-out and shatter animations.
 */
public final class WarpController {

    /**
     * CLOSED → WARP_IN (open) → OPEN after WARP_IN_TICKS → WARP_OUT or SHATTER → CLOSED after
     * WARP_OUT_TICKS or SHATTER_TICKS. close() jumps to CLOSED from any state.
     */
    enum WarpState {
        CLOSED, WARP_IN, OPEN, WARP_OUT, SHATTER
    }

    /** Every magic item in the registry and a stack of each; filled once by {@link #loadMagicItems}. */
    static final List<SkillItem> magicItems = new ArrayList<>();
    static final List<class_1799> magicStacks = new ArrayList<>();
    /** Parallel to {@link #magicItems}: the player carries this item. */
    static boolean[] ownedMagic = new boolean[0];

    static final int WARP_IN_TICKS = 10;
    static final int WARP_OUT_TICKS = 8;
    /** Length of the shatter animation before the overlay tears down. */
    static final int SHATTER_TICKS = 14;

    /** Tick at which the selection made on open plays its chime. */
    static final int SELECT_DELAY_TICKS = 13;
    static final int SETTLE_TICKS = 8;

    /** Cap on wheel steps that one scroll event may apply. */
    static final int MAX_STEPS_PER_CALL = 5;

    static WarpState state = WarpState.CLOSED;
    /** Client ticks since {@link #open}. */
    static int tick;
    /** Tick at which the current {@link #state} began. */
    static int stateStartTick;

    // View angles at open, and the view's offset from them captured when the overlay starts closing.
    static float savedYaw;
    static float savedPitch;
    static float yawOffset;
    static float pitchOffset;
    /** {@link #magicItems} index of the selected item, or {@code -1} when none. */
    static int selectedIndex = -1;

    /** Tick at which the current selection was made; the selection chime plays when the tick count reaches it. */
    static float lockStartTick;
    /**
     * Tick at which the current selection's exit sweep completes: 3 ticks after {@link #lockStartTick}
     * when something was selected before, otherwise equal to it.
     */
    static float lockEndTick;
    /** Index selected before the most recent one. */
    static int previousIndex = -1;
    /** Tick of the most recent selection change. */
    static float switchTick;
    /** Cast being previewed, or {@code null} when idle. */
    static ActiveCast activeCast;
    /** Cast that just ended, kept for a few ticks for its exit. */
    static ActiveCast previousCast;
    /** Skill awaiting a hot-key rebind; {@code null} when inactive. */
    static Skill pendingSkill;
    /**
     * Action under the cursor ({@code "item:…"}, {@code "skill:…"}, {@code "info:…"}), or {@code null}.
     * Drives hover sounds and keyboard actions.
     */
    static String hoveredAction;
    private static String lastHovered;
    /** Tick of the last hover sound. */
    private static int lastInfoTick = -10;
    /** Per-action hover blend ({@code [0]} = last tick, {@code [1]} = current). */
    static final Map<String, float[]> fillLevels = new HashMap<>();
    /** Last clicked action, and when. */
    static String lastSelectedAction;
    /**
     * Timestamps start far in the past so "within N ticks" checks are false when the overlay
     * opens.
     */
    static int lastSelectTick = -100;
    /** Action whose cast was committed; the overlay warps out shortly after. */
    static String castingAction;
    static int castingTick = -100;
    /** Tick at which a committed cast closes the overlay, or {@code -1}. */
    private static int pendingCastTick = -1;
    /** Action that last failed, and when; drives its rejected flash. */
    static String failedAction;
    static int failedTick = -100;
    /** Wheel action being dragged with the left button, or {@code null}. */
    static String activeAction;
    /** Cutscene-toggle blend ({@code [0]} = last tick, {@code [1]} = current). */
    private static final float[] blendRange = new float[2];
    /** Scroll fraction carried between wheel steps of the same action. */
    private static double scrollRemainder;
    private static String lastScrollAction;
    /** Tick of the last wheel value change. */
    static int lastFillTick = -100;
    private static int lastSoundTick = -10;

    // ===== Zoom =====
    /** Displayed, previous and target zoom; the displayed value eases toward the target. */
    static float displayedZoom;
    static float prevDisplayedZoom;
    static float targetZoom;
    /** Zoom stepping is available while this is positive. */
    static float zoomAmount;
    /** Set when the overlay opens. */
    static boolean active;
    /** Scroll fraction carried between zoom steps. */
    private static double scrollAccumulator;
    private static int lastZoomTick = -100;
    private static class_638 level;
    private static class_746 player;
    private static float lastHealth;
    private static int lastHurtTime;
    private static boolean savedHudToggle;
    /** Lateral drift of the shatter, derived from the direction of the hit. */
    static float shatterOffset;
    private static final float YAW_LIMIT = 55.0F;
    private static final float PITCH_LIMIT = 45.0F;

    /** The cast currently being previewed. */
    static final class ActiveCast {
        final Skill magic; // null for an item's quick cast
        final int slot;
        final String action;
        final Vector3f direction;
        final int originWidth;
        final int originHeight;
        /** Aim offset captured at open, scaled and clamped. */
        final float offsetX;
        final float offsetY;
        final int startTick;
        /**
         * Stays -1 until the cast is replaced or cancelled. previousCast is dropped 5 ticks after
         * this.
         */
        int endTick = -1;

        ActiveCast(Skill magic, int slot, String action, Vector3f direction, int originWidth, int originHeight, float offsetX,
                float offsetY, int startTick) {
            this.magic = magic;
            this.slot = slot;
            this.action = action;
            this.direction = direction;
            this.originWidth = originWidth;
            this.originHeight = originHeight;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.startTick = startTick;
        }
    }

    private WarpController() {
    }

    public static boolean isOpen() {
        return state == WarpState.WARP_IN || state == WarpState.OPEN;
    }

    /** {@code true} until the overlay has fully closed, including the closing animations. */
    public static boolean isActive() {
        return state != WarpState.CLOSED;
    }

    /** The overlay is open, or within the first ticks of its warp-out. */
    public static boolean isFullyOpen() {
        // Ticks 0–2 of the warp-out still count.
        return state == WarpState.OPEN
                || (state == WarpState.WARP_OUT && tick - stateStartTick < 3);
    }

    public static void open(class_310 client) {
        class_746 p = client.field_1724;
        // Ignored in every state but CLOSED, so a reopen cannot interrupt the closing animations.
        if (p == null || state != WarpState.CLOSED || p.method_29504()) {
            return;
        }

        // The order matters: loadMagicItems sizes ownedMagic, scanInventory fills it, and
        // pickMagicSlot reads it.
        loadMagicItems();
        scanInventory(p);
        state = WarpState.WARP_IN;
        tick = 0;
        stateStartTick = 0;
        savedYaw = p.method_36454();
        savedPitch = p.method_36455();
        level = client.field_1687;
        player = p;
        lastHealth = p.method_6032();
        lastHurtTime = p.field_6235;

        selectedIndex = pickMagicSlot(p);
        // The opening selection's chime waits until the warp-in is almost done.
        lockStartTick = WarpController.SELECT_DELAY_TICKS;
        // With SELECT_DELAY_TICKS = 13 and WARP_IN_TICKS = 10, the chime sounds 3 ticks into OPEN.
        lockEndTick = WarpController.SELECT_DELAY_TICKS;
        previousIndex = -1;
        activeCast = null;
        previousCast = null;
        pendingSkill = null;
        hoveredAction = null;
        lastHovered = null;
        fillLevels.clear();
        lastSelectedAction = null;
        castingAction = null;
        failedAction = null;
        activeAction = null;
        // Both halves are equal, so the toggle does not fade in at open.
        blendRange[0] = blendRange[1] = CinematicController.isCutscenesEnabled() ? 1f : 0f;
        pendingCastTick = -1;
        targetZoom = 0f;
        prevDisplayedZoom = 0f;
        displayedZoom = 0f;
        lastZoomTick = -100;
        scrollAccumulator = 0;
        active = true;
        MagicMenuRenderer.reset();

        // Release any held keys so the player does not keep moving while the overlay is open.
        class_304.method_1437();
        savedHudToggle = client.field_1690.field_1842;
        // close() and forceClose() restore the saved value.
        client.field_1690.field_1842 = false;

        playSound(ModSounds.WS_WARP_IN, 1.0F, 0.65F);
    }

    /**
     * Plays the warp-out animation; the overlay fully closes once {@link #WARP_OUT_TICKS} elapse.
     */
    static void warpOut() {
        if (!isOpen()) {
            return;
        }
        // The order matters: the live offsets are captured before restoreAim snaps the view back,
        // and the closing animation draws from them.
        captureAim();
        state = WarpState.WARP_OUT;
        stateStartTick = tick;
        pendingSkill = null;
        activeAction = null;
        SkillSettings.saveIfDirty();
        restoreAim();
        playSound(ModSounds.WS_WARP_OUT, 1.0F, 0.6F);
    }

    /** The menu broke under an attack. */
    private static void shatter(class_746 p) {
        // Capture and restore run in the same order as in warpOut. shatterOffset is -0.5 × sin of
        // p.method_48157() in degrees: 90 gives -0.5, 0 gives 0.
        captureAim();
        state = WarpState.SHATTER;
        stateStartTick = tick;
        pendingSkill = null;
        activeAction = null;
        SkillSettings.saveIfDirty();
        // Drift sideways according to the direction the hit came from.
        shatterOffset = class_3532.method_15363((float) -Math.sin(Math.toRadians(p.method_48157())), -1.0F, 1.0F)
                * 0.5F;
        restoreAim();
        playSound(ModSounds.WS_SHATTER, 1.0F, 0.85F);
    }

    public static void close() {
        boolean wasActive = state != WarpState.CLOSED;
        state = WarpState.CLOSED;
        activeCast = null;
        previousCast = null;
        pendingSkill = null;
        activeAction = null;
        SkillSettings.saveIfDirty();
        level = null;
        player = null;
        // Only an active overlay saved the option; restoring it otherwise would write a stale
        // value.
        if (wasActive) {
            class_310.method_1551().field_1690.field_1842 = savedHudToggle;
        }
    }

    /** Final teardown once the warp-out or shatter animation has run. */
    private static void forceClose(class_310 client) {
        state = WarpState.CLOSED;
        activeAction = null;
        SkillSettings.saveIfDirty();
        activeCast = null;
        previousCast = null;
        level = null;
        player = null;
        class_304.method_73359();
        client.field_1690.field_1842 = savedHudToggle;
    }

    /** Camera offset from the opening (yaw, pitch), kept for the closing animation. */
    private static void captureAim() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        yawOffset = class_3532.method_15393(client.field_1724.method_5705(1f) - savedYaw);
        // Pitch is kept absolute, not relative to savedPitch, matching getAimAngles.
        pitchOffset = client.field_1724.method_5695(1f);
    }

    private static void restoreAim() {
        class_746 p = class_310.method_1551().field_1724;
        if (p == null) {
            return;
        }
        p.method_36456(savedYaw);
        p.method_36457(savedPitch);
        // Pin the previous-tick and render angles too, so nothing interpolates back.
        p.field_5982 = savedYaw;
        p.field_6004 = savedPitch;
        p.field_6241 = savedYaw;
        p.field_6259 = savedYaw;
        p.field_3932 = savedYaw;
        p.field_3931 = savedYaw;
        p.field_3916 = savedPitch;
        p.field_3914 = savedPitch;
    }

    public static void tick(class_310 client) {
        if (state == WarpState.CLOSED) {
            return;
        }
        class_746 p = client.field_1724;
        if (p == null || p != player || client.field_1687 != level) {
            // A different player or world tears down the overlay hard.
            close();
            return;
        }
        tick++;

        // Each entry eases halfway toward 1 while its action is hovered and the overlay open, else
        // toward 0: 0 → 0.5 → 0.75 → 0.875.
        for (Map.Entry<String, float[]> fillEntry : fillLevels.entrySet()) {
            float[] f = fillEntry.getValue();
            f[0] = f[1];
            f[1] += ((fillEntry.getKey().equals(hoveredAction) && isOpen() ? 1f : 0f) - f[1])
                    * 0.5F;
        }
        // Start a blend entry for a newly hovered action.
        if (hoveredAction != null && isOpen()) {
            // Created after the update, so a new entry starts at [0, 0] and rises from the next
            // tick.
            fillLevels.computeIfAbsent(hoveredAction, a -> new float[2]);
        }
        // Entries are dropped only when the overlay is no longer open and both values have faded.
        fillLevels.values().removeIf(f -> f[0] < 0.002f && f[1] < 0.002f && !isOpen());
        blendRange[0] = blendRange[1];
        // Eases 0.6 of the gap per tick: 0 → 0.6 → 0.84.
        blendRange[1] += ((CinematicController.isCutscenesEnabled() ? 1f : 0f) - blendRange[1])
                * 0.6F;
        prevDisplayedZoom = displayedZoom;
        // Eases 45% of the gap per tick and snaps within 0.05. From 0 to 1 the gap is 0.55ⁿ, so it
        // lands on the 6th tick.
        displayedZoom += (targetZoom - displayedZoom) * 0.45F;
        if (Math.abs(targetZoom - displayedZoom) < 0.05F) {
            displayedZoom = targetZoom;
        }
        scanInventory(p);
        if (activeAction != null && !client.method_1569()) {
            releaseAction(0);
        }

        if (isOpen()) {
            // Damage, death or the death screen shatters the menu.
            if (p.field_6235 > lastHurtTime || p.method_6032() < lastHealth - 0.01f || p.method_29504()
                    || client.field_1755 instanceof class_418) {
                shatter(p);
            }
            // Any other screen closes it, as does a committed cast once its delay has passed.
            else if (client.field_1755 != null) {
                warpOut();
            } else if (pendingCastTick >= 0 && tick >= pendingCastTick) {
                warpOut();
            }
        }
        // Baselines update every tick, also while closing, so one hit is seen once. Shatter takes
        // precedence over both warp-out branches.
        lastHealth = p.method_6032();
        lastHurtTime = p.field_6235;

        // Hover sound when the hovered action changes, at most every 2 ticks; plain "info" is silent.
        if (hoveredAction != null && !hoveredAction.equals(lastHovered) && isOpen()
                && tick - lastInfoTick >= 2
                && !hoveredAction.equals("info")) {
            playSound(ModSounds.WS_HOVER, 1.0F, 0.25F);
            lastInfoTick = tick;
        }
        // Updated even when the sound was rate-limited, so a skipped change does not sound later.
        lastHovered = hoveredAction;
        // Plays only on the tick equal to lockStartTick rounded up, and only while open.
        if (selectedIndex >= 0 && isOpen() && tick == (int) Math.ceil(lockStartTick)) {
            playSound(ModSounds.WS_OPEN, 1.0F, 0.45F);
        }

        if (previousCast != null && tick - previousCast.endTick >= 5) {
            previousCast = null;
        }

        // Advance the warp envelope.
        if (state == WarpState.WARP_IN && tick - stateStartTick >= WARP_IN_TICKS) {
            state = WarpState.OPEN;
            stateStartTick = tick;
        } else if (state == WarpState.WARP_OUT && tick - stateStartTick >= WARP_OUT_TICKS
                || state == WarpState.SHATTER && tick - stateStartTick >= SHATTER_TICKS) {
            // forceClose runs 8 ticks into WARP_OUT or 14 into SHATTER.
            forceClose(client);
        }
    }

    // ===== Input =====

    public static void onKey(class_11908 event) {
        if (!isOpen()) {
            return;
        }
        if (pendingSkill != null) {
            // Rebind mode: the next key becomes the skill's hot-key; Backspace/Delete clear it, Esc cancels.
            if (event.comp_4795() == GLFW.GLFW_KEY_BACKSPACE || event.comp_4795() == GLFW.GLFW_KEY_DELETE) {
                SkillKeys.setBoundKey(pendingSkill, class_3675.field_16237);
                playSound(ModSounds.WS_BOUND, 0.8F, 0.45F);
            } else if (!event.method_74231()) {
                SkillKeys.setBoundKey(pendingSkill, class_3675.method_15985(event));
                playSound(ModSounds.WS_BOUND, 1.0F, 0.45F);
            }
            // Any key ends rebind mode; Esc ends it without binding.
            pendingSkill = null;
            return;
        }
        if (castingAction != null) {
            return; // a committed cast is not revoked
        }
        // Esc backs out of a preview first, then closes the overlay.
        if (event.method_74231()) {
            if (activeCast != null) {
                cancelCast();
            } else {
                warpOut();
            }
            return;
        }
        // The menu key closes the overlay.
        if (SkillKeys.skillMenuKey.method_1417(event)) {
            warpOut();
            return;
        }
        // Left/right step the hovered wheel.
        if (isWheelAction(hoveredAction) && activeCast == null
                && (event.comp_4795() == GLFW.GLFW_KEY_LEFT || event.comp_4795() == GLFW.GLFW_KEY_RIGHT)) {
            scrollAction(hoveredAction, event.comp_4795() == GLFW.GLFW_KEY_RIGHT ? 1 : -1);
            return;
        }
        // Up/down step the zoom by one stop, PageUp/PageDown by a screenful.
        if (zoomAmount > 0 && activeCast == null
                && (event.comp_4795() == GLFW.GLFW_KEY_UP || event.comp_4795() == GLFW.GLFW_KEY_DOWN)) {
            adjustZoom(event.comp_4795() == GLFW.GLFW_KEY_DOWN ? 1 : -1);
            return;
        }
        if (zoomAmount > 0 && activeCast == null
                && (event.comp_4795() == GLFW.GLFW_KEY_PAGE_UP || event.comp_4795() == GLFW.GLFW_KEY_PAGE_DOWN)) {
            int big = MagicMenuRenderer.visibleStopCount(targetZoom);
            adjustZoom(event.comp_4795() == GLFW.GLFW_KEY_PAGE_DOWN ? big : -big);
            return;
        }
        // A skill's hot-key casts it from the selected item's skills.
        if (selectedIndex >= 0) {
            // Only the selected item's skills are matched, so skills of different sets may share a
            // key.
            for (Skill s : getSpell(selectedIndex).skills) {
                class_304 kb = SkillKeys.getBinding(s);
                if (kb != null && kb.method_1417(event)) {
                    startCast(s, "skill:" + s.getId());
                    return;
                }
            }
        }
    }

    public static void onMouse(class_11910 event) {
        if (!isOpen()) {
            return;
        }
        int button = event.comp_4801();
        // On macOS a Ctrl+left-click counts as a right-click.
        if (button == 0 && class_156.method_668() == class_156.class_158.field_1137
                && (event.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0) {
            button = 1;
        }
        if (pendingSkill != null) {
            if (button > 2) { // side buttons
                SkillKeys.setBoundKey(pendingSkill,
                        class_3675.class_307.field_1672.method_1447(button));
                playSound(ModSounds.WS_BOUND, 1.0F, 0.45F);
            }
            // Left, right and middle clicks cancel the rebind without binding.
            pendingSkill = null;
            return;
        }
        if (castingAction != null) {
            return; // a committed cast warps out on its own clock
        }
        // A mouse-bound menu key closes the overlay.
        if (SkillKeys.skillMenuKey.method_1433(new class_11909(0.0, 0.0, event))) {
            warpOut();
            return;
        }
        // Resolve the action under the cursor at the moment of the click.
        class_310 client = class_310.method_1551();
        String hit = MagicMenuRenderer.hoveredNameAt(client.method_22683().method_4486(),
                client.method_22683().method_4502(), 1f);
        hoveredAction = hit;
        lastSelectedAction = hit;
        lastSelectTick = tick;
        if (button == 0) {
            applyAction(hit);
        } else if (button == 1) {
            applyQuickAction(hit);
        }
    }

    private static void applyAction(String action) {
        if (action == null) {
            if (activeCast != null) {
                cancelCast(); // clicking empty space cancels the preview
            }
            return;
        }
        if (action.equals("switch:cutscenes")) {
            boolean on = !CinematicController.isCutscenesEnabled();
            CinematicController.setCutscenesEnabled(on);
            playSound(on ? ModSounds.WS_BOUND : ModSounds.WS_BIND, on ? 1.2F : 0.9F, 0.4F);
            return;
        }
        if (isWheelAction(action)) {
            // Start dragging the wheel and jump to the clicked value.
            activeAction = action;
            class_310 client = class_310.method_1551();
            float f = MagicMenuRenderer.valueAt(action, client.method_22683().method_4486(),
                    client.method_22683().method_4502(), 1f);
            updateFill(f);
            playSound(ModSounds.WS_BIND, 1.3F, 0.3F);
            return;
        }
        if (action.startsWith("item:")) {
            int index = indexOfMagic(action.substring(5));
            if (index < 0) {
                return;
            }
            // Re-clicking the selected item does nothing unless it was also the previous selection.
            if (index != selectedIndex || previousIndex == index) {
                selectItem(index);
            }
        } else if (action.startsWith("skill:")) {
            ShootingStarMagic custom = ShootingStarMagic.fromId(action.substring(6));
            if (custom != null) {
                // Custom magic is flagged as rejected and only opens its preview.
                failedAction = action;
                failedTick = tick;
                playSound(ModSounds.WS_DENY, 1.0F, 0.35F);
                openCast(custom, selectedIndex, action);
                return;
            }
            Skill magic = findSkill(action.substring(6));
            if (magic == null) {
                return;
            }
            startCast(magic, action);
        } else if (action.equals("info:setkey") && hasInfoTarget()) {
            // hasInfoTarget rules out item previews, whose magic is null, and ShootingStarMagic
            // entries.
            pendingSkill = activeCast.magic;
            playSound(ModSounds.WS_BIND, 1.0F, 0.45F);
        } else if (action.equals("info:select") && hasInfoTarget()) {
            startCast(activeCast.magic, action);
        } else if (action.equals("info:close")) {
            cancelCast();
        }
    }

    /** Right-click: opens the preview for an item or a skill without selecting it. */
    private static void applyQuickAction(String action) {
        if (action == null) {
            if (activeCast != null) {
                cancelCast();
            }
            return;
        }
        if (action.startsWith("item:")) {
            int index = indexOfMagic(action.substring(5));
            if (index >= 0) {
                // Item previews carry no skill, only the item's index.
                openCast(null, index, action);
            }
        } else if (action.startsWith("skill:")) {
            ShootingStarMagic custom = ShootingStarMagic.fromId(action.substring(6));
            Skill magic = custom != null ? custom : findSkill(action.substring(6));
            if (magic != null) {
                // Skill previews keep the selected item's index.
                openCast(magic, selectedIndex, action);
            }
        }
    }

    /** Mouse-release hook: a left release ends a wheel drag. */
    public static void releaseAction(int button) {
        if (activeAction != null && button == 0) {
            activeAction = null;
            SkillSettings.saveIfDirty();
            playSound(ModSounds.WS_BOUND, 1.2F, 0.3F);
        }
    }

    /** Scroll-wheel hook: steps the zoom, or the wheel under the cursor. */
    public static void onScroll(double amount) {
        // Scrolling off a wheel, or shortly after a zoom step, steps the zoom.
        if (isOpen() && activeAction == null && activeCast == null && zoomAmount > 0 && (!isWheelAction(hoveredAction)
                || (tick - lastZoomTick) < 10)) {
            // Truncation toward zero carries the fraction. 0.4 three times gives one step and
            // keeps ≈0.2; -1.5 gives -1 and keeps -0.5. A positive amount steps the zoom by -1 per
            // whole unit.
            scrollAccumulator += amount;
            int steps = (int) scrollAccumulator;
            scrollAccumulator -= steps;
            if (steps != 0) {
                adjustZoom(-steps);
            }
            return;
        }
        if (!isOpen() || activeAction != null || activeCast != null || !isWheelAction(hoveredAction)
                || !hoveredAction.equals(lastScrollAction)) {
            // A new target, or leaving the wheel, discards the carried fraction so it cannot spill
            // into another wheel.
            scrollRemainder = 0;
            lastScrollAction = hoveredAction;
        }
        if (isOpen() && activeAction == null && activeCast == null && isWheelAction(hoveredAction)) {
            // Carry the fraction and cap the burst of steps per event.
            scrollRemainder += amount;
            int whole = (int) scrollRemainder;
            scrollRemainder -= whole;
            // Whole steps beyond the cap are dropped, not carried: 8 in one event give 5 steps.
            int steps = Math.min(Math.abs(whole), MAX_STEPS_PER_CALL);
            for (int i = 0; i < steps; i++) {
                scrollAction(hoveredAction, whole > 0 ? 1 : -1);
            }
        }
    }

    /** Steps the target zoom by whole stops. */
    private static void adjustZoom(int steps) {
        // Stamped even at a zoom limit, which keeps scrolling on the zoom for the next 10 ticks.
        lastZoomTick = tick;
        float next = MagicMenuRenderer.stopOffset(targetZoom, steps);
        if (next != targetZoom) {
            targetZoom = next;
            if (tick - lastSoundTick >= 1) { // at most one sound per tick
                playSound(ModSounds.WS_HOVER, 1.0F, 0.18F);
                lastSoundTick = tick;
            }
        }
    }

    /** {@link #blendRange} at the fractional {@code partialTick}. */
    static float lerpBlend(float partialTick) {
        return class_3532.method_16439(partialTick, blendRange[0], blendRange[1]);
    }

    static boolean isWheelAction(String action) {
        return action != null && (action.startsWith("power:") || action.startsWith("damage:")
                || action.startsWith("speed:"));
    }

    /** The skill a wheel action tunes; action ids are {@code "<wheel>:<skillId>"}. */
    static Skill findMagicByAction(String action) {
        // An action without ':' is looked up whole.
        return findSkill(action.substring(action.indexOf(':') + 1));
    }

    /**
     * Sets the dragged wheel's value from its position {@code f} in [0, 1]; NaN leaves the value unchanged.
     */
    static void updateFill(float f) {
        if (activeAction == null || Float.isNaN(f)) {
            return;
        }
        Skill magic = findMagicByAction(activeAction);
        // Skills without a power range cannot be tuned on any wheel, not only the power one.
        if (magic == null || magic.getPowerRange() == null) {
            return;
        }
        boolean changed;
        // Drags only mark settings dirty; releaseAction saves them. Damage maps f to round(f ×
        // (LEVELS.length − 1)), e.g. 0.5 over 5 levels → index 2.
        if (activeAction.startsWith("power:")) {
            changed = SkillSettings.setPower(magic, magic.getPowerRange().fromFraction(f));
        } else if (activeAction.startsWith("speed:")) {
            changed = SkillSettings.setSpeed(magic, PowerLevel.DEFAULT_RANGE.fromFraction(f));
        } else {
            // Damage snaps to the nearest of the discrete levels.
            changed = SkillSettings.setDamage(magic, Math.round(f * (PowerLevel.LEVELS.length - 1)));
        }
        if (changed) {
            playFillSound(f);
        }
    }

    /** One wheel step from the scroll wheel or the arrow keys. */
    private static void scrollAction(String action, int notches) {
        Skill magic = findMagicByAction(action);
        if (magic == null || magic.getPowerRange() == null) {
            return;
        }
        boolean changed;
        if (action.startsWith("power:")) {
            changed = SkillSettings.setPower(magic,
                    magic.getPowerRange().nudge(SkillSettings.getPower(magic), notches));
        } else if (action.startsWith("speed:")) {
            changed = SkillSettings.setSpeed(magic,
                    PowerLevel.DEFAULT_RANGE.nudge(SkillSettings.getSpeed(magic), notches));
        } else {
            // Damage steps one level per notch.
            int level = PowerLevel.levelIndexOf(SkillSettings.getDamage(magic));
            changed = SkillSettings.setDamage(magic, level + notches);
        }
        if (changed) {
            playFillSound(MagicMenuRenderer.tuneFraction(action));
            // Scroll and arrow steps save at once, unlike drags.
            SkillSettings.saveIfDirty();
        }
    }

    /** Tick sound for a wheel value change, pitched by its position. */
    private static void playFillSound(float f) {
        lastFillTick = tick;
        if (tick - lastSoundTick >= 1) { // at most one sound per tick
            playSound(ModSounds.WS_HOVER, 0.8F + 0.8F * class_3532.method_15363(f, 0f, 1f), 0.22F);
            lastSoundTick = tick;
        }
    }

    private static void selectItem(int index) {
        float now = tick;
        previousIndex = selectedIndex;
        switchTick = now;
        selectedIndex = index;
        lockStartTick = now;
        lockEndTick = previousIndex >= 0 ? now + 3 : now; // see the field docs
        // A new selection starts zoomed out.
        targetZoom = 0f;
        prevDisplayedZoom = 0f;
        displayedZoom = 0f;
    }

    private static void startCast(Skill magic, String action) {
        // The skill's set must belong to a carried item. With no matching item, indexOf(null)
        // gives -1 and the cast is denied.
        int index = magicItems.indexOf(findMagicItem(SkillSet.getSetOf(magic)));
        if (index < 0 || !ownedMagic[index]) {
            failedAction = action;
            failedTick = tick;
            playSound(ModSounds.WS_DENY, 1.0F, 0.5F);
            return;
        }
        // The player carries the item: select the skill and close the overlay a few ticks later.
        MagicManager.select(magic);
        castingAction = action;
        castingTick = tick;
        // tick() warps out once tick reaches this, 4 ticks on. castingAction blocks further input
        // until then.
        pendingCastTick = tick + 4;
    }

    private static void openCast(Skill magic, int index, String action) {
        Projector.Panel entry = MagicMenuRenderer.findEntry(action);
        // Without a panel, the preview starts straight ahead at PLANE_SIZE distance from a 40 × 20
        // origin.
        Vector3f dir = entry != null ? new Vector3f(entry.position) : Projector.pointOnSphere(0f, 0f, 1.88f);
        int originWidth = entry != null ? entry.width : 40;
        int originHeight = entry != null ? entry.height : 20;
        class_310 client = class_310.method_1551();
        float offX = class_3532.method_15393(client.field_1724.method_5705(1f) - savedYaw);
        float offY = client.field_1724.method_5695(1f);
        // Aim offset in degrees × 0.7 is clamped to ±24° yaw and ±10° pitch, then divided by
        // ANGLE_SCALE into panel pixels. For example, 10° of yaw → 7° → ≈41.2; the limits are ±141
        // and ±59. Pitch is negated because Minecraft pitch grows downward.
        float offsetX = class_3532.method_15363(offX * 0.7F, -24.0F, 24.0F) / 0.17F;
        float offsetY = class_3532.method_15363(-offY * 0.7F, -10.0F, 10.0F) / 0.17F;
        // A replaced preview ends now and plays its exit as previousCast.
        if (activeCast != null) {
            activeCast.endTick = tick;
            previousCast = activeCast;
        }
        activeCast = new ActiveCast(magic, index, action, dir, originWidth, originHeight, offsetX, offsetY, tick);
        playSound(ModSounds.WS_INFO_OPEN, 1.0F, 0.45F);
    }

    private static void cancelCast() {
        if (activeCast == null) {
            return;
        }
        activeCast.endTick = tick;
        previousCast = activeCast;
        activeCast = null;
        pendingSkill = null;
        playSound(ModSounds.WS_INFO_CLOSE, 1.0F, 0.4F);
    }

    // ===== Rendering =====

    /** While the menu shatters, copies the screen into the mirror texture its shards are drawn from; called as the HUD starts drawing. */
    public static void tickShatter() {
        if (state == WarpState.SHATTER) {
            ShatterShader.available = MirrorTexture.captureToMirror();
        }
    }

    public static void render(class_332 context, float partialTick) {
        if (state == WarpState.CLOSED) {
            return;
        }
        MagicMenuRenderer.render(context, partialTick);
    }

    /**
     * {@code [yaw offset from the opening yaw, pitch]} of the live view while open, in degrees;
     * otherwise the offsets captured when the overlay started closing.
     */
    static float[] getAimAngles(float partialTick) {
        class_310 client = class_310.method_1551();
        if (!isOpen() || client.field_1724 == null) {
            return new float[]{yawOffset, pitchOffset};
        }
        return new float[]{
                class_3532.method_15393(client.field_1724.method_5705(partialTick) - savedYaw),
                client.field_1724.method_5695(partialTick)};
    }

    /**
     * Scales a mouse-look delta so the view stays inside an ellipse of {@link #YAW_LIMIT} by
     * {@link #PITCH_LIMIT} degrees around the opening direction.
     */
    public static double[] clampOffset(double x, double y) {
        class_746 p = class_310.method_1551().field_1724;
        if (p == null || !isOpen()) {
            return new double[]{x, y};
        }
        float yaw = class_3532.method_15393(p.method_36454() - savedYaw);
        float pitch = p.method_36455();
        // 0.15 converts a mouse delta into degrees.
        double dx = yaw + x * 0.15;
        double dy = pitch + y * 0.15;
        double scale = Math.sqrt(dx * dx / (YAW_LIMIT * YAW_LIMIT) + dy * dy / (PITCH_LIMIT * PITCH_LIMIT));
        // For example, yaw 50 with dx reaching 60 and no pitch gives scale 60/55 ≈ 1.09. dx
        // becomes 55, and the returned delta is (55 − 50)/0.15 ≈ 33.3. A view already outside is
        // pulled back onto the edge.
        if (scale > 1.0) {
            dx /= scale;
            dy /= scale;
        }
        // Convert back into mouse delta units.
        return new double[]{(dx - yaw) / 0.15, (dy - pitch) / 0.15};
    }

    static float getFill(String action, float partialTick) {
        float[] f = fillLevels.get(action);
        return f == null ? 0f : class_3532.method_16439(partialTick, f[0], f[1]);
    }

    // ===== Magic items, selection and casting =====

    static List<SkillItem> loadMagicItems() {
        // Filled once, in registry order, which fixes every index. ownedMagic is resized only
        // here.
        if (magicItems.isEmpty()) {
            for (class_1792 item : class_7923.field_41178) {
                if (item instanceof SkillItem magic) {
                    magicItems.add(magic);
                    magicStacks.add(new class_1799(magic));
                }
            }
            ownedMagic = new boolean[magicItems.size()];
        }
        return magicItems;
    }

    static SkillSet getSpell(int index) {
        return magicItems.get(index).skill;
    }

    private static SkillItem findMagicItem(SkillSet magic) {
        for (SkillItem i : magicItems) {
            if (i.skill == magic) {
                return i;
            }
        }
        return null;
    }

    static int indexOfMagic(String id) {
        for (int i = 0; i < magicItems.size(); i++) {
            if (getSpell(i).id.method_12832().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasInfoTarget() {
        return activeCast != null && activeCast.magic != null
                && !(activeCast.magic instanceof ShootingStarMagic);
    }

    private static Skill findSkill(String id) {
        if (selectedIndex < 0) {
            return null;
        }
        for (Skill m : getSpell(selectedIndex).skills) {
            if (m.getId().equals(id)) {
                return m;
            }
        }
        return null;
    }

    private static void scanInventory(class_746 p) {
        Arrays.fill(ownedMagic, false);
        // Runs every tick, so ownership follows the inventory live.
        for (int i = 0; i < p.method_31548().method_5439(); i++) {
            if (p.method_31548().method_5438(i)
                    .method_7909() instanceof SkillItem m) {
                int index = magicItems.indexOf(m);
                if (index >= 0) {
                    ownedMagic[index] = true;
                }
            }
        }
    }

    /** Held magic wins; otherwise the first carried magic, otherwise index 0. */
    private static int pickMagicSlot(class_746 p) {
        class_1799[] held = {p.method_6047(), p.method_6079()};
        for (class_1799 stack : held) {
            if (stack.method_7909() instanceof SkillItem m && magicItems.contains(m)) {
                return magicItems.indexOf(m);
            }
        }
        for (int i = 0; i < magicItems.size(); i++) {
            if (ownedMagic[i]) {
                return i;
            }
        }
        return 0;
    }

    static void playSound(class_3414 sound, float pitch, float volume) {
        // Non-positional UI sound.
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_4757(sound, pitch, volume));
    }

    // ===== Queries =====

    /** Absolute {@code [yaw, pitch]} toward {@code action}'s anchor, or {@code null} if it has none. */
    public static float[] getActionScreenPos(String action) {
        Vector3f p = MagicMenuRenderer.anchorPosition(action);
        if (p == null) {
            return null;
        }
        float[] a = Projector.anglesTo(p);
        // The anglesTo yaw is relative to the opening yaw, so savedYaw is added; pitch stays
        // absolute.
        return new float[]{savedYaw + a[0], a[1]};
    }

    /** Absolute {@code [yaw, pitch]} toward {@code action}'s knob at {@code partialTick}, or {@code null}. */
    public static float[] getActionScreenPosAt(String action, float partialTick) {
        Vector3f p = MagicMenuRenderer.knobPosition(action, partialTick);
        if (p == null) {
            return null;
        }
        float[] a = Projector.anglesTo(p);
        return new float[]{savedYaw + a[0], a[1]};
    }

    public static String getActiveAction() {
        return activeAction;
    }

    public static String getHoveredAction() {
        return hoveredAction;
    }

    /** The selected item's skill set, or {@code null}. */
    public static SkillSet getSelectedSpell() {
        return selectedIndex >= 0 && selectedIndex < magicItems.size() ? getSpell(selectedIndex) : null;
    }

    /** The skill being previewed, or {@code null}. */
    public static Skill getActiveMagic() {
        return activeCast == null ? null : activeCast.magic;
    }

    /** The skill awaiting a hot-key rebind, or {@code null}. */
    public static Skill getPendingMagic() {
        return pendingSkill;
    }

    public static String getStateName() {
        return state.name();
    }

    public static float getZoom() {
        return zoomAmount;
    }

    public static float getDisplayedZoom() {
        return displayedZoom;
    }

    public static void setCameraOffset(float blocks) {
        MagicMenuRenderer.previousRange = blocks;
    }
}
