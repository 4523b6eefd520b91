/*
 * Builds the fixed Gungnir spell cutscene as a list of timeline segments. Each poser places the
 * camera relative to the subject's position, its horizontal movement direction and the
 * perpendicular of that direction. Distances for the later shots are scaled by the strike's
 * intensity and range. The timeline runs a chant and climb to tick 66, a high hold until the
 * launch at 300, an approach to the impact at 322, impact shots to 341 and an aftermath ending at
 * 475. The result plays instantly, is skippable and has priority 2.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.client.fx.GungnirStrikeEffect;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.StarType;

import net.minecraft.world.phys.Vec3;

public final class CutsceneBuilder {

    private CutsceneBuilder() {
    }

    /**
     * Double-valued counterpart of Mth.lerp taking the float fraction first: t = 0.5 from 8.0 to
     * 6.5 gives 7.25.
     */
    private static double lerp(float t, double from, double to) {
        return from + (to - from) * t;
    }

    /**
     * Flattened direction from the subject's current position to its interpolated one,
     * or the reversed forward vector when that distance is too short.
     */
    private static Vec3 horizontalDirection(CinematicView subject, float partialTicks) {
        // Measures movement from the current position to the interpolated one and drops the
        // vertical part.
        Vec3 d = subject.positionAt(partialTicks).subtract(subject.currentPosition());
        Vec3 horizontal = new Vec3(d.x, 0.0, d.z);
        // A squared length under 1 means under one block of horizontal movement, and then the
        // reversed forward vector is used instead of an unstable direction.
        return horizontal.lengthSqr() < 1.0 ? subject.forwardVector().scale(-1.0) : horizontal.normalize();
    }

    /**
     * Rotates a horizontal vector 90 degrees about the vertical axis, e.g. (1, 0, 0) becomes (0,
     * 0, 1).
     */
    private static Vec3 perpendicular(Vec3 horizontal) {
        return new Vec3(-horizontal.z, 0.0, horizontal.x);
    }

    public static Cutscene build(CinematicView subject, GungnirStrikeEffect strike) {
        StarType spell = StarType.GUNGNIR;
        List<TimelineSegment> s = new ArrayList<>();

        // ---- Timeline (ticks) ----------------------------------------------------
        int chantEnd = 62;
        int launch = 300;
        int impact = 322;
        // Evaluates to 341, where the post-impact shots hand over to the aftermath shots.
        int aftermath = impact + 19;
        // Intensity is floored at 0.3, so a strike of intensity 0.1 still frames shots at 30
        // percent distance. The approach distance below is derived from the strike range at tick
        // 341.
        double chaseScale = Math.max(strike.intensity, 0.3);
        // Horizontal distance used by the shots around and after the impact.
        double approach = GungnirSpell.riseForTicks(impact + 19, strike.range);

        // Establishing shot close on the subject.
        s.add(TimelineSegment.of(0, 8, (subj, pt, t) -> {
            // In every poser, t is the eased fraction within the segment, not raw ticks.
            Vec3 focus = subj.positionAt(pt);
            Vec3 chest = subj.offsetFrom(focus, 0.36, 1.38, 0.62);
            // Over 8 ticks the three offsets ease from (1.35, 1.70, 2.10) to (1.20, 1.60, 1.85), a
            // slight push-in at a narrow 40-degree FOV.
            return new CameraPose(subj.offsetFrom(focus,
                    lerp(t, 1.35, 1.20), lerp(t, 1.70, 1.60), lerp(t, 2.10, 1.85)),
                    chest, 40.0f, 0.0f);
        }));
        // Over the shoulder, looking up into the sky.
        s.add(TimelineSegment.of(8, 28, (subj, pt, t) -> {
            Vec3 focus = subj.positionAt(pt);
            // The look point drops from 24 to 3 blocks above the subject, so the view tilts down
            // as the FOV narrows from 60 to 34.
            Vec3 sky = subj.currentPosition().add(0.0, lerp(t, 24.0, 3.0), 0.0);
            return new CameraPose(subj.offsetFrom(focus, 1.1, 2.2, -3.3),
                    sky, (float) lerp(t, 60.0, 34.0), 0.0f);
        }));
        // Ticks 28 to 44: the camera stands 8 to 6.5 blocks out along the movement direction and 3
        // blocks to the side, looking upward.
        s.add(TimelineSegment.of(28, 44, (subj, pt, t) -> {
            Vec3 focus = subj.currentPosition();
            Vec3 outward = horizontalDirection(subj, pt);
            Vec3 position = focus.add(outward.scale(lerp(t, 8.0, 6.5)))
                    .add(perpendicular(outward).scale(3.0))
                    .add(0.0, lerp(t, 1.0, 1.3), 0.0);
            // The target height uses t squared, so the upward tilt accelerates late: t = 0.5 gives
            // 2 + 158 * 0.25 = 41.5 blocks. The FOV widens from 62 to 72 and the roll goes to -3.
            return new CameraPose(CinematicUtils.clampAboveTerrain(position, 2.5),
                    focus.add(0.0, lerp(t * t, 2.0, 160.0), 0.0),
                    (float) lerp(t, 62.0, 72.0), (float) lerp(t, 0.0, -3.0));
        }));

        // Ticks 44 to 66, with a 3-tick blend from the previous shot's end pose. At t = 1 the rise
        // is 486 blocks and the horizontal offset is 4 + 486 * 0.04 = 23.44 blocks.
        s.add(TimelineSegment.blended(44, chantEnd + 4, 3, (subj, pt, t) -> {
            Vec3 focus = subj.currentPosition();
            Vec3 outward = horizontalDirection(subj, pt);
            // Climbs steeply while looking back down at the subject.
            double rise = 6.0 + 480.0 * t * t;
            return new CameraPose(
                    focus.add(outward.scale(4.0 + rise * 0.04)).add(0.0, rise, 0.0),
                    focus,
                    (float) lerp(t, 72.0, 64.0), 0.0f);
        }));
        // Holds high above the subject.
        s.add(TimelineSegment.of(chantEnd + 4, launch, (subj, pt, t) -> {
            // Ticks 66 to 300: a fixed point 480 blocks up, looking 10 blocks outward and 40
            // blocks higher, which keeps the view above the horizon.
            Vec3 focus = subj.currentPosition().add(0.0, 480.0, 0.0);
            Vec3 outward = horizontalDirection(subj, pt);
            return new CameraPose(focus, focus.add(outward.scale(10.0)).add(0.0, 40.0, 0.0),
                    70.0f, 0.0f);
        }));

        // ---- Approach until the impact ------------------------------------------
        s.add(TimelineSegment.of(launch, impact, (subj, pt, t) -> {
            Vec3 focus = subj.currentPosition();
            Vec3 outward = horizontalDirection(subj, pt);
            // At t = 0 this gives 9020, which the min below caps at 520. It falls under 520 only
            // past an eased t of about 0.979 and ends at 20.
            double height = 20.0 + 9000.0 * Math.pow(Math.max(1.0 - t, 0.0), 0.75);
            // The chase point sits 160 to 150 blocks out and 20 blocks to the side, both times
            // chaseScale, plus 2.5 blocks up.
            Vec3 chase = focus.add(outward.scale(lerp(t, 160.0, 150.0) * chaseScale))
                    .add(perpendicular(outward).scale(20.0 * chaseScale))
                    .add(0.0, 2.5, 0.0);
            return new CameraPose(CinematicUtils.clampAboveTerrain(chase, 2.5),
                    focus.add(0.0, Math.min(height, 520.0) * lerp(t * t, 0.95, 0.80), 0.0),
                    (float) lerp(t, 64.0, 58.0), (float) lerp(t, 2.0, -1.0));
        }));

        // ---- Impact -------------------------------------------------------------
        s.add(TimelineSegment.of(impact, impact + 7, (subj, pt, t) -> {
            // Ticks 322 to 329: the camera hovers at the approach distance on the opposite side
            // (-50 * chaseScale) and 390 to 370 * chaseScale up. It looks at a point 50 *
            // chaseScale outward and 10 blocks up, e.g. 390 blocks high at chaseScale 1.
            Vec3 focus = subj.currentPosition();
            Vec3 outward = horizontalDirection(subj, pt);
            Vec3 hover = focus.add(outward.scale(approach))
                    .add(perpendicular(outward).scale(-50.0 * chaseScale))
                    .add(0.0, lerp(t, 390.0, 370.0) * chaseScale, 0.0);
            return new CameraPose(CinematicUtils.clampAboveTerrain(hover, 2.5),
                    focus.add(outward.scale(50.0 * chaseScale)).add(0.0, 10.0, 0.0),
                    (float) lerp(t, 74.0, 78.0), (float) lerp(t, -4.0, -6.0));
        }));
        // Ticks 329 to 335: near ground level, 18 * chaseScale beyond the approach distance and 46
        // * chaseScale to the side, looking up 240 to 300 blocks above the subject.
        s.add(TimelineSegment.of(impact + 7, impact + 13, (subj, pt, t) -> {
            Vec3 focus = subj.currentPosition();
            Vec3 outward = horizontalDirection(subj, pt);
            Vec3 hover = focus.add(outward.scale(approach + 18.0 * chaseScale))
                    .add(perpendicular(outward).scale(46.0 * chaseScale))
                    .add(0.0, 3.0, 0.0);
            return new CameraPose(CinematicUtils.clampAboveTerrain(hover, 2.5),
                    focus.add(0.0, lerp(t, 240.0, 300.0), 0.0),
                    (float) lerp(t, 76.0, 80.0), (float) lerp(t, 5.0, 3.0));
        }));
        // Ticks 335 to 341: a closer side offset of 12 * chaseScale, looking 30 to 20 blocks up.
        s.add(TimelineSegment.of(impact + 13, aftermath, (subj, pt, t) -> {
            Vec3 focus = subj.currentPosition();
            Vec3 outward = horizontalDirection(subj, pt);
            Vec3 hover = focus.add(outward.scale(approach))
                    .add(perpendicular(outward).scale(12.0 * chaseScale))
                    .add(0.0, 5.0, 0.0);
            return new CameraPose(CinematicUtils.clampAboveTerrain(hover, 2.5),
                    focus.add(0.0, lerp(t, 30.0, 20.0), 0.0),
                    (float) lerp(t, 66.0, 72.0), 0.0f);
        }));

        // ---- Aftermath ----------------------------------------------------------
        s.add(TimelineSegment.blended(aftermath, aftermath + 40, 2, (subj, pt, t) -> {
            Vec3 focus = subj.currentPosition();
            Vec3 outward = horizontalDirection(subj, pt);
            // Ticks 341 to 381 with a 2-tick blend. The camera drifts up to 4 * chaseScale inward
            // while its height rises quadratically: t = 0.5 gives (5 + 43 * 0.25) * chaseScale =
            // 15.75 at scale 1.
            Vec3 hover = focus.add(outward.scale(approach - 4.0 * t * chaseScale))
                    .add(perpendicular(outward).scale(lerp(t, 12.0, 20.0) * chaseScale))
                    .add(0.0, lerp(t * t, 5.0, 48.0) * chaseScale, 0.0);
            return new CameraPose(CinematicUtils.clampAboveTerrain(hover, 2.5),
                    focus.add(0.0, lerp(t, 20.0, 70.0), 0.0),
                    (float) lerp(t, 72.0, 66.0), (float) lerp(t, -2.0, 0.0));
        }));
        // Ticks 381 to 441 with an 8-tick blend; the outward distance shrinks from 200 to 105
        // times chaseScale.
        s.add(TimelineSegment.blended(aftermath + 40, aftermath + 100, 8, (subj, pt, t) -> {
            Vec3 focus = subj.currentPosition();
            Vec3 outward = horizontalDirection(subj, pt);
            // Pulls back toward the subject while drifting upward.
            Vec3 retreat = focus.add(outward.scale(lerp(t, 200.0, 105.0) * chaseScale))
                    .add(perpendicular(outward).scale(lerp(t, -40.0, -22.0) * chaseScale))
                    .add(0.0, lerp(t, 14.0, 34.0), 0.0);
            return new CameraPose(CinematicUtils.clampAboveTerrain(retreat, 2.5),
                    focus.add(0.0, lerp(t * t, 40.0, 300.0), 0.0),
                    (float) lerp(t, 62.0, 76.0), 0.0f);
        }));

        // Close shot beside the subject, looking up into the sky.
        s.add(TimelineSegment.blended(aftermath + 100, aftermath + 134, 10, (subj, pt, t) -> {
            // Ticks 441 to 475 with a 10-tick blend. Framing uses the interpolated position, while
            // the 90-block look point uses the current one.
            Vec3 focus = subj.positionAt(pt);
            Vec3 outward = horizontalDirection(subj, pt);
            Vec3 frame = focus.add(outward.scale(lerp(t, 3.2, 5.0)))
                    .add(perpendicular(outward).scale(lerp(t, 1.4, 2.2)))
                    .add(0.0, lerp(t, 1.9, 2.8), 0.0);
            return new CameraPose(CinematicUtils.clampAboveTerrain(frame, 2.5),
                    subj.currentPosition().add(0.0, 90.0, 0.0),
                    (float) lerp(t, 64.0, 72.0), 0.0f);
        }));

        // The delay of 0 lets it start immediately, and instant() removes the fade-in. The last
        // segment ends at 475, so endTick is 489. Priority 2 outranks the default of 1 when
        // cutscenes overlap.
        return new Cutscene(subject, spell.title, spell.subtitle, spell.color, 0, s).instant().skippable().withPriority(2);
    }
}
