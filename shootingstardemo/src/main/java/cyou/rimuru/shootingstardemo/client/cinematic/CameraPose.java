/*
 * Holds a camera position, target, field of view and roll; yaw and pitch come from the vector from
 * position to target.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import net.minecraft.class_243;
import net.minecraft.class_3532;

/** A pose of the cinematic camera: where it sits, where it looks, its field of view and its roll. */
public record CameraPose(class_243 position, class_243 target, float fov, float roll) {
    public float yaw() {
        class_243 toTarget = target.method_1020(position);
        // A target straight along +z gives yaw 0, and one along +x gives -90.
        return (float) Math.toDegrees(Math.atan2(-toTarget.field_1352, toTarget.field_1350));
    }

    public float pitch() {
        class_243 toTarget = target.method_1020(position);
        double horizontal = Math.sqrt(toTarget.field_1352 * toTarget.field_1352 + toTarget.field_1350 * toTarget.field_1350);
        // Negated, so looking upward gives negative pitch: a target 1 up and 1 away horizontally
        // gives -45.
        return (float) -Math.toDegrees(Math.atan2(toTarget.field_1351, horizontal));
    }

    public CameraPose interpolate(CameraPose other, float t) {
        // With t = 0 the result matches this pose, and with t = 1 it matches other.
        return new CameraPose(position.method_35590(other.position, t), target.method_35590(other.target, t),
                class_3532.method_16439(t, fov, other.fov), class_3532.method_16439(t, roll, other.roll));
    }
}
