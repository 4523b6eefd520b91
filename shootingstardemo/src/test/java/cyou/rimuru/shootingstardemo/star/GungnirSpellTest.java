/*
 * Casts SS-03 twice, 100 blocks apart, once unlimited and once capped at 5, then ticks the world
 * 162 times. It checks the spire of hull and seam blocks, the crater carved outward over time, and
 * what happens to three zombies placed at set distances. It also checks that the spell and its
 * chunk tickets are gone afterwards. The cast helper takes the landing point from the first
 * SpellEffectPacket sent to the caster, and the zombie and block helpers place and read relative
 * to that point.
 */
package cyou.rimuru.shootingstardemo.star;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import java.util.List;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.Network;

class GungnirSpellTest {
    static final Launcher GAME = TestGame.get();

    @AfterAll
    static void endSpells() { SpellManager.clearAll(); }

    /** Casts SS-03 aimed about 30 blocks ahead on the ground; returns the landing point the spell sent. */
    static class_243 cast(double x, float maxValue) {
        class_3222 caster = TestGame.player(x, -29.5);
        caster.setRotation(0, 3.1F);
        // Empties the caster's inbox first, so the packet found next comes from this cast.
        Network.takeClientInbox(caster);
        Network.sendToServer(caster, new CastPacket(1, 0.1F, maxValue, 3F));
        SpellEffectPacket fx = (SpellEffectPacket) Network.takeClientInbox(caster).stream()
                .filter(p -> p instanceof SpellEffectPacket).findFirst().orElseThrow();
        // The landing point travels in the packet's velocity fields.
        return new class_243(fx.velocityX(), fx.velocityY(), fx.velocityZ());
    }

    static class_1309 zombie(class_243 at, double dx) {
        class_1309 mob = new class_1309(class_1299.of("minecraft:zombie", 0.6F, 1.95F), GAME.world, 20F);
        // The mob stands on the ground at y -57, dx blocks along +x from the landing point, at the
        // same z.
        mob.setPos(at.field_1352 + dx, -57, at.field_1350);
        return GAME.world.addEntity(mob);
    }

    static class_2248 block(class_243 at, int dx, int y, int dz) {
        // Floors both coordinates, so -3000.5 resolves to block -3001; a plain int cast would give
        // -3000.
        return GAME.world.method_8320(new class_2338((int) Math.floor(at.field_1352) + dx, y, (int) Math.floor(at.field_1350) + dz))
                .method_26204();
    }

    @Test
    void castRaisesTheSpireCarvesTheGrowingCraterAndHitsTheMobs() {
        int mark = TestGame.mark();
        class_243 unlimited = cast(-3000.5, PowerLevel.UNLIMITED), capped = cast(-3100.5, 5F);
        // The unlimited cast lands on the ground surface at y -57.
        assertEquals(-57, unlimited.field_1351);
        // Four blocks out from the unlimited strike a zombie is expected to be removed and 16 out
        // to be flung; 4 out from the capped strike it takes 5.0 damage.
        class_1309 removed = zombie(unlimited, 4), flung = zombie(unlimited, 16), hurt = zombie(capped, 4);
        // 162 ticks carry the spell to its end; the check at tick 116 catches the crater while it
        // is still growing.
        for (int tick = 1; tick <= 162; tick++) {
            GAME.tick();
            if (tick == 116) {
                // Step 345: the wave has carved out to radiusAtTime(345) - 10 * scale; the ground beyond stands.
                int reach = (int) (GungnirSpell.radiusAtTime(345, 10) - 0.25);
                assertEquals(7, reach);
                assertEquals(class_2246.field_10124, block(unlimited, reach, -58, 0));
                assertEquals(class_2246.field_10219, block(unlimited, reach + 1, -58, 0));
            }
        }
        // The spire stands the world's full height at the centre, seams on its top and ray tips.
        for (int y = -64; y <= 319; y++) {
            class_2248 b = block(unlimited, 0, y, 0);
            assertTrue(b == ModBlocks.GUNGNIR_HULL_BLOCK || b == ModBlocks.GUNGNIR_SEAM_BLOCK, "y " + y);
        }
        assertEquals(ModBlocks.GUNGNIR_SEAM_BLOCK, block(unlimited, 0, 319, 0));
        // At the top the seam reaches 3 blocks out along x, and 4 out is air.
        assertEquals(ModBlocks.GUNGNIR_SEAM_BLOCK, block(unlimited, 3, 319, 0));
        assertEquals(class_2246.field_10124, block(unlimited, 4, 319, 0));
        // The whole crater is carved, out to its rim.
        assertEquals(class_2246.field_10124, block(unlimited, 8, -58, 0));
        // After the last tick, block 8 on the -58 layer is air too, while 12 is still grass.
        assertEquals(class_2246.field_10219, block(unlimited, 12, -58, 0));

        List<String> lines = TestGame.linesSince(mark);
        // Removal must be logged with the killed reason, not only flagged on the entity.
        assertTrue(removed.method_31481() && lines.contains("[entity] removed " + removed + " (killed)"));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[damage] " + flung + " took ") && l.contains("from shooting_star by ")));
        // The flung zombie ends more than 16 blocks from the strike along x, further out than
        // where it was placed.
        assertTrue(Math.abs(flung.method_23317() - unlimited.field_1352) > 16);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[damage] " + hurt + " took 5.0 from shooting_star_hit by ")));
        assertFalse(SpellManager.hasActiveSpell(ShootingStarModel.GUNGNIR));
        // Dividing by 16 and flooring puts x -3000.5 at -188 and x -3100.5 at -194, both inside
        // these bounds, so no ticket may remain around either strike.
        assertTrue(GAME.world.method_14178().getTickets().keySet().stream()
                .noneMatch(t -> t.pos().field_9181 < -185 && t.pos().field_9181 > -200));
    }
}
