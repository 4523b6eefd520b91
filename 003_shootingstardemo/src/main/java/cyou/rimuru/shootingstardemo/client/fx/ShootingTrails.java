/*
 * Tracks up to eight ground trail zones in the XZ plane, each a disc that expands after spawning,
 * drifts toward negative X and fades after 3600 ticks. update prunes expired segments and reports
 * whether the trails changed enough to need a refresh, and isInTrail tests a point against each
 * zone's jagged edge. All times are in game ticks.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ShootingTrails {
    private static final long ACTIVE_TICKS = 3_600L;
    private static final long FADE_TICKS = 1_800L;
    private static final double DRIFT_SPEED = 0.03;

    private static final record TrailSegment(double x, double z, long spawnTime, long fadeDelay, double strength, float phase) {}

    private static final List<TrailSegment> segments = new ArrayList<>();
    private static long lastUpdateTime = -1_000L;

    private ShootingTrails() {}

    public static void addTrail(Vec3 center, long spawnTime, long fadeDelayTicks,
                                 double effectRadius, float phaseOffset) {
        segments.add(new TrailSegment(center.x, center.z, spawnTime, fadeDelayTicks, effectRadius, phaseOffset));
        while (segments.size() > 8) segments.remove(0);
    }

    public static void clear() {
        segments.clear();
    }

    public static boolean update(long time) {
        if (segments.isEmpty()) return false;
        int before = segments.size();
        segments.removeIf(segment ->
                time - segment.spawnTime > ACTIVE_TICKS + FADE_TICKS || time < segment.spawnTime - 200L);
        long interval = Long.MAX_VALUE;
        for (TrailSegment segment : segments) {
            long age = time - segment.spawnTime;
            boolean growing = age < segment.fadeDelay + 80L;
            boolean dying = age > ACTIVE_TICKS;
            // The refresh interval is 1 tick while any segment is still growing (until fadeDelay +
            // 80), 10 ticks while fading, and there is no periodic refresh otherwise.
            interval = Math.min(interval, growing ? 1L : dying ? 10L : Long.MAX_VALUE);
        }
        boolean changed = segments.size() != before
                || (interval != Long.MAX_VALUE && (time - lastUpdateTime >= interval || time < lastUpdateTime));
        if (changed) lastUpdateTime = time;
        return changed;
    }

    public static boolean hasTrails() {
        return !segments.isEmpty();
    }

    public static boolean isInTrail(double positionX, double positionZ, double time) {
        for (TrailSegment segment : segments) {
            double age = time - segment.spawnTime;
            if (age < 0.0) continue;
            // Fades linearly from 1 at 3600 ticks to 0 at 5400; at age 4500 it is 0.5.
            double envelope = age > ACTIVE_TICKS
                    ? 1.0 - Mth.clamp((age - ACTIVE_TICKS) / (double) FADE_TICKS, 0.0, 1.0)
                    : 1.0;
            // The zone center moves toward negative X at 0.03 blocks per tick, 30 blocks after
            // 1000 ticks.
            double cleaveX = positionX + age * DRIFT_SPEED - segment.x;
            double cleaveZ = positionZ - segment.z;
            double distance = Math.sqrt(cleaveX * cleaveX + cleaveZ * cleaveZ);
            // Radius is the larger of a 30-block disc reached within 3 ticks and a strength-based
            // growth after fadeDelay; 35 ticks past fadeDelay that term is 0.5^0.55 ≈ 0.68 of
            // strength.
            double zone = Math.max(30.0 * Mth.clamp(age / 3.0, 0.0, 1.0),
                            age > segment.fadeDelay
                                    ? segment.strength * Math.pow(Mth.clamp((age - segment.fadeDelay) / 70.0, 0.0, 1.0), 0.55)
                                    : 0.0)
                    * envelope;
            // The angle is split into 1/9-radian sectors, and each sector gets its own hashed
            // offset mixed with the segment phase, which gives the edge a jagged outline.
            double angleWave = hash(Math.floor(Math.atan2(cleaveZ, cleaveX) * 9.0) + segment.phase * 7.0);
            // The edge moves by up to ±9 blocks, and this fraying only reaches full strength once
            // the zone is 80 blocks wide.
            double frayedZone = zone + (angleWave - 0.5) * 18.0 * Mth.clamp(zone / 80.0, 0.0, 1.0);
            if (distance < frayedZone) return true;
        }
        return false;
    }

    // Pseudo-random value in [0, 1) derived from the input.
    private static double hash(double value) {
        double n = Math.sin(value * 127.1 + 311.7) * 43758.5453;
        return n - Math.floor(n);
    }
}
