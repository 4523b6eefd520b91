// Stand-in for Minecraft's utilities (intermediary class_156): only the members this mod calls.
package net.minecraft;

import java.util.Locale;

public final class class_156 {
    private class_156() {
    }

    /** The worker threads for background work (sound decoding). */
    public static java.util.concurrent.Executor method_18349() {
        return java.util.concurrent.ForkJoinPool.commonPool();
    }

    /** The operating system the game runs on. */
    public static class_158 method_668() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return name.contains("mac") ? class_158.field_1137 : name.contains("win") ? class_158.WINDOWS
                : name.contains("linux") ? class_158.LINUX : class_158.OTHER;
    }

    /** Operating systems; macOS is the one this mod names. */
    public enum class_158 {
        field_1137,
        WINDOWS,
        LINUX,
        OTHER
    }
}
