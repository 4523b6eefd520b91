/*
 * Declares two class_5321 keys in registry class_7924.field_42534 under the shooting_star_demo
 * namespace. It also builds a class_1282 by resolving a key against the given level's method_30349
 * registries at call time.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

public final class StarDamageKeys {
    public static final class_5321<class_8110> shootingStar = key("shooting_star");
    public static final class_5321<class_8110> shootingStarHit = key("shooting_star_hit");

    private StarDamageKeys() {}

    private static class_5321<class_8110> key(String name) {
        return class_5321.method_29179(class_7924.field_42534,
                class_2960.method_60655("shooting_star_demo", name));
    }

    /**
     * The key is resolved again on every call rather than cached. The attacker is passed as both
     * entity arguments.
     */
    public static class_1282 damageSource(class_3218 level, class_5321<class_8110> key, class_1297 attacker) {
        return new class_1282(
                level.method_30349().method_46762(class_7924.field_42534).method_46747(key),
                attacker,
                attacker
        );
    }
}
