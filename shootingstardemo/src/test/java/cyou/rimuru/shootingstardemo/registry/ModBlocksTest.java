package cyou.rimuru.shootingstardemo.registry;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2429;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The mod's blocks placed and mined through the launcher's hold, place and mine commands. */
class ModBlocksTest {
    private final Launcher game = TestGame.get();

    /**
     * Marks the log before the command, so only that command's output is returned.
     */
    private List<String> run(String command) {
        int mark = TestGame.mark();
        game.command(command);
        return TestGame.linesSince(mark);
    }

    @Test
    void placedSeamJoinsItsNeighbourOnBothSides() {
        run("hold shooting_star_demo:gungnir_seam");
        // First seam at x 3, so the one placed at x 4 has a neighbour.
        run("place 3 -57 3");
        // The new seam reports west=true, joined toward x 3.
        assertEquals(List.of("[place] Block{shooting_star_demo:gungnir_seam}[down=false,east=false,north=false,south=false,up=false,west=true]"
                + " at [4, -57, 3]"), run("place 4 -57 3"));
        // The older seam at x 3 must have been updated as well, not only the new one.
        assertTrue(game.world.method_8320(new class_2338(3, -57, 3)).method_11654(class_2429.field_11329.get(class_2350.field_11034)));
    }

    /** The ticks it took to mine a Star Core placed at (x, -57, 5) holding {@code item}. */
    private int ticksToMineAStarCore(int x, String item) {
        // Each call uses its own x, so one run's block never stands in another's way.
        run("hold shooting_star_demo:star_core");
        run("place " + x + " -57 5");
        run("hold " + item);
        String mined = run("mine " + x + " -57 5").stream().filter(l -> l.startsWith("[mine]")).findFirst().orElseThrow();
        assertEquals(class_2246.field_10124, game.world.method_8320(new class_2338(x, -57, 5)).method_26204());
        // Reads N out of the "broken in N ticks" log line.
        return Integer.parseInt(mined.replaceAll(".* broken in (\\d+) ticks .*", "$1"));
    }

    @Test
    void starCoreMinesFasterWithTheNetheritePickaxe() {
        // Hardness 50: the pickaxe (in the needs_netherite_tool tag) breaks 9 / 50 / 30 of it a tick; the hand, that cannot harvest it, 1 / 50 / 100.
        assertEquals(167, ticksToMineAStarCore(6, "minecraft:netherite_pickaxe"));
        // 50 / (1 / 5000) = 5000 ticks. The delta of 1 allows rounding of the per-tick progress.
        assertEquals(5000, ticksToMineAStarCore(8, "shooting_star_demo:star_core"), 1);
    }
}
