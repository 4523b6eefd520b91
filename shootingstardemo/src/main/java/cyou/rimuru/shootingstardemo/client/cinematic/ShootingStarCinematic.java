/*
 * Builds the camera track for a single star strike as contiguous pose segments from tick 0 to 564,
 * each evaluated with the source, time and progress. Distances in the later shots scale with the
 * effect's radius, which is read once at build time, through criterionScale. Unlike
 * SevenStarsCinematic, no pose here goes through view-range, ground or collision clamping, so
 * every eye is placed exactly where it is computed.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.client.fx.StarStrikeEffect;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class ShootingStarCinematic {
    private ShootingStarCinematic() {}

    private static double lerp(float progress, double start, double end) {
        return start + (end - start) * progress;
    }

    // Horizontal direction from the current position towards the position at the given time
    private static class_243 facingDirection(PoseSource source, float time) {
        class_243 toSource = source.positionAt(time).method_1020(source.currentPosition());
        class_243 planar = new class_243(toSource.field_1352, 0.0, toSource.field_1350);
        // Within 1 block horizontally (squared length under 1), the reversed look direction is
        // used, so a source that has not moved still gets a direction.
        return planar.method_1027() < 1.0 ? source.lookDirection().method_1021(-1.0D) : planar.method_1029();
    }

    private static class_243 perpendicular(class_243 direction) {
        return new class_243(-direction.field_1350, 0.0D, direction.field_1352);
    }

    public static CinematicTrack buildShootingStar(PoseSource source, StarStrikeEffect effect) {
        ShootingStarModel model = ShootingStarModel.THE_SHOOTING_STAR;
        double rawRadius = effect.radius;
        // criterionScale is the radius over 200, clamped to 0.3 to 1: radius 100 gives 0.5, radius
        // 40 gives 0.3 and radius 300 gives 1.
        double criterionScale = class_3532.method_15350(rawRadius / 200.0D, 0.3D, 1.0D);
        List<PoseSegment> segments = new ArrayList();
        // Same opening as the seven-star track: a close shot near the shoulder for 8 ticks.
        segments.add(PoseSegment.create(0, 8, (posesource, time, progress) -> {
            class_243 origin = posesource.positionAt(time);
            class_243 target = posesource.offsetRelative(origin, 0.36D, 1.38D, 0.62D);
            class_243 eye = posesource.offsetRelative(origin, lerp(progress, 1.35D, 1.2D), lerp(progress, 1.7D, 1.6D), lerp(progress, 2.1D, 1.85D));
            return new CameraPose(eye, target, 40.0F, 0.0F);
        }));
        segments.add(PoseSegment.create(8, 30, (posesource, time, progress) -> {
            class_243 start = posesource.positionAt(time);
            // The target sinks from 30 to 4 blocks above the current position while the field of
            // view narrows from 58 to 30, zooming toward it.
            class_243 target = posesource.currentPosition().method_1031(0.0D, lerp(progress, 30.0D, 4.0D), 0.0D);
            class_243 eye = posesource.offsetRelative(start, 1.1D, 2.1D, -3.2D);
            return new CameraPose(eye, target, (float) lerp(progress, 58.0D, 30.0D), 0.0F);
        }));
        segments.add(PoseSegment.create(30, 46, (posesource, time, progress) -> {
            class_243 anchor = posesource.currentPosition();
            class_243 sideways = facingDirection(posesource, time);
            class_243 eye = anchor.method_1019(sideways.method_1021(lerp(progress, 7.5D, 6.0D)));
            eye = eye.method_1019(perpendicular(sideways).method_1021(2.8D));
            eye = eye.method_1031(0.0D, lerp(progress, 1.0D, 1.4D), 0.0D);
            // The target rises with progress squared, from 0.3 to 24 blocks above the anchor.
            class_243 target = anchor.method_1031(0.0D, lerp(progress * progress, 0.3D, 24.0D), 0.0D);
            return new CameraPose(eye, target, (float) lerp(progress, 64.0D, 70.0D), (float) lerp(progress, 0.0D, 4.0D));
        }));
        segments.add(PoseSegment.createSteps(46, 72, 3, (posesource, time, progress) -> {
            class_243 anchor = posesource.currentPosition();
            class_243 sideways = facingDirection(posesource, time);
            // Altitude grows with progress squared, from 6 to 476 blocks. The horizontal offset
            // widens with it, 4 plus 4 percent of altitude, which is about 23 blocks at the top.
            double altitude = 6.0D + 470.0D * progress * progress;
            class_243 eye = anchor.method_1019(sideways.method_1021(4.0D + altitude * 0.04D)).method_1031(0.0D, altitude, 0.0D);
            return new CameraPose(eye, anchor, (float) lerp(progress, 70.0D, 64.0D), 0.0F);
        }));
        segments.add(PoseSegment.create(72, 342, (posesource, time, progress) -> {
            // Holds 480 blocks above the current position from tick 72 to 342, looking at a point
            // 40 higher and 10 along the facing.
            class_243 anchor = posesource.currentPosition().method_1031(0.0D, 480.0D, 0.0D);
            class_243 target = anchor.method_1019(facingDirection(posesource, time).method_1021(10.0D)).method_1031(0.0D, 40.0D, 0.0D);
            return new CameraPose(anchor, target, 70.0F, 0.0F);
        }));
        segments.add(PoseSegment.create(342, 352, (posesource, time, progress) -> {
            class_243 anchor = posesource.currentPosition();
            class_243 sideways = facingDirection(posesource, time);
            class_243 eye = anchor.method_1019(sideways.method_1021(lerp(progress, 150.0D, 135.0D)));
            eye = eye.method_1019(perpendicular(sideways).method_1021(22.0D)).method_1031(0.0D, 2.5D, 0.0D);
            // The square root makes the target drop fast early: at progress 0.25 it has already
            // fallen halfway, to 180 blocks up, and it ends at 30.
            class_243 target = anchor.method_1031(0.0D, lerp((float) Math.sqrt(progress), 330.0D, 30.0D), 0.0D);
            return new CameraPose(eye, target, (float) lerp(progress, 62.0D, 56.0D), (float) lerp(progress, 2.0D, -2.0D));
        }));
        segments.add(PoseSegment.create(352, 374, (posesource, time, progress) -> {
            class_243 anchor = posesource.currentPosition();
            class_243 sideways = facingDirection(posesource, time);
            // The raw radius is added unscaled and only the margin is scaled, so the eye stays 150
            // to 140 times criterionScale beyond the radius.
            class_243 eye = anchor.method_1019(sideways.method_1021(rawRadius + lerp(progress, 150.0D, 140.0D) * criterionScale));
            eye = eye.method_1019(perpendicular(sideways).method_1021(40.0D * criterionScale));
            eye = eye.method_1031(0.0D, lerp(progress, 150.0D, 138.0D) * criterionScale, 0.0D);
            class_243 target = anchor.method_1031(0.0D, lerp(progress, 70.0D, 90.0D) * criterionScale, 0.0D);
            return new CameraPose(eye, target, 84.0F, (float) lerp(progress, -3.0D, 0.0D));
        }));
        segments.add(PoseSegment.createSteps(374, 422, 6, (posesource, time, progress) -> {
            class_243 anchor = posesource.currentPosition();
            class_243 sideways = facingDirection(posesource, time);
            double lateral = rawRadius + 175.0D * criterionScale;
            class_243 eye = anchor.method_1019(sideways.method_1021(lateral)).method_1031(0.0D, lerp(progress, 95.0D, 175.0D) * criterionScale, 0.0D);
            // The eye orbits the anchor from -18 to 16 degrees while climbing from 95 to 175 times
            // criterionScale.
            return new CameraPose(PoseSource.rotateAround(eye, anchor, lerp(progress, -18.0D, 16.0D)), anchor.method_1031(0.0D, lerp(progress, 130.0D, 230.0D) * criterionScale, 0.0D), (float) lerp(progress, 76.0D, 80.0D), 0.0F);
        }));
        segments.add(PoseSegment.create(422, 462, (posesource, time, progress) -> {
            class_243 anchor = posesource.currentPosition();
            class_243 sideways = facingDirection(posesource, time);
            // The eye sits just outside the radius, 4 blocks up, and sweeps sideways from -24 to
            // 24. The target, 30 inside the radius, sweeps the other way from 30 to -30, so the
            // lines of sight cross.
            class_243 eye = anchor.method_1019(sideways.method_1021(rawRadius + 16.0D * criterionScale));
            eye = eye.method_1019(perpendicular(sideways).method_1021(lerp(progress, -24.0D, 24.0D) * criterionScale));
            eye = eye.method_1031(0.0D, 4.0D, 0.0D);
            class_243 target = anchor.method_1019(sideways.method_1021(rawRadius - 30.0D * criterionScale));
            target = target.method_1019(perpendicular(sideways).method_1021(lerp(progress, 30.0D, -30.0D) * criterionScale));
            target = target.method_1031(0.0D, lerp(progress, 30.0D, 90.0D) * criterionScale, 0.0D);
            return new CameraPose(eye, target, 74.0F, (float) lerp(progress, 6.0D, -6.0D));
        }));
        segments.add(PoseSegment.create(462, 494, (posesource, time, progress) -> {
            class_243 anchor = posesource.currentPosition();
            class_243 sideways = facingDirection(posesource, time);
            class_243 eye = anchor.method_1019(sideways.method_1021(rawRadius + lerp(progress, 90.0D, 70.0D) * criterionScale));
            eye = eye.method_1019(perpendicular(sideways).method_1021(30.0D * criterionScale));
            eye = eye.method_1031(0.0D, lerp(progress, 300.0D, 270.0D) * criterionScale, 0.0D);
            // The eye moves from 300 down to 270 up, looking down at a target that sinks from 40
            // to 0 above the anchor.
            class_243 target = anchor.method_1031(0.0D, lerp(progress, 40.0D, 0.0D) * criterionScale, 0.0D);
            return new CameraPose(eye, target, 72.0F, (float) lerp(progress, 0.0D, 6.0D));
        }));
        segments.add(PoseSegment.createSteps(494, 530, 8, (posesource, time, progress) -> {
            class_243 anchor = posesource.currentPosition();
            class_243 sideways = facingDirection(posesource, time);
            class_243 eye = anchor.method_1019(sideways.method_1021(rawRadius + lerp(progress, 60.0D, 30.0D) * criterionScale));
            eye = eye.method_1019(perpendicular(sideways).method_1021(lerp(progress, 20.0D, -10.0D) * criterionScale));
            eye = eye.method_1031(0.0D, lerp(progress, 150.0D, 60.0D) * criterionScale, 0.0D);
            class_243 target = anchor.method_1019(sideways.method_1021(lerp(progress, 40.0D, 0.0D) * criterionScale));
            // The target drops below the anchor, from -40 to -110 times criterionScale, tilting
            // the view downward.
            target = target.method_1031(0.0D, lerp(progress, -40.0D, -110.0D) * criterionScale, 0.0D);
            return new CameraPose(eye, target, (float) lerp(progress, 78.0D, 72.0D), 0.0F);
        }));
        segments.add(PoseSegment.createSteps(530, 564, 10, (posesource, time, progress) -> {
            // This segment anchors on the position at the given time rather than the current
            // position, and looks at a point 70 below the current position.
            class_243 anchor = posesource.positionAt(time);
            class_243 sideways = facingDirection(posesource, time);
            class_243 eye = anchor.method_1019(sideways.method_1021(lerp(progress, 3.2D, 5.0D)));
            eye = eye.method_1019(perpendicular(sideways).method_1021(lerp(progress, 1.4D, 2.2D)));
            eye = eye.method_1031(0.0D, lerp(progress, 1.9D, 2.8D), 0.0D);
            return new CameraPose(eye, posesource.currentPosition().method_1031(0.0D, -70.0D, 0.0D), (float) lerp(progress, 64.0D, 72.0D), 0.0F);
        }));
        return new CinematicTrack(source, model.group, model.displayName, model.color, 0, segments).withoutFadeIn().makeSkippable().setPriority(2);
    }
}
