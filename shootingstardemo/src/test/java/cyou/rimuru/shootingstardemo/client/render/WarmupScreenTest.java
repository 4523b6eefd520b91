package cyou.rimuru.shootingstardemo.client.render;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_332;
import net.minecraft.class_442;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The title screen with the GPU check passing: the warm-up screen (on the game window's GL context, under Xvfb). */
class WarmupScreenTest {
    @Test
    void passingCheckWarmsEveryPassWithProgressThenReturnsToTheTitleScreen() {
        Launcher game = TestGame.get();
        // 002 ShootingStarDemoClient's title-screen hook (the client start brings the hook itself).
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof class_442) {
                if (!GpuCheck.get().isPassed()) {
                    client.method_1507(new GpuCheckScreen(GpuCheck.get()));
                } else if (SpellShaderWarmup.startWarmup()) {
                    client.method_1507(new WarmupScreen(screen));
                }
            }
        });
        class_442 title = new class_442();
        game.client.method_1507(title);
        assertTrue(GpuCheck.get().isPassed(), GpuCheck.get().notes().toString());
        assertInstanceOf(WarmupScreen.class, game.client.field_1755);
        List<String> names = SpellShaderWarmup.findShaderNames();
        assertEquals(18, names.size(), names.toString()); // every shaders/fx/*.fsh, composite and bloom first
        assertEquals(List.of("composite", "bloom_down", "bloom_up"), names.subList(0, 3));

        List<String> progress = new ArrayList<>();
        for (int frame = 0; frame < 100 && game.client.field_1755 instanceof WarmupScreen; frame++) {
            game.tick();
            if (game.client.field_1755 instanceof WarmupScreen) {
                progress.addAll(game.client.lastFrame().texts().stream().map(class_332.Text::text).filter(t -> t.contains(" / ")).toList());
            }
        }
        assertSame(title, game.client.field_1755);
        assertTrue(SpellShaderWarmup.isFinished());
        assertEquals(List.of(), SpellShaderWarmup.getFailures());
        assertEquals("18 / 18", progress.getLast());
        game.printLogs();
        assertTrue(TestGame.linesSince(0).stream().anyMatch(l -> l.contains("Warmed 18 spell shaders in")));
    }
}
