/*
 * Builds the camera track for the seven-star effect as a list of tick-ranged pose segments, each a
 * lambda evaluated with the source, time and progress. The poses query star positions from the
 * StellarStrikeFx on every evaluation, so the camera follows them as they are reported. Many eyes
 * pass through clampToViewRange and makeKeyframe. These bound the eye to a radius around the
 * source, lift it over terrain and raise it until its ray to the target passes the collision
 * check. The timeline runs from a close opening and a rise into the sky, through an approach and
 * an impact shot for each star in turn, to wide closing shots.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.client.fx.StellarStrikeFx;
import cyou.rimuru.shootingstardemo.star.Ratios;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class SevenStarsCinematic {
    private static final int SHOCKWAVE_TICK = 58;
    /**
     * SPACE_TICK is 70, exactly where the segment starting at SHOCKWAVE_TICK - 6 ends, so the rise
     * hands straight over to the high hold.
     */
    private static final int SPACE_TICK = SHOCKWAVE_TICK + 12;
    // First tick of the approach to the first falling star
    private static final int CRATER_TICK = 272;

    private SevenStarsCinematic() {}

    private static double lerp(float progress, double start, double end) {
        // Progress is not clamped here, so a value outside 0 to 1 extrapolates past the end
        // points.
        return start + (end - start) * progress;
    }

    // Horizontal direction from the anchor towards the source; falls back to the reversed look direction when too close
    private static class_243 facingDirection(PoseSource source, float time, class_243 anchor) {
        class_243 fromAnchor = source.positionAt(time).method_1020(anchor);
        class_243 planar = new class_243(fromAnchor.field_1352, 0.0, fromAnchor.field_1350);
        // The fallback applies when the source is within 1 block horizontally of the anchor
        // (squared length under 1).
        return planar.method_1027() < 1.0 ? source.lookDirection().method_1021(-1.0D) : planar.method_1029();
    }

    private static class_243 perpendicular(class_243 direction) {
        // Quarter turn in the horizontal plane, the same rotation PoseSource.rightDirection uses.
        return new class_243(-direction.field_1350, 0.0D, direction.field_1352);
    }

    // Keeps the point inside the render distance around the source and above the terrain
    private static class_243 clampToViewRange(PoseSource source, float time, class_243 point) {
        class_243 source_pos = source.positionAt(time);
        class_243 planar = new class_243(point.field_1352 - source_pos.field_1352, 0.0D, point.field_1350 - source_pos.field_1350);
        double distance = planar.method_1033();
        // The radius is field_1690.method_38521() times 16 minus 26, never below 96: a value of 12
        // gives 166, and a value of 6 gives 96.
        double maxR = Math.max(96.0D, class_310.method_1551().field_1690.method_38521() * 16.0D - 26.0D);
        if (distance > maxR) {
            // Only the horizontal distance is pulled in, and the point keeps its height. A point
            // 200 blocks out with a 166 limit moves to 166 along the same bearing.
            point = new class_243(source_pos.field_1352 + planar.field_1352 / distance * maxR, point.field_1351, source_pos.field_1350 + planar.field_1350 / distance * maxR);
        }
        // The ground clamp runs whether or not the point was moved.
        return CameraCollision.clampAboveGround(point, 2.5D);
    }

    private static CameraPose makeKeyframe(class_243 eye, class_243 target, float fov, float roll) {
        // The eye may be raised up to 160 blocks until its ray to the target passes; the target
        // itself is never moved.
        eye = CameraCollision.findUnobstructedPoint(eye, target, 160.0D);
        return new CameraPose(eye, target, fov, roll);
    }

    private static class_243 averageOffset(StellarStrikeFx fx) {
        class_243 sum = class_243.field_1353;

        // Sums star indices 0 to 6 and divides by 7, giving the centroid of the star positions at
        // the moment of the call.
        for (int i = 0; i < 7; i++) {
            sum = sum.method_1019(fx.getStarPos(i));
        }

        return sum.method_1021(1.0D / 7.0D);
    }

    public static CinematicTrack buildSevenStars(PoseSource source, StellarStrikeFx fx) {
        final double scale = fx.getScale();
        ShootingStarModel model = ShootingStarModel.SEVEN_STARS;
        List<PoseSegment> segments = new ArrayList();
        // The first five segments and the last build CameraPose directly, so their eyes skip the
        // collision lift of makeKeyframe; only two of them use clampToViewRange.
        segments.add(PoseSegment.create(0, 8, (posesource, time, progress) -> {
            class_243 origin = posesource.positionAt(time);
            class_243 target = posesource.offsetRelative(origin, 0.36D, 1.38D, 0.62D);
            class_243 eye = posesource.offsetRelative(origin, lerp(progress, 1.35D, 1.2D), lerp(progress, 1.7D, 1.6D), lerp(progress, 2.1D, 1.85D));
            return new CameraPose(eye, target, 40.0F, 0.0F);
        }));
        segments.add(PoseSegment.create(8, 24, (posesource, time, progress) -> {
            class_243 start = posesource.positionAt(time);
            // Negative forward places the eye behind the look direction, climbing from 28 to 44
            // blocks up, while the target sits 12 blocks below the current position.
            class_243 eye = posesource.offsetRelative(start, 4.0D, lerp(progress, 28.0D, 44.0D), -lerp(progress, 20.0D, 28.0D));
            class_243 target = posesource.currentPosition().method_1031(0.0D, -12.0D, 0.0D);
            return new CameraPose(eye, target, (float) lerp(progress, 74.0D, 80.0D), 0.0F);
        }));
        segments.add(PoseSegment.createSteps(24, SHOCKWAVE_TICK - 6, 4, (posesource, time, progress) -> {
            class_243 start = posesource.positionAt(time);
            class_243 eye = posesource.offsetRelative(start, 1.2D, 1.9D, -1.6D);
            // The target rises from 0.6 to 1.0 of the fall height above the centroid, while the
            // roll swings from -4 to 6 degrees.
            class_243 target = averageOffset(fx).method_1031(0.0D, Ratios.fallHeight(scale) * lerp(progress, 0.6D, 1.0D), 0.0D);
            return new CameraPose(eye, target, (float) lerp(progress, 84.0D, 76.0D), (float) lerp(progress, -4.0D, 6.0D));
        }));
        segments.add(PoseSegment.createSteps(SHOCKWAVE_TICK - 6, SHOCKWAVE_TICK + 12, 3, (posesource, time, progress) -> {
            // Height grows with progress squared: 20 blocks at the start, 125 at the halfway point
            // and 440 at the end.
            class_243 observer = clampToViewRange(posesource, time, averageOffset(fx).method_1031(0.0D, 20.0D + 420.0D * progress * progress, 0.0D));
            // The target is 100 blocks up and 12 along z from the eye, so the camera looks almost
            // straight up.
            return new CameraPose(observer, observer.method_1031(0.0D, 100.0D, 12.0D), 76.0F, 0.0F);
        }));
        segments.add(PoseSegment.create(SPACE_TICK, CRATER_TICK, (posesource, time, progress) -> {
            // From SPACE_TICK to CRATER_TICK the eye holds 460 blocks above the centroid, subject
            // to the view-range clamp.
            class_243 center = clampToViewRange(posesource, time, averageOffset(fx).method_1031(0.0D, 460.0D, 0.0D));
            return new CameraPose(center, center.method_1031(0.0D, 40.0D, 10.0D), 70.0F, 0.0F);
        }));

        for (int index = 0; index < 7; index++) {
            final int starIndex = index;
            final int starStartTick = SevenStarsSpell.craterStartTick(index);
            // For later stars the approach starts 6 ticks after the previous star's crater start,
            // where that star's 6-tick impact shot ends, so the segments join without a gap.
            final int approachStart = index == 0 ? CRATER_TICK : SevenStarsSpell.craterStartTick(index - 1) + 6;
            segments.add(PoseSegment.create(approachStart, starStartTick, (posesource, time, progress) -> {
                class_243 star = fx.getStarPos(starIndex);
                class_243 horizontal = facingDirection(posesource, time, star);
                double distance = Ratios.radiusFor(starIndex, scale) + 48.0D;
                // The approach eye stands out from the star by its radius plus 48, then moves 40
                // to the side and 3 up.
                class_243 approach = star.method_1019(horizontal.method_1021(distance));
                approach = approach.method_1019(perpendicular(horizontal).method_1021(40.0D));
                approach = clampToViewRange(posesource, time, approach.method_1031(0.0D, 3.0D, 0.0D));
                double behind = Ratios.fallHeight(scale);
                // The target height falls from 0.85 of the fall height toward the star as progress
                // grows, with a floor of 14 times scale. At progress 0.5 the factor 0.5^0.75 is
                // about 0.59, which gives about 0.51 of the fall height.
                class_243 target = star.method_1031(0.0D, Math.max(behind * Math.pow(Math.max(1.0D - progress, 0.0D), 0.75D) * 0.85D, 14.0D * scale), 0.0D);
                return makeKeyframe(approach, target, (float) lerp(progress, 72.0D, 66.0D), (float) lerp(progress, 2.0D, -2.0D));
            }));
            // The impact shot lasts 6 ticks for the first six stars and 10 for the last.
            segments.add(PoseSegment.create(starStartTick, index < 6 ? starStartTick + 6 : starStartTick + 10, (posesource, time, progress) -> {
                class_243 star = fx.getStarPos(starIndex);
                class_243 horizontal = facingDirection(posesource, time, star);
                double distance = Ratios.radiusFor(starIndex, scale);
                // The eye distance grows with the star's radius: 1.25 times it plus 30 out, then
                // 60 to the opposite side, then 30 plus 0.35 times the radius up.
                class_243 observer = star.method_1019(horizontal.method_1021(distance * 1.25D + 30.0D));
                observer = observer.method_1019(perpendicular(horizontal).method_1021(-60.0D));
                observer = clampToViewRange(posesource, time, observer.method_1031(0.0D, 30.0D + distance * 0.35D, 0.0D));
                class_243 target = star.method_1031(0.0D, 6.0D * scale, 0.0D);
                return makeKeyframe(observer, target, (float) lerp(progress, 76.0D, 80.0D), (float) lerp(progress, -3.0D, 0.0D));
            }));
        }

        // The closing sequence starts where the last star's 10-tick impact shot ends.
        final int endStart = SevenStarsSpell.craterStartTick(6) + 10;
        segments.add(PoseSegment.createSteps(endStart, 440, 4, (posesource, time, progress) -> {
            class_243 center = averageOffset(fx);
            class_243 start = center.method_1019(facingDirection(posesource, time, center).method_1021(lerp(progress, 260.0D, 220.0D)));
            start = start.method_1031(0.0D, lerp(progress, 150.0D, 180.0D), 0.0D);
            // The eye stands 260 to 220 out and 150 to 180 up from the centroid, then orbits it
            // from -14 to 14 degrees before clamping.
            class_243 eye = clampToViewRange(posesource, time, PoseSource.rotateAround(start, center, lerp(progress, -14.0D, 14.0D)));
            return makeKeyframe(eye, center.method_1031(0.0D, -10.0D * scale, 0.0D), 78.0F, 0.0F);
        }));
        segments.add(PoseSegment.create(440, 476, (posesource, time, progress) -> {
            class_243 center = averageOffset(fx);
            class_243 sideways = facingDirection(posesource, time, center);
            class_243 observer = center.method_1019(sideways.method_1021(lerp(progress, 300.0D, 260.0D)));
            observer = observer.method_1019(perpendicular(sideways).method_1021(80.0D));
            observer = clampToViewRange(posesource, time, observer.method_1031(0.0D, lerp(progress, 110.0D, 140.0D), 0.0D));
            class_243 target = center.method_1031(0.0D, lerp(progress, 150.0D, 260.0D) * scale, 0.0D);
            return makeKeyframe(observer, target, 88.0F, (float) lerp(progress, -3.0D, 3.0D));
        }));
        segments.add(PoseSegment.createSteps(476, 526, 8, (posesource, time, progress) -> {
            class_243 star = fx.getStarPos(4);
            class_243 sideways = facingDirection(posesource, time, star);
            // The eye stays inside the radius of star 4, moving from 0.8 to 0.6 of it.
            class_243 observer = star.method_1019(sideways.method_1021(Ratios.radiusFor(4, scale) * lerp(progress, 0.8D, 0.6D)));
            observer = observer.method_1019(perpendicular(sideways).method_1021(lerp(progress, 30.0D, 50.0D)));
            observer = clampToViewRange(posesource, time, observer.method_1031(0.0D, lerp(progress, 24.0D, 48.0D), 0.0D));
            // Progress is squared before interpolation, so the target climbs slowly at first: at
            // progress 0.5 it is 62.5 times scale.
            class_243 target = star.method_1031(0.0D, lerp(progress * progress, 10.0D, 220.0D) * scale, 0.0D);
            return makeKeyframe(observer, target, (float) lerp(progress, 70.0D, 80.0D), 0.0F);
        }));
        segments.add(PoseSegment.createSteps(526, 556, 10, (posesource, time, progress) -> {
            class_243 origin = posesource.positionAt(time);
            // Negating the facing turns it from centroid-to-source into source-to-centroid. The
            // negative scale on the next line then puts the eye 3.2 to 5 blocks behind the source,
            // away from the centroid.
            class_243 towardCenter = facingDirection(posesource, time, averageOffset(fx)).method_1021(-1.0D);
            class_243 eye = origin.method_1019(towardCenter.method_1021(-lerp(progress, 3.2D, 5.0D)));
            eye = eye.method_1019(perpendicular(towardCenter).method_1021(lerp(progress, 1.4D, 2.2D)));
            eye = eye.method_1031(0.0D, lerp(progress, 1.9D, 2.8D), 0.0D);
            // averageOffset is computed again for the target, so it reflects the star positions at
            // this evaluation.
            return new CameraPose(eye, averageOffset(fx).method_1031(0.0D, 60.0D * scale, 0.0D), (float) lerp(progress, 64.0D, 72.0D), 0.0F);
        }));
        return new CinematicTrack(source, model.group, model.displayName, model.color, 0, segments).withoutFadeIn().makeSkippable().setPriority(2);
    }
}
