/*
 * Computes, from a frame time and a bearing, the camera pose for a scripted flight: up from a
 * ground site, out past seven stars, back to Earth, then riding one star's shot toward Earth. From
 * that pose it derives shader uniforms, screen labels and a distance readout. cameraPose is the
 * hub: writeUniforms, labels and distanceKm each call it first, then convert its position out of
 * whichever frame it was given in. Star positions come from Ratios directions and distances, and
 * each shot moves on a straight line from its star to EARTH_LY. Nothing is stored between calls.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import cyou.rimuru.shootingstardemo.client.fx.SkyMath.Vec3;
import cyou.rimuru.shootingstardemo.star.Ratios;

/**
 * Camera path, labels and shader uniforms for the shooting-star sequence.
 * Camera poses are expressed in one of three frames: Earth radii (0), AU (1)
 * or light years (2); the Sun sits at the origin of the last two.
 */
public final class SkyEphemeris {

    private SkyEphemeris() {}

    public static final float STEP_SMALL = 4.0f;
    public static final float ALT_SPAN_MIN = 9.0f;
    public static final float ALT_SPAN_MID = 24.0f;

    /**
     * Frame-time marks of the sequence. SHOT_START + 42 is 192, where the star tour in cameraPose
     * ends. PEAK_START and PEAK_END work out to 236 and 272, the same times cameraPose and
     * shotProgress write as literals, so a change here must be mirrored there.
     */
    public static final float HORIZON_LOW = 56.0f;
    public static final float FADE_START = HORIZON_LOW + 2.0f;
    public static final float BAND_B = 70.0f;
    static final float BAND_C = 84.0f;
    public static final float BAND_D = 96.0f;
    public static final float BAND_E = 130.0f;
    public static final float SHOT_START = 150.0f;
    public static final float SHOT_STEP = 6.0f;
    static final float SHOT_MID = SHOT_START + 42.0f;
    public static final float SHOT_END = SHOT_START + 42.0f;
    public static final float TRAIL_START = 208.0f;
    public static final float TRAIL_STEP = 4.0f;
    public static final float PEAK_START = TRAIL_START + 28.0f;
    public static final float PEAK_END = PEAK_START + 36.0f;
    public static final float MAX_ALT = 290.0f;

    // --- Distance helpers -------------------------------------------------

    static final double SUN_SCALE = 1.5812501680078302e-05;   // one AU in light years
    static final double LIGHT_YEAR_KM = 9.4607e12;   // km
    static final double SOLAR_RADIUS_LY = 7.353578487849736e-08; // STAR_RADII unit in light years
    // Radius of each of the seven stars, in SOLAR_RADIUS_LY units.
    static final double[] STAR_RADII = {30.0, 3.0, 3.0, 1.4, 4.1, 2.4, 3.4};
    // Tints for the seven stars.
    static final float[][] STAR_TINTS = {
        //r    g    b
        {1.0f, 0.72f, 0.42f},
        {0.92f, 0.95f, 1.00f},
        {0.93f, 0.95f, 1.00f},
        {0.96f, 0.96f, 1.00f},
        {0.92f, 0.94f, 1.00f},
        {0.94f, 0.95f, 1.00f},
        {0.78f, 0.86f, 1.00f},
    };

    /** Position of star i for the given bearing, in light years. */
    static Vec3 starPosition(int i, double bearing) {
        double[] p = Ratios.direction(i, bearing);
        // Ratios.direction yields a direction for star i under the bearing, and scaling it by that
        // star's distance puts the star at its light-year position around the Sun at the origin.
        return new Vec3(p[0], p[1], p[2]).scale(Ratios.DISTANCE_LY[i]);
    }

    /** Unweighted centroid of the seven stars. */
    static Vec3 starCentroid(double bearing) {
        Vec3 sum = SkyMath.ORIGIN;
        for (int i = 0; i < 7; i++) sum = sum.add(starPosition(i, bearing));
        return sum.scale(1.0 / 7.0);
    }

    /** Distance the camera keeps from star i while touring it, in light years. */
    static double starTourDistance(int i) {
        // Radii below 2 are raised to 2 before the sixfold margin is applied. Star 3 (1.4)
        // therefore gets 2 × 6 = 12 solar radii, and star 0 (30) gets 180.
        return Math.max(STAR_RADII[i], 2.0) * SOLAR_RADIUS_LY * 6.0;
    }

    // --- Staging ----------------------------------------------------------

    public static float fadeIn(float frameTime) {
        // Zero before FADE_START (58). From there it ramps linearly to 1 over 12 time units,
        // reaching 1 at 70, and it drops straight back to 0 at PEAK_END (272).
        if (frameTime < FADE_START) return 0.0f;
        if (frameTime >= PEAK_END) return 0.0f;
        return SkyMath.clampF((frameTime - FADE_START) / 12.0f, 0.0f, 1.0f);
    }

    /** Fade-in of star i, starting at SHOT_START + i * SHOT_STEP. */
    static float starEmergence(float frameTime, int i) {
        // Star i starts brightening at 150 + 6i, and the argument reaches 1 five units later. Star
        // 2, for example, goes from 162 to 167.
        return SkyMath.smoothstepF((frameTime - (SHOT_START + i * SHOT_STEP)) / 5.0f);
    }

    /** Time since the shot of star i launched, divided by 20, or -1 before launch. */
    static float trailLength(float frameTime, int i) {
        // Each launch is 4 units after the previous one. For t = 228 and i = 2, launch is 216, so
        // the result is 12 / 20 = 0.6.
        float tStart = TRAIL_START + i * TRAIL_STEP;
        return frameTime >= tStart ? (frameTime - tStart) / 20.0f : -1.0f;
    }

    /**
     * How far the shot of star i has travelled from the star toward Earth,
     * 0 at launch. The remaining distance follows a log-interpolated curve.
     */
    static double shotProgress(float frameTime, int i) {
        float tStart = TRAIL_START + i * TRAIL_STEP;
        if (frameTime < tStart) {
            return 0.0;
        }
        // Interpolates log10 of the remaining distance through knots at launch, launch + 2, 236,
        // 256 and 272. The full distance at launch shrinks through 97% of it, then 20 ly, 0.02 ly
        // and 1e-6 ly. Dividing the remaining distance by the full distance and subtracting from 1
        // gives the travelled fraction, 0 at launch. The latest launch (i = 6) is at 232, so
        // launch + 2 never passes 236 and the knots stay in order.
        return 1.0 - Math.pow(10.0,
                SkyMath.interpolate(frameTime, new double[]{tStart, tStart + 2.0, 236.0, 256.0, 272.0},
                new double[]{SkyMath.log10Of(Ratios.DISTANCE_LY[i]),
                SkyMath.log10Of(Ratios.DISTANCE_LY[i] * 0.97), SkyMath.log10Of(20.0), SkyMath.log10Of(0.02),
                SkyMath.log10Of(1e-06)}))
                / Ratios.DISTANCE_LY[i];
    }

    /**
     * Earth's position in light years: the AU-frame point eclipticNormal scaled by SUN_SCALE. The
     * approach flight, the shot paths and the ride along a shot all use it as the Earth end.
     */
    static final Vec3 EARTH_LY = SkyMath.eclipticNormal.scale(SUN_SCALE);

    /** Position of star i's shot, on the line from the star to Earth. */
    static Vec3 shotPosition(float frameTime, int i, double bearing) {
        Vec3 star = starPosition(i, bearing);
        // Moves from the star toward EARTH_LY by the travelled fraction, so a progress of 0 leaves
        // the shot on the star and a progress of 1 would place it on Earth.
        return EARTH_LY.add(star.subtract(EARTH_LY).scale(1.0 - shotProgress(frameTime, i)));
    }

    /**
     * Frame is 0, 1 or 2 as in the class comment, and position is given in that frame's units.
     * Forward, up and right come out mutually perpendicular when built by lookAt.
     */
    public record CameraPose(int frame, Vec3 position, Vec3 forward, Vec3 up, Vec3 right, double fov) {}

    /** Builds a pose at eye looking at target, with upHint fixing the roll. */
    static CameraPose lookAt(int frame, Vec3 eye, Vec3 target, Vec3 upHint, double fov) {
        Vec3 forward = target.subtract(eye).normalize();
        // upHint must not be parallel to the view direction, or this cross product is zero.
        // Crossing right with forward then yields an up that is exactly perpendicular to both.
        Vec3 right = forward.cross(upHint).normalize();
        return new CameraPose(frame, eye, forward, right.cross(forward), right, fov);
    }

    /** Eased progress of frameTime through [start, end]. */
    static double segment(float frameTime, double start, double end) {
        // Requires end > start. For t = 113 over [96, 130], the argument is 17 / 34 = 0.5.
        return SkyMath.smoothstep((frameTime - start) / (end - start));
    }

    static final double[] ASCENT_TIMES = {58.0, 70.0, 78.0, 84.0, 90.0, 96.0};
    static final double[] ASCENT_LOG_ALTITUDES = {SkyMath.log10Of(0.002), SkyMath.log10Of(0.02), SkyMath.log10Of(0.4),
            SkyMath.log10Of(2.0), SkyMath.log10Of(12.0), SkyMath.log10Of(60.0)};
    static final double[] APPROACH_TIMES = {96.0, 100.0, 108.0, 118.0, 126.0, 130.0};
    static final double[] APPROACH_FRACTIONS = {1.0, 0.999, 0.8, 0.45, 0.2, 0.12};

    public static CameraPose cameraPose(float frameTime, double bearing) {
        Vec3 centroid = starCentroid(bearing);
        if (frameTime < 96.0F) {
            // Rise from the site, turning from the local sky toward the stars.
            double altitude = Math.pow(10.0, SkyMath.interpolate(frameTime, ASCENT_TIMES, ASCENT_LOG_ALTITUDES));
            // Frame 0 in Earth radii, with Earth's centre at the origin, so 1 + altitude lies on
            // the up axis. At t = 84 the interpolated altitude is 2, giving an eye at 3 up and 0.5
            // along X. The eye drifts sideways by a quarter of its altitude.
            Vec3 eye = SkyMath.AXIS_UP.scale(1.0 + altitude).add(SkyMath.AXIS_X.scale(altitude * 0.25));
            // The target is the eye plus a direction that blends over 70..96 from a mostly-upward
            // sky direction to the direction of the star centroid. The field of view narrows from
            // 62 to 56 degrees over 84..96.
            return lookAt(0, eye,
                    eye.add(SkyMath.AXIS_UP.scale(10.0).subtract(SkyMath.AXIS_NEG_Z.scale(1.5)).normalize()
                            .lerp(centroid.normalize(), segment(frameTime, 70.0, 96.0))),
                    SkyMath.AXIS_NEG_Z, SkyMath.lerp(62.0, 56.0, segment(frameTime, 84.0, 96.0)));
        }
        if (frameTime < 130.0F) {
            // Fly from Earth toward the centroid of the stars.
            double approach = SkyMath.interpolate(frameTime, APPROACH_TIMES, APPROACH_FRACTIONS);
            // An approach fraction of 1 at 96 puts the eye on Earth. Dropping to 0.12 by 130
            // places it 88% of the way along the line to the centroid, still looking at the
            // centroid.
            return lookAt(2, EARTH_LY.add(centroid.subtract(EARTH_LY).scale(1.0 - approach)), centroid,
                    SkyMath.AXIS_NEG_Z, SkyMath.lerp(56.0, 70.0, segment(frameTime, 96.0, 130.0)));
        }
        Vec3 away = centroid.scale(-1.0).normalize();
        Vec3 side = away.cross(SkyMath.AXIS_UP).normalize();
        // Star tour (150..192), return to Earth (192..208) and riding a shot
        // (236 on); the remaining spans orbit the centroid.
        if (!(frameTime < 150.0F) && (!(frameTime >= 208.0F) || !(frameTime < 236.0F))) {
            if (frameTime < 192.0F) {
                // Each star gets 6 time units. At t = 161 the index is (11 / 6) → 1 and within is
                // (11 − 6) / 6 ≈ 0.83. The min keeps the index at most 6.
                int star = Math.min((int) ((frameTime - 150.0F) / 6.0F), 6);
                double within = (frameTime - 150.0F - star * 6.0F) / 6.0F;
                Vec3 starPos = starPosition(star, bearing);
                Vec3 starAway = starPos.scale(-1.0).normalize();
                Vec3 starSide = starAway.cross(SkyMath.AXIS_UP).normalize();
                double radius = starTourDistance(star);
                // The eye sits beside the star and behind it as seen from the Sun, at distances in
                // tour-distance units. The side offset closes from 3.2 to 2.6 and the height from
                // 0.9 to 0.6 during each star's slot. The target is a point 0.2 units beyond the
                // star's centre, away from the Sun.
                return lookAt(2,
                        starPos.add(starSide.scale(radius * SkyMath.lerp(3.2, 2.6, within)))
                                .add(starAway.scale(radius * 1.6))
                                .add(SkyMath.AXIS_UP.scale(radius * SkyMath.lerp(0.9, 0.6, within))),
                        starPos.add(starAway.scale(radius * 0.2)), SkyMath.AXIS_UP, 58.0);
            }
            if (frameTime < 208.0F) {
                double back = segment(frameTime, 192.0, 208.0);
                // Back in frame 0, the altitude falls from 0.8 to 0.05 Earth radii and the
                // sideways offset from 0.4 to 0.02, eased over 192..208.
                Vec3 eye = SkyMath.AXIS_UP.scale(1.0 + SkyMath.lerp(0.8, 0.05, back))
                        .add(SkyMath.AXIS_X.scale(SkyMath.lerp(0.4, 0.02, back)));
                return lookAt(0, eye, eye.add(SkyMath.AXIS_UP.scale(10.0).add(SkyMath.AXIS_X.scale(-1.0))),
                        SkyMath.AXIS_NEG_Z, SkyMath.lerp(70.0, 62.0, back));
            }
            Vec3 shot = shotPosition(frameTime, 3, bearing);
            Vec3 toEarth = EARTH_LY.subtract(starPosition(3, bearing)).normalize();
            Vec3 toEarthSide = toEarth.cross(SkyMath.AXIS_UP).normalize();
            // The eye trails the shot by 2% of the shot's remaining distance to Earth, so it
            // closes in as the shot does. The 1e-9 ly floor keeps the offset from reaching zero as
            // that distance shrinks.
            double offset = Math.max(shot.subtract(EARTH_LY).length() * 0.02, 1e-09);
            Vec3 eye = shot.subtract(toEarth.scale(offset)).add(toEarthSide.scale(offset * 0.25))
                    .add(SkyMath.AXIS_UP.scale(offset * 0.12));
            return lookAt(2, eye, eye.add(toEarth), SkyMath.AXIS_UP,
                    SkyMath.lerp(62.0, 74.0, segment(frameTime, 236.0, 272.0)));
        }
        // Covers 130..150 and 208..236. The eye lies about 95 ly out on a direction between the
        // centroid direction and the side vector, with a weight from 0.445 to 0.655 as swing runs
        // −0.35..0.35, and 22 ly up. It looks at a point 12% of the way from the centroid toward
        // the Sun.
        double swing = SkyMath.lerp(-0.35, 0.35, segment(frameTime, 130.0, 236.0));
        return lookAt(2,
                centroid.add(away.scale(-1.0).lerp(side, 0.55 + swing * 0.3).scale(95.0)
                        .add(SkyMath.AXIS_UP.scale(22.0))),
                centroid.lerp(SkyMath.ORIGIN, 0.12), SkyMath.AXIS_UP, 64.0);
    }

    /**
     * Feeds the sky shader's uniforms for this frame time to the consumer.
     * s0z and s0w are passed through as the third and fourth values of S0.
     */
    public static void writeUniforms(float frameTime, float s0w, float s0z, double bearing,
                                     BiConsumer<String, float[]> consumer) {
        CameraPose pose = cameraPose(frameTime, bearing);
        // Half the vertical field of view as a tangent; a 60-degree fov gives tan 30° ≈ 0.577.
        double halfTan = Math.tan(Math.toRadians(pose.fov()) * 0.5);
        consumer.accept("CamFwd", pose.forward().toFloats());
        consumer.accept("CamUp", pose.up().toFloats());
        consumer.accept("CamRight", pose.right().toFloats());
        // The eye in all three frames: Earth radii, AU and light years.
        Vec3 eyeEarth;
        Vec3 eyeAu;
        Vec3 eyeLy;
        switch (pose.frame()) {
            case 0:
                eyeEarth = pose.position();
                // In the AU frame Earth sits at eclipticNormal, so a frame-0 offset is scaled into
                // AU and added to it. Multiplying by SUN_SCALE then gives light years.
                eyeAu = SkyMath.eclipticNormal.add(eyeEarth.scale(SkyMath.ORBIT_SCALE_INV));
                eyeLy = eyeAu.scale(SUN_SCALE);
                break;
            case 1:
                eyeAu = pose.position();
                eyeEarth = eyeAu.subtract(SkyMath.eclipticNormal).scale(23481.065876628472);
                eyeLy = eyeAu.scale(SUN_SCALE);
                break;
            default:
                eyeLy = pose.position();
                // 63241.1 is the reciprocal of SUN_SCALE, turning light years back into AU.
                eyeAu = eyeLy.scale(63241.100000000006);
                eyeEarth = eyeAu.subtract(SkyMath.eclipticNormal).scale(23481.065876628472);
                break;
        }
        // Each uniform is an object minus the eye, expressed in the frame that object lives in:
        // Earth radii for Earth and Moon, AU for Sun and planets, light years for stars and shots.
        consumer.accept("EarthRel", SkyMath.ORIGIN.subtract(eyeEarth).toFloats());
        consumer.accept("MoonRel", SkyMath.moonPosition.subtract(eyeEarth).toFloats());
        consumer.accept("EarthX", SkyMath.earthAxes[0].toFloats());
        consumer.accept("EarthY", SkyMath.earthAxes[1].toFloats());
        consumer.accept("EarthZ", SkyMath.earthAxes[2].toFloats());
        consumer.accept("SunDir", SkyMath.sunDirection.toFloats());
        consumer.accept("SiteN", SkyMath.AXIS_UP.toFloats());
        consumer.accept("SunRelS", SkyMath.ORIGIN.subtract(eyeAu).toFloats());
        float[] planets = new float[SkyMath.planetPositions.length * 4];
        for (int i = 0; i < SkyMath.planetPositions.length; i++) {
            Vec3 rel = SkyMath.planetPositions[i].subtract(eyeAu);
            planets[i * 4] = (float) rel.x();
            planets[i * 4 + 1] = (float) rel.y();
            planets[i * 4 + 2] = (float) rel.z();
            // The fourth component is the third planetData entry, read as a Double, divided by
            // AU_KM.
            planets[i * 4 + 3] = (float) ((Double) SkyMath.planetData[i][2] / SkyMath.AU_KM);
        }
        consumer.accept("Planet", planets);
        consumer.accept("Ecliptic", SkyMath.eclipticAxis.toFloats());
        consumer.accept("SaturnPole", SkyMath.saturnPole.toFloats());
        consumer.accept("GalaxyN", SkyMath.galaxyNorth.toFloats());
        consumer.accept("ToCentre", SkyMath.coreDirection.toFloats());
        // Seven stars, four floats each. Star w carries the radius in light years, tint w the
        // emergence level, and shot w the trail length, which is −1 before launch.
        float[] stars = new float[28];
        float[] tints = new float[28];
        float[] shots = new float[28];
        for (int i = 0; i < 7; i++) {
            Vec3 rel = starPosition(i, bearing).subtract(eyeLy);
            stars[i * 4] = (float) rel.x();
            stars[i * 4 + 1] = (float) rel.y();
            stars[i * 4 + 2] = (float) rel.z();
            stars[i * 4 + 3] = (float) (STAR_RADII[i] * SOLAR_RADIUS_LY);
            tints[i * 4] = STAR_TINTS[i][0];
            tints[i * 4 + 1] = STAR_TINTS[i][1];
            tints[i * 4 + 2] = STAR_TINTS[i][2];
            tints[i * 4 + 3] = starEmergence(frameTime, i);
            Vec3 shotRel = shotPosition(frameTime, i, bearing).subtract(eyeLy);
            shots[i * 4] = (float) shotRel.x();
            shots[i * 4 + 1] = (float) shotRel.y();
            shots[i * 4 + 2] = (float) shotRel.z();
            shots[i * 4 + 3] = trailLength(frameTime, i);
        }
        consumer.accept("Stars", stars);
        consumer.accept("Tints", tints);
        consumer.accept("Shots", shots);
        // The approach (frame 2 before 130) points at the centroid and from 208 on points away
        // from it; other times use the camera's forward vector.
        consumer.accept("Heading",
                (pose.frame() == 2 && frameTime < 130.0F ? starCentroid(bearing).normalize()
                        : frameTime >= 208.0F ? starCentroid(bearing).scale(-1.0).normalize()
                        : pose.forward()).toFloats());
        float glow = Math.max(SkyMath.bandWindow(frameTime, 84.0F, 100.0F, 124.0F, 130.0F),
                SkyMath.bandWindow(frameTime, 234.0F, 238.0F, 270.0F, 273.0F));
        // 1 only for frame 0 poses (the ascent and the return); every other span cameraPose builds
        // is in frame 2.
        float nearEarth = pose.frame() == 2 ? 0.0F : 1.0F;
        float ascent = SkyMath.bandWindow(frameTime, 66.0F, 72.0F, 88.0F, 96.0F);
        float descent = SkyMath.bandWindow(frameTime, 192.0F, 196.0F, 208.0F, 209.0F);
        consumer.accept("S0", new float[]{(float) halfTan, frameTime / 20.0F, s0z, s0w});
        // The third value repeats fadeIn's 58..70 ramp but has no cutoff at 272.
        consumer.accept("S1", new float[]{nearEarth, glow,
                SkyMath.clampF((frameTime - 58.0F) / 12.0F, 0.0F, 1.0F), (float) SkyMath.MOON_RADIUS_RATIO});
        consumer.accept("S2", new float[]{(float) SkyMath.SUN_RADIUS_AU, ascent, descent, pose.frame()});
        consumer.accept("S3", new float[]{3.9531255e-06F, (float) SUN_SCALE, 0.0F, 0.0F});
    }

    public record Label(String name, String caption, Vec3 offset) {}

    /** On-screen labels for this frame time, each with its offset from the eye in light years. */
    public static List<Label> labels(float frameTime, double bearing) {
        CameraPose pose = cameraPose(frameTime, bearing);
        List<Label> list = new ArrayList<>();
        Vec3 eye;
        switch (pose.frame()) {
            case 0:
                // The same Earth-radii to AU to light-year chain as in writeUniforms, so every
                // label offset is in light years.
                eye = SkyMath.eclipticNormal.add(pose.position().scale(SkyMath.ORBIT_SCALE_INV)).scale(SUN_SCALE);
                break;
            case 1:
                eye = pose.position().scale(SUN_SCALE);
                break;
            default:
                eye = pose.position();
                break;
        }
        // Star labels appear from the start of the approach (96) until 135, which is 5 units into
        // the orbit span. The Sol label is limited to 130..135 inside that window.
        boolean starsShown = frameTime >= 96.0F && frameTime < 135.0F;
        if (starsShown) {
            for (int i = 0; i < 7; i++) {
                list.add(new Label(Ratios.NAMES[i],
                        String.format(Locale.ROOT, "%s UMa \u00b7 %.0f LY", Ratios.DESIGNATIONS[i],
                        Ratios.DISTANCE_LY[i]), starPosition(i, bearing).subtract(eye)));
            }
        }
        if (pose.frame() == 2 && starsShown && frameTime >= 130.0F) {
            list.add(new Label("SOL", "TARGET \u00b7 SOL-3", SkyMath.ORIGIN.subtract(eye)));
        }
        return list;
    }

    /** Camera distance in km: from Earth's centre in frames 0 and 1, from the Sun in frame 2. */
    public static double distanceKm(float frameTime, double bearing) {
        CameraPose pose = cameraPose(frameTime, bearing);
        double km;
        switch (pose.frame()) {
            case 0:
                // Frame 0 has Earth's centre at the origin, so the length in Earth radii times the
                // kilometre radius gives the distance. Frame 2 measures from the Sun at its origin
                // instead.
                km = pose.position().length() * SkyMath.EARTH_RADIUS_KM;
                break;
            case 1:
                km = pose.position().subtract(SkyMath.eclipticNormal).length() * SkyMath.AU_KM;
                break;
            default:
                km = pose.position().length() * LIGHT_YEAR_KM;
                break;
        }
        return km;
    }
}
