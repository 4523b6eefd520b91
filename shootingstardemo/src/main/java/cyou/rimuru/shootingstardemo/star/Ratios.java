package cyou.rimuru.shootingstardemo.star;

/**
 * The Seven Stars formation: the Big Dipper. The seven stars are laid on the
 * ground by their real sky positions, projected onto the plane tangent at
 * their centroid, turned by the cast bearing and scaled by power. A brighter
 * star leaves a larger crater.
 */
public final class Ratios {

    private Ratios() {}

    public static final String[] NAMES = {
            "Dubhe", "Merak", "Phecda", "Megrez", "Alioth", "Mizar", "Alkaid"};
    /** Bayer letters; the constellation is Ursa Major (UMa). */
    public static final String[] DESIGNATIONS = {"α", "β", "γ", "δ", "ε", "ζ", "η"};
    public static final double[] DISTANCE_LY = {123.0, 79.7, 83.2, 58.4, 82.6, 82.9, 103.9};
    public static final double[] magnitudes = {1.79, 2.37, 2.44, 3.31, 1.77, 2.23, 1.86};
    /** J2000 right ascension and declination, in degrees. */
    public static final double[] rightAscension = {
            165.9320, 165.4603, 178.4577, 183.8565, 193.5073, 200.9814, 206.8852};
    public static final double[] declination = {
            61.7510, 56.3825, 53.6948, 57.0326, 55.9598, 54.9254, 49.3133};

    /** The Dipper's lines in drawing order: the bowl from Dubhe round, then the handle. */
    public static final int[][] pairs = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {3, 4}, {4, 5}, {5, 6}};

    /** Blocks per degree of sky at power 1. */
    private static final double BLOCKS_PER_DEGREE = 16.0;
    /** Crater radius per power of the brightest star, Alioth. */
    private static final double CRATER_RADIUS = 36.0;
    private static final double DEPTH_RATIO = 0.5;
    /** Height per power a star falls from, and of its marker before the fall. */
    private static final double FALL_HEIGHT = 96.0;
    private static final double MARK_HEIGHT = 12.0;
    /** Altitude of the figure's centre in the sky, in degrees. */
    private static final double SKY_ALTITUDE = 50.0;

    /** Each star's {east, north} offset from the centroid on the tangent plane, in degrees. */
    private static final double[][] sky = new double[7][];

    static {
        double[][] v = new double[7][];
        double cx = 0, cy = 0, cz = 0;
        for (int i = 0; i < 7; i++) {
            double ra = Math.toRadians(rightAscension[i]), dec = Math.toRadians(declination[i]);
            v[i] = new double[]{Math.cos(dec) * Math.cos(ra), Math.cos(dec) * Math.sin(ra), Math.sin(dec)};
            cx += v[i][0];
            cy += v[i][1];
            cz += v[i][2];
        }
        double ra0 = Math.atan2(cy, cx), dec0 = Math.atan2(cz, Math.hypot(cx, cy));
        for (int i = 0; i < 7; i++) {
            // Gnomonic projection around the centroid.
            double ra = Math.toRadians(rightAscension[i]), dec = Math.toRadians(declination[i]);
            double cosc = Math.sin(dec0) * Math.sin(dec) + Math.cos(dec0) * Math.cos(dec) * Math.cos(ra - ra0);
            double east = Math.cos(dec) * Math.sin(ra - ra0) / cosc;
            double north = (Math.cos(dec0) * Math.sin(dec) - Math.sin(dec0) * Math.cos(dec) * Math.cos(ra - ra0)) / cosc;
            sky[i] = new double[]{Math.toDegrees(east), Math.toDegrees(north)};
        }
    }

    /** Bearing from the caster to the target, in radians. */
    public static double baseAngle(double casterX, double casterZ, double targetX, double targetZ) {
        return Math.atan2(targetZ - casterZ, targetX - casterX);
    }

    /**
     * {dx, dz} of star {@code i} from the target. Seen from the caster the shape
     * reads as on a star chart: north away from the caster, east to the left.
     */
    public static double[] spokeOffset(int i, double angle, double power) {
        double s = BLOCKS_PER_DEGREE * power;
        double east = sky[i][0], north = sky[i][1];
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new double[]{s * (north * cos + east * sin), s * (north * sin - east * cos)};
    }

    /** Crater radius: its area follows the star's brightness. */
    public static double radiusFor(int i, double power) {
        return CRATER_RADIUS * power * Math.pow(10.0, 0.2 * (magnitudes[4] - magnitudes[i]));
    }

    public static double depthFor(int i, double power) {
        return radiusFor(i, power) * DEPTH_RATIO;
    }

    /** Farthest crater rim from the target. */
    public static double rangeFor(double power) {
        double range = 0;
        for (int i = 0; i < 7; i++) {
            range = Math.max(range, Math.hypot(sky[i][0], sky[i][1]) * BLOCKS_PER_DEGREE * power + radiusFor(i, power));
        }
        return range;
    }

    /** Length of the formation, Dubhe to Alkaid, in blocks. */
    public static double convert(double power) {
        return Math.hypot(sky[6][0] - sky[0][0], sky[6][1] - sky[0][1]) * BLOCKS_PER_DEGREE * power;
    }

    /** Height above the ground a star falls from. */
    public static double fallHeight(double power) {
        return FALL_HEIGHT * power;
    }

    /** Height above the ground of a star's marker before it falls. */
    public static double heightAt(double power) {
        return MARK_HEIGHT * power;
    }

    /** Length of the seven carved lines together, in blocks. */
    public static double totalBlocks(double power) {
        double total = 0;
        for (int[] p : pairs) {
            double[] a = spokeOffset(p[0], 0, power), b = spokeOffset(p[1], 0, power);
            total += Math.hypot(b[0] - a[0], b[1] - a[1]);
        }
        return total;
    }

    /**
     * Unit sky vector (x east, y up, z south) of star {@code i} seen from the
     * ground: the figure stands {@link #SKY_ALTITUDE} up at the bearing
     * {@code angle}, turned as on the ground (north up, east to the left).
     */
    public static double[] direction(int i, double angle) {
        double alt = Math.toRadians(SKY_ALTITUDE), cos = Math.cos(angle), sin = Math.sin(angle);
        double[] centre = {Math.cos(alt) * cos, Math.sin(alt), Math.cos(alt) * sin};
        double[] north = {-Math.sin(alt) * cos, Math.cos(alt), -Math.sin(alt) * sin};
        double[] east = {sin, 0, -cos};
        // Inverse of the gnomonic projection: the tangent-plane point, normalised.
        double e = Math.toRadians(sky[i][0]), n = Math.toRadians(sky[i][1]);
        double[] d = new double[3];
        for (int k = 0; k < 3; k++) d[k] = centre[k] + e * east[k] + n * north[k];
        double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        return new double[]{d[0] / len, d[1] / len, d[2] / len};
    }
}
