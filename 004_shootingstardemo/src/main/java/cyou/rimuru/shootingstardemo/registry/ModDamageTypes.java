/*
 * Declares two damage-type registry keys under shooting_star_demo and turns one of them into a
 * damage source against a given level's registry.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

/** Damage types dealt by the shooting star. */
public final class ModDamageTypes {
    private ModDamageTypes() {
    }

    public static final class_5321<class_8110> SHOOTING_STAR = key("shooting_star");
    public static final class_5321<class_8110> SHOOTING_STAR_HIT = key("shooting_star_hit");

    private static class_5321<class_8110> key(String name) {
        return class_5321.method_29179(class_7924.field_42534, new class_2960("shooting_star_demo", name));
    }

    /**
     * Resolves the key through the registry the level returns for class_7924.field_42534 and
     * passes entity as both entity arguments of class_1282.
     */
    public static class_1282 getDamageSource(class_3218 level, class_5321<class_8110> damageType, class_1297 entity) {
        class_2378<class_8110> registry = level.method_30349().method_46762(class_7924.field_42534);
        return new class_1282(registry.method_46747(damageType), entity, entity);
    }
}
