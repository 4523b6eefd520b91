/*
 * Tests the Tesseract spell and the SectionSnapshot it carves from. The first test casts slot 3
 * and works out the grid origin from the effect packet's target. It places a mob in the grid and,
 * part way through, writes a block into one cell's chunk from outside the spell. After ticking
 * until the spell ends, it checks the builder thread, the replaced section, the dug cells with
 * their hue rims, the cage, the log line for the redone cell, the mob's removal and the released
 * tickets. The second test checks that a snapshot notices a write only to a chunk it holds, and
 * only until flushLight releases it.
 */
package cyou.rimuru.shootingstardemo.star;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.ShootingStarLogger;
import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.Network;

class TesseractCarverTest {
    static final Launcher GAME = TestGame.get();

    /**
     * Runs once after all tests and ends any spell still active.
     */
    @AfterAll
    static void endSpells() { SpellManager.clearAll(); }

    @Test
    void castCarvesTheCellsFromSnapshotsAndDrawsTheHueCage() throws Exception {
        // The caster stands at x -4000.5, inside chunk x -251.
        class_3222 caster = TestGame.player(-4000.5, -29.5);
        caster.setRotation(0, 3.1F);
        // The inbox is emptied so the effect packet found below belongs to this cast.
        Network.takeClientInbox(caster);
        // Keeps the lowest section of chunk (-250, 0), blocks x -4000 to -3985, to compare its
        // identity after the carve.
        class_2826 liveSection = GAME.world.method_8497(-250, 0).method_12006()[0];
        int mark = TestGame.mark();
        // Slot 3 with power 0.05 and UNLIMITED power level.
        Network.sendToServer(caster, new CastPacket(3, 0.05F, PowerLevel.UNLIMITED, 3F));
        SpellEffectPacket fx = (SpellEffectPacket) Network.takeClientInbox(caster).stream()
                .filter(p -> p instanceof SpellEffectPacket).findFirst().orElseThrow();
        // The effect packet's velocity fields hold the impact point.
        class_243 target = new class_243(fx.velocityX(), fx.velocityY(), fx.velocityZ());
        // Strength 0.125: a 32-block grid of 4-block cells on the chunk corner nearest the impact.
        int x0 = TesseractCarver.originFor(target.field_1352, 32), z0 = TesseractCarver.originFor(target.field_1350, 32);
        // -4016 is a multiple of 16, so the grid's x span -4016 to -3985 covers exactly chunks
        // -251 and -250.
        assertEquals(-4016, x0);
        class_1309 mob = new class_1309(class_1299.of("minecraft:zombie", 0.6F, 1.95F), GAME.world, 20F);
        // The mob stands 10.5 blocks into the grid on both axes, inside a cell that is carved.
        mob.setPos(x0 + 10.5, -57, z0 + 10.5);
        GAME.world.addEntity(mob);

        // The log's size before the run lets the check below read only the text written after it.
        long logged = Files.size(ShootingStarLogger.logFilePath());
        // Step 450: the centre cells are building; another carve writes into the chunk of cell 36 meanwhile.
        GAME.command("tick 151");
        // x -3999 lies in chunk -250, inside the grid, and is the write that forces cell 36 to be
        // carved block by block.
        StarCarver.writeBlocks(GAME.world, Map.of(new class_2338(-3999, -58, 1), class_2246.field_10340.method_9564()));
        // ticks resumes from the 151 already run; the assert below confirms the spell ended before
        // the 400 limit.
        int ticks = 151;
        while (SpellManager.hasActiveSpell(ShootingStarModel.TESSERACT) && ticks++ < 400) GAME.tick();
        assertTrue(ticks < 400);
        // The cells are built on a separate thread, named "Tesseract builder".
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Tesseract builder")));
        // The cells' sections were replaced by the carved snapshot copies, not written in place.
        assertNotSame(liveSection, GAME.world.method_8497(-250, 0).method_12006()[0]);
        // Each of the 64 cells is dug to its floor at Y -62, rimmed with 12 hue blocks; its ground is lifted above.
        assertEquals(64 * 12, GAME.countBlocks(new class_2338(x0, -62, z0), new class_2338(x0 + 31, -62, z0 + 31))
                .get("shooting_star_demo:lattice_edge"));
        // Five layers, Y -61 to -57, over 32 x 32 columns give 5120 air blocks.
        assertEquals(32 * 32 * 5, GAME.countBlocks(new class_2338(x0, -61, z0), new class_2338(x0 + 31, -57, z0 + 31))
                .get("minecraft:air"));
        // The cage: two frames of hue blocks, hue 0 at their bottom and 6 at their top.
        int cx = x0 + 16, cz = z0 + 16;
        // cx = x0 + 16 is the grid centre; the cage's corners lie 7 blocks out, hue 0 at Y 85 and
        // hue 6 at Y 99.
        assertEquals(ModBlocks.HueBlock.stateForHue(0), GAME.world.method_8320(new class_2338(cx - 7, 85, cz - 7)));
        assertEquals(ModBlocks.HueBlock.stateForHue(6), GAME.world.method_8320(new class_2338(cx + 7, 99, cz + 7)));
        assertTrue(Files.readString(ShootingStarLogger.logFilePath()).substring((int) logged)
                .contains("Tesseract: cell 36's land changed while it was built, carving it block by block"));
        List<String> lines = TestGame.linesSince(mark);
        assertTrue(mob.method_31481() && lines.contains("[entity] removed " + mob + " (killed)"));
        // Chunk x strictly between -260 and -240 covers both grid chunks; none may still hold a
        // ticket.
        assertTrue(GAME.world.method_14178().getTickets().keySet().stream().noneMatch(t -> t.pos().field_9181 < -240 && t.pos().field_9181 > -260));
    }

    @Test
    void aSnapshotSeesItsChunkChangedByAnotherWriteAndOnlyWhileItHoldsIt() {
        // The packed chunk position of (-300, 0), whose blocks span x -4800 to -4785.
        long held = class_1923.method_8331(-300, 0);
        GAME.world.method_8497(-300, 0);
        // Both chunks are loaded so the writes below land in loaded chunks.
        GAME.world.method_8497(-300, 1);
        Long2ObjectOpenHashMap<int[]> ranges = new Long2ObjectOpenHashMap<>();
        // The held chunk covers one 16-high section, Y -64 to -49.
        ranges.put(held, new int[] {-64, -49});
        SectionSnapshot snapshot = SectionSnapshot.create(GAME.world, ranges, -4800, 0, 16, -64, -49);
        class_2680 air = class_2246.field_10124.method_9564();
        // z 20 lies in chunk z 1, which the snapshot does not hold.
        StarCarver.writeBlocks(GAME.world, Map.of(new class_2338(-4790, -60, 20), air));
        assertFalse(snapshot.hasLightChanges(GAME.world), "a chunk it does not hold");
        // z 4 lies in the held chunk (-300, 0).
        StarCarver.writeBlocks(GAME.world, Map.of(new class_2338(-4790, -60, 4), air));
        assertTrue(snapshot.hasLightChanges(GAME.world), "its chunk was written: the cell is redone");
        // The flush releases the snapshot's hold on its chunk.
        snapshot.flushLight(GAME.world);

        // A new snapshot of the same chunk starts from the count left by the write at z 4.
        SectionSnapshot next = SectionSnapshot.create(GAME.world, ranges, -4800, 0, 16, -64, -49);
        assertFalse(next.hasLightChanges(GAME.world), "released: the next snapshot starts from the new count");
        next.flushLight(GAME.world);
        // Written after both snapshots have flushed, so no ticket is held when this write happens.
        StarCarver.writeBlocks(GAME.world, Map.of(new class_2338(-4790, -60, 5), air));
        assertEquals(0, ChunkRefCounter.count(GAME.world, held), "no ticket held: the write is not counted");
    }
}
