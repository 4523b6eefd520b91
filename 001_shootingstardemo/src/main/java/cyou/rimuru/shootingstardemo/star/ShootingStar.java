/*
 * A fixed catalog of four spells implementing MagicInstance. Each constant carries its id, titles,
 * packed RGB color, range, cooldown, required level and SpellConfig, and most interface getters
 * simply return those fields. Two getters are computed from the constant instead: getParameterName
 * returns "size" for TESSERACT and "power" for the others, and getPowerValue maps each constant to
 * a fixed number.
 */
package cyou.rimuru.shootingstardemo.star;

import cyou.rimuru.shootingstardemo.magic.MagicInstance;
import cyou.rimuru.shootingstardemo.magic.SpellConfig;

/**
 * The magic's catalog of shooting stars.
 */
public enum ShootingStar implements MagicInstance {
    /**
     * All four share displayName and cooldown 1200. The last SpellConfig argument of SEVEN_STARS
     * and TESSERACT calls StarMath and Tesseract, so those static calls run when this enum class
     * initializes.
     */
    THE_SHOOTING_STAR("the_shooting_star", "The Shooting Star", "SS-01 · Railgun", 0xFF3348, 526, 1200, 75,
        new SpellConfig(10.0F, 1500.0F, 200.0F, false, 1.0F)),
    GUNGNIR("gungnir", "The Shooting Star", "SS-03 · Gungnir", 0xFF5A1F, 480, 1200, 73,
        new SpellConfig(0.1F, 20.0F, 4.0F, true, 100.0F)),
    SEVEN_STARS("seven_stars", "The Shooting Star", "SS-04 · Seven Stars", 0xB8A8FF, 560, 1200, 85,
        new SpellConfig(0.1F, 10.0F, 4.0F, true, (float) StarMath.scale(1.0))),
    TESSERACT("tesseract", "The Shooting Star", "SS-05 · Tesseract", 0x7FF0FF, 682, 1200, 89,
        new SpellConfig(0.05F, 10.0F, 1.0F, true, Tesseract.scaleFor(Tesseract.sizeFor(1.0F))));

    public final String registryId;
    public final String displayName;
    public final String label;
    /**
     * Packed 0xRRGGBB, the same form SpellHelper.createDustOptions unpacks.
     */
    public final int color;
    public final int range;
    public final int cooldown;
    /**
     * Private, unlike the fields above, so it is read only through getRequiredLevel.
     */
    private final int requiredLevel;
    private final SpellConfig config;

    ShootingStar(String registryId, String displayName, String label, int color, int range, int cooldown,
        int requiredLevel, SpellConfig config) {
        this.registryId = registryId;
        this.displayName = displayName;
        this.label = label;
        this.color = color;
        this.range = range;
        this.cooldown = cooldown;
        this.requiredLevel = requiredLevel;
        this.config = config;

    }

    @Override
    public String getId() {
        return registryId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getCooldown() {
        return cooldown;
    }

    @Override
    public int getRange() {
        return range;
    }

    @Override
    public int getRequiredLevel() {
        return requiredLevel;
    }

    @Override
    public SpellConfig getConfig() {
        return config;
    }

    @Override
    public String getParameterName() {
        return this == TESSERACT ? "size" : "power";
    }

    @Override
    public float getPowerValue() {
        // A switch expression over this enum with no default compiles only while every constant
        // has a case, so adding a constant requires a new value here.
        return switch (this) {
            case THE_SHOOTING_STAR -> 300;
            case GUNGNIR -> 8;
            case SEVEN_STARS -> 2;
            case TESSERACT -> 1.0F;
        };
    }
}
