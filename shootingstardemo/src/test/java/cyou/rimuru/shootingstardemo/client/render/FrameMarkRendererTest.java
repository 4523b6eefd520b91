package cyou.rimuru.shootingstardemo.client.render;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.TestGame;
import net.minecraft.class_276;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import standin.Launcher;

/** The frame mark drawn by the game renderer's frame (GameRendererMixin's RETURN hook) on the game window's GL context (under Xvfb). */
class FrameMarkRendererTest {
    /** The main target cleared to transparent black (the mark's pass writes alpha 1), then the game renderer's frame. */
    private static void frame(Launcher game, class_276 main) {
        main.clear(0); // binds it
        GL11.glClearColor(0F, 0F, 0F, 0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        game.client.field_1773.method_3192(ignoreFreeze -> 0F, true);
    }

    @Test
    void markIsDrawnOverItsBoxOnlyOnceItsTextureIsLoaded() throws InterruptedException {
        Launcher game = TestGame.get(); // the player holds the Stellar Remote, a skill item
        class_276 main = game.client.method_1522();
        int cx = main.field_1482 / 2, cy = main.field_1481 / 2; // inside the centred box; (1, 1) is outside
        frame(game, main); // the first frame starts decoding misc/watermark.png: TextureLoader gives 0, nothing is drawn
        assertEquals(0, main.readPixel(cx, cy));

        int texture = 0;
        // The texture decodes off the render thread: polling waits up to 400 × 5 ms = 2 s for its
        // id.
        for (int tries = 0; texture == 0 && tries < 400; tries++) {
            Thread.sleep(5);
            texture = TextureLoader.getTexture("misc/watermark.png");
        }
        assertNotEquals(0, texture);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); // an opaque white mark in place of the blank placeholder
        // A 1×1 texel of -1: all four bytes 0xFF.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, new int[] {-1});
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        frame(game, main);
        assertEquals(0xFF010101, main.readPixel(cx, cy)); // the mark at strength 1/255 over the scene, alpha 1
        // Outside the box the target stays cleared.
        assertEquals(0, main.readPixel(1, 1));
    }
}
