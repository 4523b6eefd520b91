/*
 * Shows a progress screen while spell shaders warm up, then hands off to the previous screen or to
 * a GPU report. Each render call first spends a fixed time budget advancing the warm-up, then
 * draws a title, a gradient progress bar and a count. Each tick checks for completion. Finishing
 * and closing early both go through one guarded switch, which opens a GpuCheckScreen only when the
 * warm-up finished with failures.
 */
package cyou.rimuru.shootingstardemo.client.render;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WarmupScreen extends class_437 {
	/**
	 * 45 ms of warm-up work per rendered frame, so frames run slow but the bar keeps advancing.
	 */
	private static final long frameBudgetNanos = 45L * 1_000_000L;

	/**
	 * Seven RGB stops without alpha; gradientColor blends between neighbours and the caller adds
	 * full alpha.
	 */
	private static final int[] gradientColors = {0xFF222C, 0xFF8010, 0xFFE21E, 0x28EC54, 0x1C84FF, 0x5430FF, 0xBA3CFF};

	private final class_437 parentScreen;
	private boolean switched;

	public WarmupScreen(final class_437 parent) {
		super(class_2561.method_43471("gui.shooting_star_demo.warmup.compiling"));
		this.parentScreen = parent;
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25419() {
		switchScreen();
	}

	@Override
	public void method_25393() {
		if (SpellShaderWarmup.isFinished()) switchScreen();
	}

	private void switchScreen() {
		// Both the tick check and closing can call this, and the flag keeps the screen from being
		// replaced twice.
		if (this.switched) return;
		this.switched = true;
		// Skipping before the warm-up finishes returns to the parent without a report, even if
		// failures were already recorded.
		final boolean report = SpellShaderWarmup.isFinished() && !SpellShaderWarmup.getFailures().isEmpty();
		this.field_22787.method_1507(report ? new GpuCheckScreen(GpuCheck.withShaders(SpellShaderWarmup.getFailures())) : this.parentScreen);
	}

	@Override
	public void method_25420(final class_332 context, final int mouseX, final int mouseY, final float delta) {
		context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF07060E);
	}

	@Override
	public void method_25394(final class_332 context, final int mouseX, final int mouseY, final float delta) {
		if (!SpellShaderWarmup.isFinished()) SpellShaderWarmup.warmFor(frameBudgetNanos);
		super.method_25394(context, mouseX, mouseY, delta);

		// At least 1, so the fill division below cannot divide by zero when no shaders are found.
		final int total = Math.max(SpellShaderWarmup.findShaderNames().size(), 1);
		final int done = Math.min(SpellShaderWarmup.getIndex(), total);
		final int centerX = this.field_22789 / 2;
		final int centerY = this.field_22790 / 2;
		context.method_27534(this.field_22793, class_2561.method_43471("gui.shooting_star_demo.warmup.title"), centerX, centerY - 34, 0xFFFFFFFF);
		context.method_27534(this.field_22793, this.field_22785, centerX, centerY - 20, 0xFFB8B4CC);

		final int barWidth = Math.min(260, this.field_22789 - 40);
		final int barX = centerX - barWidth / 2;
		final int barY = centerY - 3;
		context.method_25294(barX - 1, barY - 1, barX + barWidth + 1, barY + 7, 0xFF2A2838);
		context.method_25294(barX, barY, barX + barWidth, barY + 6, 0xFF0E0C16);
		// For example, a 260-pixel bar with 3 of 10 done fills 78 pixels, drawn as 2-pixel strips
		// coloured by their position across the whole bar.
		final int filled = barWidth * done / total;
		for (int x = 0; x < filled; x += 2) {
			context.method_25294(barX + x, barY, barX + Math.min(x + 2, filled), barY + 6, 0xFF000000 | gradientColor((float) x / barWidth));
		}
		context.method_25300(this.field_22793, done + " / " + total
			+ (SpellShaderWarmup.isFinished() ? "" : "  ·  " + SpellShaderWarmup.currentName()), centerX, centerY + 12, 0xFF8C88A8);
		context.method_27534(this.field_22793, class_2561.method_43471("gui.shooting_star_demo.warmup.skip"), centerX, this.field_22790 - 20, 0xFF5A566E);
	}

	private static int gradientColor(final float progress) {
		// Clamping to 0.999 keeps index at most 5. For example, 0.5 gives scaled 3.0, index 3 and
		// fraction 0, which is exactly the fourth stop.
		final float scaled = Math.max(0.0F, Math.min(0.999F, progress)) * 6.0F;
		final int index = (int) scaled;
		final float fraction = scaled - index;
		final int a = gradientColors[index];
		final int b = gradientColors[Math.min(index + 1, 6)];
		final int red = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * fraction);
		final int green = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * fraction);
		final int blue = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * fraction);
		return red << 16 | green << 8 | blue;
	}
}
