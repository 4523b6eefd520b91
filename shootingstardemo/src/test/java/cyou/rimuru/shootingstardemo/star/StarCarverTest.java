package cyou.rimuru.shootingstardemo.star;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Launcher;

/** StarCarver's rules on railgun craters of radius 12 in the stand-in world (x 3000 to 3200). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StarCarverTest {
    static final Launcher game = TestGame.get();

    /** A carver centred on the column (x, 0); the listener's calls go to {@code calls} as "+[cx, cz]" / "-[cx, cz]". */
    static StarCarver carver(int x, List<String> calls) {
        // The centre sits at the middle of the block (x + 0.5, 0.5), and the radius is 12.
        return new StarCarver(game.world, new class_243(x + 0.5, -57, 0.5), 12, null).withListener(new StarCarver.ChunkListener() {
            @Override public void onChunkRequested(class_1923 pos) { calls.add("+" + pos); }
            @Override public void onChunkReleased(class_1923 pos) { calls.add("-" + pos); }
        });
    }

    static boolean grass(int x, int z) {
        // Grass still at Y -58 means that column was not carved.
        return game.world.method_8320(new class_2338(x, -58, z)).method_27852(class_2246.field_10219);
    }

    /** Each chunk requested once and released once, after its request; returns how many. */
    static int paired(List<String> calls) {
        List<String> requested = calls.stream().filter(c -> c.startsWith("+")).map(c -> c.substring(1)).toList();
        List<String> released = calls.stream().filter(c -> c.startsWith("-")).map(c -> c.substring(1)).toList();
        // Set.copyOf shrinks the list if a chunk was requested twice.
        assertEquals(Set.copyOf(requested).size(), requested.size());
        assertEquals(requested.size(), released.size());
        for (String p : requested) assertTrue(calls.indexOf("+" + p) < calls.indexOf("-" + p), p);
        return requested.size();
    }

    @Test
    void carveWithinCarvesOutToTheRadiusOnlyThenFurther() {
        List<String> calls = new ArrayList<>();
        StarCarver carver = carver(3000, calls);
        carver.carveWithin(5);
        // The centre is x 3000.5, so block 3005 (centre 3005.5) lies 5 away and is carved. Block
        // 3006 lies 6 away and is kept.
        assertEquals(List.of(false, true, false, true), List.of(grass(3005, 0), grass(3006, 0), grass(3000, -5), grass(3000, -6)));
        // A block put back inside the done radius stays: the next ring skips the run already carved.
        game.world.method_8652(new class_2338(3004, -58, 0), class_2246.field_10340.method_9564(), 3);
        // This radius is below the one already done.
        carver.carveWithin(3);
        carver.carveWithin(9);
        assertTrue(game.world.method_8320(new class_2338(3004, -58, 0)).method_27852(class_2246.field_10340));
        assertEquals(List.of(false, true, false), List.of(grass(3009, 0), grass(3010, 0), carver.isFinished()));
        carver.drain();
        // The bowl is 12 deep at its centre and meets the surface at 12: the last ring leaves the grass at 12.
        assertEquals(List.of(false, true, true), List.of(grass(3000, 11), grass(3000, 12), carver.isFinished()));
        // The columns run from about x 2989 to 3011 (chunks 186 to 188) and z -11 to 11 (chunks -1
        // and 0), which gives 3 × 2 = 6 chunks.
        assertEquals(6, paired(calls));
    }

    @Test
    @Order(Integer.MAX_VALUE) // the server stop comes last
    void adoptedCarverDrainsEachTickUntilTheServerStopFinishesAndReleasesIt() {
        List<String> calls = new ArrayList<>();
        // With a batch size of 1, a tick carves only one batch, so partial progress can be seen.
        StarCarver carver = carver(3200, calls).withBatchSize(1);
        carver.carveWithin(5);
        // Once registered, the carver is drained each tick rather than by the test.
        StarCarver.register(carver);
        game.tick(); // one batch of a chunk's area: out to sqrt(25 + 256 / pi), about 10.3
        // Block 3210 lies 10 from the centre 3200.5, inside the 10.3 reached. Block 3211 lies 11
        // away, outside it.
        assertEquals(List.of(false, true, false), List.of(grass(3210, 0), grass(3211, 0), carver.isFinished()));
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("-")), "no chunk is done yet");
        game.stop();
        // Stopping the server finishes the carve out to its full radius: 3211 is carved, 3212 is
        // kept.
        assertEquals(List.of(false, true, true), List.of(grass(3211, 0), grass(3212, 0), carver.isFinished()));
        assertEquals(4, paired(calls)); // its columns span chunks 199 and 200 in x, -1 and 0 in z
    }
}
