/*
 * Static helpers that adjust a camera position against the client world. One lifts a point above
 * the motion-blocking heightmap of its column. The other raises a point in fixed steps until a
 * block ray to a target is clear. Both return the input unchanged when no client level is loaded.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class CinematicUtils {
    private CinematicUtils() { }

    public static Vec3 clampAboveTerrain(Vec3 pos, double minClearance) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return pos;
        int threshold = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(pos.x), Mth.floor(pos.z));
        // A column whose top is no higher than one block above the world floor counts as having no
        // terrain, so the position is left as is.
        if (threshold <= level.getMinY() + 1) return pos;
        // Example: a heightmap value of 64 with minClearance 2.5 moves a y of 60 up to 66.5; a y
        // of 70 is returned untouched.
        return pos.y < threshold + minClearance ? new Vec3(pos.x, threshold + minClearance, pos.z) : pos;
    }

    // Raises the camera in steps until the view to the target is unobstructed (or the hit lies close to the target).
    public static Vec3 clearLineOfSight(Vec3 camPos, Vec3 targetPos, double maxLift) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return camPos;
        // Tries lifts of 0, 6, 12 and so on, up to maxLift. A block hit within 6 blocks of the
        // target counts as clear. If no lift succeeds, the unlifted camPos is returned, not the
        // highest one tried.
        for (double lift = 0; lift <= maxLift; lift += 6) {
            Vec3 rc = camPos.add(0, lift, 0);
            HitResult hr = level.clip(new ClipContext(rc, targetPos, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hr.getType() != HitResult.Type.BLOCK || hr.getLocation().distanceToSqr(targetPos) < 6 * 6) return rc;
        }
        return camPos;
    }
}
