package cyou.rimuru.shootingstardemo.client.render;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The title screen with the GPU check passing: the boot shows the warm-up screen (on the game window's GL context, under Xvfb), then the title screen again. */
class WarmupScreenTest {
    @Test
    void passingCheckWarmsEveryPassThenReturnsToTheTitleScreen() {
        Launcher game = TestGame.get();
        // The GPU check's notes become the failure message.
        assertTrue(GpuCheck.get().isPassed(), GpuCheck.get().notes().toString());
        List<String> names = SpellShaderWarmup.findShaderNames();
        // Adding or removing a shader under shaders/fx changes this count.
        assertEquals(18, names.size(), names.toString()); // every shaders/fx/*.fsh, composite and bloom first
        assertEquals(List.of("composite", "bloom_down", "bloom_up"), names.subList(0, 3));
        assertTrue(SpellShaderWarmup.isFinished());
        assertEquals(List.of(), SpellShaderWarmup.getFailures());
        // The warm-up already ran at boot, so a second start is refused.
        assertFalse(SpellShaderWarmup.startWarmup()); // once per game
        game.printLogs();
        List<String> lines = TestGame.linesSince(0);
        // Only the first three screen lines are compared: title, warm-up, title again. Later
        // screens don't matter.
        assertEquals(List.of("[screen] class_442 \"Title Screen\" opened", "[screen] WarmupScreen \"Compiling the spell shaders\" opened",
                "[screen] class_442 \"Title Screen\" opened"), lines.stream().filter(l -> l.startsWith("[screen]")).toList().subList(0, 3));
        assertTrue(lines.stream().anyMatch(l -> l.contains("Warmed 18 spell shaders in")));
    }
}
