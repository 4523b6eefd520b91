/*
 * A client-side radial spell menu driven as a static state machine: open() snapshots the player's
 * rotation, health, hurt time and level, then each client tick() advances CLOSED → WARP_IN → OPEN
 * and later WARP_OUT or SHATTER → CLOSED. Key, mouse and scroll handlers act only while engaged,
 * turning hover ids from MagicMenuRenderer ("item:", "skill:", "info:", "power:", "damage:",
 * "speed:" prefixes) into spell switching, casting, key binding, info panels and setting changes.
 * Every piece of state is a shared static field, so open() must run before input handling and
 * tick() is what ends each phase. render() hands drawing to MagicMenuRenderer.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.magic.CastContext;
import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.Spell;
import cyou.rimuru.shootingstardemo.registry.ModSounds;

public final class StarWarpController {
    /**
     * WARP_IN and OPEN count as engaged and take input; WARP_OUT and SHATTER are exit animations
     * that tick() ends after a fixed tick count by calling finishClose.
     */
    enum WarpState { CLOSED, WARP_IN, OPEN, WARP_OUT, SHATTER }

    /**
     * Phase lengths in client ticks, counted from phaseStartTick: tick() moves WARP_IN to OPEN
     * after 10, and closes after 8 in WARP_OUT or 14 in SHATTER.
     */
    static final int WARP_IN_TICKS = 10;
    static final int WARP_OUT_TICKS = 8;
    static final int SHATTER_TICKS = 14;
    /**
     * open() sets chargeEndTick to this value, so the open sound in tick() plays when tick reaches
     * 13.
     */
    static final int DEFAULT_CHARGE_TICKS = 13;
    static final int FADE_TICKS = 8;
    /**
     * Caps how many adjustSkill steps a single scroll event can apply.
     */
    static final int MAX_SCROLL_STEPS = 5;

    /**
     * SPELLS and SPELL_STACKS are parallel lists filled once by collectSpells, so index i means
     * the same item in both, in ownedSpells and in spellIndex.
     */
    static final java.util.List<SkillItem> SPELLS = new ArrayList<>();
    static final java.util.List<ItemStack> SPELL_STACKS = new ArrayList<>();
    /**
     * Has length zero until collectSpells sizes it to match SPELLS.
     */
    static boolean[] ownedSpells = new boolean[0];

    static WarpState state = WarpState.CLOSED;
    /**
     * tick counts ticks since open() reset it to 0; phaseStartTick is the tick at which the
     * current state began. baseYaw and basePitch are the rotation at open, and the view offsets
     * are frozen when the menu stops being engaged.
     */
    static int tick;
    static int phaseStartTick;
    static float baseYaw;
    static float basePitch;
    static float viewYawOffset;
    static float viewPitchOffset;

    /**
     * Index into SPELLS, or -1 for none; selectSpell sets the charge and switch timing fields from
     * the current tick.
     */
    static int spellIndex = -1;
    static float chargeEndTick;
    static float switchEndTick;
    static int previousSpellIndex = -1;
    static float switchStartTick;

    /**
     * previousSelection keeps a just-closed panel for 5 ticks after its endTick so it can animate
     * out.
     */
    static Selection activeSelection;
    static Selection previousSelection;

    /**
     * When set, the next key press or extra mouse button is bound to this skill instead of being
     * handled normally.
     */
    static Spell pendingBinding;
    static String hoverId;
    private static String lastHoverId;
    private static int lastHoverSoundTick = -10;
    /**
     * Per-id {previous tick, current tick} hover values; the renderer lerps between the two by
     * partial tick.
     */
    static final Map<String, float[]> hoverAnimations = new HashMap<>();
    static String lastClickId;
    /**
     * Tick stamps start at -100 so elapsed-time checks see a long-past event before anything has
     * happened.
     */
    static int lastClickTick = -100;
    static String castingId;
    static int castStartTick = -100;
    /**
     * Tick at which tick() closes the menu after a cast; -1 turns it off.
     */
    private static int autoCloseTick = -1;
    static String failedSkillId;
    static int failedTick = -100;
    /**
     * Id of the slider being dragged with the primary button; cleared on release or when the
     * window loses focus.
     */
    static String selectedId;
    /**
     * {previous, current} blend toward the cutscene setting, eased in tick().
     */
    private static final float[] cinematicBlend = new float[2];
    /**
     * Fractional wheel input for the hovered slider; scrollTarget records which slider it belongs
     * to.
     */
    private static double scrollRemainder;
    private static String scrollTarget;

    static int lastAdjustTick = -100;
    private static int lastSoundTick = -10;
    static float displayValue;
    static float previousDisplayValue;
    /**
     * targetValue is where the scrolled value should go, and displayValue eases toward it each
     * tick. Arrow, page and wheel scrolling run only while adjustCapacity is above zero.
     */
    static float targetValue;
    static float adjustCapacity;

    static boolean active;
    /**
     * Fractional wheel input for value scrolling, kept apart from scrollRemainder.
     */
    private static double wheelRemainder;
    private static int lastScrollTick = -100;

    /**
     * Snapshots checked in tick(): a different player or level object resets the menu, and damage
     * against the health and hurt-time values shatters it.
     */
    private static ClientLevel levelAtStart;
    private static net.minecraft.client.player.LocalPlayer playerAtStart;
    private static float healthAtStart;
    private static int hurtTimeAtStart;
    private static boolean hudWasHidden;
    /**
     * Set by shatter from the hurt direction, in the range -0.5 to 0.5.
     */
    static float shakeOffset;

    /**
     * Semi-axes in degrees of the ellipse that clampAim keeps the view inside.
     */
    private static final float WHEEL_WIDTH = 55;
    private static final float WHEEL_HEIGHT = 45;

    private StarWarpController() {}

    public static boolean isEngaged() {
        return state == WarpState.WARP_IN || state == WarpState.OPEN;
    }

    public static boolean isVisible() {
        return state != WarpState.CLOSED;
    }

    /**
     * Stays true for the first 3 ticks of WARP_OUT as well as while OPEN.
     */
    public static boolean isInteractive() {
        return state == WarpState.OPEN
            || (state == WarpState.WARP_OUT && tick - phaseStartTick < 3);
    }

    /**
     * Does nothing unless the menu is closed and the player exists and is alive. collectSpells has
     * to run first because refreshOwnedSpells and findInitialSpell both index SPELLS and
     * ownedSpells.
     */
    public static void open(Minecraft client) {
        var player = client.player;
        if (player == null || state != WarpState.CLOSED || player.isDeadOrDying()) return;

        collectSpells();
        refreshOwnedSpells(player);
        state = WarpState.WARP_IN;
        tick = 0;
        phaseStartTick = 0;
        // All view offsets, clamping and hover angles are measured from this rotation.
        baseYaw = player.getYRot();
        basePitch = player.getXRot();
        levelAtStart = client.level;
        playerAtStart = player;
        healthAtStart = player.getHealth();
        hurtTimeAtStart = player.hurtTime;
        spellIndex = findInitialSpell(player);
        chargeEndTick = DEFAULT_CHARGE_TICKS;
        switchEndTick = DEFAULT_CHARGE_TICKS;
        previousSpellIndex = -1;
        activeSelection = null;
        previousSelection = null;
        pendingBinding = null;
        hoverId = null;
        lastHoverId = null;
        hoverAnimations.clear();
        lastClickId = null;
        castingId = null;
        failedSkillId = null;
        selectedId = null;
        // Setting both entries keeps the first frame from lerping out of a stale value.
        cinematicBlend[0] = cinematicBlend[1] = CutsceneManager.isCutscenesEnabled() ? 1f : 0f;
        autoCloseTick = -1;
        targetValue = 0;
        previousDisplayValue = 0;
        displayValue = 0;
        lastScrollTick = -100;
        wheelRemainder = 0;
        active = true;
        MagicMenuRenderer.reset();
        // Releases keys held as the menu opens so they do not stay pressed while it is up.
        KeyMapping.releaseAll();
        // Forces the HUD on for the menu; finishClose or reset puts the stored flag back.
        hudWasHidden = client.gui.hud.isHidden();
        client.gui.hud.isHidden = false;
        playUi(ModSounds.WS_WARP_IN, 1f, 0.65f);
    }

    /**
     * Only acts while engaged. captureViewOffset must run before restorePlayerRotation, since
     * restoring overwrites the view the capture reads.
     */
    static void close() {
        if (!isEngaged()) return;
        captureViewOffset();
        state = WarpState.WARP_OUT;
        phaseStartTick = tick;
        pendingBinding = null;
        selectedId = null;
        // Settings changed by dragging are written here, because a drag that ends with the close
        // never gets its release save.
        SkillSettings.saveIfDirty();
        restorePlayerRotation();
        playUi(ModSounds.WS_WARP_OUT, 1f, 0.6f);
    }

    /**
     * Runs the close steps but enters SHATTER, which lasts longer and sets a shake direction.
     */
    private static void shatter(net.minecraft.client.player.LocalPlayer player) {
        captureViewOffset();
        state = WarpState.SHATTER;
        phaseStartTick = tick;
        pendingBinding = null;
        selectedId = null;
        SkillSettings.saveIfDirty();
        // A hurt direction of 90 gives sin = 1, so the offset is -0.5; 0 gives 0.
        shakeOffset = Mth.clamp(-(float) Math.sin(Math.toRadians(player.getHurtDir())), -1f, 1f) * 0.5f;
        restorePlayerRotation();
        playUi(ModSounds.WS_SHATTER, 1f, 0.85f);
    }

    /**
     * Closes at once with no exit animation. The HUD flag is restored only if the menu was open,
     * because otherwise hudWasHidden may hold a value from an earlier session.
     */
    public static void reset() {
        boolean wasOpen = state != WarpState.CLOSED;
        state = WarpState.CLOSED;
        activeSelection = null;
        previousSelection = null;
        pendingBinding = null;
        selectedId = null;
        SkillSettings.saveIfDirty();
        levelAtStart = null;
        playerAtStart = null;
        if (wasOpen) {
            Minecraft.getInstance().gui.hud.isHidden = hudWasHidden;
        }
    }

    /**
     * Ends an exit animation: clears the session state, restores toggle key states and puts the
     * HUD flag back.
     */
    private static void finishClose(Minecraft client) {
        state = WarpState.CLOSED;
        selectedId = null;
        SkillSettings.saveIfDirty();
        activeSelection = null;
        previousSelection = null;
        levelAtStart = null;
        playerAtStart = null;
        KeyMapping.restoreToggleStatesOnScreenClosed();
        client.gui.hud.isHidden = hudWasHidden;
    }

    private static void captureViewOffset() {
        var mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Yaw is wrapped relative to the base and pitch is kept absolute; with view 350 and
            // base 10, wrapDegrees(340) gives -20.
            viewYawOffset = Mth.wrapDegrees(mc.player.getViewYRot(1f) - baseYaw);
            viewPitchOffset = mc.player.getViewXRot(1f);
        }
    }

    /**
     * Sets the previous-tick and bob fields as well as the current ones, so interpolation does not
     * animate from the menu view back to the base rotation.
     */
    private static void restorePlayerRotation() {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        player.setYRot(baseYaw);
        player.setXRot(basePitch);
        player.yRotO = baseYaw;
        player.xRotO = basePitch;
        player.yHeadRot = baseYaw;
        player.yHeadRotO = baseYaw;
        player.yBob = baseYaw;
        player.yBobO = baseYaw;
        player.xBob = basePitch;
        player.xBobO = basePitch;
    }

    public static void tick(Minecraft client) {
        if (state == WarpState.CLOSED) return;

        var player = client.player;
        // A different player or level object means the snapshots no longer apply, so the menu is
        // dropped without animation.
        if (player == null || player != playerAtStart || client.level != levelAtStart) {
            reset();
            return;
        }

        tick++;
        // anim[0] keeps last tick's value for partial-tick lerp, and each tick halves the gap to
        // the target: a newly hovered id goes 0, 0.5, 0.75, 0.875.
        for (var entry : hoverAnimations.entrySet()) {
            float[] anim = entry.getValue();
            anim[0] = anim[1];
            float hoverTarget = entry.getKey().equals(hoverId) && isEngaged() ? 1f : 0f;
            anim[1] = anim[1] + (hoverTarget - anim[1]) * 0.5f;
        }
        if (hoverId != null && isEngaged()) {
            // Added after the easing loop, so a new entry starts at 0 and begins moving next tick.
            hoverAnimations.computeIfAbsent(hoverId, k -> new float[2]);
        }
        // Entries are removed only once the menu is no longer engaged and both values have faded
        // below 0.002.
        hoverAnimations.values().removeIf(anim -> anim[0] < 0.002f && anim[1] < 0.002f && !isEngaged());

        cinematicBlend[0] = cinematicBlend[1];
        // Moves 60% of the way to the cutscene setting each tick.
        cinematicBlend[1] = cinematicBlend[1] + ((CutsceneManager.isCutscenesEnabled() ? 1f : 0f) - cinematicBlend[1]) * 0.6f;

        previousDisplayValue = displayValue;
        // Eases 45% of the gap each tick and snaps once within 0.05; for target 1 from 0 the
        // values are 0.45, 0.6975, and so on.
        displayValue = displayValue + (targetValue - displayValue) * 0.45f;
        if (Math.abs(targetValue - displayValue) < 0.05f) displayValue = targetValue;

        refreshOwnedSpells(player);

        // If the window loses focus during a drag, the release event may never come, so it is
        // simulated here.
        if (selectedId != null && !client.isWindowActive()) onPrimaryRelease(0);

        if (isEngaged()) {
            // Health may drop by at most 0.01 and hurtTime may not rise above the snapshot;
            // because the snapshots are refreshed below every tick, each check covers only the
            // last tick.
            boolean unharmed = player.hurtTime <= hurtTimeAtStart
                    && !(player.getHealth() < healthAtStart - 0.01f)
                    && !player.isDeadOrDying();
            // A death screen shatters the menu, any other screen closes it normally, and the
            // auto-close set by a cast also closes it.
            if (unharmed && !((Object) client.gui.screen() instanceof DeathScreen)) {
                if (client.gui.screen() != null) {
                    close();
                } else if (autoCloseTick >= 0 && tick >= autoCloseTick) {
                    close();
                }
            } else {
                shatter(player);
            }
        }
        healthAtStart = player.getHealth();
        hurtTimeAtStart = player.hurtTime;

        // The hover sound plays only when the hovered id changes, at most once every 2 ticks, and
        // never for "info".
        if (hoverId != null && !hoverId.equals(lastHoverId) && isEngaged()
                && tick - lastHoverSoundTick >= 2 && !hoverId.equals("info")) {
            playUi(ModSounds.WS_HOVER, 1f, 0.25f);
            lastHoverSoundTick = tick;
        }
        lastHoverId = hoverId;
        // Fires once when tick equals ceil(chargeEndTick), which is tick 13 after open().
        if (spellIndex >= 0 && isEngaged() && tick == (int) Math.ceil(chargeEndTick)) {
            playUi(ModSounds.WS_OPEN, 1f, 0.45f);
        }

        // The closed panel is kept for 5 ticks so its closing animation can finish.
        if (previousSelection != null && tick - previousSelection.endTick >= 5) {
            previousSelection = null;
        }

        // Phase changes run last, so a close or shatter earlier in this tick has already reset
        // phaseStartTick and cannot finish on the same tick.
        if ((state == WarpState.WARP_IN && tick - phaseStartTick >= WARP_IN_TICKS)) {
            state = WarpState.OPEN;
            phaseStartTick = tick;
        } else if ((state == WarpState.WARP_OUT && tick - phaseStartTick >= WARP_OUT_TICKS)
                || (state == WarpState.SHATTER && tick - phaseStartTick >= SHATTER_TICKS)) {
            finishClose(client);
        }
    }

    /**
     * Checks run in priority order: pending binding, cast lockout, Escape, the menu key, slider
     * arrows, value arrows, page keys, then hotkeys of the current spell's skills.
     */
    public static void onKey(KeyEvent keyEvent) {
        if (!isEngaged()) return;

        if (pendingBinding != null) {
            // Backspace or Delete unbinds, Escape only cancels, and any other key becomes the
            // binding; the pending binding is cleared in every case.
            if (keyEvent.key() == InputConstants.KEY_BACKSPACE || keyEvent.key() == InputConstants.KEY_DELETE) {
                SkillKeyBindings.bindKey(pendingBinding, InputConstants.UNKNOWN);
                playUi(ModSounds.WS_BOUND, 0.8f, 0.45f);
            } else if (!keyEvent.isEscape()) {
                SkillKeyBindings.bindKey(pendingBinding, InputConstants.getKey(keyEvent));
                playUi(ModSounds.WS_BOUND, 1f, 0.45f);
            }
            pendingBinding = null;
            return;
        }

        // While a cast is running, every other key is ignored until the menu closes.
        if (castingId != null) return;

        if (keyEvent.isEscape()) {
            if (activeSelection != null) closeSelection();
            else close();
            return;
        }

        if (SkillKeyBindings.skillMenuKey.matches(keyEvent)) {
            close();
            return;
        }

        if (isAdjustableId(hoverId) && activeSelection == null
                && (keyEvent.key() == InputConstants.KEY_LEFT || keyEvent.key() == InputConstants.KEY_RIGHT)) {
            adjustSkill(hoverId, keyEvent.key() == InputConstants.KEY_RIGHT ? 1 : -1);
            return;
        }

        // Down raises targetValue by one step and up lowers it.
        if (adjustCapacity > 0 && activeSelection == null
                && (keyEvent.key() == InputConstants.KEY_UP || keyEvent.key() == InputConstants.KEY_DOWN)) {
            adjustValue(keyEvent.key() == InputConstants.KEY_DOWN ? 1 : -1);
            return;
        }

        if (adjustCapacity > 0 && activeSelection == null
                && (keyEvent.key() == InputConstants.KEY_PAGEUP || keyEvent.key() == InputConstants.KEY_PAGEDOWN)) {
            // The page size depends on the current target value, as reported by
            // MagicMenuRenderer.stepsFor.
            int step = MagicMenuRenderer.stepsFor(targetValue);
            adjustValue(keyEvent.key() == InputConstants.KEY_PAGEDOWN ? step : -step);
            return;
        }

        if (spellIndex >= 0) {
            for (Spell skill : getSpellData(spellIndex).skills) {
                var binding = SkillKeyBindings.getKeyMapping(skill);
                if (binding != null && binding.matches(keyEvent)) {
                    beginCast(skill, "skill:" + skill.name());
                    return;
                }
            }
        }
    }

    public static void onMouseButton(MouseButtonInfo button) {
        if (!isEngaged()) return;

        int clicked = button.button();
        // On macOS a Control+left click counts as a right click; 2 is the Control bit in GLFW's
        // modifier mask.
        if (clicked == 0 && Util.getPlatform() == Util.OS.OSX && (button.modifiers() & 2) != 0) {
            clicked = 1;
        }

        if (pendingBinding != null) {
            // Only buttons above 2 can be bound; a left, right or middle click just cancels the
            // pending binding.
            if (clicked > 2) {
                SkillKeyBindings.bindKey(pendingBinding, InputConstants.Type.MOUSE.getOrCreate(clicked));
                playUi(ModSounds.WS_BOUND, 1f, 0.45f);
            }
            pendingBinding = null;
            return;
        }

        if (castingId != null) return;

        if (SkillKeyBindings.skillMenuKey.matchesMouse(new MouseButtonEvent(0, 0, button))) {
            close();
            return;
        }

        var mc = Minecraft.getInstance();
        // Hit-tests the cursor again at click time with partial tick 1 instead of trusting the
        // last hoverId, then stores the result as the hover.
        String clickId = MagicMenuRenderer.hoveredKeyAt(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(), 1f);
        hoverId = clickId;
        lastClickId = clickId;
        lastClickTick = tick;
        if (clicked == 0) handleLeftClick(clickId);
        else if (clicked == 1) handleRightClick(clickId);
    }

    private static void handleLeftClick(String key) {
        // A click on empty space closes any open info panel.
        if (key == null) {
            if (activeSelection != null) closeSelection();
            return;
        }

        if (key.equals("switch:cutscenes")) {
            boolean newValue = !CutsceneManager.isCutscenesEnabled();
            CutsceneManager.setCutscenesEnabled(newValue);
            playUi(newValue ? ModSounds.WS_BOUND : ModSounds.WS_CLICK, newValue ? 1.2f : 0.9f, 0.4f);
            return;
        }

        // Starts a slider drag: the slider becomes selectedId and takes the value under the cursor
        // at once.
        if (isAdjustableId(key)) {
            selectedId = key;
            var mc2 = Minecraft.getInstance();
            applyAdjustment(MagicMenuRenderer.sliderValueAt(key, mc2.getWindow().getGuiScaledWidth(), mc2.getWindow().getGuiScaledHeight(), 1f));
            playUi(ModSounds.WS_CLICK, 1.3f, 0.3f);
            return;
        }

        if (key.startsWith("item:")) {
            int index = indexOfSpell(key.substring(5));
            // A click on the spell that is already selected does nothing, unless
            // previousSpellIndex also equals it.
            if (index < 0 || (index == spellIndex && previousSpellIndex != index)) return;
            selectSpell(index);
        } else if (key.startsWith("skill:")) {
            // A locked skill is refused with a deny sound, then its info panel opens.
            var locked = LockedSkill.fromId(key.substring(6));
            if (locked != null) {
                failedSkillId = key;
                failedTick = tick;
                playUi(ModSounds.WS_DENY, 1f, 0.35f);
                openSelection(locked, spellIndex, key);
                return;
            }

            Spell skill = findSkillInSpell(key.substring(6));
            if (skill != null) beginCast(skill, key);
        } else if (key.equals("info:setkey") && isSkillSelection()) {
            pendingBinding = activeSelection.skill;
            playUi(ModSounds.WS_CLICK, 1f, 0.45f);
        } else if (key.equals("info:select") && isSkillSelection()) {
            beginCast(activeSelection.skill, key);
        } else if (key.equals("info:close")) {
            closeSelection();
        }
    }

    /**
     * A right click opens info panels: an item opens a spell panel with a null skill, and a skill
     * opens its panel even when locked.
     */
    private static void handleRightClick(String key) {
        if (key == null) {
            if (activeSelection != null) closeSelection();
            return;
        }

        if (key.startsWith("item:")) {
            int index = indexOfSpell(key.substring(5));
            if (index >= 0) openSelection(null, index, key);
        } else if (key.startsWith("skill:")) {
            LockedSkill locked = LockedSkill.fromId(key.substring(6));
            Spell skill = locked != null ? locked : findSkillInSpell(key.substring(6));
            if (skill != null) openSelection(skill, spellIndex, key);
        }
    }

    /**
     * Ends a slider drag and saves; only the primary button counts.
     */
    public static void onPrimaryRelease(int button) {
        if (selectedId != null && button == 0) {
            selectedId = null;
            SkillSettings.saveIfDirty();
            playUi(ModSounds.WS_BOUND, 1.2f, 0.3f);
        }
    }

    public static void onScroll(double scroll) {
        // Value scrolling wins when the cursor is not on a slider, or when a value scroll happened
        // in the last 10 ticks, so one wheel gesture passing over a slider keeps scrolling the
        // value. Fractions build up: 0.4 twice gives 0.8 and no step, and a third 0.4 gives one
        // step with 0.2 left. Wheel up lowers the target.
        if (isEngaged() && selectedId == null && activeSelection == null
                && adjustCapacity > 0 && (!isAdjustableId(hoverId) || tick - lastScrollTick < 10)) {
            wheelRemainder += scroll;
            int steps = (int) wheelRemainder;
            wheelRemainder -= steps;
            if (steps != 0) adjustValue(-steps);
            return;
        }

        // Clears leftover fractions whenever the hovered slider changes, so scrolling on one
        // slider does not carry over to another.
        if (!isEngaged() || selectedId != null || activeSelection != null || !isAdjustableId(hoverId) || !hoverId.equals(scrollTarget)) {
            scrollRemainder = 0;
            scrollTarget = hoverId;
        }

        if (isEngaged() && selectedId == null && activeSelection == null && isAdjustableId(hoverId)) {
            scrollRemainder += scroll;
            int steps = (int) scrollRemainder;
            scrollRemainder -= steps;
            // At most 5 single steps are applied per event, and the rest of the whole steps are
            // dropped: a scroll of 7.3 gives 5 adjustments and keeps 0.3.
            for (int i = 0; i < Math.min(Math.abs(steps), MAX_SCROLL_STEPS); i++) {
                adjustSkill(hoverId, steps > 0 ? 1 : -1);
            }
        }
    }

    /**
     * clampScroll sets the range; nothing happens if the value would not change, and the sound
     * plays at most once per tick.
     */
    private static void adjustValue(int steps) {
        lastScrollTick = tick;
        float next = MagicMenuRenderer.clampScroll(targetValue, steps);
        if (next != targetValue) {
            targetValue = next;
            if (tick - lastSoundTick >= 1) {
                playUi(ModSounds.WS_HOVER, 1f, 0.18f);
                lastSoundTick = tick;
            }
        }
    }

    static float lerpCinematicBlend(float partialTick) {
        return Mth.lerp(partialTick, cinematicBlend[0], cinematicBlend[1]);
    }

    static boolean isAdjustableId(String key) {
        return key != null && (key.startsWith("power:") || key.startsWith("damage:") || key.startsWith("speed:"));
    }

    /**
     * Takes everything after the first colon, so "speed:x" looks up skill "x" in the current
     * spell; a key with no colon is used whole.
     */
    static Spell skillFromId(String key) {
        return findSkillInSpell(key.substring(key.indexOf(':') + 1));
    }

    /**
     * t is the slider position from MagicMenuRenderer, and NaN is ignored. For damage, t is
     * rounded to an index into LEVELS: with 5 levels, t = 0.6 gives round(2.4) = 2.
     */
    static void applyAdjustment(float t) {
        if (selectedId == null || Float.isNaN(t)) return;
        Spell skill = skillFromId(selectedId);
        if (skill == null || skill.curve() == null) return;

        boolean changed;
        if (selectedId.startsWith("power:")) {
            changed = SkillSettings.setPower(skill, skill.curve().valueAt(t));
        } else if (selectedId.startsWith("speed:")) {
            changed = SkillSettings.setSpeed(skill, CastContext.SPEED_CURVE.valueAt(t));
        } else {
            changed = SkillSettings.setDamage(skill, Math.round(t * (CastContext.LEVELS.length - 1)));
        }
        if (changed) playAdjustSound(t);
    }

    /**
     * Applies whole steps from the stored setting and saves right away, while dragging saves only
     * on release.
     */
    private static void adjustSkill(String key, int steps) {
        Spell skill = skillFromId(key);
        if (skill == null || skill.curve() == null) return;

        boolean changed;
        if (key.startsWith("power:")) {
            changed = SkillSettings.setPower(skill, skill.curve().stepped(SkillSettings.getPower(skill), steps));
        } else if (key.startsWith("speed:")) {
            changed = SkillSettings.setSpeed(skill, CastContext.SPEED_CURVE.stepped(SkillSettings.getSpeed(skill), steps));
        } else {
            changed = SkillSettings.setDamage(skill, CastContext.stepOf(SkillSettings.getDamage(skill)) + steps);
        }
        if (changed) {
            playAdjustSound(MagicMenuRenderer.tuneValue(key));
            SkillSettings.saveIfDirty();
        }
    }

    private static void playAdjustSound(float t) {
        lastAdjustTick = tick;
        if (tick - lastSoundTick >= 1) {
            // Pitch rises from 0.8 at t = 0 to 1.6 at t = 1.
            playUi(ModSounds.WS_HOVER, 0.8f + 0.8f * Mth.clamp(t, 0f, 1f), 0.22f);
            lastSoundTick = tick;
        }
    }

    /**
     * chargeEndTick becomes the current tick; switching from an earlier spell adds a 3-tick switch
     * window, and the scrolled value goes back to 0.
     */
    private static void selectSpell(int index) {
        float now = tick;
        previousSpellIndex = spellIndex;
        switchStartTick = now;
        spellIndex = index;
        chargeEndTick = now;
        switchEndTick = previousSpellIndex >= 0 ? now + 3f : now;
        targetValue = 0;
        previousDisplayValue = 0;
        displayValue = 0;
    }

    /**
     * Casting needs the skill's set to belong to a spell item found in the player's inventory. A
     * successful cast blocks further input through castingId and closes the menu 4 ticks later;
     * otherwise the skill is marked as failed.
     */
    private static void beginCast(Spell skill, String key) {
        SkillItem spell = findSpellByData(SkillSet.getSetOf(skill));
        int index = SPELLS.indexOf(spell);
        if (index >= 0 && ownedSpells[index]) {
            MagicManager.trigger(skill);
            castingId = key;
            castStartTick = tick;
            autoCloseTick = tick + 4;
        } else {
            failedSkillId = key;
            failedTick = tick;
            playUi(ModSounds.WS_DENY, 1f, 0.5f);
        }
    }

    private static void openSelection(Spell skill, int spellIndex, String key) {
        ElementLayout.LayoutElement element = MagicMenuRenderer.findElement(key);
        // Without a layout element, the panel uses a default anchor and 40/20 open/close ticks.
        Vector3f anchor = element != null ? new Vector3f(element.offset) : ElementLayout.vectorOf(0, 0, 1.88f);
        int openTicks = element != null ? element.openTicks : 40;
        int closeTicks = element != null ? element.closeTicks : 20;
        var mc = Minecraft.getInstance();
        float dYaw = Mth.wrapDegrees(mc.player.getViewYRot(1f) - baseYaw);
        float dPitch = mc.player.getViewXRot(1f);
        // The view offset is scaled by 0.7, clamped, then divided by 0.17: a yaw offset of 20
        // gives 14 / 0.17 ≈ 82.4, and 50 clamps to 24, giving ≈ 141.2.
        float yaw = Mth.clamp(dYaw * 0.7f, -24f, 24f) / 0.17f;
        float pitch = Mth.clamp(-dPitch * 0.7f, -10f, 10f) / 0.17f;

        // A panel that is replaced becomes previousSelection so it can animate out.
        if (activeSelection != null) {
            activeSelection.endTick = tick;
            previousSelection = activeSelection;
        }
        activeSelection = new Selection(skill, spellIndex, key, anchor, openTicks, closeTicks, yaw, pitch, tick);
        playUi(ModSounds.WS_INFO_OPEN, 1f, 0.45f);
    }

    /**
     * Closing a panel also cancels a pending key binding.
     */
    private static void closeSelection() {
        if (activeSelection == null) return;
        activeSelection.endTick = tick;
        previousSelection = activeSelection;
        activeSelection = null;
        pendingBinding = null;
        playUi(ModSounds.WS_INFO_CLOSE, 1f, 0.4f);
    }

    public static void render(GuiGraphicsExtractor ctx, float deltaTick) {
        if (state == WarpState.CLOSED) return;
        MagicMenuRenderer.render(ctx, deltaTick);
    }

    /**
     * While engaged this returns the live view offset; afterwards it returns the values frozen at
     * close, so the exit animation does not follow the restored rotation.
     */
    static float[] getViewRotation(float partialTick) {
        var player = Minecraft.getInstance().player;
        if (isEngaged() && player != null) {
            return new float[] {
                Mth.wrapDegrees(player.getViewYRot(partialTick) - baseYaw),
                player.getViewXRot(partialTick),
            };
        }
        return new float[] { viewYawOffset, viewPitchOffset };
    }

    // Keeps the view inside an ellipse around the base rotation while the menu is engaged
    public static double[] clampAim(double yawDelta, double pitchDelta) {
        // Mouse deltas are scaled by 0.15 to turn them into degrees. The ellipse is centred on the
        // base yaw and on pitch 0, and a point outside it is pulled back along its radius: yaw 110
        // with pitch 0 gives 2, so yaw becomes 55. The result is changed back into a delta.
        var player = Minecraft.getInstance().player;
        if (player == null || !isEngaged()) return new double[] { yawDelta, pitchDelta };

        float baseYawRel = Mth.wrapDegrees(player.getYRot() - baseYaw);
        float basePitchAbs = player.getXRot();

        double predictedYaw = baseYawRel + yawDelta * 0.15;
        double predictedPitch = basePitchAbs + pitchDelta * 0.15;

        double normalized = Math.sqrt(predictedYaw * predictedYaw / (WHEEL_WIDTH * WHEEL_WIDTH)
                + predictedPitch * predictedPitch / (WHEEL_HEIGHT * WHEEL_HEIGHT));
        if (normalized > 1) {
            predictedYaw /= normalized;
            predictedPitch /= normalized;
        }

        return new double[] {
            (predictedYaw - baseYawRel) / 0.15,
            (predictedPitch - basePitchAbs) / 0.15,
        };
    }

    /**
     * Unknown ids animate as 0.
     */
    static float getAnimationValue(String key, float partialTick) {
        float[] anim = hoverAnimations.get(key);
        return anim == null ? 0 : Mth.lerp(partialTick, anim[0], anim[1]);
    }

    /**
     * Fills the lists once, in item registry order, and sizes ownedSpells only then.
     */
    static java.util.List<SkillItem> collectSpells() {
        if (SPELLS.isEmpty()) {
            for (var item : BuiltInRegistries.ITEM) {
                if (item instanceof SkillItem spell) {
                    SPELLS.add(spell);
                    SPELL_STACKS.add(new ItemStack(spell));
                }
            }
            ownedSpells = new boolean[SPELLS.size()];
        }
        return SPELLS;
    }

    static SkillSet getSpellData(int index) {
        return SPELLS.get(index).skillSet;
    }

    /**
     * Matches by identity against each item's skillSet.
     */
    private static SkillItem findSpellByData(SkillSet data) {
        for (SkillItem spell : SPELLS) {
            if (spell.skillSet == data) return spell;
        }
        return null;
    }

    /**
     * Compares against the path of each set's id, with no namespace.
     */
    static int indexOfSpell(String key) {
        for (int i = 0; i < SPELLS.size(); i++) {
            if (getSpellData(i).id.getPath().equals(key)) return i;
        }
        return -1;
    }

    private static boolean isSkillSelection() {
        return activeSelection != null && activeSelection.skill != null && !(activeSelection.skill instanceof LockedSkill);
    }

    private static Spell findSkillInSpell(String name) {
        if (spellIndex < 0) return null;
        for (Spell skill : getSpellData(spellIndex).skills) {
            if (skill.name().equals(name)) return skill;
        }
        return null;
    }

    /**
     * Rebuilt from scratch: a spell counts as owned if any inventory slot holds its item.
     */
    private static void refreshOwnedSpells(net.minecraft.client.player.LocalPlayer player) {
        Arrays.fill(ownedSpells, false);
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof SkillItem spell) {
                int index = SPELLS.indexOf(spell);
                if (index >= 0) ownedSpells[index] = true;
            }
        }
    }

    /**
     * Prefers the main hand, then the offhand, then the first owned spell, and otherwise falls
     * back to index 0.
     */
    private static int findInitialSpell(net.minecraft.client.player.LocalPlayer player) {
        for (ItemStack stack : new ItemStack[] { player.getMainHandItem(), player.getOffhandItem() }) {
            if (stack.getItem() instanceof SkillItem spell && SPELLS.contains(spell)) {
                return SPELLS.indexOf(spell);
            }
        }
        for (int i = 0; i < SPELLS.size(); i++) {
            if (ownedSpells[i]) return i;
        }
        return 0;
    }

    static void playUi(net.minecraft.sounds.SoundEvent event, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(event, volume, pitch));
    }

    /**
     * Adds baseYaw to turn the anchor's yaw into an absolute yaw; pitch is used as is.
     */
    public static float[] getHoverAngles(String key) {
        var anchor = MagicMenuRenderer.anchorOf(key);
        if (anchor == null) return null;
        float[] angles = ElementLayout.anglesOf(anchor);
        return new float[] { baseYaw + angles[0], angles[1] };
    }

    public static float[] getHoverAnglesAt(String key, float partialTick) {
        var anchor = MagicMenuRenderer.anchorOf(key, partialTick);
        if (anchor == null) return null;
        float[] angles = ElementLayout.anglesOf(anchor);
        return new float[] { baseYaw + angles[0], angles[1] };
    }
    public static String getSelectedId() { return selectedId; }
    public static String getHoveredId() { return hoverId; }
    /**
     * Checks the index against the list size before reading spell data.
     */
    public static SkillSet getSelectedSpell() { return spellIndex >= 0 && spellIndex < SPELLS.size() ? getSpellData(spellIndex) : null; }
    public static Spell getActiveSkill() { return activeSelection == null ? null : activeSelection.skill; }
    public static Spell getPendingBinding() { return pendingBinding; }
    public static String getStateName() { return state.name(); }
    public static float getAdjustCapacity() { return adjustCapacity; }
    public static float getDisplayValue() { return displayValue; }
    public static void setWheelScale(float s) { MagicMenuRenderer.scale = s; }

    /**
     * A snapshot of one info panel: skill is null for a spell panel, and endTick stays -1 until
     * the panel is replaced or closed.
     */
    static final class Selection {
        final Spell skill;
        final int spellIndex;
        final String skillId;
        final Vector3f anchor;
        final int openTicks;
        final int closeTicks;
        final float yaw;
        final float pitch;
        final int startTick;
        int endTick = -1;

        Selection(Spell skill, int spellIndex, String skillId, Vector3f anchor, int openTicks, int closeTicks, float yaw, float pitch, int startTick) {
            this.skill = skill;
            this.spellIndex = spellIndex;
            this.skillId = skillId;
            this.anchor = anchor;
            this.openTicks = openTicks;
            this.closeTicks = closeTicks;
            this.yaw = yaw;
            this.pitch = pitch;
            this.startTick = startTick;
        }
    }
}
