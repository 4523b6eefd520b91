/*
 * Drives the client on the shared game booted by TestGame.get: boot output, casting each skill of
 * the first SkillSet with game.use, selecting a skill by key, right-clicking a mob, the held
 * model, and cleanup on disconnect. Each test takes a TestGame.mark just before its action and
 * checks the lines printed after it. It also checks the state of MagicManager, EffectManager and
 * WarpController. These managers are static and shared between tests, so putBackCasts runs after
 * every test.
 */
package cyou.rimuru.shootingstardemo.client;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.client.fx.EffectManager;
import cyou.rimuru.shootingstardemo.client.magic.MagicManager;
import cyou.rimuru.shootingstardemo.client.magic.WarpController;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.magic.SpellCaster;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The client start: the launcher's boot with both entrypoints, then the jobs driven through its commands. */
class ClientStartTest {
    /**
     * True if any captured line contains the given text anywhere, not only at its start.
     */
    private static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    /** Puts back what a test's casts leave: the spells, the cooldowns, then the client's effects with their cinematic. */
    @AfterEach
    void putBackCasts() {
        Launcher game = TestGame.get();
        SpellManager.clearAll();
        SpellCaster.reset();
        // Cooldowns are cleared first and then synced, so the player receives all-zero cooldowns
        // rather than the last cast's values.
        SpellCaster.syncCooldowns(game.player);
        game.tick(); // the client takes the packets sent so far
        // This runs after the tick, so effects started by packets delivered during that tick are
        // cleared too.
        EffectManager.reset();
    }

    @Test
    void bootRunsBothEntrypointsWarmsUpOnTheTitleScreenAndJoins() {
        Launcher game = TestGame.get();
        game.printLogs();
        // Reads from index 0, so it also sees the boot output printed when TestGame first started
        // the game, whichever test ran first.
        List<String> lines = TestGame.linesSince(0);
        assertTrue(has(lines, "[loader] client entrypoint cyou.rimuru.shootingstardemo.client.ShootingStarDemoClient"));
        assertTrue(has(lines, "armed with 4 skills"));
        assertTrue(has(lines, "The Stellar Remote answers to its wielder."));
        List<String> screens = lines.stream().filter(l -> l.startsWith("[screen]")).toList();
        // The screen order is exact: title screen, warmup screen, title screen again, then closed
        // once the player joins.
        assertEquals("[screen] class_442 \"Title Screen\" opened", screens.get(0));
        assertEquals("[screen] WarmupScreen \"Compiling the spell shaders\" opened", screens.get(1));
        assertEquals(List.of("[screen] class_442 \"Title Screen\" opened", "[screen] closed"), screens.subList(2, 4));
        assertTrue(has(lines, "S2C shooting_star_demo:cooldowns to"));
        game.tick(); // the HUD's slot of the selected skill
        // Exactly one sprite under the stellar_remote skill path, meaning only the selected
        // skill's slot is drawn.
        assertEquals(1, game.client.lastFrame().sprites().stream()
                .filter(s -> s.id().toString().startsWith("shooting_star_demo:skill/stellar_remote/")).count());
    }

    @Test
    void useCastsEachSkillThroughTheServerAndItsEffectRunsThenRecharges() {
        Launcher game = TestGame.get();
        // getFirst is the Java 21 List method; only the first set's skills are cast.
        for (Skill skill : SkillSet.getAllSets().getFirst().skills) {
            MagicManager.select(skill);
            int mark = TestGame.mark();
            game.use(false);
            // Ticks up to 20 times, stopping as soon as the effect shows up. A missing effect then
            // fails on assertNotNull below instead of looping forever.
            for (int i = 0; i < 20 && EffectManager.findEffect(skill) == null; i++) game.tick();
            List<String> lines = TestGame.linesSince(mark);
            assertTrue(has(lines, "C2S shooting_star_demo:cast from"), skill + ": " + lines);
            assertTrue(has(lines, "S2C shooting_star_demo:spell_fx to"), skill + ": " + lines);
            assertNotNull(EffectManager.findEffect(skill), skill.getDisplayName());
            assertTrue(MagicManager.getCooldown(skill) > 0, skill.getDisplayName());
            mark = TestGame.mark();
            // The skill is now cooling down, so a second use must print the recharging message
            // instead of casting.
            game.use(false);
            assertTrue(has(TestGame.linesSince(mark), skill.getDisplayName() + " is recharging — "), TestGame.linesSince(mark).toString());
        }
        // Lets the effects started above run for 100 more ticks before putBackCasts clears them;
        // nothing is asserted, but no tick may throw.
        for (int i = 0; i < 100; i++) game.tick();
    }

    @Test
    void aSkillKeySelectsItsSkill() {
        Launcher game = TestGame.get();
        // THE_SHOOTING_STAR is selected first, so GUNGNIR below can only come from the key press,
        // not from an earlier test.
        MagicManager.select(ShootingStarModel.THE_SHOOTING_STAR);
        SkillSet set = SkillSet.getAllSets().getFirst();
        game.key("i");
        game.tick();
        assertSame(ShootingStarModel.GUNGNIR, MagicManager.getSelected(set));
    }

    @Test
    void rightClickingAMobUsesTheRemote() {
        Launcher game = TestGame.get();
        class_1309 mob = new class_1309(class_1299.of("minecraft:zombie", 0.6F, 1.95F), game.world, 20F);
        // The mob is placed 1.5 blocks along +x from the player, at the same height and z.
        mob.setPos(game.player.method_23317() + 1.5, game.player.method_23318(), game.player.method_23321());
        game.world.addEntity(mob);
        // The test relies on yaw -90, pitch 0 facing that +x offset, so the use lands on the mob.
        game.look(-90, 0);
        int mark = TestGame.mark();
        game.use(false);
        List<String> lines = TestGame.linesSince(mark);
        // Using the remote on the entity returns FAIL, the hand still swings, and the cast is
        // sent. The item-use path is not taken, so no cast is sent twice.
        assertTrue(has(lines, "[use] on " + mob + ": FAIL"), lines.toString());
        assertTrue(has(lines, "swings its main hand"), lines.toString());
        assertTrue(has(lines, "C2S shooting_star_demo:cast from"), lines.toString());
        assertFalse(has(lines, "[use] shooting_star_demo:stellar_remote"), lines.toString());
        mob.method_31472();
    }

    @Test
    void theHandDrawsTheRemotesSpecialModel() {
        Launcher game = TestGame.get();
        game.tick();
        assertEquals(class_2960.method_60655("shooting_star_demo", "stellar_remote"), game.client.field_1773.heldModel());
        // Each box has 6 faces of 4 vertices, so four boxes give 4 × 6 × 4 = 96.
        assertEquals(96, game.client.field_1773.heldVertices().vertices().size()); // four boxes
    }

    @Test
    void disconnectEndsTheEffectsWithTheirSoundsAndClosesTheMenu() {
        Launcher game = TestGame.get();
        MagicManager.select(ShootingStarModel.THE_SHOOTING_STAR);
        game.use(false);
        game.command("tick 20"); // its cinematic sounds are playing by then
        assertTrue(EffectManager.hasEffects());
        // The h key opens the warp menu, which the disconnect must then close.
        game.key("h");
        game.tick();
        assertTrue(WarpController.isOpen());
        int mark = TestGame.mark();
        // Fires the disconnect event with a null handler; the listeners under test only need the
        // client.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, game.client);
        assertFalse(WarpController.isOpen());
        assertFalse(EffectManager.hasEffects());
        // The effects' sounds must be stopped explicitly, not just dropped with the effects.
        assertTrue(has(TestGame.linesSince(mark), "[sound] client stops shooting_star_demo:"), TestGame.linesSince(mark).toString());
    }
}
