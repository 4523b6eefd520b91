/*
 * Plays the client side of a seven-star strike: the constructor places seven stars on spokes
 * around the destination, and launch registers the effect and starts either the caster close-up or
 * a HUD marker. Each tick, onTick keys sounds and particles to fixed tick numbers and to each
 * star's crater start tick, snapping stars onto the ground until they land. collectRenderables and
 * applyRenderState turn the same timeline into shader uniforms and flash settings, and the overlay
 * methods draw a countdown and landing count. Attached sounds are kept in one list so that
 * clearSounds can stop them when the effect ends or the close-up cuts early.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.cinematic.PoseSource;
import cyou.rimuru.shootingstardemo.client.cinematic.SevenStarsCinematic;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.FlashState;
import cyou.rimuru.shootingstardemo.client.render.TextureLoader;
import cyou.rimuru.shootingstardemo.client.render.UniformSetter;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.Ratios;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;

import net.minecraft.class_1113;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_638;

/**
 * Client effect of the seven stars strike: seven star impacts around the target, linking
 * rings between them and a final burst, with an optional close-up for the local caster.
 */
public final class StellarStrikeFx extends TimedEffect {
	// Timeline, in ticks since launch (20 ticks per second).
	static final int STAR_COUNT = 7;

	static final int BURST_TICK = 9;        // 0.45 s : stars marked, first sparks
	/**
	 * Also the point where renderOverlay switches from the countdown to the landed-star label, and
	 * the end of rampCurve's growth (29 + 261).
	 */
	static final int INBOUND_END_TICK = 290; // 14.50 s : end of the HUD countdown
	/**
	 * The link sound and ring sparks start 42 ticks earlier, at 398, which is also the zero point
	 * of emitRings' progress and of the world pass's linkAge.
	 */
	static final int LINK_TICK = 440;       // 22.00 s : link burst
	/**
	 * rampCurve and the ramp start it describes hard-code this same 29.
	 */
	static final int RAMP_START_TICK = 29;  // 1.45 s : countdown sound
	/**
	 * The finale sound plays 36 ticks earlier, at 434, the same tick containsPoint starts
	 * reporting hits.
	 */
	static final int BURN_TICK = 470;       // 23.50 s : hum

	static final int SPRITE_SIZE = 16;
	static final int SPARK_SIZE = 6;

	/**
	 * The overlay text colors reuse this RGB value written out as a literal.
	 */
	private static final int VIOLET_COLOR = 0xB8A8FF;
	private static final int PALE_COLOR = 0xE4DCFF;

	/** One animation frame spans {@code 1/12} s. */
	private static final float FRAME_STEP = 1.0F / 12.0F;

	/** Frame order of each star's impact flash, rotated per star. */
	private static final int[] FRAME_ORDER_A = {23, 21, 26, 24, 22, 25};

	/** Frame order of the link burst flash. */
	private static final int[] FRAME_ORDER_B = {23, 21, 26, 24, 25, 22, 23, 1, 21, 26, 24, 6, 25, 22, 21, 26};

	/**
	 * Captured from the superclass once, after its constructor has run; getCamera is overridden to
	 * return this field, so launch, the cinematic track and every CinematicController query share
	 * the same pose source.
	 */
	private final PoseSource cinematic = super.getCamera();
	/**
	 * Clamped to the model's power range; multiplies radii, depths, glow reach, particle spreads
	 * and every distance check below.
	 */
	private final double starScale;

	/** True when the local player cast this. */
	public final boolean localPlayer;

	/** Listener-attached sounds this effect started, so they can be stopped. */
	private final List<class_1113> soundInstances = new ArrayList<>();
	/**
	 * Derived from the horizontal origin and destination coordinates; it rotates the spoke offsets
	 * and is passed on to the space pass.
	 */
	private final double baseAngle;
	/**
	 * Start at the destination's y plus a spoke offset; onTick replaces them with ground heights
	 * until each star lands.
	 */
	private final class_243[] starPositions = new class_243[STAR_COUNT];
	/**
	 * Set on a star's impact tick, after which its position stays fixed.
	 */
	private final boolean[] starLanded = new boolean[STAR_COUNT];
	/**
	 * Latches true the first tick the close-up is seen active and is never reset.
	 */
	private boolean wasCinematic;

	StellarStrikeFx(SpellEffectPacket packet) {
		super(packet);
		this.starScale = ShootingStarModel.SEVEN_STARS.getPowerRange().clamp(packet.getScale());
		class_310 client = class_310.method_1551();
		// Matches the local player's entity id against the packet's source; with no local player
		// this is false.
		this.localPlayer = client.field_1724 != null && client.field_1724.method_5628() == packet.getSourceId();
		this.baseAngle = Ratios.baseAngle(worldOrigin.field_1352, worldOrigin.field_1350, worldDestination.field_1352, worldDestination.field_1350);
		// Star i sits at the destination plus the spoke offset for index i, angle and scale.
		for (int i = 0; i < STAR_COUNT; i++) {
			double[] offset = Ratios.spokeOffset(i, this.baseAngle, this.starScale);
			this.starPositions[i] = new class_243(this.worldDestination.field_1352 + offset[0], this.worldDestination.field_1351, this.worldDestination.field_1350 + offset[1]);
		}
	}

	/** Stretches the pass's sounds to the effect speed, registers the effect, and starts the
	 * cinematic for the local caster when cinematics are on. */
	public static void launch(ShootingStarModel model, SpellEffectPacket packet) {
		StellarStrikeFx fx = new StellarStrikeFx(packet);
		SoundStretcher.stretchSounds("stars_", fx.speed);
		EffectManager.addEffect(fx);
		// A caster with cinematics off gets neither the track nor the HUD marker; only other
		// players' casts spawn the marker.
		if (fx.localPlayer && CinematicController.shouldPlay()) {
			CinematicController.startTrack(SevenStarsCinematic.buildSevenStars(fx.getCamera(), fx).setSpeed(fx.speed));
		} else if (!fx.localPlayer) {
			// Someone else's cast: show the HUD marker at the target.
			ShootingStarHud.spawn(model, false, fx.getTarget());
		}
	}

	@Override
	protected int getLifetime() {
		// 1340 ticks is 67 s; addWorldRenderer uses the same bound as the end of its pass.
		return 1340;
	}

	@Override
	public PoseSource getCamera() {
		return this.cinematic;
	}

	@Override
	public double getMaxDistance() {
		// Scales below 1 count as 1: scale 0.5 gives 600, scale 2 gives 1200.
		return 600.0 * Math.max(this.starScale, 1.0);
	}

	/** The spell's range-power scale. */
	public double getScale() {
		return this.starScale;
	}

	/** True while the caster close-up fade is past half. */
	boolean isCinematicActive() {
		// Used by onTick to decide whether sounds are attached to the listener or placed at the
		// stars.
		return CinematicController.getCasterFade(this.cinematic) > 0.5F;
	}

	/** Caster close-up progress, or NaN when no caster close-up is driving the camera. */
	float cinematicProgress(float partialTick) {
		return CinematicController.getCasterProgress(this.cinematic, partialTick);
	}

	/**
	 * Returns the strike destination, not a player's position.
	 */
	public class_243 getPlayerPos() {
		return this.worldDestination;
	}

	public double getBaseAngle() {
		return this.baseAngle;
	}

	/**
	 * Valid indices are 0 to 6; anything else throws from the array access.
	 */
	public class_243 getStarPos(int index) {
		return this.starPositions[index];
	}

	/** The star closest to the given position. */
	class_243 nearestStarPos(class_243 pos) {
		// Starts from star 0 and replaces only on a strictly smaller distance, so ties keep the
		// lower index.
		class_243 best = this.starPositions[0];
		for (class_243 starPos : this.starPositions) {
			if (starPos.method_1025(pos) < best.method_1025(pos)) {
				best = starPos;
			}
		}
		return best;
	}

	/** Starts a sound: listener-relative and tracked when {@code loop} is set, positional otherwise. */
	private class_1113 playSound(class_3414 sound, class_243 pos, float volume, float pitch, boolean loop) {
		BeamSound instance;
		// Callers pass the close-up state as loop, so attached sounds are placed at 0, 0, 0 with
		// the final flag set and volume capped at 1, and only these are tracked for stopping.
		if (loop) {
			instance = new BeamSound(this.speed, sound.comp_3319(), class_3419.field_15248, Math.min(1.0F, volume), pitch, class_1113.method_43221(), false, 0, class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
			this.soundInstances.add(instance);
		} else {
			// Positional sounds get volume multiplied by 16 and sit at pos; they are not tracked,
			// so clearSounds leaves them playing.
			instance = new BeamSound(this.speed, sound.comp_3319(), class_3419.field_15248, volume * 16.0F, pitch, class_1113.method_43221(), false, 0, class_1113.class_1114.field_5476, pos.field_1352, pos.field_1351, pos.field_1350, false);
		}
		class_310.method_1551().method_1483().method_4873(instance);
		return instance;
	}

	/**
	 * Stops each tracked instance through the sound manager, then empties the list so a second
	 * call does nothing.
	 */
	private void clearSounds() {
		for (class_1113 instance : this.soundInstances) {
			class_310.method_1551().method_1483().method_4870(instance);
		}
		this.soundInstances.clear();
	}

	@Override
	protected void onEnd() {
		clearSounds();
	}

	/** World surface at (x, z), falling back to the target's y over void columns. */
	private class_243 surfaceAt(class_638 level, double x, double z) {
		// Heightmap lookup at the floored column coordinates.
		int y = level.method_8624(class_2902.class_2903.field_13203, class_3532.method_15357(x), class_3532.method_15357(z));
		// A column whose surface is at or below the world's bottom counts as void and takes the
		// destination's y instead.
		return new class_243(x, y <= level.method_31607() ? this.worldDestination.field_1351 : y, z);
	}

	@Override
	protected void onTick(class_310 client, class_638 level, int tick) {
		boolean cinemaOn = isCinematicActive();

		// Stop the attached sounds when a close-up that was running has cut before tick 272.
		this.wasCinematic |= cinemaOn;
		// Once cleared the list is empty, so this runs only once per cut; after tick 272 attached
		// sounds are left to play out.
		if (this.wasCinematic && !cinemaOn && !this.soundInstances.isEmpty() && tick < 272) {
			clearSounds();
		}

		// Snap each star to the ground until its impact tick, then keep it fixed.
		for (int i = 0; i < STAR_COUNT; i++) {
			// Uses less-or-equal, so even if the exact impact tick were never seen, snapping still
			// stops after it.
			if (!this.starLanded[i] && tick <= SevenStarsSpell.craterStartTick(i)) {
				class_243 groundPos = surfaceAt(level, this.starPositions[i].field_1352, this.starPositions[i].field_1350);
				// Ground at most one block above the world's bottom is rejected and the previous
				// position kept.
				if (groundPos.field_1351 > level.method_31607() + 1) {
					this.starPositions[i] = groundPos;
				}
			}
			if (tick == SevenStarsSpell.craterStartTick(i)) {
				this.starLanded[i] = true;
			}
		}

		class_243 soundPos = anchorPos(level);
		// The star nearest the camera anchors the positional sounds; starIsClose only decides
		// whether the finale sound is attached.
		class_243 nearestStar = nearestStarPos(EffectManager.getCameraPos());
		boolean starIsClose = EffectManager.getCameraPos().method_1022(nearestStar) < 1400.0 * this.starScale;

		if (tick == 0) {
			// Upload the layer textures when the cast begins.
			if (this.localPlayer) {
				// Texture upload happens only on the caster's client, where the space pass can
				// appear.
				SkyMath.LAYER_TEXTURES.values().forEach(TextureLoader::upload);
			}
			playSound(ModSounds.STAR_ARM, soundPos, 0.8F, 1.0F, cinemaOn);
		}
		if (tick == 7) {
			playSound(ModSounds.STAR_PRESS, soundPos, 0.9F, 1.0F, cinemaOn);
		}

		if (tick == BURST_TICK) {
			// During the close-up the sound is centered on the destination; otherwise it plays at
			// the star nearest the camera.
			playSound(ModSounds.STARS_MARK, cinemaOn ? this.worldDestination : nearestStar, 1.0F, 1.0F, cinemaOn);
			for (class_243 starPos : this.starPositions) {
				// 20 sparks per star, 140 in all; every third (j = 0, 3, ..., 18, seven per star)
				// is pale.
				for (int j = 0; j < 20; j++) {
					addParticle(level, newParticleSpec(j % 3 == 0 ? PALE_COLOR : VIOLET_COLOR, 1.0F),
						starPos.method_1031(scaledRandom(1.0), 0.3, scaledRandom(1.0)), 0.0, 0.1 + this.random.method_43058() * 0.4, 0.0);
				}
			}
		}

		if (tick == 24) {
			playSound(ModSounds.STARS_LOCK, cinemaOn ? this.worldDestination : nearestStar, 1.0F, 1.0F, cinemaOn);
		}

		// The countdown plays only outside the close-up and is always positional.
		if (tick == RAMP_START_TICK && !cinemaOn) {
			playSound(ModSounds.STARS_COUNTDOWN, nearestStar, 1.0F, 1.0F, false);
		}
		// Close-up sections, each with its own attached clip.
		if (cinemaOn) {
			if (tick == 56) {
				playSound(ModSounds.STARS_ASCENT, this.worldDestination, 1.0F, 1.0F, true);
			}
			if (tick == 130) {
				playSound(ModSounds.STARS_ARRAY, this.worldDestination, 1.0F, 1.0F, true);
			}
			if (tick == 208) {
				playSound(ModSounds.STARS_FIRE, this.worldDestination, 1.0F, 1.0F, true);
			}
			if (tick == 236) {
				playSound(ModSounds.STARS_RETURN, this.worldDestination, 1.0F, 1.0F, true);
			}
		}

		// Per star: fall sound 18 ticks ahead, then the landing with glow, burst and trail.
		for (int i = 0; i < STAR_COUNT; i++) {
			int start = SevenStarsSpell.craterStartTick(i);
			// Pitch drops 0.05 per star: star 0 at 1.15, star 6 at 0.85.
			float pitch = 1.15F - i * 0.05F;
			if (tick == start - 18) {
				// Outside the close-up, volume grows with scale: scale 3 gives 1.8 here and 3.0 at
				// landing, then 16 times that in playSound.
				playSound(ModSounds.STARS_FALL, cinemaOn ? this.worldDestination : this.starPositions[i], cinemaOn ? 0.6F : 0.6F * (float) Math.max(this.starScale, 1.0), pitch, cinemaOn);
			}
			if (tick == start) {
				playSound(ModSounds.STARS_LAND, cinemaOn ? this.worldDestination : this.starPositions[i], cinemaOn ? 1.0F : (float) Math.max(this.starScale, 1.0), pitch, cinemaOn);
				EffectManager.addGlow(this.starPositions[i], 1.1F, 900.0 * this.starScale);
				emitStarBurst(level, i);
			}
			// The trail runs for ages 1 to 39, the 39 ticks after impact.
			if (tick > start && tick < start + 40) {
				emitTrail(level, i, tick - start);
			}
		}

		if (tick == LINK_TICK - 42) {
			playSound(ModSounds.STARS_LINK, cinemaOn ? this.worldDestination : nearestStar, 1.0F, 1.0F, cinemaOn);
		}

		// Ring sparks run for ticks 398 to 439, the 42 ticks before the link burst.
		if (tick >= LINK_TICK - 42 && tick < LINK_TICK) {
			emitRings(level, tick);
		}

		if (tick == BURN_TICK - 36) {
			// Attached when the close-up is active or the camera is within 1400 times the scale of
			// a star.
			playSound(ModSounds.STARS_FINALE, cinemaOn ? this.worldDestination : nearestStar, 1.0F, 1.0F, cinemaOn || starIsClose);
		}

		if (tick == LINK_TICK) {
			EffectManager.addGlow(this.worldDestination, 1.8F, 1600.0 * this.starScale);
			for (int i = 0; i < STAR_COUNT; i++) {
				// 120 particles per star, 840 in all, thrown outward at 1.4 horizontally and
				// upward at 1 to 6.
				for (int j = 0; j < 120; j++) {
					double angle = this.random.method_43058() * Math.PI * 2.0;
					double speed = 1.0 + this.random.method_43058() * 5.0;
					addParticle(level, newParticleSpec(j % 2 == 0 ? PALE_COLOR : VIOLET_COLOR, 2.0F + this.random.method_43057() * 2.0F),
						this.starPositions[i].method_1031(scaledRandom(2.0 * this.starScale), this.random.method_43058() * 10.0 * this.starScale, scaledRandom(2.0 * this.starScale)),
						Math.cos(angle) * 1.4, speed, Math.sin(angle) * 1.4);
				}
			}
		}

		if (tick == BURN_TICK) {
			playSound(ModSounds.STARS_HUM, cinemaOn ? this.worldDestination : nearestStar, 0.9F, 1.0F, cinemaOn);
		}

		// Every third tick from 441 to 1239, one spark per star rises from a point below it,
		// offset down by its depth less 4 times the scale.
		if (tick > LINK_TICK && tick < LINK_TICK + 800 && tick % 3 == 0) {
			for (int i = 0; i < STAR_COUNT; i++) {
				class_243 cone = this.starPositions[i].method_1031(0.0, -Ratios.depthFor(i, this.starScale) + 4.0 * this.starScale, 0.0);
				addParticle(level, newParticleSpec(this.random.method_43056() ? VIOLET_COLOR : PALE_COLOR, 0.7F),
					cone.method_1031(scaledRandom(3.0 * this.starScale), this.random.method_43058() * 12.0 * this.starScale, scaledRandom(3.0 * this.starScale)),
					scaledRandom(0.03), 0.06 + this.random.method_43058() * 0.1, scaledRandom(0.03));
			}
		}
	}

	/**
	 * Emits 360 particles from inside 40% of the star's radius.
	 */
	private void emitStarBurst(class_638 level, int index) {
		class_243 center = this.starPositions[index];
		double radius = Ratios.radiusFor(index, this.starScale);
		for (int i = 0; i < 360; i++) {
			double angle = this.random.method_43058() * Math.PI * 2.0;
			double upSpeed = 0.8 + this.random.method_43058() * 3.5;
			double outSpeed = 0.4 + this.random.method_43058() * 2.2;
			// Every third particle is a chip of the block at the rim when there is one, the rest are sparks.
			class_243 origin = center.method_1031(Math.cos(angle) * radius * 0.4 * this.random.method_43058(), 1.0 + this.random.method_43058() * 4.0, Math.sin(angle) * radius * 0.4 * this.random.method_43058());
			// The block sampled is one below the star's y, at the origin pushed a full radius
			// outward along the particle's angle.
			class_2680 surface = level.method_8320(class_2338.method_49637(origin.field_1352 + Math.cos(angle) * radius, center.field_1351 - 1.0, origin.field_1350 + Math.sin(angle) * radius));
			// Air at that spot turns a would-be chip into a spark, so chips are at most 120 of the
			// 360.
			if (i % 3 == 0 && !surface.method_26215()) {
				addParticle(level, new class_2388(class_2398.field_11217, surface),
					origin, Math.cos(angle) * outSpeed, upSpeed, Math.sin(angle) * outSpeed);
			} else {
				// Sparks cycle four colors by i modulo 4: white, pale, violet, dark violet.
				int palette = i % 4 == 0 ? 0xFFFFFF : i % 4 == 1 ? PALE_COLOR : i % 4 == 2 ? VIOLET_COLOR : 0x6A5A8A;
				addParticle(level, newParticleSpec(palette, 1.6F + this.random.method_43057() * 2.4F),
					origin, Math.cos(angle) * outSpeed * 0.7, upSpeed * 0.8, Math.sin(angle) * outSpeed * 0.7);
			}
		}
	}

	private void emitTrail(class_638 level, int index, int age) {
		// Particle count falls linearly with age: age 1 gives 23, age 20 gives 12, age 39 gives 0.
		float life = 1.0F - age / 40.0F;
		class_243 center = this.starPositions[index];
		double radius = Ratios.radiusFor(index, this.starScale);
		for (int i = 0; i < (int) (24.0F * life); i++) {
			double angle = this.random.method_43058() * Math.PI * 2.0;
			// The ring starts between 0.9 and 1.3 radii out and moves 3 times the scale outward
			// per tick of age.
			double distance = radius * (0.9 + this.random.method_43058() * 0.4) + age * 3.0 * this.starScale;
			class_243 footing = surfaceAt(level, center.field_1352 + Math.cos(angle) * distance, center.field_1350 + Math.sin(angle) * distance);
			addParticle(level, newParticleSpec(this.random.method_43056() ? 0xA898C8 : 0x5A5070, 2.4F),
				footing.method_1031(0.0, 0.5, 0.0), Math.cos(angle) * 0.6, 0.1 + this.random.method_43058() * 0.25, Math.sin(angle) * 0.6);
		}
	}

	/** Sparks running along each link between two stars, one link every quarter second. */
	private void emitRings(class_638 level, int tick) {
		// Progress is 0 at tick 398 and grows 0.05 per tick, so pair i is active from tick 398 +
		// 5i to 408 + 5i; pair 2, for example, runs 408 to 418.
		float progress = (tick - 398) / 20.0F;
		for (int i = 0; i < Ratios.pairs.length; i++) {
			float local = progress - i * 0.25F;
			if (!(local < 0.0F) && !(local > 0.5F)) {
				// The point slides from the pair's first star to its second over the first 0.4 of
				// local progress (8 ticks), then holds at the second star for 2 more.
				class_243 point = this.starPositions[Ratios.pairs[i][0]]
					.method_35590(this.starPositions[Ratios.pairs[i][1]], Math.min(local / 0.4F, 1.0F));
				class_243 ground = surfaceAt(level, point.field_1352, point.field_1350);
				for (int j = 0; j < 24; j++) {
					addParticle(level, newParticleSpec(j % 2 == 0 ? 0xFFFFFF : PALE_COLOR, 1.0F + this.random.method_43057()),
						ground.method_1031(scaledRandom(2.0 * this.starScale), 0.5, scaledRandom(2.0 * this.starScale)), scaledRandom(0.4),
						0.3 + this.random.method_43058() * 1.2, scaledRandom(0.4));
				}
			}
		}
	}

	/** Adapts a uniform setter to a name/values consumer, picking the setter by value count. */
	private static BiConsumer<String, float[]> uniformWriter(UniformSetter uniforms) {
		return (name, data) -> {
			// Lengths 1 to 4 map to scalar and vector setters; any other length, zero included,
			// goes to the array setter.
			switch (data.length) {
				case 1:
					uniforms.setUniform1f(name, data[0]);
					break;
				case 2:
					uniforms.setUniform2f(name, data[0], data[1]);
					break;
				case 3:
					uniforms.setUniform3f(name, data[0], data[1], data[2]);
					break;
				case 4:
					uniforms.setUniform4f(name, data[0], data[1], data[2], data[3]);
					break;
				default:
					uniforms.setUniformArray(name, data);
					break;
			}
		};
	}

	/** Ramps up over the 16 ticks before a star's impact, zero from the impact on. */
	static float starFade(float t, int index) {
		int craterStart = SevenStarsSpell.craterStartTick(index);
		// For a star landing at tick 100: 0 up to tick 84, 0.5 at 92, near 1 just before 100, and
		// 0 from 100 on.
		return t >= craterStart ? 0.0F : class_3532.method_15363((t - (craterStart - 16)) / 16.0F, 0.0F, 1.0F);
	}

	/** Smooth 4-tick rise per star, staggered by 4 ticks from tick 24. */
	static float starGlow(float t, int index) {
		// Star 0 rises over ticks 24 to 28, star 6 over 48 to 52.
		return smoothstep((t - (24 + index * 4)) / 4.0F);
	}

	/** Flash layers of the caster close-up at close-up progress {@code t}, scaled by {@code strength}. */
	private void addFlashLayer(FlashState flash, float t, float strength) {
		float fade = SkyEphemeris.fadeIn(t) * strength;
		// Every field is raised with max, so this layer never lowers values set earlier.
		flash.synthetic = Math.max(flash.synthetic, fade);
		if (fade > 0.001F) {
			flash.bloom = Math.max(flash.bloom, 0.6F);
		}
		// Two flickers, with band edges at 95, 96, 97, 101 and at 129, 130, 131, 135.
		for (float flick : new float[] {96.0F, 130.0F}) {
			float flickI = smoothstepBand(t, flick - 1.0F, flick, flick + 1.0F, flick + 5.0F);
			flash.aberration = Math.max(flash.aberration, flickI * 0.9F);
			flash.applyTint(0xD8CCFF, flickI * 0.25F);
		}
		// Seven shake notes at 150, 156, ..., 186, and seven white bursts at 208, 212, ..., 232
		// whose tint grows from 0.6 to 1.8 and shake from 0.4 to 1.0.
		for (int k = 0; k < 7; k++) {
			float note = 150.0F + k * 6.0F;
			float noteI = smoothstepBand(t, note, note + 0.5F, note + 1.0F, note + 4.0F);
			flash.shake = Math.max(flash.shake, noteI * 0.35F);
			flash.aberration = Math.max(flash.aberration, noteI * 0.6F);
			float burst = 208.0F + k * 4.0F;
			float burstI = smoothstepBand(t, burst, burst + 0.3F, burst + 0.6F, burst + 3.0F);
			flash.applyTint(0xF0EAFF, burstI * (0.6F + 0.2F * k));
			flash.shake = Math.max(flash.shake, burstI * (0.4F + 0.1F * k));
			flash.zoomBlur = Math.max(flash.zoomBlur, burstI * 0.5F);
		}
		// Band edges 236, 238, 270, 272; the 272 white tint falls on the same tick onTick stops
		// treating a close-up cut as early.
		float closeI = smoothstepBand(t, 236.0F, 238.0F, 270.0F, 272.0F);
		flash.zoomBlur = Math.max(flash.zoomBlur, closeI * 0.4F);
		flash.applyTint(0xFFFFFF, smoothstepBand(t, 272.0F, 272.2F, 272.6F, 275.0F) * 1.2F);
	}

	/** Adds the world pass and, while the caster close-up shows, the space pass. */
	@Override
	public void collectRenderables(RenderContext context, List<EffectPass> passes) {
		float t = timeOf(context);
		float proc = cinematicProgress(context.tickDelta());
		float strength = CinematicController.getCasterFade(this.cinematic);
		// Zero when no close-up drives the camera, so only the world pass is added.
		float spaceFade = !Float.isNaN(proc) && strength > 0.001F ? SkyEphemeris.fadeIn(proc) * strength : 0.0F;
		// Between 0.001 and 0.999 both passes are added, cross-fading world and space.
		if (spaceFade < 0.999F) {
			addWorldRenderer(context, passes, t);
		}
		if (spaceFade > 0.001F) {
			passes.add(new EffectPass("stars_space", uniforms -> {
				SkyMath.LAYER_TEXTURES.forEach(uniforms::setUniformString);
				SkyEphemeris.writeUniforms(proc, spaceFade, unitFraction, baseAngle, uniformWriter(uniforms));
			}));
		}
	}

	/** World pass: star positions, impact ages and sizes, plus the timeline values of the strike. */
	private void addWorldRenderer(RenderContext context, List<EffectPass> passes, float t) {
		// The pass exists only for t from 8 to 1340.
		if (!(t < 8.0F) && !(t > 1340.0F)) {
			// Floats 0 to 27 hold one vec4 per star (camera-relative position, seconds since
			// impact or -1); floats 28 to 55 hold radius, depth, fade and glow; the last 8 stay
			// zero.
			float[] points = new float[64];
			for (int i = 0; i < STAR_COUNT; i++) {
				class_243 relative = context.toCameraRelative(this.starPositions[i]);
				int craterStart = SevenStarsSpell.craterStartTick(i);
				points[i * 4] = (float) relative.field_1352;
				points[i * 4 + 1] = (float) relative.field_1351;
				points[i * 4 + 2] = (float) relative.field_1350;
				// A star landing at tick 100 reports 1.5 at t 130.
				points[i * 4 + 3] = t >= craterStart ? (t - craterStart) / 20.0F : -1.0F;
				points[(7 + i) * 4] = (float) Ratios.radiusFor(i, this.starScale);
				points[(7 + i) * 4 + 1] = (float) Ratios.depthFor(i, this.starScale);
				points[(7 + i) * 4 + 2] = starFade(t, i);
				// Glow is zeroed after t 1040.
				points[(7 + i) * 4 + 3] = starGlow(t, i) * (t > 1040.0F ? 0.0F : 1.0F);
			}
			// Ends at 290, the countdown's end.
			float markFade = smoothstepBand(t, BURST_TICK, 10.5F, 260.0F, 290.0F);
			float wardFade = smoothstepBand(t, 18.0F, 38.0F, 740.0F, 940.0F);
			// Both ages are in seconds and -1 before their start tick, at 398 and 440.
			float linkAge = t >= 398.0F ? (t - 398.0F) / 20.0F : -1.0F;
			float burstAge = t >= LINK_TICK ? (t - LINK_TICK) / 20.0F : -1.0F;
			float markRise = smoothstep((t - BURST_TICK) / 14.0F);
			float burnFade = t < LINK_TICK ? 0.0F : smoothstepBand(t, 460.0F, 500.0F, 740.0F, 940.0F);
			class_243 targetPos = context.toCameraRelative(this.worldDestination);
			float seconds = t / 20.0F;
			passes.add(new EffectPass("stars_world", uniforms -> {
				uniforms.setUniformArray("Pts", points);
				uniforms.setUniformVec3("Target", targetPos);
				uniforms.setUniform4f("P0", seconds, unitFraction, markFade, wardFade);
				uniforms.setUniform4f("P1", linkAge, burstAge, (float) Ratios.rangeFor(this.starScale), 0.0F);
				uniforms.setUniform4f("P2", markRise, (float) rampCurve(t), (float) targetPos.field_1351, (float) this.starScale);
				uniforms.setUniform4f("P3", 0.0F, 0.0F, burnFade, 0.0F);
			}));
		}
	}

	/** Countdown curve: zero before tick 29, growing for the next 261 ticks, then held. */
	static double rampCurve(double t) {
		// Seconds since tick 29, capped at 261 ticks (13.05 s), so progress reaches 1 exactly at
		// tick 290.
		if (t < 29.0) {
			return 0.0;
		}
		double duration = 13.05;
		double seconds = Math.min(t - 29.0, 261.0) / 20.0;
		double progress = seconds / duration;
		// The rate climbs from 0.6 to 4.0 per second; the held value is 7.83 + 14.79 = 22.62.
		return 0.6 * seconds + 3.4 * duration * progress * progress * progress / 3.0;
	}

	static float smoothstep(float x) {
		// Classic 3x² - 2x³ on the clamped input: 0.25 gives 0.15625, 0.5 gives 0.5.
		float clamped = class_3532.method_15363(x, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	@Override
	public void applyRenderState(RenderContext context, FlashState flash) {
		float t = timeOf(context);
		float proc = cinematicProgress(context.tickDelta());
		float strength = CinematicController.getCasterFade(this.cinematic);
		boolean closeUp = !Float.isNaN(proc) && strength > 0.001F;
		if (closeUp) {
			addFlashLayer(flash, proc, strength);
		}
		// Once the space view is more than half faded in, all world flashes are skipped.
		if (closeUp && SkyEphemeris.fadeIn(proc) > 0.5F) {
			return;
		}
		class_243 camera = context.camera();
		flash.applyVignette(0x0A0620, smoothstepBand(t, 24.0F, 44.0F, 640.0F, 840.0F) * 0.3F);
		for (int i = 0; i < STAR_COUNT; i++) {
			// Distance falloff, left out during the close-up.
			float falloff = closeUp ? 1.0F
				: (float) class_3532.method_15350(1.0 - camera.method_1022(this.starPositions[i]) / (1200.0 * this.starScale), 0.2, 1.0);
			float fade = starFade(t, i);
			if (fade > 0.0F) {
				flash.aberration = Math.max(flash.aberration, fade * fade * 0.5F * falloff);
				flash.zoomBlur = Math.max(flash.zoomBlur, fade * fade * fade * 0.35F * falloff);
			}
			float since = (t - SevenStarsSpell.craterStartTick(i)) / 20.0F;
			if (since >= 0.0F && since < 2.5F) {
				// A white flash for the first 0.05 s, then six indexed frames of 1/12 s each, for
				// about half a second.
				if (since < 0.05F) {
					flash.applyTint(0xFFFFFF, 4.5F * falloff);
				} else if (since - 0.05F < FRAME_ORDER_A.length * FRAME_STEP) {
					int[] frames = new int[FRAME_ORDER_A.length];
					for (int j = 0; j < frames.length; j++) {
						// Frames rotate by star index: star 2 plays 26, 24, 22, 25, 23, 21.
						frames[j] = FRAME_ORDER_A[(j + i) % FRAME_ORDER_A.length];
					}
					applyIndexedRing(flash, since - 0.05F, this.starPositions[i].method_1031(0.0, 8.0, 0.0), falloff, FRAME_STEP, frames);
					int frame = (int) ((since - 0.05F) / FRAME_STEP);
					// Merges with any existing cap by taking the lower, so it never goes above 12.
					flash.frameRateCap = flash.frameRateCap > 0.0F ? Math.min(flash.frameRateCap, 12.0F) : 12.0F;
					// Zoom blur alternates 0.9 and 0.25 on even and odd frames.
					flash.zoomBlur = Math.max(flash.zoomBlur, (frame % 2 == 0 ? 0.9F : 0.25F) * falloff);
				}
				// Tint decays by e every 0.2 s.
				flash.applyTint(0xD8C8FF, (float) Math.exp(-since * 5.0) * falloff);
				flash.shake = Math.max(flash.shake, smoothstepBand(since, 0.0F, 0.02F, 0.5F, 2.0F) * 1.1F * falloff);
				flash.aberration = Math.max(flash.aberration, smoothstepBand(since, 0.0F, 0.02F, 0.4F, 1.5F) * 1.1F * falloff);
				flash.bloom = Math.max(flash.bloom, 1.1F * smoothstepBand(since, 0.0F, 0.1F, 1.0F, 2.5F));
			}
		}
		float link = smoothstepBand(t, 398.0F, 402.0F, 436.0F, 440.0F);
		flash.shake = Math.max(flash.shake, link * 0.25F);
		flash.bloom = Math.max(flash.bloom, link * 0.55F);
		applyFlashLevels(flash, smoothstepBand(t, 432.0F, 435.0F, 439.0F, 440.0F) * 0.6F, 0.0F);
		float burst = (t - LINK_TICK) / 20.0F;
		// The link burst lasts 8 s; its 16 frames cover about 1.33 s after the first 0.06 s white
		// flash.
		if (burst >= 0.0F && burst < 8.0F) {
			if (burst < 0.06F) {
				flash.applyTint(0xFFFFFF, 6.0F);
			} else if (burst - 0.06F < FRAME_ORDER_B.length * FRAME_STEP) {
				applyIndexedRing(flash, burst - 0.06F, this.worldDestination.method_1031(0.0, 20.0, 0.0), 1.0F, FRAME_STEP, FRAME_ORDER_B);
				int frame = (int) ((burst - 0.06F) / FRAME_STEP);
				flash.frameRateCap = flash.frameRateCap > 0.0F ? Math.min(flash.frameRateCap, 12.0F) : 12.0F;
				flash.zoomBlur = Math.max(flash.zoomBlur, frame % 2 == 0 ? 1.0F : 0.3F);
				flash.aberration = Math.max(flash.aberration, frame % 2 == 0 ? 0.4F : 1.6F);
			}
			flash.applyTint(0xC8B8FF, (float) Math.exp(-burst * 2.5) * 1.4F);
			flash.shake = Math.max(flash.shake, smoothstepBand(burst, 0.0F, 0.02F, 1.0F, 4.0F) * 1.8F);
			flash.bloom = Math.max(flash.bloom, 1.5F * smoothstepBand(burst, 0.0F, 0.1F, 3.0F, 8.0F));
			// Zoom never drops below 1 here and peaks at 2.2.
			flash.zoom = Math.max(flash.zoom, 1.0F + 1.2F * smoothstepBand(burst, 0.0F, 0.1F, 2.0F, 6.0F));
			flash.distortion = Math.max(flash.distortion, 0.2F * smoothstepBand(burst, 0.5F, 1.0F, 3.0F, 6.0F));
		}
	}

	/** Grade keyed over cinematic time, eased between the key points. */
	@Override
	CasterPose sampleAt(float partialTick) {
		float t = timeAt(partialTick);
		// Key pairs are tick and value; values are eased with smoothstep between neighbouring
		// keys.
		float[][] keys = {{0.0F, -0.35F}, {4.0F, -1.4F}, {9.0F, -1.4F}, {16.0F, -2.7F}, {60.0F, -2.7F}, {80.0F, -1.3F},
			{500.0F, -1.3F}, {530.0F, -0.35F}};
		// Before tick 0 and from tick 530 on, no segment matches and the last value, -0.35, holds;
		// at tick 12, for example, the value is about -1.91.
		float value = keys[keys.length - 1][1];
		for (int i = 0; i < keys.length - 1; i++) {
			if (t >= keys[i][0] && t < keys[i + 1][0]) {
				value = class_3532.method_16439(smoothstep((t - keys[i][0]) / (keys[i + 1][0] - keys[i][0])), keys[i][1],
					keys[i + 1][1]);
				break;
			}
		}
		return CasterPose.of(value, -0.12F, 0.0F).withScale(smoothstepBand(t, 0.0F, 3.0F, 526.0F, 534.0F));
	}

	@Override
	boolean containsPoint(class_243 pos) {
		// True only for ticks 434 to 439 and within 1400 times the scale of a star, the finale
		// sound's window and radius.
		return this.tick >= 434 && this.tick < 440 && pos.method_1022(nearestStarPos(pos)) < 1400.0 * this.starScale;
	}

	/** Countdown, then landed-star count, for players near the stars. */
	@Override
	public void renderOverlay(class_332 graphics, RenderContext context) {
		float t = timeOf(context);
		class_310 client = context.client();
		// Shown from tick 9 until tick 480, and only to players within 300 times the scale of a
		// star.
		if (client.field_1724 != null && !(t < BURST_TICK) && !(t >= 480.0F)) {
			class_243 playerPos = client.field_1724.method_73189();
			if (playerPos.method_1022(nearestStarPos(playerPos)) > 300.0 * this.starScale) {
				return;
			}
			class_327 font = client.field_1772;
			int width = GuiScale.scaledWidth(graphics);
			if (t < INBOUND_END_TICK) {
				// Uses the curve's fractional part, so alpha pulses between 143 and 255 faster as
				// the curve steepens; fraction 0.5 gives 197.
				int alpha = (int) (255.0F * (0.55F + 0.45F * (1.0F - (float) rampCurve(t) % 1.0F)));
				StarHud.drawBracketedText(graphics, font, "STELLAR STRIKE INBOUND \u00b7 7 NODES", width / 2, 26, alpha << 24 | 0xB8A8FF, 1.5F);
				// Divided by speed: 100 ticks left at speed 2 shows T-02.50, zero-padded to five
				// characters.
				StarHud.drawTextCentered(graphics, font,
					String.format(Locale.ROOT, "T-%05.2f", (INBOUND_END_TICK - t) / 20.0F / this.speed), width / 2, 44,
					-1, 1.25F);
				return;
			}
			int landed = 0;
			for (int i = 0; i < STAR_COUNT; i++) {
				// Counts stars whose crater start tick has been reached.
				landed += t >= SevenStarsSpell.craterStartTick(i) ? 1 : 0;
			}
			// With no star landed yet, the label shows 0 with the first name; after all seven it
			// shows LINKING until tick 440, then CONSTELLATION BURNED.
			StarHud.drawBracketedText(graphics, font,
				landed < 7
					? String.format(Locale.ROOT, "STAR %d / 7 \u00b7 %s", landed,
					Ratios.NAMES[Math.max(landed - 1, 0)])
					: t < LINK_TICK ? "LINKING" : "CONSTELLATION BURNED", width / 2, 26, 0xFFB8A8FF, 1.5F);
		}
	}

	public void renderHud(class_332 graphics, RenderContext context) {
		float proc = cinematicProgress(context.tickDelta());
		// Draws only while a caster close-up is driving the camera.
		if (Float.isNaN(proc)) {
			return;
		}
		ShootingStarOverlay.render(graphics, context, this, proc, CinematicController.getCasterFade(this.cinematic));
	}
}
