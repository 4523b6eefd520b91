package cyou.rimuru.shootingstardemo.client;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.render.GpuCheck;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Records spell-effect failures and tells the player in chat. */
public final class SpellEffectReporter {
	private static final Set<String> reportedFailures = new LinkedHashSet<>();
	private static final List<String> pendingFailures = new ArrayList<>();

	private SpellEffectReporter() {
	}

	/** Logs and queues a chat message for the first failure of each key. */
	public static void reportFailure(String key, String detail) {
		// Runs on the client thread so both unsynchronized collections are only changed there.
		class_310.method_1551().execute(() -> {
			// Keys are never removed, so each key is logged and shown once per session.
			if (!reportedFailures.add(key)) {
				return;
			}
			ShootingStarDemo.LOGGER.warn("Spell effect problem: {} ({})", key, detail);
			pendingFailures.add(key);
		});
	}

	/** Flushes queued failures to the local player's chat. */
	public static void notifyPlayer(class_310 client) {
		// Failures stay queued until a player exists, so ones reported while loading are shown
		// later.
		if (pendingFailures.isEmpty() || client.field_1724 == null) {
			return;
		}
		String gpu = GpuCheck.get().renderer();
		client.field_1724.method_7353(
				class_2561.method_43469(
								"gui.shooting_star_demo.effects_failed",
								gpu,
								String.join(", ", pendingFailures))
						.method_27692(class_124.field_1065),
				false);
		pendingFailures.clear();
	}
}
