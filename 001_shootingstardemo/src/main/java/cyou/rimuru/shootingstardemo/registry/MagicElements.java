/*
 * Defines the demo's one MagicElement. It is built from the namespaced id stellar_remote, the
 * value 0xff3348, every ShootingStar value and StarLauncher::launch, and is stored in a static
 * field created on class load.
 */
package cyou.rimuru.shootingstardemo.registry;

import cyou.rimuru.shootingstardemo.magic.MagicElement;
import cyou.rimuru.shootingstardemo.star.ShootingStar;
import cyou.rimuru.shootingstardemo.star.StarLauncher;

import net.minecraft.class_2960;

public final class MagicElements {

	public static final MagicElement stellarRemote = MagicElement.create(
			idOf("stellar_remote"),
			0xff3348,
			ShootingStar.values(),
			StarLauncher::launch
	);

	private MagicElements() {}

	// Touches the class so the static field registers on mod init.
	public static void init() {}

	/**
	 * Every id made here is in the shooting_star_demo namespace, the same one StarBlocks and
	 * StarItems use for their registrations.
	 */
	private static class_2960 idOf(String id) {
		return class_2960.method_60655("shooting_star_demo", id);
	}
}
