/*
 * Draws the scripted HUD overlays for the Seven Stars finale, using only static methods and no
 * stored state. render turns fadeIn into one alpha byte and ORs it into the RGB constants to make
 * the ARGB colors it passes on. It then draws the corner brackets, the uplink clock, the status
 * countdown and the figure coordinates. After that it hands off to exactly one phase:
 * renderRangeOverlay while t is in [62, 272), otherwise renderStarNodes. Here t is scaled time in
 * ticks, so dividing by 20 gives seconds.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.List;
import java.util.Locale;

import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.StarCurve;
import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Scripted HUD overlays for the Seven Stars finale: corner brackets, the uplink clock and countdown,
 * tracking nodes over each star, impact captions, and the parallax panel with its range readout and
 * array status.
 */
final class ShootingStarHud {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private ShootingStarHud() {
    }

    /**
     * These colors carry no alpha byte; render shifts the frame alpha into the top 8 bits before
     * any of them is drawn.
     */
    private static final int COLOR_PRIMARY = 0xB8A8FF;
    private static final int COLOR_ACCENT = 0xE8E2FF;
    private static final int COLOR_CYAN = 0x7FE2FF;
    private static final int COLOR_WHITE = 0xFFFFFF;

    static void render(class_332 graphics, ClientAccess access, ConstellationCinematic script,
                       float t, float fadeIn) {
        class_327 font = access.getClient().field_1772;
        int sw = ScreenScale.scaledWidth(graphics);
        int sh = ScreenScale.scaledHeight(graphics);
        // The fade stays 0 until fadeIn passes 0.1875 and reaches 1 at fadeIn 0.8125; for example,
        // fadeIn 0.5 gives 0.8 - 0.3 = 0.5, so a = 127.
        float fade = class_3532.method_15363(fadeIn * 1.6f - 0.3f, 0.0f, 1.0f);
        // Below this threshold nothing is drawn at all, including either phase overlay.
        if (fade <= 0.01f) return;
        int a = (int) (fade * 255);
        // Glitch is true when floor(t * 3) is a multiple of 13, for example t in [0, 1/3) or
        // [13/3, 14/3); during those windows the uplink label switches to the accent color.
        boolean glitch = ((int) (t * 3)) % 13 == 0;
        int primary = a << 24 | COLOR_PRIMARY;
        // Accent text uses 55% of the frame alpha, so a = 255 gives 140.
        int accent = (int) (a * 0.55f) << 24 | COLOR_ACCENT;
        int white = a << 24 | COLOR_WHITE;
        int margin = 12;

        // Four corner brackets frame the cockpit view for the whole spell.
        StarHud.drawCrosshair(graphics, margin, margin, 22, 1, 1, primary);
        // The ±1 pair is mirrored for each corner, matching the sign to the screen edge the
        // bracket sits against.
        StarHud.drawCrosshair(graphics, sw - margin, margin, 22, -1, 1, primary);
        StarHud.drawCrosshair(graphics, margin, sh - margin, 22, 1, -1, primary);
        StarHud.drawCrosshair(graphics, sw - margin, sh - margin, 22, -1, -1, primary);

        // Top-left uplink identity.
        StarHud.drawText(graphics, font, "UPLINK // SS-04 > SEVEN STARS",
                margin + 6, margin + 6, glitch ? accent : primary, 1.0f);
        // Converts ticks to seconds with zero padding, so t = 130 prints "T+06.50".
        StarHud.drawText(graphics, font, String.format(Locale.ROOT, "T+%05.2f", t / 20.0f),
                margin + 6, margin + 17, accent, 1.0f);

        // Top-right countdown: first impact, live impact count, then the linking phases.
        int impacted = 0;
        // Counts the stars whose crater start tick has been reached, giving a value from 0 to 7.
        for (int i = 0; i < 7; i++) {
            impacted += t >= SevenStarsSpell.getCraterStartTick(i) ? 1 : 0;
        }
        String status;
        // Dividing by the speed turns scaled ticks into real seconds, because the clock gains
        // speed per real tick; for example, t = 250 prints T-02.00 at speed 1 and T-04.00 at speed
        // 0.5.
        if (t < 290) {
            status = String.format(Locale.ROOT, "FIRST IMPACT T-%05.2f",
                    ((290 - t) / 20.0f) / script.getSpeed());
        } else if (impacted < 7) {
            status = String.format(Locale.ROOT, "IMPACTS %d / 7", impacted);
        } else if (t < 440) {
            status = "LINKING";
        } else {
            status = "URSA MAJOR BURNED";
        }
        StarHud.drawTextRight(graphics, font, status, sw - margin - 6, margin + 6, primary, 1.0f);

        // Bottom-right block coordinates of the figure's center.
        class_243 division = script.getCenter();
        StarHud.drawTextRight(graphics, font,
                String.format(Locale.ROOT, "FIGURE %d / %d / %d",
                        class_3532.method_15357(division.field_1352), class_3532.method_15357(division.field_1351),
                        class_3532.method_15357(division.field_1350)),
                sw - margin - 6, sh - margin - 14, accent, 1.0f);

        // Inside [62, 272) the parallax panel fully replaces the star nodes and returns early.
        if (!(t < 62 || t >= 272)) {
            renderRangeOverlay(graphics, font, script, t, sw, sh, a, primary, accent, white);
            return;
        }
        renderStarNodes(graphics, font, script, t, sw, sh, a, primary, accent, white);
    }

    // -------------------------------------------------------------------- early / finale phases

    /** Tracking nodes for the falling stars, impact captions, the impact markers, then the slow burn. */
    private static void renderStarNodes(class_332 graphics, class_327 font, ConstellationCinematic script,
                                        float t, int sw, int sh, int a, int primary, int accent, int white) {
        // The falling-star phase runs from tick 9 to tick 290; it returns at the end, so no impact
        // captions or markers overlap it.
        if (t >= 9 && t < 290) {
            for (int i = 0; i < 7; i++) {
                // starGlow serves as visibility: above 0.01 the star counts as visible, and above
                // 0.99 it is fully lit.
                float vis = ConstellationCinematic.starGlow(t, i);
                // Once the star is visible, project at its offset altitude; before that, just above
                // its position.
                class_243 live = script.getStarPosition(i).method_1031(0.0, StarCurve.heightOffset(script.getScale()), 0.0);
                // When projection returns null the point is off-screen, so this star gets no
                // bracket and no label this frame.
                float[] projected = StarEffects.projectToScreen(
                        vis > 0.01f ? live : script.getStarPosition(i).method_1031(0.0, 1.0, 0.0), graphics);
                if (projected == null) continue;
                int px = (int) projected[0];
                int py = (int) projected[1];
                // The bracket shrinks from 24 to 8 pixels as the star brightens; vis 0.5 gives 16.
                int size = (int) class_3532.method_16439(vis, 24.0f, 8.0f);
                int tint = vis > 0.99f ? primary : accent;
                StarHud.drawCornerBrackets(graphics, px, py, size, tint);

                if (vis > 0.01f) {
                    // Star i's caption appears at tick 24 + 4i; the first six hold for 4 ticks and
                    // the seventh for 14. For example, i = 2 rises over 32–33, holds, and fades
                    // out over 36–38.
                    float appear = 24 + i * 4;
                    float held = i < 6 ? 4.0f : 14.0f;
                    float staleAlpha = pulse(t, appear, appear + 1.0f, appear + held, appear + held + 2.0f);
                    int la = (int) (a * staleAlpha);
                    // Text with alpha of 4 or less is skipped.
                    if (la > 4) {
                        String line1 = StarCurve.names[i] + " " + StarCurve.subtitles[i]
                                + " \u00b7 " + String.format(Locale.ROOT, "%.0f LY", StarCurve.distances[i]);
                        StarHud.drawText(graphics, font, line1, px + size + 4, py - 4, la << 24 | COLOR_PRIMARY, 1.0f);
                    }
                } else {
                    // Before a star is visible, a plain node label numbered from 1 stands in for
                    // its name.
                    StarHud.drawText(graphics, font, "NODE " + (i + 1), px + size + 4, py - 4, tint, 1.0f);
                }
            }

            // Phase headline while the stars close in.
            if (t >= 24) {
                // Only fully lit stars count toward the lock total.
                int online = 0;
                for (int i = 0; i < 7; i++) {
                    online += ConstellationCinematic.starGlow(t, i) > 0.99f ? 1 : 0;
                }
                String head = online < 7
                        ? String.format(Locale.ROOT, "STELLAR LOCK %d / 7", online)
                        : "URSA MAJOR · ARRAY LINKED";
                StarHud.drawBracketedText(graphics, font, head, sw / 2, 30, primary, 1.5f);
            }
            return;
        }

        // Impact captions: each drop names its star and range for a few seconds.
        for (int i = 0; i < 7; i++) {
            // Each impact caption lasts 14 ticks, counted from that star's crater start tick.
            float since = t - SevenStarsSpell.getCraterStartTick(i);
            if (since < 0 || since >= 14) continue;
            // The caption stays at full alpha for 10 ticks and then fades linearly over 4; since =
            // 12 gives 0.5.
            float f = class_3532.method_15363(1.0f - (since - 10.0f) / 4.0f, 0.0f, 1.0f);
            int a2 = (int) (a * f);
            // For the first 5 ticks the caption shakes by up to ±5 pixels along a fast sine.
            int jitter = since < 5 ? (int) (Math.sin(t * 91.0) * 5) : 0;
            StarHud.drawTextCentered(graphics, font,
                    "IMPACT " + (i + 1) + " \u00b7 " + StarCurve.names[i],
                    sw / 2 + jitter, sh / 2 - 80, a2 << 24 | COLOR_PRIMARY, 3.0f);
            StarHud.drawTextCentered(graphics, font,
                    String.format(Locale.ROOT, "%s URSAE MAJORIS \u00b7 %.0f LY \u00b7 CRATER \u00d8%d",
                            StarCurve.subtitles[i], StarCurve.distances[i],
                            (int) (StarCurve.craterDiameter(i, script.getScale()) * 2)),
                    sw / 2, sh / 2 - 46, a2 << 24 | COLOR_ACCENT, 1.25f);
        }

        // Bottom row of seven impact markers.
        if (t >= 290 && t < 398) {
            // The markers are 12×4 pixels on a 20-pixel pitch, spanning sw/2 - 70 to sw/2 + 62.
            for (int i = 0; i < 7; i++) {
                boolean struck = t >= SevenStarsSpell.getCraterStartTick(i);
                graphics.method_25294(sw / 2 - 70 + i * 20, sh - 40, sw / 2 - 58 + i * 20, sh - 36,
                        struck ? primary : accent);
            }
        }

        // Link counter while the seven stars join.
        if (t >= 398 && t < 440) {
            // One more arm is added every 5 ticks, starting at 1; t = 428 gives 7, and later ticks
            // are clamped to 7.
            int arms = class_3532.method_15340((int) ((t - 398) / 5) + 1, 0, 7);
            StarHud.drawBracketedText(graphics, font, String.format(Locale.ROOT, "LINK %d / 7", arms),
                    sw / 2, 30, white, 2.0f);
        }

        // Closing seal.
        if (t >= 470) {
            // The seal ramps in over ticks 470–480; t = 475 gives half alpha.
            int ca = (int) (a * class_3532.method_15363((t - 440 - 30) / 10.0f, 0.0f, 1.0f));
            StarHud.drawBracketedText(graphics, font, "CONSTELLATION BURNED", sw / 2, sh - 64,
                    ca << 24 | COLOR_PRIMARY, 2.0f);
            StarHud.drawTextCentered(graphics, font,
                    String.format(Locale.ROOT, "URSA MAJOR · 7 STARS · 7 LINES · %.0f BLOCKS",
                            StarCurve.totalBlocks(script.getScale())),
                    sw / 2, sh - 40, ca << 24 | COLOR_ACCENT, 1.25f);
        }
    }

    // -------------------------------------------------------------------------- star panel phase

    /**
     * Parallax panel: star labels projected from {@link Parallax#viewpoint}, fading out as the title
     * card comes in, plus the range readout and the array captions.
     */
    private static void renderRangeOverlay(class_332 graphics, class_327 font, ConstellationCinematic script,
                                           float t, int sw, int sh, int a, int primary, int accent, int white) {
        Parallax.Viewpoint view = Parallax.viewpoint(t, script.getSeparation());
        // The title card rises over ticks 132–135 and falls over 148–152; triAlpha is its
        // complement, so the star labels fade out while it shows.
        float swap = pulse(t, 132, 135, 148, 152);
        float triAlpha = 1.0f - swap;

        // Star positions are not computed at all while the labels are nearly invisible.
        List<Parallax.Star> stars = triAlpha > 0.02f
                ? Parallax.stars(t, script.getSeparation()) : List.of();
        for (Parallax.Star star : stars) {
            int[] p = projectToScreen(view, star.getCamera(), sw, sh);
            if (p == null) continue;
            // SOL is drawn in cyan and the other stars in primary; triAlpha then scales the alpha
            // of both.
            int color = withAlpha(star.getLabel().equals("SOL") ? a << 24 | COLOR_CYAN : primary, triAlpha);
            StarHud.drawCornerBrackets(graphics, p[0], p[1], 7, color);
            StarHud.drawText(graphics, font, star.getLabel(), p[0] + 11, p[1] - 9, color, 1.0f);
            StarHud.drawText(graphics, font, star.getSubtitle(), p[0] + 11, p[1] + 1,
                    withAlpha(accent, triAlpha), 1.0f);
        }

        double range = Parallax.rangeAt(t, script.getSeparation());
        // 9.4607e12 is the number of kilometres in one light year, so ranges beyond that print in
        // LY (for example, 1.892e14 becomes 20.0 LY) and shorter ranges print as grouped
        // kilometres.
        String readout = range > 9.4607e12
                ? String.format(Locale.ROOT, "RANGE %,.1f LY", range / 9.4607e12)
                : String.format(Locale.ROOT, "RANGE %,.0f KM", range);
        StarHud.drawText(graphics, font, readout, 18, sh - 24, accent, 1.0f);

        // Captions: the parallax note and the title card.
        if (t >= 96 && t < 130) {
            // The note switches color every 2 ticks.
            int blink = (int) (t / 2.0f) % 2 == 0 ? 1 : 0;
            StarHud.drawBracketedText(graphics, font, "PARALLAX · THE FIGURE ONLY HOLDS FROM SOL",
                    sw / 2, 30, blink != 0 ? primary : accent, 1.5f);
        }
        if (swap > 0.01f) {
            int ca = (int) (a * swap);
            // The title shakes by up to ±6 pixels until tick 138.
            int jitter = t < 138 ? (int) (Math.sin(t * 91.0) * 6) : 0;
            StarHud.drawTextCentered(graphics, font, "THE SHOOTING STAR", sw / 2 + jitter, sh / 2 - 96,
                    ca << 24 | COLOR_PRIMARY, 4.0f);
            StarHud.drawTextCentered(graphics, font,
                    "SS-04 SEVEN STARS · STELLAR ARRAY · URSA MAJOR · 79-123 LY",
                    sw / 2, sh / 2 - 54, ca << 24 | COLOR_ACCENT, 1.25f);
        }

        // The array list shows in two windows and is hidden between ticks 192 and 208.
        if ((t >= 150 && t < 192) || (t >= 208 && t < 236)) {
            int col = sw - 170;
            int row = sh / 2 - 50;
            StarHud.drawText(graphics, font, "ARRAYS", col, row - 14, accent, 1.0f);
            for (int i = 0; i < 7; i++) {
                boolean charged = Parallax.armCharge(t, i) > 0.5f;
                boolean fired = Parallax.armTimer(t, i) >= 0.0f;
                // Fired takes precedence over charged, and charged over idle.
                int tint = fired ? white : charged ? (a << 24 | COLOR_CYAN) : accent;
                StarHud.drawText(graphics, font, StarCurve.names[i], col, row + i * 11, tint, 1.0f);
                StarHud.drawTextRight(graphics, font,
                        fired ? "FIRED" : charged ? "ONLINE" : "· · ·", col + 150, row + i * 11, tint, 1.0f);
            }
        }
        if (t >= 208 && t < 236) {
            // One shot is added every 4 ticks, in the range 1–7; t = 220 gives 4.
            int shot = class_3532.method_15340((int) ((t - 208) / 4) + 1, 1, 7);
            StarHud.drawBracketedText(graphics, font, String.format(Locale.ROOT, "FIRE %d / 7", shot),
                    sw / 2, 30, white, 2.0f);
        }
        // The top-center headlines (the parallax note at 96–130, the armed line at 192–208 and the
        // fire count at 208–236) never overlap in time.
        if (t >= 192 && t < 208) {
            StarHud.drawBracketedText(graphics, font, "URSA MAJOR · 7 ARMED · SOL-3",
                    sw / 2, 30, primary, 1.5f);
        }
    }

    /**
     * Project a position in the camera frame to screen pixels, or null when it is behind the
     * viewer or far off-axis.
     */
    private static int[] projectToScreen(Parallax.Viewpoint view, Projection.Camera camera, int sw, int sh) {
        // A depth of 1e-18 or less means the point is at or behind the viewer.
        double depth = camera.axisComponent(view.getDepth());
        if (depth <= 1e-18) return null;
        // Both NDC axes are divided by depth times tan(fov / 2), so a point on the edge of the
        // field of view maps to ±1.
        double tan = Math.tan(Math.toRadians(view.getFov()) * 0.5);
        double ndcX = camera.axisComponent(view.getLateral()) / (depth * tan);
        double ndcY = camera.axisComponent(view.getVertical()) / (depth * tan);
        // The horizontal limit is wider than the vertical one because ndcX is also scaled by sh /
        // 2 below, so on a wide screen x reaches past ±1 before it leaves the view.
        if (Math.abs(ndcX) > 1.9 || Math.abs(ndcY) > 1.05) return null;
        // Both axes use sh / 2 as the scale so pixels stay square; y is flipped because screen
        // rows grow downward.
        return new int[]{(int) (sw / 2.0 + ndcX * sh / 2.0), (int) (sh / 2.0 - ndcY * sh / 2.0)};
    }

    // ------------------------------------------------------------------------------- helpers

    private static int withAlpha(int color, float factor) {
        // The unsigned shift reads the alpha byte without sign extension; alpha 0xFF with factor
        // 0.5 gives 127.
        int a = (int) ((color >>> 24) * factor);
        return a << 24 | (color & 0x00FFFFFF);
    }

    /**
     * This is a trapezoid: 0 before a1, rising to 1 at a2, holding, then falling to 0 from b1 to
     * b2; for example, pulse(140, 132, 135, 148, 152) = 1.
     */
    private static float pulse(float t, float a1, float a2, float b1, float b2) {
        return class_3532.method_15363((t - a1) / (a2 - a1), 0.0f, 1.0f)
                * (1.0f - class_3532.method_15363((t - b1) / (b2 - b1), 0.0f, 1.0f));
    }
}
