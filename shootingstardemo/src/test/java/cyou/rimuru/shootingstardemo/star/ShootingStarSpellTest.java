package cyou.rimuru.shootingstardemo.star;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.Network;

/** SS-01 The Shooting Star, cast the client's way and run in the stand-in world (x 1000 to 1700). */
class ShootingStarSpellTest {
    static final Launcher game = TestGame.get();
    /**
     * The cast packet names the spell by its slot index, not by the spell itself.
     */
    static final int SLOT = SkillSet.getIndex(ShootingStarModel.THE_SHOOTING_STAR);

    @AfterEach
    void endSpells() {
        // Ends any spell a test left running, so the next test starts with none active for its
        // caster.
        SpellManager.clearAll();
    }

    static class_1309 zombie(double x, double z) {
        // Every zombie starts at 20 health, the figure the hits are checked against. At Y -57 it
        // stands on the grass layer at Y -58.
        class_1309 mob = new class_1309(class_1299.of("minecraft:zombie", 0.6F, 1.95F), game.world, 20F);
        mob.setPos(x, -57, z);
        game.world.addEntity(mob);
        return mob;
    }

    static SpellEffectPacket effect(class_3222 player) {
        // This gives null when no effect packet reached the player. The test uses that to tell who
        // was outside the effect's reach.
        return (SpellEffectPacket) Network.takeClientInbox(player).stream()
                .filter(p -> p instanceof SpellEffectPacket).findFirst().orElse(null);
    }

    /** The mod's tickets of {@code type} held in the tests' region (x > 0), as "pos r=radius xholds". */
    static List<String> tickets(String type) {
        // Only chunks at x > 0 count, so tickets from tests at negative x are left out. The map
        // value is how many times the ticket is held.
        return game.world.method_14178().getTickets().entrySet().stream()
                .filter(e -> e.getKey().type().toString().equals("shooting_star_demo:" + type) && e.getKey().pos().field_9181 > 0)
                .map(e -> e.getKey().pos() + " r=" + e.getKey().radius() + " x" + e.getValue()).toList();
    }

    @Test
    void castCarvesTheCraterHitsInRangeAndReleasesItsTicket() {
        // The player named near stands about 5 blocks from the impact, so it gets both the effect
        // and the hit. The player named far is some 700 blocks off, so it gets neither.
        class_3222 caster = TestGame.player(1000.5, 0.5), near = TestGame.player(1003.5, 24.5), far = TestGame.player(1700.5, 0.5);
        caster.setRotation(0, 4.4F); // down at the ground some 20 blocks south
        // These zombies stand about 4.0 and 4.6 blocks from the impact. The one named beyond
        // stands about 14.1 blocks away.
        List<class_1309> mobs = List.of(zombie(1004.5, 20.5), zombie(997.5, 23.5));
        class_1309 beyond = zombie(1014.5, 21.5);
        game.tick(); // prints the blocks other tests changed outside a tick
        // The mark is taken before the cast, so the lines read later come only from this cast.
        int mark = TestGame.mark();
        Network.sendToServer(caster, new CastPacket(SLOT, 10F, 8F, 3F));

        SpellEffectPacket fx = effect(caster);
        // The effect packet's velocity fields carry the impact point: the caster's own column x
        // 1000.5 (yaw 0), Y -57, and z about 20.
        double tx = fx.velocityX(), tz = fx.velocityZ();
        assertEquals(1000.5, tx, 1e-9);
        assertEquals(-57, fx.velocityY());
        assertEquals(20, tz, 2);
        assertNotNull(effect(near));
        assertNull(effect(far));
        class_1923 chunk = new class_1923(class_2338.method_49637(tx, -57, tz));
        // While the spell runs, the impact chunk is held by a single ticket of radius 2.
        assertEquals(List.of(chunk + " r=2 x1"), tickets("shooting_star"));

        for (int ticks = 0; SpellManager.hasActiveSpellFor(ShootingStarModel.THE_SHOOTING_STAR, caster.method_5667()); ticks++) {
            // This bound makes a spell that never ends fail the test instead of hanging it.
            assertTrue(ticks < 200);
            game.tick();
        }
        assertEquals(List.of(), tickets("shooting_star"));
        List<String> lines = TestGame.linesSince(mark);
        // The carver held each chunk it carved with a ticket of its own, now released too.
        assertTrue(lines.stream().anyMatch(l -> l.matches("\\[ticket\\] added \\d+ x shooting_star_demo:shooting_star r=0 .*")));
        for (class_1309 mob : mobs) {
            // A zombie counts as hit if it was removed or is below its starting 20 health.
            assertTrue(mob.method_31481() || mob.method_6032() < 20, mob + " was not hit");
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("[damage] " + mob + " took 8.0 from shooting_star_hit by " + caster)));
        }
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[damage] " + near + " took 8.0 from shooting_star_hit")));
        assertEquals(20, beyond.method_6032());

        // The bowl: grass gone within the radius (less its one-block rim), kept beyond it; cleared to bedrock under the target.
        int x0 = 1000 - 12, z0 = (int) tz - 12;
        for (int x = x0; x <= x0 + 24; x++)
            for (int z = z0; z <= z0 + 24; z++) {
                // The distance is measured from each block's centre. The ring from 9 to 10 is the
                // rim and is not checked.
                double d = Math.hypot(x + 0.5 - tx, z + 0.5 - tz);
                class_2680 top = game.world.method_8320(new class_2338(x, -58, z));
                if (d <= 9) assertTrue(top.method_26215(), x + " " + z + " " + top);
                if (d > 10) assertTrue(top.method_27852(class_2246.field_10219), x + " " + z + " " + top);
            }
        Map<String, Integer> column = game.countBlocks(new class_2338(1000, -64, (int) tz), new class_2338(1000, -58, (int) tz));
        // The column from Y -64 to Y -58 holds 7 blocks: 6 are carved to air, with bedrock at the
        // bottom.
        assertEquals(Map.of("minecraft:air", 6, "minecraft:bedrock", 1), column);

        // Every carved block was counted as changed, and the launcher's blocks command shows the same box.
        long changed = lines.stream().filter(l -> l.matches("\\[blocks\\] \\d+ changed in tick \\d+"))
                .mapToLong(l -> Long.parseLong(l.split(" ")[1])).sum();
        class_2338 from = new class_2338(x0, -64, z0), to = new class_2338(x0 + 24, -58, z0 + 24);
        Map<String, Integer> box = game.countBlocks(from, to);
        // This holds only if the box had no air before the cast, so every air block in it was
        // carved.
        assertEquals(changed, (long) box.get("minecraft:air"));
        int at = TestGame.mark();
        game.command("blocks " + x0 + " -64 " + z0 + " " + (x0 + 24) + " -58 " + (z0 + 24));
        assertEquals(List.of("[blocks] " + box), TestGame.linesSince(at));
        // Its entities command lists the mobs left with their health, the removed ones not.
        at = TestGame.mark();
        game.command("entities");
        List<String> listed = TestGame.linesSince(at);
        for (class_1309 mob : List.of(mobs.get(0), mobs.get(1), beyond))
            assertEquals(!mob.method_31481(), listed.stream().anyMatch(l -> l.startsWith("[entity] " + mob + " at ") && l.endsWith(" health " + mob.method_6032())));
    }

    @Test
    void secondCastWhileTheSpellIsActiveIsRefused() {
        class_3222 caster = TestGame.player(1500.5, 0.5);
        caster.setGameMode("creative"); // a creative cast recharges in 20 ticks, well before the spell ends
        caster.setRotation(0, 4.4F);
        Network.sendToServer(caster, new CastPacket(SLOT, 10F, 8F, 1F));
        for (int i = 0; i < 20; i++) game.tick();
        Network.takeClientInbox(caster);
        int mark = TestGame.mark();
        Network.sendToServer(caster, new CastPacket(SLOT, 10F, 8F, 1F));
        assertTrue(TestGame.linesSince(mark).stream().anyMatch(l ->
                l.startsWith("[actionbar]") && l.endsWith("SS-01 · Railgun is already on its way")));
        assertTrue(Network.takeClientInbox(caster).isEmpty());
    }
}
