package cyou.rimuru.shootingstardemo.client.fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class ImpactTracker {

	/**
	 * An impact starts fading 3600 ticks after its time and is gone 1800 ticks later, 5400 ticks
	 * in all.
	 */
	private static final long FADE_START_TICKS = 3600;
	private static final long FADE_LENGTH_TICKS = 1800;
	private static final double DRIFT_SPEED = 0.03;

	private record Impact(double x, double z, long time, long duration, double strength, float seed) {
	}

	private static final List<Impact> impacts = new ArrayList<>();
	private static long lastUpdate = -1_000L;

	private ImpactTracker() {
	}

	public static void addImpact(class_243 position, long time, long duration, double strength, float seed) {
		impacts.add(new Impact(position.field_1352, position.field_1350, time, duration, strength, seed));
		// Keeps the eight newest impacts by dropping from the front.
		while (impacts.size() > 8) {
			impacts.remove(0);
		}
	}

	public static void clear() {
		impacts.clear();
	}

	/**
	 * 清理过期（或时间在未来）的弹坑；集合有变化或到了刷新间隔时返回 true。
	 */
	public static boolean update(long now) {
		if (impacts.isEmpty()) {
			return false;
		}
		int before = impacts.size();
		// Impacts timed more than 200 ticks in the future are also dropped.
		impacts.removeIf(impact -> now - impact.time > FADE_START_TICKS + FADE_LENGTH_TICKS || now < impact.time - 200);
		// The refresh interval is 1 tick while an impact is within 80 ticks of its duration and 10
		// once fading, otherwise none. A change is reported when the set changed, the interval has
		// elapsed, or time went backwards.
		long interval = Long.MAX_VALUE;
		for (Impact impact : impacts) {
			long age = now - impact.time;
			interval = Math.min(interval, age < impact.duration + 80 ? 1
					: age > FADE_START_TICKS ? 10 : Long.MAX_VALUE);
		}
		boolean dirty = impacts.size() != before
			|| interval != Long.MAX_VALUE && (now - lastUpdate >= interval || now < lastUpdate);
		if (dirty) {
			lastUpdate = now;
		}
		return dirty;
	}

	public static boolean hasImpacts() {
		return !impacts.isEmpty();
	}

	/**
	 * 判断 (px, pz) 是否落在某个弹坑内：半径随时间扩张、到期后收缩，边缘带随机锯齿。
	 */
	public static boolean isHit(double px, double pz, double now) {
		for (Impact impact : impacts) {
			double age = now - impact.time;
			if (age < 0) {
				continue;
			}
			double fade = age > FADE_START_TICKS
				? 1.0 - class_3532.method_15350((age - FADE_START_TICKS) / FADE_LENGTH_TICKS, 0, 1)
				: 1.0;
			// Shifting the point by age × 0.03 moves the crater centre toward -x, by 108 after
			// 3600 ticks.
			double dx = px + age * DRIFT_SPEED - impact.x;
			double dz = pz - impact.z;
			double dist = Math.sqrt(dx * dx + dz * dz);
			// The radius reaches 30 within 3 ticks, and after the duration it grows toward
			// strength over 70 ticks along a 0.55 power curve. The larger value is used, scaled by
			// fade.
			double sim = Math.max(30.0 * class_3532.method_15350(age / 3.0, 0, 1),
				age > impact.duration ? impact.strength * Math.pow(class_3532.method_15350((age - impact.duration) / 70.0, 0, 1), 0.55) : 0);
			double radius = sim * fade;
			double angle = Math.atan2(dz, dx);
			// Nine angular sectors per radian each get a fixed pseudo-random notch, moving the
			// edge up to ±9 and fully only once the radius reaches 80.
			double notch = hash(Math.floor(angle * 9.0) + impact.seed * 7.0);
			if (dist < radius + (notch - 0.5) * 18.0 * class_3532.method_15350(radius / 80.0, 0, 1)) {
				return true;
			}
		}
		return false;
	}

	private static double hash(double n) {
		// Returns the fractional part of a scaled sine, a value in [0, 1).
		double v = Math.sin(n * 127.1 + 311.7) * 43758.5453;
		return v - Math.floor(v);
	}
}
