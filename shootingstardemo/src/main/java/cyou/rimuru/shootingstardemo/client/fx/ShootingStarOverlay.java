/*
 * Draws the shooting-star show's HUD each frame from the show tick t and an overall alpha. render
 * turns alpha into one fade byte, packs it into the shared violet, faint-lilac and white colour
 * words, and draws the corner frame, clock, phase readout and figure position. It then picks one
 * of two layouts by t: renderStage (t < 62 or t ≥ 272) projects star nodes through EffectManager
 * or shows impact and link titles; renderDetails (62 ≤ t < 272) projects sky labels with
 * SkyEphemeris's camera pose through projectPoint and shows the cards and roll call. The
 * pulseWindow and withAlpha helpers shape timed fades.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.List;
import java.util.Locale;

import cyou.rimuru.shootingstardemo.star.Ratios;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import net.minecraft.class_243;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Full-screen HUD overlay for the shooting star show: corner brackets and clock, star node
 * labels, impact and link titles, sky object labels over the deep view and the array roll call.
 * All interface text is drawn from live effect state (scale, position, time scale).
 */
final class ShootingStarOverlay {
    /**
     * Private so the class stays a holder of static drawing methods with no instances.
     */
    private ShootingStarOverlay() {
    }

    /**
     * Plain RGB with no alpha byte; each use ORs in an alpha shifted to bits 24-31.
     */
    private static final int VIOLET = 0xB8A8FF;
    private static final int PALE_LILAC = 0xE8E2FF;
    private static final int CYAN = 0x7FE2FF;
    private static final int WHITE = 0xFFFFFF;

    static void render(
            class_332 ctx,
            RenderContext rctx,
            StellarStrikeFx show,
            float t,
            float alpha
    ) {
        var font = rctx.client().field_1772;
        var screenW = GuiScale.scaledWidth(ctx);
        var screenH = GuiScale.scaledHeight(ctx);
        // Maps alpha into an earlier, steeper ramp: alpha 0.5 gives 0.5, alpha 0.8125 or more
        // gives full opacity, and anything under about 0.194 ends the frame with nothing drawn.
        float blackout = class_3532.method_15363((alpha * 1.6f - 0.3f), 0f, 1f);
        if (blackout <= 0.01f) {
            return;
        }
        int fade = (int) (blackout * 255);
        // True while floor(t * 3) is a multiple of 13, so for one third-tick slice in every 13/3
        // ticks the header dims to the faint colour.
        boolean flicker = ((int) (t * 3) % 13) == 0;
        // Packs the 0..255 fade into the alpha byte; the faint colour uses 55% of it, so fade 200
        // gives alpha 110.
        int frame = fade << 24 | VIOLET;
        int frameFaint = (int) (fade * 0.55f) << 24 | PALE_LILAC;
        int frameWhite = fade << 24 | WHITE;

        // corner brackets and header text
        int inset = 12;
        StarHud.drawCross(ctx, inset, inset, 22, 1, 1, frame);
        StarHud.drawCross(ctx, screenW - inset, inset, 22, -1, 1, frame);
        StarHud.drawCross(ctx, inset, screenH - inset, 22, 1, -1, frame);
        StarHud.drawCross(ctx, screenW - inset, screenH - inset, 22, -1, -1, frame);
        StarHud.drawScaledText(
                ctx, font, "UPLINK // SS-04 > SEVEN STARS",
                inset + 6, inset + 6, flicker ? frameFaint : frame, 1f
        );
        // elapsed show time in seconds
        StarHud.drawScaledText(
                ctx, font, String.format(Locale.ROOT, "T+%05.2f", t / 20f),
                inset + 6, inset + 17, frameFaint, 1f
        );
        // Counts the stars whose crater start tick has been reached; this drives the phase text.
        int impacts = 0;
        for (int c = 0; c < 7; c++) {
            impacts += t >= SevenStarsSpell.craterStartTick(c) ? 1 : 0;
        }
        // Phases in order: a countdown to tick 290 divided by show speed (t 250 at speed 2 gives
        // 40/20/2 = 1.00 s), then the impact count until all seven have landed, then LINKING
        // before tick 440, then the burned title.
        String phase = t < 290f ? String.format(
                Locale.ROOT,
                "FIRST IMPACT T-%05.2f",
                (290f - t) / 20f / show.getSpeed()
        ) : impacts < 7 ? String.format(Locale.ROOT, "IMPACTS %d / 7", impacts)
                : t < 440f ? "LINKING" : "URSA MAJOR BURNED";
        StarHud.drawTextRight(
                ctx, font, phase,
                screenW - inset - 6, inset + 6, frame, 1f
        );
        // the figure's block position
        var fig = show.getPlayerPos();
        // Floors each coordinate to the block it lies in, so -0.5 reads as -1 rather than 0.
        StarHud.drawTextRight(
                ctx, font,
                String.format(
                        Locale.ROOT, "FIGURE %d / %d / %d",
                        class_3532.method_15357(fig.field_1352), class_3532.method_15357(fig.field_1351),
                        class_3532.method_15357(fig.field_1350)
                ),
                screenW - inset - 6, screenH - inset - 14, frameFaint, 1f
        );

        // outside the deep view: star labels and impact titles
        boolean chartWindow = t < 62f || t >= 272f;
        // Exactly one layout runs per frame; the return keeps renderDetails from drawing over the
        // star chart.
        if (chartWindow) {
            renderStage(ctx, font, show, t, screenW, screenH, fade, frame, frameFaint, frameWhite);
            return;
        }
        renderDetails(ctx, font, show, t, screenW, screenH, fade, frame, frameFaint, frameWhite);
    }

    /**
     * Between ticks 9 and 290 this draws the star-node chart; otherwise it falls through to the
     * impact, link and burned titles, each gated by its own tick window.
     */
    private static void renderStage(class_332 ctx, class_327 font, StellarStrikeFx show, float t, int screenW, int screenH, int fade, int frame, int frameFaint, int frameWhite) {
        if (t >= 9f && t < 290f) {
            for (int c = 0; c < 7; c++) {
                // Glow level per star; 0.01 and 0.99 are the thresholds for "started glowing" and
                // "locked".
                float zoom = StellarStrikeFx.starGlow(t, c);
                // labels project the star at line altitude once it glows
                class_243 labelPos = zoom > 0.01f
                        ? show.getStarPos(c).method_1031(0.0, Ratios.heightAt(show.getScale()), 0.0)
                        : show.getStarPos(c).method_1031(0.0, 1.0, 0.0);
                // A null projection skips this star for the frame.
                float[] pos = EffectManager.projectToScreen(labelPos, ctx);
                if (pos == null) continue;
                // reticle brackets shrink as the star glows, then the name tag
                int bracket = (int) class_3532.method_16439(zoom, 24f, 8f);
                int bcol = zoom > 0.99f ? frame : frameFaint;
                StarHud.drawCornerBrackets(ctx, (int) pos[0], (int) pos[1], bracket, bcol);
                if (zoom > 0.01f) {
                    // each star's tag shows in its own window; the last one holds longer
                    float delay = 24 + c * 4;
                    float hold = c < 6 ? 4f : 14f;
                    int la = (int) (fade * pulseWindow(t, delay, delay + 1f, delay + hold, delay + hold + 2f));
                    // Skips text whose alpha is too faint to matter.
                    if (la > 4) {
                        StarHud.drawScaledText(
                                ctx, font,
                                String.format(
                                        Locale.ROOT, "%s %s · %.0f LY",
                                        Ratios.NAMES[c], Ratios.DESIGNATIONS[c], Ratios.DISTANCE_LY[c]
                                ),
                                (int) pos[0] + bracket + 4, (int) pos[1] - 4,
                                la << 24 | VIOLET, 1f
                        );
                    }
                } else {
                    // Before a star glows it gets only a numbered placeholder in the bracket
                    // colour.
                    StarHud.drawScaledText(
                            ctx, font, "NODE " + (c + 1),
                            (int) pos[0] + bracket + 4, (int) pos[1] - 4, bcol, 1f
                    );
                }
            }
            if (t >= 24) {
                // Counts fully glowing stars; at seven the title switches to the linked message.
                int locked = 0;
                for (int c = 0; c < 7; c++) {
                    locked += StellarStrikeFx.starGlow(t, c) > 0.99f ? 1 : 0;
                }
                StarHud.drawBracketedText(
                        ctx, font,
                        locked < 7 ? String.format(Locale.ROOT, "STELLAR LOCK %d / 7", locked)
                                : "URSA MAJOR · ARRAY LINKED",
                        screenW / 2, 30, frame, 1.5f
                );
            }
        } else {
            // impacts, then linking, then the burned title
            for (int c = 0; c < 7; c++) {
                // Each impact title lives for 14 ticks from its crater's start tick and is skipped
                // before and after.
                float since = t - SevenStarsSpell.craterStartTick(c);
                if (since < 0 || since >= 14) continue;
                // Full strength for 10 ticks, then a linear fade to zero at 14; since 12 gives
                // 0.5.
                float fade1 = class_3532.method_15363(1f - ((since - 10f) / 4f), 0f, 1f);
                int la = (int) (fade * fade1);
                // For the first 5 ticks the headline jitters horizontally by up to 5 px from a
                // fast sine of t.
                int shake = since < 5 ? (int) (Math.sin(t * 91.0) * 5) : 0;
                StarHud.drawTextCentered(
                        ctx, font,
                        "IMPACT " + (c + 1) + " · " + Ratios.NAMES[c],
                        screenW / 2 + shake, screenH / 2 - 80, la << 24 | VIOLET, 3f
                );
                // The printed crater size is twice the radius, truncated to an int.
                StarHud.drawTextCentered(
                        ctx, font,
                        String.format(
                                Locale.ROOT, "%s URSAE MAJORIS · %.0f LY · CRATER Ø%d",
                                Ratios.DESIGNATIONS[c], Ratios.DISTANCE_LY[c],
                                (int) (Ratios.radiusFor(c, show.getScale()) * 2)
                        ),
                        screenW / 2, screenH / 2 - 46, la << 24 | PALE_LILAC, 1.25f
                );
            }
            // A row of seven 12×4 px cells, 20 px apart, starting 70 px left of centre; a cell
            // turns to the full frame colour once its crater has started.
            if (t >= 290f && t < 398f) {
                for (int c = 0; c < 7; c++) {
                    boolean done = t >= SevenStarsSpell.craterStartTick(c);
                    ctx.method_25294(
                            screenW / 2 - 70 + c * 20, screenH - 40,
                            screenW / 2 - 58 + c * 20, screenH - 36,
                            done ? frame : frameFaint
                    );
                }
            }
            if (t >= 398f && t < 440f) {
                // One link per 5 ticks from tick 398: t 410 gives 1 + 2 = 3, and late ticks such
                // as 438 (1 + 8 = 9) clamp to 7.
                int link = class_3532.method_15340(1 + (int) ((t - 398f) / 5), 0, 7);
                StarHud.drawBracketedText(
                        ctx, font,
                        String.format(Locale.ROOT, "LINK %d / 7", link),
                        screenW / 2, 30, frameWhite, 2f
                );
            }
            if (t >= 470f) {
                // Alpha ramps from 0 at tick 470 to full at 480, so the block is drawn at zero
                // alpha on its first tick.
                int a = (int) (fade * class_3532.method_15363((t - 440f - 30f) / 10f, 0f, 1f));
                StarHud.drawBracketedText(
                        ctx, font, "CONSTELLATION BURNED",
                        screenW / 2, screenH - 64, a << 24 | VIOLET, 2f
                );
                StarHud.drawTextCentered(
                        ctx, font,
                        String.format(
                                Locale.ROOT, "URSA MAJOR · 7 STARS · 7 LINES · %.0f BLOCKS",
                                Ratios.totalBlocks(show.getScale())
                        ),
                        screenW / 2, screenH - 40, a << 24 | PALE_LILAC, 1.25f
                );
            }
        }
    }

    // project a sky direction onto the screen; null behind the camera or outside a margin
    // around the view. both axes are scaled by the screen height, so x keeps the aspect
    private static int[] projectPoint(
            SkyEphemeris.CameraPose frame,
            SkyMath.Vec3 dir,
            int sw,
            int sh
    ) {
        // Component along the camera forward axis; zero or negative means the direction lies
        // behind the view plane.
        double div = dir.dot(frame.forward());
        if (div <= 1e-18) return null;
        // Dividing by distance and the half-FOV tangent puts the top and bottom screen edges at ±1
        // on both axes.
        double tan = Math.tan(Math.toRadians(frame.fov()) * 0.5);
        double hx = dir.dot(frame.right()) / (div * tan);
        double hy = dir.dot(frame.up()) / (div * tan);
        // Allows a little past the top and bottom and up to 1.9 sideways, which covers wide
        // screens; hx 1 lands sh/2 pixels right of centre.
        if (Math.abs(hx) > 1.9 || Math.abs(hy) > 1.05) return null;
        return new int[] {
                (int) (sw / 2.0 + hx * sh / 2.0),
                (int) (sh / 2.0 - hy * sh / 2.0)
        };
    }

    // sky labels, range readout, title cards and the array roll call over the deep view
    private static void renderDetails(class_332 ctx, class_327 font, StellarStrikeFx show, float t, int screenW, int screenH, int fade, int frame, int frameFaint, int frameWhite) {
        // object labels fade out while the title card shows
        var frm = SkyEphemeris.cameraPose(t, show.getBaseAngle());
        // Title card weight: up over 132→135, held until 148, gone by 152; the object labels take
        // the complement.
        float sunCard = pulseWindow(t, 132f, 135f, 148f, 152f);
        float objects = 1f - sunCard;
        // When the card is nearly opaque the label list is not fetched at all.
        var labels = objects > 0.02f
                ? SkyEphemeris.labels(t, show.getBaseAngle()) : List.<SkyEphemeris.Label>of();
        for (var lab : labels) {
            int[] p = projectPoint(frm, lab.offset(), screenW, screenH);
            if (p == null) continue;
            // small bracket at the object, name and text beside it
            int col = withAlpha(lab.name().equals("SOL")
                    ? (fade << 24 | CYAN) : frame, objects);
            StarHud.drawCornerBrackets(ctx, p[0], p[1], 7, col);
            StarHud.drawScaledText(
                    ctx, font, lab.name(), p[0] + 11, p[1] - 9, col, 1f
            );
            StarHud.drawScaledText(
                    ctx, font, lab.caption(), p[0] + 11, p[1] + 1,
                    withAlpha(frameFaint, objects), 1f
            );
        }
        // range readout: kilometres under one light year, light years beyond
        double dist = SkyEphemeris.distanceKm(t, show.getBaseAngle());
        // Switches units at exactly one light year; the %, flag adds digit grouping.
        StarHud.drawScaledText(
                ctx, font,
                dist > SkyEphemeris.LIGHT_YEAR_KM
                        ? String.format(Locale.ROOT, "RANGE %,.1f LY", dist / SkyEphemeris.LIGHT_YEAR_KM)
                        : String.format(Locale.ROOT, "RANGE %,.0f KM", dist),
                18, screenH - 24, frameFaint, 1f
        );
        // blinking parallax card
        boolean parallax = t >= 96f && t < 130f;
        if (parallax) {
            // Toggles every 2 ticks: floor(t / 2) even shows the full colour, odd the faint one.
            int flick = ((int) (t / 2) % 2 == 0) ? 1 : 0;
            StarHud.drawBracketedText(
                    ctx, font, "PARALLAX · THE FIGURE ONLY HOLDS FROM SOL",
                    screenW / 2, 30, flick != 0 ? frame : frameFaint, 1.5f
            );
        }
        if (sunCard > 0.01f) {
            int a = (int) (fade * sunCard);
            // The title shakes only until tick 138, part-way through its hold.
            int shake = t < 138f ? (int) (Math.sin(t * 91.0) * 6) : 0;
            StarHud.drawTextCentered(
                    ctx, font, "THE SHOOTING STAR",
                    screenW / 2 + shake, screenH / 2 - 96, a << 24 | VIOLET, 4f
            );
            StarHud.drawTextCentered(
                    ctx, font, "SS-04 SEVEN STARS · STELLAR ARRAY · URSA MAJOR · 79-123 LY",
                    screenW / 2, screenH / 2 - 54, a << 24 | PALE_LILAC, 1.25f
            );
        }
        // array roll call
        boolean roll = t >= 150f && t < 192f || t >= 208f && t < 236f;
        // The roll call shows in two windows, 150-192 and 208-236; the gap between them carries
        // the armed card instead.
        if (roll) {
            int rx = screenW - 170;
            int ry = screenH / 2 - 50;
            StarHud.drawScaledText(ctx, font, "ARRAYS", rx, ry - 14, frameFaint, 1f);
            for (int c = 0; c < 7; c++) {
                // Fired takes precedence over online, which takes precedence over the dotted idle
                // state; the colour follows the same order.
                int glow = SkyEphemeris.starEmergence(t, c) > 0.5f ? 1 : 0;
                int fire = SkyEphemeris.trailLength(t, c) >= 0f ? 1 : 0;
                int col = fire != 0 ? frameWhite : (glow != 0 ? fade << 24 | CYAN : frameFaint);
                StarHud.drawScaledText(
                        ctx, font, Ratios.NAMES[c], rx, ry + c * 11, col, 1f
                );
                StarHud.drawTextRight(
                        ctx, font, fire != 0 ? "FIRED" : (glow != 0 ? "ONLINE" : "· · ·"),
                        rx + 150, ry + c * 11, col, 1f
                );
            }
        }
        // firing count
        if (t >= 208f && t < 236f) {
            // One more firing each 4 ticks from tick 208: t 220 gives 1 + 3 = 4, and from tick 232
            // on it stays at 7.
            int fn = class_3532.method_15340(1 + (int) ((t - 208f) / 4), 1, 7);
            StarHud.drawBracketedText(
                    ctx, font, String.format(Locale.ROOT, "FIRE %d / 7", fn),
                    screenW / 2, 30, frameWhite, 2f
            );
        }
        // Fills the gap between the two roll-call windows at the same top-centre spot the other
        // cards use.
        if (t >= 192f && t < 208f) {
            StarHud.drawBracketedText(
                    ctx, font, "URSA MAJOR · 7 ARMED · SOL-3",
                    screenW / 2, 30, frame, 1.5f
            );
        }
    }

    // scale a color's alpha byte
    private static int withAlpha(int rgb, float a) {
        // The unsigned shift keeps alpha bytes of 128 and above positive; alpha 0xC8 (200) scaled
        // by 0.5 becomes 100.
        int base = rgb >>> 24;
        return ((int) (base * a)) << 24 | (rgb & 0xFFFFFF);
    }

    // ramp up over a0→a1, hold, ramp down over b0→b1; zero outside
    private static float pulseWindow(float t, float a0, float a1, float b0, float b1) {
        // Callers pass a0 < a1 and b0 < b1; with the window 132, 135, 148, 152, tick 150 gives up
        // 1 and down 0.5, so 0.5.
        float up = class_3532.method_15363((t - a0) / (a1 - a0), 0f, 1f);
        float down = class_3532.method_15363((t - b0) / (b1 - b0), 0f, 1f);
        return up * (1f - down);
    }
}
