// Stand-in for Minecraft's math helper (intermediary class_3532): only the members this mod calls.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    public static int method_15357(double v) {
        return (int) Math.floor(v);
    }

    public static int method_15375(float v) {
        return (int) Math.floor(v);
    }

    public static int method_15386(float v) {
        return (int) Math.ceil(v);
    }

    public static int method_15384(double v) {
        return (int) Math.ceil(v);
    }

    public static int method_15340(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    /**
     * Exact Math.sin here, as Math.cos below, unlike Minecraft, which reads both from a
     * precomputed table, so results can differ slightly from the game's.
     */
    public static float method_15374(float radians) {
        return (float) Math.sin(radians);
    }

    public static float method_15362(float radians) {
        return (float) Math.cos(radians);
    }

    public static float method_15355(float v) {
        return (float) Math.sqrt(v);
    }

    /** {@code v} modulo {@code m}, in [0, m). */
    public static float method_15341(float v, float m) {
        return (v % m + m) % m;
    }

    /** The angle in degrees wrapped into [-180, 180). */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static float method_15363(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double method_15350(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double method_15349(double y, double x) {
        return Math.atan2(y, x);
    }

    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double method_33723(double v) {
        return v * v;
    }
}
