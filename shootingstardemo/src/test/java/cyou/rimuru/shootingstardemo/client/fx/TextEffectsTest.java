package cyou.rimuru.shootingstardemo.client.fx;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.textures.FilterMode;
import cyou.rimuru.shootingstardemo.TestGame;
import java.util.List;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** The text renderer on the GUI render state: glow text with its dark aura, and the title strips and glow from the bundled textures. */
class TextEffectsTest {

    @Test
    void glowTextIsDrawnAsWholeStringsAfterItsAuraAndTheTitleDrawsFromItsTextures() {
        // Starting the game first lets the drawing use it; the mark taken next limits the final
        // error check to this test's log lines.
        TestGame.get();
        int mark = TestGame.mark();
        class_332 gui = new class_332(640, 360);
        float width = TextEffects.drawGlowText(gui, TextEffects.TextStyle.DISPLAY, "SS-05", 100F, 50F, 0.5F, 2.2F, 1.0F,
                TextEffects.ColorSource.solid(0xFF20C0FF), 1.0F, 1.0F);
        assertEquals((5 * 6 + 4) * 2.2F, width, 1e-4); // five 6-px advances and four 1-px trackings, at size 2.2
        List<class_332.Text> texts = gui.texts();
        assertEquals(9, texts.size()); // eight dark stamps around the text, then the text
        assertTrue(texts.stream().allMatch(t -> t.text().equals("SS-05") && t.filter() == FilterMode.LINEAR));
        assertEquals((int) (255 * 0.28F) << 24, texts.get(0).color()); // black at 28 % for an aura of 1
        class_332.Text text = texts.get(8);
        assertEquals(List.of(0xFF20C0FF, 63, 35), List.of(text.color(), text.x(), text.y())); // left at 100 - width / 2, top 7 font px above 50

        // Counts what is already on the render state, so the title's check counts only what
        // drawTitle and drawGlow add.
        int before = gui.field_59826.elements().size();
        TextEffects.TitleRenderer.drawTitle(gui, 320F, 100F, 20F, 4F, TextEffects.ColorSource.solid(-1), 1F, 0F);
        TextEffects.TitleRenderer.drawGlow(gui, 320F, 100F, 20F, TextEffects.ColorSource.solid(-1), 0F, 1F);
        assertEquals(before + 2 * 24 + 24, gui.field_59826.elements().size()); // two sheared strips of 24 segments, then the glow
        assertEquals(List.of(), TestGame.linesSince(mark).stream().filter(l -> l.startsWith("[error]")).toList());
    }
}
