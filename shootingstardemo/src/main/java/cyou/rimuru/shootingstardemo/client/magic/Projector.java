/*
 * Turns flat pixel panels placed in 3D around CENTER into 2D affine screen transforms, for a
 * camera built from yaw, pitch and screen size. projectPanel writes transform, depth and distance
 * onto a Panel. toLocal and contains then use that transform to map a screen point back into panel
 * pixels for hit tests. Static helpers place points on spheres about CENTER, and anglesTo finds
 * the yaw and pitch that aim the camera at a point.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Camera and layout math for the WHITE SPACE view: the eye sits near the scene centre
 * looking outward, and every panel is placed by a 2D screen transform. */
final class Projector {
    /**
     * Vertical field of view in degrees: a 1080-pixel-high screen gets focalLength = 540 /
     * tan(35°) ≈ 771.
     */
    static final float VIEW_SIZE = 70.0f;
    static final float OFFSET = 0.12f;            // eye offset from the centre along the view direction
    static final float PLANE_SIZE = 1.88f;
    static final float ANGLE_SCALE = 0.17f;
    /**
     * World units per panel pixel, 1.88 * tan(0.17°) ≈ 0.00558, so a 200-pixel panel is about 1.12
     * units wide.
     */
    static final float PIXEL_SCALE = (float) (PLANE_SIZE * Math.tan(Math.toRadians(ANGLE_SCALE)));
    static final float MIN_DEPTH = 0.25f;
    static final float DEFAULT_EDGE = 0.35f;
    static final Vector3f CENTER = new Vector3f(0.0f, 0.0f, OFFSET);

    final float width;
    final float height;
    /** Pixel focal length: u = width/2 + focalLength*x/z, v = height/2 - focalLength*y/z. */
    final float focalLength;
    /**
     * Orthonormal basis: yaw 0 and pitch 0 give forward +z, right +x and up +y, and a positive
     * pitch tilts forward toward -y.
     */
    final Vector3f forward;
    final Vector3f right;
    final Vector3f up;
    final Vector3f origin;

    Projector(float yaw, float pitch, float width, float height) {
        this.width = width;
        this.height = height;
        this.focalLength = (float) ((height * 0.5) / Math.tan(Math.toRadians(VIEW_SIZE * 0.5)));
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        float sy = (float) Math.sin(yr);
        float cy = (float) Math.cos(yr);
        float sp = (float) Math.sin(pr);
        float cp = (float) Math.cos(pr);
        this.forward = new Vector3f(sy * cp, -sp, cy * cp);
        this.right = new Vector3f(cy, 0.0f, -sy);
        this.up = new Vector3f(sy * sp, cp, cy * sp);
        this.origin = new Vector3f(this.forward).mul(OFFSET);
    }

    /**
     * Both angles are scaled by ANGLE_SCALE first, so yaw 100 becomes 17°. Here a positive pitch
     * gives a positive y, the opposite sign from the constructor.
     */
    static Vector3f directionFromAngles(float yaw, float pitch) {
        double yr = Math.toRadians(yaw * ANGLE_SCALE);
        double pr = Math.toRadians(pitch * ANGLE_SCALE);
        return new Vector3f(
                (float) (Math.sin(yr) * Math.cos(pr)),
                (float) Math.sin(pr),
                (float) (Math.cos(yr) * Math.cos(pr)));
    }

    static Vector3f pointOnSphere(float yaw, float pitch, float radius) {
        return directionFromAngles(yaw, pitch).mul(radius).add(CENTER);
    }

    /** A flat panel placed in the scene. */
    static final class Panel {
        final String name;
        final Vector3f position;
        final Vector3f uAxis = new Vector3f();
        final Vector3f vAxis = new Vector3f();
        final int width;
        final int height;
        int kind;
        int index = -1;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float reveal = 1.0f;
        float alpha = 1.0f;
        float pivotX;
        float pivotY;
        float shake;
        boolean visible;
        float blend = DEFAULT_EDGE;
        boolean circular;
        Object content;
        Matrix3x2f transform;
        float depth;
        float distance;
        float fixedDistance = Float.NaN;

        Panel(String name, Vector3f position, int width, int height) {
            this.name = name;
            this.position = position;
            this.width = width;
            this.height = height;
            this.pivotX = width * 0.5f;
            this.pivotY = height * 0.5f;
            // For outward (0,0,1), uAxis is (1,0,0) and vAxis = uAxis × outward = (0,-1,0), so
            // panel v grows downward as screen v does. uAxis always lies in the horizontal plane.
            Vector3f outward = new Vector3f(position).sub(CENTER).normalize();
            this.uAxis.set(outward.z, 0.0f, -outward.x).normalize();
            this.uAxis.cross(outward, this.vAxis);
        }

        /**
         * Moves the panel toward CENTER along its outward line, and a negative amount moves it
         * out. The direction is unchanged, so uAxis and vAxis stay valid; returns this for
         * chaining.
         */
        Panel retreat(float amount) {
            Vector3f outward = new Vector3f(this.position).sub(CENTER).normalize();
            this.position.sub(outward.mul(amount));
            return this;
        }

        /** 3D point of the panel's pixel (u, v). */
        Vector3f pointAt(float u, float v) {
            return new Vector3f(this.position)
                    .add(new Vector3f(this.uAxis).mul((u - this.width * 0.5f) * PIXEL_SCALE))
                    .add(new Vector3f(this.vAxis).mul((v - this.height * 0.5f) * PIXEL_SCALE));
        }

        Vector2f toLocal(float screenX, float screenY) {
            // A panel never projected, or rejected by the last projectPanel, has no transform, and
            // a near-singular one has no usable inverse. Either way null is returned, and contains
            // treats that as a miss.
            if (this.transform == null || Math.abs(this.transform.determinant()) < 0.000001f) {
                return null;
            }
            return new Matrix3x2f(this.transform).invert().transformPosition(screenX, screenY, new Vector2f());
        }

        boolean contains(Vector2f local) {
            if (local == null) {
                return false;
            }
            if (this.circular) {
                // Circular panels test the inscribed circle of the shorter side, and edges count
                // as inside for both shapes.
                return local.distance(this.width * 0.5f, this.height * 0.5f) <= Math.min(this.width, this.height) * 0.5f;
            }
            return local.x >= 0.0f && local.y >= 0.0f && local.x <= this.width && local.y <= this.height;
        }
    }

    /** Project one panel into a 2D screen transform; false when it is behind or outside the view. */
    boolean projectPanel(Panel panel) {
        Vector3f relative = new Vector3f(panel.position).sub(this.origin);
        panel.distance = Float.isNaN(panel.fixedDistance) ? panel.position.distance(CENTER) : panel.fixedDistance;
        float x = relative.dot(this.right);
        float y = relative.dot(this.up);
        float z = relative.dot(this.forward);
        panel.depth = z;
        // Rejects depths below MIN_DEPTH and points more than atan(6) ≈ 80.5° off axis
        // horizontally or vertically. depth and distance are still updated, but transform is
        // cleared.
        if (z < MIN_DEPTH || Math.abs(x) > z * 6.0f || Math.abs(y) > z * 6.0f) {
            panel.transform = null;
            return false;
        }
        float cx = this.width * 0.5f + this.focalLength * x / z;
        float cy = this.height * 0.5f - this.focalLength * y / z;
        // Each pair is the screen derivative of the centre's image per unit step along one panel
        // axis, giving the Jacobian J = [eu ev; eu2 ev2].
        float eu = projectX(panel.uAxis, x, z);
        float eu2 = projectY(panel.uAxis, y, z);
        float ev = projectX(panel.vAxis, x, z);
        float ev2 = projectY(panel.vAxis, y, z);
        // angle is that of the rotation nearest to J. cs and sn rotate J by -angle, so the blend
        // below works on a rotation-free matrix.
        float angle = (float) Math.atan2(eu2 - ev, eu + ev2);
        float cs = (float) Math.cos(angle);
        float sn = (float) Math.sin(angle);
        float ru = cs * eu + sn * eu2;
        float ru2 = -sn * eu + cs * eu2;
        float rv = cs * ev + sn * ev2;
        float rv2 = -sn * ev + cs * ev2;
        // Uniform scale falls off with distance from the eye; blend mixes in the projected in-plane basis.
        float depthScale = this.focalLength / relative.length() * (1.0f - panel.blend);
        float ruScaled = depthScale + panel.blend * ru;
        float ru2Scaled = panel.blend * ru2;
        float rvScaled = panel.blend * rv;
        float rv2Scaled = depthScale + panel.blend * rv2;
        // Rotating back yields PIXEL_SCALE * ((1 - blend) * focalLength / distance * R(angle) +
        // blend * J). Example: a panel facing the eye dead ahead at 5 units with focalLength 771
        // has angle 0 and a = d ≈ 0.00558 * 771 / 5 ≈ 0.86 screen pixels per panel pixel, for any
        // blend.
        float a = PIXEL_SCALE * (cs * ruScaled - sn * ru2Scaled);
        float b = PIXEL_SCALE * (sn * ruScaled + cs * ru2Scaled);
        float c = PIXEL_SCALE * (cs * rvScaled - sn * rv2Scaled);
        float d = PIXEL_SCALE * (sn * rvScaled + cs * rv2Scaled);
        float tx = cx - a * panel.width * 0.5f - c * panel.height * 0.5f;
        float ty = cy - b * panel.width * 0.5f - d * panel.height * 0.5f;
        Matrix3x2f transform = new Matrix3x2f(a, b, c, d, tx, ty);
        // Post-multiplied, so it works in panel pixels: a point p becomes (p - pivot) * scale +
        // pivot + (shake, 0) before the screen mapping.
        if (panel.scaleX != 1.0f || panel.scaleY != 1.0f || panel.shake != 0.0f) {
            transform.translate(panel.pivotX + panel.shake, panel.pivotY)
                    .scale(panel.scaleX, panel.scaleY)
                    .translate(-panel.pivotX, -panel.pivotY);
        }
        panel.transform = transform;
        return true;
    }

    /**
     * Derivative of focalLength * (x + t*dx) / (z + t*dz) at t = 0. projectY is the same for v,
     * negated because screen v grows downward.
     */
    private float projectX(Vector3f axis, float cameraX, float cameraZ) {
        float dx = axis.dot(this.right);
        float dz = axis.dot(this.forward);
        return this.focalLength * (dx * cameraZ - cameraX * dz) / (cameraZ * cameraZ);
    }

    private float projectY(Vector3f axis, float cameraY, float cameraZ) {
        float dy = axis.dot(this.up);
        float dz = axis.dot(this.forward);
        return -this.focalLength * (dy * cameraZ - cameraY * dz) / (cameraZ * cameraZ);
    }

    /** Yaw/pitch (degrees, Minecraft convention) that face a world-space point from the
     * centre. Iterated so the camera offset does not bias the aim. */
    static float[] anglesTo(Vector3f target) {
        // Six fixed passes: each puts the eye at OFFSET along the current aim, as the constructor
        // does, and re-aims from there. For target (0,1,5) the first pass gives pitch ≈ -11.6° and
        // the second ≈ -11.3°, since the raised eye sees the target at a shallower angle.
        double yr = Math.atan2(target.x - CENTER.x, target.z);
        double pr = 0.0;
        for (int i = 0; i < 6; i++) {
            Vector3f eye = new Vector3f(
                            (float) (Math.sin(yr) * Math.cos(pr)),
                            (float) -Math.sin(pr),
                            (float) (Math.cos(yr) * Math.cos(pr)))
                    .mul(OFFSET);
            Vector3f toTarget = new Vector3f(target).sub(eye);
            yr = Math.atan2(toTarget.x, toTarget.z);
            pr = -Math.atan2(toTarget.y, Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z));
        }
        return new float[]{(float) Math.toDegrees(yr), (float) Math.toDegrees(pr)};
    }
}
