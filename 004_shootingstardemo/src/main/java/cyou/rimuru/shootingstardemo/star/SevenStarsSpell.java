/*
 * Carves seven craters around the aimed point, joins them with carved lines, and hurts entities as
 * each piece lands. The constructor fixes the star positions and places chunk tickets over every
 * crater and along every line. applyStep then follows a fixed timeline: it spawns crater i at its
 * staggered tick and starts each line after all craters exist. Each tick it drains every active
 * crater carver and advances every active line carver. Terrain shape and surface blocks come from
 * the height and block callbacks given to each carver, and these read the shared starPositions and
 * groundHeights arrays. The tickets are dropped once, either after tick 440 when every carver has
 * finished or when the spell is removed.
 */
package cyou.rimuru.shootingstardemo.star;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cyou.rimuru.shootingstardemo.magic.MagicContext;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.spell.Spell;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3532;

// Seven craters joined by carved lines
public final class SevenStarsSpell extends Spell {

  public static final int TIER_LOW = 5;
  public static final int STAR_COUNT = 7;
  public static final int TIER_HIGH = 9;
  public static final int CARVE_BATCH_SIZE = 24;
  public static final int LINE_SEGMENT_COUNT = 4;
  /**
   * Crater i starts at 290 + 16 * i, so the seven craters land on ticks 290 through 386. The first
   * line, at 398, therefore always follows the last crater, whose ground height it needs.
   */
  public static final int CRATER_START_TICK = 290;
  public static final int CRATER_STAGGER = 16;
  public static final int LINE_START_TICK = 398;
  public static final int LINE_STAGGER = 5;
  // Ticks a line takes to grow to its full length
  public static final int LINE_SEGMENT_DURATION = 8;
  // Chunk tickets go once every crater and line carve is done after this tick
  public static final int SPELL_END_TICK = 440;
  public static final int MAX_TICK = 560;
  // Half-width of each line, as a multiple of the configured radius
  public static final double BASE_RADIUS_FACTOR = 5.5;
  // Depth of each line, as a multiple of the configured radius
  public static final double LINE_DEPTH_FACTOR = 12.0;
  /**
   * SpellCasting.cast passes these two as the aim ranges for findAimPoint, and getRange adds
   * RANGE_BASE to the curve range.
   */
  public static final double RANGE_BASE = 400.0;
  public static final double CAST_RANGE = 320.0;

  private static final int BATCH_SIZE = 24;
  private static final double MARGIN_FACTOR = 2.0;
  /**
   * Caps the chunk radius of each crater ticket built in the constructor.
   */
  private static final int MAX_CHUNK_RADIUS = 12;

  /**
   * Ticket type for this spell, comparing chunk positions by method_8324. Every add of this ticket
   * is paired with a removal using the same position, level and argument.
   */
  private static final class_3230<class_1923> CHUNK_TICKET =
      class_3230.method_14291(
          "shooting_star_demo:seven_stars",
          Comparator.comparingLong(class_1923::method_8324));

  private static final int DAMAGE_MARGIN_FACTOR = 4;
  private static final int LINE_LINGER_TICKS = 2;

  /**
   * Star centres as {x, z}, filled once in the constructor and read by every height, block and
   * damage callback.
   */
  private final double[][] starPositions = new double[STAR_COUNT][];
  /**
   * Written in spawnCrater from the height map and zero until then, so a star's height must not be
   * read before its crater spawns.
   */
  private final int[] groundHeights = new int[STAR_COUNT];
  /**
   * Each slot is null until its start tick; the lines array is sized by the number of star links,
   * not stars.
   */
  private final ChunkCarver[] craters = new ChunkCarver[STAR_COUNT];
  private final ChunkCarver[] lines = new ChunkCarver[StarCurve.STAR_LINKS.length];
  // Chunk tickets as {chunkX, chunkZ, radius}
  private final List<int[]> chunkTickets = new ArrayList<>();
  private final double radius;
  private final double lineWidth;
  private final double craterDepth;
  private final double margin;
  private final double centerHeight;
  /**
   * True while the constructor's tickets are held; releaseChunks clears it.
   */
  private boolean pendingChunks;

  public SevenStarsSpell(
      class_3222 player, class_243 target, long seed, MagicContext magic) {
    super(ShootingStarWeapon.SEVEN_STARS, player, player.method_19538(), target, seed, false, magic);
    pendingChunks = true;
    radius = magic.getRadius();
    // With a radius of 2, lines are 11 blocks half-wide, carve up to 24 deep, and the margin is 4.
    lineWidth = BASE_RADIUS_FACTOR * radius;
    craterDepth = radius * 12;
    margin = radius * 2;
    // The horizontal distance from caster to target is passed, with the radius, to starOffset to
    // place each star.
    centerHeight =
        StarCurve.distance(player.method_23317(), player.method_23321(), target.field_1352, target.field_1350);

    for (int i = 0; i < STAR_COUNT; i++) {
      double[] off = StarCurve.starOffset(i, centerHeight, radius);
      starPositions[i] = new double[]{target.field_1352 + off[0], target.field_1350 + off[1]};
    }

    for (int i = 0; i < STAR_COUNT; i++) {
      // Each crater ticket covers the carve range used in spawnCrater, rounded up to whole chunks
      // and capped at 12; a range of 70 gives ceil(70 / 16) = 5.
      int chunks = (int) Math.ceil((StarCurve.radiusAt(i, radius) * 1.1 + margin) / 16.0);
      chunkTickets.add(new int[]{
          class_3532.method_15357(starPositions[i][0]) >> 4,
          class_3532.method_15357(starPositions[i][1]) >> 4,
          Math.min(chunks, MAX_CHUNK_RADIUS)
      });
    }

    for (int[] link : StarCurve.STAR_LINKS) {
      double[] a = starPositions[link[0]];
      double[] b = starPositions[link[1]];
      // Lines get radius-2 tickets sampled at least every 64 blocks. A 200-block line gives
      // ceil(200 / 64) = 4 steps and five sample points, both ends included.
      int steps = Math.max(1, (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) / 64.0));
      for (int s = 0; s <= steps; s++) {
        double t = (double) s / steps;
        chunkTickets.add(new int[]{
            class_3532.method_15357(class_3532.method_16436(t, a[0], b[0])) >> 4,
            class_3532.method_15357(class_3532.method_16436(t, a[1], b[1])) >> 4,
            2
        });
      }
    }

    // releaseChunks walks this same list to remove each ticket with matching values.
    for (var ticket : chunkTickets) {
      var pos = new class_1923(ticket[0], ticket[1]);
      world.method_14178().method_17297(CHUNK_TICKET, pos, ticket[2], pos);
    }
  }

  public static void prewarm() {}

  @Override
  public double getRange() {
    return StarCurve.rangeFor(radius) + RANGE_BASE;
  }

  /**
   * Holds a level-0 ticket on each chunk a carver reports as loaded and removes it on release,
   * using the same position in both calls.
   */
  private ChunkCarver.CarveListener createChunkHandler() {
    return new ChunkCarver.CarveListener() {
      @Override
      public void onChunkLoaded(class_1923 pos) {
        world.method_14178().method_17297(CHUNK_TICKET, pos, 0, pos);
      }

      @Override
      public void onChunkReleased(class_1923 pos) {
        world.method_14178().method_17300(CHUNK_TICKET, pos, 0, pos);
      }
    };
  }
  /**
   * For example, star 3 starts at 290 + 3 * 16 = 338.
   */
  public static int getCraterStartTick(int starIndex) {
    return CRATER_START_TICK + starIndex * CRATER_STAGGER;
  }

  public static int getLineStartTick(int lineIndex) {
    return LINE_START_TICK + lineIndex * LINE_STAGGER;
  }

  // Star-local hash noise in [0, 1)
  private double noise(int x, int z) {
    // Mixes the seed and coordinates by multiplying and xor-shifting; the top 53 bits divided by
    // 2^53 give a double in [0, 1). The same seed and cell always give the same value, so every
    // batch and callback agrees.
    long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
    h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
    return ((h ^ h >>> 29) >>> 11) / (double) (1L << 53);
  }

  // Bowl terrain; the rim bumps keep the basin edge from being a perfect circle
  private int groundHeightAt(int starIndex, int x, int z) {
    double r = StarCurve.radiusAt(starIndex, radius);
    double fromStar = Math.hypot(x + 0.5 - starPositions[starIndex][0], z + 0.5 - starPositions[starIndex][1]);
    // The rim swings up to 7% in and out of the radius five times around the centre, phase-shifted
    // by the star index.
    double rim = r * (1.0 + 0.07 * Math.sin(Math.atan2(z - starPositions[starIndex][1], x - starPositions[starIndex][0]) * 5 + starIndex));
    // Integer.MIN_VALUE marks a column outside this crater.
    if (fromStar > rim) return Integer.MIN_VALUE;
    double t = fromStar / rim;
    // Full depth at the centre and zero at the rim; halfway out (t = 0.5) the cut is 0.75 * 0.925,
    // about 69% of the depth.
    double top = groundHeights[starIndex] - StarCurve.depthAt(starIndex, radius) * (1.0 - t * t) * (1.0 - 0.3 * t * t);
    // The floor is never allowed below world.method_31607().
    return Math.max(class_3532.method_15357(top), world.method_31607());
  }

  // Surface block for a crater column; null leaves the existing block
  private class_2680 craterBlockAt(int starIndex, int x, int y, int z, class_2680 instState) {
    // Fluid-bearing blocks and the spell's own core and trace blocks are left as they are, so
    // later carve batches never overwrite the spike or a line's trace.
    if (!instState.method_26227().method_15769()
        || instState.method_27852(ModBlocks.STAR_CORE)
        || instState.method_27852(ModBlocks.STAR_TRACE)) {
      return null;
    }
    double r = StarCurve.radiusAt(starIndex, radius);
    // Warp the color rings so the basin edges are not perfect circles
    double t = (Math.hypot(x + 0.5 - starPositions[starIndex][0], z + 0.5 - starPositions[starIndex][1]) / r
        + (noise(x, z) - 0.5) * 0.18
    );
    double roll = noise(z * 3 + 7, x * 5 - 1);
    // Three bands of normalized distance: inner below 0.25, middle below 0.7, and outer beyond
    // that. Roll picks the block within a band; for example, roll 0.6 in the inner band selects
    // the second choice.
    if (t < 0.25) {
      return roll < 0.5 ? class_2246.field_22423.method_9564()
          : roll < 0.8 ? class_2246.field_10540.method_9564() : class_2246.field_27159.method_9564();
    }
    if (t < 0.7) {
      return roll < 0.35 ? class_2246.field_27159.method_9564()
          : roll < 0.55 ? class_2246.field_27114.method_9564()
              : roll < 0.8 ? class_2246.field_23869.method_9564() : class_2246.field_29032.method_9564();
    }
    // In the outer band a roll of 0.8 or more returns null, so about a fifth of outer cells keep
    // their existing block.
    return roll < 0.3 ? class_2246.field_27114.method_9564()
        : roll < 0.55 ? class_2246.field_27165.method_9564()
            : roll < 0.8 ? class_2246.field_29031.method_9564() : null;
  }

  /**
   * Projects the point onto the segment between the link's two stars and clamps t to [0, 1], so
   * points past an end measure to that end; it returns {distance, t}. With a = (0,0), b = (10,0)
   * and a point at (15,3), t clamps to 1 and the distance is hypot(5, 3) ≈ 5.83.
   */
  private double[] distanceToLine(int lineIndex, double x, double z) {
    double[] a = starPositions[StarCurve.STAR_LINKS[lineIndex][0]];
    double[] b = starPositions[StarCurve.STAR_LINKS[lineIndex][1]];
    double dx = b[0] - a[0];
    double dz = b[1] - a[1];
    double t = class_3532.method_15350(((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz), 0, 1);
    return new double[]{Math.hypot(x - a[0] - dx * t, z - a[1] - dz * t), t};
  }

  private int lineHeightAt(int lineIndex, int x, int z) {
    double[] d = distanceToLine(lineIndex, x + 0.5, z + 0.5);
    if (d[0] > lineWidth) return Integer.MIN_VALUE;
    // Ground level slides from the first star's height to the second's by the projection t.
    double h = class_3532.method_16436(
        d[1], groundHeights[StarCurve.STAR_LINKS[lineIndex][0]], groundHeights[StarCurve.STAR_LINKS[lineIndex][1]]);
    // Fourth-power fall keeps the middle of the ribbon deep and the rims shallow
    double t = d[0] / lineWidth;
    // At half of the width (t = 0.5) the cut is 1 - 0.0625, about 94% of the full depth.
    return Math.max(class_3532.method_15357(h - craterDepth * (1.0 - t * t * t * t)), world.method_31607());
  }

  private class_2680 lineBlockAt(int lineIndex, int x, int y, int z, class_2680 instState) {
    if (!instState.method_26227().method_15769() || instState.method_27852(ModBlocks.STAR_CORE)) return null;
    // The centre strip becomes trace blocks; it is at least 0.6 blocks to each side, even for
    // small radii.
    if (distanceToLine(lineIndex, x + 0.5, z + 0.5)[0] < Math.max(radius, 0.6)) {
      return ModBlocks.STAR_TRACE.method_9564();
    }
    // Away from the trace the line surface is a noisy mix of rock blocks
    double roll = noise(x * 11 + lineIndex, z * 7 - lineIndex);
    return roll < 0.3 ? class_2246.field_23869.method_9564()
        : roll < 0.5 ? class_2246.field_27159.method_9564()
            : roll < 0.75 ? class_2246.field_29032.method_9564() : class_2246.field_27114.method_9564();
  }

  // Star core blocks: a central spike plus five to seven leaning legs
  private Map<class_2338, class_2680> buildCraterBlocks(int starIndex) {
    var blocks = new HashMap<class_2338, class_2680>();
    var core = ModBlocks.STAR_CORE.method_9564();
    int centerX = class_3532.method_15357(starPositions[starIndex][0]);
    int centerZ = class_3532.method_15357(starPositions[starIndex][1]);
    // The structure rises from the crater floor, which is the ground height minus the full depth,
    // clamped to the world bottom.
    int surfaceY = Math.max(
        class_3532.method_15357(groundHeights[starIndex] - StarCurve.depthAt(starIndex, radius)),
        world.method_31607());
    // Larger craters get longer legs
    double scale = StarCurve.radiusAt(starIndex, radius) / (36.0 * radius);
    // Index -1 is the central spike; the rest are the legs
    int legs = 5 + (int) (noise(starIndex, 17) * 3);
    for (int i = -1; i < legs; i++) {
      // Legs are spread evenly around the star with up to 0.6 of a slot of jitter. Each leans 0.35
      // to 0.85 radians from vertical, while the spike stands straight up.
      double azimuth = i < 0 ? 0 : (i + noise(starIndex * 13 + i, 5) * 0.6) / legs * Math.PI * 2;
      double lean = i < 0 ? 0 : 0.35 + noise(i, starIndex * 7) * 0.5;
      // The spike is 16 long and legs are 7 to 14, both scaled by 0.6 + 0.6 * scale and then by
      // radius.
      double length = i < 0 ? 16 : 7 + noise(starIndex + i * 3, 9) * 7;
      length *= 0.6 + 0.6 * scale;
      length *= radius;
      double rootRadius = i < 0 ? 2.2 : 1.2;
      rootRadius *= radius;
      // Walk the leg one block per step, placing a tapering ball of blocks at each
      for (double t = 0; t < length; t++) {
        // The ball shrinks from rootRadius at the base to 15% of it at the tip.
        double along = rootRadius * (1.0 - t / length * 0.85);
        double x = centerX + 0.5 + Math.cos(azimuth) * Math.sin(lean) * t;
        double y = surfaceY + Math.cos(lean) * t;
        double z = centerZ + 0.5 + Math.sin(azimuth) * Math.sin(lean) * t;
        int extent = (int) Math.ceil(along);
        for (int ox = -extent; ox <= extent; ox++) {
          for (int oy = -extent; oy <= extent; oy++) {
            for (int oz = -extent; oz <= extent; oz++) {
              // Only offsets inside the sphere are kept; overlapping balls collapse into one map
              // entry per position.
              if (ox * ox + oy * oy + oz * oz <= along * along) {
                blocks.put(class_2338.method_49637(x + ox, y + oy, z + oz), core);
              }
            }
          }
        }
      }
    }
    return blocks;
  }

  @Override
  protected void applyStep(int tick) {
    // The caster is debuffed every 10 ticks for as long as the spell runs.
    if (player != null && tick % 10 == 0) {
      cyou.rimuru.shootingstardemo.spell.SpellHelper.applyDebuffs(player);
    }
    for (int i = 0; i < STAR_COUNT; i++) {
      if (tick == getCraterStartTick(i)) spawnCrater(i);
      // Advance each crater carve one step per tick
      if (craters[i] != null && !craters[i].isDone2()) {
        craters[i].drainAll();
      }
    }

    for (int i = 0; i < lines.length; i++) {
      if (tick == getLineStartTick(i)) {
        int fromStar = StarCurve.STAR_LINKS[i][0];
        int toStar = StarCurve.STAR_LINKS[i][1];
        double midX = (starPositions[fromStar][0] + starPositions[toStar][0]) * 0.5;
        double midZ = (starPositions[fromStar][1] + starPositions[toStar][1]) * 0.5;
        // The carver is centred on the line midpoint with half the line length plus width and
        // margin as its range, which reaches both ends and the ribbon's sides.
        double range = Math.hypot(
            starPositions[toStar][0] - starPositions[fromStar][0],
            starPositions[toStar][1] - starPositions[fromStar][1]) * 0.5;
        int lineIndex = i;
        lines[i] = ChunkCarver.createSevenStars(
                world, new class_243(midX, target.field_1351, midZ),
                range + lineWidth + margin,
                (x, z) -> lineHeightAt(lineIndex, x, z),
                (x, y, z, blockState) -> lineBlockAt(lineIndex, x, y, z, blockState), null)
            .setBatchSize(24)
            .setListener(createChunkHandler())
            .preserveDecor()
            .setLabel("Seven Stars line");
      }
      if (lines[i] != null && !lines[i].isDone2()) {
        // Grow the carve range over the sweep, then lift the limit
        int sinceLine = tick - getLineStartTick(i);
        int fromStar = StarCurve.STAR_LINKS[i][0];
        int toStar = StarCurve.STAR_LINKS[i][1];
        double lineHalf = Math.hypot(
                starPositions[toStar][0] - starPositions[fromStar][0],
                starPositions[toStar][1] - starPositions[fromStar][1]) * 0.5;
        double totalRange = lineHalf + lineWidth;
        // With a totalRange of 100, tick 0 allows 12.5, tick 7 allows 100, and from tick 8 on
        // there is no limit.
        double sweep =
            sinceLine >= LINE_SEGMENT_DURATION
                ? Double.MAX_VALUE
                : totalRange * (sinceLine + 1) / (double) LINE_SEGMENT_DURATION;
        lines[i].advance(sweep);
      }
      // Damage along the line every other tick during the sweep and two ticks after
      if (tick >= getLineStartTick(i)
          && tick <= getLineStartTick(i) + LINE_SEGMENT_DURATION + 2
          && (tick - getLineStartTick(i)) % 2 == 0) {
        // Even offsets 0 through 10 give six hits per line.
        damageAlongLine(i);
      }
    }

    // allCratersAndLinesDone stays false while any carver is still null, so release cannot come
    // before the last line exists.
    if (pendingChunks && tick > SPELL_END_TICK && allCratersAndLinesDone()) {
      releaseChunks();
    }
  }

  private boolean allCratersAndLinesDone() {
    for (var carver : craters) if (carver == null || !carver.isDone2()) return false;
    for (var carver : lines) if (carver == null || !carver.isDone2()) return false;
    return true;
  }

  private void spawnCrater(int starIndex) {
    int centerX = class_3532.method_15357(starPositions[starIndex][0]);
    int centerZ = class_3532.method_15357(starPositions[starIndex][1]);
    // Loads the centre chunk (block coordinates shifted right by 4) before the height query below.
    world.method_8497(centerX >> 4, centerZ >> 4);

    // The bowl and both lines touching this star are measured from one below the height-map value
    // at the star centre.
    groundHeights[starIndex] = world.method_8624(class_2902.class_2903.field_13203, centerX, centerZ) - 1;

    // Carving can start now the surface height is known
    double range = StarCurve.radiusAt(starIndex, radius) * 1.1 + margin;
    int ci = starIndex;
    craters[starIndex] = ChunkCarver.createSevenStars(
            world, new class_243(starPositions[starIndex][0], groundHeights[starIndex], starPositions[starIndex][1]),
            range,
            (x, z) -> groundHeightAt(ci, x, z),
            (x, y, z, blockState) -> craterBlockAt(ci, x, y, z, blockState), null)
        .setBatchSize(24)
        .setListener(createChunkHandler())
        .preserveDecor()
        .setLabel("Seven Stars crater");

    // Run two carve steps right away; the rest continue each tick in applyStep
    craters[starIndex].drainAll();
    craters[starIndex].drainAll();

    // Core blocks are written after the first carve steps. craterBlockAt skips STAR_CORE, so the
    // remaining batches carve around them.
    ChunkCarver.writeBlocks(world, buildCraterBlocks(starIndex));
    // Damage reaches four margins past the star radius and starts four margins below the crater
    // floor.
    damageArea(
        starPositions[starIndex][0], starPositions[starIndex][1],
        StarCurve.radiusAt(starIndex, radius) + margin * 4.0,
        groundHeights[starIndex] - StarCurve.depthAt(starIndex, radius) - margin * 4.0,
        true);
  }

  // Hit entities within the corridor of one line
  private void damageAlongLine(int lineIndex) {
    int fromStar = StarCurve.STAR_LINKS[lineIndex][0];
    int toStar = StarCurve.STAR_LINKS[lineIndex][1];
    // The box spans both stars, widened by width and margin; the predicate below narrows it to the
    // corridor.
    double minX = Math.min(starPositions[fromStar][0], starPositions[toStar][0]) - lineWidth - margin;
    double maxX = Math.max(starPositions[fromStar][0], starPositions[toStar][0]) + lineWidth + margin;
    double minZ = Math.min(starPositions[fromStar][1], starPositions[toStar][1]) - lineWidth - margin;
    double maxZ = Math.max(starPositions[fromStar][1], starPositions[toStar][1]) + lineWidth + margin;
    class_238 bounds = new class_238(minX, world.method_31607() - 16, minZ, maxX, world.method_31600() - 1 + 16, maxZ);

    // An entity counts if its horizontal distance to the segment is within the width plus three
    // quarters of a margin.
    for (var entity : world.method_8333((class_1297) null, bounds, candidate -> distanceToLine(
            lineIndex, candidate.method_23317(), candidate.method_23321())[0] <= lineWidth
            + (margin * 0.75))) {
      hitEntity(entity, true);
    }
  }

  // Hit entities in a vertical cylinder from fromY up to above the build limit
  private void damageArea(double beamX, double beamZ, double radius, double fromY, boolean sweep) {
    // Here radius is the parameter, not the field. The box runs from fromY to 64 above the top
    // limit, and the predicate trims its corners to a circle.
    class_238 bounds = new class_238(
        beamX - radius, fromY, beamZ - radius, beamX + radius, world.method_31600() - 1 + 64, beamZ + radius);
    for (var entity : world.method_8333((class_1297) null, bounds, candidate ->
        Math.hypot(candidate.method_23317() - beamX, candidate.method_23321() - beamZ) <= radius)) {
      hitEntity(entity, sweep);
    }
  }

  private void hitEntity(class_1297 entity, boolean showStun) {
    // With showStun false only class_1309 instances are hit; every call in this class passes true.
    if (!(showStun || entity instanceof class_1309)) return;
    if (SpellCasting.canTarget(entity, player)) {
      SpellCasting.hurtTarget(world, entity, player, ShootingStarChunkData.damage());
    }
  }

  private void releaseChunks() {
    // The flag makes the release happen once, whichever of applyStep and onRemoved runs first.
    if (pendingChunks) {
      pendingChunks = false;
      for (var ticket : chunkTickets) {
        var pos = new class_1923(ticket[0], ticket[1]);
        world.method_14178().method_17300(CHUNK_TICKET, pos, ticket[2], pos);
      }
    }
  }

  @Override
  protected void onRemoved() {
    // Every carver slot, spawned or still null, is handed to ChunkCarver.register.
    for (var carver : craters) ChunkCarver.register(carver);
    for (var carver : lines) ChunkCarver.register(carver);
    releaseChunks();
  }
}
