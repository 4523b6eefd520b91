package cyou.rimuru.shootingstardemo.client.magic;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1044;
import net.minecraft.class_2960;

/**
 * Tracks this mod's special textures so render code can recognise them:
 *
 * <ul>
 *   <li>{@code white_space_*}</li>
 *   <li>{@code tess_*}</li>
 * </ul>
 *
 * <p>Textures are held weakly, so tracking does not keep them alive.
 */
public final class SpecialTextures {
	/**
	 * This set is backed by a WeakHashMap, so an entry disappears once its texture is no longer
	 * reachable elsewhere; membership follows class_1044's equals and hashCode.
	 */
	private static final Set<class_1044> trackedTextures = Collections.newSetFromMap(new WeakHashMap<>());

	private SpecialTextures() {}

	/**
	 * Tracks {@code texture} if {@code id} names one of the special textures.
	 */
	public static void trackIfSpecial(class_2960 id, class_1044 texture) {
		if (id.method_12836().equals("shooting_star_demo")) {
			String path = id.method_12832();
			// Both prefixes include the underscore, so a path such as "white_space/x" is not
			// tracked.
			if (path.startsWith("white_space_") || path.startsWith("tess_")) {
				trackedTextures.add(texture);
			}
		}
	}

	/**
	 * @return {@code true} if {@code texture} was tracked by {@link #trackIfSpecial}.
	 */
	public static boolean isTracked(class_1044 texture) {
		return trackedTextures.contains(texture);
	}
}
