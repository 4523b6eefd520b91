package cyou.rimuru.shootingstardemo.spell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_4076;
import net.minecraft.server.MinecraftServer;

/**
 * Moves a player away from a point to a free spot high above the ground, and keeps them weightless
 * and slow-falling until they land, die, or the state runs out.
 *
 * <p>Affected players are tagged {@link #WEIGHTLESS_TAG} and tracked here with the tick range of
 * their state.
 */
public final class WeightlessSpells {
    /** Height above the highest nearby ground at which the search for a free spot begins. */
    public static final double MAX_RANGE_HEIGHT = 48.0;

    /** Spacing of the neighbouring columns sampled around a candidate. */
    private static final int CHUNK_STEP = 8;
    /** Degrees to swing candidates either side of the direction away from the target: 0, ±20, ±40, ±60. */
    private static final double[] ANGLE_OFFSETS = {0, 20, -20, 40, -40, 60, -60};
    /** Fall speed (blocks per tick) the slow-falling duration is sized for. */
    private static final double FALL_RATE = 0.45;
    /** Extra ticks of slow falling. */
    private static final int EFFECT_PADDING = 100;
    /** Ticks a player may stand on the ground before the state is stripped. */
    private static final int GRACE_TICKS = 20;

    private static final String WEIGHTLESS_TAG = "shooting_star_demo.weightless";
    /**
     * Entries are keyed by UUID, so a second cast on the same player merges into one range.
     */
    private static final Map<UUID, TickRange> active = new HashMap<>();

    private WeightlessSpells() {
    }

    private record TickRange(int startTick, int endTick) {
    }

    /**
     * Moves {@code player} to a free spot {@code radius} away from {@code target}, facing it, and
     * keeps them weightless for {@code effectTicks} ticks. Does nothing — returning {@code null} —
     * when {@code maxDistance} is not positive, when the player is not horizontally closer than
     * {@code maxDistance} to {@code target}, or when no free spot is found.
     *
     * @return the new position when the player was moved, otherwise {@code null}
     */
    public static class_243 teleportToward(class_3222 player, class_243 target,
                                           double maxDistance, double radius, int effectTicks) {
        if (maxDistance <= 0) return null;
        double horizontalDistance = Math.hypot(player.method_23317() - target.field_1352,
                player.method_23321() - target.field_1350);
        // A player at exactly maxDistance is rejected.
        if (horizontalDistance >= maxDistance) return null;

        class_243 retreat = findSafeSpot(player, target, radius);
        if (retreat == null) return null;

        class_3218 world = player.method_51469();
        double dx = target.field_1352 - retreat.field_1352;
        double dz = target.field_1350 - retreat.field_1350;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double eyeHeight = target.field_1351 - (retreat.field_1351 + player.method_5751());
        // 57.2957763671875: degrees per radian as a float.
        float yaw = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90.0F;
        // The sign is flipped, so a target above eye level gives a negative pitch.
        float pitch = (float) -(class_3532.method_15349(eyeHeight, horizontal) * 57.2957763671875);

        if (player.method_5765()) {
            player.method_5848();
        }
        if (player.method_6128()) {
            player.method_23670();
        }

        player.method_48105(world, retreat.field_1352, retreat.field_1351, retreat.field_1350,
                Set.of(), yaw, pitch);
        // Fall distance is cleared after the move, so the drop from the old height is not counted.
        player.method_38785();

        if (player.method_31549().field_7478) {
            player.method_31549().field_7479 = true;
            player.method_7355();
        }

        applyWeightless(player, effectTicks);
        return retreat;
    }

    /** Strips players whose state has run out, who died, or who have landed; call once per server tick. */
    public static void tick(MinecraftServer server) {
        if (active.isEmpty()) return;
        int tick = server.method_3780();
        Iterator<Map.Entry<UUID, TickRange>> iterator = active.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<UUID, TickRange> entry = iterator.next();
            TickRange range = entry.getValue();
            
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // An offline player is only untracked, and their tag is kept. reapplyIfTagged strips
            // that leftover state later.
            if (player == null) {
                iterator.remove();
                continue;
            }
            
            // Landing ends the state only after GRACE_TICKS. With a start at tick 1000, standing
            // on the ground at 1015 keeps the state and at 1021 strips it.
            if (tick >= range.endTick
                    || !player.method_5805()
                    || (player.method_24828() && tick - range.startTick > GRACE_TICKS)) {
                removeWeightless(player);
                iterator.remove();
            }
        }
    }

    public static void clear() {
        active.clear();
    }

    /** Strips the weightless state from {@code player} if they still carry its tag. */
    public static void reapplyIfTagged(class_3222 player) {
        if (player.method_5752().contains(WEIGHTLESS_TAG)) removeWeightless(player);
    }

    // ===== Safe-ground search (ring) =====

    /**
     * Tries candidates {@code radius} away from {@code target}, swung through {@link #ANGLE_OFFSETS},
     * and returns the first with a free spot.
     */
    private static class_243 findSafeSpot(class_3222 player, class_243 target, double radius) {
        class_243 direction = directionFrom(player, target);
        // The first candidate with a free spot wins, so directions closest to straight away from
        // the target are tried first.
        for (double degrees : ANGLE_OFFSETS) {
            double radians = Math.toRadians(degrees);
            // Rotate the direction-from-target through `degrees`.
            double dx = direction.field_1352 * Math.cos(radians) - direction.field_1350 * Math.sin(radians);
            double dz = direction.field_1352 * Math.sin(radians) + direction.field_1350 * Math.cos(radians);
            class_243 spot = findGroundAt(player,
                    target.field_1352 + dx * radius,
                    target.field_1350 + dz * radius);
            if (spot != null) return spot;
        }
        return null;
    }

    private static class_243 directionFrom(class_3222 player, class_243 target) {
        class_243 toPlayer = new class_243(player.method_23317() - target.field_1352, 0.0,
                player.method_23321() - target.field_1350);
        // A squared length below 1 means the player is within one block horizontally of the
        // target.
        if (toPlayer.method_1027() >= 1.0) return toPlayer.method_1029();
        // Too close for a stable direction: use the direction opposite the player's facing.
        double yaw = Math.toRadians(player.method_36454());
        return new class_243(Math.sin(yaw), 0.0, -Math.cos(yaw));
    }

    /**
     * A free position at `(x, z)`, searched upward from {@link #MAX_RANGE_HEIGHT} above the highest
     * nearby ground, or null where the column has no ground, lies under water, or has no free space.
     */
    private static class_243 findGroundAt(class_3222 player, double x, double z) {
        class_3218 world = player.method_51469();
        int column = class_3532.method_15357(x);
        int row = class_3532.method_15357(z);
        int surface = surfaceY(world, column, row);
        // A surface at or below the world's minimum y means the column holds no ground.
        if (surface <= world.method_31607()) return null;

        // No spot over water.
        if (world.method_8316(new class_2338(column, surface - 1, row)).method_15767(class_3486.field_15518)) return null;

        // Start above the highest ground among the neighbouring columns.
        int groundY = surface;
        // This samples a 3×3 grid at offsets −8, 0 and +8, including the column itself.
        for (int dx = -CHUNK_STEP; dx <= CHUNK_STEP; dx += CHUNK_STEP) {
            for (int dz = -CHUNK_STEP; dz <= CHUNK_STEP; dz += CHUNK_STEP) {
                groundY = Math.max(groundY, surfaceY(world, column + dx, row + dz));
            }
        }

        class_4048 dimensions = player.method_5864().method_18386();
        // The player's height is subtracted so a box placed at this y still fits under the limit.
        // floor never exceeds highest, so at least one y is tried.
        double highest = world.method_31607() + world.method_8597().comp_653() - dimensions.field_18068;
        double floor = Math.min(groundY + MAX_RANGE_HEIGHT, highest);
        for (double y = floor; y <= highest; y += 1.0) {
            class_238 at = dimensions.method_30231(x, y, z);
            // The search climbs in one-block steps, and the first y passing both checks is used.
            if (world.method_8587(player, at) && !world.method_22345(at)) {
                return new class_243(x, y, z);
            }
        }
        return null;
    }

    private static int surfaceY(class_3218 world, int x, int z) {
        return world.method_8497(class_4076.method_18675(x), class_4076.method_18675(z))
                .method_12005(class_2902.class_2903.field_13197, x & 15, z & 15) + 1;
    }

    // ===== Apply / remove on the server =====

    /** Applies the state for {@code ticks}: no gravity, tagged, slow-falling. */
    private static void applyWeightless(class_3222 player, int ticks) {
        player.method_5875(true);
        player.method_5780(WEIGHTLESS_TAG);

        int tick = player.method_51469().method_8503().method_3780();
        // A merge keeps the newer start and the later end. For example, old (100, 300) and new
        // (200, 260) give (200, 300). The new start also restarts the landing grace window.
        active.merge(player.method_5667(),
                new TickRange(tick, tick + ticks),
                (oldRange, newRange) -> new TickRange(newRange.startTick, Math.max(oldRange.endTick, newRange.endTick)));

        applyEffect(player, ticks);
    }

    /** Clears the state and the fall distance; tops up slow falling if still airborne. */
    private static void removeWeightless(class_3222 player) {
        // Gravity is turned back on only when this call reports that the tag was present.
        if (player.method_5738(WEIGHTLESS_TAG)) {
            player.method_5875(false);
        }
        player.method_38785();
        // A player still in the air keeps slow falling sized just for the remaining drop plus
        // padding.
        if (!player.method_24828()) applyEffect(player, 0);
    }

    private static void applyEffect(class_3222 player, int activeTicks) {
        if (player.method_31549().field_7480) return;
        // For example, 45 blocks above the surface gives ceil(45 / 0.45) = 100 ticks. With
        // activeTicks 200, the duration is 200 + 100 + 100 = 400.
        int blocksToGround = (int) Math.ceil(Math.max(0, player.method_23318()
                - surfaceY(player.method_51469(),
                class_3532.method_15357(player.method_23317()),
                class_3532.method_15357(player.method_23321()))) / FALL_RATE);
        int duration = activeTicks + blocksToGround + EFFECT_PADDING;
        player.method_6092(new class_1293(
                class_1294.field_5906,
                duration,
                0,
                true, false, true));
    }
}
