/*
 * Shows a full-screen failure page built from a GpuReport: the title, a body paragraph, one
 * bulleted line per report note, the device identity line and a hint, stacked top to bottom. Each
 * block is drawn by drawWrapped, which returns the y below it, so the next block starts there. The
 * only way out is the exit button, which stops the game; Escape is ignored.
 */
package cyou.rimuru.shootingstardemo.client.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Fallback page for a GPU that fails {@link GpuCheck}: lists the unmet requirements and the device
 * identity line. The only way out is the exit button, which stops the game.
 */
public final class GpuScreen extends Screen {

    private static final int TITLE_COLOR = 0xFFFF3348;

    /**
     * Supplies both the note list and the identity line drawn each frame.
     */
    private final GpuCheck.GpuReport report;

    public GpuScreen(GpuCheck.GpuReport report) {
        super(Component.translatable("gui.shooting_star_demo.gpu.title"));
        this.report = report;
    }

    @Override
    protected void init() {
        // Centered 150-pixel button 44 pixels above the bottom edge; at width 400 its left edge is
        // at 200 - 75 = 125.
        this.addRenderableWidget(Button
                .builder(Component.translatable("gui.shooting_star_demo.gpu.exit"),
                        button -> this.minecraft.stop())
                .bounds(this.width / 2 - 75, this.height - 44, 150, 20)
                .build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Only the exit button leaves this screen.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF07060E);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        final int centerX = this.width / 2;
        // Caps lines at 360 pixels, and on narrow screens keeps a 20-pixel margin per side; at
        // width 300 the wrap width is 260.
        final int wrapWidth = Math.min(360, this.width - 40);
        // Starts about 90 pixels above the center but never higher than 28; at height 240 that is
        // max(28, 30) = 30.
        int y = Math.max(28, this.height / 2 - 90);

        graphics.centeredText(this.font, this.title, centerX, y, TITLE_COLOR);
        y += 18;
        y = this.drawWrapped(graphics,
                Component.translatable("gui.shooting_star_demo.gpu.body"),
                centerX, y, wrapWidth, 0xFFE8E6F0) + 8;

        // Each note gets a bullet prefix and a 2-pixel gap below it.
        for (Component note : this.report.notes()) {
            y = this.drawWrapped(graphics, Component.literal("• ").append(note),
                    centerX, y, wrapWidth, 0xFFFFB0B8) + 2;
        }

        y += 8;
        y = this.drawWrapped(graphics, this.report.describe(), centerX, y, wrapWidth, 0xFF8C88A8)
                + 10;
        this.drawWrapped(graphics, Component.translatable("gui.shooting_star_demo.gpu.hint"),
                centerX, y, wrapWidth, 0xFFB8B4CC);
    }

    /** Centers a wrapped paragraph and returns the y below it. */
    private int drawWrapped(GuiGraphicsExtractor graphics, Component text, int centerX, int y,
            int wrapWidth, int color) {
        for (FormattedCharSequence line : this.font.split(text, wrapWidth)) {
            graphics.centeredText(this.font, line, centerX, y, color);
            // Each wrapped line advances by the font height plus one pixel; text that splits into
            // no lines returns y unchanged.
            y += this.font.lineHeight + 1;
        }
        return y;
    }
}
