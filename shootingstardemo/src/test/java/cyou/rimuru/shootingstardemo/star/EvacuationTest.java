package cyou.rimuru.shootingstardemo.star;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.Network;

/** A creative caster standing where their railgun strikes is evacuated, or kept standing when no spot is free. */
class EvacuationTest {
    static final Launcher GAME = TestGame.get();

    @AfterAll
    static void endSpells() { SpellManager.clearAll(); }

    /** A creative player at (x, 0.5) casting SS-01 at power 10 straight down at their own feet. */
    static class_3222 castAtOwnFeet(double x) {
        // The second coordinate is z; the ground surface is at y -57.
        class_3222 caster = TestGame.player(x, 0.5);
        caster.setGameMode("creative");
        // Pitch 90 aims straight down, so the strike lands on the caster's own feet.
        caster.setRotation(0, 90);
        // Index 0 is SS-01, at power 10.
        Network.sendToServer(caster, new CastPacket(0, 10F, 2F, 3F));
        return caster;
    }

    static double gravity(class_3222 player) {
        return player.method_5996(class_5134.field_49078).value();
    }

    static void setBlock(int x, int y, int z, class_2248 block) {
        GAME.world.method_8501(new class_2338(x, y, z), block.method_9564());
    }

    @Test
    void casterInTheBlastIsMovedClearAndWeightlessUntilTheyLand() {
        // A survival player 3 blocks from the strike, well inside its reach, who must stay put.
        class_3222 bystander = TestGame.player(-2003.5, 0.5);
        int mark = TestGame.mark();
        class_3222 caster = castAtOwnFeet(-2000.5);
        GAME.command("tick 12"); // through step 31
        // Out of the power + 3 = 13 blocks, to 25 further from the strike, behind them, 48 above the ground.
        assertEquals(new class_243(-2000.5, -9, -37.5), caster.method_73189());
        assertEquals(0, gravity(caster));
        assertTrue(TestGame.linesSince(mark).contains(
                "[packet] to " + caster + ": subtitle \"EVAC // CLEAR OF THE STRIKE ZONE\""));
        assertEquals(-2003.5, bystander.method_23317(), "a survival player is not evacuated");

        // Flying down: the boost ends once they stand on the ground, long before its 165 ticks run out.
        int ticks = 0;
        // Capped at 150 ticks, so a boost that never ends fails instead of looping forever. Each
        // tick pushes 1 block down.
        while (gravity(caster) == 0 && ticks++ < 150) {
            caster.method_18799(new class_243(0, -1, 0));
            GAME.tick();
        }
        assertEquals(-57, caster.method_23318());
        // Gravity back at 0.08 on landing, and under 100 ticks, well short of the boost's 165.
        assertTrue(ticks < 100 && gravity(caster) == 0.08, "ticks " + ticks);
    }

    @Test
    void casterWithNoFreeSpotAroundKeepsTheBlockUnderThem() {
        // Lava all round the strike where the caster could be moved to.
        for (int dx = -39; dx <= 39; dx++)
            for (int dz = -39; dz <= 39; dz++)
                if (Math.abs(Math.hypot(dx, dz) - 38) <= 1) setBlock(-2501 + dx, -58, dz, class_2246.field_10164);
        class_3222 caster = castAtOwnFeet(-2500.5);
        while (SpellManager.hasActiveSpell(ShootingStarModel.THE_SHOOTING_STAR)) GAME.tick();
        // Unmoved, the caster keeps only the block under them. Its neighbours on either side are
        // carved.
        assertEquals(-2500.5, caster.method_23317());
        assertEquals(class_2246.field_10219, GAME.world.method_8320(new class_2338(-2501, -58, 0)).method_26204());
        for (int x : List.of(-2502, -2500))
            assertEquals(class_2246.field_10124, GAME.world.method_8320(new class_2338(x, -58, 0)).method_26204());
    }

    @Test
    void safeSpotSearch() {
        class_243 strike = new class_243(-1500.5, -57, 0.5);
        class_3222 survivor = TestGame.player(-1500.5, 0.5), far = TestGame.player(-1487.5, 0.5), near = TestGame.player(-1495.5, 0.5);
        far.setGameMode("creative");
        near.setGameMode("creative");
        // Null comes back whether or not the player was moved, so the positions are what the test
        // checks.
        assertNull(SpellCasting.findSafeSpot(survivor, strike, 10, 20));
        // Creative but 13 blocks out, beyond the reach, so not moved.
        assertNull(SpellCasting.findSafeSpot(far, strike, 10, 20));
        assertEquals(new class_243(-1500.5, -57, 0.5), survivor.method_73189());
        assertEquals(new class_243(-1487.5, -57, 0.5), far.method_73189());
        // The spot straight away from the strike is lava-topped: the next angle, 20 degrees round, is taken.
        setBlock(-1463, -58, 0, class_2246.field_10164);
        assertNull(SpellCasting.findSafeSpot(near, strike, 10, 20));
        double a = Math.toRadians(20);
        // 38 cos 20° ≈ 35.71 and 38 sin 20° ≈ 13.00.
        assertEquals(strike.field_1352 + 38 * Math.cos(a), near.method_23317(), 1e-9);
        assertEquals(strike.field_1350 + 38 * Math.sin(a), near.method_23321(), 1e-9);
        // 48 above the ground, −57 + 48.
        assertEquals(-9, near.method_23318());
    }
}
