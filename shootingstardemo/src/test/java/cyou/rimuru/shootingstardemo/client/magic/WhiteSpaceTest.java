/*
 * Drives the White Space menu through keys, mouse aim, clicks and scrolling on the shared test
 * game. The checks cover WarpController's state, the sound paths played, and the last frame's
 * texts and textures. The sounds field counts played sounds already consumed. open() sets it after
 * the warp-in and sounds() advances it, so each check sees only new sounds. closeAndLookAhead
 * closes the menu and resets the view after every test.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.TestGame;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.registry.DamageTypes;
import cyou.rimuru.shootingstardemo.registry.ModSpells;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.nio.file.Files;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10868;
import net.minecraft.class_11908;
import net.minecraft.class_1044;
import net.minecraft.class_241;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import standin.Launcher;

/** The White Space menu driven through the stand-in keyboard and mouse, its input reaching it through the mixins. */
class WhiteSpaceTest {
    private final Launcher game = TestGame.get();
    /**
     * Index into the client's played-sound list up to which sounds have been read.
     */
    private int sounds;

    /** H, then the warp-in and the cards' reveal. */
    private void open() {
        // Closes any menu still open, so H opens rather than closes it.
        WarpController.close();
        game.key("h");
        // Thirty ticks cover the warp-in and the cards' reveal before any input.
        for (int i = 0; i < 30; i++) game.tick();
        sounds = game.client.method_1483().played().size();
    }

    /** Turns the view onto an action's card (through the mouse), and draws a frame. */
    private void aim(String action) {
        // Screen position of the action's card; look() aims at it and the tick draws a frame under
        // the new aim.
        float[] at = WarpController.getActionScreenPos(action);
        game.look(at[0], at[1]);
        game.tick();
    }

    /** The sounds played since the last call, by path. */
    private List<String> sounds() {
        // skip(sounds) drops those already read, and method_12832 yields the path strings the
        // tests compare, such as ws_hover.
        List<String> played = game.client.method_1483().played().stream().skip(sounds).map(p -> p.sound().comp_3319().method_12832()).toList();
        // Advances the index so the next call returns only newer sounds.
        sounds += played.size();
        return played;
    }

    private List<String> texts() {
        return game.client.lastFrame().texts().stream().map(class_332.Text::text).toList();
    }

    @AfterEach
    void closeAndLookAhead() {
        WarpController.close();
        // Rotation back to 0, 0 plus a tick, so the next test aims from the same view.
        game.player.setRotation(0, 0);
        game.tick();
    }

    @Test
    void openSelectAndClose() {
        // Creates the render device before anything is drawn; the filter-mode checks below depend
        // on it.
        RenderSystem.getDevice(); // the GL context, as a rendering game has it: the glyphs get their samplers
        open();
        assertEquals(WarpController.WarpState.OPEN, WarpController.state);
        class_332 frame = game.client.lastFrame();
        assertTrue(frame.texts().stream().anyMatch(t -> t.text().equals(ShootingStarDemo.DEMO_NOTICE) && t.filter() == FilterMode.LINEAR));
        // The key label K must be drawn with NEAREST, while the notice uses LINEAR.
        assertEquals(FilterMode.NEAREST, frame.texts().stream().filter(t -> t.text().equals("K")).findFirst().orElseThrow().filter());

        // Held keys stay with the menu: no movement.
        game.client.keyboard().method_1466(game.client.method_22683().method_4490(), 1, new class_11908(GLFW.GLFW_KEY_W, 0, 0));
        // After pressing W (action 1) straight into the keyboard handler and ticking, the movement
        // value must still equal class_241.field_1340 and the forward binding must not be held.
        game.tick();
        assertEquals(class_241.field_1340, game.client.field_1724.field_3913.field_55868);
        assertFalse(game.client.field_1690.field_1894.method_1434());
        // Releases W (action 0) so it is not left held for later steps.
        game.client.keyboard().method_1466(game.client.method_22683().method_4490(), 0, new class_11908(GLFW.GLFW_KEY_W, 0, 0));

        // A known selection, so clicking Gungnir is a change.
        MagicManager.select(ShootingStarModel.THE_SHOOTING_STAR);
        // Discards sounds played so far.
        sounds();
        aim("skill:gungnir");
        game.tick();
        // Hovering the card plays ws_hover once across the two ticks.
        assertEquals(List.of("ws_hover"), sounds());
        game.click(0);
        assertSame(ShootingStarModel.GUNGNIR, MagicManager.getSelected(ModSpells.STELLAR_REMOTE));
        // Four ticks after the click the menu is warping out; eight more and it is closed.
        for (int i = 0; i < 4; i++) game.tick();
        assertEquals(WarpController.WarpState.WARP_OUT, WarpController.state);
        assertEquals(List.of("staff_select", "ws_warp_out"), sounds());
        for (int i = 0; i < 8; i++) game.tick();
        assertEquals(WarpController.WarpState.CLOSED, WarpController.state);

        open();
        // Escape starts the warp-out at once, without a tick.
        game.key("escape");
        assertEquals(WarpController.WarpState.WARP_OUT, WarpController.state);
        open();
        // H while open also starts the warp-out. Only this one ws_warp_out is seen, because open()
        // skipped the one from escape.
        game.key("h");
        assertEquals(WarpController.WarpState.WARP_OUT, WarpController.state);
        assertEquals(List.of("ws_warp_out"), sounds());
    }

    @Test
    void slidersWriteTheSettings() throws Exception {
        // Starts from the defaults noted here and resets again in finally.
        SkillSettings.resetSkill(ShootingStarModel.GUNGNIR); // power 4, damage without limit, speed 1
        try {
            open();
            // The knob position at three quarters of the power slider.
            float[] knob = WarpController.getActionScreenPosAt("power:gungnir", 0.75f);
            game.look(knob[0], knob[1]);
            game.tick();
            game.click(0);
            float power = SkillSettings.getPower(ShootingStarModel.GUNGNIR);
            // On a logarithmic scale from 0.1 to 20, three quarters gives 0.1 * 200^0.75 ≈ 5.32,
            // inside (5, 5.6).
            assertTrue(power > 5 && power < 5.6, "power " + power); // 0.1 to 20, logarithmic: 5.3 at three quarters
            assertEquals(List.of("ws_hover", "ws_bind", "ws_bound"), sounds());
            // The file is written at once, holding the exact float text.
            assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("shooting_star_demo_skills.properties"))
                    .contains("stellar_remote.gungnir.power=" + power));

            aim("damage:gungnir");
            // One notch down from no limit gives 1000.
            game.scroll(-1);
            assertEquals(1000, SkillSettings.getDamage(ShootingStarModel.GUNGNIR)); // the level below no limit
            aim("speed:gungnir");
            // The right arrow raises speed by one step, from 1 to 1.1.
            game.key("right");
            assertEquals(1.1f, SkillSettings.getSpeed(ShootingStarModel.GUNGNIR));
        } finally {
            SkillSettings.resetSkill(ShootingStarModel.GUNGNIR);
        }
    }

    @Test
    void rebindingAKeyShowsItsClash() {
        try {
            open();
            aim("skill:gungnir");
            // A right click opens the info panel, and ten ticks let it finish opening.
            game.click(1);
            assertEquals(List.of("ws_info_open"), sounds());
            for (int i = 0; i < 10; i++) game.tick();
            aim("info:setkey");
            sounds();
            game.click(0);
            // After clicking set-key, Gungnir is the skill waiting for a key.
            assertSame(ShootingStarModel.GUNGNIR, WarpController.pendingSkill);
            assertEquals(List.of("ws_bind"), sounds());
            game.key("k");
            assertEquals(List.of("ws_bound"), sounds());
            game.tick();
            assertEquals("K", SkillKeys.getKeyLabel(ShootingStarModel.GUNGNIR));
            // K is also SS-01's key, so a clash line names it, cut short with an ellipsis.
            assertTrue(texts().contains("Also bound to SS-01 · The Sho…"), texts().toString());
        } finally {
            SkillKeys.setBoundKey(ShootingStarModel.GUNGNIR, class_3675.method_15985(new class_11908(GLFW.GLFW_KEY_I, 0, 0)));
        }
    }

    @Test
    void shatterDrawsTheShardsFromTheMirror() {
        try {
            open();
            // Damage 2 with no attacker; health is set back to 20 in finally.
            game.player.method_64397(game.world, DamageTypes.damageSource(game.world, DamageTypes.SHOOTING_STAR_HIT, null), 2);
            game.tick();
            // Two ticks for the hit to turn the open menu into SHATTER.
            game.tick();
            assertEquals(WarpController.WarpState.SHATTER, WarpController.state);
            assertEquals(List.of("ws_shatter"), sounds());
            assertTrue(ShatterShader.isAvailable());
            // At least one blit in the frame must use the mirror texture and have found it.
            assertTrue(game.client.lastFrame().blits().stream().anyMatch(b -> b.texture().equals(MirrorTexture.MIRROR_ID) && b.found()));

            // The mirror holds the frame's main target: the sky colour the stand-in clears it to.
            class_1044 mirror = game.client.method_1531().texture(MirrorTexture.MIRROR_ID);
            // One int per pixel of the 854 × 480 mirror; BGRA with GL_UNSIGNED_INT_8_8_8_8_REV
            // packs each pixel as ARGB in one int.
            int[] pixels = new int[854 * 480];
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, ((class_10868) mirror.method_68004()).method_68427());
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
            // Index 854 * 240 + 427 is the centre pixel at row 240, column 427; alpha is masked
            // off before comparing to SKY_COLOR.
            assertEquals(class_310.SKY_COLOR, pixels[854 * 240 + 427] & 0xFFFFFF);

            // Fourteen more ticks end the shatter in CLOSED.
            for (int i = 0; i < 14; i++) game.tick();
            assertEquals(WarpController.WarpState.CLOSED, WarpController.state);
        } finally {
            // Resets with method_6033(20) after the damage dealt above.
            game.player.method_6033(20);
        }
    }
}
