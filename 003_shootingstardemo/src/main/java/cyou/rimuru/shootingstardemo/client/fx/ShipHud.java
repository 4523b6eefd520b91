/*
 * Draws the strike's telemetry overlay in GuiScale design space, picking what to show from the
 * timeline tick t and the fade factor a. render() draws the shared frame (corner brackets, clock,
 * countdown, target coordinates), then hands off to one phase helper chosen by which tick window t
 * falls in. The helpers read their figures from EffectRenderers as functions of t and from the
 * strike, so the overlay keeps no state between frames. Every colour is a packed ARGB int, and the
 * alpha byte comes from the same fade value.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The ship-computer telemetry overlay for the Gungnir strike, drawn in the
 * design space of {@link GuiScale} and keyed off the strike's tick timeline.
 *
 * Four corner brackets frame the view; each phase of the sequence adds its own
 * readouts. Pure stateless drawing: all values come from {@link EffectRenderers}
 * and the strike itself.
 */
final class ShipHud {

    // Instrument palette: warning orange, amber readouts, cyan-white for live figures.
    private static final int ACCENT_ORANGE = 0xff5a1f;
    private static final int TEXT_CREAM = 0xffe2cc;
    private static final int TRACK_CYAN = 0x7fe2ff;
    private static final int WHITE = 0xffffff;

    private static final String[] SYSTEM_NAMES = {
            "MAGNETOSPHERE TAP", "COIL BANK A", "COIL BANK B", "COIL BANK C",
            "COIL BANK D", "BREECH", "TRACK SYNC"
    };

    private ShipHud() {
    }

    /**
     * Expects to run inside a GuiScale push, since w and h are read as design-space sizes. An
     * earlier tick window wins, and each phase branch covers from the previous bound up to its
     * own.
     */
    static void render(GuiGraphicsExtractor g, RenderContext ctx, GungnirStrikeEffect strike, float t, float a) {
        Font font = ctx.minecraft().font;
        int w = GuiScale.scaledWidth(g);
        int h = GuiScale.scaledHeight(g);
        // Remaps a so the overlay stays hidden until a passes 0.1875 and is fully opaque from
        // 0.8125. For example, a = 0.5 gives 0.8 − 0.3 = 0.5.
        float fade = Mth.clamp(a * 1.6F - 0.3F, 0f, 1f);
        if (fade <= 0.01F) {
            return;
        }
        // From tick 292 up to 362 nothing is drawn at all, not even the frame, so the final branch
        // below only runs from tick 362 on.
        if (t >= 292.0F && t < 362.0F) {
            return;
        }
        // Fade scaled to 0..255, later shifted into the top byte of each ARGB colour.
        int alphaBits = (int) (fade * 255f);
        // True when floor(t·3) is a multiple of 13. That gives a brief flicker of the designation
        // line roughly every 4.3 ticks.
        boolean blink = (((int) (t * 3f)) % 13) == 0;

        // Corner brackets framing the view.
        int margin = 12;
        int bracketSize = 22;
        int frameColor = alphaBits << 24 | ACCENT_ORANGE;
        // Cream runs at 55% of the frame alpha. At full fade, 255 × 0.55 gives 140.
        int cream = (int) (alphaBits * 0.55F) << 24 | TEXT_CREAM;
        int white = alphaBits << 24 | WHITE;
        // The two sign arguments mirror for each corner, so the four calls differ only in position
        // and orientation.
        StarHudRenderer.drawCross(g, margin, margin, bracketSize, 1, 1, frameColor);
        StarHudRenderer.drawCross(g, w - margin, margin, bracketSize, -1, 1, frameColor);
        StarHudRenderer.drawCross(g, margin, h - margin, bracketSize, 1, -1, frameColor);
        StarHudRenderer.drawCross(g, w - margin, h - margin, bracketSize, -1, -1, frameColor);

        // Top-left: designation and mission clock; top-right: impact countdown.
        StarHudRenderer.drawScaledText(g, font, "UPLINK // SS-03 > GUNGNIR", margin + 6, margin + 6,
                blink ? cream : frameColor, 1.0F);
        // Ticks are divided by 20 to give seconds, so t = 100 prints "T+05.00".
        StarHudRenderer.drawScaledText(g, font, String.format(Locale.ROOT, "T+%05.2f", t / 20f),
                margin + 6, margin + 17, cream, 1.0F);
        // Counts down to tick 322, stretched by the strike's time scale. At t = 222 with scale 1
        // this prints "IMPACT T-05.00". Because of the early return above, "IMPACT CONFIRMED" only
        // appears here from tick 362.
        String countdown = t < 322.0F
                ? String.format(Locale.ROOT, "IMPACT T-%05.2f",
                Math.max(0f, (322.0F - t) / 20f / strike.timeScale()))
                : "IMPACT CONFIRMED";
        StarHudRenderer.drawRightAlignedText(g, font, countdown, w - margin - 6, margin + 6, frameColor, 1.0F);

        // Bottom-right: the target point.
        Vec3 center = strike.getCenter();
        // Coordinates are floored, so negative positions round toward negative infinity rather
        // than toward zero.
        StarHudRenderer.drawRightAlignedText(g, font,
                String.format(Locale.ROOT, "TARGET %d / %d / %d",
                        Mth.floor(center.x), Mth.floor(center.y), Mth.floor(center.z)),
                w - margin - 6, h - margin - 14, cream, 1.0F);

        // Before tick 54 only the lock display is drawn, and the early return skips every phase
        // readout.
        if (t < 54.0F) {
            // Targeting lock: brackets close in on the aim point.
            if (t >= 9.0F) {
                // Aims half a block above the strike centre. A null result skips the lock graphics
                // for that frame.
                float[] aim = EffectManager.toScreen(center.add(0, 0.5, 0), g);
                if (aim != null) {
                    // Lock ramps from 0 to 1 over ticks 9–17 while the bracket arm shrinks from 60
                    // to 9. At t = 13, lock is 0.5 and the arm is (int) 34.5 = 34.
                    float lock = Mth.clamp((t - 9.0F) / 8f, 0f, 1f);
                    int arm = (int) Mth.lerp(lock, 60f, 9f);
                    StarHudRenderer.drawCornerBrackets(g, (int) aim[0], (int) aim[1], arm, frameColor);
                    StarHudRenderer.drawScaledText(g, font, "KINETIC LOCK",
                            (int) aim[0] + arm + 4, (int) aim[1] - 9, frameColor, 1.0F);
                    // The zone figure is twice the strike range, a diameter.
                    StarHudRenderer.drawScaledText(g, font,
                            String.format(Locale.ROOT, "ZONE Ø%d · PLANE TO GROUND", (int) (strike.range * 2)),
                            (int) aim[0] + arm + 4, (int) aim[1] + 1, cream, 1.0F);
                }
            }
            return;
        }

        // The ascending upper bounds make each else-if cover a half-open tick window.
        if (t < 110.0F) {
            drawScaleBar(g, font, t, w, h, alphaBits, frameColor, cream);
        } else if (t < 146.0F) {
            // Title card, then the accelerator charge readout.
            drawOrbitSummary(g, font, t, w, h, alphaBits, frameColor, cream, white);
        } else if (t < 168.0F) {
            // Payload card: dimensions, mass, composition.
            drawPayloadBreech(g, font, t, w, h, alphaBits, frameColor, cream, white);
        } else if (t < 252.0F) {
            drawLapCounter(g, font, t, w, h, alphaBits, frameColor, cream, white);
        } else if (t < 262.0F) {
            // Toggles every 1.5 ticks between white and orange.
            boolean on = (((int) (t / 1.5F)) & 1) == 0;
            StarHudRenderer.drawBracketedText(g, font, "RELEASE", w / 2, h / 2 - 70,
                    on ? white : frameColor, 3.0F);
        } else if (t < 292.0F) {
            drawCoastPhase(g, font, t, w, h, alphaBits, frameColor, cream, white);
        } else if (t >= 362.0F) {
            // Ramps in over ten ticks starting at 362 (322 + 40). At t = 367 it reaches half the
            // frame alpha.
            int confirmAlpha = (int) (alphaBits * Mth.clamp((t - 322.0F - 40) / 10f, 0f, 1f));
            StarHudRenderer.drawBracketedText(g, font, "IMPACT CONFIRMED", w / 2, h - margin - 52,
                    confirmAlpha << 24 | ACCENT_ORANGE, 2.0F);
            StarHudRenderer.drawCenteredText(g, font,
                    String.format(Locale.ROOT, "ZONE Ø%d PLANED · SPIRE STANDING · %d M",
                            (int) (strike.range * 2), 384),
                    w / 2, h - margin - 28, confirmAlpha << 24 | TEXT_CREAM, 1.25F);
        }
    }

    /** Projects an orbit camera-space point through the current lens, or null off-screen. */
    private static int[] projectToScreen(EffectRenderers.OrbitElements orbit, Lens lens, int w, int h) {
        // The lens rescales the camera-space distance and offsets before the perspective divide. A
        // depth at or below 1e-12 is treated as behind or at the camera and gives null.
        double z = lens.scale(orbit.distance());
        if (z <= 1.0e-12) {
            return null;
        }
        // Half-angle tangent of the orbit view's field of view. A 90° view gives 1, so ndc equals
        // offset over depth.
        double tanHalf = Math.tan(Math.toRadians(orbit.fieldOfView()) * 0.5);
        // Both axes divide by the same depth × tanHalf, and both are later scaled by h/2. That
        // keeps pixels square, so x may run wider than ±1 on wide windows.
        double ndcX = lens.scale(orbit.offsetX()) / (z * tanHalf);
        double ndcY = lens.scale(orbit.offsetY()) / (z * tanHalf);
        // The culling bound is ±1.9 horizontally and ±1.05 vertically. Anything beyond is dropped,
        // not clamped to the edge.
        if (Math.abs(ndcX) > 1.9 || Math.abs(ndcY) > 1.05) {
            return null;
        }
        // Screen y is flipped so positive ndcY moves up. For example, ndc (1, 0) lands at w/2 +
        // h/2, h/2.
        return new int[]{(int) (w / 2.0 + ndcX * h / 2.0), (int) (h / 2.0 - ndcY * h / 2.0)};
    }

    /** Tracking brackets riding the tracked bodies of the current orbit view. */
    private static void drawTargetMarkers(GuiGraphicsExtractor g, Font font, float t, int w, int h,
                                          int alphaBits, int frameColor, int cream) {
        // The orbit view and the tracked bodies are both looked up at the same tick, so the
        // markers follow the current camera.
        EffectRenderers.OrbitElements orbit = EffectRenderers.orbitAt(t);
        for (EffectRenderers.TrackEntry entry : EffectRenderers.tracksAt(t)) {
            int[] pos = projectToScreen(orbit, entry.lens(), w, h);
            if (pos == null) {
                continue;
            }
            // Targets, the breech and anything in the SS-03 system use the orange frame colour.
            // Every other body is drawn in cyan.
            boolean staging = entry.label().equals("TARGET")
                    || entry.label().equals("BREECH")
                    || entry.system().contains("SS-03");
            int color = staging ? frameColor : alphaBits << 24 | TRACK_CYAN;
            StarHudRenderer.drawCornerBrackets(g, pos[0], pos[1], 7, color);
            StarHudRenderer.drawScaledText(g, font, entry.label(), pos[0] + 11, pos[1] - 9, color, 1.0F);
            StarHudRenderer.drawScaledText(g, font, entry.system(), pos[0] + 11, pos[1] + 1, cream, 1.0F);
        }
    }

    /**
     * Shows the camera range as a decade label plus a bar for the position within that decade.
     */
    private static void drawScaleBar(GuiGraphicsExtractor g, Font font, float t, int w, int h,
                                     int alphaBits, int frameColor, int cream) {
        drawTargetMarkers(g, font, t, w, h, alphaBits, frameColor, cream);
        double range = EffectRenderers.rangeAt(t);
        // Decade exponent of the range. Values below 1 km are clamped to 1, which gives decade 0
        // and an empty bar. For example, 52,000 km gives log10 ≈ 4.716, so the label is 10^4.
        int bar = (int) Math.floor(Math.log10(Math.max(range, 1.0)));
        StarHudRenderer.drawScaledText(g, font,
                String.format(Locale.ROOT, "SCALE 10^%d KM", bar), 18, h - 40, frameColor, 1.5F);
        StarHudRenderer.drawScaledText(g, font,
                String.format(Locale.ROOT, "RANGE %,.0f KM", range), 18, h - 24, cream, 1.0F);
        // log bar across the range between the two decade anchors
        float frac = (float) (Math.log10(Math.max(range, 1.0)) - bar);
        // The thin cream track and the taller orange fill share their bottom edge, so the fill
        // sits on the track.
        g.fill(18, h - 46, 138, h - 45, cream);
        g.fill(18, h - 48, 18 + (int) (120 * frac), h - 45, frameColor);
        // The relay banner flashes between ticks 84 and 100, switching colour every 2 ticks.
        if (t >= 84.0F && t < 100.0F) {
            boolean flash = (((int) (t / 2f)) & 1) == 0;
            StarHudRenderer.drawBracketedText(g, font, "RELAY · JUPITER 5.2 AU", w / 2, 30,
                    flash ? frameColor : cream, 1.5F);
        }
    }

    private static void drawOrbitSummary(GuiGraphicsExtractor g, Font font, float t, int w, int h,
                                         int alphaBits, int frameColor, int cream, int white) {
        drawTargetMarkers(g, font, t, w, h, alphaBits, frameColor, cream);
        // Opening card of the reel, then the accelerator loading readout.
        float cardT = phaseWeight(t, 113.0F, 116.0F, 130.0F, 136.0F);
        if (cardT > 0.01F) {
            int a = (int) (alphaBits * cardT);
            // Horizontal jitter of up to ±6 pixels on the title while it fades in, stopped from
            // tick 119.
            int shake = t < 119.0F
                    ? (int) (Math.sin(t * 91.0) * 6.0) : 0;
            StarHudRenderer.drawCenteredText(g, font, "THE SHOOTING STAR",
                    w / 2 + shake, h / 2 - 96, a << 24 | ACCENT_ORANGE, 4.0F);
            StarHudRenderer.drawCenteredText(g, font,
                    "SS-03 GUNGNIR · MASS DRIVER · JUPITER · RING 1.22 RJ · 536,000 KM ROUND",
                    w / 2, h / 2 - 54, a << 24 | TEXT_CREAM, 1.25F);
        }

        if (t >= 124.0F) {
            float charge = EffectRenderers.chargeAt(t);
            // Charge maps linearly onto 670,000 coils and is truncated, so 0.5 shows 335,000.
            int coils = (int) (charge * 670000.0F);
            String status = charge < 0.999F ? "ACCELERATOR WAKING" : "ACCELERATOR ONLINE";
            // The banner flashes only while charging and stops once charge reaches 0.999.
            boolean flash = charge < 0.999F && (((int) (t / 2f)) & 1) == 0;
            StarHudRenderer.drawBracketedText(g, font, status, w / 2, 30, flash ? cream : frameColor, 1.5F);
            StarHudRenderer.drawCenteredText(g, font,
                    String.format(Locale.ROOT, "COILS %,d / 670,000", coils),
                    w / 2, h - 60, white, 1.25F);
            // System checklist flips ONLINE as the charge sweeps past each entry's share.
            int listX = w - 170;
            int listY = h / 2 - 50;
            StarHudRenderer.drawScaledText(g, font, "SYSTEMS", listX, listY - 14, cream, 1.0F);
            for (int i = 0; i < SYSTEM_NAMES.length; i++) {
                // Entry i comes online at the midpoint of its seventh share. The first entry
                // switches at about 0.071 charge and the last at about 0.929.
                boolean online = charge >= (i + 0.5F) / SYSTEM_NAMES.length;
                StarHudRenderer.drawScaledText(g, font, SYSTEM_NAMES[i], listX, listY + i * 11,
                        online ? alphaBits << 24 | TRACK_CYAN : cream, 1.0F);
                StarHudRenderer.drawRightAlignedText(g, font, online ? "ONLINE" : "· · ·",
                        listX + 150, listY + i * 11,
                        online ? alphaBits << 24 | TRACK_CYAN : cream, 1.0F);
            }
        }
    }

    /**
     * Fixed payload card. Only the status banner depends on t, switching to locked at tick 160.
     */
    private static void drawPayloadBreech(GuiGraphicsExtractor g, Font font, float t, int w, int h,
                                          int alphaBits, int frameColor, int cream, int white) {
        int infoX = 24;
        int infoY = h / 2 - 40;
        StarHudRenderer.drawScaledText(g, font, "PAYLOAD", infoX, infoY, cream, 1.0F);
        StarHudRenderer.drawScaledText(g, font, "GUNGNIR", infoX, infoY + 12, frameColor, 2.0F);
        StarHudRenderer.drawScaledText(g, font, "LENGTH 1,020 M · Ø 36 M", infoX, infoY + 34, white, 1.0F);
        StarHudRenderer.drawScaledText(g, font, "MASS 9.1E10 KG · W-OS LATTICE", infoX, infoY + 45, white, 1.0F);
        StarHudRenderer.drawScaledText(g, font, "CORE: INERT · NO WARHEAD", infoX, infoY + 56, cream, 1.0F);
        String status = t < 160.0F ? "LOADING" : "BREECH LOCKED";
        // Flashes when floor(t/2) is odd, so the flash runs in the opposite phase to the other
        // banners.
        boolean flash = t < 160.0F && (((int) (t / 2f)) & 1) != 0;
        StarHudRenderer.drawBracketedText(g, font, status, w / 2, 30, flash ? cream : frameColor, 1.5F);
    }

    private static void drawLapCounter(GuiGraphicsExtractor g, Font font, float t, int w, int h,
                                       int alphaBits, int frameColor, int cream, int white) {
        double orbits = EffectRenderers.lapProgress((double) t);
        // Lap is the completed count plus one, capped at 7. Progress 2.3 shows "LAP 3 / 7".
        int lap = Math.min(7, (int) Math.floor(orbits) + 1);
        // The counter flashes white just after each lap completes.
        boolean flash = (orbits - Math.floor(orbits)) < 0.12 && orbits >= 1.0;
        StarHudRenderer.drawBracketedText(g, font, String.format(Locale.ROOT, "LAP %d / %d", lap, 7),
                w / 2, 30, flash ? white : frameColor, 2.0F);
        double velocity = EffectRenderers.velocityAt((double) t);
        StarHudRenderer.drawCenteredText(g, font, String.format(Locale.ROOT, "VELOCITY %.4f c", velocity),
                w / 2, h - 64, white, 1.5F);
        // Velocity bar, full width at 1 c.
        int barW = 220;
        g.fill(w / 2 - barW / 2, h - 44, w / 2 + barW / 2, h - 43, cream);
        // Fill width is the velocity fraction of 220 pixels, so 0.5 c fills 110.
        g.fill(w / 2 - barW / 2, h - 46, w / 2 - barW / 2 + (int) (barW * velocity), h - 43, frameColor);
        // One tick per lap, lit once that lap is done.
        for (int d = 1; d <= 7; d++) {
            // Seven 12-pixel ticks spaced 20 apart, spanning w/2 − 60 to w/2 + 72. Tick d lights
            // once progress reaches d.
            int tx = w / 2 - 60 + (d - 1) * 20;
            g.fill(tx, h - 34, tx + 12, h - 30, orbits >= d ? frameColor : cream);
        }
    }

    /**
     * Coast view showing range and speed. Between ticks 277 and 282 no banner is shown.
     */
    private static void drawCoastPhase(GuiGraphicsExtractor g, Font font, float t, int w, int h,
                                       int alphaBits, int frameColor, int cream, int white) {
        drawTargetMarkers(g, font, t, w, h, alphaBits, frameColor, cream);
        double range = EffectRenderers.rangeAt(t);
        StarHudRenderer.drawCenteredText(g, font, String.format(Locale.ROOT, "RANGE %,.0f KM", range),
                w / 2, h - 64, white, 1.5F);
        StarHudRenderer.drawCenteredText(g, font,
                String.format(Locale.ROOT, "VELOCITY %.4f c", EffectRenderers.velocityAt((double) t)),
                w / 2, h - 44, cream, 1.0F);
        if (t >= 264.0F && t < 277.0F) {
            boolean flash = (((int) (t / 1.5F)) & 1) == 0;
            StarHudRenderer.drawBracketedText(g, font, "DEBRIS FIELD · MAIN BELT", w / 2, 30,
                    flash ? frameColor : cream, 1.5F);
        } else if (t >= 282.0F) {
            StarHudRenderer.drawBracketedText(g, font, "TERMINAL · SOL-3", w / 2, 30, frameColor, 1.5F);
        }
    }

    /** 0..1 weight that eases in over [inStart,inEnd] and out over [outStart,outEnd]. */
    private static float phaseWeight(float t, float inStart, float inEnd, float outStart, float outEnd) {
        // Multiplies an ease-in ramp by an inverted ease-out ramp. Each end must be strictly
        // greater than its start, or the division is by zero.
        return Mth.clamp((t - inStart) / (inEnd - inStart), 0f, 1f)
                * (1f - Mth.clamp((t - outStart) / (outEnd - outStart), 0f, 1f));
    }
}
