/*
 * Client-side sound, particle, shader and HUD effect for one shooting-star strike, driven by a
 * tick timeline that runs from the warning through the charge, the impact, the beam and the
 * aftermath. spawnStar builds it from a network payload and registers it with EffectManager. For
 * the local player it also hands a cinematic to CutsceneManager, and for other players it shows a
 * title overlay. onTick schedules sounds, particles and flashes by tick, while collectRenderables,
 * submitRender and drawHud derive shader uniforms, glow values and HUD text from the elapsed ticks
 * and the cinematic progress. activeSounds and currentLoopSound are shared sound state: stopSounds
 * stops the tracked instances together, and each new loop cross-fades the previous one out.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicView;
import cyou.rimuru.shootingstardemo.client.cinematic.ShootingStarCinematic;
import cyou.rimuru.shootingstardemo.client.render.ParticleSpriteRenderer;
import cyou.rimuru.shootingstardemo.client.render.RenderElement;
import cyou.rimuru.shootingstardemo.client.render.GlowState;
import cyou.rimuru.shootingstardemo.client.render.UniformSink;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.ShootingStarSpell;
import cyou.rimuru.shootingstardemo.star.StarType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class ShootingStarEffect extends StarEffect {

	/**
	 * Timeline ticks are counted from the effect's start, and onTick, the render paths and the HUD
	 * compare elapsed ticks against them.
	 */
	static final int SPAWN_DELAY_TICK = 5;

	static final int WARNING_TICK = 7;

	static final int CHARGE_START_TICK = 9;

	/**
	 * Sparkles and periodic flashes begin once the tick passes FLASH_TICK - 2, so from tick 313
	 * until the impact.
	 */
	static final int FLASH_TICK = 314;

	/**
	 * At impact, tracked sounds are reset, the trail window opens and the HUD countdown stops.
	 */
	static final int IMPACT_TICK = 352;

	static final int BEAM_TICK = 462;

	/**
	 * The trail window ends here, and the ember ring runs for the 800 ticks that follow.
	 */
	static final int AFTERMATH_TICK = 486;

	/**
	 * getDescentHeight stays at zero until this tick, and the countdown sound plays here when no
	 * cinematic is active.
	 */
	static final int RISE_START_TICK = 29;

	/**
	 * RGB without alpha, passed to dust() for the main particle colour.
	 */
	private static final int STAR_COLOR = 0xFF3348;

	/**
	 * Sampler names that the gun pass binds from FlightPlan.uniforms; the space pass binds every
	 * entry instead.
	 */
	private static final String[] BEAM_SPRITE_NAMES = {"MilkyTop"};

	static final int FINAL_BEAM_TICK = BEAM_TICK;

	/**
	 * Captured once from super.getCamera() and returned by the getCamera override, so every
	 * CutsceneManager query in this class passes the same object.
	 */
	private final CinematicView cinematicState;

	/**
	 * Derived from the payload scale through the star type descriptor, and reused for particle
	 * rings, range clamping and the HUD zone check.
	 */
	public final float strikeRadius;

	/**
	 * True only when a local player exists and its entity id equals payload.kind().
	 */
	public final boolean isLocalPlayer;

	/**
	 * Holds only the sounds played as tracked, and stopSounds stops and empties the whole list.
	 */
	private final List<SoundInstance> activeSounds = new ArrayList<>();

	/**
	 * The most recent loop, faded out when the next loop starts.
	 */
	private FadingSound currentLoopSound;

	/**
	 * Passed both as the fade-in argument of a new loop and as the fade-out step of the old one.
	 */
	private static final int LOOP_VOLUME_STEP = 3;

	/**
	 * Latches true the first time the cinematic is active and is never cleared, so onTick can tell
	 * when a cinematic has ended.
	 */
	private boolean wasActive;

	ShootingStarEffect(SpellFxPayload payload) {
		super(payload);
		this.cinematicState = super.getCamera();
		this.strikeRadius = StarType.THE_SHOOTING_STAR.descriptor().radiusFor(payload.scale());

		var mc = Minecraft.getInstance();
		this.isLocalPlayer = mc.player != null && mc.player.getId() == payload.kind();
	}

	public static void spawnStar(StarType type, SpellFxPayload payload) {
		var fx = new ShootingStarEffect(payload);

		// Preloads the star_ sounds stretched to this effect's rate before the effect is
		// registered and its first sounds play.
		SoundStretcher.preloadStretched("star_", fx.rate);
		EffectManager.register(fx);

		// A local player gets a cinematic only if CutsceneManager allows one; when it does not,
		// neither branch runs and no title overlay is shown either.
		if (fx.isLocalPlayer && CutsceneManager.isPlayable()) {

			var cinematic = ShootingStarCinematic.buildCinematic(fx.getCamera(), fx)
					.withRate(fx.rate);
			CutsceneManager.play(cinematic);

		} else if (!fx.isLocalPlayer) {

			TitleOverlay.show(type, false, fx.getTarget());
		}
	}

	@Override
	protected int getLifetime() {
		// 1386 ticks matches the end of the dissolve window and the upper cutoff in
		// addBeamRenderable.
		return 1386;
	}

	@Override
	public CinematicView getCamera() {
		return cinematicState;
	}

	@Override
	public double getDuration() {

		// Keeps the effect alive for at least strikeRadius + 400, so a radius of 50 gives at least
		// 450.
		return Math.max(super.getDuration(), strikeRadius + 400.0);
	}

	/**
	 * Returns the point closest to the player on the horizontal ray from the target, at most
	 * strikeRadius away and lifted by the player's height above the target. Example: target
	 * (0,64,0), radius 30, player (60,100,0) gives dist 60, offset (30,64,0), rise 36, result
	 * (30,100,0). A player inside the radius gets their own horizontal position back.
	 */
	Vec3 clampTargetToRange(Vec3 playerPos) {
		Vec3 toPlayer = new Vec3(playerPos.x - target.x, 0.0, playerPos.z - target.z);
		double dist = toPlayer.length();
		// Horizontally coincident points return the target itself, which avoids dividing by a
		// near-zero distance.
		if (dist < 0.001) {
			return target;
		}
		double scale = Math.min(dist, strikeRadius);
		Vec3 offset = target.add(toPlayer.scale(scale / dist));
		// height above the target is capped at 80 blocks
		double rise = Math.min(Math.max(playerPos.y - target.y, 0.0), 80.0);
		return offset.add(0, rise, 0);
	}

	boolean isCinematicActive() {
		// A blend above one half counts as active, and that choice decides whether sounds play
		// globally and tracked or positioned in the world.
		return CutsceneManager.blendFor(cinematicState) > 0.5f;
	}

	/**
	 * May return NaN when no cinematic progress exists, and callers check Float.isNaN before using
	 * it.
	 */
	float getCinematicProgress(float partialTick) {
		return CutsceneManager.progressFor(cinematicState, partialTick);
	}

	private SoundInstance playSound(SoundEvent sound, Vec3 pos, float volume, boolean trackForCleanup) {
		PitchShiftedSound instance;
		// Tracked sounds are non-attenuated, capped at volume 1 and added to activeSounds.
		// Untracked sounds play at pos with linear attenuation and the volume scaled by 16 without
		// a cap.
		if (trackForCleanup) {

			instance = new PitchShiftedSound(rate, sound.location(), SoundSource.PLAYERS,
					Math.min(1.0f, volume), 1.0f, SoundInstance.createUnseededRandom(),
					false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
			activeSounds.add(instance);

		} else {

			instance = new PitchShiftedSound(rate, sound.location(), SoundSource.PLAYERS,
					volume * 16.0f, 1.0f, SoundInstance.createUnseededRandom(),
					false, 0, SoundInstance.Attenuation.LINEAR, pos.x, pos.y, pos.z, false);
		}
		Minecraft.getInstance().getSoundManager().play(instance);
		return instance;
	}

	private void playSoundAt(SoundEvent sound, Vec3 pos, boolean trackForCleanup) {
		// Uses one flag for both global and tracked, so every call also becomes the current loop
		// and cross-fades whatever loop came before.
		playLoopingSound(sound, pos, trackForCleanup, trackForCleanup);
	}

	private void playLoopingSound(SoundEvent sound, Vec3 pos, boolean global, boolean tracked) {
		// cross-fade from the previous loop if it is still audible
		boolean fade = currentLoopSound != null && !currentLoopSound.isStopped()
				&& Minecraft.getInstance().getSoundManager().isActive(currentLoopSound);
		FadingSound next = global
				? new FadingSound(rate, sound.location(), 1.0f, fade ? LOOP_VOLUME_STEP : 0,
						SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true)
				: new FadingSound(rate, sound.location(), 1.0f, fade ? LOOP_VOLUME_STEP : 0,
						SoundInstance.Attenuation.LINEAR, pos.x, pos.y, pos.z, false);
		// The old loop is faded even when it is no longer audible, so at most one loop is current
		// at a time.
		if (currentLoopSound != null) {
			currentLoopSound.fadeOut(LOOP_VOLUME_STEP);
		}
		// Untracked loops are never in activeSounds, so stopSounds leaves them playing until the
		// next loop replaces them.
		if (tracked) {
			activeSounds.add(next);
		}
		Minecraft.getInstance().getSoundManager().play(next);
		currentLoopSound = next;
	}

	private void stopSounds() {
		// The current loop is forgotten only when it is tracked and about to be stopped, which
		// keeps an untracked loop available for the next cross-fade.
		if (currentLoopSound != null && activeSounds.contains(currentLoopSound)) {
			currentLoopSound = null;
		}
		for (SoundInstance sound : activeSounds) {
			Minecraft.getInstance().getSoundManager().stop(sound);
		}
		activeSounds.clear();
	}

	@Override
	protected void onStart() {
		// Clears any tracked sounds still left before the timeline begins.
		stopSounds();
	}

	private Vec3 surfaceAt(ClientLevel level, double x, double z) {
		int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				Mth.floor(x), Mth.floor(z));
		// A column whose top is at or below the world floor, such as an empty one, falls back to
		// the target height.
		double floor = top <= level.getMinY() ? target.y : top;
		return new Vec3(x, floor, z);
	}

	@Override
	protected void onTick(Minecraft mc, ClientLevel level, int tick) {
		boolean active = isCinematicActive();
		wasActive |= active;

		// If the cinematic was active and ended before impact, its tracked sounds are cut. From
		// the impact on, they are left to finish.
		if (wasActive && !active && !activeSounds.isEmpty() && tick < IMPACT_TICK) {
			stopSounds();
		}

		Vec3 playerPos = getEntityPosition(level);
		// The camera clamped into the strike range, used as the sound and flash position outside
		// the cinematic.
		Vec3 camPos = clampTargetToRange(EffectManager.getCameraPos());

		if (tick == 0) {

			if (isLocalPlayer) {
				// Only the caster resets the shared sprite renderers, at the first tick.
				FlightPlan.uniforms.values().forEach(ParticleSpriteRenderer::reset);
			}

			playSoundAt(ModSounds.STAR_RG_ARM, playerPos, active);
		}
		if (tick == WARNING_TICK) {
			playSoundAt(ModSounds.STAR_RG_PRESS, playerPos, active);
		}
		if (tick == CHARGE_START_TICK) {

			// During the cinematic the lock sound sits at the target; otherwise it plays at the
			// clamped camera position.
			playSoundAt(ModSounds.STAR_LOCK, active ? target : camPos, active);

			for (int i = 0; i < 40; i++) {
				// Every third particle, 14 of the 40, uses the pale colour.
				var altColor = (i % 3 == 0) ? 0xFFD0D6 : STAR_COLOR;
				spawnParticle(level, dust(altColor, 1.0f), target.add(0, 0.2, 0),
						gaussian(0.25), 0.1 + random.nextDouble() * 0.4, gaussian(0.25));
			}
		}

		if (tick == RISE_START_TICK && !active) {
			// Untracked and positional, so stopSounds never cuts it short.
			playSound(ModSounds.STAR_COUNTDOWN, camPos, 1.0f, false);
		}

		if (active) {
			// Cinematic-only cues always play global and tracked, so they stop if the cinematic
			// ends before impact.
			if (tick == 44) {
				playSoundAt(ModSounds.STAR_ASCENT, target, true);
			}
			if (tick == 238) {
				playSoundAt(ModSounds.STAR_GUN, target, true);
			}
			if (tick == 314) {
				playSoundAt(ModSounds.STAR_FIRE, target, true);
			}
		}

		if (tick >= CHARGE_START_TICK && tick < IMPACT_TICK) {

			// Three dust particles per charge tick, with the first one pale.
			for (int i = 0; i < 3; i++) {
				var altColor = (i == 0) ? 0xFFE0E4 : STAR_COLOR;
				spawnParticle(level, dust(altColor, 0.6f + random.nextFloat() * 0.5f),
						target.add(gaussian(0.2), 0.1, gaussian(0.2)),
						gaussian(0.08),
						0.05 + random.nextDouble() * 0.2,
						gaussian(0.08));
			}

			if (tick > FLASH_TICK - 2) {

				// buildT = (tick - 312) / 40 runs from 0.025 at tick 313 to 0.975 at tick 351, so
				// sparkleCount grows from 0 to int(30 × 0.950625) = 28.
				float buildT = (tick - IMPACT_TICK + 40) / 40f;
				int sparkleCount = (int) (30 * buildT * buildT);

				for (int p = 0; p < sparkleCount; p++) {
					double angle = random.nextDouble() * Math.PI * 2;
					// The square root spreads the points evenly over the disc's area instead of
					// crowding the centre.
					double radius = Math.sqrt(random.nextDouble()) * strikeRadius;
					Vec3 base = surfaceAt(level, target.x + Math.cos(angle) * radius,
							target.z + Math.sin(angle) * radius);
					spawnParticle(level, dust(STAR_COLOR, 1.2f), base.add(0, 0.5, 0),
							0.0, 0.3 + random.nextDouble() * 0.6, 0.0);
				}

				if (tick % 4 == 0) {
					// Every fourth tick a flash at the clamped camera, with intensity 0.05 +
					// 0.15·buildT².
					EffectManager.addFlash(camPos, 0.05f + 0.15f * buildT * buildT, 400.0);
				}
			}
		}

		if (tick == IMPACT_TICK) {

			// Stopped first so the charge sounds end exactly as the impact and beam sounds start.
			stopSounds();
			playSound(ModSounds.STAR_IMPACT, camPos, 1.0f, active);

			playSoundAt(ModSounds.STAR_BEAM, camPos, active);

			EffectManager.addFlash(camPos, 1.0f, 700.0);
		}

		if (tick >= IMPACT_TICK && tick < AFTERMATH_TICK) {
			spawnTrailParticles(level, tick);
		}

		if (tick == BEAM_TICK) {
			// Global while the cinematic is active but never tracked, so only the next loop's
			// cross-fade ends it.
			playLoopingSound(ModSounds.STAR_RG_COLLAPSE, camPos, active, false);
		}

		if (tick == 490) {
			playLoopingSound(ModSounds.STAR_RG_AFTER, camPos, active, false);
		}

		if (tick >= AFTERMATH_TICK && tick < AFTERMATH_TICK + 800) {

			// dimmer falls from 1 at tick 486 toward 0, so count goes from 25 down to a floor of 1
			// per tick.
			float dimmer = 1.0f - (tick - AFTERMATH_TICK) / 800f;
			int count = (int) (24 * dimmer) + 1;

			for (int p = 0; p < count; p++) {
				double angle = random.nextDouble() * Math.PI * 2;
				// Ring just outside the strike edge, with each particle shifted 2 blocks inward
				// and up to 20 blocks down.
				Vec3 base = surfaceAt(level, target.x + Math.cos(angle) * (strikeRadius + 1.5),
						target.z + Math.sin(angle) * (strikeRadius + 1.5));
				boolean ember = random.nextFloat() < 0.4f;
				spawnParticle(level, dust(
								ember ? (random.nextBoolean() ? 0xFF8A2A : 0xFFB04A) : 0x9A9294,
								ember ? 0.7f : 1.6f),
						base.add(-Math.cos(angle) * 2, -random.nextDouble() * 20,
								-Math.sin(angle) * 2),
						gaussian(0.03),
						ember ? (0.08 + random.nextDouble() * 0.2) : (0.15 + random.nextDouble() * 0.15),
						gaussian(0.03));
			}
		}
	}

	private void spawnTrailParticles(ClientLevel level, int tick) {

		double trailRadius = ShootingStarSpell.radiusAt(tick, strikeRadius);
		// The impact tick gets a burst of 500 points, and each later trail tick gets 50.
		int burstFactor = (tick - IMPACT_TICK) == 0 ? 500 : 50;

		for (int p = 0; p < burstFactor; p++) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Jitters the ring radius by ±3%, between 0.97 and 1.03 of trailRadius.
			double r = trailRadius * (0.97 + random.nextDouble() * 0.06);
			Vec3 base = surfaceAt(level, target.x + Math.cos(angle) * r,
					target.z + Math.sin(angle) * r);

			BlockState state = level.getBlockState(BlockPos.containing(
					base.x, base.y - 0.5, base.z));
			// Samples the block just below the surface and skips air; only even indices spawn
			// block particles, so at most half of the points do.
			if (!state.isAir() && p % 2 == 0) {
				spawnParticle(level, new BlockParticleOption(ParticleTypes.BLOCK, state),
						base.add(0, 0.3, 0),
						-Math.cos(angle) * 0.3, 0.6 + random.nextDouble() * 1.4,
						-Math.sin(angle) * 0.3);
			}
			spawnParticle(level, dust(random.nextFloat() < 0.3f ? 0xFFD6DC : STAR_COLOR,
							1.4f + random.nextFloat()),
					base.add(0, random.nextDouble() * 12, 0),
					Math.cos(angle) * 0.2, 0.4 + random.nextDouble() * 0.8,
					Math.sin(angle) * 0.2);
		}

		int tickOffset = tick - IMPACT_TICK;
		if (tickOffset == 0) {

			// One-off impact dust thrown outward from a band up to 12 blocks past the strike
			// radius.
			for (int p = 0; p < 400; p++) {
				double angle = random.nextDouble() * Math.PI * 2;
				double r = strikeRadius + random.nextDouble() * 12;
				Vec3 base = surfaceAt(level, target.x + Math.cos(angle) * r,
						target.z + Math.sin(angle) * r);
				spawnParticle(level, dust(0xB8A8A4, 2.4f), base.add(0, 1, 0),
						Math.cos(angle) * 1.6, 0.2 + random.nextDouble() * 0.3,
						Math.sin(angle) * 1.6);
			}
		}

		// A softer flash every fifth tick through the trail window.
		if (tick % 5 == 0) {

			EffectManager.addFlash(clampTargetToRange(EffectManager.getCameraPos()),
					0.18f, 500.0);
		}
	}

	@Override
	public void collectRenderables(RenderContext render, List<RenderElement> output) {
		float age = getElapsedTicks(render);
		float progress = getCinematicProgress(render.partialTick());
		float blendT = CutsceneManager.blendFor(cinematicState);
		boolean active = !Float.isNaN(progress) && blendT > 0.001f;
		// The ramp is scaled by the blend so the cinematic passes fade in with the camera
		// transition.
		float rampT = active ? FlightPlan.rampIn(progress) * blendT : 0.0f;
		boolean charged = active && FlightPlan.isCharged(progress);
		// While the ramp is below full and not charged, the world beam is still added, so it can
		// draw alongside the space pass.
		if (!charged && rampT < 0.999f) {
			addBeamRenderable(render, output, age);
		}
		if (charged) {
			float seed = seedUnit;
			output.add(new RenderElement("star_gun", sink -> {
				// The gun pass binds only the beam sprite samplers before the FlightPlan draw sets
				// its uniforms.
				for (String name : BEAM_SPRITE_NAMES) {
					sink.setSampler(name, FlightPlan.uniforms.get(name));
				}
				FlightPlan.drawGun(progress, seed, uniformSetter(sink));
			}));
			output.add(new RenderElement("star_rays", sink -> FlightPlan.drawRays(progress, uniformSetter(sink))));
		} else if (rampT > 0.001f) {
			float seed = seedUnit;
			output.add(new RenderElement("star_space", sink -> {
				FlightPlan.uniforms.forEach(sink::setSampler);
				FlightPlan.drawSpace(progress, rampT, seed, uniformSetter(sink));
			}));
		}
	}

	private static BiConsumer<String, float[]> uniformSetter(UniformSink sink) {
		// Chooses the uniform call by array length, and lengths 0 or above 4 go to setFloatArray.
		return (name, values) -> {
			switch (values.length) {
				case 1 -> sink.setFloat(name, values[0]);
				case 2 -> sink.setVec2(name, values[0], values[1]);
				case 3 -> sink.setVec3(name, values[0], values[1], values[2]);
				case 4 -> sink.setVec4(name, values[0], values[1], values[2], values[3]);
				default -> sink.setFloatArray(name, values);
			}
		};
	}

	private void addBeamRenderable(RenderContext render, List<RenderElement> output, float tickTime) {
		// No beam before tick 8 or after the lifetime.
		if (tickTime < 8.0f || tickTime > getLifetime()) {
			return;
		}
		ClientLevel level = render.minecraft().level;
		float E = 352.0f;
		// Each window call takes four ascending tick bounds around a phase of the timeline.
		float growStart = window(tickTime, 9.0f, 10.5f, 352.0f, 353.0f);
		// Smoothstep over the 44 ticks before impact (308 to 352), then 0 from impact on.
		float vMid = tickTime < E ? smoothstep((tickTime - (E - 44.0f)) / 44.0f) : 0.0f;
		float fadeWaist = window(tickTime, 15.0f, 39.0f, 351.0f, 353.0f);
		float spread = window(tickTime, E, E + 30.0f / 60.0f, 485.0f, 487.0f);
		// Seconds since impact, with -1 before impact.
		float tTear = tickTime >= E ? (tickTime - E) / 20.0f : -1.0f;
		float tip = Mth.clamp((tickTime - 462.0f) / 24.0f, 0.0f, 1.0f);
		// Zero before 474, then a smoothstep from 474 to 486 and an exponential decay afterwards;
		// at tick 906 the decay factor is exp(-1), about 0.37.
		float bloom = (tickTime < 474.0f) ? 0.0f
				: smoothstep((tickTime - 486.0f + 12.0f) / 12.0f)
					* (float) java.lang.Math.exp(-java.lang.Math.max(0.0f, tickTime - 486.0f) / 420.0f);
		float grow = window(tickTime, 9.0f, 21.0f, 332.0f, 352.0f);
		float descent = (float) getDescentHeight(tickTime);
		float dissolve = window(tickTime, 470.0f, 486.0f, 1346.0f, 1386.0f);
		float beamRadius = (float) ShootingStarSpell.radiusAt(tickTime, strikeRadius);
		Vec3 camRel = render.toCameraRelative(target);
		// World minimum Y relative to the camera, with -64 used when no level is loaded.
		float p0y = (float) ((level == null ? -64 : level.getMinY()) - render.cameraPos().y);
		float time = tickTime / 20.0f;
		float seed = seedUnit;
		float targetY = (float) camRel.y;
		output.add(new RenderElement("star_beam", sink -> {
			// The uniforms are packed into vec4 slots, so a change to this layout must match the
			// star_beam shader.
			sink.setVec3("Target", camRel);
			sink.setVec4("P0", beamRadius, time, seed, growStart);
			sink.setVec4("P1", growStart, fadeWaist, vMid, spread);
			sink.setVec4("P2", tTear, tip, bloom, strikeRadius);
			sink.setVec4("P3", grow, descent, p0y, targetY);
			sink.setVec4("P4", dissolve, 0.0f, 0.0f, 0.0f);
		}));
	}

	// fall distance: linear drift plus a cubic acceleration up to impact
	static double getDescentHeight(double tickTime) {
		// Example: at tick 352 the time is clamped to 323 ticks, so t = 16.15 s and wind = 1,
		// giving 0.6·16.15 + 3.4·16.15/3 ≈ 27.99; later ticks keep that value.
		double wait = RISE_START_TICK;
		if (tickTime < wait) {
			return 0.0;
		}
		double totalSeconds = 16.15;
		double t = Math.min(tickTime - wait, 323.0) / 20.0;
		double wind = t / totalSeconds;
		return 0.6 * t + 3.4 * totalSeconds * wind * wind * wind / 3.0;
	}

	static float smoothstep(float t) {
		// Clamps to [0,1] and applies 3c² − 2c³, so 0.5 maps to 0.5 and the ends have zero slope.
		float c = Mth.clamp(t, 0.0f, 1.0f);
		return c * c * (3.0f - 2.0f * c);
	}

	@Override
	public void drawHud(GuiGraphicsExtractor guiGraphics, RenderContext render) {
		float tickTime = getElapsedTicks(render);
		var mc = render.minecraft();
		// The HUD shows only during the charge, from tick 9 to 351, and only within strikeRadius +
		// 120 blocks horizontally.
		if (mc.player == null || tickTime < CHARGE_START_TICK || tickTime >= IMPACT_TICK) {
			return;
		}

		Vec3 playerPos = mc.player.position();
		double dist = Math.hypot(playerPos.x - target.x, playerPos.z - target.z);
		if (dist > strikeRadius + 120.0) {
			return;
		}

		Font font = mc.font;
		int cx = GuiScale.scaledWidth(guiGraphics) / 2;
		float descent = (float) getDescentHeight(tickTime);
		// The pulse follows the fractional part of the descent, reaching 1 at each whole block and
		// dropping to 0.55; alpha is int(255·pulse), from 140 to 255.
		float pulse = 0.55f + 0.45f * (1.0f - descent % 1.0f);
		int reticle = 0xFF3348 | ((int) (255 * pulse) << 24);

		String title = dist < strikeRadius
				? "INSIDE THE STRIKE ZONE" : "ORBITAL STRIKE INBOUND";
		// Remaining real seconds scaled by the rate; at tick 9 with rate 1 it reads 343 / 20 =
		// "T-17.15".
		String countdown = String.format(Locale.ROOT, "T-%05.2f",
				Math.max(0f, (IMPACT_TICK - tickTime) / 20.0f / rate));
		StarHudRenderer.drawBracketedText(guiGraphics, font, title, cx, 26, reticle, 1.5f);
		StarHudRenderer.drawCenteredText(guiGraphics, font, countdown, cx, 44, 0xFFFFFFFF, 1.25f);
	}

	public void renderOverlay(GuiGraphicsExtractor guiGraphics, RenderContext render) {
		float progress = getCinematicProgress(render.partialTick());
		// Drawn only while cinematic progress exists.
		if (Float.isNaN(progress)) {
			return;
		}
		StarHudRenderer.renderUplink(guiGraphics, render, this, progress, CutsceneManager.blendFor(cinematicState));
	}

	Vec3 getCenter() {
		return target;
	}

	@Override
	public void submitRender(RenderContext render, GlowState glow) {
		float age = getElapsedTicks(render);
		float progress = getCinematicProgress(render.partialTick());
		float blendT = CutsceneManager.blendFor(cinematicState);
		boolean active = !Float.isNaN(progress) && blendT > 0.001f;
		if (active) {
			applyFlashEffects(glow, progress, blendT);
		}
		// Once the cinematic ramp passes one half, or the charge phase starts, the world-space
		// glow below is skipped.
		boolean covered = active && (FlightPlan.rampIn(progress) > 0.5f || FlightPlan.isCharged(progress));
		if (covered) {
			return;
		}
		// Falls linearly with the camera's distance from its clamped point, from 1 at zero
		// distance to a 0.15 floor from 765 blocks on.
		float nearby = (float) Mth.clamp(1.0 - render.cameraPos()
				.distanceTo(clampTargetToRange(render.cameraPos())) / 900.0, 0.15, 1.0);
		// Pre-impact red tint and bloom over ticks 308 to 351.
		if (age > CHARGE_START_TICK + 299.0f && age < IMPACT_TICK) {
			float rise = smoothstep((age - (IMPACT_TICK - 44.0f)) / 44.0f);
			glow.tint(0x3A0006, rise * 0.4f * nearby);
			glow.bloom = Math.max(glow.bloom, rise * rise * 0.35f * nearby);
			glow.halo = Math.max(glow.halo, rise * rise * 0.30f * nearby);
		}
		// Seconds since impact, so this block covers ticks 352 through 505.
		float tile = (age - IMPACT_TICK) / 20.0f;
		if (tile >= 0.0f && age < 506.0f) {
			Vec3 origin = target.add(0.0, 40.0, 0.0);
			emitSequence(glow, tile, origin, nearby,
					0.05f, 7, 7, 8, 7, 8, 8);
			glow.bloom = Math.max(glow.bloom, window(tile, 0.0f, 0.05f, 3.5f, 6.0f) * 0.9f * nearby);
			glow.halo = Math.max(glow.halo, window(tile, 0.0f, 0.05f, 0.6f, 3.0f) * nearby);
			glow.shimmer = Math.max(glow.shimmer, window(tile, 0.0f, 0.03f, 0.35f, 1.4f) * 0.55f * nearby);
			float shock = window(age, 352.0f, 358.0f, 482.0f, 490.0f);
			glow.shockwave = Math.max(glow.shockwave, 1.4f * shock);
			glow.shockRadius = Math.max(glow.shockRadius, 1.0f + 1.2f * shock);
			glow.tint(0x4A0008, shock * 0.35f * nearby);
			glow.bloom = Math.max(glow.bloom, shock * 0.22f * nearby);
			glow.halo = Math.max(glow.halo, shock * 0.12f * nearby);
			float release = window(age, 483.0f, 486.0f, 488.0f, 502.0f);
			glow.flare(0xFF6070, release * 1.2f * nearby);
			glow.bloom = Math.max(glow.bloom, release * 0.5f * nearby);
		}
	}

	private void applyFlashEffects(GlowState glow, float progress, float blendT) {
		// Glow fields are combined with Math.max so overlapping cues never lower each other, while
		// tint and flare are called directly.
		float rampT = FlightPlan.rampIn(progress) * blendT;
		boolean charged = FlightPlan.isCharged(progress);
		glow.wash = Math.max(glow.wash, charged ? blendT : rampT);
		float settle = FlightPlan.decay(progress);
		if (rampT > 0.001f || charged) {
			glow.shockwave = Math.max(glow.shockwave, 0.5f * (1.0f - settle * 0.85f));
		}
		// Four short halo and flare pulses at these progress values.
		float[] cams = {126.0f, 170.0f, 204.0f, 214.0f};
		for (float cam : cams) {
			float photo = window(progress, cam - 1.0f, cam, cam + 1.0f, cam + 5.0f);
			glow.halo = Math.max(glow.halo, photo * 0.9f);
			glow.flare(0x9FE8FF, photo * 0.18f);
		}
		if (charged && progress < 314.0f) {
			float rise = FlightPlan.swellRise(progress);
			float fall = FlightPlan.swellFall(progress);
			glow.halo = Math.max(glow.halo, rise * rise * 0.35f + fall * 0.5f);
			glow.bloom = Math.max(glow.bloom, rise * rise * 0.12f * (1.0f - fall));
			glow.tint(0x000000, fall * 0.6f);
		}
		if (progress >= 314.0f && progress < 320.0f) {
			float discharge = progress - 314.0f;
			// Full 3.2 flare for the first unit, then decays at rate 1.6; at discharge 2 the value
			// is 3.2·e^-1.6, about 0.65.
			glow.flare(0xFFFFFF, discharge < 1.0f ? 3.2f : 3.2f * (float) java.lang.Math.exp(-(discharge - 1.0f) * 1.6f));
			glow.bloom = Math.max(glow.bloom, (float) java.lang.Math.exp(-discharge * 0.5f) * 1.0f);
			glow.halo = Math.max(glow.halo, (float) java.lang.Math.exp(-discharge * 0.4f) * 1.2f);
			glow.shimmer = Math.max(glow.shimmer, (float) java.lang.Math.exp(-discharge * 0.6f) * 0.7f);
		}
		if (progress >= 318.0f && progress < 342.0f) {
			glow.shimmer = Math.max(glow.shimmer, 0.5f * (1.0f - settle));
			glow.bloom = Math.max(glow.bloom, 0.06f);
			glow.halo = Math.max(glow.halo, 0.3f * (1.0f - settle));
		}
		float[] ticks = {331.0f, 342.0f};
		for (float flick : ticks) {
			float pulse = window(progress, flick - 0.5f, flick, flick + 1.0f, flick + 3.0f);
			glow.bloom = Math.max(glow.bloom, pulse * 0.7f);
			glow.halo = Math.max(glow.halo, pulse * 1.1f);
		}
		if (progress >= 341.5f && progress < 352.0f) {
			// The smoothstep stays 0 until 342, so the tint holds at 0.2 and then rises to 0.55 by
			// 352.
			float burnOut = smoothstep((progress - 342.0f) / 10.0f);
			glow.tint(0x2A0004, 0.2f + 0.35f * burnOut);
		}
	}

	@Override
	EffectHit getSpan(float partialTick) {
		float tick = interpolatedTick(partialTick);
		// keyframes of {tick, lift}, eased between neighbours
		float[][] keys = {
				{0f, -0.35f}, {4f, -1.4f}, {9f, -1.4f}, {16f, -2.55f}, {60f, -2.55f}, {80f, -1.25f}, {496f, -1.25f}, {516f, -0.35f}
		};
		// Ticks outside every key span keep the last key's lift of -0.35.
		float lift = keys[keys.length - 1][1];
		for (int i = 0; i < keys.length - 1; i++) {
			if (tick >= keys[i][0] && tick < keys[i + 1][0]) {
				// Example: tick 70 lies between 60 and 80, so t = 0.5 and smoothstep gives 0.5,
				// and the lift is -2.55 + 0.5·1.3 = -1.9.
				lift = Mth.lerp(smoothstep((tick - keys[i][0]) / (keys[i + 1][0] - keys[i][0])),
						keys[i][1], keys[i + 1][1]);
				break;
			}
		}
		// Fades in over ticks 0 to 3 and out over 512 to 520.
		float vis = window(tick, 0f, 3f, 512f, 520f);
		return EffectHit.of(lift, -0.12f, 0f).withScale(vis);
	}

	@Override
	boolean contains(Vec3 playerPos) {
		// True only strictly between the impact and beam ticks, and only while the player is
		// within 1600 blocks of their clamped point, which is 0 for a player inside the radius and
		// up to 80 blocks above the target.
		return elapsedTicks > IMPACT_TICK && elapsedTicks < BEAM_TICK
				&& playerPos.distanceTo(clampTargetToRange(playerPos)) < 1600.0;
	}
}
