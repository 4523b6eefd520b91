package cyou.rimuru.shootingstardemo.client.fx;

import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.*;

import cyou.rimuru.shootingstardemo.client.fx.SkyMath.Vec3;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Camera path and timeline helpers for the sky renderer.
 */
public final class SkyCameraMath {
    // Timeline instants.
    public static final float TIME_INTRO = 9.0F;
    public static final float TIME_APPROACH = 36.0F;
    public static final float TIME_ZOOM_START = 40.0F;
    public static final float TIME_ASCENT = 52.0F;
    static final float TIME_SOLAR_FRAME = 66.0F;
    static final float TIME_STELLAR_FRAME = 78.0F;
    static final float TIME_GALACTIC_FRAME = 96.0F;
    public static final float TIME_GALAXY_LABEL_END = 118.0F;
    public static final float TIME_ORBIT_START = 130.0F;
    public static final float TIME_ORBIT_WIDE = 150.0F;
    public static final float TIME_FOLD_START = 210.0F;
    public static final float TIME_THROAT_OPEN = 248.0F;
    public static final float TIME_FOLD_END = 262.0F;
    public static final float TIME_ENGINE_HANDOFF = 278.0F;
    public static final float TIME_MOUTH_EXIT = 288.0F;
    public static final float TIME_RING_START = 290.0F;
    public static final float TIME_DECAY_START = 336.0F;
    public static final float TIME_END = 358.0F;
    public static final float TIME_SHRINK_START = 398.0F;
    public static final float TIME_SHRINK_END = 426.0F;

    private SkyCameraMath() {
    }

    // ---- axes and the shader coordinate map ----

    // Distance unit of the outermost frame (a thousand light-years in kilometres).
    static final double LIGHT_YEAR_METRES = 9.4607E18;
    // Earth's radius in metres.
    public static final double EARTH_RADIUS_METRES = 6.371E06;
    static final double SCALE_W = 2.2;
    static final double SCALE_X = 3.2;
    // Galactic frame axes.
    static final Vec3 AXIS_Y = galaxyNorth;
    static final Vec3 BASE_Z = AXIS_UP.add(sunTilt.scale(0.3)).normalize();
    static final Vec3 AXIS_A = rotatedBasis(BASE_Z, eclipticAxis, 55.0);
    /**
     * Gram–Schmidt step: BULK_X is perpendicular to AXIS_Y, and BULK_Z completes a right-handed
     * basis with them.
     */
    static final Vec3 BULK_X = AXIS_A.subtract(AXIS_Y.scale(AXIS_A.dot(AXIS_Y))).normalize();
    static final Vec3 BULK_Z = BULK_X.cross(AXIS_Y);
    static final Vec3 EARTH_BASIS = rotatedBasis(AXIS_A, AXIS_Y, 35.0);

    private static Vec3 rotatedBasis(Vec3 from, Vec3 toward, double degrees) {
        // Projects from onto the plane normal to toward, then tilts it by degrees back toward
        // toward. 0° gives that projection and 90° gives toward. from must not be parallel to
        // toward.
        Vec3 across = from.subtract(toward.scale(from.dot(toward))).normalize();
        double radians = Math.toRadians(degrees);
        return toward.scale(Math.sin(radians)).add(across.scale(Math.cos(radians))).normalize();
    }

    public static final double ORBIT_E = 10.0;
    static final double ORBIT_F = 8.0;
    static final double ORBIT_G = 26.0;
    static final double ECLIPTIC = 8.0;
    static final double ORBIT_I = 9.0;
    static final double ORBIT_J = 34.0;

    public static final Vec3 MOUTH_BASIS = AXIS_UP.scale(7.5);
    static final double ORBIT_L = 2.2;
    /** Scale from the galactic frame into the mouth frame. */
    static final double GALAXY_TO_MOUTH_SCALE = 0.24444444444444446;
    static final double PLANET_TABLE = 3.2;
    static final double GALAXY_NORTH = 1.6;
    static final Vec3 MAP_X = sunTilt;
    static final Vec3 MAP_Z = MAP_X.cross(AXIS_UP);
    /** Outflow direction in the mouth frame. */
    static final Vec3 MAP_Y = sunTilt.scale(5.4).add(AXIS_NEG_Z.scale(2.4)).normalize();
    static final double OUTFLOW_SCALE = 3.4;
    static final double OUTFLOW_RADIUS = 0.5;

    static Vec3 offsetPosition(double dx, double dy, double dz) {
        return BULK_X.scale(dx).add(AXIS_Y.scale(dy)).add(BULK_Z.scale(dz));
    }

    /**
     * Projects one corner of a rotating tesseract. The four low bits of {@code c}
     * pick the corner's signs; the corner is turned in the xw, yw and zw planes,
     * projected in perspective along w, then turned about the y axis.
     *
     * @param c     corner id 0..15
     * @param angle the four rotation angles
     * @return {x, y, z} projected position plus the corner's w in the last slot
     */
    public static double[] projectCorners(int c, double[] angle) {
        double cx = (c & 1) == 0 ? -1 : 1;
        double cy = (c & 2) == 0 ? -1 : 1;
        double cz = (c & 4) == 0 ? -1 : 1;
        double cw = (c & 8) == 0 ? -1 : 1;
        // rotations in the xw, yw and zw planes
        double r0 = Math.cos(angle[0]);
        double r1 = Math.sin(angle[0]);
        // The three plane rotations are chained through w (rw, then pw, then tw), so reordering
        // them changes the result.
        double rx = cx * r0 - cw * r1;
        double rw = cx * r1 + cw * r0;

        double p0 = Math.cos(angle[1]);
        double p1 = Math.sin(angle[1]);
        double ry = cy * p0 - rw * p1;
        double pw = cy * p1 + rw * p0;

        double t0 = Math.cos(angle[2]);
        double t1 = Math.sin(angle[2]);
        double rz = cz * t0 - pw * t1;
        double tw = cz * t1 + pw * t0;

        // With corners at ±1 the 4D length is 2, so |tw| ≤ 2 and depth − tw ≥ 1.2. The perspective
        // factor stays between about 0.62 and 2.67 and never divides by zero.
        double depth = SCALE_X;
        double x = rx * (depth / (depth - tw)) * SCALE_W * 0.5;
        double y = ry * (depth / (depth - tw)) * SCALE_W * 0.5;
        double z = rz * (depth / (depth - tw)) * SCALE_W * 0.5;

        // The final turn about y mixes only x and z; tw is returned unrotated.
        double s4 = Math.cos(angle[3]);
        double s5 = Math.sin(angle[3]);
        return new double[]{x * s4 - z * s5, y, x * s5 + z * s4, tw};
    }

    /** One scale frame: world origin, look direction, orthonormal basis, field of view in degrees. */
    public record ScaleFrame(int level, Vec3 origin, Vec3 forward, Vec3 up, Vec3 right, double fov) {
    }

    /**
     * Builds a frame with an orthonormal basis. {@code hint} steers the right
     * axis.
     */
    static ScaleFrame makeFrame(int level, Vec3 origin, Vec3 look, Vec3 hint, double fov) {
        Vec3 forward = look.subtract(origin).normalize();
        // hint must not be parallel to forward. Up is rebuilt from right and forward, so the basis
        // is orthonormal even when hint is not perpendicular.
        Vec3 right = forward.cross(hint).normalize();
        return new ScaleFrame(level, origin, forward, right.cross(forward), right, fov);
    }

    /** Eased 0..1 ramp between two timeline instants. */
    static double ramp(float time, double from, double to) {
        // from and to must differ.
        return smoothstep((time - from) / (to - from));
    }

    // ---- per-scale camera path ----

    /** Log10 camera distance in kilometres, keyed by time, for the zoom-out. */
    static final double[] ALT_KEYS = {40, 52, 58, 62, 66, 72, 78, 82, 88, 94, 100, 108, 114, 120, 126, 130};
    static final double[] ALT_VALUES = {
            log10Of(12.742),
            log10Of(127.42),
            log10Of(EARTH_RADIUS_KM),
            log10Of(38226.0),
            log10Of(509680.0),
            log10Of(5.983914828E08),
            log10Of(2.9919574139999996E10),
            log10Of(4.73035E15),
            log10Of(7.56856E17),
            log10Of(1.702926E18),
            log10Of(7.56856E18),
            log10Of(3.78428E19),
            log10Of(8.51463E19),
            log10Of(1.513712E20),
            log10Of(2.1286575E20),
            log10Of(2.365175E20),
    };

    /** Eye and look-at keys for the orbit through the galaxy. */
    static final double[] ALT_KEYS_B = {126, 130, 140, 150, 160, 175, 190, 205, 220, 235, 250, 262, 272, 280, 286, 290};
    static final Vec3[] ORBIT_SAMPLES_X;
    static final Vec3[] ORBIT_SAMPLES_Y;
    /** Engine-centre height along the galactic axis, keyed by time. */
    static final double[] ZONE_KEYS = {130, 212, 236, 252, 262, 270, 278};
    static final double[] ZONE_VALUES = {26, 26, 15, 10, 2, -18, -30};
    static final double ZONE_SPAN = 27;
    /** Eye and look-at keys for the exit pass. */
    static final double[] RING_KEYS = {286, 290, 298, 308, 320, 336};
    static final Vec3[] RING_SAMPLES_X;
    static final Vec3[] RING_SAMPLES_Y;

    /** Log10 of the radial offset during the final pull-back. */
    static final double[] DECAY_KEYS = {336, 342, 347, 351, 355, 358};
    static final double[] DECAY_VALUES = {
            log10Of(0.5), log10Of(0.2), log10Of(0.05),
            log10Of(0.008), log10Of(0.0008), log10Of(0.0001),
    };

    /**
     * Cubic Hermite spline over the knots with finite-difference tangents scaled
     * to the local knot spacing. Clamped to the end values outside the covered
     * span.
     */
    static Vec3 hermiteSpline(double t, double[] keys, Vec3[] values) {
        // keys must be strictly increasing and match values in length. t is clamped before the
        // search, so the loop always stops below n − 1.
        int n = keys.length;
        if (t <= keys[0]) {
            return values[0];
        }
        if (t >= keys[n - 1]) {
            return values[n - 1];
        }

        int i = 0;
        while (t > keys[i + 1]) {
            i++;
        }
        double dt = keys[i + 1] - keys[i];
        double u = (t - keys[i]) / dt;
        // Tangents are per time unit; multiplying by dt converts them to the 0..1 parameter u that
        // the Hermite basis expects.
        Vec3 m0 = tangentAt(i, keys, values).scale(dt);
        Vec3 m1 = tangentAt(i + 1, keys, values).scale(dt);
        double u2 = u * u;
        double u3 = u2 * u;
        return values[i].scale(2 * u3 - 3 * u2 + 1)
                .add(m0.scale(u3 - 2 * u2 + u))
                .add(values[i + 1].scale(-2 * u3 + 3 * u2))
                .add(m1.scale(u3 - u2));
    }

    private static Vec3 tangentAt(int k, double[] keys, Vec3[] values) {
        int n = keys.length;
        if (k == 0) {
            return values[1].subtract(values[0]).scale(1.0 / (keys[1] - keys[0]));
        }
        if (k == n - 1) {
            return values[n - 1].subtract(values[n - 2]).scale(1.0 / (keys[n - 1] - keys[n - 2]));
        }
        // Central difference over the two neighbouring intervals; the end knots use a one-sided
        // difference.
        return values[k + 1].subtract(values[k - 1]).scale(1.0 / (keys[k + 1] - keys[k - 1]));
    }

    static {
        double theta = Math.toRadians(35.0);
        // These radii are the zoom-out distances at keys 126 and 130, converted to level-3 units.
        // With theta 35° they equal r * EARTH_BASIS, which is the level-3 eye once the polar frame
        // has fully blended to EARTH_BASIS. The orbit therefore starts where frameForLogScale
        // leaves off at T+130.
        double r0 = Math.pow(10, ALT_VALUES[14]) / LIGHT_YEAR_METRES;
        double r1 = Math.pow(10, ALT_VALUES[15]) / LIGHT_YEAR_METRES;
        ORBIT_SAMPLES_X = new Vec3[]{
                offsetPosition(r0 * Math.cos(theta), r0 * Math.sin(theta), 0.0),
                offsetPosition(r1 * Math.cos(theta), r1 * Math.sin(theta), 0.0),
                offsetPosition(26.0, 18.0, 2.0),
                offsetPosition(26.5, 21.0, 5.0),
                offsetPosition(24.5, 23.0, 10.0),
                offsetPosition(18.0, 24.5, 16.0),
                offsetPosition(8.0, 26.5, 20.0),
                offsetPosition(-3.0, 30.0, 20.5),
                offsetPosition(-18.0, 40.0, 26.0),
                offsetPosition(-30.0, 48.0, 32.0),
                offsetPosition(-32.0, 50.0, 33.0),
                offsetPosition(-20.0, 38.0, 22.0),
                offsetPosition(-6.0, 16.0, 7.0),
                offsetPosition(-1.5, 0.0, 1.5),
                offsetPosition(-0.3, -16.0, 0.3),
                offsetPosition(0.0, -30.0, 0.0),
        };
        // The first two look-at knots are ORIGIN, matching the level-3 look-at after localMix
        // reaches 1, so the handoff at T+130 has no jump.
        ORBIT_SAMPLES_Y = new Vec3[]{
                ORIGIN,
                ORIGIN,
                offsetPosition(0.0, 1.0, 0.0),
                offsetPosition(0.0, 16.0, 0.0),
                offsetPosition(0.0, 24.0, 0.0),
                offsetPosition(0.0, 26.0, 0.0),
                offsetPosition(0.0, 26.0, 0.0),
                offsetPosition(0.0, 24.0, 0.0),
                offsetPosition(0.0, 6.0, 0.0),
                offsetPosition(0.0, -6.0, 0.0),
                offsetPosition(0.0, -10.0, 0.0),
                offsetPosition(0.0, -8.0, 0.0),
                offsetPosition(0.0, -22.0, 0.0),
                offsetPosition(0.0, -40.0, 0.0),
                offsetPosition(0.0, -60.0, 0.0),
                offsetPosition(0.0, -70.0, 0.0),
        };
        RING_SAMPLES_X = new Vec3[]{
                engineOffset(ORBIT_SAMPLES_X[14], 286),
                MOUTH_BASIS,
                AXIS_UP.scale(6.4).add(MAP_Y.scale(3.2)),
                AXIS_UP.scale(4.4).add(MAP_Y.scale(5.2)),
                AXIS_UP.scale(2.4).add(MAP_Y.scale(4.6)),
                scaledOffset(0.5),
        };
        RING_SAMPLES_Y = new Vec3[]{
                engineOffset(ORBIT_SAMPLES_Y[14], 286),
                engineOffset(ORBIT_SAMPLES_Y[15], 290),
                AXIS_UP.scale(4.4),
                AXIS_UP.scale(3.8),
                AXIS_UP.scale(3.0),
                AXIS_UP.scale(2.6),
        };
    }

    /** Maps a galactic-frame position into the mouth frame. */
    static Vec3 engineOffset(Vec3 p, float time) {
        // axisFor moves the origin with the body axis, so a point fixed on that axis keeps the
        // same mouth position at any time.
        Vec3 rel = p.subtract(axisFor(time));
        return MOUTH_BASIS.add(MAP_X.scale(rel.dot(BULK_X))
                .add(AXIS_UP.scale(rel.dot(AXIS_Y)))
                .add(MAP_Z.scale(rel.dot(BULK_Z)))
                .scale(GALAXY_TO_MOUTH_SCALE));
    }

    /** A bulk-map direction re-expressed in the screen map, for continuous handoffs. */
    static Vec3 basisFromPosition(Vec3 p) {
        // Same linear part as engineOffset, without translation or scale, so it is suited to
        // directions.
        return MAP_X.scale(p.dot(BULK_X))
                .add(AXIS_UP.scale(p.dot(AXIS_Y)))
                .add(MAP_Z.scale(p.dot(BULK_Z)));
    }

    /** Inverse of {@link #engineOffset}: maps a mouth-frame position back into the galactic frame. */
    static Vec3 reverseOffset(Vec3 p, float time) {
        // 4.090909… is 1 / GALAXY_TO_MOUTH_SCALE (45/11 against 11/45), so it must change with
        // that constant. This undoes engineOffset only while MAP_X, AXIS_UP and MAP_Z stay
        // orthonormal.
        Vec3 rel = p.subtract(MOUTH_BASIS).scale(4.090909090909091);
        return axisFor(time).add(BULK_X.scale(rel.dot(MAP_X))
                .add(AXIS_Y.scale(rel.dot(AXIS_UP)))
                .add(BULK_Z.scale(rel.dot(MAP_Z))));
    }

    /**
     * Fly-through parameters {@code {mouth, apsis, axisOffset, open}} at a time.
     */
    public static double[] orbitParams(float time) {
        // Mouth opens to ORBIT_I over 210–250 and apsis grows to ORBIT_J over 206–246.
        double mouth = ORBIT_I * ramp(time, 210, 250);
        // Keeps apsis strictly above mouth so the square root below never sees a negative product.
        // Once both ramps are complete (from T+250): mouth 9 and apsis 34, so axisOffset =
        // 2·√(9·25) = 30.
        double apsis = Math.max(ORBIT_J * ramp(time, 206, 246), mouth + 0.001);
        double axisOffset = 2 * Math.sqrt(Math.max(mouth * (apsis - mouth), 0.0));
        return new double[]{mouth, apsis, axisOffset, ramp(time, 248, 258)};
    }

    /** The body axis point along the galactic axis at {@code time}. */
    static Vec3 axisFor(float time) {
        // Negative, so the body axis moves down AXIS_Y as the fly-through opens; it reaches −30
        // from T+250.
        return AXIS_Y.scale(-orbitParams(time)[2]);
    }

    /**
     * The camera frame at a timeline instant: the logarithmic zoom-out, the
     * orbit through the galaxy, the exit pass, and the final pull-back.
     */
    public static ScaleFrame frameAt(float time) {
        // 130, 290 and 336 are TIME_ORBIT_START, TIME_RING_START and TIME_DECAY_START. Before 130
        // the level depends on time; from 130 to 290 it is 3; afterwards it is 0.
        if (time < 130) {
            return frameForLogScale(time);
        }

        if (time < 290) {
            double handoff = ramp(time, 266, 282);
            // At 290 the level changes from 3 to 0; the exit branch maps this same direction
            // through basisFromPosition, so the up hint is continuous.
            Vec3 overhead = BULK_X.scale(-1.0).add(BULK_Z).normalize();
            Vec3 up = slerp(AXIS_Y, overhead, handoff);
            Vec3 target = hermiteSpline(time, ALT_KEYS_B, ORBIT_SAMPLES_Y);
            double fov = lerp(58, 54, ramp(time, 130, 170));
            fov = lerp(fov, 66, ramp(time, 200, 230));
            // Widens the view by up to 8° during the 266–282 handoff.
            fov += 8 * handoff;
            return makeFrame(3, hermiteSpline(time, ALT_KEYS_B, ORBIT_SAMPLES_X), target, up, fov);
        }

        if (time < 336) {
            // The up hint blends from the far-side top to the site zenith by
            // 306; makeFrame orthonormalises each frame.
            Vec3 farTop = basisFromPosition(slerp(AXIS_Y, BULK_X.scale(-1.0).add(BULK_Z).normalize(), 1.0));
            Vec3 top = slerp(farTop, AXIS_UP, ramp(time, 292, 306));
            double fov = lerp(74, 56, ramp(time, 290, 310));
            fov = lerp(fov, 70, ramp(time, 310, 336));
            return makeFrame(0, hermiteSpline(time, RING_KEYS, RING_SAMPLES_X),
                    hermiteSpline(time, RING_KEYS, RING_SAMPLES_Y), top, fov);
        }

        // Radial offset from 0.5 at T+336 down to 0.0001 at T+358, in Earth radii.
        double log10Day = interpolate(time, DECAY_KEYS, DECAY_VALUES);
        double radius = Math.pow(10, log10Day);
        // The look-at point slides down the site axis to the unit sphere by T+346.
        Vec3 target = AXIS_UP.scale(2.6).lerp(AXIS_UP, ramp(time, 336, 346));
        return makeFrame(0, scaledOffset(radius), target, AXIS_UP,
                lerp(70, 74, ramp(time, 336, 358)));
    }

    /** The shader's scaled exterior position: unit radius plus body-axis outflow. */
    static Vec3 scaledOffset(double radial) {
        // radial must be non-negative for the fractional power. Worked example: at radial 0.5 the
        // outflow term is 3.4 along MAP_Y; at 0.0001 it is about 3.4 · (2·10⁻⁴)^1.3, effectively
        // zero.
        return AXIS_UP.scale(1.0 + radial)
                .add(MAP_Y.scale(OUTFLOW_SCALE * Math.pow(radial / OUTFLOW_RADIUS, 1.3)));
    }

    /** The scale frame for the logarithmic part of the timeline. */
    static ScaleFrame frameForLogScale(float time) {
        // The log value is re-derived from distance, so all blend weights below follow the
        // distance curve, not time directly.
        double distance = Math.pow(10, interpolate(time, ALT_KEYS, ALT_VALUES));
        double log10Distance = Math.log10(distance);

        // Blend weights depend on the log10 distance only.
        Vec3 polarFrame = slerp(BASE_Z, AXIS_A, smoothstep((log10Distance - 5.5) / 4.0));
        polarFrame = slerp(polarFrame, EARTH_BASIS, smoothstep((log10Distance - 12.5) / 5.0));
        double systemMix = smoothstep((log10Distance - 8.5) / 1.5);
        double targetMix = smoothstep((log10Distance - 17.0) / 1.5);
        double localMix = smoothstep((log10Distance - 16.5) / 1.5);
        Vec3 up = AXIS_NEG_Z.lerp(eclipticAxis, systemMix).lerp(AXIS_Y, targetMix).normalize();
        double fov = lerp(62, 58, ramp(time, 52, 78));

        if (time < 66) {
            // Level-0 units are Earth radii. At T+58 the distance is one radius, so the eye sits
            // one radius off the surface point AXIS_UP.
            double r0 = distance / EARTH_RADIUS_KM;
            // The look-at slides from the surface point to Earth's centre as r0 grows from about
            // 0.05 to about 4.
            double lift = smoothstep((Math.log10(r0) + 1.3) / 1.9);
            return makeFrame(0, AXIS_UP.add(polarFrame.scale(r0)), AXIS_UP.lerp(ORIGIN, lift), up, fov);
        }

        // Earth's radius in AU.
        Vec3 ecliptic = eclipticNormal.add(AXIS_UP.scale(ORBIT_SCALE_INV));
        if (time < 78) {
            Vec3 eye = ecliptic.lerp(ORIGIN, systemMix).add(polarFrame.scale(distance / AU_KM));
            return makeFrame(1, eye, eclipticNormal.lerp(ORIGIN, systemMix), up, fov);
        }

        // One AU in light-years.
        Vec3 sun = sunGalactic.add(ecliptic.scale(LY_SCALE_INV))
                .lerp(sunGalactic, systemMix)
                .lerp(ORIGIN, targetMix);
        Vec3 look = sunGalactic.lerp(ORIGIN, localMix);

        if (time < 96) {
            // Level-2 units are 9.4607E15 km each. radiusAt multiplies by the same factor.
            return makeFrame(2, sun.add(polarFrame.scale(distance / 9.4607E15)), look, up, fov);
        }
        // Level 3 uses units 1000 times larger than level 2, hence the 0.001 on the sun and
        // look-at.
        return makeFrame(3, sun.scale(0.001).add(polarFrame.scale(distance / LIGHT_YEAR_METRES)),
                look.scale(0.001), up, fov);
    }

    /** Throat {@code {altitude, radius}} in the mouth frame for an entry at {@code start}. */
    static double[] throatState(float time, float start) {
        return scaledThroatState(time, start, 1.0);
    }

    /**
     * Throat {@code {altitude, radius}} in the mouth frame; past T+398 both
     * shrink toward a size set by {@code entityScale}.
     */
    static double[] scaledThroatState(float time, float start, double entityScale) {
        int n = ZONE_KEYS.length;
        // Descent rate of the engine centre over its last key interval, converted to mouth units:
        // (-18 − -30) / (278 − 270) · 0.2444 ≈ 0.367. It is the start tangent below, so the throat
        // continues the engine's speed instead of stopping.
        double slope = (ZONE_VALUES[n - 2] - ZONE_VALUES[n - 1]) / (ZONE_KEYS[n - 1] - ZONE_KEYS[n - 2]) * GALAXY_TO_MOUTH_SCALE;
        double mouthAltitude = MOUTH_BASIS.length() - 1.0;
        double u = Math.max(0.0, Math.min(1.0, (time - start) / ZONE_SPAN));
        double u2 = u * u;
        double u3 = u2 * u;
        // Hermite descent from the mouth altitude (7.5 − 1 = 6.5) down to 3.2 over ZONE_SPAN = 27
        // time units after start.
        double altitude = mouthAltitude
                - ((u3 - 2.0 * u2 + u) * slope * ZONE_SPAN + (-2.0 * u3 + 3.0 * u2) * (mouthAltitude - 3.2));
        // Starts at the engine's final galactic radius (engineRadius(278) = 4) in mouth units,
        // about 0.98, and eases to 1.6 over the 30 units after start.
        double radius = lerp(engineRadius(278.0F) * GALAXY_TO_MOUTH_SCALE, 1.6, ramp(time, start, start + 30.0F));
        // 398 and 28 mirror TIME_SHRINK_START and TIME_SHRINK_END − TIME_SHRINK_START; change them
        // together. The shrink replaces both values outright rather than scaling them.
        if (time >= 398.0F) {
            double shrink = Math.max(0.0, Math.min(1.0, (time - 398.0F) / 28.0F));
            double shrink2 = shrink * shrink;
            // 128 m times entityScale, in Earth radii. The interpolation runs in log space with a
            // squared ease, so most of the shrink happens late.
            double floor = 128.0 * entityScale / EARTH_RADIUS_METRES;
            altitude = Math.pow(10.0, lerp(Math.log10(3.2), Math.log10(floor), shrink2));
            radius = Math.pow(10.0, lerp(Math.log10(1.6), Math.log10(floor), shrink2));
        }
        return new double[]{altitude, radius};
    }

    /** Engine radius in the galactic frame while the camera is inside. */
    static double engineRadius(float time) {
        return lerp(8.0, 4.0, ramp(time, 250, 266));
    }

    /**
     * Engine centre and radius {@code {x, y, z, radius}} in the frame's
     * coordinates, or {@code null} when no engine is shown.
     */
    static double[] sampleFrame(float time, ScaleFrame frame) {
        // No engine before the orbit starts or from T+358.
        if (time < 130.0F || time >= 358.0F) {
            return null;
        }
        if (frame.level() == 3) {
            Vec3 centre;
            double radius;
            if (time < 278.0F) {
                centre = AXIS_Y.scale(interpolate(time, ZONE_KEYS, ZONE_VALUES));
                radius = engineRadius(time);
            } else {
                double[] throat = throatState(time, 278.0F);
                centre = reverseOffset(AXIS_UP.scale(1.0 + throat[0]), time);
                // Throat radius is in mouth units; dividing by the scale puts it back in the
                // galactic units used for the level-3 centre.
                radius = throat[1] / GALAXY_TO_MOUTH_SCALE;
            }
            return new double[]{centre.getX(), centre.getY(), centre.getZ(), radius};
        }
        // With frameAt this branch applies only from 290, when the level becomes 0. The centre
        // sits at unit radius plus the throat altitude along AXIS_UP.
        if (frame.level() == 0 && time >= 278.0F) {
            double[] throat = throatState(time, 278.0F);
            Vec3 centre = AXIS_UP.scale(1.0 + throat[0]);
            return new double[]{centre.getX(), centre.getY(), centre.getZ(), throat[1]};
        }
        return null;
    }

    public static double sideFactor(float time) {
        return sideFactorAt(time, 278.0F);
    }

    /** Rises after {@code start} and falls off again 22 to 50 units later. */
    static double sideFactorAt(float time, float start) {
        // Reaches 2.2 by start + 6, holds until start + 22, then falls to 0 by start + 50.
        return 2.2 * ramp(time, start - 4.0F, start + 6.0F)
                * (1.0 - ramp(time, start + 22.0F, start + 50.0F));
    }

    public static double[] engineMetrics(float time) {
        return scaledEngineMetrics(time, 1.0);
    }

    /**
     * Engine metrics in metres:
     * {@code {altitude, radius, active, mouth altitude, side factor}}.
     */
    public static double[] scaledEngineMetrics(float time, double entityScale) {
        // Starts at 288, while sampleFrame and sideFactor use 278, so these metrics trail the
        // rendered engine by 10 units.
        double[] throat = scaledThroatState(time, 288.0F, entityScale);
        // Active from 286 until the shrink ends at 426.
        boolean active = time >= 286.0F && time < 426.0F;
        return new double[]{throat[0] * EARTH_RADIUS_METRES, throat[1] * EARTH_RADIUS_METRES, active ? 1.0 : 0.0,
                (MOUTH_BASIS.length() - 1.0) * EARTH_RADIUS_METRES, sideFactorAt(time, 288.0F) * EARTH_RADIUS_METRES};
    }

    /** Fade-in after T+40, zero outside the zoom. */
    public static float approachFade(float time) {
        if (time < 40.0F || time >= 358.0F) {
            return 0.0F;
        }
        // Rises from 0 at T+40 to 1 at T+52.
        return clampF((time - 40.0F) / 12.0F, 0.0F, 1.0F);
    }

    static float lateRamp(float time) {
        return bandWindow(time, 204, 214, 258, 268);
    }

    public static void emitFrame(float time, float ratio, float floor, BiConsumer<String, float[]> setInt) {
        ScaleFrame frame = frameAt(time);
        double tanHalf = Math.tan(Math.toRadians(frame.fov()) * 0.5);
        Vec3 earthRelative;
        Vec3 sunRelative;
        Vec3 centreRelative;
        // Re-express the eye in the Earth, solar and galactic frames.
        switch (frame.level()) {
            case 0 -> {
                earthRelative = frame.origin();
                sunRelative = eclipticNormal.add(earthRelative.scale(ORBIT_SCALE_INV));
                centreRelative = sunGalactic.add(sunRelative.scale(LY_SCALE_INV));
            }
            case 1 -> {
                sunRelative = frame.origin();
                // Undoes the case-0 step sunRelative = eclipticNormal + earthRelative *
                // ORBIT_SCALE_INV, so this factor must stay equal to 1 / ORBIT_SCALE_INV.
                earthRelative = sunRelative.subtract(eclipticNormal).scale(23481.065876628472);
                centreRelative = sunGalactic.add(sunRelative.scale(LY_SCALE_INV));
            }
            case 2 -> {
                centreRelative = frame.origin();
                // Undoes the LY_SCALE_INV step used in cases 0 and 1, so this factor must stay
                // equal to 1 / LY_SCALE_INV.
                sunRelative = centreRelative.subtract(sunGalactic).scale(6.3240873387645096E07);
                earthRelative = sunRelative.subtract(eclipticNormal).scale(23481.065876628472);
            }
            default -> {
                // A level-3 unit is 1000 level-2 units, matching the 0.001 scaling
                // frameForLogScale applies to the level-3 eye and look-at.
                centreRelative = frame.origin().scale(1000.0);
                sunRelative = centreRelative.subtract(sunGalactic).scale(6.3240873387645096E07);
                earthRelative = sunRelative.subtract(eclipticNormal).scale(23481.065876628472);
            }
        }
        // Back into level-3 units. MouthRel and EngC for levels above 0 are measured from this
        // point.
        Vec3 floorRelative = centreRelative.scale(0.001);

        setInt.accept("CamFwd", frame.forward().toFloats());
        setInt.accept("CamUp", frame.up().toFloats());
        setInt.accept("CamRight", frame.right().toFloats());
        setInt.accept("EarthRel", ORIGIN.subtract(earthRelative).toFloats());
        setInt.accept("MoonRel", moonPosition.subtract(earthRelative).toFloats());
        setInt.accept("EarthX", earthAxes[0].toFloats());
        setInt.accept("EarthY", earthAxes[1].toFloats());
        setInt.accept("EarthZ", earthAxes[2].toFloats());
        setInt.accept("SunDir", sunDirection.toFloats());
        setInt.accept("SiteN", AXIS_UP.toFloats());
        setInt.accept("SunRelS", ORIGIN.subtract(sunRelative).toFloats());
        float[] planets = new float[planetPositions.length * 4];
        for (int i = 0; i < planetPositions.length; i++) {
            Vec3 p = planetPositions[i].subtract(sunRelative);
            planets[i * 4] = (float) p.getX();
            planets[i * 4 + 1] = (float) p.getY();
            planets[i * 4 + 2] = (float) p.getZ();
            planets[i * 4 + 3] = (float) ((Double) planetData[i][2] / AU_KM);
        }
        setInt.accept("Planet", planets);
        setInt.accept("Ecliptic", eclipticAxis.toFloats());
        setInt.accept("SaturnPole", saturnPole.toFloats());
        setInt.accept("GalaxyN", galaxyNorth.toFloats());
        setInt.accept("ToCentre", coreDirection.toFloats());
        setInt.accept("CentreRel", ORIGIN.subtract(centreRelative).toFloats());
        setInt.accept("SunRelG", sunGalactic.subtract(centreRelative).toFloats());
        setInt.accept("FloorRel", ORIGIN.subtract(floorRelative).toFloats());
        setInt.accept("BulkX", BULK_X.toFloats());
        setInt.accept("BulkZ", BULK_Z.toFloats());
        setInt.accept("MapX", MAP_X.toFloats());
        setInt.accept("MapY", AXIS_UP.toFloats());
        setInt.accept("MapZ", MAP_Z.toFloats());
        setInt.accept("MouthE", MOUTH_BASIS.toFloats());

        double[] flight = orbitParams(time);
        setInt.accept("MouthRel",
                (frame.level() == 0 ? MOUTH_BASIS.subtract(earthRelative) : axisFor(time).subtract(floorRelative)).toFloats());
        double[] runtime = sampleFrame(time, frame);
        Vec3 engX = frame.level() == 0 ? MAP_X : BULK_X;
        Vec3 engY = frame.level() == 0 ? AXIS_UP : AXIS_Y;
        Vec3 engZ = frame.level() == 0 ? MAP_Z : BULK_Z;
        if (runtime != null) {
            Vec3 engC = new Vec3(runtime[0], runtime[1], runtime[2])
                    .subtract(frame.level() == 0 ? earthRelative : floorRelative);
            setInt.accept("EngC", new float[]{(float) engC.getX(), (float) engC.getY(), (float) engC.getZ(),
                    (float) runtime[3]});
        } else {
            // Placeholder sent when sampleFrame returns null; T4's third component is 0 in that
            // case.
            setInt.accept("EngC", new float[]{0f, 0f, 0f, 1f});
        }

        setInt.accept("EngX", engX.toFloats());
        setInt.accept("EngY", engY.toFloats());
        setInt.accept("EngZ", engZ.toFloats());
        // Sized 8 × 24 floats; fillSegments writes into this buffer.
        float[] segments = new float[8 * 24];
        ShearLines.fillSegments(time, segments);
        setInt.accept("Eng", segments);

        // Timeline fades passed to the shader.
        float interludeReveal = smoothstepF((time - 102) / 14);
        float hyperFade = bandWindow(time, 326, 340, 368, 378);
        float plasmaBand = bandWindow(time, 268, 276, 292, 298);
        float surveyBand = bandWindow(time, 62, 66, 102, 118);
        setInt.accept("T0", new float[]{(float) tanHalf, time / 20.0f, floor, ratio});
        // Second component is 1 only for the Earth and solar levels. The third repeats
        // approachFade without its cut-off at 358.
        setInt.accept("T1", new float[]{frame.level(),
                frame.level() <= 1 ? 1 : 0,
                clampF((time - 40) / 12f, 0.0f, 1.0f),
                (float) MOON_RADIUS_RATIO});
        setInt.accept("T2", new float[]{(float) SUN_RADIUS_AU, interludeReveal, 10.0f, hyperFade});
        setInt.accept("T3", new float[]{(float) flight[0], (float) flight[1], (float) flight[2], (float) flight[3]});
        // Float copy of GALAXY_TO_MOUTH_SCALE; keep the two equal.
        setInt.accept("T4", new float[]{0.24444444f, (float) sideFactor(time),
                runtime != null ? 1 : 0, lateRamp(time)});
        setInt.accept("T5", new float[]{plasmaBand, surveyBand, 8.0f,
                time >= 130 ? 1 : 0});
        // Reveal begins 2 units after TIME_GALAXY_LABEL_END.
        setInt.accept("T6", new float[]{smoothstepF((time - 118 - 2) / 14), 0.0f, 0.0f, 0.0f});
    }

    // ---- proximity labels ----

    /** One proximity label: display text, sub-line, and position relative to the camera. */
    public record Marker(String text, String detail, Vec3 position) {
    }

    /**
     * The proximity labels that make sense for the camera's current scale,
     * positioned relative to the frame origin.
     */
    public static List<Marker> markersAt(float time) {
        ScaleFrame frame = frameAt(time);
        List<Marker> markers = new ArrayList<>();
        switch (frame.level()) {
            case 1 -> {
                // Positions are in the frame's own units, relative to the eye.
                markers.add(new Marker("SOL", "G2V", ORIGIN.subtract(frame.origin())));
                markers.add(new Marker("SOL-3", "TARGET", eclipticNormal.subtract(frame.origin())));
            }
            case 2 -> {
                markers.add(new Marker("SOL", "26 KLY FROM THE CORE", sunGalactic.subtract(frame.origin())));
                markers.add(new Marker("MILKY WAY", "100 KLY ACROSS · 400 BN STARS", ORIGIN.subtract(frame.origin())));
            }
            case 3 -> {
                if (time < 118) {
                    markers.add(new Marker("MILKY WAY", "SOL-3 INSIDE", ORIGIN.subtract(frame.origin())));
                } else if (time >= 210 && time < 262) {
                    // Close approach: the label sits on the body axis.
                    markers.add(new Marker("SOL-3", time < 248 ? "BEHIND THE FOLD" : "THROAT OPEN",
                            axisFor(time).subtract(frame.origin())));
                }
            }
            default -> {
            }
        }
        return markers;
    }

    /**
     * A point offset from the engine centre in engine radii, relative to the
     * camera, plus the engine radius; {@code null} when no engine is shown.
     */
    static double[] scaledPosition(float time, ScaleFrame frame, double x, double y, double z) {
        double[] r = sampleFrame(time, frame);
        if (r == null) return null;
        Vec3 cx = frame.level() == 0 ? MAP_X : BULK_X;
        Vec3 cy = frame.level() == 0 ? AXIS_UP : AXIS_Y;
        Vec3 cz = frame.level() == 0 ? MAP_Z : BULK_Z;
        Vec3 displacement = new Vec3(r[0], r[1], r[2])
                .add(cx.scale(x * r[3]))
                .add(cy.scale(y * r[3]))
                .add(cz.scale(z * r[3]))
                .subtract(frame.origin());
        return new double[]{displacement.getX(), displacement.getY(), displacement.getZ(), r[3]};
    }

    /**
     * Camera distance from the current frame's reference body in kilometres, or
     * {@code -1} once the galaxy view has passed.
     */
    public static double radiusAt(float time) {
        ScaleFrame frame = frameAt(time);
        return switch (frame.level()) {
            case 0 -> frame.origin().length() * EARTH_RADIUS_KM;
            case 1 -> frame.origin().subtract(eclipticNormal).length() * AU_KM;
            case 2 -> frame.origin().subtract(sunGalactic).length() * 9.4607E15;
            // Level-3 distances are in kilometres only until T+118; after that −1 is returned.
            default -> time < 118 ? frame.origin().subtract(sunGalactic.scale(0.001)).length() * LIGHT_YEAR_METRES : -1.0;
        };
    }

}
