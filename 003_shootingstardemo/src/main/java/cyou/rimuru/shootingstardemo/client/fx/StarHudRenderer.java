/*
 * Draws the flight overlay from static helpers, driven by the effect's tick and a visibility
 * fraction. renderUplink is the entry point and always draws the corner frame and text readouts
 * first. It then picks phases by tick window: lock-on brackets before tick 62, the range panel,
 * the title and charge bar, the inbound marker, the impact banner and a closing caption. The text
 * helpers stack up: the bracketed text helper calls the centered one, and each text helper ends in
 * drawScaledText. Corner brackets are built from four drawCross calls.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;

/**
 * Cinematic overlay for the flight phases: the SS-01 uplink HUD, the range/scale
 * readout, the charge panel, the target lock-on brackets and the title card.
 */
final class StarHudRenderer {
    /**
     * RGB values without alpha; callers OR an alpha byte shifted left by 24 onto them.
     */
    private static final int RED_COLOR = 0xff3348, PALE_COLOR = 0xffd6dc, CYAN_COLOR = 0x7fe2ff;

    private StarHudRenderer() {
    }

    static void renderUplink(GuiGraphicsExtractor graphics, RenderContext context, ShootingStarEffect effect,
                              float tick, float partial) {
        Font font = context.minecraft().font;
        int width = GuiScale.scaledWidth(graphics);
        int height = GuiScale.scaledHeight(graphics);
        // Maps partial onto a steeper ramp: 0.1875 gives 0, 0.5 gives 0.5, and 0.8125 or more
        // gives full opacity.
        float visible = Mth.clamp(partial * 1.6f - 0.3f, 0.0f, 1.0f);
        if (visible <= 0.01f) {
            return;
        }
        int alpha = (int) (visible * 255);
        // True whenever the tick times three, truncated, is a multiple of 11; on those frames the
        // header drops to the dim colour.
        boolean flicker = (int) (tick * 3) % 11 == 0;
        int red = (alpha << 24) | RED_COLOR;
        // The pale colour at 55% of the current alpha, so at full alpha it is 140 out of 255.
        int dim = ((int) (alpha * 0.55f) << 24) | PALE_COLOR;
        int pad = 12, size = 22;
        // The sign pairs point each corner's arms inward from that screen corner.
        drawCross(graphics, pad, pad, size, 1, 1, red);
        drawCross(graphics, width - pad, pad, size, -1, 1, red);
        drawCross(graphics, pad, height - pad, size, 1, -1, red);
        drawCross(graphics, width - pad, height - pad, size, -1, -1, red);
        drawScaledText(graphics, font, "UPLINK // SS-01 > THE SHOOTING STAR", pad + 6, pad + 6, flicker ? dim : red, 1.0f);
        // Ticks are converted to seconds at 20 per second and then divided by speed, so tick 40 at
        // speed 2 prints "T+01.00".
        drawScaledText(graphics, font, String.format(Locale.ROOT, "T+%05.2f", tick / 20.0f / effect.speed()),
                pad + 6, pad + 17, dim, 1.0f);
        // Counts down to tick 352 and is clamped at zero; from tick 352 the fixed confirmation
        // text replaces it.
        float impactSeconds = Math.max(0.0f, (352 - tick) / 20.0f / effect.speed());
        drawRightAlignedText(graphics, font,
                tick < 352 ? String.format(Locale.ROOT, "IMPACT T-%05.2f", impactSeconds) : "IMPACT CONFIRMED",
                width - pad - 6, pad + 6, red, 1.0f);
        Vec3 target = effect.getCenter();
        drawRightAlignedText(graphics, font,
                String.format(Locale.ROOT, "LOCK %d / %d / %d", Mth.floor(target.x), Mth.floor(target.y), Mth.floor(target.z)),
                width - pad - 6, height - pad - 14, dim, 1.0f);

        // Before tick 62 only the lock-on view is drawn, and the method returns early.
        if (tick < 62) {
            if (tick >= 9) {
                // When toScreen returns null, no lock-on is drawn for that frame.
                float[] screen = EffectManager.toScreen(target.add(0, 0.5, 0), graphics);
                if (screen != null) {
                    float acquire = Mth.clamp((tick - 9) / 8.0f, 0.0f, 1.0f);
                    // The brackets shrink over ticks 9 to 17: tick 9 gives 60, tick 13 gives 34
                    // and tick 17 or later gives 9.
                    int bracket = (int) Mth.lerp(acquire, 60.0f, 9.0f);
                    drawCornerBrackets(graphics, (int) screen[0], (int) screen[1], bracket, red);
                    drawScaledText(graphics, font, "TARGET ACQUIRED", (int) screen[0] + bracket + 4, (int) screen[1] - 9, red, 1.0f);
                    drawScaledText(graphics, font, "STRIKE RADIUS " + Math.round(effect.radius) + " \u00b7 FULL DEPTH",
                            (int) screen[0] + bracket + 4, (int) screen[1] + 1, dim, 1.0f);
                }
            }
            return;
        }

        // Two windows: before tick 238, and from 318 to 341.
        boolean flightReadout = tick < 238 || (tick >= 318 && tick < 342);
        if (flightReadout) {
            renderRangePanel(graphics, font, tick, width, height, alpha, red, dim);
        }
        if (FlightPlan.showsTitle(tick)) {
            renderTitleAndCharge(graphics, font, tick, width, height, alpha, red, dim);
        }

        if (tick >= 342 && tick < 352) {
            float[] screen = EffectManager.toScreen(effect.getCenter().add(0, 0.5, 0), graphics);
            if (screen != null) {
                drawCornerBrackets(graphics, (int) screen[0], (int) screen[1], 9, red);
            }
            // Swaps between red and dim every two ticks.
            boolean blink = (int) (tick / 2) % 2 == 0;
            drawBracketedText(graphics, font, "INBOUND", width / 2, 30, blink ? red : dim, 1.5f);
        }
        if (tick >= 356 && tick < 412) {
            // Stays at full strength until tick 400, then fades out: tick 406 gives 0.5.
            float fade = Mth.clamp((412 - tick) / 12.0f, 0.0f, 1.0f);
            drawBracketedText(graphics, font, "IMPACT CONFIRMED", width / 2, height / 2 + 50,
                    ((int) (alpha * fade) << 24) | RED_COLOR, 2.0f);
        }
        if (tick >= 494) {
            // Fades in from 0 at tick 494 to full at tick 504.
            float fade = Mth.clamp((tick - 486 - 8) / 10.0f, 0.0f, 1.0f);
            drawCenteredText(graphics, font, "SHAFT \u00d8400 \u00b7 WORLD TOP TO VOID", width / 2, height - pad - 30,
                    ((int) (alpha * fade) << 24) | PALE_COLOR, 1.25f);
        }
    }

    private static void renderRangePanel(GuiGraphicsExtractor graphics, Font font, float tick, int width, int height,
                                          int alpha, int red, int dim) {
        FlightPlan.FlightCamera camera = FlightPlan.camera(tick);
        // Past 0.3 fade, the whole panel is skipped, including the scale readout.
        if (FlightPlan.fadeAmount(tick) > 0.3f) {
            return;
        }
        for (FlightPlan.FlightMarker marker : FlightPlan.markers(tick)) {
            double[] clip = camera.project(marker.position());
            // Both axes are scaled by height/2, so x may reach 1.9 to allow for a screen wider
            // than it is tall.
            if (clip == null || Math.abs(clip[0]) > 1.9 || Math.abs(clip[1]) > 1.05) {
                continue;
            }
            int screenX = (int) (width / 2.0 + clip[0] * height / 2.0);
            int screenY = (int) (height / 2.0 - clip[1] * height / 2.0);
            // The depth floor avoids dividing by zero. The angular size is turned into pixels
            // through the half field of view, then padded by 6 and clamped to the range 7 to 160.
            double angular = marker.radius() / Math.max(clip[2], 1.0e-30);
            int pixelSize = (int) Mth.clamp(angular / Math.tan(Math.toRadians(camera.fov()) * 0.5) * height / 2.0 + 6.0,
                    7.0, 160.0);
            // TARGET is always red; SOL turns red only after tick 170.
            boolean special = marker.label().equals("TARGET") || (marker.label().equals("SOL") && tick > 170);
            int tint = special ? red : (alpha << 24) | CYAN_COLOR;
            drawCornerBrackets(graphics, screenX, screenY, pixelSize, tint);
            drawScaledText(graphics, font, marker.label(), screenX + pixelSize + 4, screenY - 9, tint, 1.0f);
            drawScaledText(graphics, font, marker.detail(), screenX + pixelSize + 4, screenY + 1, dim, 1.0f);
        }

        // Cosmic-range / scale readout (logarithmic bar).
        double distance = FlightPlan.distance(tick);
        // Never below 0. Example: 3.2e5 km gives magnitude 5, and the bar fill is log10(3.2),
        // about 0.505, which is 60 of 120 pixels.
        int magnitude = (int) Math.floor(Math.log10(Math.max(distance, 1.0)));
        drawScaledText(graphics, font, String.format(Locale.ROOT, "SCALE 10^%d KM", magnitude), 18, height - 40, red, 1.5f);
        // Above 9.4607e12 km the range is shown in LY, dividing by that same figure.
        drawScaledText(graphics, font,
                distance > 9.4607e12 ? String.format(Locale.ROOT, "RANGE %,.0f LY", distance / 9.4607e12)
                        : String.format(Locale.ROOT, "RANGE %,.0f KM", distance),
                18, height - 24, dim, 1.0f);
        float barFill = (float) (Math.log10(Math.max(distance, 1.0)) - magnitude);
        // A 1-pixel track at height-46, with a 3-pixel red fill drawn over it from height-48.
        graphics.fill(18, height - 46, 18 + 120, height - 45, dim);
        graphics.fill(18, height - 48, 18 + (int) (120 * barFill), height - 45, red);
        // The panel is only drawn in its two windows, so this text appears only from tick 318 to
        // 341.
        if (tick >= 314) {
            drawBracketedText(graphics, font, "RIDING THE BEAM", width / 2, 30, red, 1.5f);
        }
    }

    private static void renderTitleAndCharge(GuiGraphicsExtractor graphics, Font font, float tick, int width,
                                              int height, int alpha, int red, int dim) {
        // Example: tick 280 is fully faded in and halfway through the fade-out, so the title is at
        // 0.5.
        float title = fadeWindow(tick, 250, 253, 276, 284);
        if (title > 0.01f) {
            int titleAlpha = (int) (alpha * title);
            // Shakes the title up to 6 pixels sideways during its first frames, before tick 256.
            int jitter = tick < 256 ? (int) (Math.sin(tick * 91.0) * 6) : 0;
            drawCenteredText(graphics, font, "THE SHOOTING STAR", width / 2 + jitter, height / 2 - 70,
                    (titleAlpha << 24) | RED_COLOR, 4.0f);
            drawCenteredText(graphics, font, "SS-01 GALACTIC RAILGUN \u00b7 BEYOND THE RIM \u00b7 58,000 LY FROM HOME",
                    width / 2, height / 2 - 28, (titleAlpha << 24) | PALE_COLOR, 1.25f);
        }
        float charge = FlightPlan.charge(tick);
        if (tick >= 290 && tick < 314) {
            // Capped at 240 pixels, or a third of the screen width when that is narrower.
            int barWidth = Math.min(240, width / 3);
            int barLeft = width / 2 - barWidth / 2, barTop = height - 50;
            graphics.fill(barLeft, barTop, barLeft + barWidth, barTop + 1, dim);
            graphics.fill(barLeft, barTop + 1, barLeft + (int) (barWidth * charge), barTop + 3, red);
            drawScaledText(graphics, font, "CHARGE", barLeft, barTop - 11, dim, 1.0f);
            drawRightAlignedText(graphics, font, String.format(Locale.ROOT, "%3d%%", Math.round(charge * 100)),
                    barLeft + barWidth, barTop - 11, red, 1.0f);
            // Toggles every three ticks.
            boolean blink = (int) (tick / 3) % 2 == 0;
            drawCenteredText(graphics, font, "TARGET SOL-3 \u00b7 LOCKED", width / 2, height - 72, blink ? red : dim, 1.0f);
        }
    }

    /**
     * Returns the fade-in ramp times the inverse of the fade-out ramp, each clamped to 0–1. Each
     * start must differ from its end, because those differences are divisors.
     */
    private static float fadeWindow(float tick, float fadeInStart, float fadeInEnd, float fadeOutStart, float fadeOutEnd) {
        float in = Mth.clamp((tick - fadeInStart) / (fadeInEnd - fadeInStart), 0.0f, 1.0f);
        float out = Mth.clamp((tick - fadeOutStart) / (fadeOutEnd - fadeOutStart), 0.0f, 1.0f);
        return in * (1.0f - out);
    }

    /**
     * Draws two 1-pixel strokes from (x, y) that form an L, with dx and dy of ±1 setting the arm
     * directions. Min and max order the edges, so dx -1 spans from x-length to x.
     */
    static void drawCross(GuiGraphicsExtractor graphics, int x, int y, int length, int dx, int dy, int color) {
        graphics.fill(Math.min(x, x + dx * length), y, Math.max(x, x + dx * length), y + dy, color);
        graphics.fill(x, Math.min(y, y + dy * length), x + dx, Math.max(y, y + dy * length), color);
    }

    static void drawCornerBrackets(GuiGraphicsExtractor graphics, int x, int y, int size, int color) {
        // Arms are a third of size, with a minimum of 3, and the corners sit size pixels from the
        // centre on each axis.
        int arm = Math.max(3, size / 3);
        drawCross(graphics, x - size, y - size, arm, 1, 1, color);
        drawCross(graphics, x + size, y - size, arm, -1, 1, color);
        drawCross(graphics, x - size, y + size, arm, 1, -1, color);
        drawCross(graphics, x + size, y + size, arm, -1, -1, color);
    }

    static void drawScaledText(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int color, float scale) {
        Matrix3x2fStack pose = graphics.pose();
        // Translating before scaling keeps x and y in unscaled pixels while the glyphs grow; the
        // pop restores the shared pose for later draws.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.text(font, text, 0, 0, color, false);
        pose.popMatrix();
    }

    static void drawRightAlignedText(GuiGraphicsExtractor graphics, Font font, String text, int rightX, int y, int color, float scale) {
        // Subtracts the scaled text width, so the text ends at rightX.
        drawScaledText(graphics, font, text, rightX - (int) (font.width(text) * scale), y, color, scale);
    }

    static void drawCenteredText(GuiGraphicsExtractor graphics, Font font, String text, int centerX, int y, int color, float scale) {
        drawScaledText(graphics, font, text, centerX - (int) (font.width(text) * scale / 2.0f), y, color, scale);
    }

    static void drawBracketedText(GuiGraphicsExtractor graphics, Font font, String text, int centerX, int y, int color, float scale) {
        // The brackets are added before centering, so they count toward the centred width.
        drawCenteredText(graphics, font, "[ " + text + " ]", centerX, y, color, scale);
    }
}
