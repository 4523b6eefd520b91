package cyou.rimuru.shootingstardemo.magic;

/*
 * ============================================================================
 *  VALUE RANGE
 *
 *  A continuous value's allowed span, linear or logarithmic. Skills expose one
 *  through Skill.getPowerRange(); the default null means a discrete skill.
 *  Input is clamped before conversion, and nudge steps until the snapped value
 *  changes.
 * ============================================================================
 */
public record ValueRange(float min, float max, float fallback, boolean logarithmic, float displayScale) {

    /** Logarithmic snapping: below this, values snap to 0.1; from it up, to 0.5. */
    private static final float SNAP_BREAKPOINT = 10f;

    /**
     * NaN becomes fallback, which is returned as it is and is not clamped itself.
     */
    public float clamp(float value) {
        return Float.isNaN(value) ? fallback : Math.max(min, Math.min(max, value));
    }

    /**
     * Logarithmic ranges need min > 0; e.g. min 0.1, max 100 and value 10 give log(100) /
     * log(1000) = 2/3. Equal min and max divide by zero.
     */
    public float toFraction(float value) {
        float clamped = clamp(value);
        return logarithmic
                ? (float) (Math.log(clamped / min) / Math.log(max / min))
                : (clamped - min) / (max - min);
    }

    public float fromFraction(float fraction) {
        float f = Math.max(0f, Math.min(1f, fraction));
        return snap(logarithmic
                ? (float) (min * Math.pow(max / min, f))
                : min + (max - min) * f);
    }

    /**
     * Linear values snap to multiples of 10; logarithmic ones snap to 0.05 below 1, 0.1 below 10
     * and 0.5 above. The result is clamped again, so snapping never leaves the range.
     */
    public float snap(float value) {
        float snapped;
        if (!logarithmic) {
            snapped = Math.round(value / 10f) * 10f;
        } else if (value < 1f) {
            snapped = Math.round(value * 20f) / 20f;
        } else if (value < SNAP_BREAKPOINT) {
            snapped = Math.round(value * 10f) / 10f;
        } else {
            snapped = Math.round(value * 2f) / 2f;
        }
        return clamp(snapped);
    }

    /** Steps the fraction by 1/60 at a time, up to 40 steps, until the snapped value differs from the input. */
    public float nudge(float value, int direction) {
        float start = clamp(value);
        float fraction = toFraction(start);
        // 40 steps of 1/60 cover at most two thirds of the fraction range.
        for (int step = 1; step <= 40; step++) {
            // Past either end fromFraction clamps the fraction to 0 or 1, so at a bound every
            // candidate equals start and start is returned.
            float candidate = fromFraction(fraction + direction * step / 60f);
            if (candidate != start) return candidate;
        }
        return start;
    }
}
