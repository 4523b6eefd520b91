/*
 * Finds fragment shaders directly under shaders/fx in the shooting_star_demo namespace and
 * compiles them across repeated warmFor calls, each limited by a time budget. findShaderNames
 * caches one ordered list, and warmFor moves a shared index through it, counting and recording
 * failures. logSummary runs its body once, sets finished, and stops any further work.
 */
package cyou.rimuru.shootingstardemo.client.render;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.fx.EffectManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class SpellShaderWarmup {
	private static final String shaderDir = "shaders/fx";
	private static final String[] passNames = {"composite", "bloom_down", "bloom_up"};

	private static List<String> cachedNames;
	private static int index;
	private static int failedCount;
	private static final List<String> failures = new ArrayList<>();
	private static long startNanos;
	private static long compileNanos;
	private static boolean started;
	private static boolean finished;

	private SpellShaderWarmup() {
	}

	/**
	 * Returns true only on the first call, and only when shaders exist.
	 */
	public static boolean startWarmup() {
		if (started) return false;
		started = true;
		return !findShaderNames().isEmpty();
	}

	static List<String> findShaderNames() {
		if (cachedNames == null) {
			final List<String> names = new ArrayList<>();
			// A path such as "shaders/fx/composite.fsh" becomes "composite". Names in subfolders
			// are dropped, and the rest are sorted.
			class_310.method_1551().method_1478()
				.method_14488(shaderDir, resource -> resource.method_12836().equals("shooting_star_demo") && resource.method_12832().endsWith(".fsh"))
				.keySet().stream()
				.map(class_2960::method_12832)
				.map(path -> path.substring(shaderDir.length() + 1, path.length() - ".fsh".length()))
				.filter(name -> !name.contains("/"))
				.sorted()
				.forEach(names::add);
			final List<String> ordered = new ArrayList<>();
			// Names found in passNames move to the front in that order, for example [a, bloom_up,
			// composite] becomes [composite, bloom_up, a].
			for (final String name : passNames) if (names.remove(name)) ordered.add(name);
			ordered.addAll(names);
			cachedNames = ordered;
		}
		return cachedNames;
	}

	static void warmFor(final long timeoutNanos) {
		final List<String> names = findShaderNames();
		if (finished || index >= names.size()) {
			logSummary();
			return;
		}

		if (startNanos == 0L) startNanos = System.nanoTime();
		// This is the slice start rather than an end time. At least one shader is compiled per
		// call, even with a zero timeout or a slow shader.
		final long deadline = System.nanoTime();
		do {
			final long start = System.nanoTime();
			if (!EffectManager.warmUpShader(names.get(index))) {
				failedCount++;
				failures.add(names.get(index));
			}
			compileNanos += System.nanoTime() - start;
			index++;
		} while (index < names.size() && System.nanoTime() - deadline < timeoutNanos);

		// The summary is logged as soon as the last shader is done.
		if (index >= names.size()) logSummary();
	}

	private static void logSummary() {
		if (finished) return;
		finished = true;
		// Total time is measured from the first warmFor call, and compile time sums the individual
		// shader times.
		ShootingStarDemo.LOGGER.info("Warmed {} spell shaders in {} ms ({} ms compiling{})",
			cachedNames == null ? 0 : cachedNames.size(),
			startNanos == 0L ? 0L : (System.nanoTime() - startNanos) / 1_000_000L,
			compileNanos / 1_000_000L,
			failedCount > 0 ? ", " + failedCount + " broken" : "");
	}

	static List<String> getFailures() {
		return failures;
	}

	public static boolean isFinished() {
		return finished;
	}

	static int getIndex() {
		return index;
	}

	static String currentName() {
		final List<String> names = findShaderNames();
		// Returns an empty string once every name has been processed.
		return index < names.size() ? names.get(index) : "";
	}
}
