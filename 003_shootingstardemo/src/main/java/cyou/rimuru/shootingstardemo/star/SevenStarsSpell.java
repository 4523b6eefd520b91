/*
 * Stages a seven-star strike around the target. The constructor places seven star centres rotated
 * by the caster-to-target heading, then pins with radius tickets every chunk the craters and
 * connecting lines will touch. applyStep spawns one StarCarver per star at staggered ticks and
 * later one per star pair, advances each carver every step, and hurts entities in craters and
 * along lines. The arrays centers and ground are shared by every phase: ground[i] is only measured
 * in spawnCrater, and the last crater tick (386) comes before the first line tick (398), so each
 * line reads heights that are already set. Tickets are dropped once after every carver is done
 * past FINISH_TICK, or in onFinish.
 */
package cyou.rimuru.shootingstardemo.star;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import cyou.rimuru.shootingstardemo.magic.CastContext;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.spell.Spell;
import cyou.rimuru.shootingstardemo.spell.SpellTargeting;

public final class SevenStarsSpell extends Spell {
    /**
     * Batch size handed to every crater and line carver, and also exported as CRATER_DURATION.
     */
    private static final int CRATER_TICKS = 24;
    private static final double CHUNK_MARGIN = 2.0D;
    private static final int MAX_CHUNK_TICKET_RADIUS = 12;
    /**
     * One ticket type serves both the constructor's wide tickets and the radius-0 per-chunk
     * tickets from carver listeners. Each remove must pass the same type, chunk and radius as its
     * add.
     */
    private static final TicketType TICKET_TYPE = Registry.register(
            BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("shooting_star_demo", "seven_stars"),
            new TicketType(0L, 2));
    /**
     * Multiplies halo to widen the crater damage cylinder and to push its floor below the crater
     * bottom.
     */
    private static final int CRATER_DAMAGE_MARGIN = 4;
    /**
     * Extra ticks after LINE_END_WINDOW during which line damage still fires.
     */
    private static final int LINE_DAMAGE_TAIL = 2;

    public static final int FLIGHT_DELAY = 5;
    public static final int STAR_COUNT = 7;
    public static final double BASE_RADIUS = 5.5D;
    public static final double MAX_RADIUS = 12.0D;
    public static final double HEIGHT_OFFSET = 400.0D;
    public static final double WORLD_DEPTH = 320.0D;

    /**
     * Star i's crater spawns at 290 + 16*i, so star 6 spawns at 386.
     */
    public static final int CRATER_START_TICK = 290;
    public static final int CRATER_TICK_STEP = 16;
    public static final int CRATER_DURATION = CRATER_TICKS;
    /**
     * Edge e's line starts at 398 + 5*e.
     */
    public static final int LINE_START_TICK = 398;
    public static final int LINE_TICK_STEP = 5;
    public static final int LINE_TICK_OFFSET = 9;
    public static final int LINE_CHUNK_RADIUS = 4;
    /**
     * Ticks over which a line's carve envelope grows outward from its midpoint before it becomes
     * unbounded.
     */
    public static final int LINE_END_WINDOW = 8;
    public static final int FINISH_TICK = 440;
    public static final int END_TICK = 560;
    /**
     * Each entry is {chunkX, chunkZ, radius}. releaseTickets replays this exact list, so every
     * removal matches an add made in the constructor.
     */
    private final List<int[]> chunkTickets = new ArrayList<>();

    private final double power;
    /**
     * Half-width of a line trench; entities within this plus 0.75*halo of a line are hit.
     */
    private final double lineCarveRadius;
    /**
     * Trench depth at a line's centreline.
     */
    private final double craterBaseDepth;
    /**
     * Extra margin added to carver extents, ticket extents and damage ranges.
     */
    private final double halo;
    private final double angle;
    private final double[][] centers = new double[STAR_COUNT][];
    /**
     * Surface y per star (heightmap top minus one), filled in by spawnCrater; until then each
     * entry is 0.
     */
    private final int[] ground = new int[STAR_COUNT];
    private final StarCarver[] craters = new StarCarver[STAR_COUNT];
    private final StarCarver[] lines = new StarCarver[StarCatalog.STAR_PAIRS.length];
    private boolean ticketsReleased;

    public SevenStarsSpell(ServerPlayer caster, Vec3 target, long startGameTime, CastContext context) {
        super(SpellType.SEVEN_STARS, caster, caster.position(), target, startGameTime, false, context);
        this.power = context.power();
        this.lineCarveRadius = BASE_RADIUS * power;
        this.craterBaseDepth = MAX_RADIUS * power;
        this.halo = CHUNK_MARGIN * power;
        this.angle = StarCatalog.angleBetween(caster.getX(), caster.getZ(), target.x, target.z);
        for (int index = 0; index < STAR_COUNT; index++) {
            double[] offset = StarCatalog.starOffset(index, angle, power);
            this.centers[index] = new double[] { target.x + offset[0], target.z + offset[1] };
        }
        // 预先为全部星坑与星间连线所在的区块添加 ticket。
        for (int index = 0; index < STAR_COUNT; index++) {
            // Same extent as the crater carver in spawnCrater (radius*1.1 + halo). With a radius
            // of 30 and power 1 this gives 35 blocks, so ceil(35/16) = 3 chunks, capped at 12.
            double haloRadius = StarCatalog.starRadius(index, power) * 1.1D + this.halo;
            int radius = Math.min((int) Math.ceil(haloRadius / 16.0D), 12);
            chunkTickets.add(new int[] { Mth.floor(centers[index][0]) >> 4, Mth.floor(centers[index][1]) >> 4, radius });
        }
        for (int[] pair : StarCatalog.STAR_PAIRS) {
            double[] a = centers[pair[0]];
            double[] b = centers[pair[1]];
            // One sample per 64 blocks of line length, at least one. A 150-block line gives
            // ceil(2.34) = 3 samples, so points sit at t = 0, 1/3, 2/3 and 1, and each gets a
            // radius-2 ticket.
            int samples = Math.max(1, (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) / 64.0D));
            for (int index = 0; index <= samples; index++) {
                double t = index / (double) samples;
                chunkTickets.add(new int[] { Mth.floor(Mth.lerp(t, a[0], b[0])) >> 4,
                        Mth.floor(Mth.lerp(t, a[1], b[1])) >> 4, 2 });
            }
        }
        // Tickets are added here at construction, long before any carving tick, so the area is
        // already pinned when carvers start.
        for (int[] ticket : chunkTickets) {
            level.getChunkSource().addTicketWithRadius(TICKET_TYPE,
                    new ChunkPos(ticket[0], ticket[1]), ticket[2]);
        }
    }

    public static void warmUp() {
    }

    @Override
    public double getViewDistance() {
        return StarCatalog.viewSpread(power) + HEIGHT_OFFSET;
    }

    /**
     * Gives each chunk a carver reports a radius-0 ticket on add and removes that same ticket on
     * remove.
     */
    private StarCarver.ChunkListener createTicketListener() {
        return new StarCarver.ChunkListener() {
            @Override
            public void onAdd(ChunkPos chunk) {
                level.getChunkSource().addTicketWithRadius(TICKET_TYPE, chunk, 0);
            }

            @Override
            public void onRemove(ChunkPos chunk) {
                level.getChunkSource().removeTicketWithRadius(TICKET_TYPE, chunk, 0);
            }
        };
    }

    public static int craterStartTick(int index) {
        return CRATER_START_TICK + index * CRATER_TICK_STEP;
    }

    public static int lineStartTick(int index) {
        return LINE_START_TICK + index * LINE_TICK_STEP;
    }

    /**
     * Deterministic per cast: mixes startGameTime with x and z through multiplies and xor-shifts.
     * It then keeps the top 53 bits and scales them into [0, 1). The same column always yields the
     * same value within one cast.
     */
    private double hash(int x, int z) {
        long value = startGameTime ^ ((long) x * 0x9E3779B97F4A7C15L) ^ ((long) z * 0xC2B2AE3D27D4EB4FL);
        value = (value ^ (value >>> 31)) * 0xBF58476D1CE4E5B9L;
        return ((value ^ (value >>> 29)) >>> 11) / (double) (1L << 53);
    }

    /**
     * Returns the carved floor y for a column, or Integer.MIN_VALUE outside the crater. The rim is
     * jagged by ±7% with five lobes, phase-shifted by the star index. Depth is starHeight at the
     * centre and 0 at the rim; at radial 0.5 it is 0.75*0.925 ≈ 0.69 of starHeight. The result
     * never goes below the world's minimum y.
     */
    private int surfaceHeight(int star, int x, int z) {
        double radius = StarCatalog.starRadius(star, power);
        double distance = Math.hypot(x + 0.5D - centers[star][0], z + 0.5D - centers[star][1]);
        double angle = Math.atan2(z - centers[star][1], x - centers[star][0]);
        double jagged = radius * (1.0D + 0.07D * Math.sin(angle * 5.0D + star));
        if (distance > jagged) {
            return Integer.MIN_VALUE;
        }
        double radial = distance / jagged;
        double depth = StarCatalog.starHeight(star, power) * (1.0D - radial * radial) * (1.0D - 0.30D * radial * radial);
        return Math.max(Mth.floor(ground[star] - depth), level.getMinY());
    }

    /**
     * Chooses a crater lining block by banding radial distance plus ±0.09 of noise: below 0.25 is
     * the inner band, below 0.7 the middle band, and beyond that the outer band. In the outer band
     * 20% of columns get null. Both hashes depend only on x and z, so every y in a column gets the
     * same choice. Fluids, star core and star trace yield null.
     */
    private BlockState craterBlock(int star, int x, int y, int z, BlockState state) {
        if (!state.getFluidState().isEmpty() || state.is(ModBlocks.STAR_CORE) || state.is(ModBlocks.STAR_TRACE)) {
            return null;
        }
        double radial = Math.hypot(x + 0.5D - centers[star][0], z + 0.5D - centers[star][1])
                / StarCatalog.starRadius(star, power);
        double noise = hash(x, z);
        double depth = noise - 0.5D;
        double dither = hash(z * 3 + 7, x * 5 - 1);
        double value = radial + depth * 0.18D;
        if (value < 0.25D) {
            return dither < 0.5D ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                    : dither < 0.8D ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.AMETHYST_BLOCK.defaultBlockState();
        }
        if (value < 0.7D) {
            return dither < 0.35D ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                    : dither < 0.55D ? Blocks.CALCITE.defaultBlockState()
                    : dither < 0.8D ? Blocks.BLACKSTONE.defaultBlockState() : Blocks.SMOOTH_BASALT.defaultBlockState();
        }
        return dither < 0.3D ? Blocks.CALCITE.defaultBlockState()
                : dither < 0.55D ? Blocks.TUFF.defaultBlockState()
                : dither < 0.8D ? Blocks.COBBLED_DEEPSLATE.defaultBlockState() : null;
    }

    // 返回点到星间连线线段的水平距离，以及投影在线段上的参数 t（0..1）。
    private double[] lineProjection(int index, double x, double z) {
        double[] a = centers[StarCatalog.STAR_PAIRS[index][0]];
        double[] b = centers[StarCatalog.STAR_PAIRS[index][1]];
        double dx = b[0] - a[0];
        double dz = b[1] - a[1];
        // Example: with a=(0,0), b=(10,0) and point (4,3), t = 0.4 and distance = 3. For (15,2), t
        // is clamped from 1.5 to 1, so distance = hypot(5,2) ≈ 5.39.
        double t = ((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz);
        t = Mth.clamp(t, 0.0D, 1.0D);
        double distance = Math.hypot(x - a[0] - dx * t, z - a[1] - dz * t);
        return new double[] { distance, t };
    }

    /**
     * Floor height for a trench column, or Integer.MIN_VALUE beyond lineCarveRadius. The surface
     * blends the two end stars' ground by t. The quartic falloff keeps the bottom nearly flat: at
     * radial 0.5 the depth is still 0.9375 of craterBaseDepth.
     */
    private int lineSurfaceHeight(int index, int x, int z) {
        double[] projection = lineProjection(index, x + 0.5D, z + 0.5D);
        if (projection[0] > lineCarveRadius) {
            return Integer.MIN_VALUE;
        }
        double surface = Mth.lerp(projection[1],
                ground[StarCatalog.STAR_PAIRS[index][0]], ground[StarCatalog.STAR_PAIRS[index][1]]);
        double radial = projection[0] / lineCarveRadius;
        double depth = craterBaseDepth * (1.0D - radial * radial * radial * radial);
        return Math.max(Mth.floor(surface - depth), level.getMinY());
    }

    /**
     * A strip within max(power, 0.6) blocks of the centreline becomes STAR_TRACE, and the rest is
     * a hashed mix. STAR_TRACE is not excluded here, unlike in craterBlock.
     */
    private BlockState lineBlock(int index, int x, int y, int z, BlockState state) {
        if (!state.getFluidState().isEmpty() || state.is(ModBlocks.STAR_CORE)) {
            return null;
        }
        double radial = lineProjection(index, x + 0.5D, z + 0.5D)[0];
        if (radial < Math.max(power, 0.6D)) {
            return ModBlocks.STAR_TRACE.defaultBlockState();
        }
        double h = hash(x * 11 + index, z * 7 - index);
        return h < 0.30D ? Blocks.BLACKSTONE.defaultBlockState()
                : h < 0.50D ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                : h < 0.75D ? Blocks.SMOOTH_BASALT.defaultBlockState() : Blocks.CALCITE.defaultBlockState();
    }

    // 在星坑底部生成一簇向上伸展的星核枝杈。
    private Map<BlockPos, BlockState> buildCrater(int star) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        BlockState core = ModBlocks.STAR_CORE.defaultBlockState();
        int cx = Mth.floor(centers[star][0]);
        int cz = Mth.floor(centers[star][1]);
        // Star floor: ground minus the full starHeight, the same depth surfaceHeight gives at
        // radial 0.
        int by = Math.max(Mth.floor(ground[star] - StarCatalog.starHeight(star, power)), level.getMinY());
        // Size factor that scales every branch length by (0.6 + 0.6*spike).
        double spike = StarCatalog.starRadius(star, power) / (36.0D * power);
        // hash is below 1, so this yields 5 to 7 branches.
        int branches = 5 + (int) (hash(star, 17) * 3.0D);
        // b = -1 is a vertical trunk (yaw 0, tilt 0, base length 16, root radius 2.2). The other
        // branches are spread around the circle with up to 0.6 of a slot of jitter and tilted 0.35
        // to 0.85 radians from vertical.
        for (int b = -1; b < branches; b++) {
            double yaw = b < 0 ? 0.0D : (b + hash(star * 13 + b, 5) * 0.6D) / branches * Math.PI * 2.0D;
            double tilt = b < 0 ? 0.0D : 0.35D + hash(b, star * 7) * 0.50D;
            double length = (b < 0 ? 16.0D : 7.0D + hash(star + b * 3, 9) * 7.0D) * (0.6D + 0.6D * spike) * power;
            double rootRadius = (b < 0 ? 2.2D : 1.2D) * power;
            // Walks each branch one block at a time, tapering the radius to 15% at the tip and
            // filling a sphere at each step. The map keeps overlapping positions only once.
            for (double t = 0.0D; t < length; t += 1.0D) {
                double radius = rootRadius * (1.0D - t / length * 0.85D);
                double x = cx + 0.5D + Math.cos(yaw) * Math.sin(tilt) * t;
                double y = by + Math.cos(tilt) * t;
                double z = cz + 0.5D + Math.sin(yaw) * Math.sin(tilt) * t;
                int reach = (int) Math.ceil(radius);
                for (int dx = -reach; dx <= reach; dx++) {
                    for (int dy = -reach; dy <= reach; dy++) {
                        for (int dz = -reach; dz <= reach; dz++) {
                            if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                                out.put(BlockPos.containing(x + dx, y + dy, z + dz), core);
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    @Override
    protected void applyStep(int stepTick) {
        // Caster protection is reapplied every 10 steps.
        if (caster != null && stepTick % 10 == 0) {
            SpellTargeting.applyProtection(caster);
        }
        for (int index = 0; index < STAR_COUNT; index++) {
            if (stepTick == craterStartTick(index)) {
                spawnCrater(index);
            }
            // On a star's spawn tick this is the third carveAll, after the two in spawnCrater.
            if (craters[index] != null && !craters[index].isDone2()) {
                craters[index].carveAll();
            }
        }
        for (int edge = 0; edge < lines.length; edge++) {
            if (stepTick == lineStartTick(edge)) {
                // Copy of the loop variable for the lambdas below.
                final int index = edge;
                int a = StarCatalog.STAR_PAIRS[index][0];
                int b = StarCatalog.STAR_PAIRS[index][1];
                double mx = (centers[a][0] + centers[b][0]) * 0.5D;
                double mz = (centers[a][1] + centers[b][1]) * 0.5D;
                double length = Math.hypot(centers[b][0] - centers[a][0], centers[b][1] - centers[a][1]);
                // Measured from the midpoint, this covers half the segment plus the trench and
                // halo.
                double halfSpan = length * 0.5D + lineCarveRadius + halo;
                lines[index] = StarCarver.create(level,
                        new Vec3(mx, target.y, mz), halfSpan,
                        (x, z) -> lineSurfaceHeight(index, x, z),
                        (x, y, z, state) -> lineBlock(index, x, y, z, state), null)
                        .setBatchSize(CRATER_TICKS)
                        .setListener(createTicketListener())
                        .enableSkipCarvable()
                        .setLabel("Seven Stars line");
            }
            if (lines[edge] != null && !lines[edge].isDone2()) {
                int elapsed = stepTick - lineStartTick(edge);
                int a = StarCatalog.STAR_PAIRS[edge][0];
                int b = StarCatalog.STAR_PAIRS[edge][1];
                double length = Math.hypot(centers[b][0] - centers[a][0], centers[b][1] - centers[a][1]);
                // The envelope grows from the midpoint over 8 steps. For a 100-block line with
                // lineCarveRadius 5.5, elapsed 0 gives 55.5/8 ≈ 6.9, elapsed 7 gives 55.5, and
                // elapsed 8 onward is unbounded.
                double envelope = elapsed >= LINE_END_WINDOW ? Double.MAX_VALUE
                        : (length * 0.5D + lineCarveRadius) * (elapsed + 1) / (double) LINE_END_WINDOW;
                lines[edge].carveUpTo(envelope);
            }
            // Damage fires on even offsets 0 through 10 from the line's start: six hits per edge.
            if (stepTick >= lineStartTick(edge) && stepTick <= lineStartTick(edge) + LINE_END_WINDOW + LINE_DAMAGE_TAIL
                    && (stepTick - lineStartTick(edge)) % 2 == 0) {
                damageLine(edge);
            }
        }
        // Waits until past FINISH_TICK and until allFinished, which also requires every carver to
        // exist.
        if (!ticketsReleased && stepTick > FINISH_TICK && allFinished()) {
            releaseTickets();
        }
    }

    /**
     * Also false while any slot is still null, i.e. before every crater and line has been spawned.
     */
    private boolean allFinished() {
        for (StarCarver carver : craters) {
            if (carver == null || !carver.isDone2()) {
                return false;
            }
        }
        for (StarCarver carver : lines) {
            if (carver == null || !carver.isDone2()) {
                return false;
            }
        }
        return true;
    }

    private void spawnCrater(int index) {
        int cx = Mth.floor(centers[index][0]);
        int cz = Mth.floor(centers[index][1]);
        // Loads the centre chunk so the heightmap read below reflects real terrain.
        level.getChunk(cx >> 4, cz >> 4);
        ground[index] = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz) - 1;
        double radius = StarCatalog.starRadius(index, power);
        // The carver's extent matches the constructor's ticket extent for this star.
        craters[index] = StarCarver.create(level,
                new Vec3(centers[index][0], ground[index], centers[index][1]), radius * 1.1D + halo,
                (x, z) -> surfaceHeight(index, x, z),
                (x, y, z, state) -> craterBlock(index, x, y, z, state), null)
                .setBatchSize(CRATER_TICKS)
                .setListener(createTicketListener())
                .enableSkipCarvable()
                .setLabel("Seven Stars crater");
        craters[index].carveAll();
        craters[index].carveAll();
        // Core branches are written after the two carve passes.
        StarCarver.writeBlockOverrides(level, buildCrater(index));
        // Radius grows by 4*halo, and the cylinder's floor sits 4*halo below the crater bottom.
        // Every entity type is eligible here.
        damageArea(centers[index][0], centers[index][1], radius + CRATER_DAMAGE_MARGIN * halo,
                ground[index] - StarCatalog.starHeight(index, power) - CRATER_DAMAGE_MARGIN * halo, true);
    }

    // 对星间连线范围内的实体造成伤害。
    private void damageLine(int index) {
        int a = StarCatalog.STAR_PAIRS[index][0];
        int b = StarCatalog.STAR_PAIRS[index][1];
        // The box is the segment's bounding box grown by trench plus halo and spans the full world
        // height ±16. The predicate then narrows hits to the true distance from the segment.
        double minX = Math.min(centers[a][0], centers[b][0]) - lineCarveRadius - halo;
        double maxX = Math.max(centers[a][0], centers[b][0]) + lineCarveRadius + halo;
        double minZ = Math.min(centers[a][1], centers[b][1]) - lineCarveRadius - halo;
        double maxZ = Math.max(centers[a][1], centers[b][1]) + lineCarveRadius + halo;
        AABB box = new AABB(minX, level.getMinY() - 16, minZ, maxX, level.getMaxY() + 16, maxZ);
        List<Entity> entities = level.getEntities((Entity) null, box,
                entity -> lineProjection(index, entity.getX(), entity.getZ())[0] <= lineCarveRadius + halo * 0.75D);
        for (Entity entity : entities) {
            hurtEntity(entity, true);
        }
    }

    /**
     * Vertical cylinder from bottom up to 64 above the world top, tested by horizontal distance
     * only.
     */
    private void damageArea(double x, double z, double radius, double bottom, boolean hurtEveryone) {
        AABB box = new AABB(x - radius, bottom, z - radius,
                x + radius, level.getMaxY() + 64.0D, z + radius);
        List<Entity> entities = level.getEntities((Entity) null, box,
                entity -> Math.hypot(entity.getX() - x, entity.getZ() - z) <= radius);
        for (Entity entity : entities) {
            hurtEntity(entity, hurtEveryone);
        }
    }

    /**
     * When hurtEveryone is false, only LivingEntity instances are hit. Every hit is still gated by
     * isValidTarget and uses pacing.damage().
     */
    private void hurtEntity(Entity entity, boolean hurtEveryone) {
        if (hurtEveryone || entity instanceof LivingEntity) {
            if (StrikeEvacuator.isValidTarget(entity, caster)) {
                StrikeEvacuator.playEffectFor(level, entity, caster, pacing.damage());
            }
        }
    }

    /**
     * The flag makes the second caller, applyStep or onFinish, a no-op.
     */
    private void releaseTickets() {
        if (ticketsReleased) {
            return;
        }
        ticketsReleased = true;
        for (int[] ticket : chunkTickets) {
            level.getChunkSource().removeTicketWithRadius(TICKET_TYPE,
                    new ChunkPos(ticket[0], ticket[1]), ticket[2]);
        }
    }

    @Override
    protected void onFinish() {
        // Carvers are released before the wide tickets are removed.
        for (StarCarver carver : craters) {
            StarCarver.release(carver);
        }
        for (StarCarver carver : lines) {
            StarCarver.release(carver);
        }
        releaseTickets();
    }
}
