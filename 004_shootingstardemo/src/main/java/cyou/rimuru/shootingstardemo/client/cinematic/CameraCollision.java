/*
 * Adjusts proposed camera points against the client level, which it reads from the client instance
 * on every call. clampAboveTerrain lifts a point to a set clearance above the height that
 * method_8624 reports for the point's column. findClearPoint searches upward from an anchor for a
 * start point whose ray cast to a target is open. Neither helper keeps state, and each returns its
 * input unchanged when no level is loaded.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_638;

public final class CameraCollision {

    private CameraCollision() {}

    /**
     * Only the field_1351 component changes, and only when it lies below topY + minimumClearance.
     * For example, topY 64 and clearance 2.5 give a floor of 66.5, so a point at 60 becomes 66.5
     * and a point at 70 is kept.
     */
    public static class_243 clampAboveTerrain(class_243 point, double minimumClearance) {

        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return point;
        }
        int topY = level.method_8624(class_2902.class_2903.field_13197,
                class_3532.method_15357(point.field_1352), class_3532.method_15357(point.field_1350));
        // A column reporting a height no more than one above method_31607 counts as having no
        // terrain, so nothing is clamped there.
        if (topY <= level.method_31607() + 1) {
            return point;
        }
        double floor = topY + minimumClearance;
        return point.field_1351 < floor ? new class_243(point.field_1352, floor, point.field_1350) : point;
    }

    /**
     * Candidates rise from anchor in steps of 6, up to and including maxRiseMeters, and the first
     * open one is returned. With maxRiseMeters 20 the tried rises are 0, 6, 12 and 18. If none is
     * open, anchor itself is returned.
     */
    public static class_243 findClearPoint(class_243 anchor, class_243 proposed, double maxRiseMeters) {

        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return anchor;
        }

        // The ray-cast context needs an entity: the camera entity is used when it is a class_1657,
        // otherwise field_1724 is used.
        class_1657 playerEntity =
                class_310.method_1551().method_1560() instanceof class_1657
                        ? (class_1657) class_310.method_1551().method_1560()
                        : class_310.method_1551().field_1724;
        if (playerEntity == null) {
            return anchor;
        }
        for (double rise = 0.0; rise <= maxRiseMeters; rise += 6.0) {
            class_243 candidate = anchor.method_1031(0.0, rise, 0.0);
            class_239 hit = level.method_17742(new class_3959(
                    candidate,
                    proposed,
                    class_3959.class_3960.field_23142,
                    class_3959.class_242.field_1348,
                    playerEntity));
            // A hit whose method_1025 value against proposed is below 36 still passes, so a block
            // struck right next to the target does not block the candidate.
            boolean open = hit.method_17783() != class_239.class_240.field_1332
                    || hit.method_17784().method_1025(proposed) < 36.0;
            if (open) {
                return candidate;
            }
        }
        return anchor;
    }
}
