/*
 * Drives the SS-04 client effect from start to finish through the test game. Each test pushes a
 * spell-effect payload to the client and ticks the game, then checks the sounds played, the texts
 * of the last frame and the render passes the effect collects at chosen ticks. The static helpers
 * all use the one game from TestGame.get(). runUntil ticks under a 600-tick cap and reports sound
 * ids by slicing the client's played-sound list from a size it remembered. passes records each
 * pass's uniform names. The third test ties the client's star positions to the blocks the server
 * places for the same cast.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.client.cinematic.CinematicController;
import cyou.rimuru.shootingstardemo.client.render.EffectPass;
import cyou.rimuru.shootingstardemo.client.render.UniformSetter;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import cyou.rimuru.shootingstardemo.star.Ratios;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import net.minecraft.class_1144;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.Network;

/** SS-04's client effect, from its payload arriving on the client to its end (step rate 3: speed 3). */
class StellarStrikeFxTest {
    /**
     * One game shared by every test here, so effects, sounds and frames carry over between tests.
     * Each test measures sounds from a list size it records itself, never from zero.
     */
    static final Launcher game = TestGame.get();

    static StellarStrikeFx effect() {
        // Looks the effect up by skill on every call, so once the effect ends this returns
        // something other than a held reference; the tests detect the end with effect() != fx. The
        // cast throws if another effect type is found for the skill.
        return (StellarStrikeFx) EffectManager.findEffect(ShootingStarModel.SEVEN_STARS);
    }

    /** Ticks the game until {@code until} holds (at most 600 ticks); returns the ids of the sounds played meanwhile. */
    static List<class_2960> runUntil(BooleanSupplier until) {
        // Remembers the list's size now, so only sounds played during this call are returned.
        int from = game.client.method_1483().played().size();
        // The condition is checked before each tick, so a condition that already holds returns an
        // empty list without ticking.
        for (int i = 0; !until.getAsBoolean(); i++) {
            // Fails the test once i reaches 600 instead of looping forever when the condition
            // never holds.
            assertTrue(i < 600);
            game.tick();
        }
        return soundsSince(from);
    }

    static List<class_2960> soundsSince(int from) {
        List<class_1144.Played> played = game.client.method_1483().played();
        // Slices from the remembered index to the current end and maps each played entry to its
        // sound id through comp_3319.
        return played.subList(from, played.size()).stream().map(p -> p.sound().comp_3319()).toList();
    }

    static List<class_2960> ids(class_3414... sounds) {
        // Turns registered sounds into the same ids soundsSince returns, so containsAll compares
        // like with like.
        return Arrays.stream(sounds).map(class_3414::comp_3319).toList();
    }

    static List<String> texts() {
        return game.client.lastFrame().texts().stream().map(class_332.Text::text).toList();
    }

    /** The passes the effect asks to render this frame, each with the names of the uniforms (and the samplers' paths). */
    static Map<String, Map<String, String>> passes(TimedEffect effect) {
        List<EffectPass> out = new ArrayList<>();
        // Partial tick 0 and the manager's camera position; the effect appends its passes to out.
        effect.collectRenderables(new RenderContext(game.client, 0F, EffectManager.getCameraPos()), out);
        Map<String, Map<String, String>> passes = new HashMap<>();
        for (EffectPass pass : out) {
            // A TreeMap keeps uniform names sorted, which the exact key-order assertion on
            // stars_world relies on (P0, P1, P2, P3, Pts, Target).
            Map<String, String> set = new TreeMap<>();
            pass.uniforms().accept(new UniformSetter() {
                // Numeric uniforms record only their name, with an empty value; only
                // setUniformString keeps its value, so sampler paths can be compared.
                public void setUniform1f(String n, float v) { set.put(n, ""); }
                public void setUniform2f(String n, float a, float b) { set.put(n, ""); }
                public void setUniform3f(String n, float a, float b, float c) { set.put(n, ""); }
                public void setUniform4f(String n, float a, float b, float c, float d) { set.put(n, ""); }
                public void setUniformArray(String n, float[] v) { set.put(n, ""); }
                public void setUniformString(String n, String v) { set.put(n, v); }
            });
            // Keyed by shader name; if two passes share a shader, the later one replaces the
            // earlier.
            passes.put(pass.shader(), set);
        }
        return passes;
    }

    /** The payload as the server's Spell.toPacket writes it: caster at (x, z - 30), target (x, -57, z), power 1. */
    static StellarStrikeFx arrive(int sourceId, double x, double z) {
        // Arguments are the skill index and source id, caster (x, -57, z - 30), target (x, -57,
        // z), then 0F, 99L, an empty int array, 1, 1F and 3F.
        Network.sendToClient(game.player, new SpellEffectPacket(SkillSet.getIndex(ShootingStarModel.SEVEN_STARS), sourceId,
                x, -57, z - 30, x, -57, z, 0F, 99L, new int[0], 1, 1F, 3F));
        // Two ticks before the lookup, so the packet has been received and the effect spawned when
        // effect() runs.
        game.tick();
        game.tick();
        return effect();
    }

    @Test
    void othersCastMarksFellsAndLinksTheSevenStarsThenEnds() {
        class_243 me = game.client.field_1724.method_73189();
        // Spawns another player 30 blocks further along field_1352 and uses its entity id as the
        // source, so the cast is not the local player's (localPlayer false).
        int other = TestGame.player(me.field_1352 + 30, me.field_1350).method_5628();
        // The count is taken before the payload, so the arming sound played on arrival falls
        // inside marked.
        int from = game.client.method_1483().played().size();
        // Target 10 along field_1350 from the client player, so the player stands near the stars
        // and gets the countdown.
        StellarStrikeFx fx = arrive(other, me.field_1352, me.field_1350 + 10);
        assertFalse(fx.localPlayer);
        assertEquals(1.0, fx.getScale());
        assertTrue(texts().contains(ShootingStarModel.SEVEN_STARS.getDisplayName()), texts().toString()); // the banner

        // Marked and locked, the countdown to the first impact (tick 290) for players near the stars.
        runUntil(() -> fx.getTick() > 40);
        List<class_2960> marked = soundsSince(from);
        assertTrue(marked.containsAll(ids(ModSounds.STAR_ARM, ModSounds.STARS_MARK, ModSounds.STARS_LOCK, ModSounds.STARS_COUNTDOWN)), marked.toString());
        assertTrue(texts().contains("[ STELLAR STRIKE INBOUND \u00b7 7 NODES ]"), texts().toString());
        Map<String, String> world = passes(fx).get("stars_world");
        // The world pass must set exactly these six uniforms and no others.
        assertEquals(List.of("P0", "P1", "P2", "P3", "Pts", "Target"), List.copyOf(world.keySet()));

        // Seven falls and landings, one every 16 ticks, then the link and the burn.
        List<class_2960> falls = runUntil(() -> fx.getTick() > 300);
        assertTrue(falls.containsAll(ids(ModSounds.STARS_FALL, ModSounds.STARS_LAND)));
        String landed = texts().stream().filter(t -> t.startsWith("[ STAR ")).findFirst().orElseThrow(); // "[ STAR n / 7 · name ]"
        // charAt(7) is the star digit after "[ STAR ", and minus '1' makes it zero-based. For
        // example "[ STAR 3 / 7 · n ]" picks NAMES[2], and the name is the text between "· " and
        // the closing " ]".
        assertEquals(Ratios.NAMES[landed.charAt(7) - '1'], landed.substring(landed.indexOf('\u00b7') + 2, landed.length() - 2));
        List<class_2960> link = runUntil(() -> fx.getTick() > 460);
        class_2960 land = ModSounds.STARS_LAND.comp_3319();
        // Landings split across the two runs must total exactly seven, one per star.
        assertEquals(7, link.stream().filter(land::equals).count() + falls.stream().filter(land::equals).count());
        assertTrue(link.containsAll(ids(ModSounds.STARS_LINK, ModSounds.STARS_FINALE)));
        assertTrue(texts().contains("[ CONSTELLATION BURNED ]"), texts().toString());

        // Runs until the effect is gone and requires the hum somewhere in that tail.
        assertTrue(runUntil(() -> effect() != fx).contains(ModSounds.STARS_HUM.comp_3319()));
        assertTrue(fx.getTick() > 1340);
    }

    @Test
    void castersOwnCastToursTheStarsWithTheirLabelsUnderTheSevenStarsHud() {
        // The caster's camera track needs cutscenes on. J toggles them, and the finally toggles
        // back only if this test switched them on.
        boolean cutscenes = CinematicController.isCutscenesEnabled();
        if (!cutscenes) game.key("j");
        try {
            class_243 me = game.client.field_1724.method_73189();
            // The client player's own entity id makes this a local cast; the target lies 200 along
            // field_1350.
            StellarStrikeFx fx = arrive(game.client.field_1724.method_5628(), me.field_1352, me.field_1350 + 200);
            assertTrue(fx.localPlayer);
            assertFalse(Float.isNaN(fx.cinematicProgress(0F))); // the SevenStarsCinematic track drives the camera

            // Waits on the cinematic's own progress rather than the effect tick, so the text
            // checks line up with the camera track.
            runUntil(() -> fx.cinematicProgress(0F) >= 20F);
            assertTrue(texts().contains("UPLINK // SS-04 > SEVEN STARS"), texts().toString());
            runUntil(() -> fx.cinematicProgress(0F) >= 110F);
            assertTrue(texts().containsAll(List.of("Dubhe", "\u03b1 UMa \u00b7 123 LY", "Alkaid", "\u03b7 UMa \u00b7 104 LY")), texts().toString());
            Map<String, String> space = passes(fx).get("stars_space"); // the deep view: sky layers and the seven stars
            // String uniforms keep their value, so the sampler's texture path is compared exactly.
            assertEquals("moonfall/earth_day.jpg", space.get("EarthDay"));
            assertTrue(space.keySet().containsAll(List.of("CamFwd", "Stars", "Tints", "Shots", "S0")));

            runUntil(() -> effect() != fx);
            // Once the effect has ended, the cinematic overlay must be inactive too.
            assertFalse(CinematicController.isOverlayActive());
        } finally {
            if (!cutscenes) game.key("j");
        }
    }

    @Test
    void clientStarsStandOnTheServersCratersForTheSameCast() {
        // The same power goes into the cast and into Ratios.depthFor, so the expected floors match
        // the server's craters.
        double power = 0.2;
        // The caster stands far from the other tests' spots. The near player's inbox, 400 along
        // the second coordinate, is read for the payload the server sent.
        class_3222 caster = TestGame.player(-3000.5, 0.5), near = TestGame.player(-3000.5, 400.5);
        // Cast straight to the server as the caster: skill index, power, 5F, 3F.
        Network.sendToServer(caster, new CastPacket(SkillSet.getIndex(ShootingStarModel.SEVEN_STARS), (float) power, 5F, 3F));
        SpellEffectPacket payload = (SpellEffectPacket) Network.takeClientInbox(near).stream()
                .filter(p -> p instanceof SpellEffectPacket).findFirst().orElseThrow();
        // Feeding the very payload the server produced makes the client derive its star positions
        // from the same data as the server's craters.
        Network.sendToClient(game.player, payload); // the same cast's payload, on this client
        game.tick();
        StellarStrikeFx fx = effect();
        List<double[]> stars = new ArrayList<>();
        // Copies each star's field_1352 and field_1350 before the effect can end; they are used
        // below as the block's first and third coordinates.
        for (int i = 0; i < 7; i++) stars.add(new double[] {fx.getStarPos(i).field_1352, fx.getStarPos(i).field_1350});

        // Waits for the server spell to finish so every crater has been carved.
        runUntil(() -> !SpellManager.hasActiveSpellFor(ShootingStarModel.SEVEN_STARS, caster.method_5667()));
        for (int i = 0; i < 7; i++) { // each crater's core shard stands at its centre, on the floor
            // The expected floor is -58 minus the star's crater depth, floored; a depth of 3.4
            // gives floor(-61.4) = -62.
            int floor = (int) Math.floor(-58 - Ratios.depthFor(i, power));
            assertTrue(game.world.method_8320(class_2338.method_49637(stars.get(i)[0], floor, stars.get(i)[1]))
                    .method_27852(ModBlocks.STAR_CORE_BLOCK), "core " + i);
        }
        // Clears the server spells, then waits for the client effect to end, so later tests start
        // without it.
        SpellManager.clearAll();
        runUntil(() -> effect() != fx);
    }
}
