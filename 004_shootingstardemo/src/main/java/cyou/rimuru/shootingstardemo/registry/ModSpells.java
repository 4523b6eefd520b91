/*
 * Creates the stellar remote's spell set once, at class initialization, from its id, a fixed int,
 * all of ShootingStarWeapon.values() and SpellCasting::cast; init() only forces that
 * initialization, and ModItems reading the field does the same.
 */
package cyou.rimuru.shootingstardemo.registry;

import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.star.ShootingStarWeapon;
import cyou.rimuru.shootingstardemo.star.SpellCasting;

import net.minecraft.class_2960;

public final class ModSpells {
    private ModSpells() {
    }

    public static void init() {
    }

    /** The stellar remote's spell set. */
    public static final SkillSet STELLAR_REMOTE_SPELL =
            SkillSet.create(
                    id("stellar_remote"), 0xFF3348,
                    ShootingStarWeapon.values(),
                    SpellCasting::cast
            );

    private static class_2960 id(String path) {
        return new class_2960("shooting_star_demo", path);
    }
}
