package cyou.rimuru.shootingstardemo.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import cyou.rimuru.shootingstardemo.TestGame;
import java.util.List;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_442;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Launcher;

/** The game started with {@code -Dshooting_star_demo.gpucheck=fail}, in a JVM of its own (see the pom): the check runs once. */
@TestMethodOrder(MethodOrderer.MethodName.class) // quit… stops the game: it runs last
class GpuCheckFailTest {
    static {
        // Set in a static block so the property is in place before the game starts and the check
        // reads it.
        System.setProperty("shooting_star_demo.gpucheck", "fail");
    }

    @Test
    void failingCheckOpensTheGpuScreenOnTheTitleScreen() {
        // The check ran once when the game started; both tests see its outcome.
        Launcher game = TestGame.get();
        // The boot's title screen already opened it, and joining left it open; the title screen again opens it again.
        assertInstanceOf(GpuCheckScreen.class, game.client.field_1755);
        int mark = TestGame.mark();
        // Opening a new title screen replaces it with the GPU screen again.
        game.client.method_1507(new class_442());
        GpuCheckScreen screen = assertInstanceOf(GpuCheckScreen.class, game.client.field_1755);
        // A tick draws the screen, so the last frame holds its texts.
        game.tick();
        String text = String.join(" ", game.client.lastFrame().texts().stream().map(class_332.Text::text).toList());
        assertTrue(text.contains("Quit Game This graphics card cannot show the spells The Shooting Star demo needs"), text); // over the HUD: the button, then the text
        assertTrue(text.contains("• Failure forced by -Dshooting_star_demo.gpucheck=fail."), text);
        assertTrue(text.contains("Graphics card: " + RenderSystem.getDevice().getRenderer()), text);

        // The only button, and the one the second test clicks.
        class_4185 exit = screen.buttons().getFirst();
        assertEquals("Quit Game", exit.method_25369().getString());
        // Only the two screen openings, and no client lines, are logged.
        assertEquals(List.of("[screen] class_442 \"Title Screen\" opened", "[screen] GpuCheckScreen \"This graphics card cannot show the spells\" opened"),
                TestGame.linesSince(mark).stream().filter(l -> l.startsWith("[screen]") || l.startsWith("[client]")).toList());
    }

    @Test
    void quitGameClickedThroughTheMouseStopsTheGame() {
        Launcher game = TestGame.get();
        int mark = TestGame.mark();
        // (426, 410) window pixels is (213, 205) on the GUI, inside the button at (138, 196) 150x20; the free cursor does not turn the view.
        assertTrue(game.command("mouse 426 410"));
        // The click stops the game; the log lines below show the shutdown in order.
        assertFalse(game.command("click"));
        assertEquals(List.of("[mouse] cursor at (426.0, 410.0), view yaw 0.0 pitch 0.0", "[mouse] left button pressed and released",
                "[client] stop scheduled", "[client] disconnected from the server", "[server] stopped"), TestGame.linesSince(mark));
    }
}
