package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import cyou.rimuru.shootingstardemo.client.cinematic.CameraAnchor;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.client.cinematic.SevenStarsCinematic;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.PostParams;
import cyou.rimuru.shootingstardemo.client.render.TextureLoader;
import cyou.rimuru.shootingstardemo.client.render.UniformSink;
import cyou.rimuru.shootingstardemo.net.Packet;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarWeapon;
import cyou.rimuru.shootingstardemo.star.StarCurve;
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

/** Client effect for the seven-stars strike: the seven star impacts, the links between
 * them, the final burn and the matching sounds, post effects and HUD. Used both for the
 * caster's cinematic and for other players watching the cast. */
public final class ConstellationCinematic extends ShootingStarEffect {

  static final int STAR_COUNT = 7;
  static final int FIRST_FLASH_TICK = 9;
  /** end of the incoming-strike countdown shown on the HUD. */
  static final int LINK_START_TICK = 290;
  static final int BURN_START_TICK = 440;
  static final int FLARE_TICK = 29;
  /**
   * This is tick 470.
   */
  static final int FADE_OUT_TICK = FIRST_FLASH_TICK + 461;
  static final int SPARK_INTERVAL = 16;
  static final int SPARK_COUNT = 6;

  private static final int LILAC_COLOR = 0xb8a8ff;
  private static final int PALE_LILAC_COLOR = 0xe4dcff;
  /** duration of one glyph frame, in seconds. */
  private static final float FRAME_STEP = 1f / 12f;
  private static final int[] WAVE_GLYPHS = {23, 21, 26, 24, 22, 25};
  private static final int[] SIGNAL_GLYPHS = {
      23, 21, 26, 24, 25, 22, 23, 1, 21, 26, 24, 6, 25, 22, 21, 26};

  private final class_243[] starPositions = new class_243[STAR_COUNT];
  private final boolean[] starTriggered = new boolean[STAR_COUNT];
  private final List<class_1113> sounds = new ArrayList<>();
  /**
   * Captured once after construction; getCamera returns this same anchor for the effect's whole
   * life.
   */
  private final CameraAnchor cinematic = super.getCamera();
  private final double scale;
  public final boolean viewer;
  private final double separation;
  private boolean sawCinematic;

  ConstellationCinematic(Packet packet) {
    super(packet);
    scale = ShootingStarWeapon.SEVEN_STARS.getConfig().multiplierFor(packet.getPitch());
    class_310 client = class_310.method_1551();
    // True only when the local player's id equals the packet's spell id.
    viewer = client.field_1724 != null && client.field_1724.method_5628() == packet.getSpellId();

    separation = StarCurve.separationBetween(
        origin.field_1352, origin.field_1350,
        target.field_1352, target.field_1350);
    // lay the stars out around the target from the separation and scale
    for (int i = 0; i < STAR_COUNT; i++) {
      double[] offset = StarCurve.starOffset(i, separation, scale);
      starPositions[i] = new class_243(
          target.field_1352 + offset[0],
          target.field_1351,
          target.field_1350 + offset[1]);
    }
  }

  /** launches the VFX and, for the caster, the camera cinematic for a star cast.
   *
   * @param weapon the star weapon spell. */
  public static void launch(ShootingStarWeapon weapon, Packet packet) {
    ConstellationCinematic effect = new ConstellationCinematic(packet);
    SoundStretcher.registerStretched("stars_", effect.speed);
    StarEffects.addEffect(effect);
    // A matching player with cinematics disabled gets neither the cutscene nor the floating text.
    if (effect.viewer && CutsceneManager.isCinematicEnabled()) {
      CutsceneManager.enqueue(SevenStarsCinematic.createSevenStarsCinematic(effect.getCamera(), effect).withSpeed(effect.speed));
    } else if (!effect.viewer) {
      FloatingTextHud.show(weapon, false, effect.getTarget());
    }
  }

  @Override
  protected int getDuration() {
    return 1340;
  }

  @Override
  public CameraAnchor getCamera() {
    return cinematic;
  }

  @Override
  public double getMaxDistance() {
    // The range never drops below 600, even when scale is under 1.
    return 600.0 * Math.max(scale, 1.0);
  }

  public double getScale() {
    return scale;
  }

  /** whether this effect's cutscene is active and past its midpoint. */
  boolean isHalfway() {
    // A cutscene that is active but not yet past half progress counts as inactive here.
    return CutsceneManager.getProgressFor(cinematic) > 0.5f;
  }

  /** camera-synced elapsed time, NaN while the cutscene is inactive
   *
   * @param tickDelta the current tick delta value
   * @return the processed value */
  float getProgress(float tickDelta) {
    return CutsceneManager.getElapsedFor(cinematic, tickDelta);
  }

  public class_243 getCenter() {
    return target;
  }

  public double getSeparation() {
    return separation;
  }

  public class_243 getStarPosition(int index) {
    return starPositions[index];
  }

  /** absolute-world position of the star nearest `world`. */
  class_243 nearestStar(class_243 world) {
    class_243 best = starPositions[0];
    for (class_243 star : starPositions) {
      // Squared distances give the same order as true distances. On a tie, the earlier star wins.
      if (star.method_1025(world) < best.method_1025(world)) {
        best = star;
      }
    }
    return best;
  }

  /** plays a star sound; cutscene sounds play non-positionally and are tracked so they
   * can be stopped, other sounds play at {@code pos}.
   *
   * @param sound     the sound event.
   * @param pos       the position for positional playback.
   * @param gain      the volume.
   * @param pitch     the pitch.
   * @param onMusic   whether to play it as a tracked, non-positional cutscene sound. */
  private class_1113 playSound(class_3414 sound, class_243 pos,
      float gain, float pitch, boolean onMusic) {
    // Cutscene sounds have their gain capped at 1 and play without position or attenuation.
    // Positional sounds get 16 times the gain, so gain 0.8 becomes 12.8.
    PitchedSoundInstance sfx = onMusic
        ? new PitchedSoundInstance(speed, sound.method_14833(), class_3419.field_15248,
            Math.min(1.0f, gain), pitch,
            class_1113.method_43221(), false, 0,
            class_1113.class_1114.field_5478, 0, 0, 0, true)
        : new PitchedSoundInstance(speed, sound.method_14833(), class_3419.field_15248, gain * 16.0f, pitch,
            class_1113.method_43221(), false, 0, class_1113.class_1114.field_5476,
            pos.field_1352, pos.field_1351, pos.field_1350, false);
    // Only non-positional cutscene sounds are tracked, so stopSounds never cuts positional ones.
    if (onMusic) {
      sounds.add(sfx);
    }
    class_310.method_1551().method_1483().method_4873(sfx);
    return sfx;
  }

  private void stopSounds() {
    for (class_1113 sound : sounds) {
      class_310.method_1551().method_1483().method_4870(sound);
    }
    sounds.clear();
  }

  @Override
  protected void onStart() {
    // Drops tracked sounds left over from an earlier start.
    stopSounds();
  }

  /** snaps a position to the local terrain surface, keeping the target height where
   * no surface above the world bottom is found.
   *
   * @param world    the world being worked on.
   * @param x        the x value.
   * @param z        the z value. */
  private class_243 groundAt(class_638 world, double x, double z) {
    int surface = world.method_8624(class_2902.class_2903.field_13203,
        class_3532.method_15357(x), class_3532.method_15357(z));
    // If the surface is not above the world bottom, the target's height is used instead.
    return new class_243(x, surface > world.method_31607() ? surface : target.field_1351, z);
  }

  @Override
  protected void tick(class_310 client, class_638 world, int ticks) {
    boolean cinematicActive = isHalfway();
    sawCinematic |= cinematicActive;
    // the cutscene ended early: stop the cutscene sounds it left playing
    if (sawCinematic && !cinematicActive && !sounds.isEmpty() && ticks < BURN_START_TICK - 168) {
      stopSounds();
    }
    // keep each star pinned to the current terrain until its impact
    for (int i = 0; i < STAR_COUNT; i++) {
      // A star follows the terrain surface every tick up to its crater tick, so its impact lands
      // on the ground as it is at that moment. A height no more than one block above the world
      // bottom is never taken.
      if (!starTriggered[i]
          && ticks <= SevenStarsSpell.getCraterStartTick(i)) {
        class_243 ground = groundAt(world,
            starPositions[i].field_1352, starPositions[i].field_1350);
        if (ground.field_1351 > world.method_31607() + 1) {
          starPositions[i] = ground;
        }
      }
      // The flag freezes the star's position after impact, even if the crater tick is checked
      // again.
      if (ticks == SevenStarsSpell.getCraterStartTick(i)) {
        starTriggered[i] = true;
      }
    }
    class_243 anchor = getAnchorPosition(world);
    class_243 nearStar = nearestStar(StarEffects.getCameraPos());
    // True when the camera is within 1400·scale blocks of the nearest star. This makes the finale
    // sound play non-positionally.
    boolean outside = StarEffects.getCameraPos().method_1022(nearStar) < 1400.0 * scale;

    if (ticks == 0) {
      if (viewer) {
        // Textures are loaded only for the matching player, on the first tick.
        Trajectory.textures.values().forEach(TextureLoader::load);
      }
      playSound(ModSounds.STAR_ARM, anchor, 0.8f, 1.0f, cinematicActive);
    }
    if (ticks == 7) {
      playSound(ModSounds.STAR_PRESS, anchor, 0.9f, 1.0f, cinematicActive);
    }
    if (ticks == FIRST_FLASH_TICK) {
      playSound(ModSounds.STARS_MARK, cinematicActive ? target : nearStar, 1.0f, 1.0f, cinematicActive);
      for (class_243 center : starPositions) {
        for (int i = 0; i < 20; i++) {
          spawnParticle(world, makeTint(i % 3 == 0 ? PALE_LILAC_COLOR : LILAC_COLOR, 1.0f),
              center.method_1031(randomScaled(1.0), 0.3, randomScaled(1.0)),
              0.0, 0.1 + random.method_43058() * 0.4, 0.0);
        }
      }
    }
    if (ticks == 24) {
      playSound(ModSounds.STARS_LOCK, cinematicActive ? target : nearStar, 1.0f, 1.0f, cinematicActive);
    }
    if (ticks == FLARE_TICK && !cinematicActive) {
      playSound(ModSounds.STARS_COUNTDOWN, nearStar, 1.0f, 1.0f, false);
    }
    // cutscene-only sounds
    if (cinematicActive) {
      if (ticks == 56) {
        playSound(ModSounds.STARS_ASCENT, target, 1.0f, 1.0f, cinematicActive);
      }
      if (ticks == 130) {
        playSound(ModSounds.STARS_ARRAY, target, 1.0f, 1.0f, cinematicActive);
      }
      if (ticks == 208) {
        playSound(ModSounds.STARS_FIRE, target, 1.0f, 1.0f, cinematicActive);
      }
      if (ticks == 236) {
        playSound(ModSounds.STARS_RETURN, target, 1.0f, 1.0f, cinematicActive);
      }
    }
    for (int i = 0; i < STAR_COUNT; i++) {
      int startTick = SevenStarsSpell.getCraterStartTick(i);
      // Pitch goes from 1.15 for star 0 down to 0.85 for star 6.
      float startPitch = 1.15f - i * 0.05f;
      if (ticks == startTick - 18) {
        playSound(ModSounds.STARS_FALL, cinematicActive ? target : starPositions[i],
            cinematicActive ? 0.6f : 0.6f * (float) Math.max(scale, 1.0), startPitch, cinematicActive);
      }
      if (ticks == startTick) {
        playSound(ModSounds.STARS_LAND, cinematicActive ? target : starPositions[i],
            cinematicActive ? 1.0f : (float) Math.max(scale, 1.0), startPitch, cinematicActive);
        StarEffects.addPulse(starPositions[i], 1.1f, 900.0 * scale);
        sparkStar(world, i);
      }
      // The dust ring runs for ages 1 to 39.
      if (ticks > startTick && ticks < startTick + 40) {
        emitTrail(world, i, ticks - startTick);
      }
    }
    if (ticks == BURN_START_TICK - 42) {
      playSound(ModSounds.STARS_LINK, cinematicActive ? target : nearStar, 1.0f, 1.0f, cinematicActive);
    }
    if (ticks >= BURN_START_TICK - 42 && ticks < BURN_START_TICK) {
      emitLinks(world, ticks);
    }
    if (ticks == BURN_START_TICK - 6) {
      playSound(ModSounds.STARS_FINALE, cinematicActive ? target : nearStar, 1.0f, 1.0f,
          cinematicActive || outside);
    }
    if (ticks == BURN_START_TICK) {
      StarEffects.addPulse(target, 1.8f, 1600.0 * scale);
      // This spawns 7 × 120 = 840 particles in one tick.
      for (int i = 0; i < STAR_COUNT; i++) {
      for (int i2 = 0; i2 < 120; i2++) {
        double u = random.method_43058() * Math.PI * 2.0;
        double swirl = 1.0 + random.method_43058() * 5.0;
        spawnParticle(world, makeTint(i2 % 2 == 0 ? PALE_LILAC_COLOR : LILAC_COLOR,
            2.0f + random.method_43057() * 2.0f),
            starPositions[i].method_1031(randomScaled(2.0 * scale),
                random.method_43058() * 10.0 * scale,
                randomScaled(2.0 * scale)),
            Math.cos(u) * 1.4, swirl, Math.sin(u) * 1.4);
      }
      }
    }
    if (ticks == FADE_OUT_TICK) {
      playSound(ModSounds.STARS_HUM, cinematicActive ? target : nearStar, 0.9f, 1.0f, cinematicActive);
    }
    // rising sparks from every star after the burn
    if (ticks > BURN_START_TICK && ticks < 1240 && ticks % 3 == 0) {
      for (int i = 0; i < STAR_COUNT; i++) {
        class_243 burst = starPositions[i].method_1031(0, -StarCurve.starHeight(i, scale) + 4.0 * scale, 0);
        spawnParticle(world, makeTint(random.method_43056() ? LILAC_COLOR : PALE_LILAC_COLOR, 0.7f),
            burst.method_1031(randomScaled(3.0 * scale),
                random.method_43058() * 12.0 * scale,
                randomScaled(3.0 * scale)),
            randomScaled(0.03), 0.06 + random.method_43058() * 0.1, randomScaled(0.03));
      }
    }
  }

  /** a spark burst at a star's impact.
   *
   * @param world the world being worked on.
   * @param i     the star index. */
  private void sparkStar(class_638 world, int i) {
    class_243 center = starPositions[i];
    double peakY = StarCurve.starRadius(i, scale);
    // every third particle is a fragment of the ground block below, when there is one
    for (int i2 = 0; i2 < 360; i2++) {
      double angle = random.method_43058() * Math.PI * 2.0;
      double lift = 0.8 + random.method_43058() * 3.5;
      double speed = 0.4 + random.method_43058() * 2.2;
      class_243 spawn = center.method_1031(
          Math.cos(angle) * peakY * 0.4 * random.method_43058(),
          1.0 + random.method_43058() * 4.0,
          Math.sin(angle) * peakY * 0.4 * random.method_43058());
      class_2680 ground = world.method_8320(class_2338.method_49637(
          spawn.field_1352 + Math.cos(angle) * peakY, center.field_1351 - 1.0,
          spawn.field_1350 + Math.sin(angle) * peakY));
      // Every third particle becomes a block fragment when the sampled block is not air; otherwise
      // it falls through to a tinted spark.
      if (i2 % 3 == 0 && !ground.method_26215()) {
        spawnParticle(world, new class_2388(class_2398.field_11217, ground),
            spawn, Math.cos(angle) * speed, lift, Math.sin(angle) * speed);
      } else {
        spawnParticle(world, makeTint(
            switch (i2 % 4) {
              case 0 -> 0xffffff;
              case 1 -> PALE_LILAC_COLOR;
              case 2 -> LILAC_COLOR;
              default -> 0x6a5a8a;
            },
            1.6f + random.method_43057() * 2.4f),
            spawn, Math.cos(angle) * speed * 0.7, lift * 0.8, Math.sin(angle) * speed * 0.7);
      }
    }
  }

  /** a dust ring spreading outward over the ground from a star's impact.
   *
   * @param world the world being worked on.
   * @param i     the star index.
   * @param age   ticks since the impact. */
  private void emitTrail(class_638 world, int i, int age) {
    float fade = 1.0f - age / 40.0f;
    class_243 center = starPositions[i];
    double peakY = StarCurve.starRadius(i, scale);
    // The count shrinks with age. Age 1 gives 23 particles, age 20 gives 12, and age 39 gives 0.
    for (int i2 = 0; i2 < (int) (24.0f * fade); i2++) {
      double angle = random.method_43058() * Math.PI * 2.0;
      // The ring's radius grows by 3·scale each tick.
      double descent = peakY * (0.9 + random.method_43058() * 0.4) + age * 3.0 * scale;
      class_243 embers = groundAt(world,
          center.field_1352 + Math.cos(angle) * descent,
          center.field_1350 + Math.sin(angle) * descent);
      spawnParticle(world, makeTint(random.method_43056() ? 0xa898c8 : 0x5a5070, 2.4f),
          embers.method_1031(0, 0.5, 0), Math.cos(angle) * 0.6,
          0.1 + random.method_43058() * 0.25, Math.sin(angle) * 0.6);
    }
  }

  /** sparks travelling along the constellation links, one link after another.
   *
   * @param world the world being worked on.
   * @param ticks the current effect tick. */
  private void emitLinks(class_638 world, int ticks) {
    float age = (ticks - (BURN_START_TICK - 42)) / 20.0f;
    // Link i runs from 0.25·i to 0.25·i + 0.5 seconds after tick 398. The window closes at tick
    // 439, when age is 2.05, so only links with index 8 or lower ever start.
    for (int i = 0; i < StarCurve.links.length; i++) {
      float link = age - i * 0.25f;
      if (link < 0.0f || link > 0.5f) {
        continue;
      }
      class_243 start = starPositions[StarCurve.links[i][0]].method_35590(
          starPositions[StarCurve.links[i][1]], Math.min(link / 0.4f, 1.0f));
      class_243 at = groundAt(world, start.field_1352, start.field_1350);
      for (int i2 = 0; i2 < 24; i2++) {
        spawnParticle(world, makeTint(i2 % 2 == 0 ? 0xffffff : PALE_LILAC_COLOR,
            1.0f + random.method_43057()),
            at.method_1031(randomScaled(2.0 * scale), 0.5, randomScaled(2.0 * scale)),
            randomScaled(0.4), 0.3 + random.method_43058() * 1.2, randomScaled(0.4));
      }
    }
  }

  @Override
  public void addLayers(ClientAccess access, List<EffectPass> layers) {
    float time = getTime(access);
    float cineElapsed = getProgress(access.getTickDelta());
    float progress = CutsceneManager.getProgressFor(cinematic);
    boolean cineActive = !Float.isNaN(cineElapsed) && progress > 0.001f;
    float dim = cineActive ? ConstellationGlow.envelope(cineElapsed) * progress : 0.0f;
    // The world pass is skipped only once the space pass is almost fully opaque. For dim between
    // 0.001 and 0.999, both passes are drawn.
    if (dim < 0.999f) {
      addWorldLayer(access, layers, time);
    }
    if (dim > 0.001f) {
      // These are copied into locals so the pass lambda keeps this frame's values.
      float seed = seedFraction;
      double sep = separation;
      layers.add(new EffectPass("stars_space", uniforms -> {
        Trajectory.textures.forEach(uniforms::set);
        ConstellationGlow.render(cineElapsed, dim, seed, sep, uniformWriter(uniforms));
      }));
    }
  }

  private static BiConsumer<String, float[]> uniformWriter(UniformSink uniforms) {
    return (name, values) -> {
      // Lengths 1 to 4 map to the scalar or vector setters. Any other length, including 0, goes to
      // the array setter.
      switch (values.length) {
        case 1 -> uniforms.setFloat(name, values[0]);
        case 2 -> uniforms.set(name, values[0], values[1]);
        case 3 -> uniforms.set(name, values[0], values[1], values[2]);
        case 4 -> uniforms.set(name, values[0], values[1], values[2], values[3]);
        default -> uniforms.set(name, values);
      }
    };
  }

  /** rises from 0 to 1 over the 16 ticks before a star's impact, then drops to 0. */
  static float starFade(float time, int index) {
    // With a crater at tick 100, this gives 0 at tick 84, 0.5 at tick 92 and 0.9375 at tick 99,
    // then 0 from tick 100 on.
    int start = SevenStarsSpell.getCraterStartTick(index);
    return time >= start ? 0.0f
        : class_3532.method_15363((time - (start - 16)) / 16.0f, 0.0f, 1.0f);
  }

  /** per-star glow that eases in over four ticks, each star starting four ticks after
   * the previous one.
   *
   * @param time  the effect time.
   * @param index the zero-based index identifying the relevant entry. */
  static float starGlow(float time, int index) {
    // Star 0 starts easing in at tick 24 and is full at tick 28. Star 6 starts at tick 48.
    return smoothstep((time - (FIRST_FLASH_TICK + 15 + index * 4)) / 4.0f);
  }

  /** adds the world-space shader pass: per-star position/timer and radius/height/fade/glow
   * records, flare/link/burn timers, the target position and scalars.
   *
   * @param layers the list of effect passes to add to.
   * @param time   the effect time.
   * @param access the active client-side callback interface. */
  private void addWorldLayer(ClientAccess access, List<EffectPass> layers, float time) {
    // The world pass is drawn only from tick 8 up to getDuration's 1340.
    if (time < FIRST_FLASH_TICK - 1 || time > 1340) {
      return;
    }
    // There are 64 slots but only 56 are filled. The first 7 vec4 hold each star's view-space
    // position and the seconds since its impact (-1 before impact). The next 7 hold radius,
    // height, fade and glow. The rest stay zero.
    float[] stars = new float[64];
    for (int i = 0; i < STAR_COUNT; i++) {
      class_243 start = access.toView(starPositions[i]);
      int startTick = SevenStarsSpell.getCraterStartTick(i);
      stars[i * 4] = (float) start.field_1352;
      stars[i * 4 + 1] = (float) start.field_1351;
      stars[i * 4 + 2] = (float) start.field_1350;
      stars[i * 4 + 3] = time >= startTick ? (time - startTick) / 20.0f : -1.0f;
      stars[(STAR_COUNT + i) * 4] = (float) StarCurve.starRadius(i, scale);
      stars[(STAR_COUNT + i) * 4 + 1] = (float) StarCurve.starHeight(i, scale);
      stars[(STAR_COUNT + i) * 4 + 2] = starFade(time, i);
      // The star glow is switched off after tick 1040.
      stars[(STAR_COUNT + i) * 4 + 3] = starGlow(time, i)
          * (time > 1040 ? 0 : 1);
    }
    // flare & link waves (phase -1 = not started), burn, descent weight, fade-out
    float flare = pulse(time, 9.0f, 10.5f, 260.0f, 290.0f);
    float burst = pulse(time, 18.0f, 38.0f, 740.0f, 940.0f);
    float link = time >= BURN_START_TICK - 42 ? (time - (BURN_START_TICK - 42)) / 20.0f : -1.0f;
    float burn = time >= BURN_START_TICK ? (time - BURN_START_TICK) / 20.0f : -1.0f;
    float descent = smoothstep((time - FIRST_FLASH_TICK) / 14.0f);
    float fade = time < BURN_START_TICK ? 0 : pulse(time, 460.0f, 500.0f, 740.0f, 940.0f);
    class_243 targetView = access.toView(target);
    float timeSeconds = time / 20.0f;
    float seed = seedFraction;
    layers.add(new EffectPass("stars_world", uniforms -> {
      uniforms.set("Pts", stars);
      uniforms.set("Target", targetView);
      uniforms.set("P0", timeSeconds, seed, flare, burst);
      uniforms.set("P1", link, burn, (float) StarCurve.peakHeight(scale), 0.0f);
      uniforms.set("P2", descent, (float) smoothRamp(time), (float) targetView.field_1351, (float) scale);
      uniforms.set("P3", 0.0f, 0.0f, fade, 0.0f);
    }));
  }

  /** a ramp that starts at the flare tick, linear plus a cubic term, and stops growing
   * at tick 290.
   *
   * @param time the effect time. */
  static double smoothRamp(double time) {
    // The growth stops at 29 + 261 = 290 ticks, which is LINK_START_TICK. At the cap, fall is
    // 13.05 s, which equals tAscent. The value is then 7.83 linear plus 14.79 cubic, giving 22.62.
    // At tick 129, fall is 5 s and the value is about 3.0 + 0.83 = 3.83.
    if (time < FLARE_TICK) {
      return 0.0;
    }
    double tAscent = 13.05;
    double fall = Math.min(time - FLARE_TICK, 261.0) / 20.0;
    return 0.60 * fall + (3.40 * tAscent * (fall / tAscent) * (fall / tAscent) * (fall / tAscent)) / 3.0;
  }

  static float smoothstep(float edge) {
    float value = class_3532.method_15363(edge, 0.0f, 1.0f);
    return value * value * (3.0f - 2.0f * value);
  }

  @Override
  public void applyEffects(ClientAccess access, PostParams post) {
    float time = getTime(access);
    float worldTime = getProgress(access.getTickDelta());
    float space = CutsceneManager.getProgressFor(cinematic);
    boolean windowed = !Float.isNaN(worldTime) && space > 0.001f;
    if (windowed) {
      applyFlashes(post, worldTime, space);
    }
    // Once the space view's envelope passes 0.5, the world-space post effects below are skipped.
    // The cutscene flashes above still apply.
    if (windowed && ConstellationGlow.envelope(worldTime) > 0.5f) {
      return;
    }
    class_243 camera = access.getCameraPos();

    post.addGlowTint(0x0a0620, pulse(time, 24.0f, 44.0f, 640.0f, 840.0f) * 0.3f);

    // per star: a build-up before the impact, then a white flash, a glyph sequence and
    // a fading tint; the strength falls off with the camera's distance outside the cutscene
    for (int i = 0; i < STAR_COUNT; i++) {
      // Outside the cutscene, strength is 1 − distance / (1200·scale), clamped to [0.2, 1]. At
      // scale 1, a camera 600 blocks away gets 0.5, and anything past 960 blocks gets 0.2.
      float strength = windowed
          ? 1.0f
          : (float) class_3532.method_15350(1.0 - camera.method_1022(starPositions[i]) / (1200.0 * scale), 0.2, 1.0);
      float flash = starFade(time, i);
      if (flash > 0.0f) {
        post.bloom = Math.max(post.bloom, flash * flash * 0.5f * strength);
        post.haze = Math.max(post.haze, flash * flash * flash * 0.35f * strength);
      }
      float t = (time - SevenStarsSpell.getCraterStartTick(i)) / 20.0f;
      // Each star's post effects last 2.5 s after its impact.
      if (!(t >= 0.0f && t < 2.5f)) {
        continue;
      }
      // The white flash covers the first 0.05 s, about one tick. The 6 glyph frames then take 0.5
      // s.
      if (t < 0.05f) {
        post.addTint(0xffffff, 4.5f * strength);
      } else if (t - 0.05f < WAVE_GLYPHS.length * FRAME_STEP) {
        int[] wave = new int[WAVE_GLYPHS.length];
        for (int j = 0; j < wave.length; j++) {
          // The glyph order is rotated by star index, so neighbouring stars start on different
          // glyphs.
          wave[j] = WAVE_GLYPHS[(j + i) % WAVE_GLYPHS.length];
        }
        drawSequence(post, t - 0.05f, starPositions[i].method_1031(0, 8, 0),
            strength, FRAME_STEP, wave);
        int glyphIndex = (int) ((t - 0.05f) / FRAME_STEP);
        // An existing positive sparkle is capped at 12; otherwise sparkle is set to 12.
        post.sparkle = post.sparkle > 0.0f ? Math.min(post.sparkle, 12.0f) : 12.0f;
        post.haze = Math.max(post.haze, (glyphIndex % 2 == 0 ? 0.9f : 0.25f) * strength);
      }
      post.addTint(0xd8c8ff, (float) Math.exp(-t * 5.0) * 1.0f * strength);
      post.glow = Math.max(post.glow, pulse(t, 0.0f, 0.02f, 0.5f, 2.0f) * 1.1f * strength);
      post.bloom = Math.max(post.bloom, pulse(t, 0.0f, 0.02f, 0.4f, 1.5f) * 1.1f * strength);
      post.veil = Math.max(post.veil, (1.1f * pulse(t, 0.0f, 0.1f, 1.0f, 2.5f)));
    }

    // while the stars are being linked
    float mark = pulse(time, 398.0f, 402.0f, 436.0f, 440.0f);
    post.glow = Math.max(post.glow, mark * 0.25f);
    post.veil = Math.max(post.veil, mark * 0.55f);

    applyGlow(post, pulse(time, BURN_START_TICK - 8, BURN_START_TICK - 5, BURN_START_TICK - 1, BURN_START_TICK) * 0.6f, 0.0f);
    // the burn: a white flash, a glyph sequence above the target and a fading tint
    float t = (time - BURN_START_TICK) / 20.0f;
    if (t >= 0.0f && t < 8.0f) {
      // The 16 burn glyphs are drawn 20 blocks above the target. They take 16/12 ≈ 1.33 s after
      // the 0.06 s white flash.
      if (t < 0.06f) {
        post.addTint(0xffffff, 6.0f);
      } else if (t - 0.06f < SIGNAL_GLYPHS.length * FRAME_STEP) {
        drawSequence(post, t - 0.06f, target.method_1031(0, 20, 0), 1.0f,
            FRAME_STEP, SIGNAL_GLYPHS);
        int glyphIndex = (int) ((t - 0.06f) / FRAME_STEP);
        post.sparkle = post.sparkle > 0.0f ? Math.min(post.sparkle, 12.0f) : 12.0f;
        post.haze = Math.max(post.haze, glyphIndex % 2 == 0 ? 1.0f : 0.3f);
        post.bloom = Math.max(post.bloom, glyphIndex % 2 == 0 ? 0.4f : 1.6f);
      }
      post.addTint(0xc8b8ff, (float) Math.exp(-t * 2.5) * 1.4f);
      post.glow = Math.max(post.glow, pulse(t, 0.0f, 0.02f, 1.0f, 4.0f) * 1.8f);
      post.veil = Math.max(post.veil, 1.5f * pulse(t, 0.0f, 0.1f, 3.0f, 8.0f));
      post.streak = Math.max(post.streak, 1.0f + 1.2f * pulse(t, 0.0f, 0.1f, 2.0f, 6.0f));
      post.shimmer = Math.max(post.shimmer, 0.2f * pulse(t, 0.5f, 1.0f, 3.0f, 6.0f));
    }
  }
  /** post effects that follow the cutscene's own timeline.
   *
   * @param post  the post-effect parameters to raise.
   * @param time  the cutscene's elapsed time.
   * @param space the cutscene's progress. */
  private void applyFlashes(PostParams post, float time, float space) {
    float full = ConstellationGlow.envelope(time) * space;
    post.wash = Math.max(post.wash, full);
    if (full > 0.001f) {
      post.veil = Math.max(post.veil, 0.6f);
    }
    for (float flash : new float[] {96.0f, 130.0f}) {
      float dip = pulse(time, flash - 1, flash, flash + 1, flash + 5);
      post.bloom = Math.max(post.bloom, dip * 0.9f);
      post.addTint(0xd8ccff, dip * 0.25f);
    }
    // one ignition per star, then a stronger flash per star that grows with its index
    for (int i = 0; i < STAR_COUNT; i++) {
      // Ignitions fall at cutscene times 150 to 186, six apart. Beams fall at 208 to 232, four
      // apart. Beam tint rises from 0.6 for star 0 to 1.8 for star 6.
      float flash = 150 + i * 6.0f;
      float ignite = pulse(time, flash, flash + 0.5f, flash + 1, flash + 4);
      post.glow = Math.max(post.glow, ignite * 0.35f);
      post.bloom = Math.max(post.bloom, ignite * 0.6f);
      float beamStart = 208.0f + i * 4.0f;
      float beam = pulse(time, beamStart, beamStart + 0.3f, beamStart + 0.6f, beamStart + 3.0f);
      post.addTint(0xf0eaff, beam * (0.6f + 0.2f * i));
      post.glow = Math.max(post.glow, beam * (0.4f + 0.1f * i));
      post.haze = Math.max(post.haze, beam * 0.5f);
    }
    float gather = pulse(time, 236, 238, 270, 272);
    post.haze = Math.max(post.haze, gather * 0.4f);
    float returning = pulse(time, 272.0f, 272.2f, 272.6f, 275.0f);
    post.addTint(0xffffff, returning * 1.2f);
  }

  /** fog over the effect's timeline: density eased between fixed keyframes, faded in at
   * the start and out near the end.
   *
   * @param time the effect time. */
  @Override
  ParticleSample getFog(float time) {
    float t = timeAt(time);
    float[][] keys = {
        {0, -0.35f}, {4, -1.40f}, {9, -1.40f}, {16, -2.70f}, {60, -2.70f},
        {80, -1.30f}, {500, -1.30f}, {530, -0.35f}};
    // Before the first key or from 530 on, the density stays at the last key's −0.35.
    float density = keys[keys.length - 1][1];
    for (int i = 0; i < keys.length - 1; i++) {
      if (t >= keys[i][0] && t < keys[i + 1][0]) {
        // The density is a smoothstep-eased lerp between keys. At t = 12, the fraction 3/7 eases
        // to about 0.394, giving −1.40 − 0.394·1.30 ≈ −1.91.
        density = class_3532.method_16439(smoothstep((t - keys[i][0]) / (keys[i + 1][0] - keys[i][0])),
            keys[i][1], keys[i + 1][1]);
        break;
      }
    }
    return ParticleSample.atPosition(density, -0.12f, 0.0f).withAlpha(pulse(t, 0, 3, 526, 534));
  }

  /** true in the last ticks before the burn for positions near any star.
   *
   * @param pos the position to test. */
  @Override
  boolean isOccluded(class_243 pos) {
    // This covers ticks 434 to 439, the last six ticks before the burn, within 1400·scale of any
    // star.
    return tick >= BURN_START_TICK - 6
        && tick < BURN_START_TICK
        && pos.method_1022(nearestStar(pos)) < 1400.0 * scale;
  }

  @Override
  public void renderHud(class_332 graphics, ClientAccess access) {
    float time = getTime(access);
    class_310 client = access.getClient();
    // The HUD is shown for ticks 9 to 479 and, below, only within 300·scale of a star.
    if (client.field_1724 == null || time < FIRST_FLASH_TICK || time >= 480) {
      return;
    }
    if (client.field_1724.method_19538().method_1022(nearestStar(client.field_1724.method_19538())) > 300.0 * scale) {
      return;
    }
    class_327 font = client.field_1772;
    int scaledWidth = ScreenScale.scaledWidth(graphics);
    if (time < LINK_START_TICK) {
      // pulsing warning and countdown
      int alpha = (int) (255 * (0.55f + 0.45f * (1.0f - (float) smoothRamp(time) % 1.0f)));
      StarHud.drawBracketedText(graphics, font, "STELLAR STRIKE INBOUND \u00b7 7 NODES",
          scaledWidth / 2, 26, (alpha << 24) | LILAC_COLOR, 1.5f);
      StarHud.drawTextCentered(graphics, font,
          String.format(Locale.ROOT, "T-%05.2f",
              (LINK_START_TICK - time) / 20.0f / speed), scaledWidth / 2, 44,
          -1, 1.25f);
    } else {
      // how many stars have landed so far
      int points = 0;
      for (int i = 0; i < STAR_COUNT; i++) {
        points += time >= SevenStarsSpell.getCraterStartTick(i) ? 1 : 0;
      }
      String label = points < STAR_COUNT
          ? String.format(Locale.ROOT, "STAR %d / 7 \u00b7 %s", points,
          StarCurve.starNames[Math.max(points - 1, 0)])
          : time < BURN_START_TICK ? "LINKING" : "CONSTELLATION BURNED";
      StarHud.drawBracketedText(graphics, font, label,
          scaledWidth / 2, 26, 0xffb8a8ff, 1.5f);
    }
  }

  /** draws the cutscene overlay while the cutscene is active. */
  public void renderOverlay(class_332 graphics, ClientAccess access) {
    float time = getProgress(access.getTickDelta());
    // NaN means the cutscene is inactive.
    if (Float.isNaN(time)) {
      return;
    }
    ShootingStarHud.render(graphics, access, this, time, CutsceneManager.getProgressFor(cinematic));
  }
}
