package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The client's overrides to skill defaults, as set in White Space, persisted to a file.
 * Defaults come from {@link PowerLevel#forSkill}; this class holds the overrides and
 * writes them to disk when changed.
 */
public final class SkillSettings {
    /**
     * Stored next to the cinematic config file.
     */
    private static final Path SETTINGS_FILE =
            CinematicController.CONFIG_PATH.resolveSibling("shooting_star_demo_skills.properties");

    /** Each skill's power, damage and speed, from the file or the skill's defaults. */
    private static final Map<Skill, float[]> skillValues = new HashMap<>();

    private static boolean loaded;

    private static boolean dirty;

    private SkillSettings() {
    }

    /**
     * The skill's current power, damage and speed.
     *
     * @see PowerLevel
     * @see #getPower(Skill)
     */
    public static PowerLevel getStats(Skill skill) {
        float[] values = getValues(skill);
        return new PowerLevel(values[0], values[1], values[2]);
    }

    /**
     * The skill's power setting.
     *
     * @see #getDamage(Skill)
     */
    public static float getPower(Skill skill) {
        return getValues(skill)[0];
    }

    /** Whether the skill's power setting exceeds the skill's max power. */
    public static boolean isPowerAboveMax(Skill skill) {
        // The 1e-4 tolerance keeps a value snapped onto the max from counting as above it.
        return skill.getPowerRange() != null && getPower(skill) > skill.getMaxPower() + 1e-4f;
    }

    /** The skill's damage setting. */
    public static float getDamage(Skill skill) {
        return getValues(skill)[1];
    }

    /** The skill's speed setting. */
    public static float getSpeed(Skill skill) {
        return getValues(skill)[2];
    }

    /** Sets the skill's speed, snapped to the default range; false when unchanged. */
    public static boolean setSpeed(Skill skill, float speed) {
        // Snapping before the comparison means a change that snaps back to the stored value
        // returns false and leaves dirty unset.
        speed = PowerLevel.DEFAULT_RANGE.snap(speed);
        float[] values = getValues(skill);
        if (speed == values[2]) {
            return false;
        }
        values[2] = speed;
        dirty = true;
        return true;
    }

    /** Sets the skill's power, snapped to its range; false for skills without one or when unchanged. */
    public static boolean setPower(Skill skill, float power) {
        var range = skill.getPowerRange();
        if (range == null) { // Only skills that define this range have this value.
            return false;
        }

        power = range.snap(power);
        float[] values = getValues(skill);
        if (power == values[0]) {
            return false;
        }

        values[0] = power;
        dirty = true;
        return true;
    }

    /** Sets the skill's damage, as an index into {@link PowerLevel#LEVELS}. */
    public static boolean setDamage(Skill skill, int levelIndex) {
        // Out-of-range indices clamp: -1 → 0, and LEVELS.length → the last level. So stepping past
        // either end changes nothing.
        float damage = PowerLevel.LEVELS[Math.max(0, Math.min(PowerLevel.LEVELS.length - 1, levelIndex))];

        float[] values = getValues(skill);
        if (damage == values[1]) {
            return false;
        }
        values[1] = damage;
        dirty = true;
        return true;
    }

    /** Resets the skill to its defaults, and writes the whole settings file at once. */
    public static void resetSkill(Skill skill) {
        PowerLevel defaults = PowerLevel.forSkill(skill);

        // The setters leave writing to saveIfDirty; a reset is written at once.
        var values = getValues(skill);
        float[] floats = values;
        floats[0] = defaults.getValue();
        floats[1] = defaults.getMaxDamage();
        floats[2] = defaults.getSpeed();

        dirty = true;
        saveIfDirty();
    }

    /** Writes the whole settings file if anything changed since the last write. */
    public static void saveIfDirty() {
        if (dirty) {
            // Cleared before writing. A failed write is only logged; the values stay in memory and
            // are written again after the next change.
            dirty = false;
            saveFile();
        }
    }

    private static float[] getValues(Skill skill) {
        // The file is loaded once, on first access. The arrays returned are the live ones, which
        // the setters change in place.
        loadFile();
        return skillValues.computeIfAbsent(skill, s -> {
            PowerLevel defaults = PowerLevel.forSkill(s);
            return new float[]{defaults.getValue(), defaults.getMaxDamage(), defaults.getSpeed()};
        });
    }

    /** The set id's path, a dot, and the skill's id. */
    private static String settingsKey(Skill skill) {
        return SkillSet.getSetOf(skill).id.method_12832() + "." + skill.getId();
    }

    private static void loadFile() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file is never retried and the defaults
        // stand.
        loaded = true;

        if (!Files.exists(SETTINGS_FILE)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(SETTINGS_FILE)) {
            properties.load(input);
        } catch (IOException e) {
            ShootingStarDemo.LOGGER.warn("Could not read {}", SETTINGS_FILE, e);
            return;
        }

        // Only skills with a power range are read back. Others are still written by saveFile once
        // touched, but return to defaults after a restart.
        for (SkillSet set : SkillSet.getAllSets()) {
            for (Skill skill : set.skills) {
                var range = skill.getPowerRange();
                if (range == null) {
                    continue; // no power setting to load
                }

                PowerLevel defaults = PowerLevel.forSkill(skill);
                // Keys are "<set path>.<skill id>.<power name>", "<set path>.<skill id>.damage"
                // and "<set path>.<skill id>.speed".
                float value = parseValue(properties.getProperty(settingsKey(skill) + "." + skill.getPowerName()), defaults.getValue());
                float max = parseValue(properties.getProperty(settingsKey(skill) + ".damage"), defaults.getMaxDamage());
                float initial = parseValue(properties.getProperty(settingsKey(skill) + ".speed"), defaults.getSpeed());
                // File values are re-snapped: power to its range, speed to DEFAULT_RANGE, damage
                // to the nearest LEVELS entry.
                skillValues.put(skill, new float[]{range.snap(value), PowerLevel.LEVELS[PowerLevel.levelIndexOf(max)], PowerLevel.DEFAULT_RANGE.snap(initial)});
            }
        }
    }

    private static float parseValue(String value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // "infinite", in any case, is the file form of +∞ damage. Float.parseFloat also accepts
        // "Infinity".
        if (value.trim().equalsIgnoreCase("infinite")) {
            return Float.POSITIVE_INFINITY;
        }

        try {
            float i = Float.parseFloat(value.trim());
            return Float.isNaN(i) ? defaultValue : i;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void saveFile() {
        // The whole file is rebuilt from memory, so keys not in skillValues are dropped.
        Properties properties = new Properties();
        for (Map.Entry<Skill, float[]> entry : skillValues.entrySet()) {
            // "%s" writes Float.toString, e.g. 1.5 → "1.5". An infinite power or speed comes out
            // as "Infinity", which parseFloat reads back.
            properties.setProperty(settingsKey(entry.getKey()) + "." + entry.getKey().getPowerName(), String.format(Locale.ROOT, "%s", entry.getValue()[0]));
            float damage = entry.getValue()[1];
            properties.setProperty(settingsKey(entry.getKey()) + ".damage", damage == Float.POSITIVE_INFINITY ? "infinite" : String.format(Locale.ROOT, "%s", damage));
            properties.setProperty(settingsKey(entry.getKey()) + ".speed", String.format(Locale.ROOT, "%s", entry.getValue()[2]));
        }

        String header = "The Shooting Star (Demo): each skill's power and damage, as set in White Space";
        try (OutputStream out = Files.newOutputStream(SETTINGS_FILE)) {
            properties.store(out, header);
        } catch (IOException e) {
            ShootingStarDemo.LOGGER.warn("Could not write {}", SETTINGS_FILE, e);
        }
    }
}
