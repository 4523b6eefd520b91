/*
 * Immutable camera state: where the camera sits, the point it looks at, its field of view and its
 * roll. Yaw and pitch are derived on demand from the position-to-target vector, and lerp blends
 * two poses field by field so shots can cross-fade.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public record CameraPose(Vec3 position, Vec3 target, float fov, float roll) {

    /**
     * Yaw comes from atan2(-dx, dz), so a target straight along +z gives 0 and a target along -x
     * gives 90 degrees.
     */
    public float getYaw() {
        Vec3 d = this.target.subtract(this.position);
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /**
     * The angle is negated, so a target above the camera gives negative pitch: d = (0, 1, 1) gives
     * -45.
     */
    public float getPitch() {
        Vec3 d = this.target.subtract(this.position);
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        return (float) -Math.toDegrees(Math.atan2(d.y, horizontal));
    }

    /**
     * The result is this pose at t = 0 and other at t = 1, and t is not clamped.
     */
    public CameraPose lerp(CameraPose other, float t) {
        return new CameraPose(
                this.position.lerp(other.position, t),
                this.target.lerp(other.target, t),
                Mth.lerp(t, this.fov, other.fov),
                Mth.lerp(t, this.roll, other.roll)
        );
    }

    public Vec3 getPosition() {
        return this.position;
    }

    public Vec3 getTarget() {
        return this.target;
    }

    public float getFov() {
        return this.fov;
    }

    public float getRoll() {
        return this.roll;
    }
}
