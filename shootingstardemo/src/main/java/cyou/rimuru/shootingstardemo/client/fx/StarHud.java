/*
 * Draws a timed targeting HUD for a StarStrikeEffect, driven by the effect time t in ticks and a
 * lead value that fades the whole overlay. The corner frame, header, clock, impact countdown and
 * lock coordinates are drawn whenever the overlay is visible. After that, fixed tick windows
 * select the extra layers: a target lock before tick 62, then a trajectory scale readout, title
 * cards and a charge bar, an INBOUND alert, an impact banner and a closing caption. Colours are
 * plain RGB constants with the shared alpha shifted into the top byte. Small static helpers draw
 * the brackets and the scaled, aligned text.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.joml.Matrix3x2fStack;

/** Targeting HUD overlay: corner frame, target lock, title and captions. */
final class StarHud {

    /**
     * The accent colours have no alpha byte; each caller ORs an alpha shifted left by 24.
     */
    private static final int ACCENT_RED = 0xFF3348;
    private static final int ACCENT_PALE = 0xFFD6DC;
    private static final int ACCENT_CYAN = 0x7FE2FF;

    /**
     * The private constructor blocks instances; the class is only used through static calls.
     */
    private StarHud() {
    }

    static void renderOverlay(class_332 context, RenderContext fx, StarStrikeEffect effect, float t, float lead) {
        class_327 font = fx.client().field_1772;
        int width = GuiScale.scaledWidth(context);
        int height = GuiScale.scaledHeight(context);
        // The lead value is mapped to an opacity from 0 to 1: lead 0.5 gives 0.5, lead 0.8125 or
        // more gives 1. A lead below about 0.194 falls under the 0.01 cutoff, so nothing is drawn.
        float envelope = class_3532.method_15363(lead * 1.6F - 0.3F, 0.0F, 1.0F);
        if (envelope <= 0.01F) {
            return;
        }
        int alpha = (int) (255 * envelope);
        // Periodic flicker of the header line
        boolean tearPhase = ((int) (t * 3.0F)) % 11 == 0;
        int red = (alpha << 24) | ACCENT_RED;
        // The pale colour uses 55% of the overlay alpha, so secondary text is always dimmer than
        // the red accents.
        int pale = ((int) (alpha * 0.55F) << 24) | ACCENT_PALE;

        // Four corner brackets framing the viewport
        int margin = 12;
        int len = 22;
        drawCross(context, margin, margin, len, 1, 1, red);
        drawCross(context, width - margin, margin, len, -1, 1, red);
        drawCross(context, margin, height - margin, len, 1, -1, red);
        drawCross(context, width - margin, height - margin, len, -1, -1, red);

        drawScaledText(context, font, "UPLINK // SS-01 > THE SHOOTING STAR", margin + 6, margin + 6, tearPhase ? pale : red, 1.0F);
        // Ticks are divided by 20 to get seconds, then by the effect speed; for example, t=40 at
        // speed 2 shows "T+01.00".
        drawScaledText(context, font, String.format(Locale.ROOT, "T+%05.2f", t / 20.0F / effect.getSpeed()), margin + 6, margin + 17, pale, 1.0F);

        // The countdown is clamped at zero so it never turns negative once impact passes.
        float eta = Math.max(0.0F, (StarStrikeEffect.IMPACT_TICK - t) / 20.0F / effect.getSpeed());
        drawTextRight(context, font, t < StarStrikeEffect.IMPACT_TICK ? String.format(Locale.ROOT, "IMPACT T-%05.2f", eta) : "IMPACT CONFIRMED", width - margin - 6, margin + 6, red, 1.0F);

        class_243 impact = effect.getPosition();
        drawTextRight(context, font, String.format(Locale.ROOT, "LOCK %d / %d / %d", class_3532.method_15357(impact.field_1352), class_3532.method_15357(impact.field_1351), class_3532.method_15357(impact.field_1350)), width - margin - 6, height - margin - 14, pale, 1.0F);

        // Before tick 62 only the target lock can draw, and the method returns early, so every
        // later section starts at tick 62 at the earliest.
        if (t < 62.0F) {
            if (t >= StarStrikeEffect.CHARGE_START_TICK) {
                float[] anchor = EffectManager.projectToScreen(impact.method_1031(0.0, 0.5, 0.0), context);
                if (anchor != null) {
                    // The appear value ramps from 0 to 1 over 8 ticks after the charge start,
                    // which shrinks the brackets from 60 toward 9 pixels; halfway through, the
                    // size is 34.
                    float appear = class_3532.method_15363((t - StarStrikeEffect.CHARGE_START_TICK) / 8.0F, 0.0F, 1.0F);
                    int bracketSize = (int) class_3532.method_16439(appear, 60.0F, 9.0F);
                    drawCornerBrackets(context, (int) anchor[0], (int) anchor[1], bracketSize, red);
                    drawScaledText(context, font, "TARGET ACQUIRED", (int) anchor[0] + bracketSize + 4, (int) anchor[1] - 9, red, 1.0F);
                    drawScaledText(context, font, "STRIKE RADIUS " + Math.round(effect.radius) + " \u00b7 FULL DEPTH", (int) anchor[0] + bracketSize + 4, (int) anchor[1] + 1, pale, 1.0F);
                }
            }
            return;
        }
        // Between ticks 318 and 342 the trajectory scale shows again after its break from tick
        // 238.
        boolean inGap = t >= 318.0F && t < 342.0F;
        if (t < 238.0F || inGap) {
            drawTrajectoryScale(context, font, t, width, height, alpha, red, pale);
        }
        if (SkyMath.inCruiseRange(t)) {
            drawTitleAndCharge(context, font, t, width, height, alpha, red, pale);
        }
        if (t >= 342.0F && t < 352.0F) {
            float[] anchor = EffectManager.projectToScreen(effect.getPosition().method_1031(0.0, 0.5, 0.0), context);
            if (anchor != null) {
                drawCornerBrackets(context, (int) anchor[0], (int) anchor[1], 9, red);
            }
            boolean blink = ((int) (t / 2.0F)) % 2 == 0;
            drawBracketedText(context, font, "INBOUND", width / 2, 30, blink ? red : pale, 1.5F);
        }
        if (t >= 356.0F && t < 412.0F) {
            // The banner fades out over its last 12 ticks; at t=406 it is drawn at half of the
            // overlay alpha.
            int confirmAlpha = (int) (alpha * class_3532.method_15363((412.0F - t) / 12.0F, 0.0F, 1.0F));
            drawBracketedText(context, font, "IMPACT CONFIRMED", width / 2, height / 2 + 50, (confirmAlpha << 24) | ACCENT_RED, 2.0F);
        }
        if (t >= 494.0F) {
            // The caption fades in over the 10 ticks from 494, reaching full opacity at 504.
            int barAlpha = (int) (alpha * class_3532.method_15363((t - 486.0F - 8.0F) / 10.0F, 0.0F, 1.0F));
            drawTextCentered(context, font, "SHAFT \u00d8400 \u00b7 WORLD TOP TO VOID", width / 2, height - margin - 30, (barAlpha << 24) | ACCENT_PALE, 1.25F);
        }
    }

    /** Trajectory readout: floating astronomical labels + scale + remaining range. */
    private static void drawTrajectoryScale(class_332 context, class_327 font, float t, int width, int height, int alpha, int red, int pale) {
        SkyMath.CameraFrame fr = SkyMath.frameAt(t);
        // While outerFade is above 0.3, the markers, scale, range and RIDING THE BEAM text are all
        // skipped.
        if (SkyMath.outerFade(t) > 0.3F) {
            return;
        }
        for (SkyMath.HudMarker marker : SkyMath.labelsAt(t)) {
            double[] s = fr.project(marker.position());
            // Projected coordinates are in half-screen-height units, so markers outside ±1.9
            // across or ±1.05 vertically, or with no projection, are culled.
            if (s == null || Math.abs(s[0]) > 1.9 || Math.abs(s[1]) > 1.05) {
                continue;
            }
            // The x value is also scaled by half the height, which keeps horizontal and vertical
            // units equal at any aspect ratio.
            int cx = (int) (width / 2.0 + s[0] * height / 2.0);
            int cy = (int) (height / 2.0 - s[1] * height / 2.0);
            // Bracket size from the marker's angular size on screen
            double angular = marker.scale() / Math.max(s[2], 1e-30);
            // Dividing by tan(fov/2) and multiplying by half the height turns that angle into
            // pixels.
            double angularPx = angular / Math.tan(Math.toRadians(fr.fovDegrees()) * 0.5) * height / 2.0;
            // The bracket half-size is 6 plus the pixel size, clamped to between 7 and 160.
            int size = (int) class_3532.method_15350(6.0 + angularPx, 7.0, 160.0);
            boolean accent = marker.label().equals("TARGET") || (marker.label().equals("SOL") && t > 170.0F);
            int color = accent ? red : (alpha << 24) | ACCENT_CYAN;
            drawCornerBrackets(context, cx, cy, size, color);
            drawScaledText(context, font, marker.label(), cx + size + 4, cy - 9, accent ? red : (alpha << 24) | ACCENT_CYAN, 1.0F);
            drawScaledText(context, font, marker.detail(), cx + size + 4, cy + 1, pale, 1.0F);
        }

        // Scale readout (powers of ten + remaining range)
        double distance = SkyMath.distanceKm(t);
        // The power is the floor of log10 of the distance; distances under 1 km count as 1, so the
        // power is never negative.
        int power = (int) Math.floor(Math.log10(Math.max(distance, 1.0)));
        drawScaledText(context, font, String.format(Locale.ROOT, "SCALE 10^%d KM", power), 18, height - 40, red, 1.5F);
        // Beyond one light-year report range in light-years
        double ly = SkyEphemeris.LIGHT_YEAR_KM;
        // Above one light-year the range is shown in light-years, otherwise in kilometres, both
        // with thousands separators.
        drawScaledText(context, font, distance > ly ? String.format(Locale.ROOT, "RANGE %,.0f LY", distance / ly) : String.format(Locale.ROOT, "RANGE %,.0f KM", distance), 18, height - 24, pale, 1.0F);
        // Progress bar: fractional part of the current power of ten
        float progress = (float) (Math.log10(Math.max(distance, 1.0)) - power);
        context.method_25294(18, height - 46, 18 + 120, height - 45, pale);
        context.method_25294(18, height - 48, 18 + (int) (120 * progress), height - 45, red);

        if (t >= 314.0F) {
            drawBracketedText(context, font, "RIDING THE BEAM", width / 2, 30, red, 1.5F);
        }
    }

    /** Title reveal and charge sequence. */
    private static void drawTitleAndCharge(class_332 context, class_327 font, float t, int width, int height, int alpha, int red, int pale) {
        // Title cards
        float titleFade = envelope(t, 250.0F, 253.0F, 276.0F, 284.0F);
        if (titleFade > 0.01F) {
            int titleAlpha = (int) (alpha * titleFade);
            // Until tick 256 the title is shifted sideways by up to 6 pixels.
            int jitter = t < 256.0F ? (int) (Math.sin(t * 91.0) * 6.0) : 0;
            drawTextCentered(context, font, "THE SHOOTING STAR", width / 2 + jitter, height / 2 - 70, (titleAlpha << 24) | ACCENT_RED, 4.0F);
            drawTextCentered(context, font, "SS-01 GALACTIC RAILGUN \u00b7 BEYOND THE RIM \u00b7 58,000 LY FROM HOME", width / 2, height / 2 - 28, (titleAlpha << 24) | ACCENT_PALE, 1.25F);
        }
        // Charge bar
        float charge = SkyMath.orbitFade(t);
        if (t >= 290.0F && t < 314.0F) {
            // The bar is a third of the screen width, capped at 240 pixels.
            int barWidth = Math.min(240, width / 3);
            int barX = width / 2 - barWidth / 2;
            int barY = height - 50;
            context.method_25294(barX, barY, barX + barWidth, barY + 1, pale);
            context.method_25294(barX, barY + 1, barX + (int) (barWidth * charge), barY + 3, red);
            drawScaledText(context, font, "CHARGE", barX, barY - 11, pale, 1.0F);
            drawTextRight(context, font, String.format(Locale.ROOT, "%3d%%", Math.round(charge * 100.0F)), barX + barWidth, barY - 11, red, 1.0F);
            boolean blip = ((int) (t / 3.0F)) % 2 == 0;
            drawTextCentered(context, font, "TARGET SOL-3 \u00b7 LOCKED", width / 2, height - 72, blip ? red : pale, 1.0F);
        }
    }

    /** Fades in over [inStart, inEnd] and out over [outStart, outEnd]. */
    private static float envelope(float t, float inStart, float inEnd, float outStart, float outEnd) {
        // Both windows need an end greater than their start, or the divisions are by zero or
        // negative; for example, at t=280 with (250,253,276,284) the result is 1 × (1 − 0.5) =
        // 0.5.
        float fadeIn = class_3532.method_15363((t - inStart) / (inEnd - inStart), 0.0F, 1.0F);
        float fadeOut = class_3532.method_15363((t - outStart) / (outEnd - outStart), 0.0F, 1.0F);
        return fadeIn * (1.0F - fadeOut);
    }

    /**
     * Draws an L-shaped corner: a 1-pixel arm of length len along x in direction dx and one along
     * y in direction dy. Taking min and max keeps each rectangle ordered when dx or dy is −1.
     */
    static void drawCross(class_332 context, int x, int y, int len, int dx, int dy, int color) {
        context.method_25294(Math.min(x, x + dx * len), y, Math.max(x, x + dx * len), y + dy, color);
        context.method_25294(x, Math.min(y, y + dy * len), x + dx, Math.max(y, y + dy * len), color);
    }

    static void drawCornerBrackets(class_332 context, int cx, int cy, int size, int color) {
        // Each bracket arm is a third of the size, but at least 3 pixels.
        int seg = Math.max(3, size / 3);
        drawCross(context, cx - size, cy - size, seg, 1, 1, color);
        drawCross(context, cx + size, cy - size, seg, -1, 1, color);
        drawCross(context, cx - size, cy + size, seg, 1, -1, color);
        drawCross(context, cx + size, cy + size, seg, -1, -1, color);
    }

    static void drawScaledText(class_332 context, class_327 font, String text, int x, int y, int color, float scale) {
        Matrix3x2fStack matrices = context.method_51448();
        // The push and pop pair keeps the translate and scale from affecting anything drawn
        // afterwards.
        matrices.pushMatrix();
        matrices.translate(x, y);
        matrices.scale(scale, scale);
        context.method_51433(font, text, 0, 0, color, false);
        matrices.popMatrix();
    }

    static void drawTextRight(class_332 context, class_327 font, String text, int right, int y, int color, float scale) {
        // The width is measured at the drawing scale, so the text's right edge lands on the right
        // coordinate.
        int width = (int) (font.method_1727(text) * scale);
        drawScaledText(context, font, text, right - width, y, color, scale);
    }

    static void drawTextCentered(class_332 context, class_327 font, String text, int centerX, int y, int color, float scale) {
        int width = (int) (font.method_1727(text) * scale);
        drawScaledText(context, font, text, centerX - width / 2, y, color, scale);
    }

    static void drawBracketedText(class_332 context, class_327 font, String text, int centerX, int y, int color, float scale) {
        // The brackets are added before measuring, so the centring includes them.
        drawTextCentered(context, font, "[ " + text + " ]", centerX, y, color, scale);
    }
}
