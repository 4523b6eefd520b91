/*
 * Defines a fixed set of four weapon skills, each carrying display text, a color, weight, range,
 * level and a SpellConfig that is built once when the enum is initialized. The getters expose
 * these values through the Skill interface. getStatName and getMultiplier pick a value from the
 * constant's identity rather than from stored fields.
 */
package cyou.rimuru.shootingstardemo.star;

import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SpellConfig;

public enum ShootingStarWeapon implements Skill {
    THE_SHOOTING_STAR("the_shooting_star", "The Shooting Star", "SS-01 · Railgun",
            0xFF3348, 526, 1200, 75, new SpellConfig(
            10f, 1500f, 200f, false, 1f)),
    GUNGNIR("gungnir", "The Shooting Star", "SS-03 · Gungnir",
            0xFF5A1F, 480, 1200, 73, new SpellConfig(
            0.1f, 20f, 4f, true, 100f)),
    SEVEN_STARS("seven_stars", "The Shooting Star", "SS-04 · Seven Stars",
            0xB8A8FF, 560, 1200, 85, new SpellConfig(
            0.1f, 10f, 4f, true, (float) StarCurve.curveAt(1.0))),
    TESSERACT("tesseract", "The Shooting Star", "SS-05 · Tesseract",
            0x7FF0FF, 682, 1200, 89, new SpellConfig(
            0.05f, 10f, 1f, true, TesseractSpell.sizeFor(TesseractSpell.powerToScale(1f)))),
    ;

    public final String key;
    public final String title, designation;
    public final int color, weight, range;
    private final int level;
    private final SpellConfig config;

    ShootingStarWeapon(String key, String title, String designation,
                       int color, int weight, int range, int level,
                       SpellConfig config) {
        this.key = key;
        this.title = title;
        this.designation = designation;
        this.color = color;
        this.weight = weight;
        this.range = range;
        this.level = level;
        this.config = config;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDesignation() {
        return designation;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getRange() {
        return range;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public SpellConfig getConfig() {
        return config;
    }

    @Override
    public String getStatName() {
        // Only TESSERACT reports "size"; every other constant reports "power".
        return this == TESSERACT ? "size" : "power";
    }

    @Override
    public float getMultiplier() {
        // The switch has no default and covers every constant, so adding a constant without its
        // own case stops compilation.
        return switch (this) {
            case THE_SHOOTING_STAR -> 300f;
            case GUNGNIR -> 8.0f;
            case SEVEN_STARS -> 2f;
            case TESSERACT -> 1f;
        };
    }
}
