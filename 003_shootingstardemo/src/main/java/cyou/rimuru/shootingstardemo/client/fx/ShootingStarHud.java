/*
 * Draws the screen overlay for a constellation strike, driven by the effect's tick and a decay
 * value that fades the whole overlay. renderOverlay draws the frame first: corner crosses, title,
 * timer, status line and the strike centre's block coordinates. It then hands off by tick. Before
 * 62 and from 272 on, renderStarField draws node targeting and later the impact, link and burn
 * readouts. In between, renderRangeView projects sky stars through an observer with
 * projectToScreen and runs the range, title card and array checklist. Every colour is an ARGB int
 * whose top byte comes from the shared alpha, and window supplies fade-in/fade-out envelopes.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.List;
import java.util.Locale;

import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.StarCatalog;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The uplink HUD. During the star field it tracks the seven stars as they're found; during
 * the fall it becomes an impact counter, and during the constellation it runs the link
 * checklist.
 */
final class ShootingStarHud {
    /**
     * RGB tints only; each draw ORs the frame's alpha into the top byte.
     */
    private static final int PRIMARY_TINT = 0xB8A8FF;
    private static final int SECONDARY_TINT = 0xE8E2FF;
    private static final int ACCENT_TINT = 0x7FE2FF;
    private static final int WHITE_TINT = 0xFFFFFF;

    /**
     * Static-only holder, never instantiated.
     */
    private ShootingStarHud() {}

    static void renderOverlay(GuiGraphicsExtractor graphics, RenderContext context,
                              ConstellationStrike strike, float tick, float decay) {
        Font font = context.minecraft().font;
        int scaledWidth = GuiScale.scaledWidth(graphics);
        int scaledHeight = GuiScale.scaledHeight(graphics);
        // Maps decay to overlay opacity. Decay below 0.1875 gives 0, so nothing draws. Opacity
        // reaches 1 at decay 0.8125; decay 0.5 gives 0.5.
        float alpha = Mth.clamp(decay * 1.6F - 0.3F, 0.0F, 1.0F);
        if (alpha <= 0.01F) {
            return;
        }
        int a = (int) (alpha * 255.0F);
        // True while floor(tick*3) is a multiple of 13, so the title dims for a third of a tick
        // about every 4.3 ticks.
        boolean flicker = ((int) (tick * 3.0F) % 13) == 0;
        int primary = (a << 24) | PRIMARY_TINT;
        // Dim colour at 55% of the alpha byte, e.g. 255 becomes 140.
        int dim = ((int) (a * 0.55F) << 24) | SECONDARY_TINT;
        int white = (a << 24) | WHITE_TINT;
        int inset = 12;
        // The two sign arguments point each corner cross inward from its corner.
        StarHudRenderer.drawCross(graphics, inset, inset, 22, 1, 1, primary);
        StarHudRenderer.drawCross(graphics, scaledWidth - inset, inset, 22, -1, 1, primary);
        StarHudRenderer.drawCross(graphics, inset, scaledHeight - inset, 22, 1, -1, primary);
        StarHudRenderer.drawCross(graphics, scaledWidth - inset, scaledHeight - inset, 22, -1, -1, primary);
        StarHudRenderer.drawScaledText(graphics, font, "UPLINK // SS-04 > SEVEN STARS",
            inset + 6, inset + 6, flicker ? dim : primary, 1.0F);
        // Elapsed seconds at 20 ticks per second, e.g. tick 130 prints T+06.50. Unlike the
        // countdown below, this is not divided by the playback rate.
        StarHudRenderer.drawScaledText(graphics, font,
            String.format(Locale.ROOT, "T+%05.2f", tick / 20.0F), inset + 6, inset + 17, dim, 1.0F);
        // Counts stars whose crater start tick has been reached.
        int impacts = 0;
        for (int index = 0; index < 7; index++) {
            impacts += tick >= SevenStarsSpell.craterStartTick(index) ? 1 : 0;
        }
        // Status cascade. Before tick 290 it counts down in seconds scaled by playback rate: tick
        // 250 at rate 1 prints FIRST IMPACT T-02.00. Then it shows the impact count until all
        // seven land, then LINKING until tick 440, then the burned message.
        StarHudRenderer.drawRightAlignedText(graphics, font, tick < 290.0F
                ? String.format(Locale.ROOT, "FIRST IMPACT T-%05.2f",
                (290.0F - tick) / 20.0F / strike.getPlaybackRate())
                : impacts < 7 ? String.format(Locale.ROOT, "IMPACTS %d / 7", impacts)
                : tick < 440.0F ? "LINKING" : "URSA MAJOR BURNED",
            scaledWidth - inset - 6, inset + 6, primary, 1.0F);
        Vec3 center = strike.getCenter();
        StarHudRenderer.drawRightAlignedText(graphics, font,
            String.format(Locale.ROOT, "FIGURE %d / %d / %d", Mth.floor(center.x),
                Mth.floor(center.y), Mth.floor(center.z)),
            scaledWidth - inset - 6, scaledHeight - inset - 14, dim, 1.0F);
        // Star-field phase on both sides of the range-view window 62..272.
        if (tick < 62.0F || tick >= 272.0F) {
            renderStarField(graphics, font, strike, tick, scaledWidth, scaledHeight, a,
                primary, dim, white);
            return;
        }
        renderRangeView(graphics, font, strike, tick, scaledWidth, scaledHeight, a,
            primary, dim, white);
    }

    private static void renderStarField(GuiGraphicsExtractor graphics, Font font, ConstellationStrike strike,
                                        float tick, int width, int height,
                                        int alpha, int primary, int dim, int white) {
        // Targeting mode runs from tick 9 to 290. Outside it, control falls through to the impact
        // readouts and the strike, link and burn panels, each gated by its own tick range.
        if (tick >= 9.0F && tick < 290.0F) {
            for (int index = 0; index < 7; index++) {
                // When lock is above 0.01 the bracket tracks the node raised by the catalog height
                // offset; otherwise it tracks one block above the node. Bracket size shrinks from
                // 24 to 8 px as lock rises, e.g. lock 0.5 gives 16.
                float lock = ConstellationStrike.nodeFlash(tick, index);
                Vec3 anchor = strike.getNodePosition(index)
                    .add(0.0, StarCatalog.heightOffset(strike.getScale()), 0.0);
                float[] screen = EffectManager.toScreen(
                    lock > 0.01F ? anchor : strike.getNodePosition(index).add(0.0, 1.0, 0.0),
                    graphics);
                if (screen == null) {
                    continue;
                }
                int size = (int) Mth.lerp(lock, 24.0F, 8.0F);
                int tint = lock > 0.99F ? primary : dim;
                StarHudRenderer.drawCornerBrackets(graphics, (int) screen[0], (int) screen[1], size, tint);
                if (lock > 0.01F) {
                    // Each star's label fades in over 1 tick from 24+4*index, holds, then fades
                    // out over 2 ticks. Star 0 shows from 24 to 30. Star 6 uses the longer hold of
                    // 14 and fades out between 62 and 64.
                    float charStart = 24 + index * 4;
                    float factor = index < 6 ? 4.0F : 14.0F;
                    int revealAlpha = (int) (alpha * window(tick, charStart, charStart + 1.0F,
                        charStart + factor, charStart + factor + 2.0F));
                    // Labels at alpha 4 or below are skipped.
                    if (revealAlpha > 4) {
                        StarHudRenderer.drawScaledText(graphics, font,
                            String.format(Locale.ROOT, "%s %s \u00b7 %.0f LY", StarCatalog.NAMES[index],
                                StarCatalog.DESIGNATIONS[index], StarCatalog.DISTANCES_LY[index]),
                            (int) screen[0] + size + 4, (int) screen[1] - 4,
                            (revealAlpha << 24) | PRIMARY_TINT, 1.0F);
                    }
                } else {
                    StarHudRenderer.drawScaledText(graphics, font, "NODE " + (index + 1),
                        (int) screen[0] + size + 4, (int) screen[1] - 4, tint, 1.0F);
                }
            }
            // Only nodes whose flash exceeds 0.99 count as locked; the banner switches to the
            // linked text at seven.
            if (tick >= 24.0F) {
                int locked = 0;
                for (int index = 0; index < 7; index++) {
                    locked += ConstellationStrike.nodeFlash(tick, index) > 0.99F ? 1 : 0;
                }
                StarHudRenderer.drawBracketedText(graphics, font, locked < 7
                        ? String.format(Locale.ROOT, "STELLAR LOCK %d / 7", locked)
                        : "URSA MAJOR \u00b7 ARRAY LINKED",
                    width / 2, 30, primary, 1.5F);
            }
            return;
        }
        for (int index = 0; index < 7; index++) {
            // Each impact readout lasts 14 ticks after its crater start. It is fully opaque for 10
            // ticks, then fades over 4, so at 12 ticks the factor is 0.5. For the first 5 ticks
            // the title jitters up to 5 px sideways.
            float sinceImpact = tick - SevenStarsSpell.craterStartTick(index);
            if (sinceImpact < 0.0F || sinceImpact >= 14.0F) {
                continue;
            }
            int readoutAlpha = (int) (alpha
                * Mth.clamp(1.0F - (sinceImpact - 10.0F) / 4.0F, 0.0F, 1.0F));
            int shake = sinceImpact < 5.0F ? (int) (Math.sin(tick * 91.0) * 5.0) : 0;
            StarHudRenderer.drawCenteredText(graphics, font,
                "IMPACT " + (index + 1) + " \u00b7 " + StarCatalog.NAMES[index],
                width / 2 + shake, height / 2 - 80, (readoutAlpha << 24) | PRIMARY_TINT, 3.0F);
            StarHudRenderer.drawCenteredText(graphics, font,
                String.format(Locale.ROOT, "%s URSAE MAJORIS \u00b7 %.0f LY \u00b7 CRATER \u00d8%d",
                    StarCatalog.DESIGNATIONS[index], StarCatalog.DISTANCES_LY[index],
                    (int) (StarCatalog.craterDiameter(index, strike.getScale()) * 2.0)),
                width / 2, height / 2 - 46, (readoutAlpha << 24) | SECONDARY_TINT, 1.25F);
        }
        // Seven 12x4 px cells spaced 20 px apart, from width/2-70 to width/2+62. A cell lights
        // once its crater start tick has passed.
        if (tick >= 290.0F && tick < 398.0F) {
            for (int index = 0; index < 7; index++) {
                int struck = tick >= SevenStarsSpell.craterStartTick(index) ? 1 : 0;
                graphics.fill(width / 2 - 70 + index * 20, height - 40,
                    width / 2 - 58 + index * 20, height - 36,
                    struck != 0 ? primary : dim);
            }
        }
        if (tick >= 398.0F && tick < 440.0F) {
            // Link count starts at 1 and steps every 5 ticks: tick 398 shows 1, 403 shows 2, 428
            // and later show 7.
            int link = Mth.clamp((int) ((tick - 398.0F) / 5.0F) + 1, 0, 7);
            StarHudRenderer.drawBracketedText(graphics, font,
                String.format(Locale.ROOT, "LINK %d / 7", link), width / 2, 30, white, 2.0F);
        }
        if (tick >= 470.0F) {
            // Fades in over 10 ticks starting at tick 470, e.g. tick 475 gives half alpha.
            int burnAlpha = (int) (alpha * Mth.clamp((tick - 440.0F - 30.0F) / 10.0F, 0.0F, 1.0F));
            StarHudRenderer.drawBracketedText(graphics, font, "CONSTELLATION BURNED",
                width / 2, height - 64, (burnAlpha << 24) | PRIMARY_TINT, 2.0F);
            StarHudRenderer.drawCenteredText(graphics, font,
                String.format(Locale.ROOT, "URSA MAJOR \u00b7 7 STARS \u00b7 7 LINES \u00b7 %.0f BLOCKS",
                    StarCatalog.totalLength(strike.getScale())),
                width / 2, height - 40, (burnAlpha << 24) | SECONDARY_TINT, 1.25F);
        }
    }

    /** Projects a sky sample through the observer's view; {@code null} when behind or outside the frame. */
    private static int[] projectToScreen(Sky.Observer observer, FlightPlan.Lens lens,
                                         int width, int height) {
        // Depth of the sample along the observer's position axis; zero, negative or near-zero
        // depth means the sample is behind the view.
        double depth = lens.project(observer.position());
        if (depth <= 1.0e-18) {
            return null;
        }
        // Perspective divide gives coordinates in units of the half-height view. The wider x bound
        // of 1.9 admits samples beside the centre on wide screens, and y is allowed a small margin
        // past the edge.
        double tanHalf = Math.tan(Math.toRadians(observer.fovDegrees()) * 0.5);
        double x = lens.project(observer.right()) / (depth * tanHalf);
        double y = lens.project(observer.up()) / (depth * tanHalf);
        if (Math.abs(x) > 1.9 || Math.abs(y) > 1.05) {
            return null;
        }
        // Both axes are scaled by height/2 so the projection keeps square pixels; y is flipped
        // because screen y grows downward.
        return new int[]{(int) (width / 2.0 + x * height / 2.0),
            (int) (height / 2.0 - y * height / 2.0)};
    }

    private static void renderRangeView(GuiGraphicsExtractor graphics, Font font,
                                        ConstellationStrike strike, float tick,
                                        int width, int height,
                                        int alpha, int primary, int dim, int white) {
        Sky.Observer observer = Sky.observerAt(tick, strike.getCenterDistance());
        // The title card fades in over 132–135, holds until 148 and is gone by 152. The star
        // labels use the inverse opacity, and their list isn't fetched at all while it is 0.02 or
        // below.
        float hudHide = window(tick, 132.0F, 135.0F, 148.0F, 152.0F);
        float starAlpha = 1.0F - hudHide;
        for (Sky.StarSample star : starAlpha > 0.02F
                ? Sky.visibleStars(tick, strike.getCenterDistance()) : List.<Sky.StarSample>of()) {
            int[] screen = projectToScreen(observer, star.lens(), width, height);
            if (screen == null) {
                continue;
            }
            // SOL is drawn in the accent tint. Every label's alpha byte is then scaled by the star
            // opacity.
            int color = withAlpha(star.name().equals("SOL") ? (alpha << 24) | ACCENT_TINT : primary, starAlpha);
            StarHudRenderer.drawCornerBrackets(graphics, screen[0], screen[1], 7, color);
            StarHudRenderer.drawScaledText(graphics, font, star.name(),
                screen[0] + 11, screen[1] - 9, color, 1.0F);
            StarHudRenderer.drawScaledText(graphics, font, star.subtitle(),
                screen[0] + 11, screen[1] + 1, withAlpha(dim, starAlpha), 1.0F);
        }
        double range = Sky.rangeAt(tick, strike.getCenterDistance());
        // 9.4607e12 km is one light year. Ranges above it print in LY, e.g. 1.892e13 prints 2.0
        // LY; anything smaller prints in kilometres with grouping.
        StarHudRenderer.drawScaledText(graphics, font, range > 9.4607e12
                ? String.format(Locale.ROOT, "RANGE %,.1f LY", range / 9.4607e12)
                : String.format(Locale.ROOT, "RANGE %,.0f KM", range),
            18, height - 24, dim, 1.0F);
        if (tick >= 96.0F && tick < 130.0F) {
            // Blinks between primary and dim every 2 ticks.
            int phase = ((int) (tick / 2.0F) % 2) == 0 ? 1 : 0;
            StarHudRenderer.drawBracketedText(graphics, font, "PARALLAX \u00b7 THE FIGURE ONLY HOLDS FROM SOL",
                width / 2, 30, phase != 0 ? primary : dim, 1.5F);
        }
        if (hudHide > 0.01F) {
            int titleAlpha = (int) (alpha * hudHide);
            // The title only shakes before tick 138, during its fade-in and early hold.
            int titleShake = tick < 138.0F ? (int) (Math.sin(tick * 91.0) * 6.0) : 0;
            StarHudRenderer.drawCenteredText(graphics, font, "THE SHOOTING STAR",
                width / 2 + titleShake, height / 2 - 96, (titleAlpha << 24) | PRIMARY_TINT, 4.0F);
            StarHudRenderer.drawCenteredText(graphics, font,
                "SS-04 SEVEN STARS \u00b7 STELLAR ARRAY \u00b7 URSA MAJOR \u00b7 79-123 LY",
                width / 2, height / 2 - 54, (titleAlpha << 24) | SECONDARY_TINT, 1.25F);
        }
        // The checklist shows in two windows and stays hidden over 192..208, while the armed
        // banner holds the top line. FIRED takes precedence over ONLINE, which needs armed
        // progress above 0.5. A row counts as fired once fired progress is zero or more.
        if ((tick >= 150.0F && tick < 192.0F) || (tick >= 208.0F && tick < 236.0F)) {
            int panelX = width - 170;
            int panelY = height / 2 - 50;
            StarHudRenderer.drawScaledText(graphics, font, "ARRAYS", panelX, panelY - 14, dim, 1.0F);
            for (int index = 0; index < 7; index++) {
                boolean armed = Sky.armedProgress(tick, index) > 0.5F;
                boolean loosed = Sky.firedProgress(tick, index) >= 0.0F;
                int rowTint = loosed ? white : armed ? (alpha << 24) | ACCENT_TINT : dim;
                StarHudRenderer.drawScaledText(graphics, font, StarCatalog.NAMES[index],
                    panelX, panelY + index * 11, rowTint, 1.0F);
                StarHudRenderer.drawRightAlignedText(graphics, font,
                    loosed ? "FIRED" : armed ? "ONLINE" : "\u00b7 \u00b7 \u00b7", panelX + 150,
                    panelY + index * 11, rowTint, 1.0F);
            }
        }
        if (tick >= 208.0F && tick < 236.0F) {
            // Fire count steps every 4 ticks: tick 208 shows 1, 232 shows 7, and the clamp holds 7
            // until 236.
            int firing = Mth.clamp((int) ((tick - 208.0F) / 4.0F) + 1, 1, 7);
            StarHudRenderer.drawBracketedText(graphics, font,
                String.format(Locale.ROOT, "FIRE %d / 7", firing), width / 2, 30, white, 2.0F);
        }
        if (tick >= 192.0F && tick < 208.0F) {
            StarHudRenderer.drawBracketedText(graphics, font, "URSA MAJOR \u00b7 7 ARMED \u00b7 SOL-3",
                width / 2, 30, primary, 1.5F);
        }
    }

    /**
     * Scales the existing alpha byte rather than replacing it, e.g. 0xFF at 0.5 becomes 127. The
     * unsigned shift keeps the sign bit from spreading into the result.
     */
    private static int withAlpha(int color, float alpha) {
        return ((int) ((color >>> 24) * alpha) << 24) | (color & 0xFFFFFF);
    }

    /**
     * Trapezoid envelope that rises 0→1 from inStart to inEnd and falls 1→0 from outStart to
     * outEnd. For example, window(29, 24, 25, 28, 30) gives 1 × (1 − 0.5) = 0.5.
     */
    private static float window(float tick, float inStart, float inEnd, float outStart, float outEnd) {
        return Mth.clamp((tick - inStart) / (inEnd - inStart), 0.0F, 1.0F)
            * (1.0F - Mth.clamp((tick - outStart) / (outEnd - outStart), 0.0F, 1.0F));
    }
}
