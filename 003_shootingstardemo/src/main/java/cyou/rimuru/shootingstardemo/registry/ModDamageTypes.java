/*
 * Names two damage types in the shooting_star_demo namespace and turns a key into a DamageSource.
 * The keys are only names; the DamageType itself is fetched from the level's registry access each
 * time a source is built.
 */
package cyou.rimuru.shootingstardemo.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class ModDamageTypes {
    private ModDamageTypes() {
    }

    private static ResourceKey<DamageType> damageTypeKey(String key) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("shooting_star_demo", key));
    }

    public static final ResourceKey<DamageType> SHOOTING_STAR = damageTypeKey("shooting_star");
    public static final ResourceKey<DamageType> SHOOTING_STAR_HIT = damageTypeKey("shooting_star_hit");

    public static DamageSource createDamageSource(ServerLevel world, ResourceKey<DamageType> damageType, Entity source) {
        // lookupOrThrow and getOrThrow throw if the damage type registry or the key's entry is
        // absent. The same entity is passed as both the direct and the causing entity.
        return new DamageSource(world.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(damageType), source, source);
    }
}
