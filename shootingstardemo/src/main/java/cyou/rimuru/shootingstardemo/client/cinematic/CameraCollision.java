/*
 * Adjusts camera points against the loaded client world. clampAboveGround lifts a point to a
 * minimum height over the sampled column height. findUnobstructedPoint raises an origin until a
 * ray to an anchor passes the check. Both read the world from the client singleton and return
 * their input unchanged when no world is loaded.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_638;

public final class CameraCollision {
    private CameraCollision() {}

    // Lifts the point to at least the given clearance above the terrain surface
    public static class_243 clampAboveGround(class_243 point, double clearance) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return point;
        } else {
            // The column height is sampled at the floored x and z, so a point at x = -0.5 reads
            // column -1.
            int sky = world.method_8624(class_2902.class_2903.field_13197, class_3532.method_15357(point.field_1352), class_3532.method_15357(point.field_1350));
            // Low column values, at most one above method_31607(), leave the point unchanged
            // rather than lifting it to that level.
            if (sky <= world.method_31607() + 1) {
                return point;
            } else {
                // This only ever raises the point. With sky 64 and clearance 2.5, y 60 becomes
                // 66.5, while y 70 stays as it is.
                return point.field_1351 < sky + clearance ? new class_243(point.field_1352, sky + clearance, point.field_1350) : point;
            }
        }
    }

    // Raises the origin in 6-block steps until the raycast towards the anchor passes the check
    public static class_243 findUnobstructedPoint(class_243 origin, class_243 anchor, double maxLift) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return origin;
        } else {
            // With maxLift 160 this tries lifts 0, 6, …, 156, which is at most 27 raycasts per
            // call.
            for (double lift = 0.0D; lift <= maxLift; lift += 6.0D) {
                class_243 candidate = origin.method_1031(0.0D, lift, 0.0D);
                class_239 hit = world.method_17742(new class_3959(candidate, anchor, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, class_3726.method_16194()));
                // A candidate passes when the hit type is not field_1332 or the hit lands within 6
                // blocks of the anchor; 36 is 6 squared.
                if (hit.method_17783() != class_239.class_240.field_1332 || hit.method_17784().method_1025(anchor) < 36.0D) {
                    return candidate;
                }
            }

            // If every lift fails, the unlifted origin is returned, not the highest candidate.
            return origin;
        }
    }
}
