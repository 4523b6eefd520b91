/*
 * Draws a timed 2D overlay, with `time` driving every choice of what is shown. renderOverlay
 * derives one alpha from `fade` and returns early when it is near zero. It then draws the fixed
 * frame and clock, and branches on time thresholds into a pre-charge target box, the trajectory
 * and range block, the charge status, the descent tag, the impact banner and the shaft caption.
 * Positions and values come from ShootingStarEffect2, Trajectory and StarEffects.projectToScreen.
 * All drawing goes through the small static primitives at the end, which keep no state between
 * calls.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

/**
 * 2D heads-up overlay: the four-corner targeting brackets, mission clock,
 * TARGET ACQUIRED tag, range-scale readout and the charge-phase status block.
 * Nothing here mutates game state.
 */
final class StarHud {

    /**
     * Plain RGB without an alpha byte; alpha is ORed into the top byte at draw time.
     */
    private static final int alertColor = 0xFF3348;
    private static final int warnColor = 0xFFD6DC;
    private static final int cyanColor = 0x7FE2FF;

    private StarHud() { }

    static void renderOverlay(class_332 context, ClientAccess access, ShootingStarEffect2 shot, float time, float fade) {
        class_327 font = access.getClient().field_1772;
        int w = ScreenScale.scaledWidth(context);
        int h = ScreenScale.scaledHeight(context);

        // overlay alpha derived from the fade factor; nothing is drawn when it is near zero
        float hudFade = class_3532.method_15363((fade - 0.0f) * 1.6f - 0.3f, 0.0f, 1.0f);
        if (hudFade <= 0.01f) {
            return;
        }
        // Alpha byte in the range 0..255, for example fade 0.5 gives hudFade 0.5 and a = 127;
        // hudFade reaches 1 once fade is at least 0.8125.
        int a = (int) (hudFade * 255.0f);
        // True only while floor(time*3) is a multiple of 11, so it gives a short pulse every 11/3
        // time units, for example for time in [3.67, 4.0).
        boolean blinkOn = ((int) (time * 3.0f)) % 11 == 0;

        // The alpha goes in the top byte; redDim uses 55% of it with the paler RGB, for example a
        // = 200 gives a dim alpha of 110.
        int red = (a << 24) | 0xFF3348;
        int redDim = ((int) (a * 0.55f) << 24) | 0xFFD6DC;
        int margin = 12;
        int cut = 22;

        // four-corner telemetry brackets
        drawCrosshair(context, margin, margin, cut, 1, 1, red);
        drawCrosshair(context, w - margin, margin, cut, -1, 1, red);
        drawCrosshair(context, margin, h - margin, cut, 1, -1, red);
        drawCrosshair(context, w - margin, h - margin, cut, -1, -1, red);

        // top-left : designation
        drawText(context, font, "UPLINK // SS-01 > THE SHOOTING STAR", margin + 6, margin + 6,
                blinkOn ? redDim : red, 1.0f);
        // Elapsed value is time / 20 / the shot's time scale; for example time 100 at scale 1
        // prints T+05.00.
        drawText(context, font, String.format(Locale.ROOT, "T+%05.2f", time / 20.0f / shot.getTimeScale()),
                margin + 6, margin + 17, redDim, 1.0f);
        // top-right : mission clock
        float tImpact = 352.0f;
        // Clamped at zero, so for example time 312 at scale 1 gives IMPACT T-02.00; from time 352
        // on the label text replaces the countdown.
        float toImpact = Math.max(0.0f, (tImpact - time) / 20.0f / shot.getTimeScale());
        String clock = time < tImpact
                ? String.format(Locale.ROOT, "IMPACT T-%05.2f", toImpact) : "IMPACT CONFIRMED";
        drawTextRight(context, font, clock, w - margin - 6, margin + 6, red, 1.0f);
        // bottom-right : lock coordinates
        class_243 c = shot.getCenter();
        drawTextRight(context, font, String.format(Locale.ROOT, "LOCK %d / %d / %d",
                class_3532.method_15357(c.field_1352), class_3532.method_15357(c.field_1351),
                class_3532.method_15357(c.field_1350)),
                w - margin - 6, h - margin - 14, redDim, 1.0f);

        // Before time 62 only this branch runs, and its return keeps every later block from
        // drawing.
        if (time < 62.0f) {
            // pre-charge: a shrinking target box tracks the strike center
            if (time >= 9.0f) {
                float[] bp = StarEffects.projectToScreen(c.method_1031(0.0, 0.5, 0.0), context);
                // A null projection skips the box and both labels for this frame.
                if (bp != null) {
                    // rec rises from 0 at time 9 to 1 at time 17, for example 0.5 at time 13, and
                    // sets the box size between 60 and 9 through method_16439.
                    float rec = class_3532.method_15363((time - 9.0f) / 8.0f, 0.0f, 1.0f);
                    int size = (int) class_3532.method_16439(rec, 60.0f, 9.0f);
                    drawCornerBrackets(context, (int) bp[0], (int) bp[1], size, red);
                    drawText(context, font, "TARGET ACQUIRED", (int) bp[0] + size + 4, (int) bp[1] - 9, red, 1.0f);
                    drawText(context, font, "STRIKE RADIUS " + Math.round(shot.strikeRadius) + " \u00b7 FULL DEPTH",
                            (int) bp[0] + size + 4, (int) bp[1] + 1, redDim, 1.0f);
                }
            }
            return;
        }

        // trajectory/range block, hidden from 238 to 318 and from 342 on
        if (time < 238.0f || (time >= 318.0f && time < 342.0f)) {
            drawTrajectory(context, font, time, w, h, a, red, redDim);
        }
        // Gated by Trajectory.isVisible on its own, so it can overlap with or differ from the
        // range block's window.
        if (Trajectory.isVisible(time)) {
            drawChargeStatus(context, font, time, w, h, a, red, redDim);
        }
        // descent tag: small target box + INBOUND
        if (time >= 342.0f && time < 352.0f) {
            float[] bp = StarEffects.projectToScreen(shot.getCenter().method_1031(0.0, 0.5, 0.0), context);
            if (bp != null) {
                drawCornerBrackets(context, (int) bp[0], (int) bp[1], 9, red);
            }
            // Toggles every 2 time units, for example on for time in [342, 344) and off for [344,
            // 346).
            boolean blink2 = ((int) (time / 2.0f)) % 2 == 0;
            drawBracketedText(context, font, "INBOUND", w / 2, 30, blink2 ? red : redDim, 1.5f);
        }
        // impact: confirmation banner, fading out by t=412
        if (time >= 356.0f && time < 412.0f) {
            // Full strength until time 400, then falling to 0 at 412; for example time 406 gives
            // 0.5 of the HUD alpha.
            float itensity = class_3532.method_15363((412.0f - time) / 12.0f, 0.0f, 1.0f);
            drawBracketedText(context, font, "IMPACT CONFIRMED", w / 2, h / 2 + 50,
                    ((int) (a * itensity) << 24) | 0xFF3348, 2.0f);
        }
        // long shaft: caption fading in from t=494
        if (time >= 494.0f) {
            // Ramps from 0 at time 494 to 1 at 504, for example 0.5 at 499.
            float itensity = class_3532.method_15363((time - 486.0f - 8.0f) / 10.0f, 0.0f, 1.0f);
            drawTextCentered(context, font, "SHAFT \u00d8400 \u00b7 WORLD TOP TO VOID",
                    w / 2, h - margin - 30, ((int) (a * itensity) << 24) | 0xFFD6DC, 1.25f);
        }
    }

    // SCALE 10^k KM + bar + RANGE (LY), the celestial waypoints and the riding label
    private static void drawTrajectory(class_332 context, class_327 font, float time, int w, int h,
                                       int a, int red, int redDim) {
        Trajectory.ProjectionView view = Trajectory.projectionAt(time);
        // nothing is drawn while the fade is past 0.3
        if (Trajectory.fadeAt(time) > 0.3f) {
            return;
        }
        for (Trajectory.Waypoint wp : Trajectory.waypointsAt(time)) {
            // A null projection or one outside ±1.9 horizontally and ±1.05 vertically is skipped;
            // x is scaled by h/2 like y, so both share the vertical pixel scale.
            double[] pr = view.project(wp.position());
            if (pr == null || Math.abs(pr[0]) > 1.9 || Math.abs(pr[1]) > 1.05) {
                continue;
            }
            int sx = (int) (w / 2.0 + pr[0] * h / 2.0);
            int sy = (int) (h / 2.0 - pr[1] * h / 2.0);
            // Depth is floored at 1e-30 to keep the division finite; for example radius 1, depth
            // 10, FOV 90 and h 240 give 0.1 / 1 * 120 + 6 = 18 before the 7 and 160 bounds.
            double screenHalf = wp.radius() / Math.max(pr[2], 1.0e-30);
            double tanHalf = Math.tan(Math.toRadians(view.getFov()) * 0.5);
            int size = (int) class_3532.method_15350(screenHalf / tanHalf * h / 2.0 + 6.0, 7.0, 160.0);
            // TARGET is always highlighted, while SOL is highlighted only after time 170.
            boolean hl = wp.label().equals("TARGET") || (wp.label().equals("SOL") && time > 170.0f);
            drawCornerBrackets(context, sx, sy, size, hl ? red : (a << 24) | cyanColor);
            drawText(context, font, wp.label(), sx + size + 4, sy - 9,
                    hl ? red : ((a << 24) | cyanColor), 1.0f);
            drawText(context, font, wp.detail(), sx + size + 4, sy + 1, redDim, 1.0f);
        }
        // mission distance: scale exponent, human distance, fraction bar
        double range = Trajectory.rangeAt(time);
        // Range is floored at 1, so the exponent is never negative; for example range 3.2e8 gives
        // scale 8.
        int scale = (int) Math.floor(Math.log10(Math.max(range, 1.0)));
        drawText(context, font, String.format(Locale.ROOT, "SCALE 10^%d KM", scale), 18, h - 40, red, 1.5f);
        drawText(context, font,
                range > 9.4607e12
                        ? String.format(Locale.ROOT, "RANGE %,.0f LY", range / 9.4607e12)
                        : String.format(Locale.ROOT, "RANGE %,.0f KM", range),
                18, h - 24, redDim, 1.0f);
        // The fractional part of log10(range) fills the bar; for 3.2e8 it is about 0.505, about 60
        // of the 120 px.
        float bar = (float) ((Math.log10(Math.max(range, 1.0)) - scale));
        context.method_25294(18, h - 46, 18 + 120, h - 45, redDim);
        context.method_25294(18, h - 48, 18 + (int) (120 * bar), h - 45, red);
        // The caller only reaches this method before 238 or within [318, 342), so in practice the
        // tag shows from 318 to 342.
        if (time >= 314.0f) {
            drawBracketedText(context, font, "RIDING THE BEAM", w / 2, 30, red, 1.5f);
        }
    }

    // THE SHOOTING STAR reveal over target acquisition, plus the charge bar and
    // TARGET SOL-3 · LOCKED.
    private static void drawChargeStatus(class_332 context, class_327 font, float time, int w, int h,
                                         int a, int red, int redDim) {
        // Rises over 250..253, holds until 276, and fades out by 284.
        float reveal = fadeWindow(time, 250.0f, 253.0f, 276.0f, 284.0f);
        if (reveal > 0.01f) {
            int na = (int) (a * reveal);
            // the title shakes horizontally until t=256
            int jx = time < 256.0f ? (int) (Math.sin(time * 91.0) * 6.0) : 0;
            drawTextCentered(context, font, "THE SHOOTING STAR", w / 2 + jx, h / 2 - 70,
                    (na << 24) | 0xFF3348, 4.0f);
            drawTextCentered(context, font, "SS-01 GALACTIC RAILGUN \u00b7 BEYOND THE RIM \u00b7 58,000 LY FROM HOME",
                    w / 2, h / 2 - 28, (na << 24) | 0xFFD6DC, 1.25f);
        }
        float charge = Trajectory.chargeAt(time);
        if (time >= 290.0f && time < 314.0f) {
            // The bar is at most 240 px, or a third of the screen width if that is smaller; the
            // fill covers charge times that width under a 1 px track.
            int bw = Math.min(240, w / 3);
            int bx = w / 2 - bw / 2, by = h - 50;
            context.method_25294(bx, by, bx + bw, by + 1, redDim);
            context.method_25294(bx, by + 1, bx + (int) (bw * charge), by + 3, red);
            drawText(context, font, "CHARGE", bx, by - 11, redDim, 1.0f);
            drawTextRight(context, font, String.format(Locale.ROOT, "%3d%%", Math.round(charge * 100)),
                    bx + bw, by - 11, red, 1.0f);
            // Toggles every 3 time units.
            boolean blinkOn = ((int) (time / 3.0f)) % 2 == 0;
            drawTextCentered(context, font, "TARGET SOL-3 \u00b7 LOCKED", w / 2, h - 72, blinkOn ? red : redDim, 1.0f);
        }
    }

    // trapezoid window: rising edge over [a,b], held to c, falling to d — 0 outside.
    private static float fadeWindow(float t, float a, float b, float c, float d) {
        // Needs a < b and c < d, or the division is by zero; for example t = 280 with c = 276 and
        // d = 284 gives 1 * (1 - 0.5) = 0.5.
        return class_3532.method_15363((t - a) / (b - a), 0.0f, 1.0f)
                * (1.0f - class_3532.method_15363((t - c) / (d - c), 0.0f, 1.0f));
    }

    // ======================================================================
    // HUD DRAWING PRIMITIVES
    // ======================================================================

    static void drawCrosshair(class_332 context, int cx, int cy, int len, int sx, int sy, int color) {
        // Draws a 1 px horizontal arm of length len and a 1 px vertical arm of the same length;
        // min and max order the corners so negative signs work, for example cx 100 with sx -1 and
        // len 22 spans x 78..100.
        context.method_25294(Math.min(cx, cx + sx * len), cy, Math.max(cx, cx + sx * len), cy + sy, color);
        context.method_25294(cx, Math.min(cy, cy + sy * len), cx + sx, Math.max(cy, cy + sy * len), color);
    }

    static void drawCornerBrackets(class_332 context, int cx, int cy, int size, int color) {
        // Arms are a third of size but at least 3 px, drawn at corners offset ±size from the
        // center.
        int len = Math.max(3, size / 3);
        drawCrosshair(context, cx - size, cy - size, len, 1, 1, color);
        drawCrosshair(context, cx + size, cy - size, len, -1, 1, color);
        drawCrosshair(context, cx - size, cy + size, len, 1, -1, color);
        drawCrosshair(context, cx + size, cy + size, len, -1, -1, color);
    }

    static void drawText(class_332 context, class_327 font, String text, int x, int y, int color, float scale) {
        // Push, translate, scale, then pop, so the scale applies around (x, y) and does not carry
        // over to later draws.
        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(x, y, 0.0f);
        matrices.method_22905(scale, scale, 1.0f);
        context.method_51433(font, text, 0, 0, color, false);
        matrices.method_22909();
    }

    static void drawTextRight(class_332 context, class_327 font, String text, int rightX, int y, int color, float scale) {
        // The width is scaled to match the scaled glyphs, so the right edge lands on rightX.
        int width = (int) (font.method_1727(text) * scale);
        drawText(context, font, text, rightX - width, y, color, scale);
    }

    static void drawTextCentered(class_332 context, class_327 font, String text, int centerX, int y, int color, float scale) {
        int width = (int) (font.method_1727(text) * scale);
        drawText(context, font, text, centerX - width / 2, y, color, scale);
    }

    static void drawBracketedText(class_332 context, class_327 font, String text, int centerX, int y, int color, float scale) {
        drawTextCentered(context, font, "[ " + text + " ]", centerX, y, color, scale);
    }
}
