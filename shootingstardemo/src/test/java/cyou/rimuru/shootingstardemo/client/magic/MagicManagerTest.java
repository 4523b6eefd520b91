/*
 * Checks that four sneaking uses of the remote cycle the selected STELLAR_REMOTE skill in the
 * set's order, wrapping from the last back to the first. Each step must play a select sound at its
 * own pitch and post an action-bar line.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.registry.ModSpells;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1144;
import org.junit.jupiter.api.Test;
import standin.Launcher;

class MagicManagerTest {
    /** A sneaking use of the remote selects the next skill (ShootingStarDemoClient.onUse): the set's order, wrapping round. */
    @Test
    void sneakUseCyclesTheSkillsInOrder() {
        Launcher game = TestGame.get();
        SkillSet set = ModSpells.STELLAR_REMOTE;
        // Starts from the first skill, so four steps wrap back to it.
        MagicManager.select(ShootingStarModel.THE_SHOOTING_STAR);
        // The sound count and log mark taken before the loop limit the checks to these four uses.
        int sounds = game.client.method_1483().played().size();
        int mark = TestGame.mark();
        List<Skill> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            game.use(true);
            order.add(MagicManager.getSelected(set));
        }
        assertEquals(List.of(ShootingStarModel.GUNGNIR, ShootingStarModel.SEVEN_STARS, ShootingStarModel.TESSERACT,
                ShootingStarModel.THE_SHOOTING_STAR), order);
        List<class_1144.Played> played = game.client.method_1483().played();
        // One pitch per use, rounded to two decimals, in the order the skills were selected.
        assertEquals(List.of(0.95f, 1.0f, 1.05f, 0.9f),
                played.subList(sounds, played.size()).stream().map(p -> Math.round(p.pitch() * 100) / 100f).toList());
        assertEquals("shooting_star_demo:staff_select", played.getLast().sound().comp_3319().toString());
        // The first step's action-bar line names Gungnir.
        assertTrue(TestGame.linesSince(mark).contains("[actionbar] on the client of Player: ✦ SS-03 · Gungnir"));
    }
}
