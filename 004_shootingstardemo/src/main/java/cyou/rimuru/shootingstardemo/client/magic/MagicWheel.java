/*
 * Drives a client-side radial spell menu as a tick-counted state machine: open() freezes the
 * player's yaw and pitch and starts WARP_IN; tick() eases animations and moves the phase on. Key,
 * click and scroll handlers turn the hovered action string into one of four outcomes: selecting a
 * spell item, opening an info card (ActiveCast), binding a key, or starting a cast. Hitting a
 * shatter or warp-out condition closes the menu a fixed number of ticks later. All state is static
 * and is read by SkillHud2 and the getters while rendering. open must run first, because the other
 * entry points return early or reset the menu while phase is CLOSED or the player or world has
 * changed.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1109;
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

import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.magic.MagicContext;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillItem;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.registry.ModSounds;

public final class MagicWheel {
	// -- Animation timing (in ticks) -------------------------------------------
	static final int WARP_IN_TICKS = 10;
	/**
	 * Phase lengths are compared against ticks - phaseStartTick, so WARP_OUT lasts 8 ticks and
	 * SHATTER lasts 14 before forceClose runs.
	 */
	static final int WARP_OUT_TICKS = 8;
	static final int SHATTER_TICKS = 14;
	static final int SELECT_HOLD_TICKS = 13;
	// -- Input constants ------------------------------------------------------
	static final int HOLD_TICKS = 8;
	/**
	 * Caps how many single steps one onScroll call applies to a hovered value; extra whole steps
	 * are dropped, not carried over.
	 */
	static final int MAX_STEPS_PER_TICK = 5;

	// -- Open/close state machine --------------------------------------------
	enum WarpPhase {
		/**
		 * CLOSED is the only phase in which tick() and render() do nothing; WARP_IN and OPEN count
		 * as open, and WARP_OUT and SHATTER only play out their animation.
		 */
		CLOSED, WARP_IN, OPEN, WARP_OUT, SHATTER
	}

	// -- Shared spell state ---------------------------------------------------
	static final List<SkillItem> spellItems = new ArrayList<>();
	/**
	 * spellItems, spellStacks and ownedSpells share indexes: entry i of each refers to the same
	 * SkillItem.
	 */
	static final List<class_1799> spellStacks = new ArrayList<>();
	static boolean[] ownedSpells = new boolean[0];

	// -- HUD core state -------------------------------------------------------
	static WarpPhase phase = WarpPhase.CLOSED;
	/**
	 * Counts ticks since open() reset it to 0; every timestamp field below is measured on this
	 * counter.
	 */
	static int ticks;
	static int phaseStartTick;

	static float savedYaw;
	static float savedPitch;
	static float relativeYaw;
	static float relativePitch;

	static int selectedIndex = -1;
	static float selectAnimStart;
	static float selectAnimEnd;
	static int previousIndex = -1;
	static float previousSelectTick;

	// -- Cast lifecycle -------------------------------------------------------
	static Skill pendingBinding;
	/**
	 * Set from SkillHud2 tooltip lookups and by clicks; the string's prefix (item:, skill:,
	 * power:, info:...) decides how input is routed.
	 */
	static String hoveredAction;
	private static String lastHoveredAction;
	private static int lastSkillSoundTick = -10;

	/**
	 * Per action, [0] is the previous tick's hover value and [1] the current one, so renderers can
	 * interpolate between ticks.
	 */
	static final Map<String, float[]> hoverAnimations = new HashMap<>();

	/**
	 * The -100 starting ticks make "ticks - x < n" checks read as long ago until the first real
	 * event.
	 */
	static String pointedAction;
	static int pointedTick = -100;
	static String castingAction;
	static int castStartTick = -100;
	private static int castReadyTick = -1;

	// -- Action routing -------------------------------------------------------
	static String pendingAction;
	/**
	 * pendingAction/pendingTick record the last denied or probed skill click, with its tick.
	 */
	static int pendingTick = -100;
	static String selectedAction;

	/**
	 * Holds the cutscene blend for the previous and current tick, eased toward 1 when cutscenes
	 * are enabled and toward 0 when not.
	 */
	private static final float[] cinematicBlend = new float[2];

	/**
	 * scrollAccumulator holds fractional wheel input for the value under scrollKey;
	 * scrollRemainder does the same for the charge slider.
	 */
	private static double scrollAccumulator;
	private static String scrollKey;
	static int lastAdjustTick = -100;
	private static int lastSoundTick = -10;

	// -- Charge slider --------------------------------------------------------
	static float charge;
	/**
	 * charge eases toward targetCharge each tick; previousCharge keeps last tick's value for
	 * interpolation.
	 */
	static float previousCharge;
	static float targetCharge;
	static float chargeLevel;
	static boolean warpActive;
	private static double scrollRemainder;
	private static int lastScrollTick = -100;
	private static class_638 world;
	private static class_746 player;
	private static float startHealth;
	private static int startHurtTime;
	private static boolean savedOption;
	static float shatterYaw;

	/**
	 * Squared, these radii equal the 3025 and 2025 divisors used by clampToEllipse.
	 */
	private static final float ELLIPSE_YAW_RADIUS = 55.0f;
	private static final float ELLIPSE_PITCH_RADIUS = 45.0f;

	/**
	 * An open info card. It keeps the skill (null for an item card), the slot, the action key,
	 * layout timing, and the view offset captured when it opened.
	 */
	static final class ActiveCast {
		final Skill skill;
		final int slot;
		final String actionKey;

		/**
		 * Copied from the layout entry, so later edits to the card do not touch the shared entry.
		 */
		final Vector3f offset;

		final int durationTicks;

		final int fadeTicks;

		/**
		 * offsetX and offsetY are the clamped view deltas at open time, divided by 0.17; see
		 * setActiveCast.
		 */
		final float offsetX;

		final float offsetY;

		final int startTick;

		/**
		 * Stays -1 while the card is live; it is set when the card is replaced or cancelled, and
		 * tick() drops it as previousCast 5 ticks later.
		 */
		int endTick = -1;

		ActiveCast(Skill skill, int slot, String actionKey, Vector3f offset, int durationTicks, int fadeTicks,
				float offsetX, float offsetY, int startTick) {
			this.skill = skill;
			this.slot = slot;
			this.actionKey = actionKey;
			this.offset = offset;
			this.durationTicks = durationTicks;
			this.fadeTicks = fadeTicks;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.startTick = startTick;
		}
	}

	/**
	 * At most one card is live; replacing it moves the old one to previousCast so it can fade.
	 */
	static ActiveCast activeCast;

	private MagicWheel() {
	}

	public static boolean isOpen() {
		return phase == WarpPhase.WARP_IN || phase == WarpPhase.OPEN;
	}

	public static boolean isVisible() {
		return phase != WarpPhase.CLOSED;
	}

	/**
	 * Input is also accepted for the first 3 ticks of WARP_OUT, so a click made just as the menu
	 * closes still lands.
	 */
	public static boolean isInteractive() {
		return phase == WarpPhase.OPEN || phase == WarpPhase.WARP_OUT && ticks - phaseStartTick < 3;
	}

	// -- Lifecycle ------------------------------------------------------------
	public static void open(class_310 client) {
		// Ignored without a player, when the menu is not CLOSED, or when method_29504 reports
		// true, so a second open() cannot reset a running menu.
		class_746 current = client.field_1724;
		if (current == null || phase != WarpPhase.CLOSED || current.method_29504()) {
			return;
		}
		// Spell items must be loaded before refreshOwnedSpells and findEquippedSpell, which index
		// into ownedSpells.
		loadSpellItems();
		refreshOwnedSpells(current);
		phase = WarpPhase.WARP_IN;
		ticks = 0;
		phaseStartTick = 0;
		savedYaw = current.method_36454();
		savedPitch = current.method_36455();
		world = client.field_1687;
		player = current;
		// Health and field_6235 are the baseline that tick() compares against to detect damage.
		startHealth = current.method_6032();
		startHurtTime = current.field_6235;
		selectedIndex = findEquippedSpell(current);
		// Starting the select animation at SELECT_HOLD_TICKS (13) makes it, and its sound, begin 3
		// ticks after the 10-tick warp-in ends.
		selectAnimStart = SELECT_HOLD_TICKS;
		selectAnimEnd = SELECT_HOLD_TICKS;
		previousIndex = -1;
		activeCast = null;
		previousCast = null;
		pendingBinding = null;
		hoveredAction = null;
		lastHoveredAction = null;
		hoverAnimations.clear();
		pointedAction = null;
		castingAction = null;
		pendingAction = null;
		selectedAction = null;
		// Both slots are filled, so the blend starts settled and does not ease in from zero.
		cinematicBlend[1] = cinematicBlend[0] = CutsceneManager.getCutscenesEnabled() ? 1.0F : 0.0F;
		castReadyTick = -1;
		charge = targetCharge = previousCharge = 0.0F;
		scrollRemainder = 0.0;
		lastScrollTick = -100;
		warpActive = true;
		SkillHud2.reset();
		class_304.method_1437();
		// field_1842 is saved and forced false while the menu is open; close() and forceClose()
		// write the saved value back.
		savedOption = client.field_1690.field_1842;
		client.field_1690.field_1842 = false;
		playUiSound(ModSounds.WS_WARP_IN, 1.0F, 0.65F);
	}

	/**
	 * Only leaves WARP_IN or OPEN. It captures the current relative view for the closing
	 * animation, then snaps the player back to the saved angles.
	 */
	static void startWarpOut() {
		if (!isOpen()) {
			return;
		}
		captureYaw();
		phase = WarpPhase.WARP_OUT;
		phaseStartTick = ticks;
		pendingBinding = null;
		selectedAction = null;
		ClientSpellCooldown.clearAll();
		restoreYaw();
		playUiSound(ModSounds.WS_WARP_OUT, 1.0F, 0.6F);
	}

	/**
	 * Like startWarpOut, but can be entered from tick() on damage. It derives shatterYaw from
	 * method_48157: the negated sine is clamped to [-1, 1] and halved, giving -0.5..0.5 (90 gives
	 * -0.5).
	 */
	private static void startShatter(class_746 player) {
		captureYaw();
		phase = WarpPhase.SHATTER;
		phaseStartTick = ticks;
		pendingBinding = null;
		selectedAction = null;
		ClientSpellCooldown.clearAll();
		shatterYaw = class_3532.method_15363(
				(float) (-Math.sin(Math.toRadians(player.method_48157()))),
				-1.0F, 1.0F) * 0.5F;
		restoreYaw();
		playUiSound(ModSounds.WS_SHATTER, 1.0F, 0.85F);
	}

	public static void close() {
		// The saved option is restored only if the menu was actually open; otherwise savedOption
		// may be stale from an earlier session.
		int wasOpen = phase != WarpPhase.CLOSED ? 1 : 0;
		phase = WarpPhase.CLOSED;
		activeCast = null;
		previousCast = null;
		pendingBinding = null;
		selectedAction = null;
		ClientSpellCooldown.clearAll();
		world = null;
		player = null;
		if (wasOpen != 0) {
			class_310.method_1551().field_1690.field_1842 = savedOption;
		}
	}

	/**
	 * Ends a finished WARP_OUT or SHATTER. Unlike close(), it always restores the option and calls
	 * class_304.method_1424(), pairing with the method_1437() call in open().
	 */
	private static void forceClose(class_310 client) {
		phase = WarpPhase.CLOSED;
		selectedAction = null;
		ClientSpellCooldown.clearAll();
		activeCast = null;
		previousCast = null;
		world = null;
		player = null;
		class_304.method_1424();
		client.field_1690.field_1842 = savedOption;
	}

	// -- Yaw capture / restore -----------------------------------------------
	private static void captureYaw() {
		// Freezes the view offset, relative to savedYaw and wrapped by method_15393, so
		// getRelativeAngles keeps returning it after the menu stops being open.
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null) {
			relativeYaw = class_3532.method_15393(client.field_1724.method_5705(1.0F) - savedYaw);
			relativePitch = client.field_1724.method_5695(1.0F);
		}
	}

	/**
	 * Writes savedYaw to every yaw field listed and savedPitch to every pitch field, so each of
	 * them reads the angle held when the menu opened.
	 */
	private static void restoreYaw() {
		class_746 current = class_310.method_1551().field_1724;
		if (current == null) {
			return;
		}
		float yaw = savedYaw;
		float pitch = savedPitch;
		current.method_36456(yaw);
		current.method_36457(pitch);
		current.field_5982 = yaw;
		current.field_6004 = pitch;
		current.field_6241 = yaw;
		current.field_6259 = yaw;
		current.field_3932 = yaw;
		current.field_3931 = yaw;
		current.field_3916 = pitch;
		current.field_3914 = pitch;
	}

	// -- Tick -----------------------------------------------------------------
	public static void tick(class_310 client) {
		if (phase == WarpPhase.CLOSED) {
			return;
		}
		class_746 current = client.field_1724;
		// A changed player or world makes the stored references stale, so the menu closes at once
		// instead of finishing an animation.
		if (current == null || current != player || client.field_1687 != world) {
			close();
			return;
		}
		ticks++;
		// Each entry's current value moves halfway to its target every tick: a newly hovered entry
		// goes 0, 0.5, 0.75, 0.875, and after closing, every entry heads to 0.
		for (Map.Entry<String, float[]> entry : hoverAnimations.entrySet()) {
			float[] value = entry.getValue();
			value[0] = value[1];
			float target = entry.getKey().equals(hoveredAction) && isOpen() ? 1.0F : 0.0F;
			value[1] = value[1] + (target - value[1]) * 0.5F;
		}
		// A new entry starts at {0, 0} after the loop, so its easing starts on the next tick.
		if (hoveredAction != null && isOpen()) {
			hoverAnimations.computeIfAbsent(hoveredAction, key -> new float[2]);
		}
		// Entries that have faded out are removed only after the menu stops being open; while open
		// they stay, even near zero.
		hoverAnimations.values().removeIf(anim -> anim[0] < 0.002F && anim[1] < 0.002F && !isOpen());
		cinematicBlend[0] = cinematicBlend[1];
		cinematicBlend[1] = cinematicBlend[1]
				+ ((CutsceneManager.getCutscenesEnabled() ? 1.0F : 0.0F) - cinematicBlend[1]) * 0.6F;
		previousCharge = charge;
		// Keeps 55% of the gap each tick and snaps once the gap is under 0.05. From 0 to 1 the gap
		// runs 0.55, 0.30, 0.17, 0.09, 0.0503, then 0.028, so the value reaches exactly 1 on the
		// sixth tick.
		charge = charge + (targetCharge - charge) * 0.450F;
		if (Math.abs(targetCharge - charge) < 0.05F) {
			charge = targetCharge;
		}
		refreshOwnedSpells(current);
		// A slider drag ends as a left release would whenever client.method_1569() is false, so
		// the release is not missed.
		if (selectedAction != null && !client.method_1569()) {
			onMouseRelease(0);
		}
		if (isOpen()) {
			boolean shouldDie;
			// Damage means field_6235 rose or health fell by more than 0.01 since the previous
			// tick; the baseline is refreshed below every tick.
			int i = current.field_6235 > startHurtTime ? 1 : 0;
			i = i != 0 || current.method_6032() < startHealth - 0.01F ? 1 : 0;
			shouldDie = i != 0 || current.method_29504();
			// Damage, method_29504, or a class_418 screen shatter the menu; any other screen, or
			// the cast becoming ready (4 ticks after beginCast), warps it out.
			if (shouldDie || client.field_1755 instanceof class_418) {
				startShatter(current);
			} else if (client.field_1755 != null) {
				startWarpOut();
			} else if (castReadyTick >= 0 && ticks >= castReadyTick) {
				startWarpOut();
			}
		}
		startHealth = current.method_6032();
		startHurtTime = current.field_6235;
		if (hoveredAction != null && !hoveredAction.equals(lastHoveredAction) && isOpen()) {
			// A hover sound plays at most once every 2 ticks and never for the exact action
			// "info".
			int actual = isOpen() ? (ticks - lastSkillSoundTick >= 2 ? 1 : 0) : 0;
			boolean soundEnabled = actual != 0 && !hoveredAction.equals("info");
			if (soundEnabled) {
				playUiSound(ModSounds.WS_HOVER, 1.0F, 0.250F);
				lastSkillSoundTick = ticks;
			}
		}
		lastHoveredAction = hoveredAction;
		if (selectedIndex >= 0 && isOpen()) {
			// The open sound plays only on the tick equal to ceil(selectAnimStart), which is tick
			// 13 right after open().
			if (ticks == (int) Math.ceil(selectAnimStart)) {
				playUiSound(ModSounds.WS_OPEN, 1.0F, 0.450F);
			}
		}
		if (previousCast != null && ticks - previousCast.endTick >= 5) {
			previousCast = null;
		}
		// Phases advance only here: WARP_IN becomes OPEN after 10 ticks, and WARP_OUT or SHATTER
		// end through forceClose.
		if (phase == WarpPhase.WARP_IN && ticks - phaseStartTick >= WARP_IN_TICKS) {
			phase = WarpPhase.OPEN;
			phaseStartTick = ticks;
		} else if (phase == WarpPhase.WARP_OUT && ticks - phaseStartTick >= WARP_OUT_TICKS
				|| phase == WarpPhase.SHATTER && ticks - phaseStartTick >= SHATTER_TICKS) {
			forceClose(client);
		}
	}

	// -- Input routing --------------------------------------------------------
	public static void onKey(int keyCode, int scanCode, int modifiers) {
		if (!isOpen()) {
			return;
		}
		// While waiting to bind, the next key is consumed: 259 or 261 store
		// class_3675.field_16237, 256 leaves the binding unchanged, and any other key is bound.
		if (pendingBinding != null) {
			if (keyCode == 259 || keyCode == 261) {
				SkillKeyBindings.setBoundKey(pendingBinding, class_3675.field_16237);
				playUiSound(ModSounds.WS_BOUND, 0.8F, 0.450F);
			} else if (keyCode != 256) {
				SkillKeyBindings.setBoundKey(pendingBinding, class_3675.method_15985(keyCode, scanCode));
				playUiSound(ModSounds.WS_BOUND, 1.0F, 0.450F);
			}
			pendingBinding = null;
			return;
		}
		// Once a cast has started, keys are ignored until the menu closes.
		if (castingAction != null) {
			return;
		}
		// Key 256 first closes an open info card; only with no card does it close the menu.
		if (keyCode == 256) {
			if (activeCast != null) {
				cancelCast();
			} else {
				startWarpOut();
			}
			return;
		}
		if (SkillKeyBindings.skillMenuKey.method_1417(keyCode, scanCode)) {
			startWarpOut();
			return;
		}
		// 262 steps the hovered value up and 263 steps it down; this is skipped while a card is
		// open.
		if (isAdjustable(hoveredAction) && activeCast == null && (keyCode == 263 || keyCode == 262)) {
			adjustValue(hoveredAction, keyCode == 262 ? 1 : -1);
			return;
		}
		if (chargeLevel > 0.0F && activeCast == null && (keyCode == 265 || keyCode == 264)) {
			adjustCharge(keyCode == 264 ? 1 : -1);
			return;
		}
		// These keys move the slider by SkillHud2.getVisibleCount(targetCharge) steps instead of
		// one, 267 forward and 266 back.
		if (chargeLevel > 0.0F && activeCast == null && (keyCode == 266 || keyCode == 267)) {
			int step = SkillHud2.getVisibleCount(targetCharge);
			adjustCharge(keyCode == 267 ? step : -step);
			return;
		}
		// Last resort: if the key matches a bound key of one of the selected spell's skills, that
		// skill is cast.
		if (selectedIndex >= 0) {
			for (Skill skill : getSpellType(selectedIndex).skills) {
				class_304 binding = SkillKeyBindings.getKeyBinding(skill);
				if (binding == null || !binding.method_1417(keyCode, scanCode)) {
					continue;
				}
				beginCast(skill, "skill:" + skill.id());
				return;
			}
		}
	}

	public static void onMouseClick(int button, int modifiers) {
		if (!isOpen()) {
			return;
		}
		int effectiveButton = button;
		// Button 0 is treated as button 1 when class_156.method_668() equals field_1137 and
		// modifier bit 2 is set.
		boolean macSwap = effectiveButton == 0 && class_156.method_668() == class_156.class_158.field_1137
				&& (modifiers & 2) != 0;
		if (macSwap) {
			effectiveButton = 1;
		}
		if (pendingBinding != null) {
			// Only buttons above 2 can be bound; any other click cancels the pending binding
			// without storing one.
			if (effectiveButton > 2) {
				SkillKeyBindings.setBoundKey(pendingBinding,
						class_3675.class_307.field_1672.method_1447(effectiveButton));
				playUiSound(ModSounds.WS_BOUND, 1.0F, 0.450F);
			}
			pendingBinding = null;
			return;
		}
		if (castingAction != null) {
			return;
		}
		if (SkillKeyBindings.skillMenuKey.method_1433(effectiveButton)) {
			startWarpOut();
			return;
		}
		class_310 client = class_310.method_1551();
		// The clicked action is looked up again at click time rather than taken from the last
		// tick's hover, and it becomes both the hovered and pointed action.
		String action = SkillHud2.getTooltipAt(client.method_22683().method_4486(),
				client.method_22683().method_4502(), 1.0F);
		hoveredAction = action;
		pointedAction = action;
		pointedTick = ticks;
		if (effectiveButton == 0) {
			activatePrimary(action);
		} else if (effectiveButton == 1) {
			activateSecondary(action);
		}
	}

	private static void activatePrimary(String action) {
		// Clicking empty space closes an open card.
		if (action == null) {
			if (activeCast != null) {
				cancelCast();
			}
			return;
		}
		if (action.equals("switch:cutscenes")) {
			boolean enable = !CutsceneManager.getCutscenesEnabled();
			CutsceneManager.setCutscenesEnabled(enable);
			playUiSound(enable ? ModSounds.WS_BOUND : ModSounds.WS_BIND, enable ? 1.2F : 0.9F, 0.400F);
			return;
		}
		// Grabbing an adjustable value starts a drag; the slider fraction comes from
		// SkillHud2.computeTextHeight at the current cursor, and onMouseRelease ends the drag.
		if (isAdjustable(action)) {
			selectedAction = action;
			applyCharge(
					SkillHud2.computeTextHeight(action, class_310.method_1551().method_22683().method_4486(),
							class_310.method_1551().method_22683().method_4502(), 1.0F));
			playUiSound(ModSounds.WS_BIND, 1.3F, 0.300F);
			return;
		}
		if (action.startsWith("item:")) {
			int slot = indexOfSpell(action.substring(5));
			if (slot < 0) {
				return;
			}
			// A click on the already-selected slot does nothing unless previousIndex is that same
			// slot.
			if (slot == selectedIndex && previousIndex != slot) {
				return;
			}
			selectItem(slot);
			return;
		}
		if (action.startsWith("skill:")) {
			// A skill id that parses as a ClientSpellTarget plays the deny sound and opens a card
			// for the target instead of casting.
			ClientSpellTarget target = ClientSpellTarget.parse(action.substring(6));
			if (target != null) {
				pendingAction = action;
				pendingTick = ticks;
				playUiSound(ModSounds.WS_DENY, 1.0F, 0.350F);
				setActiveCast(target, selectedIndex, action);
				return;
			}
			Skill skill = findSkill(action.substring(6));
			if (skill != null) {
				beginCast(skill, action);
			}
			return;
		}
		// setkey and select need a card for a real skill, not a ClientSpellTarget, because they
		// bind or cast activeCast.skill.
		if (action.equals("info:setkey") && hasBindableSpell()) {
			pendingBinding = activeCast.skill;
			playUiSound(ModSounds.WS_BIND, 1.0F, 0.450F);
			return;
		}
		if (action.equals("info:select") && hasBindableSpell()) {
			beginCast(activeCast.skill, action);
			return;
		}
		if (action.equals("info:close")) {
			cancelCast();
		}
	}

	private static void activateSecondary(String action) {
		if (action == null) {
			if (activeCast != null) {
				cancelCast();
			}
			return;
		}
		// A right click on an item opens a card with a null skill for that slot.
		if (action.startsWith("item:")) {
			int slot = indexOfSpell(action.substring(5));
			if (slot >= 0) {
				setActiveCast(null, slot, action);
			}
			return;
		}
		if (action.startsWith("skill:")) {
			// ClientSpellTarget is used as the Skill here, so targets and regular skills both open
			// cards.
			ClientSpellTarget target = ClientSpellTarget.parse(action.substring(6));
			Skill skill = target != null ? (Skill) target : findSkill(action.substring(6));
			if (skill != null) {
				setActiveCast(skill, selectedIndex, action);
			}
		}
	}

	public static void onMouseRelease(int button) {
		if (selectedAction != null && button == 0) {
			selectedAction = null;
			ClientSpellCooldown.clearAll();
			playUiSound(ModSounds.WS_BOUND, 1.2F, 0.300F);
		}
	}

	public static void onScroll(double delta) {
		int steps;
		boolean canHover;
		// The charge slider takes the scroll unless an adjustable value is hovered and the slider was not just scrolled
		if (isOpen() && selectedAction == null && activeCast == null && chargeLevel > 0.0F
				&& (!isAdjustable(hoveredAction) || ticks - lastScrollTick < 10)) {
			// Fractional wheel input is kept: three 0.4 deltas give 0.4, 0.8, then 1.2, which is
			// one step with 0.2 left over. Truncation works toward zero, so -2.5 gives -2 steps.
			// The sign is flipped before the slider moves.
			scrollRemainder += delta;
			steps = (int) scrollRemainder;
			scrollRemainder -= steps;
			if (steps != 0) {
				adjustCharge(-steps);
			}
			return;
		}
		// The accumulator belongs to one hovered value; hovering a different one resets it and
		// records it in scrollKey.
		canHover = isOpen() && selectedAction == null && activeCast == null
				&& isAdjustable(hoveredAction) && hoveredAction.equals(scrollKey);
		if (!canHover) {
			scrollAccumulator = 0.0;
			scrollKey = hoveredAction;
		}
		if (!isOpen() || selectedAction != null || activeCast != null || !isAdjustable(hoveredAction)) {
			return;
		}
		scrollAccumulator += delta;
		steps = (int) scrollAccumulator;
		scrollAccumulator -= steps;
		int idx = 0;
		// Steps beyond MAX_STEPS_PER_TICK are lost: 8 whole steps apply 5, and the accumulator has
		// already dropped all 8.
		while (idx < Math.min(Math.abs(steps), MAX_STEPS_PER_TICK)) {
			adjustValue(hoveredAction, steps > 0 ? 1 : -1);
			++idx;
		}
	}

	private static void adjustCharge(int step) {
		// Recorded even when the slider cannot move, so onScroll keeps scroll on the slider for 10
		// more ticks.
		lastScrollTick = ticks;
		float next = SkillHud2.getCutsceneShift(targetCharge, step);
		if (next != targetCharge) {
			targetCharge = next;
			if (ticks - lastSoundTick >= 1) {
				playUiSound(ModSounds.WS_HOVER, 1.0F, 0.18F);
				lastSoundTick = ticks;
			}
		}
	}

	// -- Predicates / lookups ----------------------------------------------
	static float lerpYaw(float progress) {
		// Interpolates the cutscene blend between its previous and current tick values by
		// progress.
		return class_3532.method_16439(progress, cinematicBlend[0], cinematicBlend[1]);
	}

	static boolean isAdjustable(String action) {
		return action != null && (action.startsWith("power:") || action.startsWith("damage:") || action.startsWith("speed:"));
	}

	static Skill lookupSpell(String name) {
		// Takes the text after the first character code 58; if it is absent, indexOf gives -1 and
		// the whole string is used as the skill id.
		int sepIndex = name.indexOf(58);
		return findSkill(name.substring(sepIndex + 1));
	}

	// -- Value adjustment ---------------------------------------------------
	static void applyCharge(float value) {
		if (selectedAction == null) {
			return;
		}
		// NaN fractions from the layout query are ignored, so no NaN tuning is stored.
		if (Float.isNaN(value)) {
			return;
		}
		Skill skill = lookupSpell(selectedAction);
		if (skill == null || skill.tuning() == null) {
			return;
		}
		if (selectedAction.startsWith("power:")) {
			if (ClientSpellCooldown.setPower(skill, skill.tuning().fromFraction(value))) {
				playChargeSound(value);
			}
		} else if (selectedAction.startsWith("speed:")) {
			if (ClientSpellCooldown.setLevel(skill,
					MagicContext.SpeedCurve.fromFraction(value))) {
				playChargeSound(value);
			}
		} else if (ClientSpellCooldown.setLevel(skill, Math.round(value * (MagicContext.LEVELS.length - 1)))) {
			playChargeSound(value);
		}
	}

	private static void adjustValue(String action, int step) {
		Skill skill = lookupSpell(action);
		if (skill == null || skill.tuning() == null) {
			return;
		}
		boolean applied;
		// Each prefix steps its own quantity from its current value; a sound and clearAll follow
		// only when the setter returns true.
		if (action.startsWith("power:")) {
			applied = ClientSpellCooldown.setPower(skill,
					skill.tuning().adjust(ClientSpellCooldown.powerOf(skill), step));
		} else if (action.startsWith("speed:")) {
			applied = ClientSpellCooldown.setLevel(skill,
					MagicContext.SpeedCurve.step(ClientSpellCooldown.speedOf(skill), step));
		} else {
			applied = ClientSpellCooldown.setLevel(skill, MagicContext.levelIndex(ClientSpellCooldown.levelOf(skill)) + step);
		}
		if (applied) {
			playChargeSound(SkillHud2.getValueFraction(action));
			ClientSpellCooldown.clearAll();
		}
	}

	private static void playChargeSound(float value) {
		lastAdjustTick = ticks;
		if (ticks - lastSoundTick >= 1) {
			// The second argument rises from 0.8 at fraction 0 to 1.6 at fraction 1; the fraction
			// is clamped first.
			playUiSound(ModSounds.WS_HOVER, 0.8F + 0.8F * class_3532.method_15363(value, 0.0F, 1.0F), 0.22F);
			lastSoundTick = ticks;
		}
	}

	// -- Spell cast / selection -------------------------------------------------
	private static void selectItem(int index) {
		// Switching spells resets the charge slider to 0 without easing, and keeps the old index
		// and tick for the swap animation.
		float now = ticks;
		previousIndex = selectedIndex;
		previousSelectTick = now;
		selectedIndex = index;
		selectAnimStart = now;
		// The end is 3 ticks later only when a previous spell was selected; the first selection
		// has no swap.
		selectAnimEnd = previousIndex >= 0 ? now + 3.0F : now;
		targetCharge = 0.0F;
		previousCharge = 0.0F;
		charge = 0.0F;
	}

	private static void beginCast(Skill skill, String action) {
		// The skill's set is mapped to its SkillItem; a null item gives index -1, so the cast is
		// denied like an unowned spell.
		int index = spellItems.indexOf(findSpellItem(SkillSet.setOf(skill)));
		if (index < 0 || !ownedSpells[index]) {
			pendingAction = action;
			pendingTick = ticks;
			playUiSound(ModSounds.WS_DENY, 1.0F, 0.500F);
			return;
		}
		MagicHandler.selectSpell(skill);
		castingAction = action;
		castStartTick = ticks;
		// tick() warps the menu out 4 ticks after the cast starts, and input is blocked in the
		// meantime.
		castReadyTick = ticks + 4;
	}

	private static void setActiveCast(Skill skill, int slot, String action) {
		// Without a layout entry the card falls back to offset (0, 0, 1.88), 40 ticks duration and
		// 20 ticks fade.
		HudLayout.Entry entry = SkillHud2.findEntry(action);
		Vector3f offset = entry != null ? new Vector3f(entry.offset) : HudLayout.offsetVector(0.0F, 0.0F, 1.88F);
		int durationTicks = entry != null ? entry.durationTicks : 40;
		int fadeTicks = entry != null ? entry.fadeTicks : 20;
		class_310 client = class_310.method_1551();
		float yawDelta = class_3532.method_15393(client.field_1724.method_5705(1.0F) - savedYaw);
		float pitchDelta = client.field_1724.method_5695(1.0F);
		// The view delta is scaled by 0.7, clamped, and divided by 0.17: 10 degrees of yaw gives
		// 7, so about 41.2; 50 degrees clamps at 24, so about 141.2. Pitch clamps at ±10 and its
		// sign is flipped.
		float offsetX = class_3532.method_15363(yawDelta * 0.7F, -24.0F, 24.0F) / 0.17F;
		float offsetY = class_3532.method_15363(-pitchDelta * 0.7F, -10.0F, 10.0F) / 0.17F;
		// The card being replaced gets an endTick so it can fade out as previousCast.
		if (activeCast != null) {
			activeCast.endTick = ticks;
			previousCast = activeCast;
		}
		activeCast = new ActiveCast(skill, slot, action, offset, durationTicks, fadeTicks, offsetX, offsetY, ticks);
		playUiSound(ModSounds.WS_INFO_OPEN, 1.0F, 0.450F);
	}

	static ActiveCast previousCast;

	/**
	 * Retiring a card also drops any pending key binding, since that binding was for the card's
	 * skill.
	 */
	private static void cancelCast() {
		if (activeCast == null) {
			return;
		}
		activeCast.endTick = ticks;
		previousCast = activeCast;
		activeCast = null;
		pendingBinding = null;
		playUiSound(ModSounds.WS_INFO_CLOSE, 1.0F, 0.400F);
	}

	// -- Render lifecycle ---------------------------------------------------
	public static void tickShatter() {
		// The screen is copied every call while shattering.
		if (phase == WarpPhase.SHATTER) {
			FramebufferCopyTexture.copyScreenToMirror();
		}
	}

	public static void render(class_332 graphics, float delta) {
		if (phase == WarpPhase.CLOSED) {
			return;
		}
		SkillHud2.renderHud(graphics, delta);
	}

	// -- Cursor / angle API -----------------------------------------------
	static float[] getRelativeAngles(float partialTick) {
		class_746 current = class_310.method_1551().field_1724;
		// While closing, the angles frozen by captureYaw are returned; while open they are live
		// and interpolated by partialTick.
		if (!isOpen() || current == null) {
			return new float[] { relativeYaw, relativePitch };
		}
		return new float[] { class_3532.method_15393(current.method_5705(partialTick) - savedYaw),
				current.method_5695(partialTick) };
	}

	/**
	 * Limits a proposed look delta so that yaw offset and pitch stay inside an ellipse of 55 by 45
	 * degrees. Inputs are scaled by 0.15 into degrees, and the delta actually allowed is returned.
	 */
	public static double[] clampToEllipse(double dx, double dy) {
		class_746 current = class_310.method_1551().field_1724;
		if (current == null || !isOpen()) {
			return new double[] { dx, dy };
		}
		double yaw = class_3532.method_15393(current.method_36454() - savedYaw);
		double pitch = current.method_36455();
		double nx = yaw + dx * 0.150;
		double ny = pitch + dy * 0.150;
		// This is the ellipse norm. Values above 1 are divided by its square root, which pulls the
		// point back onto the ellipse along its ray from the center. Yaw 50 with dx 100 gives nx
		// 65 and a norm of about 1.397, so nx becomes 55 and the returned dx is 33.3.
		double radius = nx * nx / 3025.0 + ny * ny / 2025.0;
		if (radius > 1.0) {
			nx /= (radius = Math.sqrt(radius));
			ny /= radius;
		}
		return new double[] { (nx - yaw) / 0.150, (ny - pitch) / 0.150 };
	}

	static float getHoverProgress(String action, float t) {
		// Actions with no entry have never been hovered, or have faded out and been removed, so
		// they read 0.
		float[] anim = hoverAnimations.get(action);
		return anim == null ? 0.0F : class_3532.method_16439(t, anim[0], anim[1]);
	}

	// -- Spell item helpers ----------------------------------------------
	static List<SkillItem> loadSpellItems() {
		// Filled only once: each SkillItem found in class_7923.field_41178 is appended in
		// iteration order, and that order fixes every spell index.
		if (spellItems.isEmpty()) {
			for (class_1792 item : class_7923.field_41178) {
				if (!(item instanceof SkillItem spell)) {
					continue;
				}
				spellItems.add(spell);
				spellStacks.add(new class_1799(spell));
			}
			// ownedSpells is sized to match here; before this it is an empty array.
			ownedSpells = new boolean[spellItems.size()];
		}
		return spellItems;
	}

	static SkillSet getSpellType(int index) {
		return spellItems.get(index).skillSet;
	}

	private static SkillItem findSpellItem(SkillSet set) {
		for (SkillItem item : spellItems) {
			// Sets are compared by identity, not equals.
			if (item.skillSet == set) {
				return item;
			}
		}
		return null;
	}

	static int indexOfSpell(String name) {
		for (int i = 0; i < spellItems.size(); ++i) {
			// Matches name against method_12832() of each set's id; the first match wins, and -1
			// means none.
			if (!getSpellType(i).id.method_12832().equals(name)) {
				continue;
			}
			return i;
		}
		return -1;
	}

	private static boolean hasBindableSpell() {
		// A card is bindable only when it holds a real skill: item cards (null skill) and
		// ClientSpellTarget cards are not.
		return activeCast != null && activeCast.skill != null && !(activeCast.skill instanceof ClientSpellTarget);
	}

	private static Skill findSkill(String name) {
		// Skills are looked up only within the selected spell; with no selection every skill:
		// action resolves to null.
		if (selectedIndex < 0) {
			return null;
		}
		for (Skill skill : getSpellType(selectedIndex).skills) {
			if (!skill.id().equals(name)) {
				continue;
			}
			return skill;
		}
		return null;
	}

	// -- Equipment scanning / sound -----------------------------------------
	private static void refreshOwnedSpells(class_746 owner) {
		// Rebuilt from scratch each call, so a spell moved out of the inventory is no longer owned
		// by the next tick.
		Arrays.fill(ownedSpells, false);
		for (int slot = 0; slot < owner.method_31548().method_5439(); ++slot) {
			class_1792 item = owner.method_31548().method_5438(slot).method_7909();
			if (!(item instanceof SkillItem spell)) {
				continue;
			}
			int index = spellItems.indexOf(spell);
			if (index < 0) {
				continue;
			}
			ownedSpells[index] = true;
		}
	}

	private static int findEquippedSpell(class_746 owner) {
		// method_6047 is checked before method_6079. After that the first owned spell wins, and
		// with nothing owned index 0 is returned, even if the list is empty.
		class_1799[] stacks = new class_1799[] { owner.method_6047(), owner.method_6079() };
		for (class_1799 stack : stacks) {
			int index;
			class_1792 item = stack.method_7909();
			if (!(item instanceof SkillItem spell) || (index = spellItems.indexOf(spell)) < 0) {
				continue;
			}
			return index;
		}
		for (int i = 0; i < spellItems.size(); ++i) {
			if (!ownedSpells[i]) {
				continue;
			}
			return i;
		}
		return 0;
	}

	static void playUiSound(class_3414 sound, float volume, float pitch) {
		class_310.method_1551().method_1483().method_4873(class_1109.method_4757(sound, volume, pitch));
	}

	// -- API ----------------------------------------------------------------
	public static float[] getHoverScreenPos(String action) {
		// The projected x is shifted by savedYaw; null means SkillHud2 has no bounds for the
		// action.
		Vector3f position = SkillHud2.getEntryBounds(action);
		if (position == null) {
			return null;
		}
		float[] screen = HudLayout.projectToScreen(position);
		return new float[] { savedYaw + screen[0], screen[1] };
	}

	public static float[] getHoverPosition(String action, float partialTick) {
		Vector3f position = SkillHud2.getEntryX(action, partialTick);
		if (position == null) {
			return null;
		}
		float[] screen = HudLayout.projectToScreen(position);
		return new float[] { savedYaw + screen[0], screen[1] };
	}

	public static String getSelectedAction() {
		return selectedAction;
	}

	public static String getHoveredAction() {
		return hoveredAction;
	}

	public static SkillSet getSelectedSpellType() {
		// Bounds are checked because selectedIndex can be 0 from findEquippedSpell even when no
		// spell items exist.
		return selectedIndex >= 0 && selectedIndex < spellItems.size() ? getSpellType(selectedIndex) : null;
	}

	public static Skill getActiveSkill() {
		return activeCast == null ? null : activeCast.skill;
	}

	public static Skill getPendingBinding() {
		return pendingBinding;
	}

	public static String getPhaseName() {
		return phase.name();
	}

	public static float getChargeLevel() {
		return chargeLevel;
	}

	public static float getCharge() {
		return charge;
	}

	/**
	 * The scale is stored in SkillHud2.lastPanelHeight, which is read by the HUD code.
	 */
	public static void setCameraScale(float scale) {
		SkillHud2.lastPanelHeight = scale;
	}
}
