package cyou.rimuru.shootingstardemo.spell;

import cyou.rimuru.shootingstardemo.registry.DamageTypes;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6025;
import net.minecraft.class_7260;
import net.minecraft.class_8110;
import net.minecraft.class_8710;

/**
 * Entity validation, damage, and AoE search for spells.
 */
public final class SpellHelper {
    /**
     * Minimum radius within which spell packets reach players ({@code 32 * 16} blocks).
     */
    public static final double BROADCAST_RANGE = 16.0 * 32.0;

    private SpellHelper() {
    }

    /**
     * Whether {@code entity} is something spells may affect: a living, non-spectator
     * entity that is not an armor stand, the caster, on the caster's vehicle, or
     * owned by the caster.
     */
    public static boolean isValidTarget(class_1297 entity, class_3222 caster) {
        if (!(entity instanceof class_1309 living) || !living.method_5805()) return false;
        if (entity instanceof class_1531) return false;
        if (entity.method_7325()) return false;

        // With a null caster only the living, armor stand and spectator checks apply.
        if (caster != null) {
            if (entity == caster || entity.method_5794(caster)) return false;

            // An owner reference that is null never excludes the entity. Otherwise ownership is
            // decided by comparing UUIDs.
            if (entity instanceof class_6025 ownableEntity && ownableEntity.method_66287() != null
                    && caster.method_5667().equals(ownableEntity.method_66287().method_66263())) return false;
        }
        return true;
    }

    /**
     * True for the four listed types, and for their subclasses too, since this uses instanceof.
     */
    public static boolean isBossEntity(class_1309 entity) {
        return entity instanceof class_1510 ||
                entity instanceof class_1528 ||
                entity instanceof class_1550 ||
                entity instanceof class_7260;
    }

    /** Damage of {@code type}, attributed to {@code source}. */
    public static void damageWithSource(class_3218 world, class_1309 target, class_3222 source, class_5321<class_8110> type, float damage) {
        target.method_64397(world, DamageTypes.damageSource(world, type, source), damage);
    }

    /**
     * The caster's valid targets whose position lies within {@code radius} blocks of
     * {@code center}.
     */
    public static List<class_1309> findTargetsNear(class_3218 world, class_243 center, double radius, class_3222 caster) {
        // The box is a cube 2 × radius wide, centred on center, so it only pre-filters. The exact
        // sphere test happens below.
        class_238 area = class_238.method_30048(center, radius * 2.0, radius * 2.0, radius * 2.0);
        double radiusSq = radius * radius;
        List<class_1309> targets = new ArrayList<>();
        for (var entity : world.method_8390(
                class_1309.class, area, e -> isValidTarget(e, caster))) {
            // Squared distances avoid a square root. With radius 5 the limit is 25, and an entity
            // exactly 5 blocks away still counts. Entities in the cube's corners are dropped here.
            if (entity.method_73189().method_1025(center) <= radiusSq) {
                targets.add(entity);
            }
        }
        return targets;
    }

    /** Applies two two-second ambient effects to {@code player}. */
    public static void applyStunEffects(class_3222 player) {
        // 40 ticks is two seconds at 20 ticks per second. Amplifier 4 means level five. Both
        // effects are ambient, hide particles and show the icon.
        player.method_6092(new class_1293(class_1294.field_5907, 40, 4, true, false, true));
        player.method_6092(new class_1293(class_1294.field_5918, 40, 0, true, false, true));
    }

    /** Whether the checked game rule is on in {@code world}. */
    public static boolean isRuleEnabled(class_3218 world) {
        return world.method_64395().method_76185(class_1928.field_19388);
    }

    /** Top Y of the column at ({@code x}, {@code z}) in the motion-blocking heightmap. */
    public static int getTopBlockY(class_3218 world, int x, int z) {
        return world.method_8624(class_2902.class_2903.field_13203, x, z);
    }

    /** Sends a spell packet to every player within {@link #BROADCAST_RANGE} of {@code origin}. */
    public static void broadcastPacket(class_3218 world, class_243 origin, class_8710 packet) {
        broadcastPacketNear(world, origin, BROADCAST_RANGE, packet);
    }

    /**
     * Sends to players within the larger of radius and BROADCAST_RANGE. A smaller radius never
     * narrows the reach below 512 blocks.
     */
    public static void broadcastPacketNear(class_3218 world, class_243 origin, double radius, class_8710 packet) {
        for (class_3222 player : PlayerLookup.around(world, origin, Math.max(radius, BROADCAST_RANGE))) {
            ServerPlayNetworking.send(player, packet);
        }
    }
}
