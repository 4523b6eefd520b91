/*
 * Builds the Shooting Star cutscene as tick-ranged timeline segments whose lambdas map the
 * followed view, the partial tick and progress t to a camera pose. The shots run from an
 * over-the-shoulder start, through a climb to a 480-block overhead hold, into a descent, strike,
 * orbit and pull-back around the current position, and end close to the viewer. The strike and
 * aftermath shots add the effect's strikeRadius and multiply their offsets by a scale derived from
 * it, so larger strikes are framed from farther away.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.client.fx.ShootingStarEffect;
import cyou.rimuru.shootingstardemo.star.StarType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ShootingStarCinematic {
    private ShootingStarCinematic() { }

    private static double lerp(float t, double a, double b) {
        return a + (b - a) * t;
    }

    // Flat direction from the current position towards the viewer; falls back to the reversed forward vector when too close.
    private static Vec3 horizontalDirection(CinematicView cv, float d) {
        Vec3 c = cv.positionAt(d).subtract(cv.currentPosition());
        Vec3 f = new Vec3(c.x, 0, c.z);
        return f.lengthSqr() < 1 ? cv.forwardVector().scale(-1) : f.normalize();
    }

    private static Vec3 perpendicular(Vec3 v) {
        return new Vec3(-v.z, 0, v.x);
    }

    public static Cutscene buildCinematic(CinematicView cv, ShootingStarEffect effect) {
        StarType cfg = StarType.THE_SHOOTING_STAR;
        double r = effect.strikeRadius;
        // The scale maps strikeRadius into the range 0.3 to 1. A radius of 100 gives 0.5, a radius
        // of 60 or less gives 0.3, and 200 or more gives 1.
        double scale = Mth.clamp(r / 200, .3, 1);
        List<TimelineSegment> segs = new ArrayList<>();
        // ts marks the end of the climb and the start of the overhead hold, and cs marks the start
        // of the strike shot.
        int ts = 72;
        int cs = 352;
        segs.add(TimelineSegment.of(0, 8, (cln, d, t) -> {
            Vec3 p = cln.positionAt(d);
            Vec3 targetPos = cln.offsetFrom(p, .36, 1.38, .62);
            return new CameraPose(cln.offsetFrom(p, lerp(t, 1.35, 1.2), lerp(t, 1.7, 1.6), lerp(t, 2.1, 1.85)),
                    targetPos, 40, 0);
        }));
        // Runs from tick 8 to tick 30. The field of view narrows from 58 to 30 while the target
        // drops from 30 to 4 blocks above the current position.
        segs.add(TimelineSegment.of(8, ts - 42, (cln, d, t) -> {
            Vec3 sv = cln.positionAt(d);
            Vec3 tg = cln.currentPosition().add(0, lerp(t, 30, 4), 0);
            return new CameraPose(cln.offsetFrom(sv, 1.1, 2.1, -3.2), tg, (float) lerp(t, 58, 30), 0);
        }));
        segs.add(TimelineSegment.of(ts - 42, ts - 26, (cln, d, t) -> {
            Vec3 c = cln.currentPosition();
            Vec3 f = horizontalDirection(cln, d);
            Vec3 eye = c.add(f.scale(lerp(t, 7.5, 6))).add(perpendicular(f).scale(2.8)).add(0, lerp(t, 1, 1.4), 0);
            // Squaring t keeps the target low early on, then raises it quickly to 24 blocks.
            Vec3 tg = c.add(0, lerp(t * t, .3, 24), 0);
            return new CameraPose(eye, tg, (float) lerp(t, 64, 70), (float) lerp(t, 0, 4));
        }));
        segs.add(TimelineSegment.ofBlended(ts - 26, ts, 3, (cln, d, t) -> {
            Vec3 v = cln.currentPosition();
            Vec3 f = horizontalDirection(cln, d);
            // The lift grows quadratically from 6 to 476 blocks, and the horizontal back-off is 4
            // plus 4% of the lift. At t=1 the eye is about 23 blocks out, close to the 480-block
            // hold that follows.
            double lift = 6 + 470.0 * t * t;
            Vec3 eye = v.add(f.scale(4 + lift * .04)).add(0, lift, 0);
            return new CameraPose(eye, v, (float) lerp(t, 70, 64), 0);
        }));
        segs.add(TimelineSegment.of(ts, cs - 10, (cln, d, t) -> {
            Vec3 c = cln.currentPosition();
            Vec3 eye = c.add(0, 480, 0);
            Vec3 h = horizontalDirection(cln, d);
            Vec3 tg = eye.add(h.scale(10)).add(0, 40, 0);
            return new CameraPose(eye, tg, 70, 0);
        }));
        segs.add(TimelineSegment.of(cs - 10, cs, (cln, d, t) -> {
            Vec3 v = cln.currentPosition();
            Vec3 f = horizontalDirection(cln, d);
            Vec3 eye = v.add(f.scale(lerp(t, 150, 135))).add(perpendicular(f).scale(22)).add(0, 2.5, 0);
            // The square root makes the target drop fast early: at t=0.25 it is already at 180
            // within its 330-to-30 range.
            return new CameraPose(eye, v.add(0, lerp((float) Math.sqrt(t), 330, 30), 0),
                    (float) lerp(t, 62, 56), (float) lerp(t, 2, -2));
        }));
        int strikeEnd = cs + 22;
        segs.add(TimelineSegment.of(cs, strikeEnd, (cln, d, t) -> {
            Vec3 gc = cln.currentPosition();
            Vec3 gh = horizontalDirection(cln, d);
            // With radius 200 (scale 1) the eye starts 350 blocks out and 150 up. With radius 50
            // (scale 0.3) it starts 95 out and 45 up.
            double gDist = r + lerp(t, 150, 140) * scale;
            Vec3 geye = gc.add(gh.scale(gDist)).add(perpendicular(gh).scale(40 * scale)).add(0, lerp(t, 150, 138) * scale, 0);
            Vec3 gtg = gc.add(0, lerp(t, 70, 90) * scale, 0);
            return new CameraPose(geye, gtg, 84, (float) lerp(t, -3, 0));
        }));
        int orbitEnd = strikeEnd + 48;
        segs.add(TimelineSegment.ofBlended(strikeEnd, orbitEnd, 6, (cln, d, t) -> {
            Vec3 center = cln.currentPosition();
            Vec3 tg = center.add(horizontalDirection(cln, d).scale(r + 175 * scale)).add(0, lerp(t, 95, 175) * scale, 0);
            // Sweeps 34 degrees around the centre as the eye rises, and the rotation keeps the
            // eye's height.
            tg = CinematicView.rotateAroundPivot(tg, center, lerp(t, -18, 16));
            Vec3 tg2 = center.add(0, lerp(t, 130, 230) * scale, 0);
            return new CameraPose(tg, tg2, (float) lerp(t, 76, 80), 0);
        }));
        segs.add(TimelineSegment.of(orbitEnd, cs + 110, (cln, d, t) -> {
            Vec3 center = cln.currentPosition();
            Vec3 f = horizontalDirection(cln, d);
            // The eye stays just outside the radius, 4 blocks up, while eye and target slide
            // toward opposite sides. This gives a lateral tracking shot along the rim.
            Vec3 eye = center.add(f.scale(r + 16 * scale)).add(perpendicular(f).scale(lerp(t, -24, 24) * scale)).add(0, 4, 0);
            Vec3 tg = center.add(f.scale(r - 30 * scale)).add(perpendicular(f).scale(lerp(t, 30, -30) * scale)).add(0, lerp(t, 30, 90) * scale, 0);
            return new CameraPose(eye, tg, 74, (float) lerp(t, 6, -6));
        }));
        segs.add(TimelineSegment.of(cs + 110, cs + 142, (cln, d, t) -> {
            Vec3 center = cln.currentPosition();
            Vec3 f = horizontalDirection(cln, d);
            Vec3 tOut = center.add(f.scale(r + lerp(t, 90, 70) * scale)).add(perpendicular(f).scale(30 * scale)).add(0, lerp(t, 300, 270) * scale, 0);
            return new CameraPose(tOut, center.add(0, lerp(t, 40, 0) * scale, 0), 72, (float) lerp(t, 0, 6));
        }));
        segs.add(TimelineSegment.ofBlended(cs + 142, cs + 178, 8, (cln, d, t) -> {
            Vec3 center = cln.currentPosition();
            Vec3 f = horizontalDirection(cln, d);
            Vec3 tOut = center.add(f.scale(r + lerp(t, 60, 30) * scale)).add(perpendicular(f).scale(lerp(t, 20, -10) * scale)).add(0, lerp(t, 150, 60) * scale, 0);
            // The target ends 110 times the scale below the centre, so the camera tilts down as it
            // descends.
            return new CameraPose(tOut, center.add(f.scale(lerp(t, 40, 0) * scale)).add(0, lerp(t, -40, -110) * scale, 0),
                    (float) lerp(t, 78, 72), 0);
        }));
        segs.add(TimelineSegment.ofBlended(cs + 178, cs + 212, 10, (cln, d, t) -> {
            Vec3 sv = cln.positionAt(d);
            Vec3 f = horizontalDirection(cln, d);
            Vec3 eye = sv.add(f.scale(lerp(t, 3.2, 5))).add(perpendicular(f).scale(lerp(t, 1.4, 2.2))).add(0, lerp(t, 1.9, 2.8), 0);
            return new CameraPose(eye, cln.currentPosition().add(0, -70, 0),
                    (float) lerp(t, 64, 72), 0);
        }));
        // Title, subtitle and colour come from StarType.THE_SHOOTING_STAR, with the same instant,
        // skippable and priority-2 settings as the Seven Stars cutscene.
        return new Cutscene(cv, cfg.title, cfg.subtitle, cfg.titleColor, 0, segs).instant().skippable().withPriority(2);
    }
}
