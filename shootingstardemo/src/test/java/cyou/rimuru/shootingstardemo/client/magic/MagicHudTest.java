/*
 * Checks the skill HUD in the last frame. A cooldown payload sent from the server dims the slot
 * sprite, sizes a bar and shows a seconds countdown, all of which clear when the cooldown runs
 * out. Rebinding a skill key updates its short label, options.txt and the HUD. Both tests use
 * TestGame.get().
 */
package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.TestGame;
import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.net.CooldownPacket;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_11908;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

class MagicHudTest {
    private static List<String> texts(Launcher game) {
        return game.client.lastFrame().texts().stream().map(class_332.Text::text).toList();
    }

    /** Height of the cooldown bar (its dark fill) in the last frame, 0 if none. */
    private static int barHeight(Launcher game) {
        // The bar is found by its exact fill colour; the first such fill's height is returned, or
        // 0 when none is drawn.
        return game.client.lastFrame().fills().stream().filter(f -> f.color() == 0x9A05020A)
                .mapToInt(f -> f.y2() - f.y1()).findFirst().orElse(0);
    }

    @Test
    void cooldownPayloadDrawsTheBarAndCountsDown() {
        Launcher game = TestGame.get();
        MagicManager.select(ShootingStarModel.THE_SHOOTING_STAR);
        // The first skill has 30 of 40 ticks left; the other three have 0 of 1200.
        ServerPlayNetworking.send(game.player, new CooldownPacket(new int[] {30, 0, 0, 0}, new int[] {40, 1200, 1200, 1200}));
        game.tick(); // received, applied, one tick counted down: 29 of 40 left
        class_332.Sprite slot = game.client.lastFrame().sprites().getFirst();
        assertEquals("shooting_star_demo:skill/stellar_remote/the_shooting_star", slot.id().toString());
        assertTrue(slot.found());
        assertEquals(0xFF7A7480, slot.color()); // dimmed while cooling down
        // The heights fit 0.8 px per remaining tick, floored: 29 left gives 23.
        assertEquals(23, barHeight(game));
        assertTrue(texts(game).containsAll(List.of("2s", "K", "SS-01 · Railgun")));
        // Nine ticks take 29 down to 20, giving a 16 px bar. The labels fit ticks divided by 20
        // and rounded up: 29 shows 2s, 20 shows 1s.
        for (int i = 0; i < 9; i++) game.tick();
        assertEquals(16, barHeight(game));
        assertTrue(texts(game).contains("1s"));
        // Twenty more ticks reach 0, after which there is no bar and no label and the sprite is
        // back to full white.
        for (int i = 0; i < 20; i++) game.tick();
        assertEquals(0, barHeight(game));
        assertFalse(texts(game).contains("1s"));
        assertEquals(0xFFFFFFFF, game.client.lastFrame().sprites().getFirst().color());
    }

    @Test
    void reboundKeyShowsItsLabel() throws IOException {
        Launcher game = TestGame.get();
        MagicManager.select(ShootingStarModel.GUNGNIR);
        try {
            // Binds left shift, whose short label is LS.
            SkillKeys.setBoundKey(ShootingStarModel.GUNGNIR, class_3675.method_15985(new class_11908(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0)));
            assertEquals("LS", SkillKeys.getKeyLabel(ShootingStarModel.GUNGNIR));
            // Binding writes options.txt at once, under the binding's key name.
            assertTrue(Files.readString(FabricLoader.getInstance().getGameDir().resolve("options.txt"))
                    .contains("key_key.shooting_star_demo.stellar_remote.gungnir:key.keyboard.left.shift"));
            game.tick();
            assertTrue(texts(game).contains("LS"));
            game.key("left.shift");
            // After the left shift press, method_1436 on the binding must return true.
            assertTrue(SkillKeys.getBinding(ShootingStarModel.GUNGNIR).method_1436());
            SkillKeys.setBoundKey(ShootingStarModel.GUNGNIR, class_3675.method_15985(new class_11908(GLFW.GLFW_KEY_F11, 0, 0)));
            assertEquals("F11", SkillKeys.getKeyLabel(ShootingStarModel.GUNGNIR));
        } finally {
            SkillKeys.setBoundKey(ShootingStarModel.GUNGNIR, class_3675.method_15985(new class_11908(GLFW.GLFW_KEY_I, 0, 0)));
        }
        assertEquals("I", SkillKeys.getKeyLabel(ShootingStarModel.GUNGNIR));
    }
}
