/*
 * Builds the camera track for the Tesseract shooting-star sequence as an ordered list of pose
 * segments. Each segment is a lambda that turns a PoseSource, a base time and a blend factor t
 * into a CameraPose. Many segments take a planar direction from the pose source toward the scene
 * center, place the camera at scaled offsets along it and its perpendicular, and pass that point
 * through scene.getRenderer().adjust before building the pose. Private helpers supply blending,
 * easing, the Bezier curve and the 20-frame beat spacing. The list is wrapped in a CinematicTrack
 * carrying ShootingStarModel.TESSERACT's group, name and color, with the same renderer installed
 * as the pose modifier.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.client.fx.TesseractScene;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

/**
 * Tesseract 流星追逐的电影运镜轨道。
 */
public final class Cinematics {

    /**
     * Private constructor keeps the class static-only; buildCinematic is its only public entry
     * point.
     */
    private Cinematics() {}

    /**
     * Unclamped linear blend: a at t = 0, b at t = 1, so t = 0.25 between 150 and 140 gives 147.5.
     * Because t is a float, the Seg8 control point passes 0.35f and 0.8f literals.
     */
    private static double lerp(float t, double a, double b) { return a + (b - a) * t; }

    /**
     * Drops the middle component of the offset from target to the pose at t, so only the first and
     * third components steer the result, which is then normalized with method_1029.
     */
    private static class_243 horizontalDirection(PoseSource ctx, float t,
            class_243 target) {
        class_243 dir = ctx.positionAt(t).method_1020(target);
        class_243 horizontal = new class_243(dir.field_1352, 0.0, dir.field_1350);
        // An offset whose method_1027 is below 1 is not normalized; lookDirection multiplied by -1
        // is returned instead, so callers always get a direction to scale.
        if (horizontal.method_1027() < 1.0) {
            return ctx.lookDirection().method_1021(-1.0);
        }
        return horizontal.method_1029();
    }

    /**
     * Swaps the first and third components and negates the new first one, a quarter turn in that
     * plane: (1, 0, 0) becomes (0, 0, 1) and (0, 0, 1) becomes (-1, 0, 0). The result is at right
     * angles to the input and keeps its length.
     */
    private static class_243 perpendicular(class_243 direction) {
        return new class_243(-direction.field_1350, 0.0, direction.field_1352);
    }

    /**
     * Two cube-root halves that meet at 0.5 when t = 0.5 and reach 0 and 1 at the ends. The curve
     * is steep near the ends and flat in the middle, e.g. 0.25 maps to about 0.397 and 0.75 to
     * about 0.603. The input is not clamped.
     */
    private static float easeInOut(float t) {
        return t < 0.5f
                ? (float) Math.cbrt(t / 4.0f)
                : 1.0f - (float) Math.cbrt(2.0f * (1.0f - t)) / 2.0f;
    }

    private static class_243 quadraticBezier(class_243 start, class_243 control,
            class_243 end, double t) {
        // The weights (1-t)², 2(1-t)t and t² sum to 1. At t = 0.5 they are 0.25, 0.5 and 0.25, so
        // the curve starts at start, ends at end and only leans toward control.
        double inv = 1.0 - t;
        return start.method_1021(inv * inv)
                .method_1019(control.method_1021(2.0 * inv * t))
                .method_1019(end.method_1021(t * t));
    }

    private static float smoothstep(float t) {
        // Clamping first holds values outside [0,1] at the ends; 3t² - 2t³ then gives 0.15625 at
        // 0.25 and 0.5 at 0.5, with zero slope at both ends, so the phases built on it start and
        // stop without jumps.
        float clamped = Math.max(0.0f, Math.min(1.0f, t));
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    // Beats from frame 474 on are 20 frames apart
    private static int segmentOffset(int segmentIndex) {
        // Indices 0 to 3 give 474, 494, 514 and 534, the boundaries shared by Seg5 through Seg7.
        return 474 + segmentIndex * 20;
    }

    /**
     * Each segment starts where the previous one ends, so the list covers 0-8, 8-34, 34-52,
     * 52-358, 358-438, 438-462, 462-474, then 20-frame beats to 534, then 534-556, 556-648 and
     * 648-678 with no gaps. The lambdas call the scene getters on every evaluation, but
     * montageScale is fixed once here.
     */
    public static CinematicTrack buildCinematic(
            PoseSource poseProvider, TesseractScene scene) {
        ShootingStarModel model = ShootingStarModel.TESSERACT;
        final int riseFrame = 40;
        final int horizontalViewedFrames = 358;
        // The 0.5 floor stops montage distances from shrinking further: a scale of 0.3 still uses
        // 0.5, so a radius of 175 stays 87.5.
        final double montageScale = Math.max(scene.getScale(), 0.5);
        List<PoseSegment> segs = new ArrayList<>();

        // Seg0: initial establishing shot
        segs.add(PoseSegment.create(0, 8, (p, base, t) -> {
            // Seg0 and Seg1 place the camera with offsetRelative around the pose at base and skip
            // the renderer adjust used by later segments.
            class_243 catcherPos = p.positionAt(base);
            class_243 look = p.offsetRelative(catcherPos, 0.36, 1.38, 0.62);
            // The three offsets ease from 1.35, 1.7, 2.1 to 1.2, 1.6, 1.85 while the look point
            // stays fixed.
            class_243 cameraPos = p.offsetRelative(catcherPos,
                    lerp(t, 1.35, 1.2),
                    lerp(t, 1.7, 1.6),
                    lerp(t, 2.1, 1.85));
            return new CameraPose(cameraPos, look, 40.0f, 0.0f);
        }));

        // Seg1: pickup reveal - fast pull up
        segs.add(PoseSegment.create(8, riseFrame - 6, (p, base, t) -> {
            class_243 catcherPos = p.positionAt(base);
            class_243 cameraPos = p.offsetRelative(catcherPos, 2.0,
                    lerp(t, 14.0, 26.0), -lerp(t, 10.0, 18.0));
            // The look point climbs from 0 to 30 above the scene center while fov widens from 78
            // to 84.
            return new CameraPose(cameraPos, scene.getCenter()
                    .method_1031(0.0, lerp(t, 0.0, 30.0), 0.0),
                    (float) lerp(t, 78.0, 84.0), 0.0f);
        }));

        // Seg2: rise-and-spin - circle the center while rising fast
        segs.add(PoseSegment.createSteps(riseFrame - 6, riseFrame + 12, 3, (p, base, t) -> {
            class_243 center = scene.getCenter();
            class_243 awayFromCenter = horizontalDirection(p, base, center);
            // riseSpeed falls from 60 to 0 while the height term 40 + 420t² grows: 40 at the
            // start, 145 at t = 0.5 and 460 at the end. At t = 1 this matches Seg3's fixed 460
            // with no planar offset, so the hand-off has no jump before adjust.
            double riseSpeed = 60.0 * (1.0 - t);
            class_243 cameraPos = scene.getRenderer().adjust(p, base, center
                    .method_1019(awayFromCenter.method_1021(riseSpeed))
                    .method_1031(0.0, 40.0 + 420.0 * t * t, 0.0));
            return new CameraPose(cameraPos, center.method_1019(
                    awayFromCenter.method_1021(-20.0)),
                    (float) lerp(t, 76.0, 84.0), 0.0f);
        }));

        // Seg3: high panorama above rising Tesseract
        segs.add(PoseSegment.create(riseFrame + 12, horizontalViewedFrames, (p, base, t) -> {
            // The camera sits 460 above the center for all t, and the look point is a fixed (0,
            // 40, 10) offset from the camera, so the view holds for the whole 306-frame stretch.
            class_243 cameraPos = scene.getRenderer().adjust(p, base,
                    scene.getCenter().method_1031(0.0, 460.0, 0.0));
            return new CameraPose(cameraPos,
                    cameraPos.method_1031(0.0, 40.0, 10.0),
                    70.0f, 0.0f);
        }));

        // Seg4: column catch montage and early-climb chase
        segs.add(PoseSegment.createSteps(horizontalViewedFrames, 438, 2,
                (p, base, t) -> {
            class_243 center = scene.getCenter();
            class_243 viewDirection = horizontalDirection(p, base, center);
            // Progress from CinematicController is used first. When it is NaN, t is mapped onto
            // 358-438 instead, so t = 0.5 gives frame 398.
            float frame = CinematicController.getCasterProgress(p, base);
            if (Float.isNaN(frame)) {
                frame = horizontalViewedFrames + t * (438 - horizontalViewedFrames);
            }

            // tilt the view upward, then partly back down after frame 398
            float orbitWindTime = 30.0f;
            // The intro is at full strength 30 frames in (388), tilting from 4 to 56 degrees; the
            // outro runs from 398 to 432 and brings the tilt to 20. At 398 the intro is 1 and the
            // outro 0, so both branches give 56 and the switch has no jump.
            float orbitIntroProgress = smoothstep((frame
                    - horizontalViewedFrames) / orbitWindTime);
            float orbitOutroProgress = smoothstep((frame - 398.0f)
                / 34.0f);
            double montageOrbitAngleDeg;
            if (frame < 398.0f) {
                montageOrbitAngleDeg = lerp(orbitIntroProgress, 4.0, 56.0);
            } else {
                montageOrbitAngleDeg = lerp(orbitOutroProgress, 56.0, 20.0);
            }

            // pull back, aside and up after frame 398
            float pullBackProgress = smoothstep((frame - 398.0f) / 30.0f);
            double montageRadius = 175.0 + 70.0 * lerp(pullBackProgress,
                0.0, 1.0);
            double montageSide = 20.0 + 30.0 * lerp(pullBackProgress, 0.0,
                1.0);
            double montageHeight = 6.0 + 30.0 * lerp(pullBackProgress,
                0.0, 1.0);

            class_243 cameraPos = scene.getRenderer().adjust(p, base, center
            .method_1019(viewDirection.method_1021(montageRadius * montageScale))
            .method_1019(perpendicular(viewDirection).method_1021(
                montageSide * montageScale))
            .method_1031(0.0, montageHeight, 0.0));
            class_243 back = viewDirection.method_1021(-1.0);
            // The 100-unit look reach is split by the tilt. At 56 degrees about 55.9 goes along
            // back and 82.9 into the middle component; at 4 degrees nearly all of it goes along
            // back.
            double tiltRad = Math.toRadians(montageOrbitAngleDeg);
            class_243 look = cameraPos.method_1019(
                back.method_1021(Math.cos(tiltRad) * 100.0))
                .method_1031(0.0, Math.sin(tiltRad) * 100.0, 0.0);
            // fov follows the segment's t, not frame.
            return new CameraPose(cameraPos, look,
                (float) lerp(t, 84.0, 88.0), 0.0f);
        }));

        // Seg4.5: climb through the central column
        segs.add(PoseSegment.create(438, 462, (p, base, t) -> {
            class_243 center = scene.getCenter();
            class_243 viewDirection = horizontalDirection(p, base, center);
            // Distance goes from 200 to 180 times montageScale and height from 120 to 105. The
            // perpendicular offset of -50 has the opposite sign from Seg4's.
            class_243 cameraPos = scene.getRenderer().adjust(p, base, center
                    .method_1019(viewDirection.method_1021(lerp(t, 200.0, 180.0) * montageScale))
                    .method_1019(perpendicular(viewDirection).method_1021(-50.0
                            * montageScale))
                    .method_1031(0.0, lerp(t, 120.0, 105.0), 0.0));
            return new CameraPose(cameraPos, center.method_1031(0.0, 10.0, 0.0),
                    80.0f, 0.0f);
        }));

        // Seg5: hero orbit near the Tesseract
        segs.add(PoseSegment.create(462,
            segmentOffset(0), (p, base, t) -> {
            class_243 center = scene.getCenter();
            class_243 viewDirection = horizontalDirection(p, base, center);
            // This uses scene.getScale() directly, not montageScale, so the 0.5 floor does not
            // apply; at scale 1 the point lies 144 out (128 + 16).
            class_243 rightTarget = center.method_1019(viewDirection.method_1021(
                    128.0 * scene.getScale() + 16.0));
            class_243 cameraPos = scene.getRenderer().adjust(p, base, rightTarget
                    .method_1019(perpendicular(viewDirection).method_1021(
                            lerp(t, 150.0, 140.0)))
                    .method_1031(0.0, 6.0, 0.0));
            class_243 look = rightTarget.method_1019(perpendicular(viewDirection)
                    .method_1021(-60.0 * montageScale))
                    .method_1031(0.0, lerp(t, 10.0, 30.0), 0.0);
            // Roll eases from 3 to -2, and Seg5.2 starts at -2, so roll is continuous across 474.
            return new CameraPose(cameraPos, look, 78.0f, (float) lerp(t, 3.0, -2.0));
        }));

        // Seg5.2: orbit-settle beat
        segs.add(PoseSegment.create(segmentOffset(0), segmentOffset(1), (p, base, t) -> {
            class_243 center = scene.getCenter();
            class_243 viewDirection = horizontalDirection(p, base, center);
            class_243 cameraPos = scene.getRenderer().adjust(p, base, center
                    .method_1019(viewDirection.method_1021(lerp(t, 150.0, 140.0)
                        * montageScale))
                    .method_1019(perpendicular(viewDirection).method_1021(24.0
                        * montageScale))
                    .method_1031(0.0, 14.0, 0.0));
            // The look point rises from 90 to 140 above the center while roll goes from -2 to 2.
            return new CameraPose(cameraPos, center.method_1031(0.0, lerp(t,
                90.0, 140.0), 0.0), 82.0f, (float) lerp(t, -2.0, 2.0));
        }));

        // Seg5.5: rotate around the center while rising
        segs.add(PoseSegment.createSteps(segmentOffset(1), segmentOffset(2), 2,
                (p, base, t) -> {
            class_243 center = scene.getCenter();
            class_243 horizontal = horizontalDirection(p, base, center);
            // The orbit point lies 210 times montageScale out and 70 to 110 up; rotateAround then
            // swings it about the center by an amount going from -24 to 12.
            class_243 orbit = center.method_1019(horizontal.method_1021(210.0
                    * montageScale)).method_1031(0.0, lerp(t, 70.0, 110.0), 0.0);
            class_243 cameraPos = scene.getRenderer().adjust(p, base,
                    PoseSource.rotateAround(orbit, center, lerp(t, -24.0, 12.0)));
            class_243 look = center.method_1031(0.0, 90.0, 0.0);
            return new CameraPose(cameraPos, look, 80.0f, 0.0f);
        }));

        // Seg6: low shot beside the body, looking up
        segs.add(PoseSegment.create(segmentOffset(2), segmentOffset(3), (p, base, t) -> {
            class_243 center = scene.getCenter();
            class_243 forward = horizontalDirection(p, base, center);
            // The offset is 40 along forward and -18 along its perpendicular, both scaled. Below,
            // the middle component is replaced by the cell floor at that spot plus 2.5, so the
            // height follows the floor, not the center.
            class_243 rightOfBody = center.method_1019(forward.method_1021(
                    40.0 * montageScale))
                    .method_1019(perpendicular(forward).method_1021(-18.0
                            * montageScale));

            class_243 pos = new class_243(rightOfBody.field_1352,
                    scene.getCellFloorAt(rightOfBody.field_1352, rightOfBody.field_1350) + 2.5,
                    rightOfBody.field_1350);
            class_243 cameraPos = scene.getRenderer().adjust(p, base, pos);
            // The look point is 200 up and 30 to 20 along the negated forward, so the view points
            // steeply upward while roll grows from 0 to 14.
            class_243 look = cameraPos.method_1019(forward.method_1021(-lerp(t,
                    30.0, 20.0))).method_1031(0.0, 200.0, 0.0);
            return new CameraPose(cameraPos, look, 90.0f, (float) lerp(t, 0.0, 14.0));
        }));

        // Seg7: reposition after the reveal
        segs.add(PoseSegment.create(segmentOffset(3),
            556, (p, base, t) -> {
            class_243 center = scene.getCenter();
            class_243 viewDirection = horizontalDirection(p, base, center);
            // Distance goes from 230 to 215 and is scaled; height goes from 150 to 175 and is not.
            // The target stays 80 above the center.
            class_243 side = center.method_1019(viewDirection.method_1021(
                    lerp(t, 230.0, 215.0) * montageScale))
                    .method_1019(perpendicular(viewDirection).method_1021(60.0
                            * montageScale));
            class_243 cameraPos = scene.getRenderer().adjust(p, base,
                    side.method_1031(0.0, lerp(t, 150.0, 175.0), 0.0));
            return new CameraPose(cameraPos, center.method_1031(0.0, 80.0, 0.0),
                    86.0f, 0.0f);
        }));

        // Seg8: reposition - Bézier swoop
        segs.add(PoseSegment.create(556,
            556 + 92, (p, base, t) -> {
            class_243 top = scene.getTopCenter();
            class_243 center = scene.getCenter();
            // The direction here is taken toward getTopCenter rather than getCenter.
            class_243 viewDirection = horizontalDirection(p, base, top);
            class_243 perp = perpendicular(viewDirection);
            float flyOutFrames = 30.0f;
            float flyInFrames = 92.0f;
            // easeInOut(t) is stretched over 92 eased frames. The first 30 drive rotatePhase and
            // the remaining 62 drive translatePhase, so rotation ends before translation starts.
            // At t = 0.5 there are 46 frames: rotatePhase is already 1 and the translation input
            // is 16/62, about 0.26.
            float frames = easeInOut(t) * flyInFrames;
            float rotatePhase = smoothstep(frames / flyOutFrames);
            // The control point below sits 35% of the way from start to end in the first and third
            // components but 80% in the middle one. At translatePhase 0.5 the height therefore
            // covers 65% of its gap while the planar position covers only 42.5%.
            float translatePhase = CinematicTrack.easeInOutCubic(Math.max(0.0f,
                    Math.min(1.0f,(frames - flyOutFrames)/(flyInFrames - flyOutFrames))));

            // 起始点：顶部中心附近
            class_243 start = top.method_1019(viewDirection.method_1021(
                    lerp(rotatePhase, 70.0, 84.0) * montageScale))
                    .method_1019(perp.method_1021(26.0 * montageScale))
                    .method_1031(0.0, lerp(rotatePhase, -14.0, -6.0), 0.0);

            // 终点：中心外侧的远处
            class_243 end = center.method_1019(viewDirection.method_1021(200.0
                    * montageScale))
                    .method_1019(perp.method_1021(70.0 * montageScale))
                    .method_1031(0.0, 0.3 * (top.field_1351 - center.field_1351), 0.0);

            // 贝塞尔控制点
            class_243 control = new class_243(
                    lerp(0.35f, start.field_1352, end.field_1352),
                    lerp(0.8f,start.field_1351,end.field_1351),
                    lerp(0.35f, start.field_1350, end.field_1350));

            // 相机位置 = 贝塞尔曲线
            class_243 cameraPos = scene.getRenderer().adjust(p, base, quadraticBezier(start,
                    control, end, translatePhase));

            // 朝向 + FOV + ROLL 全部插值
            class_243 look = top.method_1031(0.0, -0.18 * (top.field_1351 - center.field_1351)
                    * translatePhase, 0.0);
            // While translatePhase is still 0, the outer lerp returns the inner value: fov runs 64
            // to 74 and roll -6 to 3. Translation then blends fov toward 84 and roll toward 0.
            float endFov = (float) lerp(translatePhase, lerp(rotatePhase,
                    64.0, 74.0), 84.0);
            float endRoll = (float) lerp(translatePhase, lerp(rotatePhase,-6.0,3.0),0.0);
            return new CameraPose(cameraPos, look, endFov, endRoll);
        }));

        // Seg9: close chase behind the catcher
        segs.add(PoseSegment.createSteps(556 + 92, 678, 10,
                (p, base, t) ->{
            // Seg9 stays a few units from the pose: 3.2 to 5, 1.4 to 2.2 and 1.9 to 2.8, split
            // into ten steps by createSteps.
            class_243 pos = p.positionAt(base);
            class_243 forward = horizontalDirection(p, base, scene.getCenter());
            class_243 backward = forward.method_1021(-1.0);
            double behind = lerp(t, 3.2, 5.0);
            double side = lerp(t, 1.4, 2.2);
            double lift = lerp(t, 1.9, 2.8);
            class_243 cameraPos = pos.method_1019(backward.method_1021(-behind))
                    .method_1019(perpendicular(backward).method_1021(side))
                    .method_1031(0.0, lift, 0.0);
            // The cell index comes from the pose's first and third components. The clamp runs only
            // for a non-negative index when the pose is more than 2 below the center's height.
            int cell = scene.getCellIndexAt(pos.field_1352, pos.field_1350);
            // Below the center, keep the camera inside the catcher's cell
            if (cell >= 0 && p.positionAt(base).field_1351 < scene.getCenter().field_1351
                - 2.0) {
                class_243 cellCenter = scene.getCellCenter(cell);
                // Keeps a 1-unit margin from the cell edges. With a cell size of 10, the first and
                // third components stay within 4 of the cell center, and the height is untouched.
                double half = scene.getCellSize() * 0.5 - 1.0;
                cameraPos = new class_243(
                        Math.max(cellCenter.field_1352 - half, Math.min(cellCenter.field_1352 + half,
                            cameraPos.field_1352)),
                        cameraPos.field_1351,
                        Math.max(cellCenter.field_1350 - half, Math.min(cellCenter.field_1350 + half,
                            cameraPos.field_1350)));
            }
            // Clamping runs before adjust, so adjust receives the clamped position.
            cameraPos = scene.getRenderer().adjust(p, base, cameraPos);
            return new CameraPose(cameraPos, scene.getTopCenter(),
                    (float) lerp(t, 64.0, 72.0), 0.0f);
        }));

        // The track starts at 0 with the segments in list order. The renderer whose adjust the
        // segments already call is also passed to setPoseModifier.
        return new CinematicTrack(poseProvider, model.group, model.displayName, model.color,
                0, segs).withoutFadeIn().makeSkippable().setPriority(2)
                .setPoseModifier(scene.getRenderer());
    }
}
