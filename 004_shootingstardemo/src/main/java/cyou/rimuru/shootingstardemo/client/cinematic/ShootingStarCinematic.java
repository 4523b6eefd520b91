/*
 * Builds the shooting-star weapon's camera track as an ordered, contiguous list of keyframe
 * segments covering ticks 0 to 564. Each segment is a lambda that takes the anchor, the time t and
 * the segment progress p, and returns a camera position, a look point and two float parameters.
 * Shots are placed from the anchor's live position and a horizontal direction taken from its
 * motion, so the camera follows the anchor rather than fixed world points. From tick 352 on,
 * offsets are scaled by s, derived from the effect's strikeRadius. The finished track is
 * skippable, has priority 2 and has no fade-in.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.client.fx.ShootingStarEffect2;
import cyou.rimuru.shootingstardemo.star.ShootingStarWeapon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class ShootingStarCinematic {

    private ShootingStarCinematic() {}

    /**
     * Linear blend where p 0 gives min and p 1 gives max. For example, lerp(0.5, 7.5, 6.0) is
     * 6.75. Values of p outside 0..1 extrapolate past the ends.
     */
    private static double lerp(float p, double min, double max) {
        return min + (max - min) * p;
    }

    /**
     * Drops the vertical part of the offset between the anchor at t and its current position. If
     * the flattened offset's method_1027 is under 1, the anchor's direction is negated instead, so
     * a nearly still anchor still yields a usable direction.
     */
    private static class_243 flatDirection(CameraAnchor anchor, float t) {
        class_243 d = anchor.positionAt(t).method_1020(anchor.position());
        class_243 flat = new class_243(d.field_1352, 0.0, d.field_1350);
        return flat.method_1027() < 1.0 ? anchor.direction().method_1021(-1.0) : flat.method_1029();
    }

    /**
     * Turns (a, 0, b) into (-b, 0, a), a quarter turn in the horizontal plane; for example, (1, 0,
     * 0) gives (0, 0, 1). Used to push the camera off to one side of flat.
     */
    private static class_243 perpendicular(class_243 flatDir) {
        return new class_243(-flatDir.field_1350, 0.0, flatDir.field_1352);
    }

    public static CameraTrack create(CameraAnchor anchor, ShootingStarEffect2 star) {
        ShootingStarWeapon weapon = ShootingStarWeapon.THE_SHOOTING_STAR;
        double radius = star.strikeRadius;
        // radius / 200 is passed to method_15350 with 0.3 and 1.0. A radius of 100 gives 0.5,
        // which lies inside that range, so a later offset such as 150 * s becomes 75.
        double s = class_3532.method_15350(radius / 200.0, 0.3, 1.0);
        List<CameraKeyframe2> keys = new ArrayList<>();

        // Opening shot: both the camera and the look point are offsets from the anchor's curve
        // position at t, and the camera offsets ease slightly inward over 8 ticks.
        keys.add(CameraKeyframe2.segment(0, 8, (a, t, p) -> {
            class_243 curve = a.positionAt(t);

            class_243 lookPoint = a.offsetFrom(curve, 0.36, 1.38, 0.62);

            return new CameraKeyframe(a.offsetFrom(curve, lerp(p, 1.35, 1.2), lerp(p, 1.7, 1.6), lerp(p, 2.1, 1.85)), lookPoint, 40f, 0f);
        }));

        keys.add(CameraKeyframe2.segment(8, 30, (a, t, p) -> {
            class_243 curve = a.positionAt(t);
            // The look point drops from 30 above the anchor to 4 while the first float narrows
            // from 58 to 30.
            class_243 starLook = a.position().method_1031(0.0, lerp(p, 30.0, 4.0), 0.0);
            return new CameraKeyframe(a.offsetFrom(curve, 1.1, 2.1, -3.2), starLook, (float) lerp(p, 58.0, 30.0), 0f);
        }));

        keys.add(CameraKeyframe2.segment(30, 46, (a, t, p) -> {

            class_243 starLook = a.position();
            class_243 flat = flatDirection(a, t);
            class_243 pos = starLook.method_1019(flat.method_1021(lerp(p, 7.5, 6.0)))
                    .method_1019(perpendicular(flat).method_1021(2.8))
                    .method_1031(0.0, lerp(p, 1.0, 1.4), 0.0);
            // Squaring p makes the look point climb slowly, then fast, from 0.3 to 24; at p 0.5 it
            // is 0.3 + 23.7 * 0.25, about 6.2.
            return new CameraKeyframe(pos, starLook.method_1031(0.0, lerp(p * p, 0.3, 24.0), 0.0), (float) lerp(p, 64.0, 70.0), (float) lerp(p, 0.0, 4.0));
        }));

        keys.add(CameraKeyframe2.segment(46, 72, 3, (a, t, p) -> {

            class_243 starLook = a.position();
            class_243 flat = flatDirection(a, t);
            // Climbs quadratically: 6 at p 0, 123.5 at p 0.5 and 476 at p 1. The horizontal offset
            // 4 + rise * 0.04 grows with it, reaching about 23.
            double rise = 6.0 + 470.0 * p * p;
            return new CameraKeyframe(starLook.method_1019(flat.method_1021(4.0 + rise * 0.04)).method_1031(0.0, rise, 0.0), starLook, (float) lerp(p, 70.0, 64.0), 0f);
        }));

        keys.add(CameraKeyframe2.segment(72, 342, (a, t, p) -> {

            // Long hold from tick 72 to 342, with the camera 480 above the anchor, just past where
            // the previous climb ends at 476. It looks 10 along flat and 40 higher.
            class_243 lookPoint = a.position().method_1031(0.0, 480.0, 0.0);
            return new CameraKeyframe(lookPoint, lookPoint.method_1019(flatDirection(a, t).method_1021(10.0)).method_1031(0.0, 40.0, 0.0), 70f, 0f);
        }));

        keys.add(CameraKeyframe2.segment(342, 352, (a, t, p) -> {

            class_243 starLook = a.position();
            class_243 flat = flatDirection(a, t);
            class_243 pos = starLook.method_1019(flat.method_1021(lerp(p, 150.0, 135.0)))
                    .method_1019(perpendicular(flat).method_1021(22.0))
                    .method_1031(0.0, 2.5, 0.0);
            // The square root makes the look point's fall from 330 to 30 fast at first; at p 0.25
            // it is already halfway, at 180.
            float eased = (float) Math.sqrt(p);
            return new CameraKeyframe(pos, starLook.method_1031(0.0, lerp(eased, 330.0, 30.0), 0.0), (float) lerp(p, 62.0, 56.0), (float) lerp(p, 2.0, -2.0));
        }));

        keys.add(CameraKeyframe2.segment(352, 374, (a, t, p) -> {

            class_243 starLook = a.position();
            class_243 flat = flatDirection(a, t);
            // The distance out is radius plus a scaled margin, which keeps the whole strike area
            // in frame. With radius 100 and s 0.5, the camera starts 175 along flat, 20 to the
            // side and 75 up.
            class_243 pos = starLook.method_1019(flat.method_1021(radius + lerp(p, 150.0, 140.0) * s))
                    .method_1019(perpendicular(flat).method_1021(40.0 * s))
                    .method_1031(0.0, lerp(p, 150.0, 138.0) * s, 0.0);
            return new CameraKeyframe(pos, starLook.method_1031(0.0, lerp(p, 70.0, 90.0) * s, 0.0), 84f, (float) lerp(p, -3.0, 0.0));
        }));

        keys.add(CameraKeyframe2.segment(374, 422, 6, (a, t, p) -> {

            class_243 starLook = a.position();
            class_243 flat = flatDirection(a, t);
            class_243 centre = starLook.method_1019(flat.method_1021(radius + 175.0 * s)).method_1031(0.0, lerp(p, 95.0, 175.0) * s, 0.0);
            // orbit receives centre, starLook and a value sweeping from -18 to 16 over the
            // segment.
            class_243 pos = CameraAnchor.orbit(centre, starLook, lerp(p, -18.0, 16.0));
            return new CameraKeyframe(pos, starLook.method_1031(0.0, lerp(p, 130.0, 230.0) * s, 0.0), (float) lerp(p, 76.0, 80.0), 0f);
        }));

        keys.add(CameraKeyframe2.segment(422, 462, (a, t, p) -> {

            class_243 starLook = a.position();
            class_243 flat = flatDirection(a, t);
            // The camera sweeps sideways from -24 s to 24 s while the look point sweeps the
            // opposite way, from 30 s to -30 s, giving a crossing pan. The second float swings
            // from 6 to -6.
            class_243 cartesian = starLook.method_1019(flat.method_1021(radius + 16.0 * s))
                    .method_1019(perpendicular(flat).method_1021(lerp(p, -24.0, 24.0) * s))
                    .method_1031(0.0, 4.0, 0.0);
            class_243 lookPoint = starLook.method_1019(flat.method_1021(radius - 30.0 * s))
                    .method_1019(perpendicular(flat).method_1021(lerp(p, 30.0, -30.0) * s))
                    .method_1031(0.0, lerp(p, 30.0, 90.0) * s, 0.0);
            return new CameraKeyframe(cartesian, lookPoint, 74f, (float) lerp(p, 6.0, -6.0));
        }));

        keys.add(CameraKeyframe2.segment(462, 494, (a, t, p) -> {

            class_243 starLook = a.position();
            class_243 flat = flatDirection(a, t);
            class_243 pos = starLook.method_1019(flat.method_1021(radius + lerp(p, 90.0, 70.0) * s))
                    .method_1019(perpendicular(flat).method_1021(30.0 * s))
                    .method_1031(0.0, lerp(p, 300.0, 270.0) * s, 0.0);
            return new CameraKeyframe(pos, starLook.method_1031(0.0, lerp(p, 40.0, 0.0) * s, 0.0), 72f, (float) lerp(p, 0.0, 6.0));
        }));

        keys.add(CameraKeyframe2.segment(494, 530, 8, (a, t, p) -> {

            class_243 starLook = a.position();
            class_243 flat = flatDirection(a, t);
            class_243 pos = starLook.method_1019(flat.method_1021(radius + lerp(p, 60.0, 30.0) * s))
                    .method_1019(perpendicular(flat).method_1021(lerp(p, 20.0, -10.0) * s))
                    .method_1031(0.0, lerp(p, 150.0, 60.0) * s, 0.0);
            // The look point drops from 40 s to 110 s below the anchor and closes in from 40 s
            // along flat to 0, tilting the view down onto the site.
            return new CameraKeyframe(pos, starLook.method_1019(flat.method_1021(lerp(p, 40.0, 0.0) * s)).method_1031(0.0, lerp(p, -40.0, -110.0) * s, 0.0), (float) lerp(p, 78.0, 72.0), 0f);
        }));

        keys.add(CameraKeyframe2.segment(530, 564, 10, (a, t, p) -> {

            // Closing shot returns to small offsets from the anchor's curve position, as in the
            // opening, looking 70 below the anchor.
            class_243 curve = a.positionAt(t);
            class_243 flat = flatDirection(a, t);
            class_243 pos = curve.method_1019(flat.method_1021(lerp(p, 3.2, 5.0)))
                    .method_1019(perpendicular(flat).method_1021(lerp(p, 1.4, 2.2)))
                    .method_1031(0.0, lerp(p, 1.9, 2.8), 0.0);
            return new CameraKeyframe(pos, a.position().method_1031(0.0, -70.0, 0.0), (float) lerp(p, 64.0, 72.0), 0f);
        }));

        return new CameraTrack(anchor, weapon.title, weapon.designation,
                weapon.color, 0, keys)
                .withoutFadeIn()
                .setSkippable()
                .setPriority(2);
    }
}
