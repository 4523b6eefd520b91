/*
 * Defines extra magics for the stellar remote set and splices each into that set's list right
 * after the magic whose id it names. Other sets pass through unchanged; fromId maps an id back to
 * an entry.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.registry.ModSpells;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Extra magics inserted into the stellar remote set, each after the magic whose id it names.
 */
public enum ShootingStarMagic implements Skill {
    MERIDIAN("meridian", "SS-02 · Meridian", 0xFFB347, 40_000,
        "the_shooting_star"),
    ORRERY("orrery", "SS-06 · Orrery", 0xFFC46B, 50_000,
        "tesseract");

    private final String id;
    private final String displayName;
    private final int color;
    private final int cost;
    private final String requiredId;

    ShootingStarMagic(String id, String displayName, int color, int cost,
                      String requiredId) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
        this.cost = cost;
        this.requiredId = requiredId;
    }

    @Override public String getId() { return id; }
    @Override public String getGroup() { return "The Shooting Star"; }
    @Override public String getDisplayName() { return displayName; }
    @Override public int getColor() { return color; }
    @Override public int getCooldownTicks() { return 0; }
    @Override public int getDuration() { return 0; }
    @Override public int getDefaultKey() { return 0; }

    /**
     * Other sets get their own list back, while the stellar remote gets a new copy, so inserting
     * here never changes set.skills.
     */
    static List<Skill> getMagics(SkillSet set) {
        if (set != ModSpells.STELLAR_REMOTE) return set.skills;
        List<Skill> out = new ArrayList<>(set.skills);
        for (ShootingStarMagic star : values()) {
            // at ends one past the last match, or stays 0 without one, inserting at the front.
            // Example: [a, the_shooting_star, b] puts MERIDIAN at index 2.
            int at = 0;
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i).getId().equals(star.requiredId)) at = i + 1;
            }
            out.add(at, star);
        }
        return out;
    }

    /**
     * Unknown ids give null.
     */
    static ShootingStarMagic fromId(String id) {
        for (ShootingStarMagic magic : values()) if (magic.id.equals(id)) return magic;
        return null;
    }

    /**
     * Locale.ROOT fixes the comma grouping, so 40_000 formats as "40,000".
     */
    String formatCost() {
        return String.format(Locale.ROOT, "%,d", cost);
    }
}
