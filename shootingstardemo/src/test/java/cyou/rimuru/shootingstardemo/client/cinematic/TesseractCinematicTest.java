package cyou.rimuru.shootingstardemo.client.cinematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.client.magic.MagicManager;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** SS-05's cinematic (Cinematics' track), played when its caster casts it with the cutscenes on. */
class TesseractCinematicTest {
    @Test
    void castFliesTheCameraOverTheTesseractAndGivesItBack() {
        Launcher game = TestGame.get();
        CinematicController.setCutscenesEnabled(true);
        MagicManager.select(ShootingStarModel.TESSERACT);
        int mark = TestGame.mark();
        game.use(false);
        double eyeY = game.client.field_1724.method_5836(0).field_1351, highest = eyeY;
        // At least 5 ticks pass before isBlending is trusted, so the cast's round trip can start
        // the track. 2000 ticks is an upper bound.
        for (int i = 0; i < 2000 && (i < 5 || CinematicController.isBlending()); i++) {
            game.tick();
            highest = Math.max(highest, game.client.field_1773.method_19418().method_71156().field_1351);
        }
        // The track's panorama over the rising cube is hundreds of blocks above the caster.
        assertTrue(highest > eyeY + 200, "highest camera " + highest);
        List<String> camera = TestGame.linesSince(mark).stream().filter(l -> l.startsWith("[camera]")).toList();
        // The track must end by handing the camera back to the player.
        assertEquals("[camera] back with Player", camera.getLast(), camera.toString());
    }
}
