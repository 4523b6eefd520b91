/*
 * Draws a time-driven heads-up display each frame from one time value, keeping no state between
 * calls. render computes a reveal factor and two crossfade weights and then draws the header. It
 * then hands times from 44 up to 358 to renderStars and all other times to renderPhase.
 * projectPoint turns camera-frame positions from SkyCameraMath into screen points, and the
 * smoothstep and smoothWindow ramps set nearly every alpha and size. Phase labels and status
 * read-outs come from parallel time tables, while banners and the cell grid key off fixed times
 * and TesseractCarver's turn map.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.Locale;

import cyou.rimuru.shootingstardemo.star.TesseractCarver;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * HUD overlay for the timeline. The top-left carries the title block and the
 * elapsed time; the top-right carries the current phase label with a status
 * read-out. Depending on the time it also draws projected markers, the eight
 * labelled shear lines, the target reticle, centred banners and the 8 x 8
 * cell grid.
 */
final class ShearTimelineHud {
    /**
     * Holds only static helpers, so the private constructor keeps it from being instantiated.
     */
    private ShearTimelineHud() {
    }

    /**
     * Packed RGB with no alpha byte; callers OR an alpha into the top byte, as fadedColor does
     * with the same value written out.
     */
    private static final int HUD_COLOR = 0xF2F5FA;
    /**
     * Left inset for the header block; the right-hand phase label uses the same inset measured
     * from the screen's right edge.
     */
    private static final float LEFT_MARGIN = 26.0F;

    // Names, spectral types and colours shown beside the eight shear lines.
    private static final String[] STAR_NAMES = {
            "BETELGEUSE", "ANTARES", "ALDEBARAN", "ARCTURUS",
            "POLARIS", "SIRIUS A", "VEGA", "RIGEL"
    };
    private static final String[] STAR_SPECTRAL_TYPES = {
            "M1 IA", "M1.5 IAB", "K5 III", "K1.5 III",
            "F7 IB", "A1 V", "A0 V", "B8 IA"
    };
    /**
     * renderPlanets reads indices 0 to 7 from these three arrays and from ShearLines.LINE_WEIGHTS,
     * so each must keep at least eight entries in matching order.
     */
    private static final int[] STAR_COLORS = {
            0xFF6A3A, 0xFF7840, 0xFF9A55, 0xFFB070,
            0xFFF0DA, 0xDCE6FF, 0xD2DEFF, 0xB4C8FF
    };

    /**
     * FADE_START ends the starFade ramp-in in render and opens renderGlow's own window; FADE_END
     * closes that window.
     */
    private static final float FADE_START = 152.0F;
    private static final float FADE_END = 190.0F;
    /**
     * Shear line i first appears at SHEAR_START + i * STAGGER_STEP, so the eighth line starts at
     * 298 + 21 = 319.
     */
    private static final float SHEAR_START = 298.0F;
    private static final float STAGGER_STEP = 3.0F;

    /**
     * Builds a solid colour from the HUD RGB with alpha scaled to a byte: alpha 0.8 gives (int)
     * 204.0 = 204, which method_15340 receives with bounds 0 and 255 before it is shifted into the
     * top byte.
     */
    private static TextEffects.ColorSource fadedColor(float alpha) {
        int a = class_3532.method_15340((int) (alpha * 255.0F), 0, 255);
        return TextEffects.ColorSource.solid((a << 24) | 0x00F2F5FA);
    }

    /**
     * Cubic ease 3t^2 - 2t^3 applied to the value method_15363 returns for bounds 0 and 1; callers
     * pass (time - start) / duration, so the ease spans that duration.
     */
    private static float smoothstep(float x) {
        float t = class_3532.method_15363(x, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Returns fadeIn * (1 - fadeOut), rising across the first pair of times and falling across the
     * second; each pair needs distinct ends or the division yields an infinite or NaN ramp
     * argument.
     */
    private static float smoothWindow(float time, float fadeInStart, float fadeInEnd, float fadeOutStart, float fadeOutEnd) {
        float fadeIn = smoothstep((time - fadeInStart) / (fadeInEnd - fadeInStart));
        float fadeOut = smoothstep((time - fadeOutStart) / (fadeOutEnd - fadeOutStart));
        return fadeIn * (1.0F - fadeOut);
    }

    /**
     * Per-frame entry point: tickDelta feeds only the reveal ramp, and time drives everything
     * else.
     */
    static void render(class_332 ctx, RenderContext render, TesseractScene state, float time, float tickDelta) {
        int screenWidth = GuiScale.scaledWidth(ctx);
        int screenHeight = GuiScale.scaledHeight(ctx);
        // reveal multiplies the alpha of every layer; at or below 0.01 the method returns before
        // anything is drawn.
        float reveal = class_3532.method_15363(tickDelta * 1.6F - 0.3F, 0.0F, 1.0F);
        if (reveal <= 0.01F) {
            return;
        }

        float starFade = smoothWindow(time, 146.0F, FADE_START, 208.0F, 216.0F);
        float shearFade = 0.0F;
        // The shear weight is only evaluated from 290 up to 358. It needs the shear lines to fill
        // enough of the screen (visibilityScore) and a ramp that starts at 294 and runs for 6
        // units.
        if (time >= SHEAR_START - 8.0F && time < 358.0F) {
            shearFade = visibilityScore(SkyCameraMath.frameAt(time), time, screenWidth, screenHeight)
                    * smoothstep((time - SHEAR_START + 4.0F) / 6.0F);
        }
        // The stronger of the two crossfades dims the header and the stellar markers, so whichever
        // of the glow pattern or the shear lines is showing takes over.
        float swap = Math.max(starFade, shearFade);

        renderHeader(ctx, state, time, screenWidth, screenHeight, reveal * (1.0F - swap));

        // From 44 up to 358 the sky layer draws; outside that range the phase layer draws the
        // target box, banners and grid instead, never both in one frame.
        if (!(time < 44.0F) && !(time >= 358.0F)) {
            renderStars(ctx, time, screenWidth, screenHeight, reveal, starFade, shearFade);
            return;
        }

        renderPhase(ctx, state, time, screenWidth, screenHeight, reveal);
    }

    private static void renderHeader(class_332 ctx, TesseractScene state, float time, int screenWidth, int screenHeight, float alpha) {
        if (alpha <= 0.01F) {
            return;
        }

        // One gradient feeds both the title and the bar under it, so the two stay in the same
        // colour.
        TextEffects.ColorSource signalColor = TextEffects.gradient(time * 0.03F, 1.6F, 0.22F, 1.0F);
        TextEffects.drawGlowText(ctx, TextEffects.TextStyle.LABEL, "SS-05",
                LEFT_MARGIN, 32.0F, 0.0F, 0.8F, 2.4F, fadedColor(0.75F), alpha, 1.0F);
        float titleSize = 9.0F;
        // titleSize * 11.78 is used as the title width: the title is centred at half of it, and
        // the bar spans all of it, 26 to 132.02 at size 9.
        TextEffects.TitleRenderer.drawTitle(ctx, LEFT_MARGIN + titleSize * 11.78F / 2.0F, 38.0F,
                titleSize, 0.0F, signalColor, alpha, 1.0F);
        TextEffects.drawGradientBar(ctx, LEFT_MARGIN, LEFT_MARGIN + titleSize * 11.78F, 53.0F, 0.75F,
                signalColor, alpha * 0.7F);
        // Time counts 20 units per second at speed 1: time 100 at speed 2 gives 2.5, printed as
        // T+02.50.
        float elapsedSeconds = time / 20.0F / state.getSpeed();
        TextEffects.drawGlowText(ctx, TextEffects.TextStyle.MONO, String.format(Locale.ROOT, "T+%05.2f", elapsedSeconds),
                LEFT_MARGIN, 67.0F, 0.0F, 0.85F, 0.4F, fadedColor(0.8F), alpha, 1.0F);

        String label = phaseLabel(time);
        if (label == null) {
            return;
        }
        // The right-hand label and its status fade in over 8 units from the start of the current
        // phase.
        float textAlpha = smoothstep((time - phaseStart(time)) / 8.0F);
        TextEffects.drawGlowText(ctx, TextEffects.TextStyle.LABEL, label,
                screenWidth - LEFT_MARGIN, 32.0F, 1.0F, 0.9F, 2.2F, fadedColor(0.95F), alpha * textAlpha, 1.0F);
        String status = statusText(state, time);
        if (status != null) {
            TextEffects.drawGlowText(ctx, TextEffects.TextStyle.MONO, status,
                    screenWidth - LEFT_MARGIN, 47.0F, 1.0F, 0.85F, 0.4F, fadedColor(0.8F), alpha * textAlpha, 1.0F);
        }
    }

    /**
     * Start times for PHASE_LABELS, parallel by index; they must stay ascending because phaseIndex
     * keeps the last entry not after time.
     */
    private static final float[] PHASE_TIMES = {
            9.0F, 52.0F, 118.0F, 134.0F, 210.0F, 248.0F, 262.0F, 290.0F,
            336.0F, 358.0F, 398.0F, 426.0F, 438.0F, 462.0F, 474.0F, 562.0F
    };
    private static final String[] PHASE_LABELS = {
            "TARGET MARKED", "LEAVING EARTH", "THE BRANE", "THE BULK", "THE FOLD",
            "THE THROAT", "TRANSIT", "ON STATION", "DESCENT", "OVERHEAD",
            "W-FOLD", "CAGE LOCKED", "SHEAR LINES", "SEVERED", "ASCENSION", "FOLDED"
    };

    /**
     * Scans every start time and keeps the last one reached: time 300 passes 9 through 290 and
     * lands on index 7, ON STATION, while any time before 9 stays at -1.
     */
    private static int phaseIndex(float time) {
        int index = -1;
        for (int i = 0; i < PHASE_TIMES.length; i++) {
            if (time >= PHASE_TIMES[i]) {
                index = i;
            }
        }
        if (index == 0 && time >= 40.0F) {
            return -1; // the first label ends once the target marker is gone
        }
        return index;
    }

    private static String phaseLabel(float time) {
        int index = phaseIndex(time);
        return index < 0 ? null : PHASE_LABELS[index];
    }

    private static float phaseStart(float time) {
        int index = phaseIndex(time);
        // With no phase the current time is returned, which gives a zero-length ramp; renderHeader
        // never reaches this case because a null label returns first.
        return index < 0 ? time : PHASE_TIMES[index];
    }

    /**
     * Only called when a label exists, so times before 9 and from 40 to 52 never show a status.
     * Branches are tested in order, so the earlier ranges win over the countdown check at the end.
     */
    private static String statusText(TesseractScene state, float time) {
        if (time >= 52.0F && time < 118.0F) {
            return formatRange(SkyCameraMath.radiusAt(time));
        }
        if (time >= 210.0F && time < 262.0F) {
            double[] orbitParams = SkyCameraMath.orbitParams(time);
            return String.format(Locale.ROOT, "R %.1f MLY   DEPTH %.1f MLY", orbitParams[0], orbitParams[2]);
        }
        if (time >= 358.0F && time < 398.0F) {
            double[] metrics = SkyCameraMath.scaledEngineMetrics(time, state.scale);
            // metrics[0] is divided by 1000 for the kilometre read-out, and metrics[1] is doubled
            // first, so a metrics[1] of 5,000 prints SPAN 10 KM.
            return String.format(Locale.ROOT, "ALT %,.0f KM   SPAN %,.0f KM",
                    metrics[0] / 1000.0, metrics[1] * 2.0 / 1000.0);
        }
        if (time >= 398.0F && time < 426.0F) {
            double[] metrics = SkyCameraMath.scaledEngineMetrics(time, state.scale);
            // Below 426 the altitude prints without the division by 1000, labelled in metres.
            return String.format(Locale.ROOT, "ALT %,.0f M", metrics[0]);
        }
        if (time >= 474.0F && time < 562.0F) {
            // Counts every turn-map entry at or below time, giving the number of cells already
            // turned.
            int turned = 0;
            int[] turnMap = TesseractCarver.buildTurnMap();
            for (int turn : turnMap) {
                if (time >= turn) {
                    turned++;
                }
            }
            return String.format(Locale.ROOT, "%02d / 64 CELLS", turned);
        }
        if (time >= 562.0F) {
            return String.format(Locale.ROOT, "%d \u00D7 %d BLOCKS", state.size, state.size);
        }
        // Because the 358 to 426 branches return first, the countdown only appears from 9 to 40
        // and from 426 to 462: time 438 at speed 1 gives 24 / 20 = 1.2, printed as SHEAR T−01.20.
        if (time < 462.0F && (time < 40.0F || time >= 358.0F)) {
            float countdownSeconds = (462.0F - time) / 20.0F / state.getSpeed();
            return String.format(Locale.ROOT, "SHEAR T\u2212%05.2f", countdownSeconds);
        }
        return null;
    }

    /**
     * A negative distance prints a dash. Otherwise units step from KM to AU at 2 AU (1.496E08 km
     * each), to LY at half a light year, then to KLY and MLY by thousands; 1,000,000 km is about
     * 0.0067 AU and prints RANGE 1,000,000 KM.
     */
    static String formatRange(double kilometers) {
        if (kilometers < 0.0) {
            return "RANGE \u2014";
        }
        double au = kilometers / 1.496E08;
        double ly = kilometers / SkyEphemeris.LIGHT_YEAR_KM;
        if (au < 2.0) {
            return String.format(Locale.ROOT, "RANGE %,.0f KM", kilometers);
        }
        if (ly < 0.5) {
            return String.format(Locale.ROOT, "RANGE %,.1f AU", au);
        }
        if (ly < 1000.0) {
            return String.format(Locale.ROOT, "RANGE %,.1f LY", ly);
        }
        if (ly < 1.0e6) {
            return String.format(Locale.ROOT, "RANGE %,.1f KLY", ly / 1000.0);
        }
        return String.format(Locale.ROOT, "RANGE %,.1f MLY", ly / 1.0e6);
    }

    /**
     * Returns screen x, screen y and pixels per world unit at the point's depth. It returns null
     * for points behind or on the camera plane, or outside 1.9 horizontally and 1.05 vertically in
     * normalised units.
     */
    private static float[] projectPoint(SkyCameraMath.ScaleFrame frame, double x, double y, double z,
                                        int screenWidth, int screenHeight) {
        SkyMath.Vec3 local = new SkyMath.Vec3(x, y, z);
        double depth = local.dot(frame.forward());
        if (depth <= 1.0e-18) {
            return null;
        }
        double tanFov = Math.tan(Math.toRadians(frame.fov()) * 0.5);
        double ndcX = local.dot(frame.right()) / (depth * tanFov);
        double ndcY = local.dot(frame.up()) / (depth * tanFov);
        if (Math.abs(ndcX) > 1.9 || Math.abs(ndcY) > 1.05) {
            return null;
        }
        // Both axes scale by half the screen height, which keeps the projection aspect-correct: an
        // ndcX of 1.9 lies 0.95 screen heights from centre, past the edge of a 16:9 screen at
        // about 0.89.
        float screenX = (float) (screenWidth / 2.0 + ndcX * screenHeight / 2.0);
        float screenY = (float) (screenHeight / 2.0 - ndcY * screenHeight / 2.0);
        // At depth 10 with a 90 degree fov (tan 45 = 1) px is screenHeight / 20; renderPlanets
        // uses it to turn world sizes into pixels.
        float px = (float) (screenHeight / 2.0 / (depth * tanFov));
        return new float[]{screenX, screenY, px};
    }

    private static void renderStars(class_332 ctx, float time, int screenWidth, int screenHeight,
                                    float reveal, float starFade, float shearFade) {
        SkyCameraMath.ScaleFrame frame = SkyCameraMath.frameAt(time);
        // Markers dim under whichever crossfade is stronger, matching the header.
        float stellarAlpha = reveal * (1.0F - Math.max(starFade, shearFade));
        if (stellarAlpha > 0.01F) {
            for (SkyCameraMath.Marker marker : SkyCameraMath.markersAt(time)) {
                float[] projected = projectPoint(frame, marker.position().getX(), marker.position().getY(),
                        marker.position().getZ(), screenWidth, screenHeight);
                if (projected == null) {
                    continue;
                }
                // Marker boxes use 90 percent of the stellar alpha, packed into the top byte over
                // the HUD RGB.
                TextEffects.drawBorder(ctx, projected[0], projected[1], 9.0F, 4.0F, 1.0F,
                        (int) (stellarAlpha * 0.9F * 255.0F) << 24 | 0x00F2F5FA);
                float labelGap = 16.0F;
                TextEffects.drawGlowText(ctx, TextEffects.TextStyle.LABEL, marker.text(),
                        projected[0] + labelGap, projected[1] - 1.0F, 0.0F, 0.8F, 1.8F,
                        fadedColor(0.95F), stellarAlpha, 1.0F);
                TextEffects.drawGlowText(ctx, TextEffects.TextStyle.MONO, marker.detail(),
                        projected[0] + labelGap, projected[1] + 10.0F, 0.0F, 0.78F, 0.3F,
                        fadedColor(0.8F), stellarAlpha, 1.0F);
            }
        }

        // The glow pattern and the shear lines each draw only while their own weight from render
        // is above 0.01.
        if (starFade > 0.01F) {
            renderGlow(ctx, time, screenWidth, screenHeight, reveal * starFade);
        }
        if (shearFade > 0.01F) {
            renderPlanets(ctx, frame, time, screenWidth, screenHeight, reveal * shearFade);
        }
    }

    private static void renderGlow(class_332 ctx, float time, int screenWidth, int screenHeight, float alpha) {
        // A window inside starFade: fades in from 152 to 160 and out from 182 to 190.
        float visibility = smoothWindow(time, FADE_START, FADE_START + 8.0F, 182.0F, FADE_END);
        float composite = alpha * visibility;
        if (composite <= 0.01F) {
            return;
        }

        float patternSize = 46.0F;
        float patternX = screenWidth / 2.0F;
        float patternY = screenHeight / 2.0F - patternSize / 2.0F;
        TextEffects.ColorSource color = TextEffects.gradient(time * 0.025F, 2.4F, 0.16F, 1.0F);
        // As glowRamp runs from 152 to 168, the fifth drawTitle argument falls from patternSize *
        // 0.55 to zero while the glow strength climbs from 0.35 to 0.6 of composite.
        float glowRamp = smoothstep((time - FADE_START) / 16.0F);
        TextEffects.TitleRenderer.drawGlow(ctx, patternX, patternY, patternSize, color,
                composite * 0.6F, composite * (0.35F + 0.25F * glowRamp));
        TextEffects.TitleRenderer.drawTitle(ctx, patternX, patternY, patternSize, patternSize * 0.55F * (1.0F - glowRamp),
                color, composite, 0.9F);
    }

    private static void renderPlanets(class_332 ctx, SkyCameraMath.ScaleFrame frame, float time,
                                      int screenWidth, int screenHeight, float alpha) {
        // The projected scene origin decides which side each label goes on; if it cannot be
        // projected, every label goes to the right.
        double[] originProjection = SkyCameraMath.scaledPosition(time, frame, 0.0, 0.0, 0.0);
        float[] origin = originProjection == null ? null
                : projectPoint(frame, originProjection[0], originProjection[1], originProjection[2], screenWidth, screenHeight);

        for (int i = 0; i < 8; i++) {
            float frac = (time - SHEAR_START - i * STAGGER_STEP) / 7.0F;
            if (frac <= 0.0F) {
                continue;
            }
            double[] state = ShearLines.stateAt(ShearLines.lineOf(i), time);
            // A line is skipped when state[3] is not positive or state[12] exceeds 0.6.
            if (state[3] <= 0.0 || state[12] > 0.6) {
                continue;
            }
            double[] projectedLine = SkyCameraMath.scaledPosition(time, frame, state[0], state[1], state[2]);
            float[] screen = projectedLine == null ? null
                    : projectPoint(frame, projectedLine[0], projectedLine[1], projectedLine[2], screenWidth, screenHeight);
            if (screen == null) {
                continue;
            }

            // The dot size comes from the line's state[3], its weight, the scale from
            // scaledPosition and pixels per unit, padded by 5 and never below 7.
            float size = Math.max(7.0F,
                    (float) (state[3] * ShearLines.LINE_WEIGHTS[i] * projectedLine[3] * screen[2]) * 1.3F + 5.0F);
            size = class_3532.method_16439(smoothstep(frac), size + 46.0F, size);
            float dotAlpha = alpha * class_3532.method_15363(frac * 2.0F, 0.0F, 1.0F);
            // The dot colour moves from white toward the line's star colour as frac advances.
            int whiteHot = blendColor(0xFFFFFF, STAR_COLORS[i], smoothstep(frac));
            TextEffects.drawBorder(ctx, screen[0], screen[1], size, class_3532.method_15363(size * 0.45F, 3.0F, 8.0F), 1.0F,
                    (int) (dotAlpha * 255.0F) << 24 | whiteHot);

            // Labels fade in as frac goes from 0.7 to 1.3, that is 4.9 to 9.1 units after the line
            // starts.
            float labelAlpha = alpha * smoothstep((frac - 0.7F) / 0.6F);
            if (labelAlpha > 0.01F) {
                // Labels sit on the side facing away from the origin, right-aligned when they are
                // placed on the left.
                boolean right = origin == null || screen[0] >= origin[0];
                float labelX = right ? screen[0] + size + 7.0F : screen[0] - size - 7.0F;
                float labelAlign = right ? 0.0F : 1.0F;
                TextEffects.drawGlowText(ctx, TextEffects.TextStyle.LABEL, STAR_NAMES[i],
                        labelX, screen[1] - 1.0F, labelAlign, 0.8F, 1.8F, TextEffects.ColorSource.solid(0xFF000000 | blendColor(HUD_COLOR, STAR_COLORS[i], 0.35F)), labelAlpha, 1.0F);
                TextEffects.drawGlowText(ctx, TextEffects.TextStyle.MONO, STAR_SPECTRAL_TYPES[i],
                        labelX, screen[1] + 10.0F, labelAlign, 0.78F, 0.3F,
                        fadedColor(0.8F), labelAlpha, 1.0F);
            }
        }
    }

    /**
     * Projects 16 samples of the shear lines and measures their screen bounding box. It returns 0
     * if any sample cannot be projected or lies at or behind the camera plane.
     */
    private static float visibilityScore(SkyCameraMath.ScaleFrame frame, float time, int screenWidth, int screenHeight) {
        float minU = Float.MAX_VALUE;
        float minV = Float.MAX_VALUE;
        float maxU = -Float.MAX_VALUE;
        float maxV = -Float.MAX_VALUE;
        double tanFov = Math.tan(Math.toRadians(frame.fov()) * 0.5);
        for (int i = 0; i < 16; i++) {
            double[] sample = ShearLines.sampleLine(i, time);
            double[] projectedSample = SkyCameraMath.scaledPosition(time, frame, sample[0], sample[1], sample[2]);
            if (projectedSample == null) {
                return 0.0F;
            }
            SkyMath.Vec3 relative = new SkyMath.Vec3(projectedSample[0], projectedSample[1], projectedSample[2]);
            double depth = relative.dot(frame.forward());
            if (depth <= 1.0e-18) {
                return 0.0F;
            }
            float localU = (float) (screenWidth / 2.0 + relative.dot(frame.right()) / (depth * tanFov) * screenHeight / 2.0);
            float localV = (float) (screenHeight / 2.0 - relative.dot(frame.up()) / (depth * tanFov) * screenHeight / 2.0);
            minU = Math.min(minU, localU);
            minV = Math.min(minV, localV);
            maxU = Math.max(maxU, localU);
            maxV = Math.max(maxV, localV);
        }
        // The floor of 1 keeps the ratio below finite when all samples collapse to one point or
        // line.
        float pivotArea = Math.max((maxU - minU) * (maxV - minV), 1.0F);
        float clippedArea = Math.max(0.0F, Math.min(maxU, screenWidth) - Math.max(minU, 0.0F))
                * Math.max(0.0F, Math.min(maxV, screenHeight) - Math.max(minV, 0.0F));
        // The score rises as the on-screen share of the box goes from 0.55 to 0.65, and as the box
        // height goes from 0.2 to 0.28 of the screen; both must hold.
        float inside = smoothstep((clippedArea / pivotArea - 0.55F) / 0.1F);
        float tall = smoothstep(((maxV - minV) / screenHeight - 0.2F) / 0.08F);
        return inside * tall;
    }

    /**
     * Mixes each channel with method_16439 and repacks them as RGB only; no alpha byte is carried,
     * so callers OR one in.
     */
    private static int blendColor(int startColor, int endColor, float t) {
        int red = (int) class_3532.method_16439(t, (startColor >> 16) & 0xFF, (endColor >> 16) & 0xFF);
        int green = (int) class_3532.method_16439(t, (startColor >> 8) & 0xFF, (endColor >> 8) & 0xFF);
        int blue = (int) class_3532.method_16439(t, startColor & 0xFF, endColor & 0xFF);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Draws the target box, the SEVERED and ASCENSION banners, the cell grid and the FOLDED
     * banner, each in its own time window.
     */
    private static void renderPhase(class_332 ctx, TesseractScene state, float time, int screenWidth, int screenHeight, float alpha) {
        if (time >= 9.0F && time < 40.0F) {
            // From 9 up to 40 the box follows the projected scene centre, and nothing is drawn if
            // that centre does not project.
            float[] screen = EffectManager.projectToScreen(state.getCenter(), ctx);
            if (screen != null) {
                float boxSize = class_3532.method_16439(smoothstep((time - 9.0F) / 8.0F), 60.0F, 12.0F);
                TextEffects.drawBorder(ctx, screen[0], screen[1], boxSize, 6.0F, 1.0F, (int) (alpha * 255.0F) << 24 | 0x00F2F5FA);
                // The label text waits until 15 and fades in by 21.
                float textAlpha = alpha * smoothstep((time - 9.0F - 6.0F) / 6.0F);
                TextEffects.drawGlowText(ctx, TextEffects.TextStyle.LABEL, "TARGET", screen[0] + boxSize + 8.0F,
                        screen[1] - 1.0F, 0.0F, 0.85F, 2.0F, fadedColor(0.95F), textAlpha, 1.0F);
                TextEffects.drawGlowText(ctx, TextEffects.TextStyle.MONO, String.format(Locale.ROOT, "%d \u00D7 %d   8 \u00D7 8 CELLS", state.size, state.size),
                        screen[0] + boxSize + 8.0F, screen[1] + 10.0F, 0.0F, 0.8F, 0.3F, fadedColor(0.8F), textAlpha, 1.0F);
            }
            return;
        }

        float midX = screenWidth / 2.0F;
        float midY = screenHeight / 2.0F - 64.0F;
        // SEVERED shows for 16 units from 462.
        float severedAge = time - 462.0F;
        if (severedAge >= 0.0F && severedAge < 16.0F) {
            renderBanner(ctx, "SEVERED", "64 CELLS RELEASED", midX, midY, time, severedAge, 16.0F, alpha);
        }

        // One banner per ring at 474, 494, 514 and 534, each shown for 16 units; the cell counts 8
        // * slab + 4 give 4, 12, 20 and 28, which total 64.
        for (int slab = 0; slab < 4; slab++) {
            float age = time - (474 + slab * 20);
            if (age >= 0.0F && age < 16.0F) {
                renderBanner(ctx, "ASCENSION",
                        String.format(Locale.ROOT, "RING %d / 4   %d CELLS   LIFT %d\u2013%d   FLOOR \u2212%d",
                                slab + 1, 8 * slab + 4,
                                Math.round(90.0 * state.scale), Math.round(250.0 * state.scale), state.getEdgeDepth(slab)),
                        midX, midY, time, age, 16.0F, alpha);
                // The extra line only appears when pointCount is positive, fading in over ages 2
                // to 6 and out over ages 12 to 16.
                if (state.pointCount > 0) {
                    TextEffects.drawGlowText(ctx, TextEffects.TextStyle.MONO,
                            String.format(Locale.ROOT, "CEILING EXCEEDED   W-WRAP %d SECTIONS", state.pointCount),
                            midX, midY + 38.0F, 0.5F, 0.75F, 0.3F,
                            TextEffects.gradient(time * 0.05F, 1.2F, 0.3F, 1.0F), alpha * smoothWindow(age, 2.0F, 6.0F, 12.0F, 16.0F), 0.8F);
                }
            }
        }

        // The grid runs from 474 and fades out from 562 over 20 units, which is why it stops at
        // 582.
        if (time >= 474.0F && time < 582.0F) {
            renderGrid(ctx, time, screenWidth, screenHeight, alpha * (1.0F - smoothstep((time - 562.0F) / 20.0F)));
        }
        // Age counts from 592, and an outroStart of 1.0e9 keeps the banner up for the rest of the
        // timeline.
        if (time >= 592.0F) {
            renderBanner(ctx, "FOLDED", String.format(Locale.ROOT, "64 CELLS   %d BLOCKS   W-AXIS LOCKED", state.size),
                    midX, screenHeight - 92.0F, time, time - 562.0F - 30.0F, 1.0e9F, alpha);
        }
    }

    /**
     * Fades in over the first 6 units of age and out over the 5 units before outroStart.
     */
    private static void renderBanner(class_332 ctx, String title, String subtitle, float centerX, float centerY,
                                     float introTime, float age, float outroStart, float alpha) {
        float bannerAlpha = smoothWindow(age, 0.0F, 6.0F, outroStart - 5.0F, outroStart) * alpha;
        if (bannerAlpha <= 0.01F) {
            return;
        }

        float expand = smoothstep(age / 10.0F);
        TextEffects.ColorSource color = TextEffects.gradient(introTime * 0.03F, 2.2F, 0.72F, 1.0F);
        float titleSize = class_3532.method_16439(expand, 9.0F, 5.5F);
        // The return value sizes the vignette, which is drawn before the glowing title so it sits
        // underneath.
        float titleWidth = TextEffects.drawText(ctx, TextEffects.TextStyle.DISPLAY, title, 2.2F, titleSize);
        TextEffects.drawVignette(ctx, centerX, centerY + 4.0F, titleWidth * 0.5F + 160.0F, 52.0F, bannerAlpha * 0.4F);
        titleWidth = TextEffects.drawGlowText(ctx, TextEffects.TextStyle.DISPLAY, title, centerX, centerY, 0.5F, 2.2F, titleSize, color, bannerAlpha, 2.0F);
        // The underline grows from zero to the full title width as age goes from 2 to 12.
        float revealRamp = smoothstep((age - 2.0F) / 10.0F);
        titleWidth *= revealRamp;
        TextEffects.drawGradientBar(ctx, centerX - titleWidth * 0.5F, centerX + titleWidth * 0.5F, centerY + 9.0F, 0.75F,
                color, bannerAlpha * 0.8F);
        // The subtitle fades in from age 4 to age 10.
        TextEffects.drawGlowText(ctx, TextEffects.TextStyle.MONO, subtitle, centerX, centerY + 24.0F,
                0.5F, 0.85F, 0.4F, fadedColor(0.85F), bannerAlpha * smoothstep((age - 4.0F) / 6.0F), 1.0F);
    }

    /**
     * Lays the 64 cells out row-major and tints each cell as time passes its entry in the turn
     * map; indices 0 to 63 are read from that map.
     */
    private static void renderGrid(class_332 ctx, float time, int screenWidth, int screenHeight, float alpha) {
        if (alpha <= 0.01F) {
            return;
        }

        int[] turnMap = TesseractCarver.buildTurnMap();
        float cellSize = 5.0F;
        float cellGap = 2.0F;
        // Eight cells of 5 plus seven gaps of 2 make a 54-pixel square, centred horizontally with
        // its bottom edge 26 pixels above the screen bottom.
        float size = 8.0F * cellSize + 7.0F * cellGap;
        float originX = screenWidth / 2.0F - size / 2.0F;
        float originY = screenHeight - 26.0F - size;

        for (int index = 0; index < 64; index++) {
            // Index 19 maps to column 3, row 2, drawn 21 pixels right and 14 down from the grid
            // origin.
            int column = index % 8;
            int row = index / 8;
            // Each cell's tint ramps over 6 units from its own turn time, so cells light up in
            // turn-map order.
            float tint = smoothstep((time - turnMap[index]) / 6.0F);
            int hue = TextEffects.paletteColor(time * 0.03F + (column + row) * 2.2F / 14.0F, 0.2F) & 0x00FFFFFF;
            int baseColor = tint > 0.0F ? blendColor(HUD_COLOR, hue, tint) : HUD_COLOR;
            // An untinted cell keeps 0.2 of the grid alpha, and a fully tinted one reaches 0.95.
            int cellColor = (int) (alpha * (0.2F + 0.75F * tint) * 255.0F) << 24 | baseColor;
            TextEffects.fillScaled(ctx, originX + column * (cellSize + cellGap), originY + row * (cellSize + cellGap),
                    cellSize, cellSize, cellColor);
        }
    }

}
