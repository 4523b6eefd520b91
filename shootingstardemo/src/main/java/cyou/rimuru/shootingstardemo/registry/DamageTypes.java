/*
 * Holds keys for two damage types under the shooting_star_demo namespace. damageSource turns a key
 * into a damage source by looking it up in the given world's registry on each call.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

public final class DamageTypes {
    public static final class_5321<class_8110> SHOOTING_STAR = createKey("shooting_star");
    public static final class_5321<class_8110> SHOOTING_STAR_HIT = createKey("shooting_star_hit");

    private DamageTypes() {
    }

    private static class_5321<class_8110> createKey(String path) {
        return class_5321.method_29179(class_7924.field_42534, class_2960.method_60655("shooting_star_demo", path));
    }

    public static class_1282 damageSource(class_3218 world, class_5321<class_8110> type, class_1297 attacker) {
        // attacker fills both entity slots, so the direct source and the causing entity are always
        // the same.
        return new class_1282(world.method_30349().method_30530(class_7924.field_42534).method_46747(type), attacker, attacker);
    }
}
