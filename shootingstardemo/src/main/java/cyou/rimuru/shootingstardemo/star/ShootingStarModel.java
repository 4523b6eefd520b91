/*
 * Defines the four fixed Shooting Star skill models as enum constants. Each constant passes its
 * Skill data through the constructor, and the overridden getters return those values unchanged.
 * Only the power name and the maximum power are chosen per constant in code rather than stored.
 * Adding a constant therefore means extending the getMaxPower switch, which has no default branch
 * and will not compile without the new case.
 */
package cyou.rimuru.shootingstardemo.star;

import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.ValueRange;

/** The selectable Shooting Star models with their stats and adjustable parameter. */
public enum ShootingStarModel implements Skill {
  THE_SHOOTING_STAR(
    "the_shooting_star",
    "The Shooting Star",
    "SS-01 · Railgun",
    0xFF3348,
    526,
    1200,
    75,
    new ValueRange(10f, 1500f, 200f, false, 1f)),
  GUNGNIR(
    "gungnir",
    "The Shooting Star",
    "SS-03 · Gungnir",
    0xFF5A1F,
    480,
    1200,
    73,
    new ValueRange(0.1f, 20f, 4f, true, 100f)
  ),
  /**
   * The last range argument comes from a Ratios.convert call made while the enum class
   * initializes, not from a literal.
   */
  SEVEN_STARS(
    "seven_stars",
    "The Shooting Star",
    "SS-04 · Seven Stars",
    0xB8A8FF,
    560,
    1200,
    85,
    new ValueRange(0.1f, 10f, 4f, true, (float) Ratios.convert(1.0))
  ),
  /**
   * The last range argument calls TesseractCarver twice when this enum first loads, so those
   * helpers must work during class initialization.
   */
  TESSERACT(
    "tesseract",
    "The Shooting Star",
    "SS-05 · Tesseract",
    0x7FF0FF,
    682,
    1200,
    89,
    new ValueRange(0.05f, 10f, 1f, true, TesseractCarver.spanFor(TesseractCarver.strengthFromScale(1.0f)))
  );

  public final String key;
  public final String group;
  public final String displayName;
  public final int color;
  public final int duration;
  public final int cooldownTicks;
  private final int defaultKey;
  /**
   * Returned as is by getPowerRange. The cap from getMaxPower is a separate per-constant value
   * that is not read from this range.
   */
  private final ValueRange stats;

  ShootingStarModel(
      String key,
      String group,
      String displayName,
      int color,
      int duration,
      int cooldownTicks,
      int defaultKey,
      ValueRange stats) {
    this.key = key;
    this.group = group;
    this.displayName = displayName;
    this.color = color;
    this.duration = duration;
    this.cooldownTicks = cooldownTicks;
    this.defaultKey = defaultKey;
    this.stats = stats;
  }

  @Override
  public String getId() {
    return key;
  }

  @Override
  public String getGroup() {
    return group;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public int getColor() {
    return color;
  }

  @Override
  public int getCooldownTicks() {
    return cooldownTicks;
  }

  @Override
  public int getDuration() {
    return duration;
  }

  @Override
  public int getDefaultKey() {
    return defaultKey;
  }

  @Override
  public ValueRange getPowerRange() {
    return stats;
  }

  @Override
  public String getPowerName() {
    // TESSERACT is the only model that labels its adjustable value as size. Every other model uses
    // power.
    return this == TESSERACT ? "size" : "power";
  }

  @Override
  public float getMaxPower() {
    return switch (this) {
      case THE_SHOOTING_STAR -> 300f;
      case GUNGNIR -> 8f;
      case SEVEN_STARS -> 2f;
      case TESSERACT -> 1f;
    };
  }
}
