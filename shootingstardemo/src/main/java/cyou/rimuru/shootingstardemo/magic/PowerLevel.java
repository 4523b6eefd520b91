package cyou.rimuru.shootingstardemo.magic;

/**
 * A skill's power for one cast as an immutable snapshot: a value, a maximum
 * damage and a speed.
 */
public record PowerLevel(float value, float maxDamage, float speed) {

    /** Marks an unlimited maximum; also the last entry of {@link #LEVELS}. */
    public static final float UNLIMITED = Float.POSITIVE_INFINITY;

    /** The level grid, ascending, ending in {@link #UNLIMITED}. */
    public static final float[] LEVELS = {
            2, 3, 4, 5, 6, 8, 10, 12, 15, 20, 25, 30, 40, 50, 60, 80, 100, 150, 200, 300, 500, 1000,
            UNLIMITED,
    };

    /** Range that bounds the speed: logarithmic, 0.3 to 3.0, fallback 1.0. */
    public static final ValueRange DEFAULT_RANGE = new ValueRange(0.3f, 3.0f, 1.0f, true, 0.0f);

    /**
     * Default power for a skill: its range's fallback (1 without a range), an
     * unlimited maximum damage and {@link #DEFAULT_RANGE}'s fallback as speed.
     */
    public static PowerLevel forSkill(Skill skill) {
        // A discrete skill (null range) gets value 1.
        ValueRange range = skill.getPowerRange();
        return new PowerLevel(
                range == null ? 1f : range.fallback(),
                UNLIMITED,
                DEFAULT_RANGE.fallback());
    }

    /**
     * Bounds received values against the skill: value clamped to its range (1
     * without a range), maximum damage at least the lowest level, speed clamped to
     * {@link #DEFAULT_RANGE}.
     */
    public PowerLevel resolve(Skill skill) {
        ValueRange range = skill.getPowerRange();
        float resolvedValue = range == null ? 1f : range.clamp(value);
        // At least the lowest level; NaN also falls back to it.
        float resolvedMax = maxDamage >= LEVELS[0] ? maxDamage : LEVELS[0];
        return new PowerLevel(resolvedValue, resolvedMax, DEFAULT_RANGE.clamp(speed));
    }

    /** True when the maximum damage is {@link #UNLIMITED}. */
    public boolean isUnlimited() {
        // Exact match with infinity; every finite maximum counts as limited.
        return maxDamage == UNLIMITED;
    }

    /** Index of the level nearest to a value on a log scale. */
    public static int levelIndexOf(float value) {
        // Zero, negative and NaN values give no finite distance, so they stay at index 0.
        int best = 0;
        for (int i = 1; i < LEVELS.length; i++) {
            // Ratios decide, not differences. For 7: log(8/7)=0.134 beats log(7/6)=0.154, so index
            // 5. Strict "<" keeps the lower index on a tie.
            if (Math.abs(Math.log(LEVELS[i] / value)) < Math.abs(Math.log(LEVELS[best] / value))
                    // For an infinite value the log distances are infinite or NaN,
                    // so the infinite entry is matched explicitly.
                    || value == UNLIMITED && LEVELS[i] == UNLIMITED)
                best = i;
        }
        return best;
    }

    //<editor-fold desc="Accessors">
    public float getValue() { return value; }
    public float getMaxDamage() { return maxDamage; }
    public float getSpeed() { return speed; }
    //</editor-fold>
}
