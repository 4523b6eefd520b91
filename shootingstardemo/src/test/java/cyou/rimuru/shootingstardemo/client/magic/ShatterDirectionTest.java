package cyou.rimuru.shootingstardemo.client.magic;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.registry.DamageTypes;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** A hit shatters the White Space menu; the shatter drifts to the side the hit came from. */
class ShatterDirectionTest {
    private final Launcher game = TestGame.get();

    /** Opens the menu facing south, lets a player standing at (x, z) hit the player at (0.5, 0.5), and returns the shatter's drift. */
    private float shatterOffsetOfAHitFrom(double x, double z) {
        // H opens the menu; 30 ticks cover the warp-in and the cards' reveal.
        game.key("h");
        for (int i = 0; i < 30; i++) game.tick();
        // The attacker stands at (x, z), so the hit comes from that direction relative to (0.5,
        // 0.5).
        game.player.method_64397(game.world, DamageTypes.damageSource(game.world, DamageTypes.SHOOTING_STAR_HIT, TestGame.player(x, z)), 1);
        game.tick();
        assertEquals(WarpController.WarpState.SHATTER, WarpController.state);
        for (int i = 0; i < 20; i++) game.tick();
        return WarpController.shatterOffset;
    }

    @Test
    void shatterDriftsToTheSideOfTheHit() {
        // Facing south (+Z), east (+X) is on the left: a hit from ahead on the left (45 degrees) puts the shards' origin left of
        // the centre, one from behind on the right (-135 degrees) right of it.
        assertEquals(-0.5f * (float) Math.sin(Math.PI / 4), shatterOffsetOfAHitFrom(10.5, 10.5), 1e-4f);
        // From (-9.5, -9.5) the hit is 10 back and 10 west, the mirror of the first case: same
        // 0.354 drift, opposite sign.
        assertEquals(0.5f * (float) Math.sin(Math.PI / 4), shatterOffsetOfAHitFrom(-9.5, -9.5), 1e-4f);
    }
}
