/*
 * Lays out a dark full-screen page from top to bottom: the title, a general explanation, one
 * bullet per note in the report, the renderer and driver version, then a hint. Each block starts
 * below the previous one using the y that drawWrappedText returns.
 */
package cyou.rimuru.shootingstardemo.client.render;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Screen listing the GPU/driver issues found during shader warmup. Its only button closes the game.
 */
public final class GpuCheckScreen extends class_437 {

    private static final int ACCENT_COLOR = 0xFFFF3348;
    private final GpuCheck.GpuReport gpuInfo;

    public GpuCheckScreen(GpuCheck.GpuReport gpuInfo) {
        super(class_2561.method_43471("gui.shooting_star_demo.gpu.title"));
        this.gpuInfo = gpuInfo;
    }

    @Override
    protected void method_25426() {
        // The button is 150 wide and centred (x = width / 2 - 75), 44 px above the bottom edge;
        // clicking it asks the client to stop.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.shooting_star_demo.gpu.exit"),
                button -> field_22787.method_1592()).method_46434(field_22789 / 2 - 75, field_22790 - 44, 150, 20).method_46431());
    }

    @Override
    public boolean method_25422() {
        // Escape does not dismiss the screen.
        return false;
    }

    @Override
    public boolean method_25421() {
        // The game is not paused while this screen shows.
        return false;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // An opaque fill takes the place of the default background.
        graphics.method_25294(0, 0, field_22789, field_22790, 0xFF07060E);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        int centerX = field_22789 / 2;
        // The text column is capped at 360 px and keeps a 20 px margin on narrow windows; e.g.
        // width 300 gives 260.
        int textWidth = Math.min(360, field_22789 - 40);
        // The title sits 90 px above the middle but never higher than y = 28; e.g. height 240
        // gives 30.
        int top = Math.max(28, field_22790 / 2 - 90);

        graphics.method_27534(field_22793, field_22785, centerX, top, ACCENT_COLOR);
        top += 18;

        int y = drawWrappedText(graphics, class_2561.method_43471("gui.shooting_star_demo.gpu.body"), centerX, top, textWidth, 0xFFE8E6F0) + 8;

        for (class_2561 line : gpuInfo.notes()) {
            y = drawWrappedText(graphics, class_2561.method_43470("• ").method_10852(line), centerX, y, textWidth, 0xFFFFB0B8) + 2;
        }

        y += 8;
        int hintY = drawWrappedText(graphics,
                class_2561.method_43469("gui.shooting_star_demo.gpu.card", new Object[]{gpuInfo.renderer(), gpuInfo.version()}),
                centerX, y, textWidth, 0xFF8C88A8) + 10;
        drawWrappedText(graphics, class_2561.method_43471("gui.shooting_star_demo.gpu.hint"), centerX, hintY, textWidth, 0xFFB8B4CC);
    }

    /**
     * Wraps the text to the given width and draws each line centred on x, one font height plus 1
     * px apart. Returns the y just below the last line.
     */
    private int drawWrappedText(class_332 graphics, class_2561 text, int x, int y, int width, int color) {
        var lines = field_22793.method_1728(text, width);
        for (var line : lines) {
            graphics.method_35719(field_22793, line, x, y, color);
            y += field_22793.field_2000 + 1;
        }
        return y;
    }
}
