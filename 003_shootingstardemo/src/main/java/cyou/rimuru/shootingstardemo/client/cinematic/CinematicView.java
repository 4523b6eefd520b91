/*
 * Describes a subject the camera follows. Implementors supply a position interpolated for a
 * partial tick, a current position and a forward vector, and the defaults derive eye height and
 * offsets in a local frame. rightVector turns forward a quarter turn on the XZ plane and drops its
 * Y, so the right and forward offsets never change height; only the up argument does.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import net.minecraft.world.phys.Vec3;

public interface CinematicView {
    Vec3 positionAt(float d);

    Vec3 currentPosition();

    Vec3 forwardVector();

    default Vec3 eyePositionAt(float d) {
        return positionAt(d).add(0, 1.62, 0);
    }

    default Vec3 basePositionAt(float d) {
        return positionAt(d);
    }

    default Vec3 rightVector() {
        Vec3 fwd = forwardVector();
        return new Vec3(-fwd.z, 0, fwd.x);
    }

    default Vec3 offsetFrom(Vec3 base, double right, double up, double forward) {
        Vec3 fwd = forwardVector();
        Vec3 s = rightVector();
        return base.add(s.x * right + fwd.x * forward, up, s.z * right + fwd.z * forward);
    }

    default Vec3 orbitOffset(float d, double right, double up, double dist) {
        Vec3 p = currentPosition();
        Vec3 c = p.subtract(positionAt(d));
        Vec3 flat = new Vec3(c.x, 0, c.z);
        // The direction runs from the interpolated position to the current one. Below a squared
        // length of 0.01 that direction is meaningless, so the view's forward vector is used
        // instead.
        Vec3 fwd = flat.lengthSqr() < 1.0E-4 ? forwardVector() : flat.normalize();
        Vec3 s = new Vec3(-fwd.z, 0, fwd.x);
        return p.add(s.x * right - fwd.x * dist, up, s.z * right - fwd.z * dist);
    }

    // Rotates pos around the pivot on the horizontal plane, keeping its height.
    static Vec3 rotateAroundPivot(Vec3 pos, Vec3 pivot, double degrees) {
        double rad = Math.toRadians(degrees);
        double dx = pos.x - pivot.x;
        double dz = pos.z - pivot.z;
        return new Vec3(
                pivot.x + dx * Math.cos(rad) - dz * Math.sin(rad), pos.y,
                pivot.z + dx * Math.sin(rad) + dz * Math.cos(rad));
    }
}
