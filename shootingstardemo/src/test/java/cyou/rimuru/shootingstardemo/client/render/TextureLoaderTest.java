/*
 * Asks TextureLoader for a key that joins three image paths with '+', polls until the decode
 * started by the first call yields a texture name, then reads the texture back through GL. The
 * test checks the size, the channel each image fills, caching on a repeat call, and that one of
 * the paths used on its own gets a separate texture.
 */
package cyou.rimuru.shootingstardemo.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import cyou.rimuru.shootingstardemo.TestGame;
import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Textures of the assets on the game window's GL context (under Xvfb). */
class TextureLoaderTest {
    @Test
    void aPlusKeyIsOneTextureOfTheImagesChannelsLoadedOnce() throws InterruptedException {
        TestGame.get();
        // The GL binding and readback calls below need the render thread's context.
        RenderSystem.assertOnRenderThread();
        String key = "test/grey40.png+test/grey80.png+test/greyC0.png"; // 4x2, 2x2 and 8x8 greys
        assertEquals(0, TextureLoader.getTexture(key)); // decoding starts
        int texture = 0;
        // Polls every 5 ms for up to 400 tries, about 2 seconds, until decoding yields a non-zero
        // name.
        for (int tries = 0; texture == 0 && tries < 400; tries++) {
            Thread.sleep(5);
            texture = TextureLoader.getTexture(key);
        }
        assertNotEquals(0, texture);
        // A repeat lookup returns the cached name instead of loading again.
        assertEquals(texture, TextureLoader.getTexture(key));

        // The previous binding is saved and restored, so the readback leaves the binding as it
        // found it.
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // The texture takes the first image's 4x2 size, not the 2x2 or 8x8 of the others.
        assertEquals(4, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH));
        assertEquals(2, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
        ByteBuffer pixels = BufferUtils.createByteBuffer(4 * 2 * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
        for (int pixel = 0; pixel < 8; pixel++) {
            // Red, green and blue come from the first, second and third image in turn (greys 0x40,
            // 0x80 and 0xC0), with opaque alpha.
            assertEquals(0x40, pixels.get(pixel * 4) & 0xFF);
            assertEquals(0x80, pixels.get(pixel * 4 + 1) & 0xFF);
            assertEquals(0xC0, pixels.get(pixel * 4 + 2) & 0xFF);
            assertEquals(0xFF, pixels.get(pixel * 4 + 3) & 0xFF);
        }

        TextureLoader.upload("test/grey80.png");
        int single = TextureLoader.getTexture("test/grey80.png");
        assertNotEquals(0, single);
        // The single-path key must not reuse the combined texture.
        assertNotEquals(texture, single);
    }
}
