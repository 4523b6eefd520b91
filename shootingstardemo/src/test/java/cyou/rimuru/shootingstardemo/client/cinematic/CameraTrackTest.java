/*
 * Plays short tracks built by twoShots, advancing them with CinematicController.tickTrack and
 * rendering one frame. It checks the camera's position and yaw, its third-person flag, the field
 * of view, and whether the hand and hotbar are drawn. It also checks that a shot placed
 * underground is lifted above the surface. Each test switches cutscenes on first and clears the
 * track after, because CinematicController is shared with the other tests on the same game.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.shootingstardemo.TestGame;
import java.util.List;
import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** A track drives the camera through CameraMixin, the field of view and the hand through GameRendererMixin. */
class CameraTrackTest {
    /** Two shots of a still subject beside the player: A until tick 10, then B, blended in over 4 ticks. */
    static CinematicTrack twoShots(class_243 a, class_243 b, class_243 target) {
        // The subject position is captured once and returned for every tick, so the subject never
        // moves during the track.
        class_243 at = TestGame.get().client.field_1724.method_73189();
        PoseSource still = new PoseSource() {
            public class_243 positionAt(float tick) { return at; }
            public class_243 currentPosition() { return at; }
            public class_243 lookDirection() { return new class_243(0, 0, 1); }
        };
        // withoutFadeIn lets the frame at tick 5 sit exactly on shot A, which the first test
        // asserts.
        return new CinematicTrack(still, "Test", "two shots", 0xFFFFFF, 0, List.of(
                PoseSegment.create(0, 10, (s, pt, t) -> new CameraPose(a, target, 50, 0)),
                PoseSegment.createSteps(10, 30, 4, (s, pt, t) -> new CameraPose(b, target, 30, 0)))).withoutFadeIn();
    }

    static class_243 above(double dx, double dy, double dz) {
        // Offsets are taken from the same player position the subject stands on.
        return TestGame.get().client.field_1724.method_73189().method_1031(dx, dy, dz);
    }

    /** Advances the track {@code ticks} ticks, then renders a frame. */
    static class_757 frameAfter(int ticks) {
        Launcher game = TestGame.get();
        // Only the track advances here; the frame is then rendered once with render(0).
        for (int i = 0; i < ticks; i++) CinematicController.tickTrack();
        game.client.render(0);
        return game.client.field_1773;
    }

    static void assertNear(class_243 expected, class_243 actual) {
        // Passes when method_1025 of the two vectors is below 1e-6.
        assertTrue(expected.method_1025(actual) < 1e-6, expected + " expected, camera at " + actual);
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
    void theCameraFollowsTheTrackAndComesBack() {
        class_243 a = above(6, 8, 0), b = above(-6, 12, 0), target = above(0, 2, 8);
        CinematicController.startTrack(twoShots(a, b, target));
        // Tick 5 falls inside shot A's span, ticks 0 to 10, with no blending yet.
        class_4184 camera = frameAfter(5).method_19418();
        assertNear(a, camera.method_71156());
        assertTrue(camera.method_19333(), "third person away from the player");
        assertEquals(new CameraPose(a, target, 50, 0).yaw(), camera.method_19330(), 1e-3);

        // Tick 12: halfway through B's 4-tick blend (smooth step of 0.5 is 0.5).
        class_757 renderer = frameAfter(7);
        assertNear(a.method_35590(b, 0.5), camera.method_71156());
        // Halfway between shot A's 50 and shot B's 30 is 40.
        assertEquals(40, renderer.fov(), 1e-4);
        assertFalse(renderer.handDrawn());
        String drawn = TestGame.get().client.lastFrame().describe().get(0);
        // The first line of the frame description shows the film bars drawn with zero items,
        // meaning no hotbar.
        assertTrue(drawn.contains(" 0 items") && !drawn.startsWith("0 fills"), "film bars, no hotbar: " + drawn);

        // Tick 57 is well past shot B's end at tick 30, so the camera must be back at the player
        // with the normal view.
        frameAfter(45);
        assertNear(TestGame.get().client.field_1724.method_5836(0), camera.method_71156());
        assertFalse(camera.method_19333());
        assertEquals(70, renderer.fov(), 1e-4);
        assertTrue(renderer.handDrawn());
        assertFalse(TestGame.get().client.lastFrame().describe().get(0).contains(" 0 items"));
    }

    @Test
    void theCameraIsKeptOutOfBlocks() {
        class_243 buried = above(0, -3, 4), target = above(0, 1, 0);
        // Both shots are 3 blocks underground, so both must be lifted the same way.
        CinematicController.startTrack(twoShots(buried, buried, target));
        class_243 camera = frameAfter(2).method_19418().method_71156();
        double surface = above(0, 0, 0).field_1351;
        // The rendered camera must end up just above the surface, less than 0.5 above it, not at
        // the buried point.
        assertTrue(camera.field_1351 > surface && camera.field_1351 < surface + 0.5, "camera at " + camera);
        // A point 5 below the surface, clamped with 2.5, lands 2.5 above the surface.
        assertEquals(surface + 2.5, CameraCollision.clampAboveGround(above(3, -5, 3), 2.5).field_1351, 1e-9);
    }
}
