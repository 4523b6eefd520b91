package cyou.rimuru.shootingstardemo.client.magic;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.registry.DamageTypes;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** A hit shatters the White Space menu; the shatter drifts to the side the hit came from. */
class ShatterDirectionTest {
    private final Launcher game = TestGame.get();

    /** Opens the menu facing south, lets a player standing at (x, 0.5) hit the player at (0.5, 0.5), and returns the shatter's drift. */
    private float shatterOffsetOfAHitFrom(double x) {
        game.key("h");
        for (int i = 0; i < 30; i++) game.tick();
        game.player.method_64397(game.world, DamageTypes.damageSource(game.world, DamageTypes.SHOOTING_STAR_HIT, TestGame.player(x, 0.5)), 1);
        game.tick();
        assertEquals(WarpController.WarpState.SHATTER, WarpController.state);
        for (int i = 0; i < 20; i++) game.tick();
        return WarpController.shatterOffset;
    }

    @Test
    void shatterDriftsToTheSideOfTheHit() {
        // Facing south (+Z), west (-X) is on the right: the shards burst from left of the centre and drift right.
        assertEquals(-0.5f, shatterOffsetOfAHitFrom(-9.5), 1e-4f);
        assertEquals(0.5f, shatterOffsetOfAHitFrom(10.5), 1e-4f);
    }
}
