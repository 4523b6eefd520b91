package cyou.rimuru.shootingstardemo.magic;

/*
 * ============================================================================
 *  THE SKILL CONTRACT
 *
 *  Every skill exposes an id, names, costs and timings. How a skill casts lives
 *  in its set's CastAction (see SkillSet).
 * ============================================================================
 */
public interface Skill {

    /** Identifier, used in the skill's resource id and translation keys. */
    String getId();

    String getGroup();

    /** Player-facing name. */
    String getDisplayName();

    int getColor();

    /** Cooldown between casts, in ticks. */
    int getCooldownTicks();

    int getDuration();

    int getDefaultKey();

    /**
     * Skills are not chargeable unless overridden.
     */
    default boolean isChargeable() {
        return false;
    }

    /** The skill's continuous power range; null for a discrete skill. */
    default ValueRange getPowerRange() {
        // Null makes PowerLevel use a power value of 1.
        return null;
    }

    /** Label for a power reading. */
    default String getPowerName() {
        return "power";
    }

    /** Upper power boundary. */
    default float getMaxPower() {
        // Defaults to PowerLevel.UNLIMITED, the last grid entry.
        return PowerLevel.UNLIMITED;
    }
}
