/*
 * Checks the Seven Stars spell from cast to finish. The test sends a cast packet and reads the
 * landing point from the effect packet that a nearby player receives. From that point it rebuilds
 * the seven crater centres with Ratios' base angle and spoke offsets. It ticks until every crater
 * has struck, then checks each crater's core shard, floor and grass edge. Then it ticks until the
 * spell ends and checks the released tickets, the hit mobs, the shard's joins and the star_trace
 * lines between paired craters.
 */
package cyou.rimuru.shootingstardemo.star;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import java.util.List;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2429;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.Network;

/** SS-04 Seven Stars, cast the client's way and run in the stand-in world (x 2000, z 400). */
class SevenStarsSpellTest {
    /**
     * One game is shared by every test, so world changes persist and each test has to work in an
     * area of its own.
     */
    static final Launcher game = TestGame.get();
    /**
     * The same power goes into the packet and into Ratios' radius, depth and offset calls, so the
     * expected geometry matches the cast.
     */
    static final double POWER = 0.2;

    @AfterEach
    void endSpells() {
        // Runs after each test so that no spell is still ticking into the next one.
        SpellManager.clearAll();
    }

    static class_2680 at(double x, int y, double z) {
        return game.world.method_8320(class_2338.method_49637(x, y, z));
    }

    @Test
    void castLaysSevenCratersAsTheBigDipperWithTheirCoreShards() {
        // The second player stands at the landing point, close enough to receive the effect
        // packet; only that player's inbox is read.
        class_3222 caster = TestGame.player(2000.5, 0.5), near = TestGame.player(2000.5, 400.5);
        Network.sendToServer(caster, new CastPacket(SkillSet.getIndex(ShootingStarModel.SEVEN_STARS), (float) POWER, 5F, 1F));
        // The effect packet's velocity fields carry the landing point; orElseThrow fails the test
        // if no such packet arrived.
        SpellEffectPacket fx = (SpellEffectPacket) Network.takeClientInbox(near).stream()
                .filter(p -> p instanceof SpellEffectPacket).findFirst().orElseThrow();
        // Aimed level, so the formation lands the ground probe's 400 blocks ahead, at the bearing caster -> landing.
        double ox = fx.velocityX(), oz = fx.velocityZ();
        // The landing is one block above the grass layer at -58 that the later checks read.
        assertEquals(List.of(2000.5, -57.0, 400.5), List.of(ox, fx.velocityY(), oz));
        double angle = Ratios.baseAngle(2000.5, 0.5, ox, oz);
        // Each centre is the landing point plus spoke offset i, giving seven (x, z) pairs indexed
        // like Ratios' pairs.
        double[][] c = new double[7][];
        for (int i = 0; i < 7; i++) {
            double[] o = Ratios.spokeOffset(i, angle, POWER);
            c[i] = new double[] {ox + o[0], oz + o[1]};
        }
        // One zombie stands on centre 4 and one 2 blocks off centre 6; both must be hit by the
        // end.
        List<class_1309> mobs = List.of(ShootingStarSpellTest.zombie(c[4][0], c[4][1]), ShootingStarSpellTest.zombie(c[6][0] + 2, c[6][1]));

        // Steps run one a tick: after 390 ticks every crater has struck (the last at step 386) and no line yet (398).
        for (int t = 0; t < 390; t++) game.tick();
        for (int i = 0; i < 7; i++) {
            double r = Ratios.radiusFor(i, POWER);
            // The shard's Y is the floor of -58 minus the crater depth; a depth of 3.2, for
            // example, gives floor(-61.2) = -62.
            int floor = (int) Math.floor(-58 - Ratios.depthFor(i, POWER));
            // The shard stands on the crater's floor at its depth; the ground under it is untouched.
            assertTrue(at(c[i][0], floor, c[i][1]).method_27852(ModBlocks.STAR_CORE_BLOCK), "core " + i);
            assertFalse(at(c[i][0], floor - 1, c[i][1]).method_26215(), "below " + i);
            for (int k = 0; k < 16; k++) {
                // Sixteen directions, 22.5 degrees apart, are probed: at 0.6 r the top layer must
                // have lost its grass.
                double a = k * Math.PI / 8, dx = Math.cos(a), dz = Math.sin(a);
                assertFalse(at(c[i][0] + 0.6 * r * dx, -58, c[i][1] + 0.6 * r * dz).method_27852(class_2246.field_10219), "inside " + i);
                double ex = c[i][0] + (1.07 * r + 1.5) * dx, ez = c[i][1] + (1.07 * r + 1.5) * dz;
                boolean other = false;
                // Craters can overlap, so a point on the outer ring is checked for grass only if
                // it lies outside every other crater's same 1.07 r + 1.5 reach.
                for (int j = 0; j < 7; j++) other |= j != i && Math.hypot(ex - c[j][0], ez - c[j][1]) < 1.07 * Ratios.radiusFor(j, POWER) + 1.5;
                if (!other) assertTrue(at(ex, -58, ez).method_27852(class_2246.field_10219), "outside " + i + " at " + k);
            }
        }

        // The loop ticks until SpellManager no longer lists the spell for the caster's UUID, and
        // fails after 200 ticks.
        for (int ticks = 0; SpellManager.hasActiveSpellFor(ShootingStarModel.SEVEN_STARS, caster.method_5667()); ticks++) {
            assertTrue(ticks < 200);
            game.tick();
        }
        assertEquals(List.of(), ShootingStarSpellTest.tickets("seven_stars"));
        // A mob counts as hit if it was removed or its health fell below the 20 it started with.
        for (class_1309 mob : mobs) assertTrue(mob.method_31481() || mob.method_6032() < 20, mob + " was not hit");
        // The shard's spine is joined upward, its foot not downward; the lines' centres are lined with star_trace.
        for (int i = 0; i < 7; i++) {
            class_2680 foot = at(c[i][0], (int) Math.floor(-58 - Ratios.depthFor(i, POWER)), c[i][1]);
            // The foot is the shard block at the crater floor; its UP connection must be set and
            // its DOWN connection not.
            assertEquals(List.of(true, false), List.of(foot.method_11654(class_2429.field_11329.get(class_2350.field_11036)),
                    foot.method_11654(class_2429.field_11329.get(class_2350.field_11033))), "core " + i + " " + foot);
        }
        for (int[] pair : Ratios.pairs) {
            // The midpoint of each pair's centres is floored to a column, and a 3x3 box from
            // bedrock to the surface there must hold star_trace.
            int mx = (int) Math.floor((c[pair[0]][0] + c[pair[1]][0]) / 2), mz = (int) Math.floor((c[pair[0]][1] + c[pair[1]][1]) / 2);
            assertTrue(game.countBlocks(new class_2338(mx - 1, -64, mz - 1), new class_2338(mx + 1, -58, mz + 1))
                    .containsKey("shooting_star_demo:star_trace"), "line " + pair[0] + "-" + pair[1]);
        }
    }
}
