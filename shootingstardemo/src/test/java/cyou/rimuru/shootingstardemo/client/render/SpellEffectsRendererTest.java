/*
 * Drives SpellEffectsRenderer directly on the shared game's main render target and checks the
 * results through pixel reads and the log lines after a mark. The renderWorld helper applies the
 * same skip rule the renderer's caller uses, so one test can show that a settled flash with no
 * passes draws nothing. Other tests check that a broken shader produces a single chat report, and
 * that rewind capture and replay work while a pixel unpack buffer is bound. Each test builds its
 * own FlashState.
 */
package cyou.rimuru.shootingstardemo.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import cyou.rimuru.shootingstardemo.TestGame;
import cyou.rimuru.shootingstardemo.client.SpellEffectReporter;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import standin.Launcher;

/** The post-process renderer on the game window's GL context (under Xvfb). */
class SpellEffectsRendererTest {
    /**
     * JUnit's default lifecycle makes a new test instance per method, so each test method gets its
     * own renderer.
     */
    private final SpellEffectsRenderer renderer = new SpellEffectsRenderer();

    /** What EffectManager.renderWorld does with the frame's passes and parameters. */
    private void renderWorld(List<EffectPass> passes, FlashState flash) {
        // Either a pass or an unsettled flash is enough to render; only the pair of empty passes
        // and settled flash skips.
        if (passes.isEmpty() && flash.isSettled()) return;
        renderer.render(passes, flash, new Matrix4f(), new Matrix4f(), 0.0f);
    }

    @Test
    void unsettledFrameRunsThePassesAndTheCompositeOnTheMainTarget() {
        Launcher game = TestGame.get();
        class_276 main = game.client.method_1522();
        List<String> filled = new ArrayList<>();
        FlashState flash = new FlashState();
        game.printLogs();
        int mark = TestGame.mark();
        game.tick();
        renderWorld(List.of(), flash); // settled, no pass: skipped
        // With nothing drawn, the main target still holds the sky colour, with full alpha OR-ed in
        // for the comparison.
        assertEquals(0xFF000000 | class_310.SKY_COLOR, main.readPixel(100, 100));

        flash.applyTint(0xFF0000, 0.5f);
        flash.applyTint(0x0000FF, 0.5f); // merged: (0.5, 0, 0.5) at level 1
        assertFalse(flash.isSettled());
        renderWorld(List.of(new EffectPass("star_beam", uniforms -> {
            uniforms.setUniformVec3("Target", new class_243(1, 2, 3));
            filled.add("star_beam");
        })), flash);
        assertEquals(List.of("star_beam"), filled);
        int pixel = main.readPixel(100, 100);
        // 0.5 of 255 is 127.5, so red and blue read 0x7F or 0x80; the delta of 1 accepts either,
        // while green must be 0.
        assertEquals(0x80, pixel >> 16 & 0xFF, 1.0);
        assertEquals(0x00, pixel >> 8 & 0xFF, 1.0);
        assertEquals(0x80, pixel & 0xFF, 1.0);
        flash.reset();
        assertTrue(flash.isSettled());
        game.tick();
        game.printLogs();
        List<String> lines = TestGame.linesSince(mark);
        assertTrue(lines.stream().anyMatch(l -> l.contains("Compiled spell shader composite")));
        // A failure line would also show up here if the composite's own steps broke, not only the
        // pass.
        assertTrue(lines.stream().noneMatch(l -> l.contains("Spell effect problem")), "no failure reported (the depth copy matched)");
    }

    @Test
    void brokenShaderIsReportedInChatOnceNamingTheRenderer() {
        Launcher game = TestGame.get();
        FlashState flash = new FlashState();
        flash.applyTint(0xFFFFFF, 0.1f);
        int mark = TestGame.mark();
        // The same broken pass over two frames, plus a further report below for the same effect,
        // must still add up to one chat line.
        for (int frame = 0; frame < 2; frame++) {
            renderWorld(List.of(new EffectPass("test/broken", uniforms -> { })), flash);
            game.tick();
        }
        // A third failure under the same effect label, sent straight to the reporter, must not add
        // a chat line.
        SpellEffectReporter.reportFailure("effect test/broken", "again");
        game.tick();
        game.tick();
        List<String> chat = TestGame.linesSince(mark).stream().filter(l -> l.startsWith("[chat]")).toList();
        assertEquals(1, chat.size(), chat.toString());
        // The one line names the device's renderer string and the failing effect.
        assertTrue(chat.getFirst().contains("Some spell effects failed on " + RenderSystem.getDevice().getRenderer() + ": effect test/broken"), chat.getFirst());
    }

    @Test
    void rewindHistoryIsAllocatedWhileAPixelUnpackBufferIsBound() {
        Launcher game = TestGame.get();
        class_276 main = game.client.method_1522();
        game.tick();
        int sky = main.readPixel(100, 100);
        FlashState flash = new FlashState();
        flash.rewindEnabled = 1.0f; // record history
        int pbo = GL15.glGenBuffers();
        // While a buffer is bound to GL_PIXEL_UNPACK_BUFFER, GL reads texture upload data from
        // that buffer, so the rewind history is allocated in exactly this state.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
        GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, 4L, GL15.GL_STREAM_DRAW);
        try {
            renderer.render(List.of(), flash, new Matrix4f(), new Matrix4f(), 0.0f); // captures a frame
            flash.rewindSeconds = 0.0f; // rewind: draw the stored frame over the main target
            renderer.render(List.of(), flash, new Matrix4f(), new Matrix4f(), 0.0f);
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL15.glDeleteBuffers(pbo);
        }
        // Replaying the captured frame must give back the sky; alpha is masked off, so only RGB is
        // compared.
        assertEquals(sky & 0xFFFFFF, main.readPixel(100, 100) & 0xFFFFFF);
        game.tick();
    }
}
