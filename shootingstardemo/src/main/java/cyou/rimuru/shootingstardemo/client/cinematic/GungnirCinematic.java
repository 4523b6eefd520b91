package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.client.fx.GungnirStrikeFx;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

/**
 * The Gungnir cinematic: close shots on the subject, a rise high above it, a long hold, then a
 * series of impact shots sized by the strike's charge and a final pull-back to the subject.
 * The track snaps in without a fade, is skippable and has priority 2.
 */
public final class GungnirCinematic {

    private GungnirCinematic() {
    }

    private static double lerp(float alpha, double start, double end) {
        return start + (end - start) * alpha;
    }

    /**
     * Horizontal unit direction from the subject's current position to its position at the partial
     * tick; falls back to the reversed look direction when that offset is shorter than one block.
     */
    private static class_243 horizontalDirection(PoseSource subject, float partialTick) {
        class_243 away = subject.positionAt(partialTick).method_1020(subject.currentPosition());
        class_243 horizontal = new class_243(away.field_1352, 0, away.field_1350);
        return horizontal.method_1027() < 1 ? subject.lookDirection().method_1021(-1) : horizontal.method_1029();
    }

    private static class_243 perpendicular(class_243 direction) {
        return new class_243(-direction.field_1350, 0, direction.field_1352);
    }

    /**
     * Segment ticks are 0-8, 8-28, 28-44, 44-66, 66-300, 300-322, 322-329, 329-335, 335-341,
     * 341-381, 381-441 and 441-475. Each end equals the next start.
     */
    public static CinematicTrack buildGungnirTrack(PoseSource subject, GungnirStrikeFx fx) {
        ShootingStarModel model = ShootingStarModel.GUNGNIR;
        List<PoseSegment> segments = new ArrayList<>();

        // Tick boundaries of the carry, the impact and the seed phase.
        int carry = 62;
        int impact = 300;
        int seedStart = impact + 22;
        int seedAge = seedStart + 19;
        // The charge is floored at 0.3 so charge-scaled offsets never collapse onto the subject.
        double charge = Math.max(fx.scale, 0.3);
        // The orb depth is computed once, at build time, from the radius at tick 341. It is not
        // recomputed per frame.
        double orbDepth = GungnirSpell.radiusAtTime(seedAge, fx.range);

        // 1. Close shot beside the subject.
        segments.add(PoseSegment.create(0, 8, (s, pt, t) -> {
            class_243 origin = s.positionAt(pt);
            return new CameraPose(
                    s.offsetRelative(origin, lerp(t, 1.35, 1.2), lerp(t, 1.7, 1.6), lerp(t, 2.1, 1.85)),
                    s.offsetRelative(origin, 0.36, 1.38, 0.62), 40, 0);
        }));
        // 2. Behind the subject, looking at a point that sinks from high above it.
        segments.add(PoseSegment.create(8, 28, (s, pt, t) -> {
            class_243 origin = s.positionAt(pt);
            double height = lerp(t, 24, 3);
            return new CameraPose(s.offsetRelative(origin, 1.1, 2.2, -3.3),
                    s.currentPosition().method_1031(0, height, 0), (float) lerp(t, 60, 34), 0);
        }));
        // 3. Side shot whose view target rises sharply into the sky.
        segments.add(PoseSegment.create(28, 44, (s, pt, t) -> {
            class_243 origin = s.currentPosition();
            class_243 side = horizontalDirection(s, pt);
            class_243 base = origin
                    .method_1019(side.method_1021(lerp(t, 8, 6.5)))
                    .method_1019(perpendicular(side).method_1021(3.0))
                    .method_1031(0, lerp(t, 1.0, 1.3), 0);
            // clampAboveGround keeps the camera at least 2.5 blocks above the column's surface.
            return new CameraPose(CameraCollision.clampAboveGround(base, 2.5),
                    origin.method_1031(0, lerp(t * t, 2.0, 160.0), 0), (float) lerp(t, 62, 72), (float) lerp(t, 0, -3));
        }));
        // 4. Carry: the camera climbs high above the subject while looking down at it.
        segments.add(PoseSegment.createSteps(44, carry + 4, 3, (s, pt, t) -> {
            class_243 origin = s.currentPosition();
            class_243 side = horizontalDirection(s, pt);
            // The height grows quadratically from 6 to 486 blocks, and the side offset follows at
            // 4% of the height. For example, t = 0.5 gives 126 up and about 9 out. No ground clamp
            // is applied here.
            double height = 6.0 + 480.0 * t * t;
            return new CameraPose(origin.method_1019(side.method_1021(4.0 + height * 0.04)).method_1031(0, height, 0),
                    origin, (float) lerp(t, 72, 64), 0);
        }));
        // 5. Hold 480 blocks above the subject until the impact.
        segments.add(PoseSegment.create(carry + 4, impact, (s, pt, t) -> {
            // No ground clamp is applied here. The camera sits a fixed 480 blocks above the
            // subject.
            class_243 origin = s.currentPosition().method_1031(0, 480, 0);
            return new CameraPose(origin,
                    origin.method_1019(horizontalDirection(s, pt).method_1021(10)).method_1031(0, 40, 0), 70, 0);
        }));

        // 6. Wide approach sized by the charge, with the view target falling toward the impact.
        segments.add(PoseSegment.create(impact, impact + 22, (s, pt, t) -> {
            class_243 origin = s.currentPosition();
            class_243 side = horizontalDirection(s, pt);
            float eased = t * t;
            double farProgress = Math.max(1.0 - t, 0);
            // min(envelope, 520) stays at 520 until t is about 0.98, then drops sharply toward 20.
            // approach scales the result from 0.95 down to 0.8.
            double envelope = 20.0 + 9000.0 * Math.pow(farProgress, 0.75);
            double approach = lerp(eased, 0.95, 0.8);
            // Distance and side pull scale with charge. For example, charge 1 gives 160 to 150
            // blocks out and 20 to the side.
            double distance = lerp(t, 160, 150) * charge;
            double pull = 20 * charge;
            class_243 base = origin
                    .method_1019(side.method_1021(distance))
                    .method_1019(perpendicular(side).method_1021(pull))
                    .method_1031(0, 2.5, 0);
            return new CameraPose(CameraCollision.clampAboveGround(base, 2.5),
                    origin.method_1031(0, Math.min(envelope, 520.0) * approach, 0), (float) lerp(t, 64, 58), (float) lerp(t, 2, -1));
        }));

        // 7. High shot at the orb depth, looking back toward the impact.
        segments.add(PoseSegment.create(impact + 22, impact + 29, (s, pt, t) -> {
            class_243 origin = s.currentPosition();
            class_243 side = horizontalDirection(s, pt);
            class_243 focus = origin
                    .method_1019(side.method_1021(orbDepth))
                    .method_1019(perpendicular(side).method_1021(-50 * charge))
                    .method_1031(0, lerp(t, 390, 370) * charge, 0);
            return new CameraPose(CameraCollision.clampAboveGround(focus, 2.5),
                    origin.method_1019(side.method_1021(50 * charge)).method_1031(0, 10, 0),
                    (float) lerp(t, 74, 78), (float) lerp(t, -4, -6));
        }));

        // 8. Low shot beyond the orb depth, looking up above the impact.
        segments.add(PoseSegment.create(impact + 29, impact + 35, (s, pt, t) -> {
            class_243 origin = s.currentPosition();
            class_243 side = horizontalDirection(s, pt);
            class_243 focus = origin
                    .method_1019(side.method_1021(orbDepth + 18 * charge))
                    .method_1019(perpendicular(side).method_1021(46 * charge))
                    .method_1031(0, 3, 0);
            return new CameraPose(CameraCollision.clampAboveGround(focus, 2.5),
                    origin.method_1031(0, lerp(t, 240, 300), 0), (float) lerp(t, 76, 80), (float) lerp(t, 5, 3));
        }));

        // 9. Settle at the orb depth, looking just above the impact.
        segments.add(PoseSegment.create(impact + 35, seedAge, (s, pt, t) -> {
            class_243 origin = s.currentPosition();
            class_243 side = horizontalDirection(s, pt);
            class_243 focus = origin
                    .method_1019(side.method_1021(orbDepth))
                    .method_1019(perpendicular(side).method_1021(12 * charge))
                    .method_1031(0, 5, 0);
            return new CameraPose(CameraCollision.clampAboveGround(focus, 2.5),
                    origin.method_1031(0, lerp(t, 30, 20), 0), (float) lerp(t, 66, 72), 0);
        }));

        // 10. Ease outward and upward from the orb depth.
        segments.add(PoseSegment.createSteps(seedAge, seedAge + 40, 2, (s, pt, t) -> {
            class_243 origin = s.currentPosition();
            class_243 side = horizontalDirection(s, pt);
            // The camera moves 4 × charge blocks inward while rising from 5 × charge to 48 ×
            // charge blocks.
            class_243 focus = origin
                    .method_1019(side.method_1021(orbDepth - 4 * t * charge))
                    .method_1019(perpendicular(side).method_1021(lerp(t, 12, 20) * charge))
                    .method_1031(0, lerp(t * t, 5, 48) * charge, 0);
            return new CameraPose(CameraCollision.clampAboveGround(focus, 2.5),
                    origin.method_1031(0, lerp(t, 20, 70), 0), (float) lerp(t, 72, 66), (float) lerp(t, -2, 0));
        }));
        // 11. Move in from far out while the view target climbs into the sky.
        segments.add(PoseSegment.createSteps(seedAge + 40, seedAge + 100, 8, (s, pt, t) -> {
            class_243 origin = s.currentPosition();
            class_243 side = horizontalDirection(s, pt);
            class_243 focus = origin
                    .method_1019(side.method_1021(lerp(t, 200, 105) * charge))
                    .method_1019(perpendicular(side).method_1021(lerp(t, -40, -22) * charge))
                    .method_1031(0, lerp(t, 14, 34), 0);
            return new CameraPose(CameraCollision.clampAboveGround(focus, 2.5),
                    origin.method_1031(0, lerp(t * t, 40, 300), 0), (float) lerp(t, 62, 76), 0);
        }));
        // 12. Close shot beside the subject, looking up high above it.
        segments.add(PoseSegment.createSteps(seedAge + 100, seedAge + 134, 10, (s, pt, t) -> {
            class_243 origin = s.positionAt(pt);
            class_243 side = horizontalDirection(s, pt);
            class_243 body = origin
                    .method_1019(side.method_1021(lerp(t, 3.2, 5)))
                    .method_1019(perpendicular(side).method_1021(lerp(t, 1.4, 2.2)))
                    .method_1031(0, lerp(t, 1.9, 2.8), 0);
            return new CameraPose(CameraCollision.clampAboveGround(body, 2.5),
                    s.currentPosition().method_1031(0, 90, 0), (float) lerp(t, 64, 72), 0);
        }));
        // Unlike the Tesseract track, this one has no pose modifier.
        return new CinematicTrack(subject, model.group, model.displayName, model.color, 0, segments)
                .withoutFadeIn().makeSkippable().setPriority(2);
    }
}
