/*
 * Keeps each skill's power, damage and speed as a three-float array in a map and saves them to a
 * properties file. Every getter and setter goes through getValues, which loads the file once and
 * fills any missing skill with its defaults. The setters change those arrays in place and only set
 * a dirty flag; saveIfDirty must be called to write them, and each save rewrites the whole file
 * from the map.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.cinematic.CutsceneManager;
import cyou.rimuru.shootingstardemo.magic.CastContext;
import cyou.rimuru.shootingstardemo.magic.PowerCurve;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.Spell;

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
 * Client-side persistence of each skill's power, damage and speed, as set in White Space, in a
 * properties file next to the cutscene config file.
 */
public final class SkillSettings {
	private static final Path propertiesPath =
			CutsceneManager.CONFIG_PATH.resolveSibling("shooting_star_demo_skills.properties");

	/**
	 * Index 0 is power, 1 is damage and 2 is speed. Setters write into these arrays in place, so a
	 * change shows up without another put.
	 */
	private static final Map<Spell, float[]> skillValues = new HashMap<>();
	private static boolean loaded;
	/**
	 * Set by every change and cleared by saveIfDirty before it writes.
	 */
	private static boolean dirty;

	private SkillSettings() {}

	/**
	 * Builds a new CastContext from the current values each call.
	 */
	public static CastContext getStats(Spell skill) {
		float[] values = getValues(skill);
		return new CastContext(values[0], values[1], values[2]);
	}
	public static float getPower(Spell skill) {
		return getValues(skill)[0];
	}
	/** Whether the stored power exceeds this skill's power cap. */
	public static boolean isPowerAboveCap(Spell skill) {
		// Skills without a power curve never count as above the cap. The 0.0001 margin stops float
		// rounding from counting as an excess.
		return skill.getPowerCurve() != null && getPower(skill) > skill.getPowerCap() + 0.0001f;
	}
	public static float getDamage(Spell skill) {
		return getValues(skill)[1];
	}
	public static float getSpeed(Spell skill) {
		return getValues(skill)[2];
	}

	/** Sets this skill's speed from a slider position. @return whether anything changed */
	public static boolean setSpeed(Spell skill, float value) {
		// The slider value goes through SPEED_CURVE. An exactly equal result returns false and
		// leaves the dirty flag unset.
		float power = CastContext.SPEED_CURVE.apply(value);
		float[] values = getValues(skill);
		if (power == values[2]) {
			return false;
		}
		values[2] = power;
		dirty = true;
		return true;
	}

	/** Sets this skill's power level from a slider position. @return whether anything changed */
	public static boolean setPower(Spell skill, float value) {
		PowerCurve powerCurve = skill.getPowerCurve();
		// Skills without a power curve ignore the power slider.
		if (powerCurve == null) {
			return false;
		}
		float power = powerCurve.apply(value);
		float[] values = getValues(skill);
		if (power == values[0]) {
			return false;
		}
		values[0] = power;
		dirty = true;
		return true;
	}

	public static boolean setDamage(Spell skill, int index) {
		// The index is clamped into the table, so -3 picks the first level and any index past the
		// end picks the last.
		float damage = CastContext.DAMAGE_LEVELS[Math.max(0, Math.min(CastContext.DAMAGE_LEVELS.length - 1, index))];
		float[] values = getValues(skill);
		if (damage == values[1]) {
			return false;
		}
		values[1] = damage;
		dirty = true;
		return true;
	}

	public static void resetToDefaults(Spell skill) {
		CastContext defaults = CastContext.defaultsFor(skill);
		float[] values = getValues(skill);
		values[0] = defaults.getPower();
		values[1] = defaults.getDamage();
		values[2] = defaults.getSpeed();
		dirty = true;
		// Unlike the setters, a reset is written to disk at once.
		saveIfDirty();

	}

	/** Writes unsaved changes to disk. */
	public static void saveIfDirty() {
		if (dirty) {
			// The flag is cleared before writing, so a failed write is not retried until the next
			// change.
			dirty = false;
			saveProperties();
		}
	}

	private static float[] getValues(Spell skill) {
		loadProperties();
				// The file is loaded first, so file values take precedence. Skills that were not
				// loaded, such as those without a power curve or any skill when there is no file,
				// get their defaults here.
				return skillValues.computeIfAbsent(skill, s -> {
			CastContext defaulted = CastContext.defaultsFor(s);
			return new float[]{ defaulted.getPower(), defaulted.getDamage(), defaulted.getSpeed() };
		});
	}

	/** Property key prefix of a skill, namespaced by its skill set. */
	private static String skillKey(Spell skill) {
		// Each stored key is this prefix plus a dot and a suffix: the skill's power key, "damage"
		// or "speed".
		return SkillSet.getSetOf(skill).id.getPath() + "." + skill.getSkillName();
	}

	private static void loadProperties() {
		if (loaded) {
			return;
		}
		// Set before reading, so a missing or unreadable file is tried only once and defaults are
		// used from then on.
		loaded = true;
		if (!Files.exists(propertiesPath)) {
			return;
		}

		Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(propertiesPath)) {
			properties.load(input);
		} catch (IOException exception) {
			ShootingStarDemo.LOGGER.error("Could not read {}", propertiesPath, exception);
			return;
		}

		// Only skills with a power curve are read from the file. Power and speed go back through
		// their curves, and damage snaps to the nearest level in DAMAGE_LEVELS.
		for (SkillSet skillSet : SkillSet.getAll()) {
			for (Spell skill : skillSet.skills) {
				PowerCurve powerCurve = skill.getPowerCurve();
				if (powerCurve == null) {
					continue;
				}
				CastContext defaults = CastContext.defaultsFor(skill);
				float powerValue = parseOrDefault(properties.getProperty(skillKey(skill) + "." + skill.getPowerKey()), defaults.getPower());
				float damageValue = parseOrDefault(properties.getProperty(skillKey(skill) + "." + "damage"), defaults.getDamage());
				float speedValue = parseOrDefault(properties.getProperty(skillKey(skill) + "." + "speed"), defaults.getSpeed());
				skillValues.put(skill, new float[]{
						powerCurve.apply(powerValue),
						CastContext.DAMAGE_LEVELS[CastContext.nearestDamageIndex(damageValue)],
						CastContext.SPEED_CURVE.apply(speedValue),
				});
			}
		}
	}

	/**
	 * A null text gives the default, "infinite" in any case gives positive infinity, and NaN or
	 * text that does not parse also gives the default.
	 */
	private static float parseOrDefault(String text, float defaultValue) {
		if (text == null) {
			return defaultValue;
		} else if (text.trim().equalsIgnoreCase("infinite")) {
			return Float.POSITIVE_INFINITY;
		}
		try {
			float value = Float.parseFloat(text.trim());
			return Float.isNaN(value) ? defaultValue : value;
		} catch (NumberFormatException ignored) {
			return defaultValue;
		}
	}

	private static void saveProperties() {
		Properties properties = new Properties();
		// Writes every skill in the map, including those that only got defaults from getValues. An
		// infinite damage is written as "infinite" so that parseOrDefault reads it back.
		for (var entry : skillValues.entrySet()) {
			properties.setProperty(skillKey(entry.getKey()) + "." + entry.getKey().getPowerKey(),
					String.format(Locale.ROOT, "%s", entry.getValue()[0]));
			float damageValue = entry.getValue()[1];
			properties.setProperty(skillKey(entry.getKey()) + "." + "damage",
					damageValue == Float.POSITIVE_INFINITY ? "infinite"
							: String.format(Locale.ROOT, "%s", damageValue));
			properties.setProperty(skillKey(entry.getKey()) + "." + "speed",
					String.format(Locale.ROOT, "%s", entry.getValue()[2]));
		}

		// Replaces the whole file; a write failure is only logged.
		try (OutputStream output = Files.newOutputStream(propertiesPath)) {
			properties.store(output, "The Shooting Star (Demo): each skill's power and damage, as set in White Space");
		} catch (IOException exception) {
			ShootingStarDemo.LOGGER.error("Could not write {}", propertiesPath, exception);
		}
	}
}
