/*
 * Supplies the positions and facing that camera poses are framed around. Implementers provide only
 * positionAt, currentPosition and lookDirection. The default methods derive horizontal frames from
 * these: a right vector, offsets in the look frame or in the frame of recent movement, and a
 * rotation about a vertical axis.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import net.minecraft.class_243;

public interface PoseSource {
    class_243 positionAt(float tick);

    class_243 currentPosition();

    class_243 lookDirection();

    default class_243 eyePositionAt(float tick) {
        // Adds a fixed 1.62 blocks of height to the position at the given tick.
        return this.positionAt(tick).method_1031(0.0D, 1.62D, 0.0D);
    }

    default class_243 basePositionAt(float tick) {
        return this.positionAt(tick);
    }

    default class_243 rightDirection() {
        class_243 forward = this.lookDirection();
        // Turns the look direction a quarter turn in the horizontal plane and drops its vertical
        // part: a forward of (1, 0, 0) gives (0, 0, 1).
        return new class_243(-forward.field_1350, 0.0D, forward.field_1352);
    }

    // Offsets the origin in the frame of the look direction
    default class_243 offsetRelative(class_243 origin, double right, double up, double forward) {
        class_243 forwardDir = this.lookDirection();
        class_243 rightDir = this.rightDirection();
        // Only the horizontal parts of both directions are used, so up is always world vertical,
        // even when the look direction tilts.
        double dx = rightDir.field_1352 * right + forwardDir.field_1352 * forward;
        double dz = rightDir.field_1350 * right + forwardDir.field_1350 * forward;
        return origin.method_1031(dx, up, dz);
    }

    // Offsets the current position in the frame of the horizontal movement since the given tick
    default class_243 offsetSideways(float tick, double right, double up, double distance) {
        class_243 sourceCurrent = this.currentPosition();
        class_243 sourceAt = this.positionAt(tick);
        class_243 toSource = sourceCurrent.method_1020(sourceAt);
        class_243 horizontal = new class_243(toSource.field_1352, 0.0D, toSource.field_1350);
        // When the source has moved less than 0.01 blocks horizontally (squared length under
        // 1e-4), the look direction stands in for the movement direction, which avoids normalizing
        // a near-zero vector.
        class_243 flat = horizontal.method_1027() < 1.0E-4D ? this.lookDirection() : horizontal.method_1029();
        class_243 right_dir = new class_243(-flat.field_1350, 0.0D, flat.field_1352);
        // Subtracting the flat direction places a positive distance behind the direction of
        // travel.
        return sourceCurrent.method_1031(right_dir.field_1352 * right - flat.field_1352 * distance, up, right_dir.field_1350 * right - flat.field_1350 * distance);
    }

    // Rotates the point around the center on the horizontal plane, keeping its height
    static class_243 rotateAround(class_243 point, class_243 center, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dx = point.field_1352 - center.field_1352;
        double dz = point.field_1350 - center.field_1350;
        // A 90 degree turn takes (1, y, 0) around the origin to (0, y, 1).
        return new class_243(center.field_1352 + dx * cos - dz * sin, point.field_1351, center.field_1350 + dx * sin + dz * cos);
    }
}
