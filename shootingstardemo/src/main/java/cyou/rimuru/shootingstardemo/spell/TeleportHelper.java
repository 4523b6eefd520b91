package cyou.rimuru.shootingstardemo.spell;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_4076;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

/**
 * Teleports a caster to a spot high above a position near a target, then applies an
 * attribute modifier of -1 and a slow-fall effect until the boost ends.
 */
public final class TeleportHelper {
    /** Height above the highest nearby surface at which the landing search starts. */
    public static final double SEARCH_HEIGHT = 48.0;

    /** Spacing of the surface samples around a candidate column. */
    private static final int SEARCH_STEP = 8;

    /** Angles tried off the approach direction, in order. */
    private static final double[] ANGLES_DEG = {0.0, 20.0, -20.0, 40.0, -40.0, 60.0, -60.0};

    /** Fall-distance divisor for the safe-landing slow-fall scaling. */
    private static final double FALL_DISTANCE_DIVISOR = 0.45;
    /** Extra ticks added to the slow-fall duration. */
    private static final int EXTRA_DURATION_TICKS = 100;

    /** Ticks after which a grounded player's boost ends early. */
    private static final int GRACE_TICKS = 20;

    /**
     * removeBoost takes this modifier off by its identifier, so adding and removing must both use
     * this one instance.
     */
    private static final class_1322 TELEPORT_MODIFIER = new class_1322(
            class_2960.method_60655("shooting_star_demo", "greater_teleportation"), -1.0,
            class_1322.class_1323.field_6331
    );

    /** Server ticks at which a boost started and at which it ends. */
    private record TickRange(int startTick, int endTick) {}

    /**
     * Holds one entry per player UUID. The entry stays until tickBoosts ends it or clearBoosts
     * empties the map.
     */
    private static final Map<UUID, TickRange> activeBoosts = new HashMap<>();

    private TeleportHelper() {
    }

    /**
     * Teleports {@code player} to a free spot around {@code target}, then applies
     * the boost for {@code boostDuration} ticks.
     *
     * @param maxDistance The player is only moved if their horizontal distance to the
     *                    target is below this; 0 or less never moves them.
     * @return The new position, or {@code null} if the player was not moved.
     */
    public static class_243 teleportPlayer(class_3222 player, class_243 target, double maxDistance, double radius, int boostDuration) {
        // Only horizontal distance is checked. A distance exactly equal to maxDistance is refused.
        if (maxDistance <= 0
                || Math.hypot(player.method_23317() - target.field_1352,
                player.method_23321() - target.field_1350) >= maxDistance) {
            return null;
        }

        class_243 destination = findSafeDestination(player, target, radius);
        if (destination == null) return null;

        class_3218 serverWorld = player.method_51469();
        double dx = target.field_1352 - destination.field_1352;
        // Aim from the eye height at the destination.
        double dy = target.field_1351 - (destination.field_1351 + player.method_5751());
        double dz = target.field_1350 - destination.field_1350;
        // 57.2957763671875 converts radians to degrees. Subtracting 90 makes a target straight
        // along +Z (dx 0, dz 1, atan2 90°) give yaw 0.
        float yaw = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90.0F;
        // A target above the eye gives positive dy and so a negative pitch.
        float pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);

        // Dismount and stop gliding before teleporting.
        if (player.method_5765()) player.method_5848();
        if (player.method_6128()) player.method_66281();
        player.method_48105(serverWorld, destination.field_1352, destination.field_1351, destination.field_1350,
                Set.of(), yaw, pitch, false);
        player.method_38785();
        // Players allowed to fly keep flying after the teleport.
        if (player.method_31549().field_7478) {
            player.method_31549().field_7479 = true;
            player.method_7355();
        }

        applyBoost(player, boostDuration);
        return destination;
    }

    /**
     * Ends boosts that ran out, whose player died, or whose player is on the ground
     * after the grace ticks; drops boosts of players no longer online.
     */
    public static void tickBoosts(MinecraftServer server) {
        if (activeBoosts.isEmpty()) return;
        int now = server.method_3780();
        // Removal goes through the iterator, so entries can be dropped while iterating.
        var iterator = activeBoosts.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            TickRange boost = entry.getValue();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // Offline players are dropped without removeBoost, because there is no player object
            // to undo it on.
            if (player == null) {
                iterator.remove();
                continue;
            }
            // The grace check is strict. For a boost started at tick 100, being grounded at tick
            // 120 keeps it, and at tick 121 ends it.
            if (now >= boost.endTick() || !player.method_5805()
                    || (player.method_24828() && now - boost.startTick() > GRACE_TICKS)) {
                removeBoost(player);
                iterator.remove();
            }
        }
    }

    /** Discards the boost bookkeeping. */
    public static void clearBoosts() {
        activeBoosts.clear();
    }

    /**
     * Tries points at {@code radius} from the target, rotated by widening angles off
     * the approach direction, and returns the first free spot found.
     */
    private static class_243 findSafeDestination(class_3222 player, class_243 target, double radius) {
        class_243 toward = getApproachDirection(player, target);

        // The straight approach is tried first, then alternate sides at widening angles. The first
        // column that yields a spot wins.
        for (double angleDeg : ANGLES_DEG) {
            double angle = Math.toRadians(angleDeg);
            // This rotates the approach vector in the XZ plane. At 20°, the vector (1, 0) becomes
            // (cos 20°, sin 20°).
            double rotX = toward.field_1352 * Math.cos(angle) - toward.field_1350 * Math.sin(angle);
            double rotZ = toward.field_1352 * Math.sin(angle) + toward.field_1350 * Math.cos(angle);

            class_243 standing = findStandingPos(player, target.field_1352 + rotX * radius,
                    target.field_1350 + rotZ * radius);
            if (standing != null) return standing;
        }
        return null;
    }

    /** Unit vector from the target toward the caster, falling back to their facing. */
    private static class_243 getApproachDirection(class_3222 player, class_243 target) {
        class_243 away = new class_243(player.method_23317() - target.field_1352, 0.0,
                player.method_23321() - target.field_1350);
        // A squared length of at least 1 means the caster is at least one block away horizontally.
        // Closer than that, the facing-based fallback is used.
        if (away.method_1027() >= 1.0) return away.method_1029();

        double yaw = Math.toRadians(player.method_36454());
        // Yaw 0 gives (0, 0, -1).
        return new class_243(Math.sin(yaw), 0.0, -Math.cos(yaw));
    }

    /**
     * Finds a free spot at ({@code x}, {@code z}), scanning upward from
     * {@link #SEARCH_HEIGHT} above the highest surface sampled nearby.
     */
    private static class_243 findStandingPos(class_3222 player, double x, double z) {
        class_3218 serverWorld = player.method_51469();
        int blockX = class_3532.method_15357(x);
        int blockZ = class_3532.method_15357(z);

        // Skip columns without ground or whose top holds the tagged fluid.
        int surfaceY = getSurfaceHeight(serverWorld, blockX, blockZ);
        // surfaceY is one above the top block, so surfaceY - 1 is the block whose fluid is tested.
        if (surfaceY <= serverWorld.method_31607()
                || serverWorld.method_8316(new class_2338(blockX, surfaceY - 1, blockZ))
                .method_15767(class_3486.field_15518)) return null;

        // Samples a 3×3 grid at offsets -8, 0 and 8, so blockX 100 checks 92, 100 and 108. The
        // centre column is read again harmlessly.
        int candidateTop = surfaceY;
        for (int dx = -SEARCH_STEP; dx <= SEARCH_STEP; dx += SEARCH_STEP) {
            for (int dz = -SEARCH_STEP; dz <= SEARCH_STEP; dz += SEARCH_STEP) {
                candidateTop = Math.max(candidateTop, getSurfaceHeight(serverWorld, blockX + dx, blockZ + dz));
            }
        }

        class_4048 dimensions = player.method_5864().method_18386();
        // This is the highest Y at which the player's box still fits under the world top. For
        // bottom -64, height 384 and a 1.8-tall box, it is 318.2.
        double max = serverWorld.method_31607() + serverWorld.method_8597().comp_653() - dimensions.comp_2186();

        // The scan starts at most at max and rises one block per try. When the start is clamped to
        // max, only one spot is tried.
        for (double candidate = Math.min(candidateTop + SEARCH_HEIGHT, max); candidate <= max; candidate++) {
            class_238 bounds = dimensions.method_30231(x, candidate, z);
            if (!serverWorld.method_8587(player, bounds)
                    || serverWorld.method_22345(bounds)) {
                continue;
            }
            return new class_243(x, candidate, z);
        }
        return null;
    }

    /** One above the column's top block in the surface heightmap. */
    private static int getSurfaceHeight(class_3218 serverWorld, int blockX, int blockZ) {
        // The low four bits pick the column inside the chunk. For example, -1 & 15 is 15.
        return serverWorld.method_8497(class_4076.method_18675(blockX), class_4076.method_18675(blockZ))
                .method_12005(class_2902.class_2903.field_13197, blockX & 15, blockZ & 15) + 1;
    }

    private static void applyBoost(class_3222 player, int boostDuration) {
        class_1324 speed = player.method_5996(class_5134.field_49078);
        // Without the attribute no boost is recorded, but slow fall is still applied below.
        if (speed != null) {
            speed.method_55696(TELEPORT_MODIFIER);
            int now = player.method_51469().method_8503().method_3780();
            // A re-teleport during a boost restarts the grace window and keeps the later end. An
            // existing 100–300 merged with a new 200–250 gives 200–300.
            activeBoosts.merge(player.method_5667(), new TickRange(
                            now, now + boostDuration),
                    (existing, incoming) -> new TickRange(
                            incoming.startTick(), Math.max(existing.endTick(), incoming.endTick())
                    ));
        }
        applySlowFall(player, boostDuration);
    }

    private static void removeBoost(class_3222 player) {
        class_1324 speed = player.method_5996(class_5134.field_49078);
        if (speed != null) speed.method_6200(TELEPORT_MODIFIER.comp_2447());
        player.method_38785();
        // Airborne players still get slow fall for the fall estimate plus the extra ticks.
        if (!player.method_24828()) {
            applySlowFall(player, 0);
        }
    }

    /**
     * Grants slow falling for {@code boostDuration} plus an estimate of the fall time
     * and a fixed margin, so a landing point far below doesn't end the effect mid-air.
     */
    private static void applySlowFall(class_3222 player, int boostDuration) {
        if (player.method_31549().field_7480) return;
        class_3218 serverWorld = player.method_51469();
        double drop = Math.max(0.0, player.method_23318() - getSurfaceHeight(
                serverWorld, class_3532.method_15357(player.method_23317()), class_3532.method_15357(player.method_23321())));
        // For example, a 45-block drop gives ceil(45 / 0.45) = 100 ticks, so the effect lasts
        // boostDuration + 200.
        int fallEstimate = (int) Math.ceil(drop / FALL_DISTANCE_DIVISOR);
        player.method_6092(new class_1293(
                class_1294.field_5906, boostDuration + fallEstimate + EXTRA_DURATION_TICKS, 0, true, false, true
        ));
    }
}
