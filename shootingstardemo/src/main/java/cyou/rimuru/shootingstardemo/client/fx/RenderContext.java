package cyou.rimuru.shootingstardemo.client.fx;

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Bundles client, partial tick and camera position for one render pass.
 */
public record RenderContext(class_310 client, float tickDelta, class_243 camera) {

	public class_243 toCameraRelative(class_243 world) {
		return world.method_1020(camera);
	}
}
