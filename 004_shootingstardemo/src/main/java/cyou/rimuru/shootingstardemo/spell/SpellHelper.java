package cyou.rimuru.shootingstardemo.spell;

import cyou.rimuru.shootingstardemo.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.FabricPacket;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1531;
import net.minecraft.class_1550;
import net.minecraft.class_1928;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6025;
import net.minecraft.class_7260;
import net.minecraft.class_8110;

import org.joml.Vector3f;

/**
 * Shared utility for spells: target validation, damage application, entity scanning (sphere),
 * status-effect bundles, gamerule lookup, block-height resolution, and FX packet dispatch.
 */
public final class SpellHelper {
    /**
     * Default radius for sending spell packets; also the minimum radius used by
     * {@link #broadcastNear(class_3218, class_243, double, FabricPacket)}.
     */
    public static final double DEFAULT_RANGE = 512.0;

    private SpellHelper() {
    }

    /**
     * Whether {@code entity} is a live, attackable target from the view of {@code player}. Skips
     * non-living and dead entities, armor stands and spectators; with a player given, also the
     * player themselves, their teammates, and pets they own.
     *
     * @return true for valid targets
     */
    public static boolean isValidTarget(class_1297 entity, class_3222 player) {
        // Anything that is not a class_1309 is rejected before it is checked for being alive.
        if (!(entity instanceof class_1309 livingEntity)
                || !livingEntity.method_5805()
                || entity instanceof class_1531) return false;
        if (entity.method_7325()) return false;
        if (player == null) return true;
        if (entity == player || entity.method_5794(player)) return false;
        // Pets owned by this player are spared; those of others stay valid.
        if (entity instanceof class_6025 ownable
                && ownable.method_6139() != null
                && player.method_5667().equals(ownable.method_6139())) {
            return false;
        }
        return true;
    }

    /** Whether {@code entity} belongs to one of the four listed mob classes. */
    public static boolean isMonster(class_1309 entity) {
        return entity instanceof class_1510
                || entity instanceof class_1528
                || entity instanceof class_1550
                || entity instanceof class_7260;
    }

    /**
     * Damages {@code target} with a source of {@code damageKey} attributed to {@code attacker}.
     */
    public static void hurtWithSource(class_3218 world, class_1309 target,
                                      class_3222 attacker, class_5321<class_8110> damageKey,
                                      float amount) {
        target.method_5643(ModDamageTypes.getDamageSource(world, damageKey, attacker), amount);
    }

    /**
     * Every valid living target within a sphere around {@code center} with the given radius,
     * filtered by {@link #isValidTarget(class_1297, class_3222)}. Samples the cube first, then
     * narrows to the true sphere by squared distance.
     */
    public static List<class_1309> entitiesNear(class_3218 world, class_243 center, double radius,
                                                class_3222 player) {
        // The box is a cube of side 2 × radius centred on center, so it encloses the whole sphere.
        // The predicate filters during the query, before the distance check.
        class_238 box = class_238.method_30048(center, radius * 2, radius * 2, radius * 2);
        double radiusSq = radius * radius;
        List<class_1309> result = new ArrayList<>();
        for (class_1309 entity : world.method_8390(class_1309.class, box,
                entity -> isValidTarget(entity, player))) {
            // Distance is measured from one point of each entity. Part of a large entity can reach
            // into the sphere and still be left out.
            if (entity.method_19538().method_1025(center) <= radiusSq) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Gives {@code player} two status effects for 40 ticks, the first at amplifier 4, both ambient
     * and without particles.
     */
    public static void applyDebuffs(class_3222 player) {
        // Amplifier 4 is effect level 5. Forty ticks is two seconds at the normal 20 ticks per
        // second.
        player.method_6092(new class_1293(class_1294.field_5907, 40, 4, true, false, true));
        player.method_6092(new class_1293(class_1294.field_5918, 40, 0, true, false, true));
    }

    /** Reads the world's mob griefing gamerule. */
    public static boolean isRuleEnabled(class_3218 world) {
        return world.method_8450().method_8355(class_1928.field_19388);
    }

    public static int topY(class_3218 world, int x, int z) {
        // This uses the same heightmap type as SpellManager.findGroundBelow, so the two agree on
        // the top of a column.
        return world.method_8624(class_2902.class_2903.field_13203, x, z);
    }

    /**
     * Builds a colored dust-particle parameter from a 0xRRGGBB int.
     */
    public static class_2390 particleColor(int color, float scale) {
        // Bits above the low 24 are masked off. For example, 0xFF8000 gives (1.0, about 0.502,
        // 0.0).
        return new class_2390(
                new Vector3f(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                        (color & 0xFF) / 255f), scale);
    }

    /**
     * Spawns server-side particles for every player in the world, with {@code force=true} so the
     * usual distance limit does not apply.
     */
    public static void sendParticles(class_3218 world, class_2394 particle,
                                     double x, double y, double z,
                                     int count, double dx, double dy, double dz, double speed) {
        // Particles are sent to each player separately, so the sends scale with the number of
        // players in the world.
        for (class_3222 player : world.method_18456()) {
            world.method_14166(player, particle, true, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /** Sends {@code packet} to every player within {@link #DEFAULT_RANGE} of {@code pos}. */
    public static void broadcastNear(class_3218 world, class_243 pos, FabricPacket packet) {
        broadcastNear(world, pos, DEFAULT_RANGE, packet);
    }

    /**
     * Sends {@code packet} to players in {@code world} within {@code radius} blocks of {@code pos},
     * the radius being at least {@link #DEFAULT_RANGE}.
     */
    public static void broadcastNear(class_3218 world, class_243 pos, double radius, FabricPacket packet) {
        // The radius can only be widened. 100 becomes 512, and 800 stays 800.
        for (class_3222 player : PlayerLookup.around(world, pos, Math.max(radius, DEFAULT_RANGE))) {
            ServerPlayNetworking.send(player, packet);
        }
    }
}
