/*
 * Computes a scripted camera flight from one time value and hands the results to callers as named
 * float arrays, marker lists, distances and scalar fades. The flight starts at a surface point on
 * Earth, goes out through the solar system to a galactic frame, and ends in a local scene. Three
 * spaces are kept side by side: Earth radii with Earth at the origin, AU with the Sun at the
 * origin, and light years with the galactic centre at the origin; makeFrame turns one camera
 * position into all three. frameAt and farFrame pick a branch by time, drive distance through
 * log-space key tables fed to interpolate, and blend directions with smoothstep and slerp.
 * exportFrame, labelsAt and distanceKm build on frameAt, while exportOrbitFrame and exportGunFrame
 * use cameraBasis, a separate path in gun-local axes. All state is static final and initialised in
 * declaration order, so each constant reads only those declared above it.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class SkyMath {
    /**
     * Stage start times on the same timeline passed to frameAt and the fade functions; they
     * increase in declaration order, and the branch tests below rely on that.
     */
    public static final float stageOneStart = 58.0f;
    public static final float stageTwoStart = 72.0f;
    public static final float stageThreeStart = 126.0f;
    public static final float stageFourStart = 170.0f;
    public static final float stageFiveStart = 204.0f;
    public static final float stageSixStart = 214.0f;
    public static final float stageSevenStart = 238.0f;
    public static final float stageEightStart = 290.0f;
    public static final float stageNineStart = 301.0f;
    public static final float stageTenStart = 314.0f;
    public static final float stageElevenStart = 318.0f;
    public static final float stageTwelveStart = 324.0f;
    public static final float stageThirteenStart = 327.0f;
    public static final float stageFourteenStart = 331.0f;
    public static final float stageFifteenStart = 333.0f;
    public static final float stageSixteenStart = 342.0f;
    public static final float stageSeventeenStart = 352.0f;

    /**
     * Unit conversions between the spaces: ORBIT_SCALE_INV is EARTH_RADIUS_KM / AU_KM and
     * LY_SCALE_INV is AU_KM / LIGHT_YEAR_KM, while makeFrame's factors 23481.07 and 6.324e7 are
     * their reciprocals.
     */
    static final double EARTH_RADIUS_KM = 6371.0;
    static final double AU_KM = 1.495978707E8;
    static final double LIGHT_YEAR_KM = 9.4607e15;
    // one Earth radius expressed in astronomical units
    static final double ORBIT_SCALE_INV = 4.258750455597227e-05;
    // one astronomical unit expressed in light years
    static final double LY_SCALE_INV = 1.5812558341348946e-08;

    /**
     * In Earth space AXIS_UP is also the site's zenith, so up(), the point one Earth radius along
     * it, is the surface point the flight starts from and returns to.
     */
    public static final Vec3 AXIS_UP = new Vec3(0.0, 1.0, 0.0);
    static final Vec3 AXIS_NEG_Z = new Vec3(0.0, 0.0, -1.0);
    static final Vec3 AXIS_X = new Vec3(1.0, 0.0, 0.0);

    static final double SITE_LATITUDE = 36.1;
    static final double SITE_LONGITUDE = -112.1;

    /**
     * Earth's body axes in world space, built so the site's zenith lands on AXIS_UP; exportFrame
     * sends them as EarthX, EarthY and EarthZ.
     */
    static final Vec3[] earthAxes = earthAxes();

    /**
     * Unit vector 38 degrees above the horizontal plane along the heading (-0.64, 0, 0.77); the
     * sine and cosine parts already give length 1 before the final normalize.
     */
    static final Vec3 sunDirection = AXIS_UP.scale(Math.sin(Math.toRadians(38.0))).add(AXIS_X.scale(-0.64).add(AXIS_NEG_Z.scale(-0.77)).normalize().scale(Math.cos(Math.toRadians(38.0)))).normalize();

    /**
     * The y component is 0, so this drift direction is horizontal; the near stage's sideways term
     * therefore lengthens the offset by a factor of √(1 + 0.35²) without changing its height.
     */
    static final Vec3 sunTilt = AXIS_X.scale(0.8).add(AXIS_NEG_Z.scale(0.5)).normalize();

    /**
     * Moon centre 60.3 Earth radii from Earth's centre, below the horizon because of the negative
     * up part; its radius is MOON_RADIUS_RATIO Earth radii.
     */
    static final Vec3 moonPosition = AXIS_UP.scale(-0.75).add(AXIS_X.scale(-0.40).add(AXIS_NEG_Z.scale(0.53))).normalize().scale(60.3);
    static final double MOON_RADIUS_RATIO = 0.2727;

    /**
     * Earth's position in AU space: the Sun is the origin and lies along sunDirection from Earth,
     * so Earth sits one AU the opposite way. eclipticAxis is perpendicular to both this vector and
     * AXIS_UP.
     */
    static final Vec3 eclipticNormal = sunDirection.scale(-1.0);
    static final Vec3 eclipticAxis = eclipticNormal.cross(AXIS_UP).normalize();
    static final double saturnHeight = saturnHeight();
    /**
     * Saturn sits saturnHeight AU straight up from Earth, then shifts 0.001 AU along -X.
     * cruiseScaleValues bracket saturnHeight at keys 139 and 146, so the cruise climb passes
     * Saturn's height there.
     */
    static final Vec3 saturnPosition = eclipticNormal.add(AXIS_UP.scale(saturnHeight)).add(AXIS_X.scale(-0.001));
    static final Vec3 saturnPole = AXIS_UP.scale(0.42).add(AXIS_NEG_Z.scale(0.9)).normalize();
    static final double SUN_RADIUS_AU = 0.004650467260962158;

    // name, orbit radius in AU, body radius in km, orbit angle in degrees
    static final Object[][] planetData = {
            {"MERCURY", 0.387, 2440.0, 118.0},
            {"VENUS", 0.723, 6052.0, -64.0},
            {"EARTH", 1.0, EARTH_RADIUS_KM, 0.0},
            {"MARS", 1.524, 3390.0, 152.0},
            {"JUPITER", 5.203, 69911.0, -118.0},
            {"SATURN", 9.537, 58232.0, 0.0},
            {"URANUS", 19.19, 25362.0, 76.0},
            {"NEPTUNE", 30.07, 24622.0, -150.0}
    };
    /**
     * Index-aligned with planetData; entries 2 and 5 are fixed to eclipticNormal and
     * saturnPosition, so the angle column is not used for them.
     */
    static final Vec3[] planetPositions = planetPositions();

    /**
     * Galactic north, 42 degrees above the horizontal plane; it is never parallel to AXIS_UP, and
     * gunAxisY depends on that.
     */
    static final Vec3 galaxyNorth = AXIS_UP.scale(Math.sin(Math.toRadians(42.0)))
            .add(AXIS_X.scale(0.35).add(AXIS_NEG_Z.scale(0.94)).normalize().scale(Math.cos(Math.toRadians(42.0)))).normalize();
    /**
     * Removes the galaxyNorth component from a horizontal heading, leaving a unit vector in the
     * galactic plane.
     */
    static final Vec3 coreDirection = AXIS_X.scale(-0.90).add(AXIS_NEG_Z.scale(0.30))
            .subtract(galaxyNorth.scale(galaxyNorth.dot(AXIS_X.scale(-0.90).add(AXIS_NEG_Z.scale(0.30))))).normalize();
    /**
     * Sun 26.4 light years from the galactic centre, opposite coreDirection, so coreDirection
     * points from the Sun toward the centre.
     */
    static final Vec3 sunGalactic = coreDirection.scale(-26.4);
    static final double railStart = 58.0;
    /**
     * Gun site, railStart above the Sun along AXIS_UP; exportFrame also sends railStart as the S4
     * cap for light-year frames.
     */
    static final Vec3 gunPosition = sunGalactic.add(AXIS_UP.scale(railStart));
    /**
     * Orthonormal gun basis. Z is AXIS_UP, Y is galaxyNorth with its up part removed and then
     * normalised, and X = Y × Z completes the set. toWorld and fromWorld are exact inverses only
     * because of this.
     */
    static final Vec3 gunAxisZ = AXIS_UP;
    static final Vec3 gunAxisY = galaxyNorth.subtract(AXIS_UP.scale(galaxyNorth.dot(AXIS_UP))).normalize();
    static final Vec3 gunAxisX = gunAxisY.cross(gunAxisZ);
    /**
     * Defined in gun-local axes. railDirection is its world form and has unit length. railSide is
     * the gun-local direction from the gun to the galactic centre. railTarget lies 45 light years
     * out along the rail.
     */
    static final Vec3 launchDirection = new Vec3(0.37, -0.74, 0.56).normalize();
    static final Vec3 railDirection = toWorld(launchDirection);
    static final Vec3 railSide = fromWorld(gunPosition.scale(-1.0).normalize());
    static final Vec3 railTarget = gunPosition.add(railDirection.scale(45.0));

    /**
     * Each layer name is also a key of LAYER_TEXTURES.
     */
    public static final String[] LAYER_NAMES = {"EarthDay", "EarthAux", "MoonColor", "MilkyWay", "MilkyTop", "Planets", "Rings"};

    /**
     * LinkedHashMap keeps insertion order; the EarthAux entry packs three texture paths joined by
     * '+'.
     */
    public static final Map<String, String> LAYER_TEXTURES = new LinkedHashMap<>();

    static {
        LAYER_TEXTURES.put("EarthDay", "moonfall/earth_day.jpg");
        LAYER_TEXTURES.put("EarthAux", "moonfall/earth_lights.jpg+moonfall/earth_clouds.jpg+moonfall/earth_height.jpg");
        LAYER_TEXTURES.put("MoonColor", "moonfall/moon_color.jpg");
        LAYER_TEXTURES.put("MilkyWay", "moonfall/milky_way.jpg");
        LAYER_TEXTURES.put("MilkyTop", "shooting_star/milky_way_top.jpg");
        LAYER_TEXTURES.put("Planets", "shooting_star/planets.jpg");
        LAYER_TEXTURES.put("Rings", "shooting_star/saturn_ring.jpg");
    }

    /**
     * Distance tables for frameAt. Each pair holds stage times and log10 of a distance in that
     * branch's unit, so interpolate blends exponents and the distance changes by ratios rather
     * than by fixed steps.
     */
    static final double[] nearScaleKeys = {stageOneStart, stageTwoStart, 90, 100, 108, 118, stageThreeStart};
    static final double[] nearScaleValues = {log10Of(0.0016), log10Of(0.008), log10Of(0.6), log10Of(2.4), log10Of(4.2), log10Of(40), log10Of(141)};
    static final double[] cruiseLimitKeys = {stageThreeStart, 136, 139, 146, 150, 158, stageFourStart};
    /**
     * The first value is the near stage's last point in AU: (1 + 141) Earth radii up times
     * ORBIT_SCALE_INV gives 0.0060474.
     */
    static final double[] cruiseScaleValues = {log10Of(0.006047425646948062), log10Of(9.9), log10Of(saturnHeight - 0.0015), log10Of(saturnHeight + 0.006), log10Of(10.6), log10Of(38.0), log10Of(88.0)};
    static final double[] railKeys = {stageFourStart, 176, 181, 191, 197, stageFiveStart};
    /**
     * The last value makes the camera end exactly railTarget's distance from the centre; frameAt
     * replaces the first value with the live Sun distance.
     */
    static final double[] railValues = {log10Of(1.73e-06), log10Of(0.0003), log10Of(0.15), log10Of(10), log10Of(50), log10Of(railTarget.length())};
    static final double[] returnRailKeys = {stageSixStart, 220, 228, 234, stageSevenStart};
    static final double[] returnRailValues = {log10Of(35), log10Of(14), log10Of(0.8), log10Of(0.004), log10Of(2.0e-06)};
    /**
     * The first key, stageEightStart + 24, equals stageTenStart, when farFrame takes over.
     */
    static final double[] coreKeys = {stageEightStart + 24.0f, stageElevenStart, 320, 322, stageTwelveStart};
    static final double[] coreValues = {log10Of(58.0), log10Of(57.6), log10Of(18.0), log10Of(0.30), log10Of(2.0e-06)};
    static final double[] orbitKeys = {stageTwelveStart, 325.5, 326, stageThirteenStart};
    static final double[] orbitValues = {log10Of(126), log10Of(10.5), log10Of(9.9), log10Of(0.0042)};
    static final double[] farKeys = {stageThirteenStart, stageFourteenStart, stageSixteenStart};
    static final double[] farValues = {log10Of(98), log10Of(1.4), log10Of(0.08)};
    static final Vec3 ORIGIN = new Vec3(0.0, 0.0, 0.0);

    private SkyMath() {
    }

    /**
     * Immutable vector; every operation returns a new instance.
     */
    public record Vec3(double x, double y, double z) {
        public Vec3 add(Vec3 other) {
            return new Vec3(x + other.x, y + other.y, z + other.z);
        }

        public Vec3 subtract(Vec3 other) {
            return new Vec3(x - other.x, y - other.y, z - other.z);
        }

        public Vec3 scale(double k) {
            return new Vec3(x * k, y * k, z * k);
        }

        public double dot(Vec3 other) {
            return x * other.x + y * other.y + z * other.z;
        }

        public Vec3 cross(Vec3 other) {
            return new Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
        }

        public double length() {
            return Math.sqrt(dot(this));
        }

        public Vec3 normalize() {
            double length = length();
            // Vectors shorter than 1e-300, zero included, come back unchanged, so the result may
            // not have unit length.
            return length < 1.0e-300 ? this : scale(1.0 / length);
        }

        /**
         * t is not clamped, so values outside 0..1 extrapolate.
         */
        public Vec3 lerp(Vec3 other, double t) {
            return add(other.subtract(this).scale(t));
        }

        /**
         * Narrows each component to float for the consumer arrays.
         */
        float[] toFloats() {
            return new float[]{(float) x, (float) y, (float) z};
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }
    }

    /**
     * Camera pose with its position in all three spaces: origin in Earth radii, focus in AU,
     * anchor in light years. It also holds the basis, the vertical field of view in degrees, and
     * the mode (0, 1 or 2) it was built in.
     */
    public record CameraFrame(Vec3 origin, Vec3 focus, Vec3 anchor, Vec3 forward, Vec3 up, Vec3 right, double fovDegrees, int mode) {
        /**
         * point must be relative to the camera. Returns null at or behind the view plane (depth ≤
         * 1e-12); otherwise x and y are scaled so that ±1 marks the half field of view, followed
         * by the depth. Both axes use the same scale, with no aspect correction.
         */
        public double[] project(Vec3 point) {
            double depth = point.dot(forward);
            if (depth <= 1.0e-12) {
                return null;
            }
            double tan = Math.tan(Math.toRadians(fovDegrees) * 0.5);
            return new double[]{point.dot(right) / (depth * tan), point.dot(up) / (depth * tan), depth};
        }
    }

    // Builds a frame from a position given in the mode's own space: 0 = Earth radii, 1 = AU, 2 = light years.
    static CameraFrame makeFrame(int mode, Vec3 first, Vec3 target, Vec3 worldUp, double fov) {
        Vec3 origin;
        Vec3 focus;
        Vec3 anchor;
        // The two spaces not given are derived through the fixed offsets eclipticNormal (Earth in
        // AU) and sunGalactic (Sun in light years) plus the unit scales. Example: mode 0 at (0,
        // 142, 0) gives focus eclipticNormal + (0, 0.0060474, 0).
        switch (mode) {
            case 0 -> {
                origin = first;
                focus = eclipticNormal.add(origin.scale(ORBIT_SCALE_INV));
                anchor = sunGalactic.add(focus.scale(LY_SCALE_INV));
            }
            case 1 -> {
                focus = first;
                origin = focus.subtract(eclipticNormal).scale(23481.065876628472);
                anchor = sunGalactic.add(focus.scale(LY_SCALE_INV));
            }
            default -> {
                anchor = first;
                focus = anchor.subtract(sunGalactic).scale(6.3240873387645096E7);
                origin = focus.subtract(eclipticNormal).scale(23481.065876628472);
            }
        }
        // first and target are both in the mode's own space. If forward is parallel to worldUp,
        // side normalises to the zero vector, and so does the up it produces.
        Vec3 forward = target.subtract(first).normalize();
        Vec3 side = forward.cross(worldUp).normalize();
        return new CameraFrame(origin, focus, anchor, forward, side.cross(forward), side, fov, mode);
    }

    /**
     * Chooses the camera by time. The near-Earth climb runs in Earth radii before 126, the solar
     * cruise in AU until 170, and the galactic sweep in light years until 204. A hold at
     * railTarget lasts until 214, then the descent to the gun runs until stageTenStart. Each of
     * these branches starts on the previous branch's last pose.
     */
    public static CameraFrame frameAt(float time) {
        // Everything from stageTenStart on is handled by farFrame.
        if (time >= stageTenStart) {
            return farFrame(time);
        }

        if (time < stageThreeStart) {
            // Height above the surface point in Earth radii; interpolate clamps, so it stays
            // 0.0016 at or before stageOneStart.
            double pow = Math.pow(10.0, interpolate(time, nearScaleKeys, nearScaleValues));
            Vec3 pos = up().add(AXIS_UP.scale(pow)).add(sunTilt.scale(pow * 0.35));
            // Moves the look target from the surface point to Earth's centre as log10(pow) goes
            // from -1.3 to 0.6, that is from about 0.05 to 4 Earth radii.
            double blendC = smoothstep((Math.log10(pow) + 1.3) / 1.9);
            Vec3 anchor = up().lerp(ORIGIN, blendC);
            // A lerp with t = 0 leaves AXIS_NEG_Z as the up reference.
            Vec3 orbitUp = AXIS_NEG_Z.lerp(AXIS_UP, 0.0);
            // Narrows from 62 to 56 degrees between 72 and 122.
            double orbitFov = lerp(62.0, 56.0, smoothstep((time - stageTwoStart) / 50.0));
            return makeFrame(0, pos, anchor, orbitUp, orbitFov);
        }

        if (time < stageFourStart) {
            double pow = Math.pow(10.0, interpolate(time, cruiseLimitKeys, cruiseScaleValues));
            double blendA = smoothstep((time - 150.0) / 20.0);
            double blendB = smoothstep((time - stageThreeStart) / 12.0);
            // At stageThreeStart blendB is 0 and the offset is sunTilt × 0.0021017, which is 0.35
            // × 141 Earth radii in AU. The AU position therefore equals the near stage's last
            // point. blendB then swaps the offset for a small +X shift, and blendA removes it by
            // 170.
            Vec3 offset = sunTilt.scale(0.002101693349837231 * (1.0 - blendB)).add(AXIS_X.scale(0.0006 * blendB)).scale(1.0 - blendA);
            Vec3 pos = eclipticNormal.add(AXIS_UP.scale(pow)).add(offset).add(eclipticAxis.scale(pow * 0.7 * blendA));
            // Turns from facing Earth to facing the Sun, the AU origin, between 128 and 142.
            Vec3 dir = slerp(eclipticNormal.subtract(pos).normalize(), pos.scale(-1.0).normalize(), smoothstep((time - 128.0) / 14.0));
            // Rises over 139–142 and falls over 146–151, steering the view toward Saturn and
            // widening it by up to 8 degrees.
            double gate = smoothstep((time - 139.0) / 3.0) * (1.0 - smoothstep((time - 146.0) / 5.0));
            dir = slerp(dir, saturnPosition.subtract(pos).normalize(), gate);
            // The up reference swings from AXIS_NEG_Z to eclipticAxis together with the sideways
            // drift.
            Vec3 up = AXIS_NEG_Z.lerp(eclipticAxis, blendA).normalize();
            double fov = lerp(56.0, 60.0, smoothstep((time - 140.0) / 30.0)) + 8.0 * gate;
            return makeFrame(1, pos, pos.add(dir), up, fov);
        }

        if (time < stageFiveStart) {
            // Evaluates the cruise branch just before 170 so this leg starts where that one ends;
            // 169.999 falls in the cruise branch, so there is only one level of recursion.
            CameraFrame prev = frameAt(169.999f);
            Vec3 startDir = prev.anchor.subtract(sunGalactic).normalize();
            double[] values = railValues.clone();
            // With the live Sun distance as the first value, pow at 170 equals it, blendC is 0,
            // and the position equals prev.anchor.
            values[0] = log10Of(prev.anchor.subtract(sunGalactic).length());
            double pow = Math.pow(10.0, interpolate(time, railKeys, values));
            double blend = smoothstep((time - stageFourStart) / 30.0);
            Vec3 sweep = slerp(startDir, railTarget.normalize(), blend);
            // Moves the orbit centre and look target from the Sun to the galactic centre as pow
            // grows from about 2 to 50 light years (log10 0.3 to 1.7).
            double blendC = smoothstep((Math.log10(pow) - 0.3) / 1.4);
            Vec3 center = sunGalactic.lerp(ORIGIN, blendC);
            // At 204 blend is 1, and railTarget lies more than 50 light years from the centre, so
            // blendC is 1 as well and the camera sits at railTarget, where the next branch holds
            // it.
            return makeFrame(2, center.add(sweep.scale(pow)), center, prev.up.lerp(galaxyNorth, blendC).normalize(), lerp(60.0, 58.0, blend));
        }

        if (time < stageSixStart) {
            // The camera stays at railTarget while its view turns from facing the galactic centre
            // to 85% of the way toward the gun.
            double blend = smoothstep((time - stageFiveStart) / 10.0f);
            Vec3 targetNow = railTarget.add(slerp(railTarget.scale(-1.0).normalize(), gunPosition.subtract(railTarget).normalize(), blend * 0.85));
            return makeFrame(2, railTarget, targetNow, galaxyNorth, lerp(58.0, 50.0, blend));
        }

        // The last branch before stageTenStart moves from railTarget down the rail; after 238 the
        // table clamps and the camera stays 2e-6 from the gun.
        double[] values = returnRailValues.clone();
        // railDirection has unit length, so this distance is 45 and the descent starts exactly at
        // railTarget.
        values[0] = log10Of(railTarget.subtract(gunPosition).length());
        double pow = Math.pow(10.0, interpolate(time, returnRailKeys, values));
        double blend = smoothstep((time - stageSixStart) / 24.0f);
        // The same 85% turn the hold branch ends on, so the heading is continuous at 214.
        Vec3 sweep = slerp(railTarget.scale(-1.0).normalize(), gunPosition.subtract(railTarget).normalize(), 0.85);
        Vec3 pos = gunPosition.add(railDirection.scale(pow));
        Vec3 heading = slerp(sweep, slerp(railDirection.scale(-1.0), gunPosition.scale(-1.0).normalize(), 0.35), smoothstep((time - stageSixStart) / 10.0));
        Vec3 up = galaxyNorth.lerp(gunAxisY, blend).normalize();
        return makeFrame(2, pos, pos.add(heading), up, lerp(50.0, 40.0, blend));
    }

    /**
     * Three legs, each orbiting a fixed centre at a log-interpolated distance along AXIS_UP plus a
     * fixed sideways offset. The first circles the Sun in light years until 324, the second
     * Earth's orbital point in AU until 327, and the third the surface point in Earth radii. In
     * that last leg the distance falls from 98 to 0.08 Earth radii by 342 and then holds.
     */
    static CameraFrame farFrame(float time) {
        Vec3 offset = AXIS_X.scale(0.060).add(AXIS_NEG_Z.scale(0.035));
        double fov = lerp(64.0, 80.0, smoothstep((time - stageElevenStart) / 14.0));

        // 324 equals stageTwelveStart, the last coreKey.
        if (time < 324.0f) {
            double pow = Math.pow(10.0, interpolate(time, coreKeys, coreValues));
            Vec3 gcPos = sunGalactic.add(AXIS_UP.scale(pow)).add(offset.scale(pow));
            return makeFrame(2, gcPos, sunGalactic, AXIS_NEG_Z, fov);
        }

        if (time < stageThirteenStart) {
            double pow = Math.pow(10.0, interpolate(time, orbitKeys, orbitValues));
            Vec3 bhPos = eclipticNormal.add(AXIS_UP.scale(pow)).add(offset.scale(pow));
            return makeFrame(1, bhPos, eclipticNormal, AXIS_NEG_Z, fov);
        }

        double pow = Math.pow(10.0, interpolate(time, farKeys, farValues));
        Vec3 solPos = up().add(AXIS_UP.scale(pow)).add(offset.scale(pow));
        return makeFrame(0, solPos, up(), AXIS_NEG_Z, fov);
    }

    /**
     * Publishes the frameAt camera to the consumer in a fixed order. Earth, Moon and site points
     * are made relative to origin (Earth radii), Sun and planets to focus (AU), and galactic
     * points to anchor (light years). S0 to S5 pack four scalars each, and secondary and tertiary
     * pass through in S0.
     */
    public static void exportFrame(float time, float secondary, float tertiary, BiConsumer<String, float[]> consumer) {
        CameraFrame frame = frameAt(time);
        double tan = Math.tan(Math.toRadians(frame.fovDegrees) * 0.5);
        boolean far = time >= stageTenStart;

        consumer.accept("CamFwd", frame.forward.toFloats());
        consumer.accept("CamUp", frame.up.toFloats());
        consumer.accept("CamRight", frame.right.toFloats());

        consumer.accept("EarthRel", ORIGIN.subtract(frame.origin).toFloats());
        consumer.accept("MoonRel", moonPosition.subtract(frame.origin).toFloats());
        consumer.accept("SiteRel", up().subtract(frame.origin).toFloats());
        consumer.accept("ThreadRel", up().subtract(frame.origin).toFloats());
        consumer.accept("EarthX", earthAxes[0].toFloats());
        consumer.accept("EarthY", earthAxes[1].toFloats());
        consumer.accept("EarthZ", earthAxes[2].toFloats());
        consumer.accept("SunDir", sunDirection.toFloats());
        consumer.accept("SunRelS", ORIGIN.subtract(frame.focus).toFloats());

        // Four floats per planet: x, y and z relative to focus in AU, then the body radius in AU
        // taken from planetData's km column.
        float[] planets = new float[planetPositions.length * 4];
        for (int i = 0; i < planetPositions.length; i++) {
            Vec3 rel = planetPositions[i].subtract(frame.focus);
            planets[i * 4] = (float) rel.x;
            planets[i * 4 + 1] = (float) rel.y;
            planets[i * 4 + 2] = (float) rel.z;
            planets[i * 4 + 3] = (float) ((Double) planetData[i][2] / AU_KM);
        }
        consumer.accept("Planet", planets);

        consumer.accept("Ecliptic", eclipticAxis.toFloats());
        consumer.accept("SaturnPole", saturnPole.toFloats());
        consumer.accept("CentreRel", ORIGIN.subtract(frame.anchor).toFloats());
        consumer.accept("SunRelG", sunGalactic.subtract(frame.anchor).toFloats());
        consumer.accept("GalaxyN", galaxyNorth.toFloats());
        consumer.accept("ToCentre", coreDirection.toFloats());
        consumer.accept("GunRel", gunPosition.subtract(frame.anchor).toFloats());

        double cap = frame.mode == 2 ? railStart : 1.0e9;
        // Before stageTenStart this drops from 1 to 0 over 128–136; in the far stage it is
        // overwritten by a rise from 0 at 326 to 1 at 329.
        float wholeFade = 1.0f - smoothstepF((time - (far ? 360.0f : 128.0f)) / 8.0f);
        if (far) {
            wholeFade = smoothstepF((time - stageThirteenStart + 1.0f) / 3.0f);
        }
        // eclipA ramps in over 136–152 and out over 176–184. In the far stage eclipB uses the
        // window 314–316 in and 321–325 out; otherwise it rises over 180–190.
        float eclipA = far ? 0.0f : bandWindow(time, 136.0f, 152.0f, 176.0f, 184.0f);
        float eclipB = far ? bandWindow(time, 314.0f, 316.0f, 321.0f, 325.0f) : smoothstepF((time - 180.0f) / 10.0f);
        // 0 while the anchor is within 4 light years of the Sun and 1 beyond 28, smoothstepped on
        // log10 distance; the 1e-12 floor keeps log10 finite when the anchor sits on the Sun.
        float solClose = (float) smoothstep((log10Of(Math.max(frame.anchor.subtract(sunGalactic).length(), 1.0e-12)) - log10Of(4.0)) / (log10Of(28.0) - log10Of(4.0)));
        float forge = far ? 1.0f : smoothstepF((time - stageSixStart) / 6.0f);
        float blaze = far ? 0.0f : smoothstepF((time - 190.0f) / 8.0f);

        consumer.accept("S0", new float[]{(float) tan, time / 20.0f, tertiary, secondary});
        consumer.accept("S1", new float[]{wholeFade, eclipA, eclipB, solClose});
        consumer.accept("S2", new float[]{forge, far ? 1.0f : 0.0f, nearFade(time), (float) MOON_RADIUS_RATIO});
        consumer.accept("S3", new float[]{(float) SUN_RADIUS_AU, blaze, far ? lateFade(time) : 0.0f, cruiseFlag(time)});
        // The second entry is (time − 314)/20 in the far stage and -1 before it, the same
        // convention the other two export methods use.
        consumer.accept("S4", new float[]{(float) Math.min(cap, 1.0e9), far ? (time - stageTenStart) / 20.0f : -1.0f, outerFade(time), frame.mode});
        consumer.accept("S5", new float[]{clampF((time - stageFourteenStart) / 11.0f, 0.0f, 1.0f), 0.0f, 0.0f, 0.0f});
    }

    /**
     * Linear from 0 at 58 to 1 at 72; for example, time 65 gives 0.5.
     */
    public static float nearFade(float time) {
        return clampF((time - stageOneStart) / 14.0f, 0.0f, 1.0f);
    }

    /**
     * 0 before 58, from 342 on, and in 238–318, the window inCruiseRange tests. It is 1 from 318
     * to 342 and follows nearFade elsewhere.
     */
    public static float lightFade(float time) {
        if (time < stageOneStart || time >= stageSixteenStart || (time >= stageSevenStart && time < stageElevenStart)) {
            return 0.0f;
        }
        return time >= stageElevenStart ? 1.0f : nearFade(time);
    }

    public static boolean inCruiseRange(float time) {
        return time >= stageSevenStart && time < stageElevenStart;
    }

    /**
     * Smoothstep from 331 to 333, holds at 1 until 342, and is 0 outside that span.
     */
    public static float outerFade(float time) {
        if (time < stageFourteenStart || time >= stageSixteenStart) {
            return 0.0f;
        }
        return smoothstepF((time - stageFourteenStart) / 2.0f);
    }

    /**
     * 1 until stageTenStart, 0 from then on.
     */
    static float cruiseFlag(float time) {
        return time >= stageTenStart ? 0.0f : 1.0f;
    }

    /**
     * Rises from 0 at 329 to 1 at 334.
     */
    static float lateFade(float time) {
        return smoothstepF((time - stageThirteenStart - 2.0f) / 5.0f);
    }

    /**
     * position is relative to the camera in the space of the frame field it was taken from; scale
     * is a body radius in that space's unit, or 0 for a point marker.
     */
    public record HudMarker(String label, String detail, Vec3 position, double scale) {
    }

    /**
     * makeFrame fills every frame field in every mode, so the Earth-radius TARGET marker stays
     * correct after 126 even though the frame is built in AU. The list is empty from stageTenStart
     * on. EARTH and SOL each appear in two separate windows, with different units.
     */
    public static List<HudMarker> labelsAt(float time) {
        CameraFrame frame = frameAt(time);
        List<HudMarker> markers = new ArrayList<>();

        if (time < stageTenStart) {
            if (time < 132.0f) {
                markers.add(new HudMarker("TARGET", "LASER LOCK", up().subtract(frame.origin), 0.0));
            }
            if (time >= 100.0f && time < 130.0f) {
                markers.add(new HudMarker("EARTH", "6,371 KM", ORIGIN.subtract(frame.origin), 1.0));
                markers.add(new HudMarker("MOON", "384,400 KM", moonPosition.subtract(frame.origin), MOON_RADIUS_RATIO));
            }
            if (time >= 138.0f && time < 184.0f) {
                markers.add(new HudMarker("SATURN", "9.5 AU", planetPositions[5].subtract(frame.focus), (Double) planetData[5][2] / AU_KM));
            }
            if (time >= 150.0f && time < 184.0f) {
                markers.add(new HudMarker("SOL", "G2V", ORIGIN.subtract(frame.focus), SUN_RADIUS_AU));
                markers.add(new HudMarker("EARTH", "1 AU", planetPositions[2].subtract(frame.focus), 0.0));
                markers.add(new HudMarker("JUPITER", "5.2 AU", planetPositions[4].subtract(frame.focus), 0.0));
                markers.add(new HudMarker("NEPTUNE", "30 AU", planetPositions[7].subtract(frame.focus), 0.0));
            }
            if (time >= stageFourStart + 20.0f && time < stageSixStart) {
                markers.add(new HudMarker("SOL", "26,400 LY TO CORE", sunGalactic.subtract(frame.anchor), 0.0));
                markers.add(new HudMarker("MILKY WAY", "100,000 LY", ORIGIN.subtract(frame.anchor), 50.0));
            }
            if (time >= 198.0f) {
                markers.add(new HudMarker("SS-01", "RAILGUN · 58,000 LY", gunPosition.subtract(frame.anchor), 0.0));
            }
        }
        return markers;
    }

    /**
     * Measures anchor-to-Sun distance in light-year frames and origin-to-surface-point distance
     * otherwise. Example: before 58 the offset is 0.0016 × √(1 + 0.35²) ≈ 0.0017 Earth radii,
     * about 10.8 km.
     */
    public static double distanceKm(float time) {
        CameraFrame frame = frameAt(time);
        return frame.mode == 2
                ? frame.anchor.subtract(sunGalactic).length() * LIGHT_YEAR_KM
                : frame.origin.subtract(up()).length() * EARTH_RADIUS_KM;
    }

    /**
     * Second camera path in gun-local units, independent of frameAt. It returns {position,
     * forward, up, right} and writes the field of view in degrees to fovOut[0], so fovOut needs
     * length of at least 1. Branches split at 256, 278, stageEightStart and stageNineStart, and
     * each smoothsteps between fixed poses.
     */
    public static Vec3[] cameraBasis(float time, double[] fovOut) {
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 pos;
        Vec3 focus;
        double fovDeg;

        // Times before stageSevenStart also land here; both blend values are 0, so the camera
        // waits 120 units along launchDirection.
        if (time < stageSevenStart + 18.0f) {
            double blend = smoothstep((time - stageSevenStart) / 18.0);
            // easeOutCubic does not clamp, so its input is clamped here. The move from 120 to 34
            // is fast at first and slows toward 256.
            double eased = easeOutCubic(clamp01((time - stageSevenStart) / 18.0));
            Vec3 yaw = new Vec3(1.0, 0.0, 0.0).scale(lerp(0.0, 6.0, blend));
            pos = launchDirection.scale(lerp(120.0, 34.0, eased)).add(yaw);
            // Faces mostly toward (0, 0, -2.5), turned 22% of the way, easing to 16%, toward
            // railSide.
            focus = pos.add(slerp(new Vec3(0.0, 0.0, -2.5).subtract(pos).normalize(), railSide, lerp(0.22, 0.16, blend)));
            fovDeg = lerp(40.0, 46.0, blend);
        } else if (time < 278.0f) {
            double blend = smoothstep((time - (stageSevenStart + 18.0f)) / 22.0);
            pos = new Vec3(lerp(-3.4, -3.0, blend), lerp(1.6, 1.1, blend), lerp(4.0, -9.0, blend));
            focus = pos.add(new Vec3(0.42, lerp(-0.34, -0.20, blend), -1.0));
            fovDeg = lerp(58.0, 52.0, blend);
        } else if (time < stageEightStart) {
            double blend = smoothstep((time - 278.0f) / 12.0f);
            // Swings on a 14-unit circle centred at z = 9, from -38 to 10 degrees.
            double angle = Math.toRadians(lerp(-38.0, 10.0, blend));
            double radius = 14.0;
            pos = new Vec3(Math.sin(angle) * radius, lerp(5.5, 3.6, blend), 9.0 + Math.cos(angle) * radius);
            focus = new Vec3(lerp(-1.5, -0.4, blend), lerp(-0.5, 0.1, blend), lerp(4.0, 2.0, blend));
            fovDeg = 54.0;
        } else if (time < stageNineStart) {
            double approach = smoothstep((time - stageEightStart) / (stageNineStart - stageEightStart));
            pos = new Vec3(lerp(2.9, 2.4, approach), lerp(1.9, 1.5, approach), lerp(-18.2, -16.9, approach));
            focus = new Vec3(lerp(0.3, 0.0, approach), lerp(0.2, 0.1, approach), lerp(-2.0, -6.0, approach));
            fovDeg = lerp(46.0, 40.0, approach);
        } else {
            double approach = smoothstep((time - stageNineStart) / (stageTenStart - stageNineStart));
            // 0 before stageTenStart, then a fast rise (rate 6) and slow decay (rate 0.6). At 315
            // it is 1.6 × 0.549 × 0.998 ≈ 0.88, which pulls the camera back 0.88 and widens the
            // view by about 4.4 degrees.
            double flash = time >= stageTenStart
                    ? Math.exp(-(time - stageTenStart) * 0.6) * (1.0 - Math.exp(-(time - stageTenStart) * 6.0)) * 1.6
                    : 0.0;
            // The same point exportGunFrame sends as Muzzle.
            Vec3 source = new Vec3(0.0, 0.0, -18.0);
            Vec3 dir = new Vec3(-0.88, -0.22, 0.42).normalize();
            pos = source.add(dir.scale(lerp(9.0, 6.6, approach) + flash)).add(new Vec3(0.0, 0.0, lerp(-0.8, 0.0, approach)));
            focus = source.add(new Vec3(0.0, 0.0, lerp(0.6, 0.2, approach)));
            fovDeg = lerp(34.0, 27.0, approach) + flash * 5.0;
        }

        fovOut[0] = fovDeg;
        Vec3 forward = focus.subtract(pos).normalize();
        Vec3 right = forward.cross(up).normalize();
        return new Vec3[]{pos, forward, right.cross(forward), right};
    }

    /**
     * Linear from 0 at 291 to 1 at 310.
     */
    public static float orbitFade(float time) {
        return clampF((time - stageEightStart - 1.0f) / 19.0f, 0.0f, 1.0f);
    }

    /**
     * Rises over 310–312.5 and drops to 0 at stageTenStart.
     */
    public static float pitchFade(float time) {
        return time >= stageTenStart ? 0.0f : smoothstepF((time - 310.0f) / 2.5f);
    }

    /**
     * Rises over 312.5–314 and drops to 0 at stageTenStart.
     */
    public static float blackoutFade(float time) {
        return time >= stageTenStart ? 0.0f : smoothstepF((time - 312.5f) / 1.5f);
    }

    /**
     * Sends the cameraBasis pose, which is in gun-local units, together with the gun axes, and the
     * galactic centre and Sun relative to gunPosition in world light years.
     */
    public static void exportOrbitFrame(float time, float secondary, BiConsumer<String, float[]> consumer) {
        double[] fov = new double[1];
        Vec3[] basis = cameraBasis(time, fov);

        consumer.accept("CamPos", basis[0].toFloats());
        consumer.accept("CamFwd", basis[1].toFloats());
        consumer.accept("CamUp", basis[2].toFloats());
        consumer.accept("CamRight", basis[3].toFloats());

        consumer.accept("GunX", gunAxisX.toFloats());
        consumer.accept("GunY", gunAxisY.toFloats());
        consumer.accept("GunZ", gunAxisZ.toFloats());

        consumer.accept("CentreRel", ORIGIN.subtract(gunPosition).toFloats());
        consumer.accept("SunRelG", sunGalactic.subtract(gunPosition).toFloats());
        consumer.accept("GalaxyN", galaxyNorth.toFloats());
        consumer.accept("ToCentre", coreDirection.toFloats());

        float farRamp = time >= stageTenStart ? (time - stageTenStart) / 20.0f : -1.0f;
        // gateA rises over 238–248 and gateB over 250–270.
        float gateA = smoothstepF((time - 238.0f) / 10.0f);
        float gateB = smoothstepF((time - 250.0f) / 20.0f);

        consumer.accept("S0", new float[]{(float) Math.tan(Math.toRadians(fov[0]) * 0.5), time / 20.0f, secondary, pitchFade(time)});
        consumer.accept("S1", new float[]{orbitFade(time), farRamp, gateA, gateB});
    }

    public static void exportGunFrame(float time, BiConsumer<String, float[]> consumer) {
        double[] fov = new double[1];
        Vec3[] basis = cameraBasis(time, fov);

        consumer.accept("CamPos", basis[0].toFloats());
        consumer.accept("CamFwd", basis[1].toFloats());
        consumer.accept("CamUp", basis[2].toFloats());
        consumer.accept("CamRight", basis[3].toFloats());

        // Direction from the gun to the galactic centre, converted to gun-local axes; it is the
        // same vector as railSide.
        Vec3 keyDirWorld = ORIGIN.subtract(gunPosition).normalize();
        consumer.accept("KeyDir", fromWorld(keyDirWorld).toFloats());
        consumer.accept("Muzzle", new float[]{0.0f, 0.0f, -18.0f});

        float farRamp = time >= stageTenStart ? (time - stageTenStart) / 20.0f : -1.0f;
        // Equals 1 at stageTenStart and then decays; before that farRamp is -1 and the flash is 0.
        float flash = farRamp < 0.0f ? 0.0f : (float) Math.exp(-farRamp * 9.0);
        // Falls from 1 to 0.15 as pitchFade rises over 310–312.5, and returns to 1 at
        // stageTenStart.
        float damp = 1.0f - 0.85f * pitchFade(time);

        consumer.accept("R0", new float[]{
                (float) Math.tan(Math.toRadians(fov[0]) * 0.5),
                smoothstepF((time - stageSevenStart) / 10.0f) * 0.9f * damp,
                flash,
                orbitFade(time) * damp
        });
    }

    /**
     * Rebuilds a world vector from the gun axes; fromWorld undoes it by taking a dot product with
     * each orthonormal axis.
     */
    static Vec3 toWorld(Vec3 local) {
        return gunAxisX.scale(local.x).add(gunAxisY.scale(local.y)).add(gunAxisZ.scale(local.z));
    }

    static Vec3 fromWorld(Vec3 world) {
        return new Vec3(world.dot(gunAxisX), world.dot(gunAxisY), world.dot(gunAxisZ));
    }

    static Vec3 up() {
        return AXIS_UP;
    }

    /**
     * Builds a rotation that sends the site's zenith, northward and eastward vectors to AXIS_UP,
     * AXIS_NEG_Z and AXIS_X. Each returned vector is the world image of one Earth-fixed coordinate
     * axis. zenith and northward are unit length and perpendicular for any latitude, so the result
     * is orthonormal.
     */
    private static Vec3[] earthAxes() {
        double latRad = Math.toRadians(SITE_LATITUDE);
        double lonRad = Math.toRadians(SITE_LONGITUDE);
        Vec3 zenith = new Vec3(Math.cos(latRad) * Math.sin(lonRad), Math.sin(latRad), Math.cos(latRad) * Math.cos(lonRad));
        Vec3 northward = new Vec3(-Math.sin(latRad) * Math.sin(lonRad), Math.cos(latRad), -Math.sin(latRad) * Math.cos(lonRad));
        Vec3 eastward = northward.cross(zenith).normalize();
        Vec3 axisX = AXIS_UP.scale(zenith.x).add(AXIS_NEG_Z.scale(northward.x)).add(AXIS_X.scale(eastward.x));
        Vec3 axisY = AXIS_UP.scale(zenith.y).add(AXIS_NEG_Z.scale(northward.y)).add(AXIS_X.scale(eastward.y));
        Vec3 axisZ = AXIS_UP.scale(zenith.z).add(AXIS_NEG_Z.scale(northward.z)).add(AXIS_X.scale(eastward.z));
        return new Vec3[]{axisX, axisY, axisZ};
    }

    // Distance along the up axis from Earth's orbital position to Saturn's orbit radius (9.537 AU, squared below).
    private static double saturnHeight() {
        // Writes |e + h·AXIS_UP|² = 9.537² as h² + 2h·d + |e|² − 9.537² = 0 and keeps the larger
        // root. With |e| = 1 and d = −sin 38° ≈ −0.616, h ≈ 0.616 + √90.33 ≈ 10.12 AU.
        double dotUp = eclipticNormal.dot(AXIS_UP);
        return -dotUp + Math.sqrt(dotUp * dotUp - (eclipticNormal.dot(eclipticNormal) - 90.95436900000001));
    }

    /**
     * The other planets lie in the plane through the Sun spanned by base (toward Earth) and side,
     * at their orbit radius and angle from base; angle 0 places a planet in Earth's direction.
     */
    private static Vec3[] planetPositions() {
        Vec3 base = eclipticNormal.normalize();
        Vec3 side = eclipticAxis.cross(base).normalize();
        Vec3[] positions = new Vec3[planetData.length];
        for (int i = 0; i < planetData.length; i++) {
            if (i == 2) {
                positions[i] = eclipticNormal;
            } else if (i == 5) {
                positions[i] = saturnPosition;
            } else {
                double distance = (Double) planetData[i][1];
                double angle = Math.toRadians((Double) planetData[i][3]);
                positions[i] = base.scale(Math.cos(angle) * distance).add(side.scale(Math.sin(angle) * distance));
            }
        }
        return positions;
    }

    static double log10Of(double value) {
        return Math.log10(value);
    }

    static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Clamps to [0, 1] and applies 3x² − 2x³, which is flat at both ends; 0.25 gives 0.156 and 0.5
     * gives 0.5.
     */
    static double smoothstep(double value) {
        double clamped = Math.max(0.0, Math.min(1.0, value));
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    static float smoothstepF(float value) {
        return (float) smoothstep(value);
    }

    static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Expects 0..1 and does not clamp.
     */
    static double easeOutCubic(double value) {
        return 1.0 - Math.pow(1.0 - value, 3.0);
    }

    static float clampF(float value, float lo, float hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    /**
     * Multiplies a linear ramp up over inStart–inEnd by a ramp down over outStart–outEnd. Widths
     * are floored at 0.001, so a zero-width ramp acts as a step. Example with (136, 152, 176,
     * 184): time 160 gives 1 and time 180 gives 0.5.
     */
    static float bandWindow(float value, float inStart, float inEnd, float outStart, float outEnd) {
        float enter = clampF((value - inStart) / Math.max(inEnd - inStart, 0.001f), 0.0f, 1.0f);
        float leave = clampF((value - outStart) / Math.max(outEnd - outStart, 0.001f), 0.0f, 1.0f);
        return enter * (1.0f - leave);
    }

    /**
     * Turns unit vector from toward unit vector to by fraction t of the angle between them, with
     * the dot product clamped for acos. When the two are parallel or opposite, ortho is near zero
     * and from comes back unchanged for every t.
     */
    static Vec3 slerp(Vec3 from, Vec3 to, double t) {
        double cosine = Math.max(-1.0, Math.min(1.0, from.dot(to)));
        double angle = Math.acos(cosine) * t;
        Vec3 ortho = to.subtract(from.scale(cosine));
        if (ortho.length() < 1.0e-9) {
            return from;
        }
        return from.scale(Math.cos(angle)).add(ortho.normalize().scale(Math.sin(angle)));
    }

    // Monotone cubic Hermite interpolation through the key/value pairs, clamped at both ends.
    static double interpolate(double x, double[] keys, double[] values) {
        // Keys must strictly increase and there must be at least two; the tangents are rebuilt on
        // every call.
        int n = keys.length;
        if (x <= keys[0]) {
            return values[0];
        }
        if (x >= keys[n - 1]) {
            return values[n - 1];
        }
        int i = 0;
        // Finds i with keys[i] < x ≤ keys[i+1]; the end clamps above keep i in range.
        while (x > keys[i + 1]) {
            ++i;
        }
        double[] tangents = new double[n];
        double[] delta = new double[n - 1];
        for (int k = 0; k < n - 1; ++k) {
            delta[k] = (values[k + 1] - values[k]) / (keys[k + 1] - keys[k]);
        }
        // The end tangents are the one-sided segment slopes.
        tangents[0] = delta[0];
        tangents[n - 1] = delta[n - 2];
        for (int k = 1; k < n - 1; ++k) {
            // An interior tangent is 0 where the neighbouring slopes differ in sign or either is
            // 0, and otherwise a weighted harmonic mean of the two, which keeps each segment
            // between its two values.
            if (delta[k - 1] * delta[k] <= 0.0) {
                tangents[k] = 0.0;
            } else {
                double w1 = 2.0 * (keys[k + 1] - keys[k]) + (keys[k] - keys[k - 1]);
                double w2 = (keys[k + 1] - keys[k]) + 2.0 * (keys[k] - keys[k - 1]);
                tangents[k] = (w1 + w2) / (w1 / delta[k - 1] + w2 / delta[k]);
            }
        }
        // Hermite basis on s in [0, 1]. Example with farKeys at 329: h = 4, s = 0.5, tangents
        // −0.461 and −0.200, giving 0.938 in log10, so frameAt uses about 8.7 Earth radii.
        double h = keys[i + 1] - keys[i];
        double s = (x - keys[i]) / h;
        double s2 = s * s;
        double s3 = s2 * s;
        return (2.0 * s3 - 3.0 * s2 + 1.0) * values[i]
                + (s3 - 2.0 * s2 + s) * h * tangents[i]
                + (-2.0 * s3 + 3.0 * s2) * values[i + 1]
                + (s3 - s2) * h * tangents[i + 1];
    }
}
