/*
 * Builds the tesseract weapon's camera track from contiguous keyframe segments covering ticks 0 to
 * 678. It frames most shots around the effect's bottom and top centres rather than the anchor
 * alone. Most segments build a raw point from a flat direction and its perpendicular, scaled by
 * tessSize, then pass it through the effect camera helper's apply. The same helper is set as the
 * track's transition. The survey segment reads live elapsed ticks from CutsceneManager when they
 * exist, and the last segment keeps the camera inside the current cell while the anchor is below
 * the base.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.client.fx.TesseractEffect;
import cyou.rimuru.shootingstardemo.star.ShootingStarWeapon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

public final class TesseractCinematic {

    private TesseractCinematic() {}

    private static double lerp(float p, double min, double max) {
        return min + (max - min) * p;
    }

    /**
     * Measures the direction from the offset between the anchor at t and the supplied starLook
     * point, the bottom or top centre here, rather than from the anchor's own position. The same
     * fallback to the negated anchor direction applies when the flattened offset's method_1027 is
     * under 1.
     */
    private static class_243 flatDirection(CameraAnchor anchor, float t, class_243 starLook) {
        class_243 d = anchor.positionAt(t).method_1020(starLook);
        class_243 flat = new class_243(d.field_1352, 0.0, d.field_1350);
        return flat.method_1027() < 1.0 ? anchor.direction().method_1021(-1.0) : flat.method_1029();
    }

    private static class_243 perpendicular(class_243 flatDir) {
        return new class_243(-flatDir.field_1350, 0.0, flatDir.field_1352);
    }

    /**
     * Both branches give 0.5 at t 0.5, so the curve is continuous; it runs from 0 at t 0 to 1 at t
     * 1. It is steep near both ends and flat through the middle; for example, t 0.25 gives the
     * cube root of 0.0625, about 0.397.
     */
    private static float cubeRootEase(float t) {
        return t < 0.5f
                ? (float) Math.cbrt(t / 4.0f)
                : 1.0f - (float) Math.cbrt(2.0f * (1.0f - t)) / 2.0f;
    }

    /**
     * The weights are (1-t)², 2(1-t)t and t². At t 0.5 they are 0.25, 0.5 and 0.25, so the
     * midpoint leans strongly toward control.
     */
    private static class_243 quadraticBezier(class_243 start, class_243 control, class_243 end, double t) {
        double oneMinusT = 1.0 - t;
        return start.method_1021(oneMinusT * oneMinusT)
                .method_1019(control.method_1021(2.0 * oneMinusT * t))
                .method_1019(end.method_1021(t * t));
    }

    /**
     * x is clamped to 0..1 before the cubic 3v² - 2v³, so callers may pass progress that runs
     * before or past a window. For example, 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    private static float smoothstep(float x) {
        float v = Math.max(0.0f, Math.min(1.0f, x));
        return v * v * (3.0f - 2.0f * v);
    }

    /**
     * Start tick of the i-th 20-tick block from tick 474: i 0 to 3 gives 474, 494, 514 and 534.
     */
    private static int frameStart(int i) {
        return 474 + i * 20;
    }

    public static CameraTrack create(CameraAnchor anchor, TesseractEffect tesseract) {

        ShootingStarWeapon weapon = ShootingStarWeapon.TESSERACT;
        List<CameraKeyframe2> keys = new ArrayList<>();

        int packUpEnd = 8;
        int backDollyEnd = 358;
        // The 0.5 floor keeps scaled offsets from collapsing when the effect reports a tiny or
        // zero size.
        double tessSize = Math.max(tesseract.getTesseractSize(), 0.5);

        keys.add(CameraKeyframe2.segment(0, packUpEnd, (a, t, p) -> {

            class_243 curve = a.positionAt(t);
            class_243 lookAt = a.offsetFrom(curve, 0.36, 1.38, 0.62);
            return new CameraKeyframe(a.offsetFrom(curve, lerp(p, 1.35, 1.2), lerp(p, 1.7, 1.6), lerp(p, 2.1, 1.85)), lookAt, 40f, 0f);
        }));

        keys.add(CameraKeyframe2.segment(packUpEnd, 34, (a, t, p) -> {

            class_243 curve = a.positionAt(t);
            class_243 cartesian = a.offsetFrom(curve, 2.0, lerp(p, 14.0, 26.0), -lerp(p, 10.0, 18.0));
            // The look point rises 30 above the bottom centre while the camera offset climbs from
            // 14 to 26.
            class_243 top = tesseract.getBottomCenter().method_1031(0.0, lerp(p, 0.0, 30.0), 0.0);
            return new CameraKeyframe(cartesian, top, (float) lerp(p, 78.0, 84.0), 0f);
        }));

        keys.add(CameraKeyframe2.segment(34, 52, 3, (a, t, p) -> {

            class_243 base = tesseract.getBottomCenter();
            class_243 flat = flatDirection(a, t, base);
            // lead shrinks from 60 to 0 while climb grows quadratically from 40 to 460, so the
            // camera swings over the base as it rises. At p 0.5, lead is 30 and climb is 145.
            double lead = 60.0 * (1.0 - p);
            double climb = 40.0 + 420.0 * p * p;
            class_243 pos = base.method_1019(flat.method_1021(lead)).method_1031(0.0, climb, 0.0);
            pos = tesseract.getCameraHelper().apply(a, t, pos);
            return new CameraKeyframe(pos, base.method_1019(flat.method_1021(-20.0)), (float) lerp(p, 76.0, 84.0), 0f);
        }));

        // Rise high above the tesseract
        keys.add(CameraKeyframe2.segment(52, backDollyEnd, (a, t, p) -> {

            // 460 matches where the previous climb ends, so the hold starts without a jump. The
            // look point is offset (0, 40, 10) from the camera.
            class_243 base = tesseract.getBottomCenter().method_1031(0.0, 460.0, 0.0);
            class_243 pos = tesseract.getCameraHelper().apply(a, t, base);
            return new CameraKeyframe(pos, pos.method_1031(0.0, 40.0, 10.0), 70f, 0f);
        }));

        // Pull back from the tesseract, tilting the view up and back down
        keys.add(CameraKeyframe2.segment(backDollyEnd, 438, 2, (a, t, p) -> {

            class_243 base = tesseract.getBottomCenter();
            class_243 flat = flatDirection(a, t, base);
            float elapsed = CutsceneManager.getElapsedFor(a, t);
            // NaN means no live time is available, so progress is mapped back onto ticks 358..438;
            // for example, p 0.5 gives 398.
            float surveyTick = Float.isNaN(elapsed) ? backDollyEnd + p * (438 - backDollyEnd) : elapsed;
            // roll eases from 4 to 56 over ticks 358..388 and holds until 398, then eases to 20
            // over 398..432. dollyT runs 0 to 1 over 398..428, so the pull-back coincides with the
            // downward tilt.
            double roll = surveyTick < 398
                    ? lerp(smoothstep((surveyTick - backDollyEnd) / 30f), 4.0, 56.0)
                    : lerp(smoothstep((surveyTick - 398.0f) / 34f), 56.0, 20.0);
            double dollyT = lerp(smoothstep((surveyTick - 398.0f) / 30f), 0.0, 1.0);
            // With tessSize 1 and dollyT going from 0 to 1, the camera moves from 175 to 245 along
            // flat, 20 to 50 sideways and 6 to 36 up.
            class_243 cartesian = base.method_1019(flat.method_1021((175.0 + 70.0 * dollyT) * tessSize))
                    .method_1019(perpendicular(flat).method_1021((20.0 + 30.0 * dollyT) * tessSize))
                    .method_1031(0.0, 6.0 + 30.0 * dollyT, 0.0);
            cartesian = tesseract.getCameraHelper().apply(a, t, cartesian);
            // The look point sits 100 from the camera, along -flat tilted up by roll. Roll 0 looks
            // level, while 56 gives about 83 up and 56 out.
            class_243 outward = flat.method_1021(-1.0);
            double r = Math.toRadians(roll);
            class_243 lookPoint = cartesian.method_1019(outward.method_1021(Math.cos(r) * 100.0)).method_1031(0.0, Math.sin(r) * 100.0, 0.0);
            return new CameraKeyframe(cartesian, lookPoint, (float) lerp(p, 84.0, 88.0), 0f);
        }));

        // Wide side view, looking at the base
        keys.add(CameraKeyframe2.segment(438, 462, (a, t, p) -> {

            class_243 base = tesseract.getBottomCenter();
            class_243 flat = flatDirection(a, t, base);
            class_243 pos = base.method_1019(flat.method_1021(lerp(p, 200.0, 180.0) * tessSize)).method_1019(perpendicular(flat).method_1021(-50.0 * tessSize))
                    .method_1031(0.0, lerp(p, 120.0, 105.0), 0.0);
            pos = tesseract.getCameraHelper().apply(a, t, pos);
            return new CameraKeyframe(pos, base.method_1031(0.0, 10.0, 0.0), 80f, 0f);
        }));

        // Side-on view from a point in front of the tesseract
        keys.add(CameraKeyframe2.segment(462, frameStart(0), (a, t, p) -> {

            class_243 base = tesseract.getBottomCenter();
            class_243 flat = flatDirection(a, t, base);
            // The base is pushed out by 128 times the raw getTesseractSize plus 16, not by
            // tessSize; a size of 1 gives 144.
            base = base.method_1019(flat.method_1021(128.0 * tesseract.getTesseractSize() + 16.0));
            class_243 cartesian = base.method_1019(perpendicular(flat).method_1021(lerp(p, 150.0, 140.0))).method_1031(0.0, 6.0, 0.0);
            cartesian = tesseract.getCameraHelper().apply(a, t, cartesian);
            class_243 lookPoint = base.method_1019(perpendicular(flat).method_1021(-60.0 * tessSize)).method_1031(0.0, lerp(p, 10.0, 30.0), 0.0);
            return new CameraKeyframe(cartesian, lookPoint, 78f, (float) lerp(p, 3.0, -2.0));
        }));

        keys.add(CameraKeyframe2.segment(frameStart(0), frameStart(1), (a, t, p) -> {

            class_243 base = tesseract.getBottomCenter();
            class_243 flat = flatDirection(a, t, base);
            class_243 cartesian = base.method_1019(flat.method_1021(lerp(p, 150.0, 140.0) * tessSize)).method_1019(perpendicular(flat).method_1021(24.0 * tessSize))
                    .method_1031(0.0, 14.0, 0.0);
            cartesian = tesseract.getCameraHelper().apply(a, t, cartesian);
            return new CameraKeyframe(cartesian, base.method_1031(0.0, lerp(p, 90.0, 140.0), 0.0), 82f, (float) lerp(p, -2.0, 2.0));
        }));

        // Orbit around the tesseract
        keys.add(CameraKeyframe2.segment(frameStart(1), frameStart(2), 2, (a, t, p) -> {

            class_243 base = tesseract.getBottomCenter();
            class_243 flat = flatDirection(a, t, base);
            class_243 centre = base.method_1019(flat.method_1021(210.0 * tessSize)).method_1031(0.0, lerp(p, 70.0, 110.0), 0.0);
            class_243 cartesian = CameraAnchor.orbit(centre, base, lerp(p, -24.0, 12.0));
            cartesian = tesseract.getCameraHelper().apply(a, t, cartesian);
            return new CameraKeyframe(cartesian, base.method_1031(0.0, 90.0, 0.0), 80f, 0f);
        }));

        // Near the ground close to the centre, looking steeply up
        keys.add(CameraKeyframe2.segment(frameStart(2), frameStart(3), (a, t, p) -> {

            class_243 base = tesseract.getBottomCenter();
            class_243 flat = flatDirection(a, t, base);
            class_243 from = base.method_1019(flat.method_1021(40.0 * tessSize)).method_1019(perpendicular(flat).method_1021(-18.0 * tessSize));
            from = new class_243(from.field_1352, tesseract.cellIndexAt(from.field_1352, from.field_1350) + 2.5, from.field_1350);
            from = tesseract.getCameraHelper().apply(a, t, from);
            // Looks 200 up from the camera and 30 to 20 back along -flat, with the second float
            // rolling from 0 to 14.
            class_243 lookPoint = from.method_1019(flat.method_1021(-lerp(p, 30.0, 20.0))).method_1031(0.0, 200.0, 0.0);
            return new CameraKeyframe(from, lookPoint, 90f, (float) lerp(p, 0.0, 14.0));
        }));

        // Wide view from further out
        keys.add(CameraKeyframe2.segment(frameStart(3), 556, (a, t, p) -> {

            class_243 base = tesseract.getBottomCenter();
            class_243 flat = flatDirection(a, t, base);
            class_243 pos = base.method_1019(flat.method_1021(lerp(p, 230.0, 215.0) * tessSize)).method_1019(perpendicular(flat).method_1021(60.0 * tessSize))
                    .method_1031(0.0, lerp(p, 150.0, 175.0), 0.0);
            pos = tesseract.getCameraHelper().apply(a, t, pos);
            return new CameraKeyframe(pos, base.method_1031(0.0, 80.0, 0.0), 86f, 0f);
        }));

        // Curved glide between two views along a quadratic Bezier
        int glideStart = 556;
        int glideEnd = 648;
        keys.add(CameraKeyframe2.segment(glideStart, glideEnd, (a, t, p) -> {

            class_243 topPick = tesseract.getTopCenter();
            class_243 bottom = tesseract.getBottomCenter();
            class_243 flat = flatDirection(a, t, topPick);
            class_243 side = perpendicular(flat);
            // Progress is remapped through cubeRootEase onto the 92-tick span. The first 30 eased
            // ticks drive rise and the rest drive fly, so rise completes before fly starts. For
            // example, p 0.5 gives ease 46, rise 1, and fly as easeInOutCubic of 16/62, about
            // 0.26.
            float span = glideEnd - glideStart;
            float ease = cubeRootEase(p) * span;
            float rise = smoothstep(ease / 30.0f);
            float fly = CameraTrack.easeInOutCubic(Math.max(0.0f, Math.min(1.0f, (ease - 30.0f) / (span - 30.0f))));
            // bottomView stays near the top centre, and topView lies far out from the bottom
            // centre at 0.30 of the tesseract's height. control sits 35% of the way across
            // horizontally but 80% vertically, so the path climbs early and then travels outward.
            class_243 bottomView = topPick.method_1019(flat.method_1021(lerp(rise, 70.0, 84.0) * tessSize))
                    .method_1019(side.method_1021(26.0 * tessSize)).method_1031(0.0, lerp(rise, -14.0, -6.0), 0.0);
            class_243 topView = bottom.method_1019(flat.method_1021(200.0 * tessSize))
                    .method_1019(side.method_1021(70.0 * tessSize)).method_1031(0.0, 0.30 * (topPick.field_1351 - bottom.field_1351), 0.0);
            class_243 control = new class_243(
                    lerp(0.35f, bottomView.field_1352, topView.field_1352),
                    lerp(0.8f, bottomView.field_1351, topView.field_1351),
                    lerp(0.35f, bottomView.field_1350, topView.field_1350));
            class_243 cartesian = quadraticBezier(bottomView, control, topView, fly);
            cartesian = tesseract.getCameraHelper().apply(a, t, cartesian);
            // The look point sinks from the top centre by up to 0.18 of the height as fly reaches
            // 1. Both floats blend from rise-dependent values toward 84 and 0.
            class_243 lookPoint = topPick.method_1031(0.0, -0.18 * (topPick.field_1351 - bottom.field_1351) * fly, 0.0);
            return new CameraKeyframe(cartesian, lookPoint,
                    (float) lerp(fly, lerp(rise, 64.0, 74.0), 84.0),
                    (float) lerp(fly, lerp(rise, -6.0, 3.0), 0.0));
        }));

        // Close follow shot, kept inside the current cell while below the base
        keys.add(CameraKeyframe2.segment(648, 678, 10, (a, t, p) -> {

            class_243 curve = a.positionAt(t);
            class_243 flat = flatDirection(a, t, tesseract.getBottomCenter()).method_1021(-1.0);
            class_243 cartesian = curve.method_1019(flat.method_1021(-lerp(p, 3.2, 5.0)))
                    .method_1019(perpendicular(flat).method_1021(lerp(p, 1.4, 2.2)))
                    .method_1031(0.0, lerp(p, 1.9, 2.8), 0.0);
            // A negative index skips the clamping. Otherwise, while the anchor is over 2 below the
            // base, half keeps the camera 1 inside each cell edge; a cell size of 16 allows ±7
            // from the centre on field_1352 and field_1350, and field_1351 is left as is.
            int cell = tesseract.cellIndexOrNone(curve.field_1352, curve.field_1350);
            if (cell >= 0 && a.positionAt(t).field_1351 < tesseract.getBottomCenter().field_1351 - 2.0) {
                class_243 c = tesseract.getCellCenter(cell);
                double half = tesseract.getCellSize() * 0.5 - 1.0;
                cartesian = new class_243
                (
                        Math.max(c.field_1352 - half, Math.min(c.field_1352 + half, cartesian.field_1352)),
                        cartesian.field_1351,
                        Math.max(c.field_1350 - half, Math.min(c.field_1350 + half, cartesian.field_1350))
                );
            }
            cartesian = tesseract.getCameraHelper().apply(a, t, cartesian);
            return new CameraKeyframe(cartesian, tesseract.getTopCenter(), (float) lerp(p, 64.0, 72.0), 0f);
        }));

        // setTransition hands the track the same camera helper that adjusts each shot's position.
        return new CameraTrack(anchor, weapon.title, weapon.designation,
                weapon.color, 0, keys)
                .withoutFadeIn()
                .setSkippable()
                .setPriority(2)
                .setTransition(tesseract.getCameraHelper());
    }
}
