/*
 * Builds the camera track for the Gungnir strike as a list of tick ranges. Each range holds a
 * lambda that turns the anchor, a frame value and the segment's progress into a camera position, a
 * target, an FOV and a roll. createGungnirCinematic reads the effect's scale and radius once,
 * derives a terrain scale and the strike radius at the aftermath tick, and the lambdas capture
 * those numbers. The ranges meet end to end from tick 0 to 475: a close shot by the viewer, a
 * climb to a height near 480, a long hold, the fall, the impact, and a return towards the viewer.
 * The private helpers supply the horizontal heading, a sideways vector and the linear blend that
 * every segment uses.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.client.fx.GungnirStrikeFx;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarWeapon;
import net.minecraft.class_243;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class GungnirCinematic {
    private GungnirCinematic() {
    }

    /**
     * Linear blend: progress 0 gives start and 1 gives end, so 0.25 between 1.35 and 1.20 gives
     * 1.3125; progress outside 0..1 extrapolates.
     */
    private static double lerp(float progress, double start, double end) {
        return start + (end - start) * progress;
    }

    // Horizontal direction from the origin towards the viewer; falls back to the reversed facing when too close.
    private static class_243 getHeading(CameraAnchor anchor, float progress) {
        // The fallback applies when the viewer is within one unit of the origin horizontally
        // (squared length under 1), where normalizing a near-zero vector would give an unstable
        // direction.
        class_243 direction = anchor.getViewerPosition(progress).method_1020(anchor.getOrigin());
        class_243 planar = new class_243(direction.field_1352, 0.0, direction.field_1350);
        return planar.method_1027() < 1.0 ? anchor.getFacing().method_1021(-1.0) : planar.method_1029();
    }

    /**
     * Quarter turn within the horizontal plane: the two horizontal components are swapped and one
     * is negated, so a unit heading gives a unit sideways vector with no vertical part. Positive
     * multiples go to one side and negative multiples to the other, which the segments below use
     * to swing shots left or right.
     */
    private static class_243 perpendicular(class_243 direction) {
        return new class_243(-direction.field_1350, 0.0, direction.field_1352);
    }

    /**
     * Keyframe ranges are added in tick order and each one starts where the previous one ends, so
     * moving a boundary tick means moving the neighbouring range's start as well.
     */
    public static CameraTrack createGungnirCinematic(
            CameraAnchor anchor,
            GungnirStrikeFx fx
    ) {
        ShootingStarWeapon weapon = ShootingStarWeapon.GUNGNIR;
        List<CameraKeyframe2> kf = new ArrayList<>();
        int launchStart = 44;
        int riseEnd = 62;
        int fallStart = 300;
        int impactTick = 322;
        int aftermathTick = impactTick + 19;
        // Floors the effect scale at 0.3 so offsets multiplied by it never collapse: a scale of
        // 0.1 still places the first impact shot 50 × 0.3 = 15 units out.
        double terrainScale = Math.max(fx.scale, 0.3);
        // Evaluated once, at tick impactTick + 19 = 341, so every impact and aftermath shot frames
        // the same fixed radius rather than re-evaluating it per frame.
        double strikeRadius = GungnirSpell.radiusAtTime((double)aftermathTick, (double)fx.radius);

        // Ticks 0 to 8: the position eases across anchor-relative offsets from (1.35, 1.70, 2.10)
        // to (1.20, 1.60, 1.85), giving (1.275, 1.65, 1.975) at the midpoint, while the target
        // stays at a fixed offset from the viewer and FOV stays at 40.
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

        // Ticks 8 to 28 hold the position at a fixed offset from the viewer while the target drops
        // from 24 to 3 above the origin (13.5 at the midpoint) and FOV narrows from 60 to 34.
        kf.add(CameraKeyframe2.of(8, 28, (a, f, p) -> {
            class_243 position = a.getViewerPosition(f);
            class_243 look = a.getOrigin().method_1031(
                    0,
                    lerp(p, 24.0, 3.0),
                    0
            );
            return new CameraKeyframe(
                    a.offsetFrom(
                            position,
                            1.10,
                            2.20,
                            -3.30
                    ),
                    look,
                    (float)lerp(p, 60.0, 34.0),
                    0.0F
            );
        }));

        // Ticks 28 to 44: the value named look becomes the camera position, beside the origin on
        // the viewer's side and kept 2.5 above terrain. The target above the origin rises by
        // squared progress, 2 + 158 × 0.25 = 41.5 at the midpoint and 160 at the end, so the view
        // tilts upward faster near the end.
        kf.add(CameraKeyframe2.of(28, launchStart, (a, f, p) -> {
            class_243 defaultPosition = a.getOrigin();
            class_243 heading = getHeading(a, f);
            class_243 look = defaultPosition
                    .method_1019(heading.method_1021(lerp(p, 8.0, 6.5)))
                    .method_1019(perpendicular(heading).method_1021(3.0))
                    .method_1031(
                            0,
                            lerp(p, 1.0, 1.3),
                            0
                    );

            return new CameraKeyframe(
                    CameraCollision.clampAboveTerrain(look, 2.5),
                    defaultPosition.method_1031(
                            0,
                            lerp(p * p, 2.0, 160.0),
                            0
                    ),
                    (float)lerp(p, 62.0, 72.0),
                    (float)lerp(p, 0.0, -3.0)
            );
        }));

        // Ticks 44 to 66: the camera climbs 6 + 480p² above the origin and moves outward by 4 plus
        // 4% of that height. At p = 0.5 it sits 126 up and 9.04 out; at p = 1 it sits 486 up and
        // 23.44 out. It always aims back at the origin.
        kf.add(CameraKeyframe2.ofEased(
                launchStart,
                riseEnd + 4,
                3,
                (a, f, p) -> {
                    class_243 position = a.getOrigin();
                    class_243 heading = getHeading(a, f);
                    double altitude = 6.0 + 480.0 * p * p;
                    double lateral = 4.0 + altitude * 0.04;
                    return new CameraKeyframe(
                            position
                                    .method_1019(heading.method_1021(lateral))
                                    .method_1031(0, altitude, 0),
                            position,
                            (float)lerp(p, 72.0, 64.0),
                            0.0F
                    );
                }
        ));

        // From tick 66 to the fall at 300 the camera holds 480 above the origin and aims 10 along
        // the heading and 40 higher; progress is unused here.
        kf.add(CameraKeyframe2.of(
                riseEnd + 4,
                fallStart,
                (a, f, p) -> {
                    class_243 cruisePosition = a.getOrigin().method_1031(0, 480.0, 0);
                    class_243 heading = getHeading(a, f);
                    return new CameraKeyframe(
                            cruisePosition,
                            cruisePosition.method_1019(heading.method_1021(10.0))
                                    .method_1031(0, 40.0, 0),
                            70.0F,
                            0.0F
                    );
                }
        ));

        // Ticks 300 to 322 show the fall. The target height 20 + 9000(1 − p)^0.75 is capped at
        // 520, and the cap holds until p passes about 0.979, so the target stays high for nearly
        // the whole range and then drops sharply. The squared-progress factor scales it from 0.95
        // to 0.80, giving 494 at the start and 16 at the end.
        kf.add(CameraKeyframe2.of(
                fallStart,
                impactTick,
                (a, f, p) -> {
                    class_243 position = a.getOrigin();
                    class_243 heading = getHeading(a, f);
                    float eased = p * p;
                    double altitude =
                            20.0
                                    + 9000.0
                                    * Math.pow(
                                    Math.max(1.0 - p, 0.0),
                                    0.75
                            );
                    // With terrainScale 1 the camera sits 160 out at the start and 150 at the end,
                    // 20 to the side and 2.5 up, before the terrain clamp.
                    double primaryDistance = lerp(p, 160.0, 150.0) * terrainScale;
                    double lateralDistance = 20.0 * terrainScale;
                    class_243 look = position
                            .method_1019(heading.method_1021(primaryDistance))
                            .method_1019(perpendicular(heading).method_1021(lateralDistance))
                            .method_1031(0, 2.5, 0);

                    return new CameraKeyframe(
                            CameraCollision.clampAboveTerrain(look, 2.5),
                            position.method_1031(
                                    0,
                                    Math.min(altitude, 520.0) * lerp(eased, 0.95, 0.80),
                                    0
                            ),
                            (float)lerp(p, 64.0, 58.0),
                            (float)lerp(p, 2.0, -1.0)
                    );
                }
        ));

        // Impact, ticks 322 to 329: the camera jumps to strikeRadius out along the heading, 50 ×
        // terrainScale to the negative side, and 390 down to 370 × terrainScale up. It looks down
        // at a point 50 × terrainScale toward the viewer and 10 up, with roll going from −4 to −6.
        kf.add(CameraKeyframe2.of(
                impactTick,
                impactTick + 7,
                (a, f, p) -> {
                    class_243 outerPosition = a.getOrigin();
                    class_243 outerHeading = getHeading(a, f);
                    class_243 outerLook = outerPosition
                            .method_1019(outerHeading.method_1021(strikeRadius))
                            .method_1019(
                                    perpendicular(outerHeading).method_1021(-50.0 * terrainScale)
                            )
                            .method_1031(0, lerp(p, 390.0, 370.0) * terrainScale, 0);

                    return new CameraKeyframe(
                            CameraCollision.clampAboveTerrain(outerLook, 2.5),
                            outerPosition
                                    .method_1019(outerHeading.method_1021(50.0 * terrainScale))
                                    .method_1031(0, 10.0, 0),
                            (float)lerp(p, 74.0, 78.0),
                            (float)lerp(p, -4.0, -6.0)
                    );
                }
        ));

        // Ticks 329 to 335 cut low, 3 above the ground, 18 × terrainScale beyond the strike radius
        // and 46 × terrainScale to the positive side. The target rises from 240 to 300 above the
        // origin, so the view looks steeply up.
        kf.add(CameraKeyframe2.of(
                impactTick + 7,
                impactTick + 13,
                (a, f, p) -> {
                    class_243 outerPosition = a.getOrigin();
                    class_243 outerHeading = getHeading(a, f);
                    class_243 outerLook = outerPosition
                            .method_1019(
                                    outerHeading.method_1021(
                                            strikeRadius + 18.0 * terrainScale
                                    )
                            )
                            .method_1019(
                                    perpendicular(outerHeading).method_1021(46.0 * terrainScale)
                            )
                            .method_1031(0, 3.0, 0);

                    return new CameraKeyframe(
                            CameraCollision.clampAboveTerrain(outerLook, 2.5),
                            outerPosition.method_1031(
                                    0,
                                    lerp(p, 240.0, 300.0),
                                    0
                            ),
                            (float)lerp(p, 76.0, 80.0),
                            (float)lerp(p, 5.0, 3.0)
                    );
                }
        ));

        // Ticks 335 to 341 sit at the strike radius, 12 × terrainScale to the side and 5 up, with
        // the target dropping from 30 to 20. The side offset and the target height carry over
        // exactly into the next range, and the height of 5 does too when terrainScale is 1.
        kf.add(CameraKeyframe2.of(
                impactTick + 13,
                aftermathTick,
                (a, f, p) -> {
                    class_243 outerPosition = a.getOrigin();
                    class_243 outerHeading = getHeading(a, f);
                    class_243 outerLook = outerPosition
                            .method_1019(outerHeading.method_1021(strikeRadius))
                            .method_1019(
                                    perpendicular(outerHeading).method_1021(12.0 * terrainScale)
                            )
                            .method_1031(0, 5.0, 0);

                    return new CameraKeyframe(
                            CameraCollision.clampAboveTerrain(outerLook, 2.5),
                            outerPosition.method_1031(0, lerp(p, 30.0, 20.0), 0),
                            (float)lerp(p, 66.0, 72.0),
                            0.0F
                    );
                }
        ));

        // Aftermath, ticks 341 to 381: the camera slides inward by up to 4 × terrainScale and
        // swings sideways from 12 to 20 × terrainScale. It climbs by squared progress from 5 to 48
        // × terrainScale (15.75 × terrainScale at p = 0.5), while the target rises from 20 to 70.
        kf.add(CameraKeyframe2.ofEased(
                aftermathTick,
                aftermathTick + 40,
                2,
                (a, f, p) -> {
                    class_243 outerPosition = a.getOrigin();
                    class_243 outerHeading = getHeading(a, f);
                    double radius = strikeRadius - 4.0 * p * terrainScale;

                    class_243 outerLook = outerPosition
                            .method_1019(outerHeading.method_1021(radius))
                            .method_1019(
                                    perpendicular(outerHeading).method_1021(
                                            lerp(p, 12.0, 20.0) * terrainScale
                                    )
                            )
                            .method_1031(
                                    0,
                                    lerp(p * p, 5.0, 48.0) * terrainScale,
                                    0
                            );

                    return new CameraKeyframe(
                            CameraCollision.clampAboveTerrain(outerLook, 2.5),
                            outerPosition.method_1031(0, lerp(p, 20.0, 70.0), 0),
                            (float)lerp(p, 72.0, 66.0),
                            (float)lerp(p, -2.0, 0.0)
                    );
                }
        ));

        // Ticks 381 to 441 pull wide: the camera moves from 200 to 105 × terrainScale out and from
        // 40 to 22 × terrainScale to the negative side, and from 14 to 34 up. The target climbs by
        // squared progress from 40 to 300 above the origin (105 at p = 0.5).
        kf.add(CameraKeyframe2.ofEased(
                aftermathTick + 40,
                aftermathTick + 100,
                8,
                (a, f, p) -> {
                    class_243 outerPosition = a.getOrigin();
                    class_243 outerHeading = getHeading(a, f);
                    class_243 outerLook = outerPosition
                            .method_1019(
                                    outerHeading.method_1021(lerp(p, 200.0, 105.0) * terrainScale)
                            )
                            .method_1019(
                                    perpendicular(outerHeading).method_1021(
                                            lerp(p, -40.0, -22.0) * terrainScale
                                    )
                            )
                            .method_1031(0, lerp(p, 14.0, 34.0), 0);

                    return new CameraKeyframe(
                            CameraCollision.clampAboveTerrain(outerLook, 2.5),
                            outerPosition.method_1031(0, lerp(p * p, 40.0, 300.0), 0),
                            (float)lerp(p, 62.0, 76.0),
                            0.0F
                    );
                }
        ));

        // Ticks 441 to 475: the heading points from the origin to the viewer, so the camera starts
        // just past the viewer on the far side (3.2 out, 1.4 aside, 1.9 up) and moves to 5.0, 2.2
        // and 2.8, looking at a point 90 above the origin.
        kf.add(CameraKeyframe2.ofEased(
                aftermathTick + 100,
                aftermathTick + 134,
                10,
                (a, f, p) -> {
                    class_243 base = a.getViewerPosition(f);
                    class_243 heading = getHeading(a, f);
                    class_243 look = base
                            .method_1019(heading.method_1021(lerp(p, 3.2, 5.0)))
                            .method_1019(perpendicular(heading).method_1021(lerp(p, 1.4, 2.2)))
                            .method_1031(0, lerp(p, 1.9, 2.8), 0);

                    return new CameraKeyframe(
                            CameraCollision.clampAboveTerrain(look, 2.5),
                            a.getOrigin().method_1031(0, 90.0, 0),
                            (float)lerp(p, 64.0, 72.0),
                            0.0F
                    );
                }
        ));

        // The track gets the anchor, the weapon's title, designation and color, a zero argument
        // and the keyframe list; the chained calls enable letterboxing, hide the HUD and set
        // priority 2.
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
