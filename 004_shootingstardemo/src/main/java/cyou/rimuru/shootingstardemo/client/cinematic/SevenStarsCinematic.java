/*
 * Builds the camera track for the seven-star spell. It starts with close shots near the viewer,
 * climbs above the constellation center to a long high hold, then gives each of the seven stars an
 * approach shot and a crater shot timed from SevenStarsSpell's crater start ticks. Wide orbit
 * shots, a close look at star 4 and a return beside the viewer follow. Star positions and the
 * center are fetched from the effect inside each lambda, so every evaluation re-reads them. Most
 * later positions pass through clampToRadius, which limits their distance from the viewer and
 * keeps them above terrain, and through createKeyframe, which also applies
 * CameraCollision.findClearPoint toward the target.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.client.fx.ConstellationCinematic;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarWeapon;
import cyou.rimuru.shootingstardemo.star.StarCurve;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class SevenStarsCinematic {
    private SevenStarsCinematic() {
    }

    /**
     * Linear blend from start at progress 0 to end at 1; for example, 84 to 76 at 0.5 gives 80.
     */
    private static double lerp(float progress, double start, double end) {
        return start + (end - start) * progress;
    }

    // Horizontal direction from the point towards the viewer; falls back to the reversed facing when too close.
    private static class_243 getHeadingFrom(CameraAnchor anchor, float progress, class_243 point) {
        // Measured from the given point rather than a fixed origin, so each star and the
        // constellation center get their own heading toward the viewer.
        class_243 direction = anchor.getViewerPosition(progress).method_1020(point);
        class_243 planar = new class_243(direction.field_1352, 0.0, direction.field_1350);
        return planar.method_1027() < 1.0 ? anchor.getFacing().method_1021(-1.0) : planar.method_1029();
    }

    /**
     * Quarter turn in the horizontal plane. The final segment applies it to the reversed heading,
     * which flips the side compared with applying it to the heading itself.
     */
    private static class_243 perpendicular(class_243 direction) {
        return new class_243(-direction.field_1350, 0.0, direction.field_1352);
    }

    // Pulls the point horizontally back within render distance of the viewer, then keeps it above terrain.
    private static class_243 clampToRadius(CameraAnchor anchor, float progress, class_243 point) {
        class_243 position = anchor.getViewerPosition(progress);
        class_243 delta = new class_243(
                point.field_1352 - position.field_1352,
                0.0,
                point.field_1350 - position.field_1350
        );
        // Only horizontal separation counts because the vertical part was zeroed, so a point high
        // above the viewer is never pulled in.
        double distance = delta.method_1033();
        // The limit is the client option value × 16 − 26, floored at 96: a value of 12 gives 166,
        // and a value of 6 gives 70, which is raised to 96.
        double maximumDistance = Math.max(
                96.0,
                class_310.method_1551().field_1690.method_38521() * 16.0 - 26.0
        );
        // A point at the viewer's own horizontal position has distance 0 and returns here, so the
        // division below never sees zero.
        if (distance <= maximumDistance) {
            return CameraCollision.clampAboveTerrain(point, 2.5);
        }

        // Otherwise the point moves along the same horizontal line to exactly the limit and keeps
        // its height: a point 200 out with a limit of 166 lands 166 out in the same direction.
        return CameraCollision.clampAboveTerrain(
                new class_243(
                        position.field_1352 + delta.field_1352 / distance * maximumDistance,
                        point.field_1351,
                        position.field_1350 + delta.field_1350 / distance * maximumDistance
                ),
                2.5
        );
    }

    /**
     * Only the position goes through findClearPoint, with the target and 160; the target passes
     * through unchanged. The segments before the star shots and the final segment build
     * CameraKeyframe directly and skip this step.
     */
    private static CameraKeyframe createKeyframe(
            class_243 desiredPosition,
            class_243 target,
            float fov,
            float roll
    ) {
        return new CameraKeyframe(
                CameraCollision.findClearPoint(desiredPosition, target, 160.0),
                target,
                fov,
                roll
        );
    }

    // Centroid of the seven star positions.
    private static class_243 averageOffset(ConstellationCinematic fx) {
        // Starts from the zero vector, adds star indices 0 to 6 and scales by one seventh. It runs
        // again on every call.
        class_243 total = class_243.field_1353;
        for (int starIndex = 0; starIndex < 7; starIndex++) {
            total = total.method_1019(fx.getStarPosition(starIndex));
        }

        return total.method_1021(1.0 / 7.0);
    }

    public static CameraTrack createSevenStarsCinematic(
            CameraAnchor anchor,
            ConstellationCinematic fx
    ) {
        // The scale is read once and captured by the lambdas, unlike star positions, which are
        // fetched on each call.
        double scale = fx.getScale();
        ShootingStarWeapon weapon = ShootingStarWeapon.SEVEN_STARS;
        List<CameraKeyframe2> kf = new ArrayList<>();
        int constellationStart = 58;
        int constellationEnd = 272;

        // Ticks 0 to 8 ease the position across anchor-relative offsets from (1.35, 1.70, 2.10) to
        // (1.20, 1.60, 1.85), with a fixed target and FOV 40.
        kf.add(CameraKeyframe2.of(0, 8, (a, f, p) -> {
            class_243 defaultPosition = a.getViewerPosition(f);
            class_243 look = a.offsetFrom(defaultPosition, 0.36, 1.38, 0.62);
            return new CameraKeyframe(
                    a.offsetFrom(
                            defaultPosition,
                            lerp(p, 1.35, 1.20),
                            lerp(p, 1.70, 1.60),
                            lerp(p, 2.10, 1.85)
                    ),
                    look,
                    40.0F,
                    0.0F
            );
        }));

        // Ticks 8 to 24 lift the camera, with the second offset going from 28 to 44 and the third
        // from −20 to −28, aim 12 below the origin and widen FOV from 74 to 80.
        kf.add(CameraKeyframe2.of(8, 24, (a, f, p) -> {
            class_243 position = a.offsetFrom(a.getViewerPosition(f), 4.0, lerp(p, 28.0, 44.0), -lerp(p, 20.0, 28.0));
            return new CameraKeyframe(
                    position,
                    a.getOrigin().method_1031(0, -12.0, 0),
                    (float)lerp(p, 74.0, 80.0),
                    0.0F
            );
        }));

        // Ticks 24 to 52 keep the camera near the viewer while the target rises over the center
        // from 60% to 100% of StarCurve.startHeight, and roll swings from −4 to 6.
        kf.add(CameraKeyframe2.ofEased(24, constellationStart - 6, 4, (a, f, p) -> {
            class_243 position = a.offsetFrom(a.getViewerPosition(f), 1.20, 1.90, -1.60);
            class_243 look = averageOffset(fx)
                    .method_1031(0, StarCurve.startHeight(scale) * lerp(p, 0.60, 1.0), 0);
            return new CameraKeyframe(
                    position,
                    look,
                    (float)lerp(p, 84.0, 76.0),
                    (float)lerp(p, -4.0, 6.0)
            );
        }));

        // Ticks 52 to 70 climb above the center by 20 + 420p² (125 at p = 0.5, 440 at the end).
        // The clamped point is the camera position, and the target 100 above it is offset 12
        // horizontally, so the view direction is never exactly vertical.
        kf.add(CameraKeyframe2.ofEased(
                constellationStart - 6,
                constellationStart + 12,
                3,
                (a, f, p) -> {
                    class_243 constellationCenter = averageOffset(fx);
                    class_243 look = constellationCenter.method_1031(
                            0,
                            20.0 + 420.0 * p * p,
                            0
                    );
                    look = clampToRadius(a, f, look);
                    return new CameraKeyframe(
                            look,
                            look.method_1031(0, 100.0, 12.0),
                            76.0F,
                            0.0F
                    );
                }
        ));

        // Ticks 70 to 272 hold the camera 460 above the center, clamped, aiming 40 higher and 10
        // off to the side.
        kf.add(CameraKeyframe2.of(
                constellationStart + 12,
                constellationEnd,
                (a, f, p) -> {
                    class_243 constellationCenter = averageOffset(fx);
                    class_243 look = constellationCenter.method_1031(0, 460.0, 0);
                    look = clampToRadius(a, f, look);
                    return new CameraKeyframe(
                            look,
                            look.method_1031(0, 40.0, 10.0),
                            70.0F,
                            0.0F
                    );
                }
        ));

        // Each star adds two ranges. Star 0's approach starts at constellationEnd, and each later
        // approach starts at the previous star's crater start + 6, exactly where that star's
        // crater shot ends.
        for (int starIndex = 0; starIndex < 7; starIndex++) {
            int craterStart = SevenStarsSpell.getCraterStartTick(starIndex);
            int previousEnd = starIndex == 0
                    ? constellationEnd
                    : SevenStarsSpell.getCraterStartTick(starIndex - 1) + 6;
            // The last star's crater shot lasts 10 ticks instead of 6, and constellationComplete
            // below uses the same +10, so the orbit range starts where it ends.
            int craterEnd = starIndex < 6 ? craterStart + 6 : craterStart + 10;
            // An effectively final copy, so each lambda captures the index of its own iteration.
            int finalStarIndex = starIndex;

            kf.add(CameraKeyframe2.of(
                    previousEnd,
                    craterStart,
                    (a, f, p) -> {
                        class_243 starTarget = fx.getStarPosition(finalStarIndex);
                        class_243 heading = getHeadingFrom(a, f, starTarget);
                        // Approach: the camera sits impactRadius + 48 out from the star toward the
                        // viewer, 40 to the side and 3 up. The target descends as startHeight × (1
                        // − p)^0.75 × 0.85, about 0.505 × startHeight at p = 0.5.
                        class_243 look = starTarget
                                .method_1019(
                                        heading.method_1021(StarCurve.impactRadius(finalStarIndex, scale) + 48.0)
                                )
                                .method_1019(perpendicular(heading).method_1021(40.0))
                                .method_1031(0, 3.0, 0);
                        look = clampToRadius(a, f, look);

                        // The max holds the target at 14 × scale at the end of the approach, where
                        // the falling term reaches zero.
                        return createKeyframe(
                                look,
                                starTarget.method_1031(
                                        0,
                                        Math.max(
                                                StarCurve.startHeight(scale)
                                                        * Math.pow(Math.max(1.0 - p, 0.0), 0.75)
                                                        * 0.85,
                                                14.0 * scale
                                        ),
                                        0
                                ),
                                (float)lerp(p, 72.0, 66.0),
                                (float)lerp(p, 2.0, -2.0)
                        );
                    }
            ));

            kf.add(CameraKeyframe2.of(
                    craterStart,
                    craterEnd,
                    (a, f, p) -> {
                        class_243 starTarget = fx.getStarPosition(finalStarIndex);
                        class_243 heading = getHeadingFrom(a, f, starTarget);
                        double impactRadius = StarCurve.impactRadius(finalStarIndex, scale);
                        // Crater shot: the camera backs off to 1.25 × impactRadius + 30, on the
                        // side opposite the approach (−60), at 30 + 0.35 × impactRadius up. An
                        // impactRadius of 40 gives 80 out and 44 up, aimed 6 × scale above the
                        // star.
                        class_243 outerLook = starTarget
                                .method_1019(
                                        heading.method_1021(impactRadius * 1.25 + 30.0)
                                )
                                .method_1019(perpendicular(heading).method_1021(-60.0))
                                .method_1031(0, 30.0 + impactRadius * 0.35, 0);
                        outerLook = clampToRadius(a, f, outerLook);

                        return createKeyframe(
                                outerLook,
                                starTarget.method_1031(0, 6.0 * scale, 0),
                                (float)lerp(p, 76.0, 80.0),
                                (float)lerp(p, -3.0, 0.0)
                        );
                    }
            ));
        }

        // The next range starts when the last crater shot ends and runs to the fixed tick 440.
        int constellationComplete = SevenStarsSpell.getCraterStartTick(6) + 10;
        kf.add(CameraKeyframe2.ofEased(
                constellationComplete,
                440,
                4,
                (a, f, p) -> {
                    class_243 constellationCenter = averageOffset(fx);
                    // Orbit: the camera moves from 260 out and 150 up to 220 out and 180 up from
                    // the center, and rotateAround swings that point around the center by an
                    // amount running from −14 to 14 before it is clamped.
                    class_243 outerLook = CameraAnchor.rotateAround(
                            constellationCenter
                                    .method_1019(
                                            getHeadingFrom(a, f, constellationCenter)
                                                    .method_1021(lerp(p, 260.0, 220.0))
                                    )
                                    .method_1031(0, lerp(p, 150.0, 180.0), 0),
                            constellationCenter,
                            lerp(p, -14.0, 14.0)
                    );
                    outerLook = clampToRadius(a, f, outerLook);

                    return createKeyframe(
                            outerLook,
                            constellationCenter.method_1031(0, -10.0 * scale, 0),
                            78.0F,
                            0.0F
                    );
                }
        ));

        // Ticks 440 to 476 pull wider: the camera goes from 300 to 260 out, sits 80 to the side
        // and rises from 110 to 140 up. FOV is a wide 88 while the target climbs from 150 to 260 ×
        // scale above the center.
        kf.add(CameraKeyframe2.of(
                440,
                476,
                (a, f, p) -> {
                    class_243 constellationCenter = averageOffset(fx);
                    class_243 heading = getHeadingFrom(a, f, constellationCenter);
                    class_243 outerLook = constellationCenter
                            .method_1019(heading.method_1021(lerp(p, 300.0, 260.0)))
                            .method_1019(perpendicular(heading).method_1021(80.0))
                            .method_1031(0, lerp(p, 110.0, 140.0), 0);

                    return createKeyframe(
                            clampToRadius(a, f, outerLook),
                            constellationCenter.method_1031(
                                    0,
                                    lerp(p, 150.0, 260.0) * scale,
                                    0
                            ),
                            88.0F,
                            (float)lerp(p, -3.0, 3.0)
                    );
                }
        ));

        // Ticks 476 to 526 focus on star 4: the camera closes in from 0.80 to 0.60 of its impact
        // radius while rising from 24 to 48. The target climbs by squared progress from 10 to 220
        // × scale (62.5 × scale at p = 0.5).
        kf.add(CameraKeyframe2.ofEased(
                476,
                526,
                8,
                (a, f, p) -> {
                    class_243 starTarget = fx.getStarPosition(4);
                    class_243 heading = getHeadingFrom(a, f, starTarget);
                    class_243 outerLook = starTarget
                            .method_1019(
                                    heading.method_1021(
                                            StarCurve.impactRadius(4, scale) * lerp(p, 0.80, 0.60)
                                    )
                            )
                            .method_1019(perpendicular(heading).method_1021(lerp(p, 30.0, 50.0)))
                            .method_1031(0, lerp(p, 24.0, 48.0), 0);

                    return createKeyframe(
                            clampToRadius(a, f, outerLook),
                            starTarget.method_1031(
                                    0,
                                    lerp(p * p, 10.0, 220.0) * scale,
                                    0
                            ),
                            (float)lerp(p, 70.0, 80.0),
                            0.0F
                    );
                }
        ));

        kf.add(CameraKeyframe2.ofEased(
                526,
                556,
                10,
                (a, f, p) -> {
                    class_243 base = a.getViewerPosition(f);
                    // Final ticks 526 to 556: scaling the reversed heading by a negated distance
                    // turns it forward again, so the camera ends up past the viewer on the side
                    // away from the center, 3.2 to 5.0 out. The sideways shift uses the reversed
                    // heading, so it lands on the opposite side. The position here gets no terrain
                    // or clear-point step.
                    class_243 backward = getHeadingFrom(a, f, averageOffset(fx)).method_1021(-1.0);
                    class_243 look = base
                            .method_1019(backward.method_1021(-lerp(p, 3.2, 5.0)))
                            .method_1019(perpendicular(backward).method_1021(lerp(p, 1.4, 2.2)))
                            .method_1031(0, lerp(p, 1.9, 2.8), 0);
                    return new CameraKeyframe(
                            look,
                            averageOffset(fx).method_1031(0, 60.0 * scale, 0),
                            (float)lerp(p, 64.0, 72.0),
                            0.0F
                    );
                }
        ));

        // Same track setup: letterboxed, HUD hidden, priority 2.
        return new CameraTrack(
                anchor,
                weapon.title,
                weapon.designation,
                weapon.color,
                0,
                kf
        ).letterboxed().hideHud().withPriority(2);
    }
}
