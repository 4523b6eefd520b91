/*
 * Drops one meteor on the aimed point. The constructor places a chunk ticket around the target,
 * and tick 31 may move a hidden caster out of the way. Tick 352 builds a single ChunkCarver, which
 * is drained each tick until done. From tick 352 to 484, entities within a circle around the
 * target are hurt every other tick, and the circle shrinks after 462. The ticket is dropped once:
 * after impact when the carve finishes, or when the spell is removed.
 */
package cyou.rimuru.shootingstardemo.star;

import java.util.Comparator;

import cyou.rimuru.shootingstardemo.magic.MagicContext;
import cyou.rimuru.shootingstardemo.spell.Spell;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3532;

// A single meteor strike: one carve around the target and a shrinking damage area
public final class ShootingStarSpell extends Spell {

  public static final double SHOOTING_STAR_RANGE = 200.0;
  public static final int CHUNK_RADIUS_START = 5;
  public static final int TIER_MID = 7;
  public static final int TICK_SALT = 9;
  public static final int CAST_RESTING = 31;
  public static final int APPROACH_TICK = 314;
  public static final int DAMAGE_START_TICK = 352;
  public static final int FALLOFF_START_TICK = 462;
  public static final int DAMAGE_END_TICK = 486;
  public static final int MAX_TICK = 526;
  public static final double RANGE_BASE = 260.0;
  public static final double CAST_RANGE = 420.0;

  private static final class_3230<class_1923> CHUNK_TICKET =
      class_3230.method_14291(
          "shooting_star_demo:shooting_star",
          Comparator.comparingLong(class_1923::method_8324));

  public final double radius;
  private final int chunkRadius;
  private final class_1923 chunkPos;
  private class_2338 center;
  /**
   * True while the constructor's ticket is held; releaseChunks sets it to false.
   */
  private boolean chunksReleased;
  private ChunkCarver wave;

  public ShootingStarSpell(
      class_3222 player, class_243 target, long seed, MagicContext magic) {
    super(ShootingStarWeapon.THE_SHOOTING_STAR, player, player.method_19538(), target, seed, false, magic);
    chunksReleased = true;
    radius = magic.getRadius();
    // The ticket radius covers the blast plus one chunk and is capped at 32; a radius of 40 gives
    // ceil(56 / 16) = 4.
    chunkRadius = Math.min((int) Math.ceil((radius + 16.0) / 16.0), 32);
    chunkPos = new class_1923(class_2338.method_49638(target));
    world.method_14178().method_17297(CHUNK_TICKET, chunkPos, chunkRadius, chunkPos);
  }

  public static void prewarm() {}

  // Damage radius: none before impact, full until the falloff, then shrinking over 24 ticks
  public static double falloff(double columnTick, double full) {
    if (columnTick < DAMAGE_START_TICK) return 0.0;
    if (columnTick < FALLOFF_START_TICK) return full;
    // At tick 474, t = 12 / 24 = 0.5 and the result is full * 0.5^1.6, about 0.33 * full; from
    // tick 486 on it is zero.
    double t = class_3532.method_15350((columnTick - FALLOFF_START_TICK) / 24.0, 0, 1);
    return full * Math.pow(1.0 - t, 1.6);
  }

  @Override
  public double getRange() {
    return radius + 400.0;
  }

  @Override
  protected void applyStep(int tick) {
    if (player != null && tick % 10 == 0) {
      cyou.rimuru.shootingstardemo.spell.SpellHelper.applyDebuffs(player);
    }
    if (tick == CAST_RESTING && player != null) {
      // center stays null unless the caster was near the target and could not be moved, in which
      // case it is the block under them; either value goes to the carver at impact.
      center = SpellCasting.findStrikePoint(player, target, radius, ticksUntil(495));
    }
    if (tick == DAMAGE_START_TICK) {
      wave = new ChunkCarver(world, target, radius, center)
          .setListener(new ChunkCarver.CarveListener() {
            @Override
            public void onChunkLoaded(class_1923 c) {
              world.method_14178().method_17297(CHUNK_TICKET, c, 0, c);
            }

            @Override
            public void onChunkReleased(class_1923 c) {
              world.method_14178().method_17300(CHUNK_TICKET, c, 0, c);
            }
          });
    }
    if (wave != null && !wave.isDone2()) wave.drainAll();

    // Even offsets from 352 to 484 give 67 damage passes, and showStun is true on the first pass
    // and every tenth tick.
    if (tick >= DAMAGE_START_TICK && tick < DAMAGE_END_TICK && (tick - DAMAGE_START_TICK) % 2 == 0) {
      damageArea(
          falloff(tick, radius),
          tick == DAMAGE_START_TICK || (tick - DAMAGE_START_TICK) % 10 == 0);
    }

    // Release waits until after impact and until the carve has finished.
    if (chunksReleased && tick > DAMAGE_START_TICK && (wave == null || wave.isDone2())) {
      releaseChunks();
    }
  }

  private void damageArea(double scorch, boolean showStun) {
    // Radii of 0.5 or less skip the entity query altogether.
    if (scorch <= 0.5) return;
    class_238 bounds = new class_238(
        target.field_1352 - scorch, world.method_31607() - 64, target.field_1350 - scorch,
        target.field_1352 + scorch, world.method_31600() - 1 + 64, target.field_1350 + scorch);
    // Squared horizontal distance is compared against this limit, which avoids a square root per
    // entity.
    double limit = scorch * scorch;
    for (var entity : world.method_8333((class_1297) null, bounds, candidate -> class_3532.method_33723(
                candidate.method_23317() - target.field_1352)
            + class_3532.method_33723(candidate.method_23321() - target.field_1350) <= limit)) {
      if (!(showStun || entity instanceof class_1309)) continue;
      if (SpellCasting.canTarget(entity, player)) {
        SpellCasting.hurtTarget(world, entity, player, ShootingStarChunkData.damage());
      }
    }
  }

  // Drop the chunk ticket once
  private void releaseChunks() {
    if (chunksReleased) {
      chunksReleased = false;
      world.method_14178().method_17300(CHUNK_TICKET, chunkPos, chunkRadius, chunkPos);
    }
  }

  @Override
  protected void onRemoved() {
    ChunkCarver.register(wave);
    releaseChunks();
  }
}
