/*
 * Immutable caster pose holding a position, an optional direction that is NaN when absent, and a
 * scale. KEY lets a pose be attached to render state, and the factories build poses at scale 1.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

/**
 * 施法者的姿态：位置 x/y/z、方向 dx/dy/dz（可为 NaN）与缩放。
 */
public record CasterPose(float x, float y, float z, float dx, float dy, float dz, float scale) {

	/**
	 * Returns a copy with every field except scale unchanged, so a shared pose is never altered.
	 */
	public CasterPose withScale(float newScale) {
		return new CasterPose(x, y, z, dx, dy, dz, newScale);
	}

	/**
	 * Render-state slot for a pose, identified by the given string id.
	 */
	public static final RenderStateDataKey<CasterPose> KEY =
		RenderStateDataKey.create(() -> "shooting_star_demo:caster_pose");

	public static final float NAN_VALUE = Float.NaN;

	/** 不带方向的姿态：dx/dy/dz 为 NaN。 */
	public static CasterPose of(float x, float y, float z) {
		return new CasterPose(x, y, z, NAN_VALUE, NAN_VALUE, NAN_VALUE, 1.0f);
	}

	/**
	 * The direction is built from the position itself, so (1, 2, 3) yields direction (1, -2, -3)
	 * at scale 1.
	 */
	public static CasterPose ofMoving(float x, float y, float z) {
		// 方向取 (x, -y, -z)。
		return new CasterPose(x, y, z, x, -y, -z, 1.0f);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public float getDx() {
		return dx;
	}

	public float getDy() {
		return dy;
	}

	public float getDz() {
		return dz;
	}

	public float getScale() {
		return scale;
	}
}
