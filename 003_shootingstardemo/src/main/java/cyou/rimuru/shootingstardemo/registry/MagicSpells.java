/*
 * Holds the mod's one spell definition, registered through SkillSet.register when this class is
 * first loaded; ModItems hands it to the stellar remote item.
 */
package cyou.rimuru.shootingstardemo.registry;

import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.star.StrikeEvacuator;
import cyou.rimuru.shootingstardemo.star.StarType;

import net.minecraft.resources.Identifier;

public final class MagicSpells {
    private MagicSpells() {
    }

    /**
     * Passes every StarType value and a reference to StrikeEvacuator.launchStrike, along with the
     * id and the numeric argument.
     */
    public static final SkillSet STELLAR_REMOTE_SPELL = SkillSet.register(
            shootingStarId("stellar_remote"),
            0xFF3348,
            StarType.values(),
            StrikeEvacuator::launchStrike);

    /**
     * Empty on purpose: calling it loads the class, which runs the static registration above.
     */
    public static void register() {
    }

    private static Identifier shootingStarId(String path) {
        return Identifier.fromNamespaceAndPath("shooting_star_demo", path);
    }
}
