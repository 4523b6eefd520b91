/*
 * Builds the Seven Stars cutscene as a list of tick-ranged timeline segments. Each segment is a
 * lambda that maps the followed view, the partial tick and the segment progress t to a camera
 * pose. Shots near the viewer lead to a high overhead hold above the mean of the seven node
 * positions. Then come one approach shot and one landing shot per node, timed from
 * SevenStarsSpell.craterStartTick, followed by wide orbits and a return behind the viewer. Far
 * shots go through clampToView and makeKeyframe, which limit render distance, add terrain
 * clearance and clear the sight line.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.client.fx.ConstellationStrike;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.StarCatalog;
import cyou.rimuru.shootingstardemo.star.StarType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class SevenStarsCinematic {
    private SevenStarsCinematic() { }

    private static double lerp(float f, double a, double b) {
        return a + (b - a) * f;
    }

    // Flat direction from the target towards the viewer; falls back to the reversed forward vector when too close.
    private static Vec3 horizontalDirection(CinematicView cv, float d, Vec3 c) {
        Vec3 c2 = cv.positionAt(d).subtract(c);
        Vec3 f = new Vec3(c2.x, 0, c2.z);
        // Comparing the squared length with 1 means the fallback triggers when the horizontal
        // distance is under one block.
        return f.lengthSqr() < 1 ? cv.forwardVector().scale(-1) : f.normalize();
    }

    private static Vec3 perpendicular(Vec3 v) {
        return new Vec3(-v.z, 0, v.x);
    }

    // Pulls the camera back within render distance of the viewer and keeps it above the terrain.
    private static Vec3 clampToView(CinematicView cv, float d, Vec3 cPos) {
        Vec3 c = cv.positionAt(d);
        Vec3 f = new Vec3(cPos.x - c.x, 0, cPos.z - c.z);
        double len = f.length();
        // The limit is the effective render distance in chunks times 16, minus a 26-block margin,
        // and never less than 96. For example, 12 chunks gives 166, while 4 chunks gives 38, so 96
        // is used.
        double rd = Math.max(96, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 - 26);
        // Only the horizontal offset is shortened, along the same bearing, and the height is kept.
        // The terrain clamp then enforces 2.5 blocks of clearance.
        if (len > rd) cPos = new Vec3(c.x + f.x / len * rd, cPos.y, c.z + f.z / len * rd);
        return CinematicUtils.clampAboveTerrain(cPos, 2.5);
    }

    private static CameraPose makeKeyframe(Vec3 s, Vec3 t, float f, float l) {
        // Raises the eye by up to 160 blocks, in 6-block steps, so terrain does not hide the
        // target.
        s = CinematicUtils.clearLineOfSight(s, t, 160);
        return new CameraPose(s, t, f, l);
    }

    private static Vec3 starAverage(ConstellationStrike strike) {
        Vec3 v = Vec3.ZERO;
        // Reads node indices 0 to 6. The mean is recomputed on every call, so the framing follows
        // the nodes if they move.
        for (int i = 0; i < 7; i++) {
            v = v.add(strike.getNodePosition(i));
        }
        return v.scale(1 / 7.0);
    }

    public static Cutscene buildCinematic(CinematicView cv, ConstellationStrike strike) {
        double s = strike.getScale();
        StarType cfg = StarType.SEVEN_STARS;
        List<TimelineSegment> segs = new ArrayList<>();
        // ts is the tick the overhead climb is built around, and cs is where the first per-node
        // approach starts.
        int ts = 58;
        int cs = 272;
        segs.add(TimelineSegment.of(0, 8, (cln, d, t) -> {
            Vec3 p = cln.positionAt(d);
            Vec3 targetPos = cln.offsetFrom(p, .36, 1.38, .62);
            return new CameraPose(cln.offsetFrom(p, lerp(t, 1.35, 1.2), lerp(t, 1.7, 1.6), lerp(t, 2.1, 1.85)),
                    targetPos, 40, 0);
        }));
        segs.add(TimelineSegment.of(8, 24, (cln, d, t) -> {
            Vec3 eye = cln.offsetFrom(cln.positionAt(d), 4, lerp(t, 28, 44), -lerp(t, 20, 28));
            return new CameraPose(eye, cln.currentPosition().add(0, -12, 0),
                    (float) lerp(t, 74, 80), 0);
        }));
        segs.add(TimelineSegment.ofBlended(24, ts - 6, 4, (cln, d, t) -> {
            Vec3 sv = cln.offsetFrom(cln.positionAt(d), 1.2, 1.9, -1.6);
            Vec3 tg = starAverage(strike).add(0, StarCatalog.fallHeight(s) * lerp(t, .6, 1), 0);
            return new CameraPose(sv, tg, (float) lerp(t, 84, 76), (float) lerp(t, -4, 6));
        }));
        segs.add(TimelineSegment.ofBlended(ts - 6, ts + 12, 3, (cln, d, t) -> {
            Vec3 c = starAverage(strike);
            // Height grows quadratically: 20 blocks at t=0, 125 at t=0.5 and 440 at t=1. That ends
            // near the 460-block hold of the next segment.
            Vec3 tg = c.add(0, 20 + 420.0 * t * t, 0);
            tg = clampToView(cln, d, tg);
            // Looks 100 blocks up and 12 along Z, so the view points nearly straight at the sky.
            return new CameraPose(tg, tg.add(0, 100, 12), 76, 0);
        }));
        segs.add(TimelineSegment.of(ts + 12, cs, (cln, d, t) -> {
            Vec3 c = starAverage(strike);
            Vec3 tg = c.add(0, 460, 0);
            tg = clampToView(cln, d, tg);
            return new CameraPose(tg, tg.add(0, 40, 10), 70, 0);
        }));

        for (int i = 0; i < 7; i++) {
            int ct = SevenStarsSpell.craterStartTick(i);
            // Node 0's approach starts at cs. Each later approach starts 6 ticks after the
            // previous crater tick, which is exactly where that node's landing shot ends, so the
            // shots chain without gaps.
            int lineStart = i == 0 ? cs : SevenStarsSpell.craterStartTick(i - 1) + 6;
            // The loop index is copied into an effectively final local so the lambdas can capture
            // it.
            int idx = i;
            segs.add(TimelineSegment.of(lineStart, ct, (cln, d, t) -> {
                Vec3 tg = strike.getNodePosition(idx);
                Vec3 f = horizontalDirection(cln, d, tg);
                Vec3 side = perpendicular(f);
                Vec3 eye = tg.add(f.scale(StarCatalog.craterRadius(idx, s) + 48)).add(side.scale(40)).add(0, 3, 0);
                eye = clampToView(cln, d, eye);
                // The target's height falls from fallHeight at t=0 to zero at t=1 with exponent
                // 0.75; at t=0.5 it is about 0.59 of fallHeight. It never drops below 14 times the
                // scale.
                double rise = StarCatalog.fallHeight(s) * Math.pow(Math.max(1.0 - t, 0.0), .75);
                return makeKeyframe(eye, tg.add(0, Math.max(rise * .85, 14 * s), 0),
                        (float) lerp(t, 72, 66), (float) lerp(t, 2, -2));
            }));
            // The last node gets a 10-tick landing instead of 6, and burstStart below begins
            // exactly where that landing ends.
            int landEnd = i < 6 ? ct + 6 : ct + 10;
            segs.add(TimelineSegment.of(ct, landEnd, (cln, d, t) -> {
                Vec3 tg = strike.getNodePosition(idx);
                Vec3 f = horizontalDirection(cln, d, tg);
                Vec3 side = perpendicular(f);
                double r = StarCatalog.craterRadius(idx, s);
                Vec3 eye = tg.add(f.scale(r * 1.25 + 30)).add(side.scale(-60)).add(0, 30 + r * .35, 0);
                eye = clampToView(cln, d, eye);
                return makeKeyframe(eye, tg.add(0, 6 * s, 0), (float) lerp(t, 76, 80), (float) lerp(t, -3, 0));
            }));
        }

        int burstStart = SevenStarsSpell.craterStartTick(6) + 10;
        segs.add(TimelineSegment.ofBlended(burstStart, 440, 4, (cln, d, t) -> {
            Vec3 c = starAverage(strike);
            Vec3 h = horizontalDirection(cln, d, c);
            Vec3 s2 = c.add(h.scale(lerp(t, 260, 220))).add(0, lerp(t, 150, 180), 0);
            // Swings the eye from -14 to +14 degrees around the constellation centre while it
            // closes in from 260 to 220 blocks horizontally.
            s2 = CinematicView.rotateAroundPivot(s2, c, lerp(t, -14, 14));
            s2 = clampToView(cln, d, s2);
            return makeKeyframe(s2, c.add(0, -10 * s, 0), 78, 0);
        }));
        segs.add(TimelineSegment.of(440, 476, (cln, d, t) -> {
            Vec3 c = starAverage(strike);
            Vec3 f = horizontalDirection(cln, d, c);
            Vec3 side = perpendicular(f);
            Vec3 eye = c.add(f.scale(lerp(t, 300, 260))).add(side.scale(80)).add(0, lerp(t, 110, 140), 0);
            eye = clampToView(cln, d, eye);
            return makeKeyframe(eye, c.add(0, lerp(t, 150, 260) * s, 0), 88, (float) lerp(t, -3, 3));
        }));
        segs.add(TimelineSegment.ofBlended(476, 526, 8, (cln, d, t) -> {
            Vec3 tg = strike.getNodePosition(4);
            Vec3 f = horizontalDirection(cln, d, tg);
            Vec3 side = perpendicular(f);
            Vec3 eye = tg.add(f.scale(StarCatalog.craterRadius(4, s) * lerp(t, .8, .6)))
                    .add(side.scale(lerp(t, 30, 50))).add(0, lerp(t, 24, 48), 0);
            eye = clampToView(cln, d, eye);
            return makeKeyframe(eye, tg.add(0, lerp(t * t, 10, 220) * s, 0),
                    (float) lerp(t, 70, 80), 0);
        }));
        segs.add(TimelineSegment.ofBlended(526, 556, 10, (cln, d, t) -> {
            Vec3 sv = cln.positionAt(d);
            // Negating the direction makes f point from the viewer toward the constellation. The
            // eye then sits behind the viewer and looks past them at the stars.
            Vec3 f = horizontalDirection(cln, d, starAverage(strike)).scale(-1);
            Vec3 eye = sv.add(f.scale(-lerp(t, 3.2, 5))).add(perpendicular(f).scale(lerp(t, 1.4, 2.2))).add(0, lerp(t, 1.9, 2.8), 0);
            return new CameraPose(eye, starAverage(strike).add(0, 60 * s, 0),
                    (float) lerp(t, 64, 72), 0);
        }));
        // Title, subtitle and colour come from StarType.SEVEN_STARS. The chained calls mark the
        // cutscene instant and skippable, with priority 2.
        return new Cutscene(cv, cfg.title, cfg.subtitle, cfg.titleColor, 0, segs).instant().skippable().withPriority(2);
    }
}
