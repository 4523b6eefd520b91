/*
 * Checks the J key against CinematicController. With no track playing, J flips the cutscene
 * setting, shows it on the action bar and writes it to CONFIG_PATH, which loadConfig reads back.
 * While a track is blending, J requests a skip and leaves the setting unchanged. The config file's
 * bytes are kept before the tests and written back after, or the file is deleted if it did not
 * exist.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.shootingstardemo.TestGame;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** J toggles the cutscenes (saved in the config file, read back at the next start), or skips a track that has cast. */
class CutscenesToggleTest {
    /**
     * Returns only the lines printed by this key press and the tick that handles it.
     */
    static List<String> pressJ() {
        Launcher game = TestGame.get();
        int from = TestGame.mark();
        game.key("j");
        game.tick();
        return TestGame.linesSince(from);
    }

    /**
     * Null means no config file existed before the tests, so restoreConfig deletes the file.
     */
    private static byte[] config;

    /** The client start reads the config file: boot before the tests set the cutscenes, and put the file back after. */
    @BeforeAll
    static void bootAndKeepConfig() throws IOException {
        TestGame.get();
        config = Files.exists(CinematicController.CONFIG_PATH) ? Files.readAllBytes(CinematicController.CONFIG_PATH) : null;
    }

    @AfterAll
    static void restoreConfig() throws IOException {
        if (config == null) Files.deleteIfExists(CinematicController.CONFIG_PATH);
        else Files.write(CinematicController.CONFIG_PATH, config);
    }

    @BeforeEach
    void cutscenesOn() {
        CinematicController.setCutscenesEnabled(true);
    }

    @AfterEach
    void clear() {
        CinematicController.clearTrack();
    }

    @Test
    void jTogglesTheCutscenesAndTheSettingIsReadBack() throws IOException {
        // cutscenesOn has just turned them on, so the first press switches them OFF.
        assertTrue(pressJ().stream().anyMatch(l -> l.contains("actionbar") && l.contains("Spell cutscenes: OFF")));
        String saved = Files.readString(CinematicController.CONFIG_PATH);
        assertTrue(saved.contains("cutscenes=false"), saved);
        assertTrue(pressJ().stream().anyMatch(l -> l.contains("Spell cutscenes: ON")));
        assertTrue(CinematicController.isCutscenesEnabled());

        // Writes the saved OFF file back while the setting is ON, so loadConfig must really read
        // it to turn cutscenes off.
        Files.writeString(CinematicController.CONFIG_PATH, saved);
        CinematicController.loadConfig();
        assertFalse(CinematicController.isCutscenesEnabled());
        pressJ();
        assertTrue(CinematicController.isCutscenesEnabled());
    }

    @Test
    void jWhileATrackPlaysSkipsIt() {
        CinematicTrack track = CameraTrackTest.twoShots(CameraTrackTest.above(6, 8, 0), CameraTrackTest.above(-6, 12, 0),
                CameraTrackTest.above(0, 2, 8));
        CinematicController.startTrack(track);
        // One tick starts the track, which must be blending before J is pressed.
        TestGame.get().tick();
        assertTrue(CinematicController.isBlending());
        // No action-bar line means J skipped the track instead of toggling the setting.
        assertFalse(pressJ().stream().anyMatch(l -> l.contains("actionbar")));
        assertTrue(track.skipRequested && CinematicController.isCutscenesEnabled());

        int from = TestGame.mark();
        // The loop runs FADE_OUT_TICKS + 1 ticks because of the <=, and the skipped track must
        // have fully faded out by the end.
        for (int i = 0; i <= CinematicTrack.FADE_OUT_TICKS; i++) TestGame.get().tick();
        assertFalse(CinematicController.isBlending());
        assertTrue(TestGame.linesSince(from).stream().anyMatch(l -> l.contains("camera") && l.contains("back with")));
    }
}
