/*
 * Tests SS-01's client effect by sending its payload straight to the client and ticking the shared
 * game, once for a cast by another player and once for the client's own cast with cutscenes on.
 * arrive() sends the payload and ticks twice to spawn the effect. runUntil() ticks until a
 * condition holds and returns the sounds played meanwhile. passes() and texts() read what the
 * effect renders. The sound log is read by index: a test takes its size before an action and
 * slices from there. send() is also used by EffectBaseTest.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.FlashState;
import cyou.rimuru.shootingstardemo.client.render.UniformSetter;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import net.minecraft.class_1144;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.Network;

/** SS-01's client effect, from its payload arriving on the client to its end (power 10: radius 10; step rate 3: speed 3). */
class StarStrikeEffectTest {
    /**
     * Shared with EffectBaseTest's calls into send(), which use the same game.
     */
    static final Launcher game = TestGame.get();

    /** The payload as the server's Spell.toPacket writes it for a cast by {@code sourceId} striking (x, -57, z). */
    static void send(int sourceId, double x, double z) {
        // The payload's first point lies 20 blocks before the target along z, both at y -57. The
        // last two floats are the power 10 and the step rate 3.
        Network.sendToClient(game.player, new SpellEffectPacket(SkillSet.getIndex(ShootingStarModel.THE_SHOOTING_STAR), sourceId,
                x, -57, z - 20, x, -57, z, 0F, 1234L, new int[0], 1, 10F, 3F));
    }

    /** The passes the effect asks to render this frame, each with the uniforms its filler sets. */
    static Map<String, Map<String, String>> passes(TimedEffect effect) {
        List<EffectPass> out = new ArrayList<>();
        effect.collectRenderables(new RenderContext(game.client, 0F, EffectManager.getCameraPos()), out);
        // LinkedHashMap keeps the passes in the order collected, so tests can compare the key
        // order.
        Map<String, Map<String, String>> passes = new LinkedHashMap<>();
        for (EffectPass pass : out) {
            // TreeMap sorts the uniform names, so the key list at the beam check is alphabetical.
            Map<String, String> set = new TreeMap<>();
            pass.uniforms().accept(new UniformSetter() {
                // Every value becomes text, so uniforms of any kind compare the same way.
                public void setUniform1f(String n, float v) { set.put(n, Arrays.toString(new float[] {v})); }
                public void setUniform2f(String n, float a, float b) { set.put(n, Arrays.toString(new float[] {a, b})); }
                public void setUniform3f(String n, float a, float b, float c) { set.put(n, Arrays.toString(new float[] {a, b, c})); }
                public void setUniform4f(String n, float a, float b, float c, float d) { set.put(n, Arrays.toString(new float[] {a, b, c, d})); }
                public void setUniformArray(String n, float[] v) { set.put(n, Arrays.toString(v)); }
                public void setUniformString(String n, String v) { set.put(n, v); }
            });
            passes.put(pass.shader(), set);
        }
        return passes;
    }

    static List<String> texts() {
        return game.client.lastFrame().texts().stream().map(class_332.Text::text).toList();
    }

    /** The ids of the sounds the client played since {@code from}. */
    static List<class_2960> soundsSince(int from) {
        List<class_1144.Played> played = game.client.method_1483().played();
        // Slices the log from index from, so only sounds played after that point count.
        return played.subList(from, played.size()).stream().map(p -> p.sound().comp_3319()).toList();
    }

    static List<class_2960> ids(class_3414... sounds) {
        return Arrays.stream(sounds).map(class_3414::comp_3319).toList();
    }

    /** Ticks the game (at most 600 ticks) until {@code until} holds; returns the sounds played meanwhile. */
    static List<class_2960> runUntil(BooleanSupplier until) {
        int from = game.client.method_1483().played().size();
        for (int i = 0; !until.getAsBoolean(); i++) {
            // Fails the test after 600 ticks instead of looping forever. If the condition already
            // holds, no tick runs and the list is empty.
            assertTrue(i < 600);
            game.tick();
        }
        return soundsSince(from);
    }

    static boolean ended() {
        // Finished once EffectManager no longer finds an effect of this model.
        return EffectManager.findEffect(ShootingStarModel.THE_SHOOTING_STAR) == null;
    }

    static StarStrikeEffect arrive(int sourceId, double x, double z) {
        send(sourceId, x, z);
        // The first tick delivers the payload to the client's receiver, and the second lets the
        // effect be found.
        game.tick(); // delivered to the client's receiver: EffectManager.onCast
        game.tick();
        return (StarStrikeEffect) EffectManager.findEffect(ShootingStarModel.THE_SHOOTING_STAR);
    }

    @Test
    void othersCastShowsTheBannerTheZoneHudAndTheBeamThenEnds() {
        class_243 me = game.client.field_1724.method_73189();
        // A second player 40 blocks away along x is the caster, so the client's player is only a
        // viewer.
        int other = TestGame.player(me.field_1352 + 40, me.field_1350).method_5628();
        // Taken before arrive(), because the effect's first sound plays while the payload arrives.
        int from = game.client.method_1483().played().size(); // tick 0's sound plays while the payload arrives
        // The strike lands 4 blocks from the client's player, inside the radius of 10.
        StarStrikeEffect effect = arrive(other, me.field_1352, me.field_1350 + 4);
        assertNotNull(effect);
        assertEquals(10F, effect.radius);
        assertFalse(effect.isLocalStar);
        assertEquals(3F, effect.getSpeed());
        assertTrue(texts().contains(ShootingStarModel.THE_SHOOTING_STAR.getDisplayName()), texts().toString()); // the banner

        runUntil(() -> effect.getTick() > 30);
        assertTrue(soundsSince(from).containsAll(ids(ModSounds.STAR_RG_ARM, ModSounds.STAR_RG_PRESS,
                ModSounds.STAR_LOCK, ModSounds.STAR_COUNTDOWN)));
        assertTrue(game.client.method_1483().played().stream().anyMatch(p -> p.sound().comp_3319().equals(ModSounds.STAR_LOCK.comp_3319())
                && p.file().method_4767().method_12832().startsWith("stretch/300/"))); // time-stretched to the clock rate
        assertTrue(texts().contains("[ INSIDE THE STRIKE ZONE ]"), texts().toString()); // the nearby player's HUD
        Map<String, String> beam = passes(effect).get("star_beam");
        assertEquals(List.of("P0", "P1", "P2", "P3", "P4", "Target"), List.copyOf(beam.keySet()));

        List<class_2960> impact = runUntil(() -> effect.getTick() > 495);
        assertTrue(impact.containsAll(ids(ModSounds.STAR_IMPACT, ModSounds.STAR_BEAM, ModSounds.STAR_RG_COLLAPSE,
                ModSounds.STAR_RG_AFTER)));
        // The viewer never hears the launch sound.
        assertFalse(impact.contains(ModSounds.STAR_FIRE.comp_3319())); // the launch is the cinematic's
        FlashState flash = new FlashState();
        // Flash state is applied at partial tick 0. It must still be unsettled while the glow is
        // running.
        effect.applyRenderState(new RenderContext(game.client, 0F, EffectManager.getCameraPos()), flash);
        assertFalse(flash.isSettled()); // the beam's glow and ring at the zone

        runUntil(StarStrikeEffectTest::ended);
        // The effect runs past tick 1386 before ending.
        assertTrue(effect.getTick() > 1386);
    }

    @Test
    void castersOwnCastRunsTheCinematicWithTheUplinkHudAndSkyPasses() {
        boolean cutscenes = CinematicController.isCutscenesEnabled();
        CinematicController.setCutscenesEnabled(true); // a "j" press would only be read after the payload spawned the effect
        // The finally block restores the cutscene setting even when an assert fails.
        try {
            class_243 me = game.client.field_1724.method_73189();
            // The client's player is the caster, with the target 20 blocks away along z.
            StarStrikeEffect effect = arrive(game.client.field_1724.method_5628(), me.field_1352, me.field_1350 + 20);
            assertTrue(effect.isLocalStar);
            int from = game.client.method_1483().played().size();
            runUntil(() -> effect.getCinematicProgress(0F) >= 100F);
            assertTrue(CinematicController.isOverlayActive());
            assertTrue(texts().contains("UPLINK // SS-01 > THE SHOOTING STAR"), texts().toString());
            Map<String, String> space = passes(effect).get("star_space"); // Earth from orbit: the sky layers and the frame
            assertEquals("moonfall/earth_day.jpg", space.get("EarthDay"));
            assertTrue(space.keySet().containsAll(List.of("CamFwd", "EarthRel", "Planet", "S0", "S5")));

            // Runs until the progress enters the cruise range, 238 up to 318.
            runUntil(() -> SkyMath.inCruiseRange(effect.getCinematicProgress(0F)));
            // During the cruise only the gun and rays passes are collected, in that order.
            assertEquals(List.of("star_gun", "star_rays"), List.copyOf(passes(effect).keySet())); // the railgun
            assertEquals("shooting_star/milky_way_top.jpg", passes(effect).get("star_gun").get("MilkyTop"));

            runUntil(() -> effect.getTick() > 360);
            List<class_2960> sounds = soundsSince(from);
            assertTrue(sounds.containsAll(ids(ModSounds.STAR_ASCENT, ModSounds.STAR_GUN, ModSounds.STAR_FIRE, ModSounds.STAR_IMPACT))); // the launch
            runUntil(StarStrikeEffectTest::ended);
            // The overlay is gone once the effect has ended.
            assertFalse(CinematicController.isOverlayActive());
        } finally {
            CinematicController.setCutscenesEnabled(cutscenes);
        }
    }
}
