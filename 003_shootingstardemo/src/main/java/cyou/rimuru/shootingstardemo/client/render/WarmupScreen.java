package cyou.rimuru.shootingstardemo.client.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Loading page shown while the mod compiles its spell shaders. Each rendered frame advances
 * {@link ShaderWarmup} within a time budget; once done, it moves on to {@link GpuScreen} if any
 * shader failed, or to the parent otherwise.
 */
public final class WarmupScreen extends Screen {

    /** Per-frame compile budget in nanoseconds (45 ms). */
    private static final long FRAME_BUDGET_NANOS = 3L * 1_000_000L * 15L;

    /** Gradient stops for the progress bar. */
    private static final int[] GRADIENT_COLORS =
            {0xFF222C, 0xFF8010, 0xFFE21E, 0x28EC54,
             0x1C84FF, 0x5430FF, 0xBA3CFF};

    private final Screen parent;

    /**
     * This guards finish so the screen is replaced once, whether by tick or by onClose.
     */
    private boolean done;

    public WarmupScreen(Screen parent) {
        super(Component.translatable("gui.shooting_star_demo.warmup.compiling"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Closing skips the rest of the warmup.
        this.finish();
    }

    @Override
    public void tick() {
        if (ShaderWarmup.isDone()) {
            this.finish();
        }
    }

    /**
     * If skipped before the warmup is done, this always returns to the parent, even when failures
     * were already recorded.
     */
    private void finish() {
        if (this.done) {
            return;
        }
        this.done = true;
        // The GPU screen only follows a finished warmup in which some shaders failed.
        boolean anyBroken = ShaderWarmup.isDone()
                && !ShaderWarmup.getFailedShaders().isEmpty();
        this.minecraft.gui.setScreen(anyBroken
                ? new GpuScreen(GpuCheck.withShaders(ShaderWarmup.getFailedShaders()))
                : this.parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF07060E);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Work runs once per drawn frame. A 45 ms budget, plus the overshoot of the last probe,
        // holds the frame rate near 22 fps until the list is done.
        if (!ShaderWarmup.isDone()) {
            ShaderWarmup.compileFor(FRAME_BUDGET_NANOS);
        }

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // The floor of 1 prevents division by zero when no shaders are listed. Clamping done keeps
        // the bar from overfilling.
        int total = Math.max(ShaderWarmup.listShaders().size(), 1);
        int done = Math.min(ShaderWarmup.getIndex(), total);

        final int centerX = this.width / 2;
        int baseline = this.height / 2;

        graphics.centeredText(this.font,
                Component.translatable("gui.shooting_star_demo.warmup.title"),
                centerX, baseline - 34, 0xFFFFFFFF);
        graphics.centeredText(this.font, this.title, centerX, baseline - 20, 0xFFB8B4CC);

        // Progress bar: a frame, a dark track, then the gradient fill.
        final int barWidth = Math.min(260, this.width - 40);
        final int barLeft = centerX - barWidth / 2;
        // The bar is 6 px tall, centered on the vertical middle.
        final int barTop = baseline - 3;
        final int barBottom = barTop + 6;
        graphics.fill(barLeft - 1, barTop - 1, barLeft + barWidth + 1, barBottom + 1, 0xFF2A2838);
        graphics.fill(barLeft, barTop, barLeft + barWidth, barBottom, 0xFF0E0C16);
        // Multiplying before dividing keeps precision. For example, width 260 with 5 of 20 done
        // gives 65 px.
        final int filled = barWidth * done / total;
        // Gradient fill, drawn in 2-pixel columns.
        for (int x = 0; x < filled; x += 2) {
            // Hue depends on the position along the full bar, not the filled part, so a column
            // keeps its color as progress grows.
            int color = gradientColor((float) x / barWidth);
            // min stops the last 2 px column from passing the filled edge when filled is odd.
            graphics.fill(barLeft + x, barTop, barLeft + Math.min(x + 2, filled), barBottom,
                    0xFF000000 | color);
        }

        graphics.centeredText(this.font,
                done + " / " + total
                        + (ShaderWarmup.isDone()
                                ? ""
                                : "  ·  " + ShaderWarmup.getCurrentShader()),
                centerX, baseline + 12, 0xFF8C88A8);

        graphics.centeredText(this.font,
                Component.translatable("gui.shooting_star_demo.warmup.skip"),
                centerX, this.height - 20, 0xFF5A566E);
    }

    /** RGB color at position {@code t} (0..1) along the 7-stop gradient. */
    private static int gradientColor(float t) {
        // Clamping to 0.999 keeps lower at 5 or below, so lower + 1 stays in range. For example, t
        // = 0.5 gives scaled 3.0, which is exactly the fourth stop.
        float scaled = Math.max(0.0F, Math.min(0.999F, t)) * (GRADIENT_COLORS.length - 1);
        int lower = (int) scaled;
        float frac = scaled - lower;
        int a = GRADIENT_COLORS[lower];
        int b = GRADIENT_COLORS[Math.min(lower + 1, GRADIENT_COLORS.length - 1)];
        int red = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * frac);
        int green = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * frac);
        int blue = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * frac);
        // Alpha is left at zero. The caller ORs in 0xFF000000.
        return red << 16 | green << 8 | blue;
    }
}
