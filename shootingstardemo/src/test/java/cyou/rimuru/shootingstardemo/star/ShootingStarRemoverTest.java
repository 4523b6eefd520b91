/*
 * Tests ShootingStarRemover directly and the server stop during live spells. The first test hits a
 * 1e6-health mob carrying a rider, then a player whom damage cannot reach, and checks removal,
 * death and log lines. It then checks that, within the expiry, the same UUID reloaded and a mob
 * just spawned nearby are removed, and that nothing is removed once the expiry has passed. The
 * second test casts two spells, ticks until both hold chunk tickets, stops the game, and checks
 * that the tickets are gone and no Tesseract cell was applied.
 */
package cyou.rimuru.shootingstardemo.star;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_3215;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Launcher;
import standin.Network;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShootingStarRemoverTest {
    static final Launcher GAME = TestGame.get();
    /**
     * A zombie type 0.6 wide and 1.95 tall, shared by every mob this class spawns.
     */
    static final class_1299<class_1309> ZOMBIE = class_1299.of("minecraft:zombie", 0.6F, 1.95F);

    @AfterAll
    static void endSpells() { SpellManager.clearAll(); }

    /** A mob at (x, z); with {@code uuid}, the same entity loaded again. */
    static class_1309 mob(double x, double z, float health, UUID uuid) {
        // Given a UUID, the mob is built with that UUID, so the world treats it as the earlier
        // entity coming back.
        class_1309 mob = uuid == null ? new class_1309(ZOMBIE, GAME.world, health) : new class_1309(ZOMBIE, GAME.world, health, uuid) {};
        // Y -57 stands the mob on the grass layer at -58.
        mob.setPos(x, -57, z);
        return GAME.world.addEntity(mob);
    }

    /**
     * Removal is detected by the mob's absence from the world's entity list.
     */
    static boolean inWorld(class_1309 mob) {
        return GAME.world.allEntities().contains(mob);
    }

    @Test
    void entityTheHitDoesNotKillIsRemovedAndRemovedAgainWhenItComesBack() {
        class_3222 caster = TestGame.player(-5000.5, 0.5);
        // A health of 1e6 keeps the hit from killing the giant, so it must be removed instead.
        class_1309 giant = mob(-5010.5, 0.5, 1e6F, null), rider = mob(-5010.5, 0.5, 20F, null);
        // The rider is mounted so the test also checks that it leaves the world along with its
        // mount.
        rider.startRiding(giant);
        // Only log lines written after this mark are read by linesSince.
        int mark = TestGame.mark();
        ShootingStarRemover.damageOrRemove(GAME.world, giant, caster, PowerLevel.UNLIMITED);
        assertFalse(inWorld(giant) || inWorld(rider));
        // Health unchanged shows the giant was removed rather than damaged down.
        assertEquals(1e6F, giant.method_6032());
        // A player whom no damage gets through to is killed all the same.
        class_3222 braced = TestGame.player(-5020.5, 0.5);
        braced.method_6092(new class_1293(class_1294.field_5907, 100, 4, false, false, false));
        ShootingStarRemover.damageOrRemove(GAME.world, braced, caster, PowerLevel.UNLIMITED);
        // method_5805 false means the braced player is no longer alive.
        assertFalse(braced.method_5805());
        List<String> lines = TestGame.linesSince(mark);
        assertTrue(lines.contains("[death] " + braced + " was killed by shooting_star by " + caster));
        assertTrue(lines.contains("[entity] removed " + giant + " (killed)"));
        // The caster's client is told to drop the giant by its network id.
        assertTrue(lines.contains("[packet] to " + caster + ": remove entities [" + giant.method_5628() + "]"));

        // Within the expiry: the entity loaded again is removed, and so is a mob just spawned nearby; an older one stays.
        class_1309 again = mob(-5010.5, 0.5, 1e6F, giant.method_5667()), spawned = mob(-5004.5, 0.5, 20F, null),
                older = mob(-5004.5, 4.5, 20F, null);
        // Setting field_6012 to 1 is what sets older apart from spawned, apart from a 4-block z
        // offset.
        older.field_6012 = 1;
        // One tick runs the removal of returning and newly spawned entities.
        GAME.tick();
        assertFalse(inWorld(again) || inWorld(spawned));
        assertTrue(inWorld(older));
        // Past the expiry (20 s) nothing is removed any more.
        GAME.command("tick 400");
        // The giant's UUID again, now after the expiry.
        class_1309 late = mob(-5010.5, 0.5, 1e6F, giant.method_5667());
        GAME.tick();
        assertTrue(inWorld(late));
    }

    @Test
    @Order(Integer.MAX_VALUE) // the server stop comes last
    void serverStopEndsTheCarversAndReleasesEveryTicket() {
        // Slot 1 is cast at x -5500 and slot 3 at x -5800, each with its own last argument.
        for (int[] cast : new int[][] {{-5500, 1}, {-5800, 3}}) {
            class_3222 caster = TestGame.player(cast[0] + 0.5, -29.5);
            caster.setRotation(0, 3.1F);
            Network.sendToServer(caster, new CastPacket(cast[1], 0.05F, PowerLevel.UNLIMITED, cast[1] == 1 ? 2.5F : 3F));
        }
        // Gungnir (power bounded to 0.1) at step 372 is half way through its crater; the Tesseract's first cells are building.
        GAME.command("tick 150");
        // This ticket map is queried again after the stop.
        Map<class_3215.Ticket, Integer> tickets = GAME.world.method_14178().getTickets();
        // Chunk x -375 to -312 is blocks -6000 to -4977, covering both casts' chunks, -344 and
        // -363.
        Predicate<class_3215.Ticket> here = t -> t.pos().field_9181 >= -375 && t.pos().field_9181 <= -312;
        // Gungnir holds single chunks (radius 0) and the Tesseract holds radius 1.
        assertTrue(tickets.keySet().stream().anyMatch(t -> here.test(t) && t.type().toString().endsWith("gungnir") && t.radius() == 0));
        assertTrue(tickets.keySet().stream().anyMatch(t -> here.test(t) && t.type().toString().endsWith("tesseract") && t.radius() == 1));

        GAME.stop();
        assertTrue(tickets.keySet().stream().noneMatch(here));
        // All 32 x 32 surface blocks of the Tesseract's grid are still grass.
        assertEquals(32 * 32, GAME.countBlocks(new class_2338(-5808, -58, -16), new class_2338(-5777, -58, 15))
                .get("minecraft:grass_block"), "no cell built before the stop is applied");
    }
}
