package cyou.rimuru.shootingstardemo.spell;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.net.SpellFxPacket;
import cyou.rimuru.shootingstardemo.star.ChunkCarver;
import cyou.rimuru.shootingstardemo.star.LightHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_4076;
import net.minecraft.server.MinecraftServer;

/**
 * The server's registry of running spells. Ticks them, prunes finished ones, and sends the
 * one-shot FX packet when a new one starts.
 */
public final class SpellManager {
    /**
     * These lists are static, shared server-wide and have no locking, so every call here must come
     * from one thread.
     */
    private static final List<Spell> activeSpells = new ArrayList<>();
    /**
     * Spells registered while {@link #tickAll} is iterating {@link #activeSpells}. Moved over once
     * the loop ends, so they first tick on the next tick.
     */
    private static final List<Spell> pendingSpells = new ArrayList<>();
    private static boolean ticking;

    private SpellManager() {
    }

    public static void tickAll(MinecraftServer server) {
        // While this flag is set, register sends new spells to pendingSpells. Adding to
        // activeSpells during the iteration would throw ConcurrentModificationException.
        ticking = true;
        Iterator<Spell> iterator = activeSpells.iterator();
        while (iterator.hasNext()) {
            Spell spell = iterator.next();
            boolean finished;
            try {
                finished = spell.tick();
            } catch (RuntimeException e) {
                // One misbehaving spell must never take the whole tick loop down with it.
                ShootingStarDemo.LOGGER.error("Spell {} failed", spell.caster.getId(), e);
                // A spell that throws is treated as finished, so it still gets onRemoved and is
                // dropped rather than failing again every tick.
                finished = true;
            }
            if (finished) {
                spell.onRemoved();
                iterator.remove();
            }
        }
        // The flag is cleared before pending spells are moved over, so later registrations go
        // straight into activeSpells.
        ticking = false;
        activeSpells.addAll(pendingSpells);
        pendingSpells.clear();
        // Players who have landed are no longer weightless — strip the state server-side.
        WeightlessSpells.tick(server);
        ChunkCarver.dropFinished();
    }

    /**
     * Ends every running spell, drops pending ones, and resets the weightless and star state.
     */
    public static void clearAll() {
        // Only running spells get onRemoved. Pending ones are dropped without it.
        activeSpells.forEach(Spell::onRemoved);
        activeSpells.clear();
        pendingSpells.clear();
        WeightlessSpells.clear();
        ChunkCarver.flushAll();
        LightHelper.reset();
    }

    public static void register(Spell spell) {
        if (ticking) pendingSpells.add(spell); else activeSpells.add(spell);
        // The start packet goes out at once, even when the spell is only pending. It is centred on
        // target, not on the caster.
        SpellHelper.broadcastNear(spell.world, spell.target, spell.getRange(), spell.toPacket());
    }

    /**
     * Registers {@code spell} and sends its start packet to every online player, regardless of
     * distance.
     */
    public static void registerAndSync(Spell spell) {
        if (ticking) pendingSpells.add(spell); else activeSpells.add(spell);
        SpellFxPacket packet = spell.toPacket();
        // This sends to every player on the server, including players in other worlds.
        for (class_3222 player : spell.world.method_8503().method_3760().method_14571()) {
            ServerPlayNetworking.send(player, packet);
        }
    }

    /** Whether any running or pending spell belongs to this caster. */
    public static boolean isCasting(Skill skill) {
        for (var list : List.of(activeSpells, pendingSpells)) {
            for (Spell spell : list) {
                // Skills are compared by identity, not equals.
                if (spell.caster == skill) return true;
            }
        }
        return false;
    }

    /** Whether any running or pending spell of this caster belongs to this player. */
    public static boolean isCastingBy(Skill skill, UUID ownerId) {
        for (var list : List.of(activeSpells, pendingSpells)) {
            for (Spell spell : list) {
                if (spell.caster == skill && spell.ownerId.equals(ownerId)) return true;
            }
        }
        return false;
    }

    /**
     * Where a spell aimed by {@code player} up to `distance` lands: a target entity in reach, just
     * before a hit block, the miss point when looking down, otherwise a point `horizontalDistance`
     * ahead at the world's top. The result is then dropped onto the ground beneath that point.
     */
    public static class_243 findAimPoint(class_3222 player, double distance, double horizontalDistance) {
        class_243 eyePos = player.method_33571();
        class_243 look = player.method_5720();
        // When the ray hits nothing, endPos is the point a full distance along the look vector.
        class_239 blockHitResult = player.method_5745(distance, 1.0F, false);
        class_243 endPos = blockHitResult.method_17783() == class_239.class_240.field_1333
                ? eyePos.method_1019(look.method_1021(distance))
                : blockHitResult.method_17784();
        class_1309 entityHit = findHitEntity(player, distance);

        class_243 airPoint;
        if (entityHit != null) {
            airPoint = entityHit.method_19538();
        } else if (blockHitResult.method_17783() != class_239.class_240.field_1333) {
            // Backing off 0.05 along the look vector keeps the point in front of the hit face
            // rather than inside the block.
            airPoint = endPos.method_1020(look.method_1021(0.05));
        } else if (look.field_1351 < 0) {
            airPoint = endPos;
        } else {
            class_243 horizontal = new class_243(look.field_1352, 0, look.field_1350);
            // When looking almost straight up, the horizontal part has squared length below
            // 0.0001, meaning a length under 0.01. It then has no stable direction, so +Z is used.
            if (horizontal.method_1027() < 0.0001) {
                horizontal = new class_243(0, 0, 1);
            } else {
                horizontal = horizontal.method_1029();
            }
            airPoint = eyePos.method_1019(horizontal.method_1021(horizontalDistance))
                    .method_38499(class_2350.class_2351.field_11052, player.method_37908().method_31600() - 1);
        }
        // Every branch, including an entity hit, is dropped onto the ground below its x and z.
        return new class_243(airPoint.field_1352, findGroundBelow(player.method_51469(), airPoint), airPoint.field_1350);
    }

    public static class_1309 findHitEntity(class_3222 player, double distance) {
        class_243 eyePos = player.method_33571();
        class_243 look = player.method_5720();
        // The block ray is repeated here so this method works on its own. An entity behind a hit
        // block lies beyond endPos and is not found.
        class_239 blockHitResult = player.method_5745(distance, 1.0F, false);
        class_243 endPos = blockHitResult.method_17783() == class_239.class_240.field_1333
                ? eyePos.method_1019(look.method_1021(distance))
                : blockHitResult.method_17784();
        // The search box is the player's box stretched along the ray and grown by 1. Candidates
        // are limited to the squared length of the ray.
        class_3966 entityHitResult = class_1675.method_18075(player, eyePos, endPos,
                player.method_5829().method_18804(endPos.method_1020(eyePos)).method_1014(1.0),
                entity -> SpellHelper.isValidTarget(entity, player), eyePos.method_1025(endPos));
        return entityHitResult != null
                && entityHitResult.method_17782() instanceof class_1309 living
                ? living : null;
    }

    private static int findGroundBelow(class_3218 world, class_243 pos) {
        // Flooring, together with x & 15 below, maps negative coordinates correctly. For example,
        // -0.5 floors to -1, which is chunk -1, local column 15.
        int x = class_3532.method_15357(pos.field_1352);
        int z = class_3532.method_15357(pos.field_1350);
        class_2818 chunk = world.method_8497(class_4076.method_18675(x), class_4076.method_18675(z));
        class_2902.class_2903 type = class_2902.class_2903.field_13203;
        // The scan starts at the point's own height or one above the column's heightmap top,
        // whichever is lower.
        int top = Math.min(class_3532.method_15357(pos.field_1351), chunk.method_12005(type, x & 15, z & 15) + 1);
        class_2338.class_2339 scratch = new class_2338.class_2339();
        int y = top;
        // Without a matching block, the scan ends at the world's minimum y, which is then
        // returned.
        while (y > world.method_31607() && !type.method_16402().test(
                chunk.method_8320(scratch.method_10103(x, y - 1, z)))) {
            y--;
        }
        return y;
    }
}
