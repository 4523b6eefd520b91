/*
 * Moves a player to an open spot beside a target point and holds them in a hovering state until a
 * deadline or a landing. teleportNearTarget gets its destination from findLandingNear, which tries
 * directions rotated around the target and asks findLandingSpot to scan upward for a free box in
 * each. It then aims the player at the target and calls applyWeightless. That call sets a flag,
 * adds a tag and records start and end ticks in the static activeStates map, keyed by UUID.
 * tickWeightless has to run every server tick to expire entries; it calls clearWeightless, which
 * adds a final timed effect sized to the player's height above the surface.
 */
package cyou.rimuru.shootingstardemo.spell;

import java.util.HashMap;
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

/** Teleports a player near a target and keeps them hovering for a while. */
public final class WeightlessSpell {
    /**
     * Blocks added to the highest sampled surface to get the first height that findLandingSpot
     * tries.
     */
    public static final double SCAN_START_OFFSET = 48.0;

    /**
     * Spacing of the 3×3 grid of surface samples around a candidate column, giving offsets -8, 0
     * and 8 on each axis.
     */
    private static final int SCAN_STEP = 8;
    /**
     * Degrees are tried in order, alternating sides and widening, so the spot nearest the line
     * running from the target toward the player wins.
     */
    private static final double[] ANGLE_OFFSETS = {0.0, 20.0, -20.0, 40.0, -40.0, 60.0, -60.0};
    /**
     * Descent rate used to turn altitude into effect ticks: 9 blocks gives ceil(9 / 0.45) = 20
     * ticks.
     */
    private static final double TICKS_PER_BLOCK = 0.45;
    private static final int BASE_DURATION = 100;
    /**
     * Until this many ticks have passed since the start tick, method_24828 is ignored, so standing
     * on ground right after the teleport does not end the state.
     */
    private static final int GRACE_TICKS = 20;

    private static final String WEIGHTLESS_TAG = "shooting_star_demo.weightless";
    /**
     * Static and shared by all players. Only tickWeightless and clearAll remove entries.
     * releaseIfWeightless leaves its entry in place until a later tick expires it.
     */
    private static final Map<UUID, WeightlessState> activeStates = new HashMap<>();

    private record WeightlessState(int startTick, int endTick) {

    }

    private WeightlessSpell() {
    }

    public static class_243 teleportNearTarget(class_3222 player, class_243 target, double orbitRadius,
        double searchRadius, int hoverTicks) {
        // Returns null without moving anyone when orbitRadius is not positive or when the player
        // is already at least orbitRadius away horizontally. Y is ignored, so only players inside
        // the orbit are relocated.
        if (orbitRadius <= 0 || Math.hypot(player.method_23317() - target.field_1352,
            player.method_23321() - target.field_1350) >= orbitRadius)
            return null;
        class_243 dest = findLandingNear(player, target, searchRadius);
        if (dest == null)
            return null;

        class_3218 level = player.method_51469();
        double dx = target.field_1352 - dest.field_1352;
        // dy is measured from dest plus method_5751, so the pitch aims from the eyes rather than
        // the feet.
        double dy = target.field_1351 - (dest.field_1351 + player.method_5751());
        double dz = target.field_1350 - dest.field_1350;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // 57.295776 converts radians to degrees, and subtracting 90 shifts atan2 into the game's
        // yaw. Example: a target straight along +Z (dx 0, dz 5) gives atan2(5, 0) = 90°, so yaw is
        // 0.
        float yaw = (float) (class_3532.method_15349(dz, dx) * 57.295776F) - 90.0F;
        float pitch = (float) (-(class_3532.method_15349(dy, horiz) * 57.295776F));

        // The player leaves any vehicle and ends the method_6128 state before the teleport, so the
        // move applies to the player alone.
        if (player.method_5765())
            player.method_5848();
        if (player.method_6128())
            player.method_23670();
        player.method_48105(level, dest.field_1352, dest.field_1351, dest.field_1350, Set.of(), yaw, pitch);
        player.method_38785();
        // The field_7479 ability is switched on only when field_7478 allows it, and method_7355
        // then pushes the changed abilities.
        if (player.method_31549().field_7478) {
            player.method_31549().field_7479 = true;
            player.method_7355();
        }
        // Hovering is applied after the move, so the float effect's altitude is measured at the
        // new position.
        applyWeightless(player, hoverTicks);
        return dest;
    }

    public static void tickWeightless(MinecraftServer server) {
        if (activeStates.isEmpty())
            return;
        int currentTick = server.method_3780();
        var iterator = activeStates.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            WeightlessState state = entry.getValue();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // A UUID no longer found in the player list is dropped without clearing, because there
            // is no entity left to reset.
            if (player == null) {
                iterator.remove();
                continue;
            }

            // Example: a start at tick 1000 with 100 hover ticks ends at 1100. Landing at 1015
            // does nothing, since 15 ≤ 20. Landing at 1030 ends the state, and tick 1100 ends it
            // regardless.
            boolean expired = currentTick >= state.endTick() || !player.method_5805();
            boolean graceOver = currentTick - state.startTick() > GRACE_TICKS;
            if (expired || (player.method_24828() && graceOver)) {
                clearWeightless(player);
                iterator.remove();
            }
        }
    }

    public static void clearAll() {
        // Drops every record without touching any player, so the flags and tags set by
        // applyWeightless remain.
        activeStates.clear();
    }

    public static void releaseIfWeightless(class_3222 player) {
        // Checks the tag, not activeStates, so it also acts on players whose map entry is gone.
        if (player.method_5752().contains(WEIGHTLESS_TAG))
            clearWeightless(player);
    }

    private static class_243 findLandingNear(class_3222 player, class_243 target, double radius) {
        // Applies a 2D rotation to the horizontal unit direction and places each candidate radius
        // blocks from the target. Example: direction (1, 0) with offset 20° gives about (0.94,
        // 0.34).
        class_243 direction = directionFrom(player, target);
        for (double offset : ANGLE_OFFSETS) {
            double angle = Math.toRadians(offset);
            double rx = direction.field_1352 * Math.cos(angle) - direction.field_1350 * Math.sin(angle);
            double rz = direction.field_1352 * Math.sin(angle) + direction.field_1350 * Math.cos(angle);
            class_243 spot = findLandingSpot(player, target.field_1352 + rx * radius, target.field_1350 + rz * radius);
            if (spot != null)
                return spot;
        }
        return null;
    }

    private static class_243 directionFrom(class_3222 player, class_243 target) {
        // Points horizontally from the target to the player. When the squared length is below 1
        // the direction is unreliable, so a direction built from method_36454 as (sin, -cos) is
        // used instead; yaw 0 gives (0, -1).
        class_243 direction = new class_243(player.method_23317() - target.field_1352, 0.0,
            player.method_23321() - target.field_1350);
        if (direction.method_1027() >= 1.0)
            return direction.method_1029();
        double yaw = Math.toRadians(player.method_36454());
        return new class_243(Math.sin(yaw), 0.0, -Math.cos(yaw));
    }

    private static class_243 findLandingSpot(class_3222 player, double x, double z) {
        class_3218 level = player.method_51469();
        int bx = class_3532.method_15357(x);
        int bz = class_3532.method_15357(z);
        int surface = getSurfaceHeight(level, bx, bz);

        // A column is rejected when its surface is at or below the level's minimum y, or when the
        // fluid just below the surface is in the field_15518 tag.
        if (surface <= level.method_31607()
            || level.method_8316(new class_2338(bx, surface - 1, bz)).method_15767(class_3486.field_15518)) {
            return null;
        }
        int plateau = surface;
        // Takes the highest of nine surfaces 8 blocks apart, so the scan starts above nearby
        // terrain that is taller than the chosen column.
        for (int px = -SCAN_STEP; px <= SCAN_STEP; px += SCAN_STEP) {
            for (int pz = -SCAN_STEP; pz <= SCAN_STEP; pz += SCAN_STEP) {
                plateau = Math.max(plateau, getSurfaceHeight(level, bx + px, bz + pz));
            }
        }

        class_4048 dims = player.method_5864().method_18386();
        // ceiling is the highest y at which the player's box still fits: the minimum y plus the
        // dimension height, minus the box height. The loop runs from min(plateau + 48, ceiling)
        // upward in 1-block steps, so it makes ceiling − start + 1 tries at most.
        double ceiling = level.method_31607() + level.method_8597().comp_653() - dims.comp_2186();
        double start = Math.min(plateau + SCAN_START_OFFSET, ceiling);
        for (double y = start; y <= ceiling; y += 1.0) {
            class_238 box = dims.method_30231(x, y, z);
            // The box must pass method_8587 and fail method_22345. x and z keep their fractions;
            // only the column lookups use floored values.
            if (level.method_8587(player, box) && !level.method_22345(box)) {
                return new class_243(x, y, z);
            }
        }
        return null;
    }

    private static int getSurfaceHeight(class_3218 level, int x, int z) {
        // x & 15 and z & 15 give the in-chunk coordinates, which stays correct for negatives (-1 &
        // 15 = 15). The stored heightmap value is then raised by 1.
        return level.method_8497(class_4076.method_18675(x), class_4076.method_18675(z))
            .method_12005(class_2902.class_2903.field_13197, x & 15, z & 15) + 1;
    }

    private static void applyWeightless(class_3222 player, int totalTicks) {
        player.method_5875(true);
        player.method_5780(WEIGHTLESS_TAG);

        int currentTick = player.method_51469().method_8503().method_3780();
        // Recasting while active keeps the later end tick and restarts the grace period. Example:
        // an entry running until 1100, recast at 1050 for 30 ticks, becomes start 1050 and end
        // 1100.
        activeStates.merge(player.method_5667(), new WeightlessState(currentTick, currentTick + totalTicks),
            (current, incoming) -> new WeightlessState(incoming.startTick(),
                Math.max(current.endTick(), incoming.endTick())));
        applyFloatEffect(player, totalTicks);
    }

    private static void clearWeightless(class_3222 player) {
        // The flag is reset only when the tag was actually removed. The effect is reapplied with
        // no hold time, and only while the player is off the ground.
        if (player.method_5738(WEIGHTLESS_TAG))
            player.method_5875(false);
        player.method_38785();
        if (!player.method_24828())
            applyFloatEffect(player, 0);
    }

    private static void applyFloatEffect(class_3222 player, int holdTicks) {
        if (player.method_31549().field_7480)
            return;
        class_3218 level = player.method_51469();
        double altitude = Math.max(0.0, player.method_23318() - getSurfaceHeight(level,
            class_3532.method_15357(player.method_23317()), class_3532.method_15357(player.method_23321())));
        // Duration is hold + ceil(altitude / 0.45) + 100. Example: 20 blocks up with 60 hold ticks
        // gives 60 + 45 + 100 = 205 ticks.
        int fallTicks = (int) Math.ceil(altitude / TICKS_PER_BLOCK);
        player.method_6092(new class_1293(class_1294.field_5906, holdTicks + fallTicks + BASE_DURATION, 0, true,
            false, true));
    }
}
