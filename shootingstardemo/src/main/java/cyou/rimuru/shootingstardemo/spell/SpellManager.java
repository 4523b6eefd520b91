package cyou.rimuru.shootingstardemo.spell;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.star.ChunkRefCounter;
import cyou.rimuru.shootingstardemo.star.StarCarver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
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
 * Drives all active spells, one server tick at a time.
 */
public final class SpellManager {
    private static final List<Spell> activeSpells = new ArrayList<>();
    /** Spells created mid-tick, merged into {@link #activeSpells} after the loop. */
    private static final List<Spell> pendingSpells = new ArrayList<>();
    /** True while {@link #tickAll} iterates, so new spells are deferred. */
    private static boolean ticking = false;

    private SpellManager() {
    }

    /** Ticks every active spell, draining mid-tick spells into the next tick. */
    public static void tickAll(MinecraftServer server) {
        ticking = true;
        var it = activeSpells.iterator();
        while (it.hasNext()) {
            Spell spell = it.next();
            boolean done;
            try {
                done = spell.tick();
            } catch (RuntimeException exception) {
                // A failing spell is ended instead of being retried every tick.
                ShootingStarDemo.LOGGER.error(
                        "Spell {} failed", spell.source.getId(), exception);
                done = true;
            }
            if (done) {
                spell.onEnd();
                it.remove();
            }
        }
        ticking = false;
        activeSpells.addAll(pendingSpells);
        pendingSpells.clear();
        TeleportHelper.tickBoosts(server);
        StarCarver.pruneFinished();
    }

    /** Ends and drops every spell and clears the helpers' state. */
    public static void clearAll() {
        for (Spell s : activeSpells) s.onEnd();
        activeSpells.clear();
        pendingSpells.clear();
        TeleportHelper.clearBoosts();
        StarCarver.flushAll();
        ChunkRefCounter.clear();
    }

    public static void addSpell(Spell spell) {
        if (ticking) pendingSpells.add(spell);
        else activeSpells.add(spell);

        // Send the spawn packet to players near the spell's target.
        SpellHelper.broadcastPacketNear(spell.world, spell.target, spell.getRadius(), spell.toPacket());
    }

    /** Adds the spell and sends it to every player on the server. */
    public static void addAndBroadcast(Spell spell) {
        if (ticking) pendingSpells.add(spell);
        else activeSpells.add(spell);

        SpellEffectPacket packet = spell.toPacket();
        var server = spell.world.method_8503();
        for (class_3222 player : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(player, packet);
        }
    }

    /**
     * Whether any active or pending spell uses this source, regardless of caster.
     */
    public static boolean hasActiveSpell(Skill skill) {
        for (var list : List.of(activeSpells, pendingSpells)) {
            for (Spell spell : list) {
                if (spell.source == skill) return true;
            }
        }
        return false;
    }

    /**
     * Whether any active or pending spell of this source was cast by {@code casterId}.
     */
    public static boolean hasActiveSpellFor(Skill skill, UUID casterId) {
        for (var list : List.of(activeSpells, pendingSpells)) {
            for (Spell spell : list) {
                if (spell.source == skill && spell.casterId.equals(casterId)) return true;
            }
        }
        return false;
    }

    /**
     * Where a dash-style spell lands from {@code caster}'s eye: on an aimed entity,
     * just short of a hit block, at the aimed point when looking down, and otherwise
     * {@code groundProbe} blocks ahead horizontally; the result is dropped to the ground.
     */
    public static class_243 computeLandingPos(class_3222 caster, double reach, double groundProbe) {
        class_243 eyePos = caster.method_33571();
        class_243 lookDir = caster.method_5720();
        class_239 blockHit = caster.method_5745(reach, 1.0F, false);
        class_243 blockHitPos = blockHit.method_17783() == class_239.class_240.field_1333
                ? eyePos.method_1019(lookDir.method_1021(reach)) : blockHit.method_17784();
        var targetHit = raycastTarget(caster, reach);
        class_243 landing;
        if (targetHit != null) landing = targetHit.method_73189();
        else if (blockHit.method_17783() != class_239.class_240.field_1333)
            landing = blockHitPos.method_1020(lookDir.method_1021(0.05));
        else if (lookDir.field_1351 < 0.0) landing = blockHitPos;
        else {
            class_243 flat = new class_243(lookDir.field_1352, 0.0, lookDir.field_1350);
            class_243 flatDir = flat.method_1027() < 1.0e-4 ? new class_243(0.0, 0.0, 1.0) : flat.method_1029();
            landing = eyePos.method_1019(flatDir.method_1021(groundProbe))
                    .method_38499(class_2350.class_2351.field_11052, caster.method_51469().method_31600());
        }
        return new class_243(landing.field_1352, findGroundHeight(caster.method_51469(), landing), landing.field_1350);
    }

    /** The first valid living entity along the caster's look ray, up to range or the first hit block. */
    public static class_1309 raycastTarget(class_3222 caster, double range) {
        class_243 start = caster.method_33571();
        class_239 blockHit = caster.method_5745(range, 1.0F, false);
        class_243 end = blockHit.method_17783() == class_239.class_240.field_1333
                ? start.method_1019(caster.method_5720().method_1021(range)) : blockHit.method_17784();
        class_238 area = caster.method_5829().method_18804(end.method_1020(start)).method_1014(1.0);
        class_3966 entityHit = class_1675.method_18075(
                caster, start, end, area,
                entity -> SpellHelper.isValidTarget(entity, caster),
                start.method_1025(end)
        );
        return entityHit != null && entityHit.method_17782() instanceof class_1309 living ? living : null;
    }

    /**
     * Ground Y for a dash landing: starts at the lower of the position's height and
     * the heightmap surface and walks down to the first block the heightmap counts.
     */
    private static int findGroundHeight(class_3218 world, class_243 pos) {
        int x = class_3532.method_15357(pos.field_1352);
        int z = class_3532.method_15357(pos.field_1350);
        class_2818 chunk = world.method_8497(class_4076.method_18675(x), class_4076.method_18675(z));
        class_2902.class_2903 type = class_2902.class_2903.field_13203;
        int surfaceY = Math.min(class_3532.method_15357(pos.field_1351),
                chunk.method_12005(type, x & 15, z & 15) + 1);
        class_2338.class_2339 cursor = new class_2338.class_2339();
        while (surfaceY > world.method_31607() && !type.method_16402()
                .test(chunk.method_8320(cursor.method_10103(x, surfaceY - 1, z)))) {
            surfaceY--;
        }
        return surfaceY;
    }
}
