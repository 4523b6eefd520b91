/*
 * Server-side utilities that the spell code calls for target filtering and collection, damage
 * through StarDamageKeys, two fixed 40-tick effects, a game-rule read, a heightmap read, dust
 * built from packed RGB, and sending particles and packets to players. The methods keep no mutable
 * state. The one shared value is BROADCAST_RANGE, which sendToNearby uses as a floor on any range
 * it is given.
 */
package cyou.rimuru.shootingstardemo.spell;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.registry.StarDamageKeys;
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
import net.minecraft.class_8710;

import org.joml.Vector3f;

/**
 * Small server-side helpers shared across the magics.
 */
public final class SpellHelper {
    /** Minimum radius used to broadcast packets to nearby clients. */
    public static final double BROADCAST_RANGE = 512.0;

    private SpellHelper() {
    }

    /** True for living entities a spell may strike. */
    public static boolean isValidTarget(class_1297 entity, class_3222 exclude) {
        // Checks run cheapest first, so an entity that is not a class_1309, fails method_5805, or
        // is a class_1531 is rejected before anything else is read.
        if (!(entity instanceof class_1309) || !entity.method_5805() || entity instanceof class_1531)
            return false;
        if (entity.method_7325())
            return false;
        // A null exclude lets every entity that passed the checks above through. Otherwise three
        // kinds are skipped: the excluded player itself, anything method_5794 reports for that
        // player, and any class_6025 whose method_6139 UUID equals the player's method_5667.
        if (exclude != null) {
            if (entity == exclude || entity.method_5794(exclude))
                return false;
            if (entity instanceof class_6025 tamed && tamed.method_6139() != null
                && exclude.method_5667().equals(tamed.method_6139()))
                return false;
        }
        return true;
    }

    /**
     * These are plain instanceof tests, so subclasses of the four classes also count.
     */
    public static boolean isBossEntity(class_1309 entity) {
        return entity instanceof class_1510 || entity instanceof class_1528 || entity instanceof class_1550
            || entity instanceof class_7260;
    }

    public static void damageWithSpell(class_3218 level, class_1309 target, class_3222 attacker,
        class_5321<class_8110> type, float damage) {
        // The source carries the attacker and the given key, so the target's own handling of
        // method_5643 decides how much of the damage lands.
        target.method_5643(StarDamageKeys.damageSource(level, type, attacker), damage);
    }

    /** Livings whose 3D distance from {@code center} is at most {@code radius}. */
    public static List<class_1309> findTargetsInRadius(class_3218 level, class_243 center, double radius,
        class_3222 exclude) {
        // The query box is a cube of side 2 × radius, so its corners reach past the sphere, and
        // the squared-distance test below trims them. Example: radius 5 gives a 10-block cube and
        // radiusSq 25. An entity offset (4, 0, 4) is inside the box but has squared distance 32,
        // so it is dropped.
        class_238 box = class_238.method_30048(center, radius * 2.0, radius * 2.0, radius * 2.0);
        double radiusSq = radius * radius;
        List<class_1309> out = new ArrayList<>();
        for (class_1309 entity : level.method_8390(class_1309.class, box,
            target -> isValidTarget(target, exclude))) {
            // Distance is measured from the entity's method_19538 point, not its box. A large mob
            // whose box overlaps the sphere but whose point lies outside it is left out.
            if (entity.method_19538().method_1025(center) <= radiusSq)
                out.add(entity);
        }
        return out;
    }

    public static void applyStunEffects(class_3222 player) {
        // Both effects last 40 ticks and take the same three boolean flags. The first uses
        // amplifier 4 and the second amplifier 0.
        player.method_6092(new class_1293(class_1294.field_5907, 40, 4, true, false, true));
        player.method_6092(new class_1293(class_1294.field_5918, 40, 0, true, false, true));
    }

    public static boolean checkGameRule(class_3218 level) {
        return level.method_8450().method_8355(class_1928.field_19388);
    }

    public static int getHeightmap(class_3218 level, int x, int z) {
        return level.method_8624(class_2902.class_2903.field_13203, x, z);
    }

    public static class_2390 createDustOptions(int color, float scale) {
        // Unpacks 0xRRGGBB into floats from 0 to 1, ignoring bits above 24. Example: 0xFF3348
        // gives r = 1.0, g = 51/255 ≈ 0.2 and b = 72/255 ≈ 0.282.
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        return new class_2390(new Vector3f(r, g, b), scale);
    }

    public static void spawnParticlesForAll(class_3218 level, class_2394 particle, double x, double y, double z,
        int count, double dx, double dy, double dz, double speed) {
        // Sends one call per player in the level, with true as the third argument, instead of a
        // single broadcast. Count, offsets and speed pass through unchanged.
        for (class_3222 player : level.method_18456()) {
            level.method_14166(player, particle, true, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /** Sends {@code packet} to players within {@link #BROADCAST_RANGE} of {@code pos}. */
    public static void sendToNearby(class_3218 level, class_243 pos, class_8710 packet) {
        sendToNearby(level, pos, BROADCAST_RANGE, packet);
    }

    /** Sends {@code packet} to players within {@code range} blocks of {@code pos}, never less than {@link #BROADCAST_RANGE}. */
    public static void sendToNearby(class_3218 level, class_243 pos, double range, class_8710 packet) {
        // Example: range 100 still searches 512 blocks, while range 800 searches 800.
        for (class_3222 player : PlayerLookup.around(level, pos, Math.max(range, BROADCAST_RANGE))) {
            ServerPlayNetworking.send(player, packet);
        }
    }
}
