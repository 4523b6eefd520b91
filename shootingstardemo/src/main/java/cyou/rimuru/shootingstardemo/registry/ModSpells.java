/*
 * Registers one skill set, STELLAR_REMOTE, with id shooting_star_demo:stellar_remote, the value
 * 0xFF3348, every ShootingStarModel value and SpellCasting::tryCast as its cast handler. register
 * is empty, and calling it only loads the class so that registration happens.
 */
package cyou.rimuru.shootingstardemo.registry;

import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import cyou.rimuru.shootingstardemo.star.SpellCasting;

import net.minecraft.class_2960;

public final class ModSpells {
    public static final SkillSet STELLAR_REMOTE = SkillSet.register(
        createId("stellar_remote"),
        0xFF3348,
        ShootingStarModel.values(),
        SpellCasting::tryCast
    );

    private ModSpells() {
    }

    public static void register() {
    }

    private static class_2960 createId(String path) {
        return class_2960.method_60655("shooting_star_demo", path);
    }
}
