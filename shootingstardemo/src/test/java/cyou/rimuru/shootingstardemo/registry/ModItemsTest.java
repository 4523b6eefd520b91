/*
 * Checks the creative tab listing and the Stellar Remote's tooltip as text printed by the
 * launcher's tab and tooltip commands. Each command runs through a helper that returns only the
 * log lines the command produced.
 */
package cyou.rimuru.shootingstardemo.registry;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The mod's creative tab and the Stellar Remote's tooltip, as the launcher's tab, hold and tooltip commands show them. */
class ModItemsTest {
    private final Launcher game = TestGame.get();

    /**
     * Marks the log, runs the command and returns only the lines logged after the mark, so output
     * from earlier commands or tests never reaches an assertion.
     */
    private List<String> run(String command) {
        int mark = TestGame.mark();
        game.command(command);
        return TestGame.linesSince(mark);
    }

    @Test
    void tabShowsItsTitleIconAndEntries() {
        // The whole listing must match exactly: the tab's id, title and icon, then the entries in
        // this order.
        assertEquals(List.of("[tab] shooting_star_demo:shooting_star_demo \"Shooting Star Demo\", icon 1 shooting_star_demo:stellar_remote: "
                + "[shooting_star_demo:stellar_remote, shooting_star_demo:star_core, shooting_star_demo:gungnir_hull, "
                + "shooting_star_demo:gungnir_seam, shooting_star_demo:star_trace, shooting_star_demo:lattice_edge]"), run("tab"));
    }

    @Test
    void tooltipNamesTheMenuKey() {
        // The hold command's output is dropped; only the tooltip lines are compared.
        run("hold shooting_star_demo:stellar_remote");
        assertEquals(List.of("[tooltip] Stellar Remote", "[tooltip] A remote uplink to the orbital array.",
                "[tooltip] Press H to choose a skill"), run("tooltip"));
    }
}
