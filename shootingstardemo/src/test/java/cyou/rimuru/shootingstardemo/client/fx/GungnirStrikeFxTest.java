/*
 * Tests the Gungnir client effect from end to end. cast() places the players, sends a CastPacket
 * from the caster to the server, and ticks until the client's EffectManager holds the effect.
 * runTo() ticks until the effect passes a given tick, then hands the last played tick to checks.
 * These checks read the last frame's HUD texts, the shader passes and uniforms the effect
 * collects, the world's blocks and the logged sounds. cast() saves the client player's position,
 * look and cutscene setting, and goHome() resets EffectManager and restores them after each test,
 * so cast() runs at most once per test.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.UniformSetter;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.Network;

/** SS-03's client effect, spawned from the payload the server sends to the caster's client. */
class GungnirStrikeFxTest {
    /**
     * Set lazily by game() and shared by all tests in this class.
     */
    private static Launcher game;
    /**
     * Saved by cast() and restored by goHome(). If home is null, cast() never ran.
     */
    private class_243 home;
    private float yaw, pitch;
    private boolean cutscenes;

    /** The game, its client wired by the mod's client entrypoint. */
    static synchronized Launcher game() {
        // Synchronized, so concurrent callers can't both fetch and assign the game.
        if (game == null) game = TestGame.get();
        return game;
    }

    /**
     * SS-03 cast at power 0.1 (a 10-block crater) about 30 blocks ahead, far from the others: by the client's player, or by
     * another player with the client's player 2 blocks beside them.
     */
    private GungnirStrikeFx cast(double x, boolean cutscenes, boolean byClientPlayer) {
        Launcher g = game();
        home = g.player.method_73189();
        yaw = g.player.method_36454();
        pitch = g.player.method_36455();
        this.cutscenes = CinematicController.isCutscenesEnabled();
        CinematicController.setCutscenesEnabled(cutscenes);
        // A caster made by TestGame.player stands at x, and the client's player is moved 2 blocks
        // beside them along x.
        class_3222 caster = byClientPlayer ? g.player : TestGame.player(x, -29.5);
        g.player.setPos(byClientPlayer ? x : x + 2, -57, -29.5);
        caster.setRotation(0, 3.1F);
        g.tick();
        // Power 0.1F gives the 10-block crater. The other arguments pass through unchanged.
        Network.sendToServer(caster, new CastPacket(1, 0.1F, 5F, 3F));
        g.tick();
        // Yields null if no Gungnir effect was spawned, and the caller then fails on its first use
        // of it.
        return (GungnirStrikeFx) EffectManager.findEffect(ShootingStarModel.GUNGNIR);
    }

    @AfterEach
    void goHome() {
        if (home == null) return;
        // The effect is reset first so the next test's findEffect can't return this one.
        EffectManager.reset();
        CinematicController.setCutscenesEnabled(cutscenes);
        game.player.setPos(home.field_1352, home.field_1351, home.field_1350);
        game.player.setRotation(yaw, pitch);
    }

    /** Ticks the game until the effect has played {@code tick}, then runs {@code check}. */
    private static void runTo(GungnirStrikeFx fx, int tick, IntConsumer check) {
        while (fx.getTick() <= tick) game.tick();
        // check gets getTick() - 1, which can be past tick when the effect's tick moves more than
        // one per game tick. runTo(fx, 344) hands on 345.
        check.accept(fx.getTick() - 1);
    }

    private static List<String> hudTexts() {
        class_332 frame = game.client.lastFrame();
        // Before any frame has been drawn, lastFrame is null and the list is empty.
        return frame == null ? List.of() : frame.texts().stream().map(class_332.Text::text).toList();
    }

    /** The passes the frame's world pass collects from the effect, each with the uniforms it sets. */
    private static Map<String, Map<String, Object>> passes(GungnirStrikeFx fx) {
        List<EffectPass> out = new ArrayList<>();
        // Collected at partial tick 0 from the current camera position, as a frame's world pass
        // would collect them.
        fx.collectRenderables(new RenderContext(game.client, 0F, EffectManager.getCameraPos()), out);
        Map<String, Map<String, Object>> passes = new HashMap<>();
        for (EffectPass pass : out) {
            Map<String, Object> set = new HashMap<>();
            pass.uniforms().accept(new UniformSetter() {
                // Scalars and vectors are all stored as float arrays, and strings as they are.
                public void setUniform1f(String n, float v) { set.put(n, new float[] {v}); }
                public void setUniform2f(String n, float a, float b) { set.put(n, new float[] {a, b}); }
                public void setUniform3f(String n, float a, float b, float c) { set.put(n, new float[] {a, b, c}); }
                public void setUniform4f(String n, float a, float b, float c, float d) { set.put(n, new float[] {a, b, c, d}); }
                public void setUniformArray(String n, float[] v) { set.put(n, v); }
                public void setUniformString(String n, String v) { set.put(n, v); }
            });
            // Keyed by shader name, so a second pass with the same shader would replace the first.
            passes.put(pass.shader(), set);
        }
        return passes;
    }

    @Test
    void casterWithCutscenesSeesTheJupiterRunTheImpactAndTheRingThenTheEffectEnds() {
        int mark = TestGame.mark();
        // x = -4000.5 keeps the crater far from the other tests' casts.
        GungnirStrikeFx fx = cast(-4000.5, true, true);
        assertTrue(fx.isOwner);
        // A NaN progress means no caster track is playing.
        assertFalse(Float.isNaN(CinematicController.getCasterProgress(fx.getCamera(), 0F)), "the Gungnir track plays");

        runTo(fx, 210, t -> {
            assertTrue(hudTexts().stream().anyMatch(s -> s.contains("LAP 2 / 7")), hudTexts().toString());
            Map<String, Map<String, Object>> passes = passes(fx);
            // At tick 210 the effect draws only the space and mechanism passes.
            assertEquals(java.util.Set.of("gungnir_space", "gungnir_mech"), passes.keySet());
            assertEquals("shooting_star/jupiter.jpg", passes.get("gungnir_space").get("Jupiter"));
            assertFalse(passes.get("gungnir_space").containsKey("MilkyTop"));
            assertTrue(passes.get("gungnir_space").containsKey("JupRel"));
            // N2's fourth component carries the orbit turns for the track's current progress.
            // Turns 1.52 show as lap 2.
            float turns = ((float[]) passes.get("gungnir_mech").get("N2"))[3];
            assertEquals(ShootingStarSky.orbitTurns(CinematicController.getCasterProgress(fx.getCamera(), 0F)), turns, 1e-4);
        });
        // The client's ring and the server's carving at the same tick (as GungnirSpellTest reads the server's).
        runTo(fx, 344, t -> {
            assertEquals(345, t);
            // The client's ring must equal the server's radiusAtTime(345, 10).
            double ring = fx.ringRadiusAt(t);
            assertEquals(GungnirSpell.radiusAtTime(345, 10), ring, 1e-9);
            // The ring minus ten blocks times the effect's scale, truncated. For example, a ring
            // of 12.7 at scale 1 gives reach 2.
            int reach = (int) (ring - 10 * fx.scale);
            class_243 at = fx.getTarget();
            assertEquals(class_2246.field_10124, block(at, reach), "carved to the ring");
            assertEquals(class_2246.field_10219, block(at, reach + 1), "standing beyond it");
            Map<String, Map<String, Object>> passes = passes(fx);
            assertEquals(java.util.Set.of("gungnir_world"), passes.keySet());
            float[] p1 = (float[]) passes.get("gungnir_world").get("P1");
            // P1[2] is the crater radius, 10. P1[1] follows the radius at the effect's own
            // fractional time, not the whole tick.
            assertEquals(10F, p1[2], 1e-4);
            assertEquals(GungnirSpell.radiusAtTime(fx.timeAt(0F), 10), p1[1], 1e-3);
        });
        // Up to 600 more ticks for the effect to finish.
        for (int i = 0; i < 600 && EffectManager.hasEffects(); i++) game.tick();
        assertFalse(EffectManager.hasEffects(), "the effect ended");
        assertTrue(fx.getTick() > 1222);
        assertTrue(Float.isNaN(CinematicController.getCasterProgress(fx.getCamera(), 0F)), "the track ended");

        List<String> lines = TestGame.linesSince(mark);
        for (String cue : new String[] {"gungnir_mark", "gungnir_ascent", "gungnir_ring", "gungnir_load", "gungnir_spin",
                "gungnir_release", "gungnir_flight", "gungnir_hush", "gungnir_crack", "gungnir_boom", "gungnir_wind", "gungnir_hum"}) {
            // Each cue must appear at least once in the client's sound log since the mark.
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("[sound] client plays shooting_star_demo:" + cue)), cue);
        }
        assertTrue(lines.stream().noneMatch(l -> l.contains("gungnir_countdown")), "the countdown is for viewers outside the cinematic");
    }

    private static Object block(class_243 at, int dx) {
        // Reads the block at y -58, dx blocks along x from the floored target. For example, x
        // -4000.5 floors to -4001.
        return game.world.method_8320(new class_2338((int) Math.floor(at.field_1352) + dx, -58, (int) Math.floor(at.field_1350)))
                .method_26204();
    }

    @Test
    void aViewerBesideTheCasterGetsTheCountdownTheBraceThenTheBoomWhenItArrives() {
        int mark = TestGame.mark();
        // The client's player is a viewer standing 2 blocks beside another caster.
        GungnirStrikeFx fx = cast(-4200.5, true, false);
        assertFalse(fx.isOwner);
        assertTrue(Float.isNaN(CinematicController.getCasterProgress(fx.getCamera(), 0F)), "no track for a viewer");
        runTo(fx, 150, t -> {
            assertTrue(hudTexts().stream().anyMatch(s -> s.contains("KINETIC STRIKE INBOUND")), hudTexts().toString());
            // The countdown line starts with "T-0".
            assertTrue(hudTexts().stream().anyMatch(s -> s.startsWith("T-0")), hudTexts().toString());
        });
        runTo(fx, 300, t -> assertTrue(hudTexts().stream().anyMatch(s -> s.contains("BRACE")), hudTexts().toString()));
        runTo(fx, 330, t -> {
            assertTrue(hudTexts().stream().noneMatch(s -> s.contains("BRACE") || s.contains("INBOUND")));
            // -1 means the strike has not yet reached this viewer.
            assertEquals(-1, fx.getStrikeTick(), "the boom has not reached the viewer 30 blocks out");
        });
        // 30 blocks out the boom arrives at timeForRadius(13, 10) + 17 / 17 blocks a tick after the impact.
        runTo(fx, 400, t -> assertEquals((int) Math.ceil(GungnirSpell.timeForRadius(13, 10) + 1), fx.getStrikeTick()));
        // Each logged line is cut down to the cue name, its first word after the prefix. The list
        // is compared in order, so the hum must come before the boom here.
        List<String> sounds = TestGame.linesSince(mark).stream().filter(l -> l.startsWith("[sound] client plays shooting_star_demo:gungnir_"))
                .map(l -> l.substring("[sound] client plays shooting_star_demo:".length()).split(" ")[0]).toList();
        assertEquals(List.of("gungnir_mark", "gungnir_countdown", "gungnir_hush", "gungnir_crack", "gungnir_hum", "gungnir_boom", "gungnir_wind"),
                sounds);
    }

    @Test
    void theJupiterRunMakesSevenLapsAndItsHazeThickens() {
        // Turns go from 0 at 168 to 7 at 252 on a curve with power 2.2. Halfway, at 210, that
        // gives 7 × 0.5^2.2 ≈ 1.52.
        assertEquals(0.0, ShootingStarSky.orbitTurns(168.0));
        assertEquals(7 * Math.pow(0.5, 2.2), ShootingStarSky.orbitTurns(210.0), 1e-12);
        assertEquals(7.0, ShootingStarSky.orbitTurns(252.0));
        for (int lap = 1; lap <= 7; lap++) {
            // timeOfTurn is the inverse of orbitTurns for each whole lap.
            assertEquals(lap, ShootingStarSky.orbitTurns(ShootingStarSky.timeOfTurn(lap)), 1e-9);
        }
        assertEquals(0.0, ShootingStarSky.hazeOpacity(167.0));
        assertTrue(ShootingStarSky.hazeOpacity(200.0) < ShootingStarSky.hazeOpacity(240.0));
        // The haze is 0 up to 167, thickens as time goes on, and reaches 0.98 by 300.
        assertEquals(0.98, ShootingStarSky.hazeOpacity(300.0), 1e-12);
    }
}
