/*
 * Drives a shared shader warmup and shows its progress. Each render call first lets
 * StarScreenCheck.runFor do more work within a fixed time budget, then draws a progress bar from
 * completedCount against the number of shaders. The tick handler polls isDone, and the close
 * handler lets the user leave early. Both paths go through openNextScreen, which switches screens
 * at most once.
 */
package cyou.rimuru.shootingstardemo.client.render;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Screen shown while the draw shaders are warmed up, with a progress bar. Escape leaves
 * early; once warmup is done it moves on to {@link GpuInfoScreen} if there are issues to
 * report, else back to the parent screen.
 */
public final class WarmupScreen extends class_437 {

    /**
     * Budget passed to StarScreenCheck.runFor on each render call while warmup is unfinished:
     * 45,000,000 ns is 45 ms.
     */
    private static final long WARMUP_TIMEOUT_NANOS = 45_000_000L;

    /** Rainbow progress-bar color stops (RGB). */
    private static final int[] GRADIENT_COLORS = {
            0xFF222C, 0xFF8010, 0xFFE21E, 0x28EC54,
            0x1C84FF, 0x5430FF, 0xBA3CFF
    };

    private final class_437 parent;
    /**
     * Guards against a second screen switch when a close and the completion tick both call
     * openNextScreen.
     */
    private boolean transitioned;

    public WarmupScreen(class_437 parent) {
        super(class_2561.method_43471("gui.shooting_star_demo.warmup.compiling"));
        this.parent = parent;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Leaving before warmup finishes always returns to the parent, because showInfo also
        // requires isDone.
        openNextScreen();
    }

    @Override
    public void method_25393() {
        if (StarScreenCheck.isDone()) openNextScreen();
    }

    /** Leaves only once: to the info screen if warmup finished with issues to report, else back to the parent. */
    private void openNextScreen() {
        if (transitioned) return;
        transitioned = true;

        // Issues alone are not enough; the info screen needs a finished warmup as well.
        boolean showInfo = StarScreenCheck.isDone() && !StarScreenCheck.issues().isEmpty();
        field_22787.method_1507(showInfo ? new GpuInfoScreen(GpuReport.from(StarScreenCheck.issues())) : parent);
    }

    private void drawBackground(class_332 graphics) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xFF07060E);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Warmup runs on the render path, so work is interleaved with frames; once done, no more
        // work is requested.
        if (!StarScreenCheck.isDone()) StarScreenCheck.runFor(WARMUP_TIMEOUT_NANOS);
        drawBackground(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        var shaders = StarScreenCheck.shaders();
        // total is at least 1, so the division below is defined with no shaders; done is clamped
        // so the bar never overruns.
        int total = Math.max(shaders.size(), 1);
        int done = Math.min(StarScreenCheck.completedCount(), total);

        int centerX = field_22789 / 2;
        int centerY = field_22790 / 2;

        graphics.method_27534(field_22793, class_2561.method_43471("gui.shooting_star_demo.warmup.title"),
                centerX, centerY - 34, 0xFFFFFFFF);
        graphics.method_27534(field_22793, field_22785, centerX, centerY - 20, 0xFFB8B4CC);

        // At most 260 px wide, keeping a 20 px margin on each side in narrow windows; a 200 px
        // wide screen gives 160.
        int barWidth = Math.min(260, field_22789 - 40);
        int barLeft = centerX - barWidth / 2;
        int barTop = centerY - 3;
        graphics.method_25294(barLeft - 1, barTop - 1, barLeft + barWidth + 1, barTop + 7, 0xFF2A2838);
        graphics.method_25294(barLeft, barTop, barLeft + barWidth, barTop + 6, 0xFF0E0C16);
        // For example, barWidth 260, done 3 and total 7 give 260*3/7 = 111 filled pixels.
        int filled = barWidth * done / total;
        // Fills 2 px strips, each colored by its position along the full bar rather than the
        // filled part, so colors stay put as it grows; the last strip is clipped to filled.
        for (int px = 0; px < filled; px += 2) {
            graphics.method_25294(barLeft + px, barTop,
                    barLeft + Math.min(px + 2, filled), barTop + 6,
                    0xFF000000 | gradientColor((float) px / barWidth));
        }

        graphics.method_25300(field_22793, done + " / " + total
                        + (StarScreenCheck.isDone() ? "" : "  ·  " + StarScreenCheck.status()),
                centerX, centerY + 12, 0xFF8C88A8);

        graphics.method_27534(field_22793, class_2561.method_43471("gui.shooting_star_demo.warmup.skip"),
                centerX, field_22790 - 20, 0xFF5A566E);
    }

    /**
     * Clamps t to [0, 0.999] and scales it over the six segments, so i stays at most 5. Each
     * channel is interpolated and truncated; t = 0.5 gives scaled 3.0, i = 3, frac 0, which is
     * stop 0x28EC54.
     */
    private static int gradientColor(float t) {
        float scaled = Math.max(0f, Math.min(0.999f, t)) * (GRADIENT_COLORS.length - 1);
        int i = (int) scaled;
        float frac = scaled - i;
        int rgb1 = GRADIENT_COLORS[i], rgb2 = GRADIENT_COLORS[Math.min(i + 1, GRADIENT_COLORS.length - 1)];
        return (int) ((rgb1 >> 16 & 0xFF) + ((rgb2 >> 16 & 0xFF) - (rgb1 >> 16 & 0xFF)) * frac) << 16
                | (int) ((rgb1 >> 8 & 0xFF) + ((rgb2 >> 8 & 0xFF) - (rgb1 >> 8 & 0xFF)) * frac) << 8
                | (int) ((rgb1 & 0xFF) + ((rgb2 & 0xFF) - (rgb1 & 0xFF)) * frac);
    }
}
