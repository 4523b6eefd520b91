package cyou.rimuru.shootingstardemo.client.fx;

/**
 * A position, a velocity and an alpha value for one frame.
 *
 * @param x     world x
 * @param y     world y
 * @param z     world z
 * @param vx    velocity x (NaN when unset)
 * @param vy    velocity y
 * @param vz    velocity z
 * @param alpha opacity multiplier
 */
public record ParticleSample(float x, float y, float z,
                             float vx, float vy, float vz,
                             float alpha) {
    /** Sentinel velocity meaning "no velocity". */
    public static final float UNSET = Float.NaN;

    public ParticleSample withAlpha(float a) {
        return new ParticleSample(x, y, z, vx, vy, vz, a);
    }

    /** A sample with no velocity and full opacity. */
    public static ParticleSample atPosition(float x, float y, float z) {
        // The velocity is NaN. Test it with Float.isNaN, because NaN never equals itself.
        return new ParticleSample(x, y, z, UNSET, UNSET, UNSET, 1f);
    }

    /**
     * A sample with full opacity whose velocity is its position with y and z
     * negated.
     */
    public static ParticleSample withMirroredVelocity(float x, float y, float z) {
        // Example: (1, 2, 3) gets velocity (1, -2, -3).
        return new ParticleSample(x, y, z, x, -y, -z, 1f);
    }
}
