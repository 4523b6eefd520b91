/*
 * Opens White Space through WarpController on the shared test game, feeds look input, and reads
 * back the player's yaw and pitch to check that turning is clamped to the ellipse, and that the
 * clamp no longer applies once the warp is closed. The finally block closes the warp again and
 * levels the view, so a failed assertion does not leave other tests in the same game with a
 * clamped, turned player.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.client.magic.WarpController;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;
import standin.Launcher;

class MouseTurnMixinTest {
    /** While White Space is open the mouse turns the view only within an ellipse of 55 by 45 degrees around where it opened. */
    @Test
    void aimStaysInsideTheEllipse() {
        Launcher game = TestGame.get();
        class_746 player = game.client.field_1724;
        try {
            WarpController.open(game.client);
            // A 90-degree yaw turn with no pitch stops at the ellipse's horizontal semi-axis, 55.
            game.look(90, 0);
            assertEquals(55, player.method_36454(), 1e-3);
            game.look(0, 80);
            assertEquals(45, player.method_36455(), 1e-3);
            // A diagonal turn past both axes is pulled onto the boundary, so (yaw/55)² +
            // (pitch/45)² comes to 1 within 1e-3.
            game.look(-60, -60);
            float yaw = player.method_36454() / 55, pitch = player.method_36455() / 45;
            assertEquals(1, yaw * yaw + pitch * pitch, 1e-3);
            WarpController.close();
            // After close, the same 90-degree turn is applied in full.
            game.look(90, 0);
            assertEquals(90, player.method_36454(), 1e-3);
        } finally {
            WarpController.close();
            game.player.setRotation(0, 0);
            game.tick();
        }
    }
}
