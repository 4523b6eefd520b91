/*
 * Drives client-side spell visuals from shared static state. onCast hands a cast packet to one of
 * four effect starters chosen by skill model, and addEffect keeps at most 24 TimedEffects. tick
 * advances and expires effects, ages floating texts, mutes sound categories while the camera is
 * inside an effect, and decays glow. renderWorld stores the camera position and a view-projection
 * built from the matrices given to setMatrices, then merges each effect's render state into one
 * FlashState. The projection helpers, camera shake and HUD passes read that per-frame state, so
 * setMatrices and renderWorld must run first in a frame.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_1144;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.render.FlashState;
import cyou.rimuru.shootingstardemo.client.render.SpellEffectsRenderer;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;

/**
 * 客户端特效的总管：维护上限内的活动特效、光效累积与浮空飘字，
 * 并把镜头抖动叠加进视角。
 */
public final class EffectManager {

	private static final int MAX_EFFECTS = 24;

	private static final List<TimedEffect> effects = new ArrayList<>();
	private static final List<FloatingText> popups = new ArrayList<>();
	private static final SpellEffectsRenderer renderer = new SpellEffectsRenderer();
	private static final FlashState accumulator = new FlashState();
	private static final Matrix4f modelView = new Matrix4f();
	private static final Matrix4f projection = new Matrix4f();
	private static final Matrix4f viewProjection = new Matrix4f();
	/**
	 * Updated only in renderWorld, so tick tests containment against the camera of the last
	 * rendered frame.
	 */
	private static class_243 cameraPos = class_243.field_1353;
	/**
	 * Kept in 0..1 by addGlow and lowered by 0.035 per tick, so a full glow fades out in 29 ticks.
	 */
	private static float glow;
	/**
	 * Raw shake the effects produced last frame, before damping; applyCameraShake adds a quarter
	 * of it to the shake strength.
	 */
	private static float lastGlow;
	/**
	 * Cached so the sound manager is only called when the paused state actually flips.
	 */
	private static boolean soundsPaused;

	/**
	 * ticks is a one-element array so a popup's age can grow in place inside the immutable record.
	 */
	private record FloatingText(String text, class_243 pos, int color, int[] ticks) {
	}

	private EffectManager() {
	}

	/**
	 * Skills that are not ShootingStarModels are ignored, and any model other than the three named
	 * ones uses StarStrikeEffect.
	 */
	public static void onCast(SpellEffectPacket packet) {
		if (SkillSet.getSkill(packet.getEntityId()) instanceof ShootingStarModel model) {
			if (model == ShootingStarModel.GUNGNIR) {
				GungnirStrikeFx.spawn(model, packet);
			} else if (model == ShootingStarModel.SEVEN_STARS) {
				StellarStrikeFx.launch(model, packet);
			} else if (model == ShootingStarModel.TESSERACT) {
				TesseractScene.start(model, packet);
			} else {
				StarStrikeEffect.spawn(model, packet);
			}
		}
	}

	public static void addEffect(TimedEffect effect) {
		// Evicts the oldest effects and runs their onEnd before appending, so a 25th effect drops
		// the one at index 0.
		while (effects.size() >= MAX_EFFECTS) {
			effects.removeFirst().onEnd();
		}
		effects.add(effect);
	}

	public static void tick(class_310 client) {
		class_638 world = client.field_1687;
		// Without a world, all effects, popups, impacts and the sound pause are cleared instead of
		// advanced.
		if (world == null) {
			reset();
			return;
		}
		Iterator<TimedEffect> iterator = effects.iterator();
		while (iterator.hasNext()) {
			TimedEffect effect = iterator.next();
			effect.advance(client, world);
			if (effect.isExpired()) {
				// The effect is removed before onEnd runs, so onEnd never sees itself still in the
				// list.
				iterator.remove();
				effect.onEnd();
			}
		}
		// The age is incremented before the comparison, so a popup survives ages 1 to 45 and is
		// dropped when it would reach 46.
		popups.removeIf(text -> ++text.ticks[0] > 45);

		boolean pauseSounds = false;
		for (TimedEffect effect : effects) {
			pauseSounds |= effect.containsPoint(cameraPos);
		}
		setSoundsPaused(pauseSounds);
		glow = Math.max(0, glow - 0.035f);
		ShootingStarHud.tick();
	}

	/**
	 * Runs onEnd over a copy, so an onEnd that changes the effect list does not disturb the loop.
	 */
	public static void reset() {
		CinematicController.clearTrack();
		for (TimedEffect effect : List.copyOf(effects)) {
			effect.onEnd();
		}
		effects.clear();
		popups.clear();
		ImpactTracker.clear();
		setSoundsPaused(false);
		glow = 0;
		lastGlow = 0;
	}

	/**
	 * Pausing stops three specific sound categories, while resuming uses a single call on the
	 * sound manager.
	 */
	private static void setSoundsPaused(boolean paused) {
		if (paused == soundsPaused) {
			return;
		}
		soundsPaused = paused;
		class_1144 sounds = class_310.method_1551().method_1483();
		if (paused) {
			sounds.method_71939(new class_3419[]{class_3419.field_15248, class_3419.field_15250, class_3419.field_61058});
		} else {
			sounds.method_4880();
		}
	}

	/** 从最新的特效往前找属于该实体的姿态。 */
	public static CasterPose findPose(int entityId, float tickDelta) {
		// Scans newest first and skips effects whose sampleAt returns null, so an older effect can
		// still supply the pose.
		for (int i = effects.size() - 1; i >= 0; i--) {
			TimedEffect effect = effects.get(i);
			if (effect.getCasterId() == entityId) {
				CasterPose pose = effect.sampleAt(tickDelta);
				if (pose != null) {
					return pose;
				}
			}
		}
		return null;
	}

	public static boolean hasEffects() {
		return !effects.isEmpty();
	}

	/** 找此技能最新的一个特效。 */
	public static TimedEffect findEffect(Skill source) {
		// Matches the skill by identity, not equals.
		for (int i = effects.size() - 1; i >= 0; i--) {
			if (effects.get(i).source == source) {
				return effects.get(i);
			}
		}
		return null;
	}

	public static void addGlow(class_243 position, float amount, double maxRange) {
		// Falloff is 1 minus distance over range, clamped. With a range of 100 at distance 25, the
		// falloff is 0.75, so adding 0.4 raises glow by 0.3 up to a cap of 1.
		float falloff = (float) class_3532.method_15350(1.0 - cameraPos.method_1022(position) / maxRange, 0, 1);
		glow = Math.min(1.0f, glow + amount * falloff);
	}

	public static void addFloatingText(String text, class_243 pos, int color) {
		popups.add(new FloatingText(text, pos, color, new int[]{0}));
	}

	public static void setMatrices(Matrix4f newModelView, Matrix4f newProjection) {
		// Values are copied into the manager's own matrices, so later changes to the caller's
		// matrices have no effect here.
		modelView.set(newModelView);
		projection.set(newProjection);
	}

	public static void renderWorld(class_4184 camera, float tickDelta) {
		class_310 client = class_310.method_1551();
		// Set before the early return, so projection and sound checks track the camera even when
		// nothing is drawn.
		cameraPos = camera.method_71156();
		viewProjection.set(projection).mul(modelView);

		// lastGlow is zeroed here so applyCameraShake stops shaking once nothing remains.
		if (effects.isEmpty() && glow <= 0 && !CinematicController.isBlending()) {
			lastGlow = 0;
			return;
		}
		RenderContext ctx = new RenderContext(client, tickDelta, cameraPos);
		List renderables = new ArrayList<>();
		// Cleared every frame, because each effect adds its contribution through applyRenderState.
		accumulator.reset();
		// 跳过超出各自可见距离的特效。
		for (TimedEffect effect : effects) {
			// Effects whose target is farther from the camera than their own maximum distance
			// neither draw nor add render state.
			if (effect.getTarget().method_1022(cameraPos) > effect.getMaxDistance()) {
				continue;
			}
			effect.collectRenderables(ctx, renderables);
			effect.applyRenderState(ctx, accumulator);
		}
		lastGlow = accumulator.shake;
		// Damped shake is min(1, raw × 0.4 + glow² × 0.35). For example, a raw shake of 1 with
		// glow 0.5 gives 0.4875.
		accumulator.shake = Math.min(1.0f, accumulator.shake * 0.4f + glow * glow * 0.35f);
		if (renderables.isEmpty() && accumulator.isSettled()) {
			return;
		}
		// The world time modulo 24000 plus tickDelta is divided by 20, so 6000 becomes 300 seconds
		// of shader time.
		long dayTime = client.field_1687 == null ? 0L : client.field_1687.method_75260() % 24000L;
		renderer.render(renderables, accumulator, projection, modelView, (dayTime + tickDelta) / 20.0f);
	}

	/**
	 * 叠加过场的横滚，以及按光效强度的镜头抖动。
	 */
	public static void applyCameraShake(class_4587 matrices, float tickDelta) {
		float cinematicRoll = CinematicController.getScaledRoll();
		// Rolls at or below 0.001 degrees are skipped.
		if (Math.abs(cinematicRoll) > 0.001f) {
			matrices.method_22907(class_7833.field_40718.rotationDegrees(cinematicRoll));
		}
		// For example, glow 0.5 and lastGlow 0.4 give a strength of 0.25 + 0.1 = 0.35.
		float amount = glow * glow + lastGlow * 0.25f;
		if (amount <= 0.0001f) {
			return;
		}
		// Wall-clock seconds wrapped every 100 s keep t small enough for float precision. The
		// mixed sine frequencies make irregular jitter peaking at 2.6, 2.2 and 3 degrees times the
		// strength.
		float t = (System.nanoTime() % 100_000_000_000L) / 1_000_000_000f;
		float shakeYaw = ((float) (Math.sin(t * 37.0) * 0.6 + Math.sin(t * 61.0) * 0.4)) * 2.6f * amount;
		float shakePitch = ((float) (Math.sin(t * 43.0 + 1.3) * 0.6 + Math.sin(t * 71.0) * 0.4)) * 2.2f * amount;
		float shakeRoll = ((float) Math.sin(t * 29.0 + 0.7)) * 3.0f * amount;
		// The rotations are applied in the order roll, then pitch, then yaw.
		matrices.method_22907(class_7833.field_40718.rotationDegrees(shakeRoll));
		matrices.method_22907(class_7833.field_40714.rotationDegrees(shakePitch));
		matrices.method_22907(class_7833.field_40716.rotationDegrees(shakeYaw));
	}

	public static void renderHud(class_332 context, float tickDelta) {
		class_310 client = class_310.method_1551();
		RenderContext ctx = new RenderContext(client, tickDelta, cameraPos);
		GuiScale.pushScale(context);
		// Only these four effect types draw a HUD, each through its own method, inside one
		// GUI-scale push/pop.
		for (TimedEffect effect : effects) {
			if (effect instanceof StarStrikeEffect star) {
				star.renderHud(context, ctx);
			} else if (effect instanceof GungnirStrikeFx trident) {
				trident.renderHud(context, ctx);
			} else if (effect instanceof StellarStrikeFx stellar) {
				stellar.renderHud(context, ctx);
			} else if (effect instanceof TesseractScene scene) {
				scene.drawOverlay(context, ctx);
			}
		}
		GuiScale.popScale(context);
	}

	public static void renderFloatingText(class_332 context, float tickDelta) {
		class_310 client = class_310.method_1551();
		RenderContext ctx = new RenderContext(client, tickDelta, cameraPos);
		GuiScale.pushScale(context);
		for (TimedEffect effect : effects) {
			effect.renderOverlay(context, ctx);
		}
		GuiScale.popScale(context);
		for (FloatingText popup : popups) {
			// A popup rises 0.03 per tick, ending 1.35 higher at age 45.
			class_243 rising = popup.pos.method_1031(0.0, popup.ticks[0] * 0.03, 0.0);
			float[] point = projectToScreen(rising, context);
			if (point == null) {
				continue;
			}
			// Alpha is full up to age 25, then falls linearly to 0 at age 45; age 35 gives 127.
			// Values below 8 are skipped.
			int alpha = (int) (255 * class_3532.method_15350(1.0 - (popup.ticks[0] - 25) / 20.0, 0, 1));
			if (alpha < 8) {
				continue;
			}
			int width = client.field_1772.method_1727(popup.text);
			// The text is centred on the projected point, with alpha in the top byte over the
			// popup's 24-bit colour.
			context.method_51433(client.field_1772, popup.text, (int) point[0] - width / 2, (int) point[1],
				(alpha << 24) | (popup.color & 0xFFFFFF), true);
		}
	}

	/**
	 * 世界坐标 → GUI 屏幕坐标；点在相机后方时返回 null。
	 */
	public static float[] projectToScreen(class_243 world, class_332 context) {
		// The point is made relative to the camera, matching RenderContext.toCameraRelative,
		// before the view-projection is applied.
		class_243 camera = world.method_1020(cameraPos);
		Vector4f clip = viewProjection.transform(new Vector4f((float) camera.field_1352,
			(float) camera.field_1351, (float) camera.field_1350, 1.0f));
		// A w at or below 0.05 means the point is behind or almost at the camera, where dividing
		// would blow up.
		if (clip.w <= 0.05f) {
			return null;
		}
		// Results are not clamped, so off-screen points give coordinates outside the GUI. For
		// example, clip x/w = 0.5 maps to 0.75 of the width.
		float nx = clip.x / clip.w * 0.5f + 0.5f;
		// 裁剪空间 y 朝上，屏幕 y 朝下。
		float ny = 1.0f - (clip.y / clip.w * 0.5f + 0.5f);
		return new float[] {nx * GuiScale.scaledWidth(context), ny * GuiScale.scaledHeight(context)};
	}

	/**
	 * 世界坐标 → 视口比例坐标（0~1，y 朝上，已夹紧）；点在相机后方时返回屏幕中心。
	 */
	public static float[] projectToNdc(class_243 world) {
		class_243 camera = world.method_1020(cameraPos);
		Vector4f clip = viewProjection.transform(new Vector4f((float) camera.field_1352, (float) camera.field_1351, (float) camera.field_1350, 1.0f));
		// Points behind the camera fall back to the screen centre instead of null.
		if (clip.w <= 0.05f) {
			return new float[] {0.5f, 0.5f};
		}
		return new float[] {class_3532.method_15363(clip.x / clip.w * 0.5f + 0.5f, 0.0f, 1.0f), class_3532.method_15363(clip.y / clip.w * 0.5f + 0.5f, 0.0f, 1.0f)};
	}

	public static class_243 getCameraPos() {
		return cameraPos;
	}

	public static boolean warmUpShader(String key) {
		return renderer.renderPass(key);
	}

	public static void disposeRenderer() {
		renderer.dispose();
	}
}
