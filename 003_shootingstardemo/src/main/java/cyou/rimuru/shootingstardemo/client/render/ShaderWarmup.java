package cyou.rimuru.shootingstardemo.client.render;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.fx.EffectManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Compiles the mod's fx shaders ahead of use, a batch per frame within a time budget, so the first
 * cast of each spell does not hitch. Failures are collected by name and the totals are logged once
 * the list is done.
 */
public final class ShaderWarmup {

    private static final String SHADER_DIR = "shaders/fx";

    /** Compiled first, in this order; the rest follow alphabetically. */
    private static final String[] PRIORITY_SHADERS =
            {"composite", "bloom_down", "bloom_up"};

    /**
     * This is built on the first listShaders call and never rebuilt after that.
     */
    private static List<String> shaderNames;
    private static int index;
    private static int failedCount;

    /** Shaders that failed to compile. */
    private static final List<String> failedShaders = new ArrayList<>();

    /** Nanos when the first compile ran (starts on the first frame, not at scheduling). */
    private static long startNanos;

    /** Nanos spent inside the compile calls. */
    private static long compileNanos;

    private static boolean started;
    private static boolean finished;


    private ShaderWarmup() {
    }

    /**
     * Marks the warmup as started. Returns true only on the first call, and only when there are
     * shaders to compile.
     */
    public static boolean start() {
        if (started) {
            return false;
        }
        started = true;
        return !listShaders().isEmpty();
    }

    static List<String> listShaders() {
        if (shaderNames == null) {
            List<String> names = new ArrayList<>();
            for (Identifier resource : Minecraft.getInstance().getResourceManager()
                    .listResources(SHADER_DIR,
                            id -> id.getNamespace().equals("shooting_star_demo")
                                    && id.getPath().endsWith(".fsh"))
                    .keySet()) {
                String path = resource.getPath();
                // This strips the directory prefix and the suffix, so shaders/fx/bloom_up.fsh
                // becomes bloom_up.
                names.add(path.substring(
                        SHADER_DIR.length() + 1, path.length() - ".fsh".length()));
            }
            // Names with a slash come from subdirectories and are dropped, leaving only files
            // directly under shaders/fx.
            names.removeIf(name -> name.contains("/"));
            names.sort(null);

            // Priority-first, everything else in alphabetical order behind it.
            List<String> ordered = new ArrayList<>();
            for (String priority : PRIORITY_SHADERS) {
                // remove returns false for a priority name that has no file, so that name is
                // skipped and never added.
                if (names.remove(priority)) {
                    ordered.add(priority);
                }
            }
            ordered.addAll(names);
            shaderNames = ordered;
        }
        return shaderNames;
    }

    /**
     * Compiles shaders until the budget is spent or the list is exhausted. At least one shader is
     * compiled per call while any remain, so the last one in a batch can overshoot the budget.
     */
    static void compileFor(long budgetNanos) {
        List<String> names = listShaders();
        // Calls after the end only reach logSummary, which logs once.
        if (finished || index >= names.size()) {
            logSummary();
            return;
        }
        if (startNanos == 0L) {
            startNanos = System.nanoTime();
        }
        long batchStart = System.nanoTime();
        do {
            long probeStart = System.nanoTime();
            // A name counts as failed when EffectManager has no label for it. The name is kept for
            // GpuScreen.
            if (!EffectManager.containsLabel(names.get(index))) {
                failedCount++;
                failedShaders.add(names.get(index));
            }
            compileNanos += System.nanoTime() - probeStart;
            index++;
        } while (index < names.size() && System.nanoTime() - batchStart < budgetNanos);
        if (index >= names.size()) {
            logSummary();
        }
    }

    private static void logSummary() {
        if (finished) {
            return;
        }
        // This is set before logging, so repeated compileFor calls never log the summary twice.
        finished = true;
        // With 2 failures the message ends in ", 2 broken". With none, nothing is added.
        ShootingStarDemo.LOGGER.info(
                "Warmed {} spell shaders in {} ms ({} ms compiling{})",
                shaderNames == null ? 0 : shaderNames.size(),
                startNanos == 0L ? 0L : (System.nanoTime() - startNanos) / 1_000_000L,
                compileNanos / 1_000_000L,
                failedCount > 0 ? ", " + failedCount + " broken" : "");
    }

    /** Shaders that failed to compile. */
    static List<String> getFailedShaders() {
        // This returns the field itself, so callers see names added later.
        return failedShaders;
    }

    /** True once the compile pass finished. */
    public static boolean isDone() {
        return finished;
    }

    static int getIndex() {
        return index;
    }

    /** The next shader to compile, or an empty string when none remain. */
    static String getCurrentShader() {
        List<String> names = listShaders();
        return index < names.size() ? names.get(index) : "";
    }
}
