/*
 * Checks the SS-05 client scene against TesseractCarver. A cast sent to the server at x 6000
 * spawns the scene on the client, whose span, cell size, floor heights, per-cell turn ticks and
 * cell lookup must equal what the carver computes from the same strength. The two game tests share
 * the game from GungnirStrikeFxTest.game(), switch cutscenes off and move the player, then restore
 * both in finally. The last test checks shear-line geometry with no game at all.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.magic.SpellCaster;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import cyou.rimuru.shootingstardemo.star.TesseractCarver;
import net.minecraft.class_243;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.Network;

/** SS-05's client effect, spawned from the payload the server sends to the caster's client. */
class TesseractSceneTest {

    @Test
    void cellsAgreeWithTheCarverAndThePhasesRunToTheEnd() {
        Launcher g = GungnirStrikeFxTest.game();
        boolean cutscenes = CinematicController.isCutscenesEnabled();
        // Cutscenes off so the scene runs without the cinematic; the old setting is restored in
        // finally.
        CinematicController.setCutscenesEnabled(false);
        class_243 home = g.player.method_73189();
        try {
            // Moves to x 6000.5, away from other tests' terrain; the tick lets the move take
            // effect before the cast.
            g.player.setPos(6000.5, -57, 0.5);
            g.tick();
            // Skill index 3 at scale 0.1F; the same 0.1F feeds strengthFromScale below.
            Network.sendToServer(g.player, new CastPacket(3, 0.1F, 1F, 3F));
            g.tick();
            TesseractScene fx = (TesseractScene) EffectManager.findEffect(ShootingStarModel.TESSERACT);
            double strength = TesseractCarver.strengthFromScale(0.1F);
            int span = TesseractCarver.spanFor(strength);
            assertEquals(span, fx.size);
            // Eight cells per side by integer division, so a span of 40 gives a cell size of 5.
            assertEquals(span / 8, fx.getCellSize());
            class_243 impact = fx.getTarget();
            int originX = TesseractCarver.originFor(impact.field_1352, span);
            int originZ = TesseractCarver.originFor(impact.field_1350, span);
            // The floor is computed from field_1351 of the impact floored to a block, the
            // strength, and -64 as the last argument.
            int floor = TesseractCarver.floorFor((int) Math.floor(impact.field_1351), strength, -64);
            assertEquals(floor, fx.getFloorY());
            for (int cell = 0; cell < 64; cell++) {
                // Cells run row-major: cell % 8 is the column along x and cell / 8 the row along
                // z, and +0.5 samples each cell's centre. For example, cell 9 is column 1, row 1,
                // at x = originX + 1.5 * span / 8.
                double x = originX + (cell % 8 + 0.5) * span / 8.0;
                double z = originZ + (cell / 8 + 0.5) * span / 8.0;
                assertEquals(cell, fx.getCellIndexAt(x, z));
                assertEquals(TesseractCarver.cellFloorFor(floor, cell % 8, cell / 8, strength, -64), fx.getCellFloorAt(x, z));
                assertEquals(TesseractCarver.buildTurnMap()[cell], fx.getCellTicks(cell));
            }
            // A block just before the origin lies outside the grid and must give -1.
            assertEquals(-1, fx.getCellIndexAt(originX - 1, originZ));

            String[] phases = {"DIMENSIONAL SHEAR INBOUND", "SEVERED", "ASCENSION", "FOLDED"};
            // Each phase text must be on screen once the scene tick passes its entry, for example
            // FOLDED after tick 580.
            int[] at = {20, 465, 500, 580};
            for (int i = 0; i < phases.length; i++) {
                while (fx.getTick() <= at[i]) g.tick();
                String phase = phases[i];
                assertTrue(g.client.lastFrame().texts().stream().map(class_332.Text::text).anyMatch(phase::equals), phase);
            }
            // Cell 27 is row 3, column 3, one of the four central cells.
            assertTrue(fx.hasSlice(27), "the centre cells have risen by tick 580");
            while (!fx.isExpired()) g.tick();
            // One tick after expiry is needed before the manager drops the scene.
            g.tick();
            assertNull(EffectManager.findEffect(ShootingStarModel.TESSERACT));
        } finally {
            // Resets effects even when an assertion fails, so no scene is left for other tests.
            EffectManager.reset();
            CinematicController.setCutscenesEnabled(cutscenes);
            g.player.setPos(home.field_1352, home.field_1351, home.field_1350);
        }
    }

    @Test
    void cellsNotRisenYetStillGuardTheCamera() {
        Launcher g = GungnirStrikeFxTest.game();
        boolean cutscenes = CinematicController.isCutscenesEnabled();
        CinematicController.setCutscenesEnabled(false);
        class_243 home = g.player.method_73189();
        try {
            // Resets SpellCaster before casting; the finally resets it again and syncs the
            // player's cooldowns.
            SpellCaster.reset();
            g.player.setPos(6000.5, -57, 0.5);
            g.tick();
            Network.sendToServer(g.player, new CastPacket(3, 0.1F, 1F, 3F));
            g.tick();
            TesseractScene fx = (TesseractScene) EffectManager.findEffect(ShootingStarModel.TESSERACT);
            while (!fx.isSegmentsReady()) g.tick();
            int[] boxes = {0};
            fx.forEachBox(box -> boxes[0]++);
            // More than one box means cells that have not risen yet still contribute boxes besides
            // the top one.
            assertTrue(boxes[0] > 1, "the unrisen cells' boxes come before the top box, got " + boxes[0]);
        } finally {
            // Stops the server spell and resyncs cooldowns to the client, then ticks once so that
            // sync lands before the effects are reset.
            SpellManager.clearAll();
            SpellCaster.reset();
            SpellCaster.syncCooldowns(g.player);
            g.tick();
            EffectManager.reset();
            CinematicController.setCutscenesEnabled(cutscenes);
            g.player.setPos(home.field_1352, home.field_1351, home.field_1350);
        }
    }

    @Test
    void shearLinesAreTheEightCellsOfTheTurningTesseract() {
        // Eight cells of 24 floats each; cell k starts at index 24 * k.
        float[] eng = new float[8 * 24];
        // Time 0F is the tesseract at rest.
        ShearLines.fillSegments(0F, eng);
        // At rest cell 1 (x = +1) is the cell of corners 1, 3, .., 15; seen along w its w = +1 end is the larger one
        double[] c = SkyCameraMath.projectCorners(1, new double[4]);
        double[] far = SkyCameraMath.projectCorners(15, new double[4]);
        // eng[24] is the first float of cell 1 and must equal corner 1's first projected value.
        assertEquals((float) c[0], eng[24], 1e-6);
        // 24 + 3 * 7 = 45 is the first float of cell 1's eighth three-float vertex, which must be
        // corner 15.
        assertEquals((float) far[0], eng[24 + 3 * 7], 1e-6);
        assertTrue(far[0] > c[0]);
        double[] state = ShearLines.stateAt(1, 0F);
        assertTrue(state.length >= 13);
        // The first state value is the midpoint of corners 1 and 15 along the first projected
        // axis.
        assertEquals((c[0] + far[0]) / 2, state[0], 1e-9);
        assertEquals(0, state[1], 1e-9);
        assertEquals(0.5, state[12], 1e-9, "w = 0 at rest");
        // Cell 7 (w = +1) faces the eye along w: it wraps the view and is hidden; cell 6 (w = -1) is the inner cube.
        assertTrue(ShearLines.stateAt(7, 0F)[12] > 0.6);
        assertTrue(ShearLines.stateAt(6, 0F)[3] < ShearLines.stateAt(7, 0F)[3]);
        // Turning: after 2 s the xw rotation has moved cell 1's centre.
        assertNotEquals(state[0], ShearLines.stateAt(1, 40F)[0], 1e-3);
        assertArrayEquals(SkyCameraMath.projectCorners(5, new double[] {1.8, 1.1, 0.6, 0.36}), ShearLines.sampleLine(5, 40F), 1e-9);
    }
}
