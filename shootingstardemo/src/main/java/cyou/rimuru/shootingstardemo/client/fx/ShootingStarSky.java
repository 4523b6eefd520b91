/*
 * Turns a time value into a camera frame and then into named float-array uniforms for a sky shader
 * and a scene shader. It also derives screen callouts and a camera-to-site distance from that
 * frame. frameAt picks a phase builder from the timeline stamps. Each builder returns a Frame
 * whose mode fixes its units: Earth radii around Earth (0), heliocentric AU (1), or Jupiter radii
 * around Jupiter (2). publishFrame, publishScene, callouts and distanceKm each call frameAt again,
 * so they need no call order. The static constants are built once at class load, in textual order,
 * and TEXTURE_MAP is the only mutable state.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.AU_KM;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.AXIS_NEG_Z;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.AXIS_UP;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.EARTH_RADIUS_KM;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.LAYER_TEXTURES;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.MOON_RADIUS_RATIO;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.ORBIT_SCALE_INV;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.ORIGIN;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.SUN_RADIUS_AU;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.bandWindow;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.clamp01;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.clampF;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.coreDirection;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.earthAxes;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.eclipticAxis;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.eclipticNormal;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.galaxyNorth;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.interpolate;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.lerp;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.log10Of;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.planetData;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.planetPositions;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.saturnPole;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.slerp;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.smoothstep;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.smoothstepF;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.sunDirection;
import static cyou.rimuru.shootingstardemo.client.fx.SkyMath.sunTilt;

import cyou.rimuru.shootingstardemo.client.fx.SkyMath.Vec3;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Camera timeline of the <em>SHOOTING STAR</em> sequence: the camera frame at
 * each time {@code t = 0..300} and the shader uniforms derived from it.
 */
public final class ShootingStarSky {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ShootingStarSky() {
    }

    /**
     * Named timeline stamps.
     */
    public static final float LIMIT_A = 9.0f;
    public static final float LIMIT_B = 31.0f;
    public static final float LIMIT_C = 44.0f;
    public static final float LIMIT_D = 50.0f;
    public static final float LIMIT_E = 62.0f;
    public static final float LIMIT_F = 84.0f;
    public static final float LIMIT_G = 110.0f;
    public static final float LIMIT_H = 124.0f;
    public static final float LIMIT_I = 146.0f;
    public static final float LIMIT_J = 160.0f;
    public static final float LIMIT_K = 168.0f;
    public static final float LIMIT_L = 252.0f;
    public static final float LIMIT_M = 256.0f;
    public static final float LIMIT_N = 290.0f;
    public static final float LIMIT_O = 300.0f;
    public static final float LIMIT_P = 322.0f;
    /**
     * Derived stamps: Q = 202, R = 226, S = 262, T = 265, U = 266, V = 277 and W = 282, all inside
     * the main range that ends at LIMIT_O = 300.
     */
    static final float LIMIT_Q = LIMIT_J + 42.0f;
    static final float LIMIT_R = LIMIT_J + 66.0f;
    static final float LIMIT_S = LIMIT_O - 38.0f;
    static final float LIMIT_T = LIMIT_O - 35.0f;
    static final float LIMIT_U = LIMIT_O - 34.0f;
    static final float LIMIT_V = LIMIT_O - 23.0f;
    static final float LIMIT_W = LIMIT_O - 18.0f;

    public static final int SUN_ID = 7;

    /**
     * Jupiter's radius in kilometres; the next constant is the same length in AU and converts
     * mode-2 positions (one unit per Jupiter radius) into heliocentric AU.
     */
    static final double JUPITER_RADIUS_KM = 69911.0;

    static final double JUPITER_RADIUS_AU = 0.00046732617030490934;

    static final double DRAG_COEFF = 1.22;

    static final double SPIN_RATE = 0.0042;

    static final double ENTRY_ANGLE = 0.8;

    static final double FULL_TURN_DEG = 360.0;

    /**
     * Jupiter's heliocentric position in AU; the Sun sits at ORIGIN in that frame, which TO_SUN
     * and the SunRelS uniform both rely on.
     */
    static final Vec3 JUPITER_POSITION = planetPositions[4];
    /**
     * Unit normal of the ring plane, also sent as the ring normal and Jupiter pole uniforms.
     */
    static final Vec3 ORBIT_NORMAL = eclipticAxis.normalize();
    /**
     * Unit vector from Jupiter toward the Sun at ORIGIN.
     */
    static final Vec3 TO_SUN = ORIGIN.subtract(JUPITER_POSITION).normalize();
    /**
     * findOrbitNormal reads TO_SUN, ORBIT_NORMAL and JUPITER_POSITION, so this line must stay
     * after them; static fields initialise in textual order and an earlier use would see null.
     */
    static final Vec3 ECLIPTIC_AXIS = findOrbitNormal();
    /**
     * ECLIPTIC_AXIS is a unit vector in the ring plane, so these two axes with ORBIT_NORMAL form
     * an orthonormal frame with RING_U × RING_V = ORBIT_NORMAL.
     */
    static final Vec3 RING_V_AXIS = ECLIPTIC_AXIS.scale(-1);
    static final Vec3 RING_U_AXIS = ORBIT_NORMAL.cross(ECLIPTIC_AXIS).normalize();
    static final double SATURN_POLE = -Math.PI / 2;
    /**
     * Fixed unit directions out from Jupiter, built from the Sun direction, the ring normal and
     * the ring axes; the ring-approach and descent builders scale them by a range in AU or Jupiter
     * radii.
     */
    static final Vec3 EARTH_FRAME_POS = TO_SUN.scale(0.5).add(ORBIT_NORMAL.scale(0.34)).add(RING_V_AXIS.scale(-0.66)).add(RING_U_AXIS.scale(0.28)).normalize();
    static final Vec3 MOON_FRAME_POS = TO_SUN.scale(0.75).add(ORBIT_NORMAL.scale(0.45)).add(RING_V_AXIS.scale(-0.3)).add(RING_U_AXIS.scale(-0.35)).normalize();
    /**
     * The Moon's position in Earth-centred mode-0 units (Earth radii); both shader uniforms and
     * callouts subtract the camera from it.
     */
    static final Vec3 MOON_OFFSET = AXIS_UP.scale(60.2).add(sunTilt.scale(0.95));
    static final double GALAXY_DIR_ANGLE = 300.0;
    /* Control points of the cubic Bezier flown in the final leg: start, two controls, end. */
    static final Vec3 BEZIER_START = JUPITER_POSITION.add(axisOffsetVector(-Math.PI / 2).scale(JUPITER_RADIUS_AU));
    /**
     * BEZIER_START is the ring point at angle −π/2 converted from Jupiter radii to AU and placed
     * around Jupiter; BEZIER_END lies just off Earth's heliocentric position along AXIS_UP.
     */
    static final Vec3 BEZIER_END = eclipticNormal.add(AXIS_UP.scale(0.012818838871347653));
    /**
     * C1 sits along RING_U_AXIS from the start at 34% of the chord, so the leg leaves along the
     * ring direction; C2 differs from the end only along AXIS_UP, so the arrival tangent is
     * parallel to AXIS_UP.
     */
    static final Vec3 BEZIER_C1 = BEZIER_START.add(RING_U_AXIS.scale(BEZIER_END.subtract(BEZIER_START).length() * 0.34));
    static final Vec3 BEZIER_C2 = eclipticNormal.add(AXIS_UP.scale(BEZIER_END.subtract(BEZIER_START).length() * 0.30));
    /**
     * Reference direction that buildBasisFromVector projects to get its second axis.
     */
    static final Vec3 LIMIT_DUMMY_SITE = ORBIT_NORMAL.add(sunTilt.scale(0.6)).normalize();

    /**
     * Texture names to resource paths for this scene.
     */
    public static final Map<String, String> TEXTURE_MAP = new LinkedHashMap<>();

    static {
        // A LinkedHashMap keeps insertion order, so the copied layer textures stay in their order,
        // "MilkyTop" is dropped, and Jupiter is appended last.
        TEXTURE_MAP.putAll(LAYER_TEXTURES);
        TEXTURE_MAP.remove("MilkyTop");
        TEXTURE_MAP.put("Jupiter", "shooting_star/jupiter.jpg");
    }

    /**
     * Times 256..282 mapped to the Bezier parameter of the final leg: 0.20 by 268 and 0.93 by 276,
     * so most of the curve is flown in those eight seconds.
     */
    static final double[] BAND_RADII = {256.0, 258.0, 262.0, 268.0, 276.0, 282.0};
    static final double[] BAND_WEIGHTS = {0.0, 0.00002, 0.004, 0.20, 0.93, 1.0};
    /**
     * Times 282..300 mapped to log10 of the camera height above the site in Earth radii.
     * Interpolating logs makes the fall from 300 to 0.0075 radii geometric.
     */
    static final double[] LOG_KEYS = {282.0, 283.5, 284.5, 286.0, 287.5, 289.0, 290.0, 295.0, 300.0};
    static final double[] LOG_VALUES = {log10Of(300.0), log10Of(110.0), log10Of(68.0), log10Of(54.0), log10Of(10.0), log10Of(0.60), log10Of(0.0175), log10Of(0.011), log10Of(0.0075)};

    /**
     * Identity basis for frames whose local axes are the world axes.
     */
    static final Vec3[] UNIT_AXES = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
    /**
     * Times 50..84 mapped to log10 of the zoom-out height in Earth radii, from 0.0016 up to 60,
     * used by the first branch of frameAt.
     */
    static final double[] PEAK_RADII = {50.0, 62.0, 68.0, 74.0, 80.0, 84.0};
    static final double[] PEAK_WEIGHTS = {log10Of(0.0016), log10Of(0.012), log10Of(0.40), log10Of(2.40), log10Of(16.0), log10Of(60.0)};

    /**
     * Converts the Earth-radius point AXIS_UP·61 + sunTilt·18 into heliocentric AU the same way
     * basisPointFor does for mode 0. With range 60 at time 84 this is where the mode-0 camera ends
     * at LIMIT_F.
     */
    static final Vec3 SUN_TO_EARTH = eclipticNormal.add(AXIS_UP.scale(61.0).add(sunTilt.scale(18.0)).scale(ORBIT_SCALE_INV));
    /**
     * Distance in AU from that handoff point to Jupiter; DESCENT_VALUES starts at its log, so
     * frameForPlanet can begin its Jupiter-centred camera on the same point.
     */
    static final double EARTH_ORBIT_RATIO = SUN_TO_EARTH.subtract(JUPITER_POSITION).length();
    /**
     * Times 84..110 mapped to log10 of the camera's distance from Jupiter in AU, shrinking from
     * the handoff distance to a small final value.
     */
    static final double[] DESCENT_KEYS = {84.0, 88.0, 94.0, 100.0, 106.0, 110.0};

    static final double[] DESCENT_VALUES = {log10Of(EARTH_ORBIT_RATIO), log10Of(EARTH_ORBIT_RATIO * 0.96), log10Of(2.5), log10Of(0.40), log10Of(0.02), log10Of(0.008411871065488368)};
    /**
     * Times 110..141 mapped to log10 of the camera distance from Jupiter's centre in Jupiter
     * radii, from 14 down to 3.1.
     */
    static final double[] RING_KEYS = {110.0, 116.0, 124.0, 136.0, 141.0};
    static final double[] RING_VALUES = {log10Of(14.0), log10Of(6.0), log10Of(3.9), log10Of(3.3), log10Of(3.1)};
    static final Vec3 JUPITER_X = RING_U_AXIS;
    static final Vec3 JUPITER_Z = RING_V_AXIS.scale(-1);

    /**
     * In-plane direction at 40 degrees from the Sun direction, on the side
     * facing Earth.
     */
    static Vec3 findOrbitNormal() {
        // Removes the normal component of the Sun direction, leaving its in-plane part; side is
        // that direction turned 90 degrees within the plane.
        Vec3 inPlane = TO_SUN.subtract(ORBIT_NORMAL.scale(TO_SUN.dot(ORBIT_NORMAL))).normalize();
        Vec3 side = ORBIT_NORMAL.cross(inPlane).normalize();
        // Direction from Jupiter to Earth, whose heliocentric position is eclipticNormal.
        Vec3 toEarth = eclipticNormal.subtract(JUPITER_POSITION).normalize();
        double angle = Math.toRadians(40.0);
        // Tries +40 degrees first, then −40, and keeps the first candidate for which ORBIT_NORMAL
        // × candidate points toward Earth. If both tests fail, the unrotated in-plane Sun
        // direction is returned.
        for (double sign : new double[]{1.0, -1.0}) {
            Vec3 candidate = inPlane.scale(Math.cos(angle)).add(side.scale(Math.sin(angle) * sign)).normalize();
            if (ORBIT_NORMAL.cross(candidate).dot(toEarth) > 0.0) {
                return candidate;
            }
        }
        return inPlane;
    }

    /**
     * Removes the orbit-normal part of {@code v} and normalises the rest.
     */
    static Vec3 projectToOrbitPlane(Vec3 v) {
        return v.subtract(ORBIT_NORMAL.scale(v.dot(ORBIT_NORMAL))).normalize();
    }

    /**
     * Point on the ring-plane circle of radius 1.22 at {@code angle}.
     */
    static Vec3 axisOffsetVector(double angle) {
        // Ring circle of radius 1.22 in Jupiter radii around Jupiter. At −π/2, cos is 0 and sin is
        // −1, giving −1.22·RING_V_AXIS, the start point used by most phases.
        return RING_U_AXIS.scale(Math.cos(angle) * 1.22).add(RING_V_AXIS.scale(Math.sin(angle) * 1.22));
    }

    /**
     * Tangent of that circle at {@code angle}.
     */
    static Vec3 perpendicularVector(double angle) {
        // Unit tangent, since RING_U and RING_V are orthonormal; it equals the angle derivative of
        // axisOffsetVector divided by 1.22, so it points the way the angle grows. At −π/2 it
        // equals RING_U_AXIS.
        return RING_U_AXIS.scale(-Math.sin(angle)).add(RING_V_AXIS.scale(Math.cos(angle)));
    }

    static double diveProgress(double time) {
        // Maps the dive 168..252 onto 0..1, clamped at both ends; time 210 gives 0.5.
        return clamp01((time - 168.0) / 84.0);
    }

    /**
     * Number of turns made around the ring by {@code time}, 0..7.
     */
    public static double orbitTurns(double time) {
        // The power 2.2 makes turns speed up through the dive: at progress 0.5, 7 · 0.5^2.2 ≈ 1.52
        // turns.
        return 7.0 * Math.pow(diveProgress(time), 2.2);
    }

    /**
     * Inverse of {@link #orbitTurns(double)}.
     */
    public static double timeOfTurn(int turn) {
        // Exponent 1/2.2 undoes orbitTurns for turns 0..7: turn 7 gives 252 and turn 1 gives about
        // 202.7. Turns above 7 give times past 252, where orbitTurns stays at 7, and a negative
        // turn makes Math.pow return NaN.
        return 168.0 + 84.0 * Math.pow(turn / 7.0, 0.45454545454545453);
    }

    static double angleFromPhase(double time) {
        // Starts at −π/2, the ring start point, and adds a full 2π per turn, so after all 7 turns
        // the camera is back at that point.
        return -Math.PI / 2 + orbitTurns(time) * Math.PI * 2.0;
    }

    static double densityGradient(double time) {
        double progress = diveProgress(time);
        // Non-zero only strictly inside the dive, growing as progress^1.2; at and beyond both ends
        // it is 0.
        if (!(progress <= 0.0) && !(progress >= 1.0)) {
            return 96.76105373056564 * Math.pow(progress, 1.2) / 84.0;
        }
        return 0.0;
    }

    public static double hazeOpacity(double time) {
        // Zero before the dive. During it, opacity is 1 − exp(−k) with k built from the density
        // gradient, the 1.22 ring radius and Jupiter's radius in km.
        if (time < 168.0) {
            return 0.0;
        }
        // After 252 the gradient drops to 0, so the value at 251.99 is held instead. There k ≈
        // 1.152 · 1.22 · 69911 · 20 / 1.1e6 ≈ 1.79, giving an opacity of about 0.83.
        double opacity = 1.0
                - Math.exp(-(time < 252.0 ? densityGradient(time) * 1.22 * JUPITER_RADIUS_KM * 20.0 : densityGradient(251.99) * 1.22 * JUPITER_RADIUS_KM * 20.0) / 1.1E06);
        // From 256 a floor rises from 0.93 toward 0.98 over 20 seconds, and the final result is
        // capped at 0.9987.
        if (time >= 256.0) {
            opacity = Math.max(opacity, 0.93 + 0.05 * smoothstep((time - 256.0) / 20.0));
        }
        return Math.min(opacity, 0.9987);
    }

    static double pathLength(double time) {
        if (time < 168.0) {
            return 0.0;
        }
        double progress = diveProgress(time);
        // Grows as the cube of dive progress to 288 at 252 and stays there, since progress is
        // clamped.
        return 288.0 * progress * progress * progress;
    }

    static double pathSpeed(double time) {
        double progress = diveProgress(time);
        if (!(progress <= 0.0) && !(progress >= 1.0)) {
            // Time derivative of pathLength: d(288p³)/dt = 864p² · (1/84). It is 0 outside the
            // open dive interval.
            return 864.0 * progress * progress / 84.0;
        }
        return 0.0;
    }

    static double dipOffset(double time) {
        if (time >= 160.0) {
            return 0.0;
        }
        // −1.7 up to 146, rising to 0 at 160; at 153 progress is 0.5 and the offset is −1.7 · 0.75
        // = −1.275.
        double progress = clamp01((time - 146.0) / 14.0);
        return -1.7 * (1.0 - progress * progress);
    }

    static float brightnessCurve(float time) {
        // Ramps up to 0.22 across 146..152; during the dive it follows 0.85·progress^1.6.
        if (time < LIMIT_K) {
            return 0.22f * smoothstepF((time - LIMIT_I) / 6.0f);
        }
        if (time < LIMIT_L) {
            return (float) (0.85 * Math.pow(diveProgress(time), 1.6));
        }
        if (time < LIMIT_N) {
            // Decays from 1.1 at 252 with a 14-second constant: at 266 it is 0.3 + 0.8·e^−1 ≈
            // 0.59. From 290 it switches to a rise toward 1.2.
            return 0.3f + 0.8f * (float) Math.exp(-(time - LIMIT_L) / 14.0);
        }
        return 0.3f + 0.9f * smoothstepF((time - LIMIT_N + 2.0f) / 6.0f);
    }

    static float glowEnvelope(float time) {
        // Smooth rise over 126..142.
        return smoothstepF((time - LIMIT_H - 2.0f) / 16.0f);
    }

    static float trailIntensity(float time) {
        // Blends a ramp over 138..146 (weight 0.35) with the fraction of the seven turns done
        // (weight 0.65), then fades with a 6-second constant after 252; at 258 the factor is e^−1
        // ≈ 0.37.
        return (0.35f * smoothstepF((time - LIMIT_H - 14.0f) / 8.0f) + 0.65f * (float) (orbitTurns(time) / 7.0))
                * (time < LIMIT_L ? 1.0f : (float) Math.exp(-(time - LIMIT_L) / 6.0));
    }

    static float ablationRate(float time) {
        // bandWindow shapes the effect with stamps 124, 134, 254 and 264, and the turn fraction
        // scales it from 0.25 to 1.
        return bandWindow(time, 124.0f, 134.0f, 254.0f, 264.0f) * (0.25f + 0.75f * (float) (orbitTurns(time) / 7.0));
    }

    public static float flareFraction(float time) {
        // −1 before 252 means no flare; afterwards it grows without bound, 0.5 at time 262.
        return time >= LIMIT_L ? (time - LIMIT_L) / 20.0f : -1.0f;
    }

    /**
     * Point on the cubic Bezier of the final leg.
     */
    static Vec3 bezierPoint(double t) {
        double u = 1.0 - t;
        // Bernstein form: t = 0 gives BEZIER_START and t = 1 gives BEZIER_END.
        return BEZIER_START.scale(u * u * u).add(BEZIER_C1.scale(3.0 * u * u * t)).add(BEZIER_C2.scale(3.0 * u * t * t)).add(BEZIER_END.scale(t * t * t));
    }

    /**
     * Unit tangent of the same Bezier.
     */
    static Vec3 bezierTangent(double t) {
        double u = 1.0 - t;
        // Derivative of the cubic with its constant factor kept, then normalised, so only its
        // direction is used.
        return BEZIER_C1.subtract(BEZIER_START).scale(3.0 * u * u).add(BEZIER_C2.subtract(BEZIER_C1).scale(6.0 * u * t)).add(BEZIER_END.subtract(BEZIER_C2).scale(3.0 * t * t)).normalize();
    }

    static double scaleFromTable(double time) {
        // Undoes the log table, so height between keys changes by a constant ratio; at 290 it
        // returns 0.0175 Earth radii.
        return Math.pow(10.0, interpolate(time, LOG_KEYS, LOG_VALUES));
    }

    /**
     * Camera for one phase. {@code position}, {@code forward}, {@code up} and
     * {@code right} are in world axes; {@code eye}, {@code lookDir},
     * {@code lookUp} and {@code lookRight} are the same camera in the frame's
     * local axes given by {@code origin}, {@code basis} and {@code scale}.
     */
    public record Frame(int mode, Vec3 position, Vec3 forward, Vec3 up, Vec3 right, double fovDegrees, int phase, Vec3 origin, Vec3[] basis, double scale, Vec3 eye, Vec3 lookDir, Vec3 lookUp, Vec3 lookRight) {
    }

    /**
     * Local vector to world axes.
     */
    static Vec3 applyBasis(Vec3[] basis, Vec3 v) {
        // Treats the three basis vectors as columns; with UNIT_AXES it returns v unchanged.
        return basis[0].scale(v.getX()).add(basis[1].scale(v.getY())).add(basis[2].scale(v.getZ()));
    }

    /**
     * World vector to local axes.
     */
    static Vec3 projectToBasis(Vec3[] basis, Vec3 v) {
        // Dot products with each axis; this inverts applyBasis only when the basis is orthonormal,
        // which the basis builders here produce.
        return new Vec3(v.dot(basis[0]), v.dot(basis[1]), v.dot(basis[2]));
    }

    static Frame buildFrame(int mode, int phase, Vec3 origin, Vec3[] basis, double scale, Vec3 eye, Vec3 target, Vec3 hint, double fov) {
        // Builds the camera in local axes: right = forward × hint, then up = right × forward, so
        // up is exactly perpendicular to forward. A hint parallel to the view direction, or a
        // target equal to the eye, leaves nothing to normalise.
        Vec3 fwd = target.subtract(eye).normalize();
        Vec3 right = fwd.cross(hint).normalize();
        Vec3 up = right.cross(fwd);
        // Only the position is scaled and offset by the origin; directions are just rotated. The
        // unscaled local copies are kept for publishScene, which draws in local units.
        Vec3 eyeOffset = origin.add(applyBasis(basis, eye).scale(scale));
        return new Frame(mode, eyeOffset, applyBasis(basis, fwd), applyBasis(basis, up), applyBasis(basis, right), fov, phase, origin, basis, scale, eye, fwd, up, right);
    }

    /**
     * Frame whose local axes are the world axes.
     */
    static Frame buildSimpleFrame(int mode, Vec3 eye, Vec3 target, Vec3 hint, double fov) {
        Vec3 fwd = target.subtract(eye).normalize();
        Vec3 right = fwd.cross(hint).normalize();
        // Phase 0 with scale 1 and origin ORIGIN, so the world and local copies of every vector
        // are identical.
        return new Frame(mode, eye, fwd, right.cross(fwd), right, fov, 0, ORIGIN, UNIT_AXES, 1.0, eye, fwd, right.cross(fwd), right);
    }

    static Vec3[] buildEarthBasis(double gImpl) {
        // Second axis points outward from Jupiter through the ring point at gImpl, third is the
        // tangent the camera travels along. The first, radial × tangent, reduces to RING_U ×
        // RING_V, which is ORBIT_NORMAL for every angle.
        Vec3 orthogonal = perpendicularVector(gImpl);
        Vec3 axisDirection = axisOffsetVector(gImpl).normalize();
        return new Vec3[]{axisDirection.cross(orthogonal).normalize(), axisDirection, orthogonal};
    }

    /**
     * Right-handed basis whose third axis is {@code v}.
     */
    static Vec3[] buildBasisFromVector(Vec3 v) {
        // Removes v's part from the reference direction. When that leaves almost nothing (length
        // below 0.001), ORBIT_NORMAL is used instead. For a unit v, (a × v) × a = v, so the three
        // axes are orthonormal and right-handed.
        Vec3 reference = LIMIT_DUMMY_SITE.subtract(v.scale(LIMIT_DUMMY_SITE.dot(v)));
        if (reference.length() < 0.001) {
            reference = ORBIT_NORMAL.subtract(v.scale(ORBIT_NORMAL.dot(v)));
        }
        Vec3 axisDirection = reference.normalize();
        return new Vec3[]{axisDirection.cross(v).normalize(), axisDirection, v};
    }

    static double normalizedRatio(float t, double t0, double t1) {
        // Smoothed position of t between t0 and t1; equal bounds would divide by zero.
        return smoothstep((t - t0) / (t1 - t0));
    }

    /**
     * The camera frame at {@code time}.
     */
    public static Frame frameAt(float time) {
        // Zoom-out before 84: the eye rises above the site point AXIS_UP by range, plus 0.3·range
        // along sunTilt. The look target slides from the site toward Earth's centre as
        // log10(range) goes from −1.3 to 0.6; range 1 gives a blend argument of 1.3/1.9 ≈ 0.68.
        // FOV narrows from 62 to 54 over 62..84.
        if (time < LIMIT_F) {
            double range = Math.pow(10, interpolate(time, PEAK_RADII, PEAK_WEIGHTS));
            Vec3 eye = AXIS_UP.add(AXIS_UP.scale(range)).add(sunTilt.scale(range * 0.30));
            double blend = smoothstep((Math.log10(range) + 1.3) / 1.9);
            return buildSimpleFrame(0, eye, AXIS_UP.lerp(ORIGIN, blend), AXIS_NEG_Z, lerp(62, 54, normalizedRatio(time, LIMIT_E, LIMIT_F)));
        }
        // Builders are tried in stamp order, and each branch covers times from the previous bound
        // up to its own. The atmosphere builder runs twice, 168..202 and 226..252, around the
        // descent view in 202..226.
        if (time < LIMIT_G) {
            return frameForPlanet(time);
        }
        if (time < LIMIT_I) {
            return frameForRing(time);
        }
        if (time < LIMIT_K) {
            return frameForApproach(time);
        }
        if (time < LIMIT_Q) {
            return frameForAtmosphere(time, false);
        }
        if (time < LIMIT_R) {
            return frameForDescent(time);
        }
        if (time < LIMIT_L) {
            return frameForAtmosphere(time, true);
        }
        if (time < LIMIT_M) {
            return frameForFlare(time);
        }
        return frameForFinal(time);
    }

    static Frame frameForPlanet(float time) {
        // Camera in AU around Jupiter at the tabled distance, starting on the direction of the
        // LIMIT_F handoff point and slerping to EARTH_FRAME_POS over 92..108. The look direction
        // swings from Earth to Jupiter over 85..93, and FOV narrows from 56 to 46.
        double range = Math.pow(10, interpolate(time, DESCENT_KEYS, DESCENT_VALUES));
        Vec3 planet = slerp(SUN_TO_EARTH.subtract(JUPITER_POSITION).normalize(), EARTH_FRAME_POS, smoothstep((time - (LIMIT_F + 8.0)) / 16.0));
        Vec3 worldPosition = JUPITER_POSITION.add(planet.scale(range));
        return buildSimpleFrame(1, worldPosition, worldPosition.add(slerp(eclipticNormal.subtract(worldPosition).normalize(), JUPITER_POSITION.subtract(worldPosition).normalize(), normalizedRatio(time, LIMIT_F + 1.0, LIMIT_F + 9.0))), ORBIT_NORMAL.lerp(AXIS_NEG_Z, 0.30).normalize(), lerp(56, 46, normalizedRatio(time, LIMIT_F + 2.0, LIMIT_G)));
    }

    static Frame frameForRing(float time) {
        // Mode 2 with identity axes, so all points are in Jupiter radii around Jupiter's centre.
        Vec3 inPlaneRadial = axisOffsetVector(-Math.PI / 2);
        if (time < LIMIT_I - 5.0) {
            // Until 141 the camera sits at the tabled range along a direction drifting toward
            // RING_U. The look target moves from Jupiter's centre to 0.32 of the way to the ring
            // start point over 118..141.
            double range = Math.pow(10, interpolate(time, RING_KEYS, RING_VALUES));
            Vec3 direction = slerp(EARTH_FRAME_POS, EARTH_FRAME_POS.add(RING_U_AXIS.scale(0.35)).normalize(), normalizedRatio(time, LIMIT_G, LIMIT_I - 5.0));
            Vec3 eye = direction.scale(range);
            Vec3 target = inPlaneRadial.scale(0.32 * normalizedRatio(time, LIMIT_H - 6.0, LIMIT_I - 5.0));
            return buildFrame(2, 1, ORIGIN, UNIT_AXES, 1.0, eye, target, ORBIT_NORMAL, lerp(44, 52, normalizedRatio(time, LIMIT_G, LIMIT_I - 5.0)));
        }
        /* Blend from the last camera of the approach above into a close pass. */
        Frame earlier = frameForRing(140.99F);
        // The 2.2 power holds the handoff back early and finishes it fast by 146. The close point
        // is the ring start point nudged by a few thousandths along the tangent, outward and along
        // the normal.
        double handoff = Math.pow(normalizedRatio(time, LIMIT_I - 5.0, LIMIT_I), 2.2);
        Vec3 eye = inPlaneRadial.add(perpendicularVector(-Math.PI / 2).scale(-0.004)).add(inPlaneRadial.normalize().scale(0.0035)).add(ORBIT_NORMAL.scale(0.0012));
        // The blended point is passed to buildFrame as the eye and hint as the look-at point. The
        // look point moves from one unit along the earlier view toward the ring start over
        // 141..144, while the up hint turns from the normal to the radial direction.
        Vec3 target = earlier.eye().lerp(eye, handoff);
        Vec3 hint = earlier.eye().add(earlier.lookDir()).lerp(inPlaneRadial, smoothstep(normalizedRatio(time, LIMIT_I - 5.0, LIMIT_I - 2.0)));
        return buildFrame(2, 1, ORIGIN, UNIT_AXES, 1.0, target, hint, ORBIT_NORMAL.lerp(inPlaneRadial.normalize(), handoff).normalize(), lerp(52, 64, handoff));
    }

    static Frame frameForApproach(float time) {
        // Local axes ride the ring start point; the z-axis is the travel tangent and y points
        // outward. Origin and scale place the camera very close to that point in Jupiter radii.
        Vec3[] basis = buildEarthBasis(-Math.PI / 2);
        Vec3 bearingOut = axisOffsetVector(-Math.PI / 2);
        double scale = 1.4303900673713722e-05;
        double dip = dipOffset(time) + 0.5;
        Vec3 eye;
        Vec3 target;
        double fov;
        if (time < LIMIT_J) {
            // 146..160 eases eye, target and FOV between fixed local values.
            double anchor = normalizedRatio(time, LIMIT_I, LIMIT_J);
            eye = new Vec3(lerp(0.052, 0.046, anchor), lerp(0.030, 0.024, anchor), lerp(0.640, 0.600, anchor));
            target = new Vec3(0, lerp(-0.02, -0.012, anchor), lerp(-0.50, -0.20, anchor));
            fov = lerp(50, 60, anchor);
        } else {
            // Ease-out cubic 1 − (1 − x)³ for 160..168; its eye and target start at the values the
            // first sub-phase ends on, so the camera does not jump at 160.
            double anchor = 1 - Math.pow(1 - normalizedRatio(time, LIMIT_J, LIMIT_K), 3);
            eye = new Vec3(lerp(0.046, 0.130, anchor), lerp(0.024, 0.060, anchor), lerp(0.600, 0.950, anchor));
            target = new Vec3(0, lerp(-0.012, -0.15, anchor), lerp(-0.20, -0.20, anchor));
            fov = lerp(58, 60, anchor);
        }
        return buildFrame(2, 2, bearingOut, basis, scale, eye, target, new Vec3(0, 1, 0), fov);
    }

    static Frame frameForAtmosphere(float time, boolean finalAtmosphereStage) {
        // Basis and origin follow the current ring angle, so the camera travels with the point
        // circling the ring. A negative local z keeps it trailing behind the direction of travel.
        double gImpl = angleFromPhase(time);
        Vec3[] basis = buildEarthBasis(gImpl);
        Vec3 bearingOut = axisOffsetVector(gImpl);
        double scale = 1.4303900673713722e-05;
        Vec3 eye;
        Vec3 target;
        double fov;
        if (!finalAtmosphereStage) {
            double anchor = normalizedRatio(time, LIMIT_K, LIMIT_Q);
            eye = new Vec3(lerp(0.100, 0.085, anchor), lerp(0.045, 0.032, anchor), lerp(-0.420, -0.300, anchor));
            target = new Vec3(lerp(0.00, 0.01, anchor), lerp(-0.25, -0.40, anchor), lerp(0.60, 1.20, anchor));
            fov = lerp(58, 68, anchor);
        } else {
            double anchor = normalizedRatio(time, LIMIT_R, LIMIT_L);
            eye = new Vec3(lerp(0.070, 0.050, anchor), lerp(0.030, 0.022, anchor), lerp(-0.240, -0.160, anchor));
            target = new Vec3(0, lerp(-0.45, -0.60, anchor), lerp(1.20, 2.00, anchor));
            // Squaring the anchor keeps the widening from 70 to 94 degrees mostly for the end of
            // 226..252.
            fov = lerp(70, 94, anchor * anchor);
        }
        return buildFrame(2, 2, bearingOut, basis, scale, eye, target, new Vec3(0, 1, 0), fov);
    }

    static Frame frameForDescent(float time) {
        // Wide Jupiter-centred view from 7.4 down to 6.6 radii, drifting toward RING_U and aimed
        // just below the centre along the negative normal.
        double anchor = normalizedRatio(time, LIMIT_Q, LIMIT_R);
        Vec3 eye = slerp(MOON_FRAME_POS, MOON_FRAME_POS.add(RING_U_AXIS.scale(0.3)).normalize(), anchor).scale(lerp(7.4, 6.6, anchor));
        return buildFrame(2, 1, ORIGIN, UNIT_AXES, 1.0, eye, ORBIT_NORMAL.scale(-0.05), ORBIT_NORMAL, lerp(46, 44, anchor));
    }

    static Frame frameForFlare(float time) {
        Vec3 domeOrigin = axisOffsetVector(-Math.PI / 2);
        // With s = time − 252, bloom = e^(−0.9s)·(1 − e^(−5s)) is 0 at 252, about 0.40 at s = 1,
        // and then decays. It pulls the eye back along RING_U and widens FOV by up to 8·bloom
        // degrees.
        double bloom = Math.exp(-(time - LIMIT_L) * 0.9) * (1 - Math.exp(-(time - LIMIT_L) * 5.0));
        Vec3 eye = domeOrigin.add(RING_U_AXIS.scale(-0.160 - bloom * 0.02)).add(ORBIT_NORMAL.scale(0.035)).add(RING_V_AXIS.scale(-0.075));
        Vec3 target = domeOrigin.add(RING_U_AXIS.scale(0.90));
        return buildFrame(2, 1, ORIGIN, UNIT_AXES, 1.0, eye, target, ORBIT_NORMAL, 58.0 + bloom * 8.0);
    }

    static Frame frameForFinal(float time) {
        Vec3 eye;
        Vec3 target;
        int mode;
        double distanceScale;
        /* Before LIMIT_W the camera rides the Bezier leg; afterwards it sits above the site. */
        if (time < LIMIT_W) {
            // Here target is the unit direction of travel on the Bezier, not a look point; it
            // becomes the third basis axis. Mode 1 means the eye is in heliocentric AU.
            double anchor = interpolate(time, BAND_RADII, BAND_WEIGHTS);
            eye = bezierPoint(anchor);
            target = bezierTangent(anchor);
            mode = 1;
            distanceScale = 6.6845871222684464e-09;
        } else {
            // From 282 the eye is above the site at 1 + the tabled height in Earth radii, and the
            // basis axis points straight down.
            eye = AXIS_UP.scale(1 + scaleFromTable(time));
            target = AXIS_UP.scale(-1);
            mode = 0;
            distanceScale = 0.0001569612305760477;
        }
        Vec3[] basis = buildBasisFromVector(target);
        Vec3 cameraInTop;
        Vec3 hint;
        double fov;
        // The frame origin is eye, and cameraInTop is the camera's offset from it in basis units
        // times distanceScale. The look-at point is passed in hint, and the fixed (0, 1, 0) is the
        // up hint.
        if (time < LIMIT_S) {
            double anchor = normalizedRatio(time, LIMIT_M, LIMIT_S);
            cameraInTop = new Vec3(lerp(0.42, 0.30, anchor), lerp(0.16, 0.12, anchor), lerp(1.25, 1.45, anchor));
            // Direction to Jupiter in local axes, so the view can lean back toward the start of
            // the leg, by 45% at 256 and 20% at 262.
            Vec3 passToSite = projectToBasis(basis, JUPITER_POSITION.subtract(eye).scale(AU_KM)).normalize();
            hint = cameraInTop.add(new Vec3(0, 0, -0.25).subtract(cameraInTop).normalize().lerp(passToSite, lerp(0.45, 0.20, anchor)).normalize());
            fov = lerp(58, 46, anchor);
        } else if (time < LIMIT_T) {
            double anchor = normalizedRatio(time, LIMIT_S, LIMIT_T);
            // Swings the camera from the front (+z) to behind (−z). At anchor 0, with range 1.48,
            // it gives about (0.30, 0.12, 1.45), and at anchor 1 it gives (0.05, 0.10, −1.30).
            // These match the neighbouring sub-phases.
            double theta = Math.atan2(0.30, 1.45) + (Math.PI - Math.atan2(0.30, 1.45)) * anchor;
            double range = lerp(1.48, 1.30, anchor);
            cameraInTop = new Vec3(range * Math.sin(theta) * (1 - 0.96 * anchor) + 0.05 * anchor, lerp(0.12, 0.10, anchor), range * Math.cos(theta));
            hint = new Vec3(0, 0, lerp(-0.20, 0.80, anchor));
            fov = lerp(44, 58, anchor);
        } else if (time < LIMIT_N - 4.0f) {
            // Holds behind the origin from 265 to 286, moving from z = −1.30 to −0.95 and widening
            // FOV from 58 to 64.
            double anchor = normalizedRatio(time, LIMIT_T, LIMIT_N - 4.0f);
            cameraInTop = new Vec3(0.05, lerp(0.10, 0.07, anchor), lerp(-1.30, -0.95, anchor));
            hint = new Vec3(0, 0, 0.80);
            fov = lerp(58, 64, anchor);
        } else {
            // Last sub-phase, 286..300, starts from the previous sub-phase's end values and tilts
            // the view upward as FOV widens to 74.
            double anchor = normalizedRatio(time, LIMIT_N - 4.0f, LIMIT_O);
            cameraInTop = new Vec3(lerp(0.05, 0.26, anchor), lerp(0.07, -0.12, anchor), lerp(-0.95, -0.70, anchor));
            hint = cameraInTop.add(new Vec3(lerp(0.0, -0.18, anchor), lerp(0.0, 1.05, anchor), 1.0).normalize());
            fov = lerp(64, 74, anchor);
        }
        return buildFrame(mode, 3, eye, basis, distanceScale, cameraInTop, hint, new Vec3(0, 1, 0), fov);
    }

    public static float progressFraction(float time) {
        // Zero outside [50, 300); inside it rises linearly from 0 at 50 to 1 at 62 and then holds
        // 1.
        if (time < LIMIT_D || time >= LIMIT_O) {
            return 0;
        }
        return clampF((time - LIMIT_D) / 12.0f, 0.0f, 1.0f);
    }

    public static boolean isInSparkWindow(float time) {
        return time >= LIMIT_G && time < LIMIT_O;
    }

    static float heatGlowLevel(float time) {
        // Larger of two windows: one around 86..110 and one around 257..292.
        return Math.max(bandWindow(time, LIMIT_F + 2.0f, LIMIT_F + 8.0f, LIMIT_G - 6.0f, LIMIT_G), bandWindow(time, LIMIT_M + 1.0f, LIMIT_S, LIMIT_N - 2.0f, LIMIT_N + 2.0f));
    }

    static float plumeStrength(float time) {
        // Peaks at 0.82 in a window from 256 to about 286.
        return 0.82f * bandWindow(time, LIMIT_M, LIMIT_M + 5.0f, LIMIT_N - 8.0f, LIMIT_N - 4.0f);
    }

    static float wakeStrength(float time) {
        return bandWindow(time, LIMIT_M + 10.0f, LIMIT_M + 12.0f, LIMIT_N - 15.0f, LIMIT_N - 13.0f);
    }

    static float tailFade(float time) {
        // Rises smoothly across 289..293.
        return smoothstepF((time - LIMIT_N + 1) / 4.0f);
    }

    /**
     * Uniforms for the sky shader at {@code time}.
     */
    public static void publishFrame(float time, float fade, float seedFraction, BiConsumer<String, float[]> sink) {
        // The sky shader gets world-axis camera vectors; publishScene sends the local ones.
        Frame frame = frameAt(time);
        // Tangent of half the frame's field of view, sent in G0.
        double tanHalfFovy = Math.tan(Math.toRadians(frame.fovDegrees) * 0.5);
        sink.accept("CamFwd", frame.forward.toFloats());
        sink.accept("CamUp", frame.up.toFloats());
        sink.accept("CamRight", frame.right.toFloats());
        /* sunPositionWorld: camera relative to Earth; sitePosition: camera in the heliocentric frame. */
        Vec3 sitePosition;
        Vec3 sunPositionWorld;
        // Derives two camera positions per mode: sunPositionWorld in Earth radii around Earth and
        // sitePosition in heliocentric AU. Mode 0 is already Earth-centred; modes 1 and 2 first go
        // to AU, and their offset from Earth is then scaled by the fixed factor.
        switch (frame.mode) {
            case 0 -> {
                sunPositionWorld = frame.position;
                sitePosition = eclipticNormal.add(sunPositionWorld.scale(ORBIT_SCALE_INV));
            }
            case 1 -> {
                sitePosition = frame.position;
                sunPositionWorld = sitePosition.subtract(eclipticNormal).scale(23481.065876628472);
            }
            default -> {
                sitePosition = JUPITER_POSITION.add(frame.position.scale(JUPITER_RADIUS_AU));
                sunPositionWorld = sitePosition.subtract(eclipticNormal).scale(23481.065876628472);
            }
        }
        // Camera relative to Jupiter in Jupiter radii. It is already so in mode 2; otherwise the
        // AU offset from Jupiter is scaled by a fixed factor. The G1 flag below tests this
        // distance against 400.
        Vec3 primaryRel = frame.mode == 2 ? frame.position : sitePosition.subtract(JUPITER_POSITION).scale(2139.833083491868);
        sink.accept("EarthRel", ORIGIN.subtract(sunPositionWorld).toFloats());
        sink.accept("MoonRel", MOON_OFFSET.subtract(sunPositionWorld).toFloats());
        sink.accept("EarthX", earthAxes[0].toFloats());
        sink.accept("EarthY", earthAxes[1].toFloats());
        sink.accept("EarthZ", earthAxes[2].toFloats());
        sink.accept("SunDir", sunDirection.toFloats());
        sink.accept("SiteN", AXIS_UP.toFloats());
        // Offset to the Sun at ORIGIN from the camera, in AU.
        sink.accept("SunRelS", ORIGIN.subtract(sitePosition).toFloats());
        /* Per planet: offset from the camera, then the radius from planetData in AU. */
        float[] bodies = new float[planetPositions.length * 4];
        for (int i = 0; i < planetPositions.length; i++) {
            Vec3 offset = planetPositions[i].subtract(sitePosition);
            bodies[i * 4] = (float) offset.getX();
            bodies[i * 4 + 1] = (float) offset.getY();
            bodies[i * 4 + 2] = (float) offset.getZ();
            // Reads the third entry of each planetData row as a boxed Double and divides by AU_KM.
            bodies[i * 4 + 3] = (float) ((Double) planetData[i][2] / AU_KM);
        }
        sink.accept("Planet", bodies);
        sink.accept("Ecliptic", eclipticAxis.toFloats());
        sink.accept("SaturnPole", saturnPole.toFloats());
        sink.accept("GalaxyN", galaxyNorth.toFloats());
        sink.accept("ToCentre", coreDirection.toFloats());
        sink.accept("JupRel", ORIGIN.subtract(primaryRel).toFloats());
        sink.accept("JupPole", ORBIT_NORMAL.toFloats());
        sink.accept("JupX", JUPITER_X.toFloats());
        sink.accept("JupZ", JUPITER_Z.toFloats());
        sink.accept("SunJ", TO_SUN.toFloats());
        // Ring start direction outside the dive; during 168..252 it follows the current ring
        // angle.
        sink.accept("NeedleJ", axisOffsetVector(time < LIMIT_K ? -Math.PI / 2 : time < LIMIT_L ? angleFromPhase(time) : -Math.PI / 2).normalize().toFloats());
        sink.accept("BreechJ", axisOffsetVector(-Math.PI / 2).normalize().toFloats());
        // Before 110 it is the fixed direction from the LIMIT_F handoff point to Jupiter. Phase-3
        // frames use their third basis axis, the travel or downward direction; others use the
        // camera forward.
        sink.accept("Heading", (time < LIMIT_G ? JUPITER_POSITION.subtract(SUN_TO_EARTH).normalize()
                : frame.phase == 3 ? applyBasis(frame.basis, new Vec3(0, 0, 1)) : frame.forward).toFloats());
        // 1 for modes 0 and 1 and 0 for mode 2.
        float sundot = frame.mode == 0 ? 1.0f : frame.mode == 1 ? 1.0f : 0.0f;
        // Only ring-riding (phase 2) frames get a non-zero value: half the density gradient,
        // capped at 0.35.
        float multiply = frame.phase == 2 ? (float) Math.min(densityGradient(time) * 0.5, 0.35) : 0.0f;
        sink.accept("G0", new float[]{(float) tanHalfFovy, time / 20.0f, seedFraction, fade});
        // The last value repeats the 50..62 ramp of progressFraction but without its cutoff at
        // 300.
        sink.accept("G1", new float[]{
                sundot, 1.0f,
                frame.mode == 2 || primaryRel.length() < 400 ? 1f : 0f,
                clampF((time - LIMIT_D) / 12.0f, 0.0f, 1.0f)
        });
        sink.accept("G2", new float[]{
                (float) MOON_RADIUS_RATIO, (float) SUN_RADIUS_AU,
                heatGlowLevel(time),
                plumeStrength(time)
        });
        sink.accept("G3", new float[]{
                flareFraction(time),
                multiply,
                ablationRate(time),
                0.0f
        });
        sink.accept("G4", new float[]{
                trailIntensity(time),
                frame.mode == 0 ? tailFade(time) : 0.0f,
                1.22f,
                frame.mode
        });
        // Two fades (50..84 and 282..301), the 0.0042 constant, and the height table from 282 on.
        sink.accept("G5", new float[]{
                bandWindow(time, LIMIT_D, LIMIT_E, LIMIT_F - 6.0f, LIMIT_F),
                0.0042f,
                bandWindow(time, LIMIT_W, LIMIT_W + 3.0f, LIMIT_O, LIMIT_O + 1.0f),
                /* -1 marks the table scale as absent. */
                time >= LIMIT_W ? (float) scaleFromTable(time) : -1.0f
        });
    }

    /**
     * Uniforms for the scene shader at {@code time}.
     */
    public static void publishScene(float time, float seedFraction, BiConsumer<String, float[]> sink) {
        Frame frame = frameAt(time);
        double tanHalfFovy = Math.tan(Math.toRadians(frame.fovDegrees) * 0.5);
        // Local camera vectors are sent, so this shader works in the frame's own units and axes.
        sink.accept("CamPos", frame.eye.toFloats());
        sink.accept("CamFwd", frame.lookDir.toFloats());
        sink.accept("CamUp", frame.lookUp.toFloats());
        sink.accept("CamRight", frame.lookRight.toFloats());
        Vec3[] basis = frame.basis;
        // The frame origin in heliocentric AU, found through the mode.
        Vec3 originAu = basisPointFor(frame, frame.origin);
        Vec3 jupNorm;
        double jupRad;
        // Phase-1 frames are Jupiter-centred with scale 1, so Jupiter is the unit sphere at the
        // local origin.
        if (frame.phase == 1) {
            jupNorm = ORIGIN;
            jupRad = 1.0;
        } else {
            // Otherwise Jupiter's offset from the origin is formed in kilometres, rotated into
            // local axes and divided by kilometres per local unit. In mode 2 the origin is already
            // in Jupiter radii around Jupiter, so the offset is −origin times the radius in km.
            double bs = scaleFor(frame);
            Vec3 toJupiter = JUPITER_POSITION.subtract(originAu).scale(AU_KM);
            if (frame.mode == 2) {
                toJupiter = ORIGIN.subtract(frame.origin).scale(JUPITER_RADIUS_KM);
            }
            jupNorm = projectToBasis(basis, toJupiter).scale(1.0 / bs);
            jupRad = JUPITER_RADIUS_KM / bs;
        }
        // Key light direction: sunDirection in mode 0, TO_SUN in mode 2, and from the origin to
        // the Sun at ORIGIN otherwise.
        Vec3 upPosition = frame.mode == 0 ? sunDirection : ORIGIN.subtract(originAu).normalize();
        if (frame.mode == 2) {
            upPosition = TO_SUN;
        }
        Vec3 skyNorm = projectToBasis(basis, upPosition);
        // Only phase-2 frames have an origin in Jupiter radii around Jupiter, which is the
        // unit-sphere input shadowFactor expects; other phases stay fully lit.
        float prim = frame.phase == 2 ? shadowFactor(frame.origin) : 1.0f;
        Vec3 earthPos;
        double earthRadius;
        // In mode 0 Earth sits at ORIGIN, and scale is Earth radii per local unit, so the radius
        // becomes 1/scale.
        if (frame.mode == 0) {
            earthPos = projectToBasis(basis, ORIGIN.subtract(frame.origin)).scale(1.0 / frame.scale);
            earthRadius = 1.0 / frame.scale;
        } else {
            Vec3 toEarth = eclipticNormal.subtract(originAu).scale(AU_KM);
            // Phase 1 reuses the AU-to-Jupiter-radius factor from publishFrame with a fixed Earth
            // radius; other phases convert through kilometres.
            earthPos = frame.phase == 1 ? projectToBasis(basis, eclipticNormal.subtract(originAu).scale(2139.833083491868)) : projectToBasis(basis, toEarth).scale(1.0 / scaleFor(frame));
            earthRadius = frame.phase == 1 ? 0.09113015119223013 : EARTH_RADIUS_KM / scaleFor(frame);
        }
        sink.accept("KeyDir", skyNorm.normalize().toFloats());
        sink.accept("KeyCol", new float[]{
                1.0f, 0.95f, 0.86f,
                3.2f * prim * (frame.mode == 0 ? 1.0f : 0.55f)
        });
        // Mode 0 fills from the camera toward Earth; other modes fill toward Jupiter. When Jupiter
        // sits at the local origin, the zero vector is not normalised and (0, −1, 0) is used
        // instead.
        Vec3 fillDir = frame.mode == 0 ? earthPos.subtract(frame.eye).normalize() : jupNorm.length() > 1e-9 ? jupNorm.normalize() : new Vec3(0, -1, 0);
        // After 262 in phase 3 the warm fill drops to 0.08; otherwise Jupiter's shadow scales it
        // between 30% and 100% of 0.55.
        float[] fillCol = frame.mode == 0 ? new float[]{0.45f, 0.62f, 1.0f, 0.50f} : new float[]{0.95f, 0.68f, 0.44f, frame.phase == 3 && time >= LIMIT_S ? 0.08f : 0.55f * (0.3f + 0.7f * prim)};
        sink.accept("FillDir", fillDir.toFloats());
        sink.accept("FillCol", fillCol);
        sink.accept("JupC", new float[]{(float) jupNorm.getX(), (float) jupNorm.getY(), (float) jupNorm.getZ(), (float) jupRad});
        sink.accept("EarthC", new float[]{(float) earthPos.getX(), (float) earthPos.getY(), (float) earthPos.getZ(), (float) earthRadius});
        sink.accept("RingU", RING_U_AXIS.toFloats());
        sink.accept("RingV", RING_V_AXIS.toFloats());
        sink.accept("RingN", ORBIT_NORMAL.toFloats());
        /* Path length is split into a 0.8 cell offset and a cell index wrapped at 4096. */
        double path = pathLength(time);
        // A path of 100.5 gives cell 125 with offset 0.5. pathLength tops out at 288, which is 360
        // cells.
        double cellOffset = path % 0.8;
        double cellIndex = Math.floor(path / 0.8) % 4096.0;
        float turns = (float) orbitTurns(time);
        double angle = angleFromPhase(time);
        // Grows from 0.05 with the density gradient, up to a fixed cap.
        double spread = Math.min(densityGradient(time) * 6.0 + 0.05, 5.026548245743669);
        // −1 before 160, then seconds since 160 divided by 20.
        float sinceApproach = time >= LIMIT_J ? (time - LIMIT_J) / 20.0f : -1.0f;
        float speed = (float) (pathSpeed(time) * 0.5);
        sink.accept("N0", new float[]{(float) tanHalfFovy, time / 20.0f, seedFraction, frame.phase});
        // Java's % keeps the sign, and the angle never drops below −π/2, so the wrapped value lies
        // in [−π/2, 2π).
        sink.accept("N1", new float[]{1.22f, 0.0042f, -1.5707964f, (float) (angle % 6.283185307179586)});
        sink.accept("N2", new float[]{
                glowEnvelope(time),
                trailIntensity(time),
                brightnessCurve(time),
                turns
        });
        sink.accept("N3", new float[]{
                flareFraction(time),
                sinceApproach,
                (float) spread,
                prim
        });
        sink.accept("N4", new float[]{
                (float) cellOffset,
                (float) cellIndex,
                speed,
                (float) (frame.phase == 2 && time < LIMIT_K ? dipOffset(time) : 0.0)
        });
        // The second value is linear in time, negative before 266 and rising by 40 per second.
        sink.accept("N5", new float[]{
                wakeStrength(time),
                (float) ((time - 266.0f) * 40.0),
                tailFade(time),
                time >= LIMIT_N ? (time - LIMIT_N) / 20.0f : -1.0f
        });
        // Flags: the dive interval 168..252 and the close pass 146..162.
        sink.accept("N6", new float[]{
                0.8f,
                time >= LIMIT_K && time < LIMIT_L ? 1.0f : 0.0f,
                time >= LIMIT_I && time < LIMIT_J + 2.0f ? 1.0f : 0.0f,
                plumeStrength(time)
        });
    }

    /**
     * A point given in the frame's mode units, converted to the heliocentric frame.
     */
    static Vec3 basisPointFor(Frame frame, Vec3 worldPoint) {
        // Mode 0 points are Earth radii around Earth, mode 1 points are already AU, and any other
        // mode is Jupiter radii around Jupiter.
        return switch (frame.mode) {
            case 0 -> eclipticNormal.add(worldPoint.scale(ORBIT_SCALE_INV));
            case 1 -> worldPoint;
            default -> JUPITER_POSITION.add(worldPoint.scale(JUPITER_RADIUS_AU));
        };
    }

    /**
     * Kilometres per local unit of the frame.
     */
    static double scaleFor(Frame frame) {
        // Same mode split as basisPointFor, giving kilometres per local unit.
        return switch (frame.mode) {
            case 0 -> frame.scale * EARTH_RADIUS_KM;
            case 1 -> frame.scale * AU_KM;
            default -> frame.scale * JUPITER_RADIUS_KM;
        };
    }

    /**
     * 1 on the lit side, easing to 0 inside the shadow cylinder behind the
     * unit sphere.
     */
    static float shadowFactor(Vec3 primaryRel) {
        // A positive projection on TO_SUN means the Sun-facing half-space, which is fully lit.
        double depth = primaryRel.dot(TO_SUN);
        if (depth > 0) {
            return 1f;
        }
        // Otherwise the distance from the shadow axis decides: 1.01 radii gives smoothstep(0.5),
        // and the ramp runs from 0.97 to 1.05.
        double out = primaryRel.subtract(TO_SUN.scale(depth)).length();
        return (float) smoothstep((out - 0.97) / 0.08);
    }

    /**
     * One screen-space annotation: title, detail and anchor direction.
     */
    public record Callout(String title, String detail, Vec3 anchor) {
    }

    /**
     * The annotations shown at {@code time}.
     */
    public static List<Callout> callouts(float time) {
        Frame frame = frameAt(time);
        // Anchors are offsets from the camera in the frame's mode units, chosen by mode, phase and
        // time window.
        List<Callout> header = new ArrayList<>();
        if (frame.mode == 0 && time < LIMIT_F) {
            // TARGET shows until 72 and Earth and Moon from 70, so both kinds show together in
            // 70..72.
            if (time < LIMIT_E + 10) {
                header.add(new Callout("TARGET", "KINETIC LOCK", AXIS_UP.subtract(frame.position)));
            }
            if (time >= LIMIT_E + 8) {
                header.add(new Callout("EARTH", "6,371 KM", ORIGIN.subtract(frame.position)));
                header.add(new Callout("MOON", "384,400 KM", MOON_OFFSET.subtract(frame.position)));
            }
        }
        if (frame.mode == 1 && time < LIMIT_G) {
            header.add(new Callout("SOL", "G2V", ORIGIN.subtract(frame.position)));
            header.add(new Callout("EARTH", "SOL-3 · TARGET", eclipticNormal.subtract(frame.position)));
            header.add(new Callout("JUPITER", "5.2 AU · SS-03", JUPITER_POSITION.subtract(frame.position)));
        }
        // Phase 1 also covers the 202..226 descent, but the 143 bound keeps these labels to the
        // ring approach; BREECH appears from 120.
        if (frame.phase == 1 && time < LIMIT_I - 3.0f) {
            header.add(new Callout("JUPITER", "71,492 KM · 318 M⊕", ORIGIN.subtract(frame.position)));
            if (time >= LIMIT_G + 10.0f) {
                header.add(new Callout("BREECH", "SS-03 MASS DRIVER", axisOffsetVector(-Math.PI / 2).subtract(frame.position)));
            }
        }
        // In 265..282, converts the phase-3 origin to AU before pointing at Earth.
        if (frame.phase == 3 && time < LIMIT_W && time >= LIMIT_T) {
            header.add(new Callout("EARTH", "TARGET", eclipticNormal.subtract(basisPointFor(frame, frame.position))));
        }
        // In 282..286 the frame is in mode 0, so the Moon offset and camera share Earth-radius
        // units.
        if (frame.phase == 3 && time >= LIMIT_W && time < LIMIT_N - 4.0f) {
            header.add(new Callout("MOON", "PASS 12,100 KM", MOON_OFFSET.subtract(frame.position)));
        }
        return header;
    }

    /**
     * Distance in kilometres from the camera to the target site at {@code time}.
     */
    public static double distanceKm(float time) {
        Frame frame = frameAt(time);
        // The camera in heliocentric AU, despite the variable name; only the non-mode-0 branch
        // uses it.
        Vec3 positionKm = basisPointFor(frame, frame.position);
        if (frame.mode == 0) {
            // Distance from the site point AXIS_UP, in Earth radii, converted to km.
            return frame.position.subtract(AXIS_UP).length() * EARTH_RADIUS_KM;
        } else {
            // The site in AU is Earth's position plus AXIS_UP converted from one Earth radius; the
            // AU gap is multiplied out to km.
            return positionKm.subtract(eclipticNormal.add(AXIS_UP.scale(ORBIT_SCALE_INV))).length() * AU_KM;
        }
    }
}
