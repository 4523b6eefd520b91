/*
 * Builds the camera path of one skippable cutscene around a tesseract as an ordered list of
 * timeline segments. Each segment maps a view, a partial tick and a segment-local fraction to a
 * camera pose. Most segments take the eye from the tesseract centre or top, plus a horizontal
 * direction from that point toward the viewer. They then pass the eye through the tesseract
 * overlay, which is also attached to the finished cutscene as its modifier. Each segment ends on
 * the next one's start, so the ticks run unbroken from 0 to 678.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.client.fx.Tesseract;
import cyou.rimuru.shootingstardemo.star.StarType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class CinematicSequences {

    private CinematicSequences() {}

    /**
     * Returns a new Cutscene on each call. sc is read once here, while centre, top, cells and
     * overlay are read each time a pose is evaluated.
     */
    public static Cutscene buildCinematic(CinematicView view, Tesseract tesseract) {
        final StarType starType = StarType.TESSERACT;
        List<TimelineSegment> s = new ArrayList<>();

        // Tick boundaries are 0, 8, 34, 52, 358 and 438. The k values continue the same timeline
        // up to 678, with a 92-tick segment from 556 to 648 filling the gap before k7.
        int t0 = 0;
        int t1 = 8;
        int t2 = 40 - 6;
        int t3 = 40 + 12;
        int t4 = 40 + 318;
        int t5 = 438;

        int k1 = 462; int k2 = 474; int k3 = 494; int k4 = 514; int k5 = 534; int k6 = 556; int k7 = 678;

        // Distance multiplier taken from the radius and floored at 0.5, so a radius of 0 or 0.2
        // still scales offsets by 0.5.
        double sc = Math.max(tesseract.getRadius(), 0.5);

        // Opens close to the viewer, easing the offsets passed to offsetFrom over 8 ticks at a
        // fixed 40 degree FOV.
        s.add(TimelineSegment.segment(t0, t1, (c, pt, t) -> {
            Vec3 p = c.positionAt(pt);
            Vec3 lookA = c.offsetFrom(p, 0.36, 1.38, 0.62);
            return new CameraPose(c.offsetFrom(p, lerp(t, 1.35, 1.2), lerp(t, 1.7, 1.6), lerp(t, 2.1, 1.85)), lookA, 40.0f, 0.0f);
        }));

        // Eye offset grows upward and backward while the look target climbs from the centre to 30
        // above it.
        s.add(TimelineSegment.segment(t1, t2, (c, pt, t) -> {
            Vec3 eye = c.offsetFrom(c.positionAt(pt), 2.0, lerp(t, 14.0, 26.0), -lerp(t, 10.0, 18.0));
            return new CameraPose(eye, tesseract.getCenter().add(0, lerp(t, 0, 30), 0), (float) lerp(t, 78.0, 84.0), 0.0f);
        }));

        // Climbs from 60 blocks out and 40 up to directly 460 above the core. The t squared term
        // keeps the rise slow at first, and at t=1 the eye meets the height held by the next
        // segment.
        s.add(TimelineSegment.segment(t2, t3, 3, (c, pt, t) -> {
            Vec3 core = tesseract.getCenter();
            Vec3 fwd = followDirection(c, pt, core);
            Vec3 eye = core;
            eye = eye.add(fwd.scale(60.0 * (1.0 - t))).add(0, 40.0 + 420.0 * t * t, 0);
            eye = tesseract.getOverlay().apply(c, pt, eye);
            return new CameraPose(eye, core.add(fwd.scale(-20.0)), (float) lerp(t, 76.0, 84.0), 0.0f);
        }));

        s.add(TimelineSegment.segment(t3, t4, (c, pt, t) -> {
            // Holds 460 above the centre. The target sits 40 up and 10 along z, so the look
            // direction is not exactly vertical.
            Vec3 eye = tesseract.getOverlay().apply(c, pt, tesseract.getCenter().add(0, 460.0, 0));
            return new CameraPose(eye, eye.add(0, 40.0, 10.0), 70.0f, 0.0f);
        }));

        s.add(TimelineSegment.segment(t4, t5, 2, (c, pt, t) -> {
            Vec3 core = tesseract.getCenter();
            Vec3 fwd = followDirection(c, pt, core);
            float p = CutsceneManager.progressFor(c, pt);
            // When no progress is reported (NaN), the absolute tick is rebuilt from the local
            // fraction, e.g. t=0.5 gives 358+0.5*80=398.
            if (Float.isNaN(p)) p = t4 + t * (t5 - t4);
            float phaseEnd = 398.0f;
            // Pitch in degrees. Before tick 398 it eases from 4 to 56 over 30 ticks (tick 373
            // gives smoothstep 0.5, tilt 30); after that it eases from 56 down to 20 over 34
            // ticks.
            double tilt = p < phaseEnd
                    ? lerp(smoothstep((p - t4) / 30.0f), 4.0, 56.0)
                    : lerp(smoothstep((p - phaseEnd) / 34.0f), 56.0, 20.0);
            // Zero before tick 398, since smoothstep clamps negative input, then rises to 1 over
            // 30 ticks. This moves the eye from 175 to 245 scaled blocks out, 20 to 50 sideways
            // and 6 to 36 up.
            double descent = lerp(smoothstep((p - phaseEnd) / 30.0f), 0.0, 1.0);
            Vec3 eye = core.add(fwd.scale((175.0 + 70.0 * descent) * sc))
                    .add(perpendicular(fwd).scale((20.0 + 30.0 * descent) * sc))
                    .add(0, 6.0 + 30.0 * descent, 0);
            eye = tesseract.getOverlay().apply(c, pt, eye);
            Vec3 forward = fwd.scale(-1.0);
            double rad = Math.toRadians(tilt);
            // Aims 100 blocks along the core-facing direction, raised by the tilt angle.
            Vec3 lookA = eye.add(forward.scale(Math.cos(rad) * 100.0)).add(0, Math.sin(rad) * 100.0, 0);
            return new CameraPose(eye, lookA, (float) lerp(t, 84.0, 88.0), 0.0f);
        }));

        s.add(TimelineSegment.segment(t5, k1, (c, pt, t) -> {
            Vec3 core = tesseract.getCenter();
            Vec3 fwd = followDirection(c, pt, core);
            Vec3 eye = core.add(fwd.scale(lerp(t, 200.0, 180.0) * sc))
                    .add(perpendicular(fwd).scale(-50.0 * sc))
                    .add(0, lerp(t, 120.0, 105.0), 0);
            eye = tesseract.getOverlay().apply(c, pt, eye);
            return new CameraPose(eye, core.add(0, 10, 0), 80.0f, 0.0f);
        }));

        s.add(TimelineSegment.segment(k1, k2, (c, pt, t) -> {
            Vec3 core = tesseract.getCenter();
            Vec3 fwd = followDirection(c, pt, core);
            Vec3 card = fwd;
            Vec3 side = perpendicular(card);
            // Uses the raw radius rather than sc, so this offset is not floored at 0.5.
            Vec3 atSeg = core.add(card.scale(128.0 * tesseract.getRadius() + 16.0));
            Vec3 eye = atSeg.add(side.scale(lerp(t, 150.0, 140.0))).add(0, 6.0, 0);
            eye = tesseract.getOverlay().apply(c, pt, eye);
            Vec3 lookA = atSeg.add(side.scale(-60.0 * sc)).add(0, lerp(t, 10.0, 30.0), 0);
            return new CameraPose(eye, lookA, 78.0f, (float) lerp(t, 3.0, -2.0));
        }));

        s.add(TimelineSegment.segment(k2, k3, (c, pt, t) -> {
            Vec3 core = tesseract.getCenter();
            Vec3 fwd = followDirection(c, pt, core);
            Vec3 eye = core.add(fwd.scale(lerp(t, 150.0, 140.0) * sc))
                    .add(perpendicular(fwd).scale(24.0 * sc))
                    .add(0, 14.0, 0);
            eye = tesseract.getOverlay().apply(c, pt, eye);
            Vec3 lookA = core.add(0, lerp(t, 90.0, 140.0), 0);
            return new CameraPose(eye, lookA, 82.0f, (float) lerp(t, -2.0, 2.0));
        }));

        s.add(TimelineSegment.segment(k3, k4, 2, (c, pt, t) -> {
            Vec3 core = tesseract.getCenter();
            Vec3 fwd = followDirection(c, pt, core);
            Vec3 eye = core.add(fwd.scale(210.0 * sc)).add(0, lerp(t, 70.0, 110.0), 0);
            Vec3 lookA = core.add(0, 90, 0);
            // Swings the eye about the core by an angle running from -24 to 12. The overlay is
            // applied after the rotation.
            eye = CinematicView.rotateAroundPivot(eye, core, lerp(t, -24.0, 12.0));
            eye = tesseract.getOverlay().apply(c, pt, eye);
            return new CameraPose(eye, lookA, 80.0f, 0.0f);
        }));

        s.add(TimelineSegment.segment(k4, k5, (c, pt, t) -> {
            Vec3 core = tesseract.getCenter();
            Vec3 fwd = followDirection(c, pt, core);
            Vec3 up = fwd;
            Vec3 side = perpendicular(up);
            Vec3 peek = core.add(up.scale(40.0 * sc)).add(side.scale(-18.0 * sc));
            // Eye height is getCellIndexAt at the peek column plus 2.5, while x and z stay those
            // of the peek point.
            Vec3 ground = new Vec3(peek.x, tesseract.getCellIndexAt(peek.x, peek.z) + 2.5, peek.z);
            Vec3 eye = tesseract.getOverlay().apply(c, pt, ground);
            Vec3 lookA = eye.add(up.scale(-lerp(t, 30.0, 20.0))).add(0, 200.0, 0);
            return new CameraPose(eye, lookA, 90.0f, (float) lerp(t, 0.0, 14.0));
        }));

        s.add(TimelineSegment.segment(k5, k6, (c, pt, t) -> {
            Vec3 core = tesseract.getCenter();
            Vec3 fwd = followDirection(c, pt, core);
            Vec3 card = fwd;
            Vec3 side = perpendicular(card);
            Vec3 eye = core.add(card.scale(lerp(t, 230.0, 215.0) * sc))
                    .add(side.scale(60.0 * sc))
                    .add(0, lerp(t, 150.0, 175.0), 0);
            eye = tesseract.getOverlay().apply(c, pt, eye);
            return new CameraPose(eye, core.add(0, 80.0, 0), 86.0f, 0.0f);
        }));

        // Segment length in ticks. It also scales the eased time below, so changing it moves both
        // the end tick and the share of time after the 30-tick orbit phase.
        int seg9Len = 92;
        s.add(TimelineSegment.segment(k6, k6 + seg9Len, (c, pt, t) -> {
            Vec3 apex = tesseract.getTopCenter();
            Vec3 core = tesseract.getCenter();
            Vec3 fwd = followDirection(c, pt, apex);
            Vec3 out = perpendicular(fwd);
            // Eased time in ticks within the segment. easeCurve maps 0.5 to 0.5, so the midpoint
            // stays at tick 46.
            float localT = easeCurve(t) * seg9Len;
            float orbitL = smoothstep(localT / 30.0f);
            // Zoom stays 0 for the first 30 eased ticks, then eases from 0 to 1 over the remaining
            // 62; localT 61 gives input 0.5.
            float zoomL = Cutscene.easeInOutCubic(Math.max(0f, Math.min(1f, (localT - 30.0f) / (seg9Len - 30.0f))));
            Vec3 start = apex.add(fwd.scale(lerp(orbitL, 70.0, 84.0) * sc))
                    .add(out.scale(26.0 * sc))
                    .add(0, lerp(orbitL, -14.0, -6.0), 0);
            Vec3 end = core.add(fwd.scale(200.0 * sc))
                    .add(out.scale(70.0 * sc))
                    .add(0, 0.30 * (apex.y - core.y), 0);
            // The control point sits 35% of the way horizontally but 80% of the way vertically, so
            // the curve climbs early and drifts outward later.
            Vec3 control = new Vec3(
                    lerp(0.35f, start.x, end.x),
                    lerp(0.80f, start.y, end.y),
                    lerp(0.35f, start.z, end.z));
            Vec3 eye = quadraticBezier(start, control, end, zoomL);
            eye = tesseract.getOverlay().apply(c, pt, eye);
            // FOV and roll first follow the orbit, then blend to 84 and 0 as the zoom completes.
            double fov = lerp(zoomL, lerp(orbitL, 64.0, 74.0), 84.0);
            double roll = lerp(zoomL, lerp(orbitL, -6.0, 3.0), 0.0);
            Vec3 lookA = apex.add(0, -0.18 * (apex.y - core.y) * zoomL, 0);
            return new CameraPose(eye, lookA, (float) fov, (float) roll);
        }));

        // Eye sits on the player's far side from the core, moving from 3.2 to 5 blocks back, 1.4
        // to 2.2 sideways and 1.9 to 2.8 up, looking at the tesseract top.
        s.add(TimelineSegment.segment(k6 + seg9Len, k7, 10, (c, pt, t) -> {
            Vec3 player = c.positionAt(pt);
            Vec3 back = followDirection(c, pt, tesseract.getCenter()).scale(-1.0);
            Vec3 side = perpendicular(back);
            Vec3 eye = player.add(back.scale(-lerp(t, 3.2, 5.0)))
                    .add(side.scale(lerp(t, 1.4, 2.2)))
                    .add(0, lerp(t, 1.9, 2.8), 0);
            int cell = tesseract.cellIndexOf(player.x, player.z);
            // Keep the camera inside the current cell while the player is below the core
            if (cell >= 0 && c.positionAt(pt).y < tesseract.getCenter().y - 2.0) {
                Vec3 center = tesseract.getCellCenter(cell);
                // Half the cell width minus one block of margin; a cell size of 16 keeps the eye
                // within 7 blocks of the cell centre on x and z.
                double half = tesseract.getCellSize() * 0.5 - 1.0;
                eye = new Vec3(
                        Math.max(center.x - half, Math.min(center.x + half, eye.x)),
                        eye.y,
                        Math.max(center.z - half, Math.min(center.z + half, eye.z)));
            }
            eye = tesseract.getOverlay().apply(c, pt, eye);
            return new CameraPose(eye, tesseract.getTopCenter(), (float) lerp(t, 64.0, 72.0), 0.0f);
        }));

        // Tints with the star type's colour channels and attaches the same overlay the segments
        // use as the cutscene modifier.
        return new Cutscene(view, starType.red, starType.green, starType.blue, 0, s)
                .instant().skippable().withPriority(2)
                .withModifier(tesseract.getOverlay());
    }

    /**
     * Unclamped linear blend: t=0 gives a, t=1 gives b, and values outside 0..1 extrapolate.
     */
    private static double lerp(float t, double a, double b) {
        return a + (b - a) * t;
    }

    /**
     * Horizontal unit vector from the given point toward the viewer. Within one block horizontally
     * (squared length under 1) it returns the reversed view forward vector instead of normalising
     * a near-zero vector.
     */
    private static Vec3 followDirection(CinematicView c, float pt, Vec3 core) {
        Vec3 horiz = new Vec3(
                c.positionAt(pt).x - core.x,
                0.0,
                c.positionAt(pt).z - core.z);
        return horiz.lengthSqr() < 1.0 ? c.forwardVector().scale(-1.0) : horiz.normalize();
    }

    /**
     * Rotates a horizontal vector 90 degrees about the vertical axis, keeping its length and
     * dropping y: (1,0,0) becomes (0,0,1).
     */
    private static Vec3 perpendicular(Vec3 direction) {
        return new Vec3(-direction.z, 0.0, direction.x);
    }

    /**
     * Piecewise cube-root curve through (0,0), (0.5,0.5) and (1,1), steep at both ends and flat
     * around the middle; 0.25 maps to about 0.40.
     */
    private static float easeCurve(float t) {
        return t < 0.5f
                ? (float) Math.cbrt(t / 4.0f)
                : 1.0f - (float) Math.cbrt(2.0f * (1.0f - t)) / 2.0f;
    }

    /**
     * Quadratic Bezier: returns a at t=0 and c at t=1, and is pulled toward b in between.
     */
    private static Vec3 quadraticBezier(Vec3 a, Vec3 b, Vec3 c, double t) {
        double i = 1.0 - t;
        return a.scale(i * i).add(b.scale(2.0 * i * t)).add(c.scale(t * t));
    }

    /**
     * Clamps to 0..1 and applies 3x^2 - 2x^3, so input outside the range is held at 0 or 1; 0.25
     * gives 0.15625.
     */
    private static float smoothstep(float t) {
        float x = Math.max(0f, Math.min(1f, t));
        return x * x * (3.0f - 2.0f * x);
    }
}
