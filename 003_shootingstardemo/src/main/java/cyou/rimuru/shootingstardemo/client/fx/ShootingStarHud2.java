/*
 * Draws the HUD for a tick-driven sequence. render decides what to draw from the elapsed tick, and
 * each helper takes its fade as a 0-1 alpha multiplied down from its caller's. A header with the
 * title, the elapsed clock, a phase label and a live readout is drawn whenever the global fade
 * allows, and it dims while the reticle window or the planet burst is up. From tick 44 to 357 the
 * star field, reticle and planet markers are projected through the Orbit view basis. Before and
 * after that range, the phase overlay draws the target marker, the title cards and the cell grid.
 * All state is static constants, so nothing carries over between frames.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.Locale;

import cyou.rimuru.shootingstardemo.star.TesseractCarver;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * HUD overlay for the shooting-star sequence: header and phase labels, the star field,
 * the centre reticle, the eight named planet markers (star name and spectral class),
 * title cards and the 8 × 8 cell grid.
 */
final class ShootingStarHud2 {
    /**
     * Holds only 24-bit RGB. Every use ORs an alpha byte into the top eight bits, so alpha 0.75
     * gives 0xBFF2F5FA.
     */
    private static final int TEXT_COLOR = 0xF2F5FA;
    private static final float MARGIN = 26f;

    /**
     * Parallel with SPECTRAL_TYPES and STAR_COLORS: entry i of each array belongs to planet marker
     * i. All three must keep the same order and hold eight entries for the loop in renderPlanets.
     */
    private static final String[] STAR_NAMES = {
        "BETELGEUSE", "ANTARES", "ALDEBARAN", "ARCTURUS",
        "POLARIS", "SIRIUS A", "VEGA", "RIGEL"
    };
    private static final String[] SPECTRAL_TYPES = {
        "M1 IA", "M1.5 IAB", "K5 III", "K1.5 III",
        "F7 IB", "A1 V", "A0 V", "B8 IA"
    };
    // Blackbody tints: red giants → blue-white.
    private static final int[] STAR_COLORS = {
        0xFF6A3A, 0xFF7840, 0xFF9A55, 0xFFB070,
        0xFFF0DA, 0xDCE6FF, 0xD2DEFF, 0xB4C8FF
    };
    // Reticle window
    private static final float FADE_IN_START = 152f;
    /**
     * End of the reticle window. renderReticle fades the reticle out over the last 8 ticks before
     * it, from 182 to 190.
     */
    private static final float FADE_IN_END = 190f;
    // Planet markers start staggering in here, one every STAGGER_STEP ticks
    private static final float FOLD_START = 298f;
    /**
     * FOLD_START also anchors the burst window in render, ticks 290 to 358. Planet i starts at 298
     * + 3i, so the last of the eight starts at 319.
     */
    private static final float STAGGER_STEP = 3f;

    private ShootingStarHud2() {}

    /** Text color at partial opacity -{@code alpha} 0-1. */
    private static TessRenderer.ColorSampler colorWithAlpha(final float alpha) {
        // Clamping keeps an out-of-range alpha from spilling into the colour bits. Alpha 0.75
        // gives 191 (0xBF), and 1.2 would give 306, which is held at 255.
        return TessRenderer.ColorSampler.solid((Mth.clamp((int) (alpha * 255f), 0, 255) << 24) | TEXT_COLOR);
    }

    /**
     * Cubic ease 3t² − 2t³ on an input clamped to 0-1, so callers can pass raw ramps such as (e -
     * start) / length. 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    private static float smoothstep(final float x) {
        final float t = Mth.clamp(x, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static float pulseWindow(final float t, final float fadeInStart, final float fadeInEnd,
                                     final float fadeOutStart, final float fadeOutEnd) {
        // Rising ramp times falling ramp, and both ranges need a nonzero length. Example:
        // pulseWindow(150, 146, 152, 208, 216) gives fadeIn = smoothstep(0.667) ≈ 0.741 and
        // fadeOut = 1, so the result is 0.741.
        final float fadeIn = smoothstep((t - fadeInStart) / (fadeInEnd - fadeInStart));
        final float fadeOut = 1f - smoothstep((t - fadeOutStart) / (fadeOutEnd - fadeOutStart));
        return fadeIn * fadeOut;
    }

    /**
     * @param alpha  global HUD fade
     * @param elapsed ticks into the sequence
     */
    static void render(final GuiGraphicsExtractor g, final RenderContext ctx, final Tesseract t,
        final float elapsed, final float alpha) {
        final int width = GuiScale.scaledWidth(g);
        final int height = GuiScale.scaledHeight(g);

        // Remaps the global fade so the HUD stays hidden until alpha passes about 0.19 and is
        // fully opaque from about 0.81. Alpha 0.5 maps to 0.5.
        final float localAlpha = Mth.clamp(alpha * 1.6f - 0.3f, 0f, 1f);
        if (localAlpha <= 0.01f) {
            return;
        }

        // The header dims while the reticle is up
        final float starFade = pulseWindow(elapsed, FADE_IN_START - 6f, FADE_IN_START, 208f, 216f);

        // ...and while the projected nodes fill the screen
        float burstCoverage = 0f;
        // Coverage is only computed for ticks 290 to 357, around the fold. arrive ramps it in from
        // tick 294 to 300, so the burst reaches full strength just after the planet markers begin
        // at 298.
        if (elapsed >= FOLD_START - 8f && elapsed < FOLD_START + 60f) {
            final float rigelCenter = screenCoverage(Orbit.viewBasis(elapsed), elapsed, width, height);
            final float arrive = smoothstep(((elapsed - FOLD_START) + 4f) / 6f);
            burstCoverage = rigelCenter * arrive;
        }
        // Two things dim the header: starFade, which rises over ticks 146-152 and falls over
        // 208-216, and burstCoverage. The larger of the two wins, so with either at 1 the header
        // is skipped.
        renderHeader(g, t, elapsed, width, height, localAlpha * (1f - Math.max(starFade, burstCoverage)));

        // Ticks 44 to 357 use the 3D star-field view. Everything before and after goes to the flat
        // phase overlay, which draws nothing during some of those ticks.
        if (elapsed < 44f || elapsed >= FOLD_START + 60f) {
            renderPhaseOverlay(g, t, elapsed, width, height, localAlpha);
            return;
        }

        renderStarField(g, elapsed, width, height, localAlpha, starFade, burstCoverage);
    }

    private static void renderHeader(final GuiGraphicsExtractor g, final Tesseract t, final float e,
        final int w, final int h, final float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        final float x = MARGIN;
        final TessRenderer.ColorSampler g0 = TessRenderer.createSampler(e * 0.03f, 1.6f, 0.22f, 1f);

        TessRenderer.drawText(g, TessRenderer.FontPreset.LABEL, "SS-05", x, MARGIN + 6f, 0f, 0.8f, 2.4f, colorWithAlpha(0.75f), alpha, 1f);

        final float tScale = 9f;
        // The title is taken as 11.78 units wide at scale 9, about 106 px. It is centred half that
        // width past the margin, so the colour strip from x to x + tWidth lies beneath it.
        final float tWidth = 11.78f * tScale;
        TessRenderer.TitleRenderer.drawTitle(g, x + tWidth / 2f, MARGIN + 12f, tScale, 0f, g0, alpha, 1f);
        TessRenderer.drawColorStrip(g, x, x + tWidth, MARGIN + 27f, 0.75f, g0, alpha * 0.7f);

        // Elapsed ticks are divided by 20 (Minecraft's ticks per second) and then by timeScale to
        // give seconds. e = 100 with timeScale 1 prints "T+05.00".
        TessRenderer.drawText(g, TessRenderer.FontPreset.MONO,
            String.format(Locale.ROOT, "T+%05.2f", e / 20f / t.timeScale), x, MARGIN + 41f, 0f, 0.85f, 0.4f,
            colorWithAlpha(0.8f), alpha, 1f);

        final String phase = phaseLabel(e);
        if (phase == null) {
            return;
        }
        // The label fades in over 8 ticks from the start of its own phase, so each new phase label
        // enters afresh.
        final float phaseIn = smoothstep((e - phaseStart(e)) / 8f);
        TessRenderer.drawText(g, TessRenderer.FontPreset.LABEL, phase, w - x, MARGIN + 6f, 1f, 0.9f, 2.2f, colorWithAlpha(0.95f), alpha * phaseIn, 1f);

        final String live = statusText(t, e);
        if (live != null) {
            TessRenderer.drawText(g, TessRenderer.FontPreset.MONO, live, w - x, MARGIN + 21f, 1f, 0.85f, 0.4f, colorWithAlpha(0.8f), alpha * phaseIn, 1f);
        }
    }

    /** Phase start ticks; PHASE_LABELS[i] applies from PHASE_TIMES[i] on. */
    private static final float[] PHASE_TIMES = {
        9f,
        52f,
        118f,
        134f,
        210f,
        248f,
        262f,
        290f,
        336f,
        358f,
        398f,
        426f,
        438f,
        462f,
        474f,
        562f,
    };
    /**
     * Must match PHASE_TIMES in length (16) and order. phaseIndexAt relies on the times rising, so
     * that the last match is the latest phase.
     */
    private static final String[] PHASE_LABELS = {
        "TARGET MARKED",
        "LEAVING EARTH",
        "THE BRANE",
        "THE BULK",
        "THE FOLD",
        "THE THROAT",
        "TRANSIT",
        "ON STATION",
        "DESCENT",
        "OVERHEAD",
        "W-FOLD",
        "CAGE LOCKED",
        "SHEAR LINES",
        "SEVERED",
        "ASCENSION",
        "FOLDED",
    };

    /**
     * Scans all the start times and keeps the last index whose start has been reached. Because the
     * times rise, that is the current phase. Example: e = 300 passes the times 9 through 290,
     * giving index 7, ON STATION. Before tick 9 it returns -1.
     */
    private static int phaseIndexAt(final float e) {
        int idx = -1;
        for (int i = 0; i < PHASE_TIMES.length; i++) {
            if (e >= PHASE_TIMES[i]) {
                idx = i;
            }
        }
        // The first label only shows until tick 40
        if (idx == 0 && e >= 40f) {
            // So ticks 40 to 51 show neither a phase label nor a status line.
            return -1;
        }
        return idx;
    }

    private static String phaseLabel(final float e) {
        final int i = phaseIndexAt(e);
        return i < 0 ? null : PHASE_LABELS[i];
    }

    private static float phaseStart(final float e) {
        final int i = phaseIndexAt(e);
        // With no phase, the tick itself is returned. renderHeader never uses that value, because
        // it stops on a null label first.
        return i < 0 ? e : PHASE_TIMES[i];
    }

    /**
     * Picks a readout by tick window, trying the windows in order. statusText only runs while a
     * phase label exists, so the countdown branch shows only in ticks 9-39 and 426-461.
     */
    private static String statusText(final Tesseract t, final float e) {
        if (e >= 52f && e < 118f) {
            return formatRange(Orbit.rangeKm(e));
        }
        if (e >= 210f && e < 262f) {
            final double[] radial = Orbit.radialOffset(e);
            return String.format(Locale.ROOT, "R %.1f MLY   DEPTH %.1f MLY", radial[0], radial[2]);
        }
        if (e >= 358f && e < 398f) {
            final double[] descent = Orbit.descent(e, t.RADIUS);
            // Altitude goes from metres to km. The span is twice descent[1], passed through the
            // same division by 1000.
            return String.format(Locale.ROOT, "ALT %,.0f KM   SPAN %,.0f KM", descent[0] / 1000.0, descent[1] * 2.0 / 1000.0);
        }
        if (e >= 398f && e < 426f) {
            return String.format(Locale.ROOT, "ALT %,.0f M", Orbit.descent(e, t.RADIUS)[0]);
        }
        if (e >= 474f && e < 562f) {
            int split = 0;
            // Counts the cells whose split tick has passed. At e = 480 with ten split ticks at or
            // below 480, it prints "10 / 64 CELLS".
            for (final int r : TesseractCarver.splitTicks()) {
                split += e >= r ? 1 : 0;
            }
            return String.format(Locale.ROOT, "%02d / 64 CELLS", split);
        }
        if (e >= 562f) {
            return String.format(Locale.ROOT, "%d × %d BLOCKS", t.SIZE, t.SIZE);
        }
        if (e < 462f && (e < 40f || e >= 358f)) {
            // Seconds left until tick 462, when SEVERED shows. e = 440 with timeScale 1 gives 22 /
            // 20 = 1.1, shown as "SHEAR T−01.10".
            final float tMinus = (462f - e) / 20f / t.timeScale;
            return String.format(Locale.ROOT, "SHEAR T\u2212%05.2f", tMinus);
        }
        return null;
    }

    /** RANGE readout in the best-fitting unit; negative input \u2192 dash. */
    static String formatRange(final double km) {
        if (km < 0) {
            return "RANGE \u2014";
        }
        // The divisors are km per astronomical unit and km per light year, and units are tried
        // smallest first. 3e8 km is about 2.005 AU and far under 0.5 LY, so it reads "RANGE 2.0
        // AU". 1e13 km is about 1.06 LY and reads "RANGE 1.1 LY".
        final double au = km / 1.496e8;
        final double ly = km / 9.4607e12;
        if (au < 2.0) {
            return String.format(Locale.ROOT, "RANGE %,.0f KM", km);
        }
        if (ly < 0.5) {
            return String.format(Locale.ROOT, "RANGE %,.1f AU", au);
        }
        if (ly < 1_000) {
            return String.format(Locale.ROOT, "RANGE %,.1f LY", ly);
        }
        if (ly < 1_000_000) {
            return String.format(Locale.ROOT, "RANGE %,.1f KLY", ly / 1_000.0);
        }
        return String.format(Locale.ROOT, "RANGE %,.1f MLY", ly / 1_000_000.0);
    }

    // ---------------------------------------------------------------------
    // 3D phases - star field, reticle and planet markers
    // ---------------------------------------------------------------------

    /** Point -{@code {x,y,z}} → screen pixel and scale via the perspective basis, or null if behind/offscreen. */
    private static float[] projectPoint(final Orbit.ViewBasis basis, final double wx, final double wy, final double wz, final int w, final int h) {
        // Dotted with the basis's forward, right and up axes to get camera-space coordinates.
        final FlightPlan.Lens sys = new FlightPlan.Lens(wx, wy, wz);
        final double depth = sys.dot(basis.forward());
        // Points at or behind the camera plane would flip across the screen or divide by zero, so
        // they are dropped.
        if (depth <= 1e-18) {
            return null;
        }
        // Dividing by depth·tan(fov/2) puts sx and sy in half-screen-heights, with the top and
        // bottom edges at ±1. Both axes scale by h/2, so pixels stay square. The limit 1.9 reaches
        // past the side edges of a 16:9 screen (about 1.78), while 1.05 reaches just beyond the
        // top and bottom.
        final double tan = Math.tan(Math.toRadians(basis.fov()) * 0.5);
        final double sx = sys.dot(basis.right()) / (depth * tan);
        final double sy = sys.dot(basis.up()) / (depth * tan);
        if (Math.abs(sx) > 1.9 || Math.abs(sy) > 1.05) {
            return null;
        }
        // The third value is pixels per world unit at this depth. With fov 90, depth 10 and h 480
        // it is 240 / 10 = 24.
        return new float[] {
            (float) (w / 2.0 + sx * h / 2.0),
            (float) (h / 2.0 - sy * h / 2.0),
            (float) (h / 2.0 / (depth * tan)),
        };
    }

    /** Labelled star field, plus the reticle and planet markers while they are visible. */
    private static void renderStarField(final GuiGraphicsExtractor g, final float e,
        final int w, final int h, final float alpha, final float starFade, final float burstCoverage) {
        final Orbit.ViewBasis basis = Orbit.viewBasis(e);
        // Uses the same dimming factor as the header.
        final float starAlpha = alpha * (1f - Math.max(starFade, burstCoverage));

        // Named background stars
        if (starAlpha > 0.01f) {
            for (final Orbit.Body sf : Orbit.bodies(e)) {
                final float[] sc = projectPoint(basis, sf.position().x(), sf.position().y(), sf.position().z(), w, h);
                if (sc == null) {
                    continue;
                }
                TessRenderer.drawBorder(g, sc[0], sc[1], 9f, 4f, 1f, ((int) (starAlpha * 0.9f * 255f) << 24) | TEXT_COLOR);
                TessRenderer.drawText(g, TessRenderer.FontPreset.LABEL, sf.name(), sc[0] + 16f, sc[1] - 1f, 0f, 0.8f, 1.8f, colorWithAlpha(0.95f), starAlpha, 1f);
                TessRenderer.drawText(g, TessRenderer.FontPreset.MONO, sf.detail(), sc[0] + 16f, sc[1] + 10f, 0f, 0.78f, 0.3f, colorWithAlpha(0.8f), starAlpha, 1f);
            }
        }

        // The reticle and planet markers are drawn over the star field, each taking its own fade
        // as its alpha.
        if (starFade > 0.01f) {
            renderReticle(g, e, w, h, alpha * starFade);
        }
        if (burstCoverage > 0.01f) {
            renderPlanets(g, basis, e, w, h, alpha * burstCoverage);
        }
    }

    /** Centre reticle, shown between ticks 152 and 190; its brackets close in as it grows. */
    private static void renderReticle(final GuiGraphicsExtractor g, final float e, final int w, final int h, final float alpha) {
        // alpha already carries starFade. This narrower window fades the reticle in over ticks
        // 152-160 and out over 182-190.
        final float a = alpha * pulseWindow(e, FADE_IN_START, FADE_IN_START + 8f, FADE_IN_END - 8f, FADE_IN_END);
        if (a <= 0.01f) {
            return;
        }
        final float bracket = 46f;
        final float cx = w / 2f;
        // Raised half a bracket above the screen centre.
        final float cy = h / 2f - bracket / 2f;
        final TessRenderer.ColorSampler ice = TessRenderer.createSampler(e * 0.025f, 2.4f, 0.16f, 1f);

        // Glow, brightening as the reticle grows
        final float grow = smoothstep((e - FADE_IN_START) / 16f);
        // grow runs from 0 to 1 over ticks 152-168, taking the inner glow term from 0.35a to 0.6a.
        TessRenderer.TitleRenderer.drawTitleGlow(g, cx, cy, bracket, ice, a * 0.6f, a * (0.35f + 0.25f * grow));

        // Brackets closing in as it grows
        TessRenderer.TitleRenderer.drawTitle(g, cx, cy, bracket, bracket * 0.55f * (1f - grow), ice, a, 0.9f);
    }

    /**
     * The eight planet markers, staggered in from tick 298: a bracket shrinking onto each planet,
     * then its star name and spectral class.
     */
    private static void renderPlanets(final GuiGraphicsExtractor g, final Orbit.ViewBasis basis, final float e,
        final int w, final int h, final float alpha) {
        // Screen position of the origin; labels go on the side away from it
        final double[] rigelBody = Orbit.transformPoint(e, basis, 0, 0, 0);
        // The origin's screen position decides which side each name plate goes on. If the origin
        // cannot be projected, every plate goes to the right.
        final float[] rigelScreen = rigelBody == null ? null
            : projectPoint(basis, rigelBody[0], rigelBody[1], rigelBody[2], w, h);

        // Planet 2 starts at tick 304 and reaches pAlpha 1 at 311. Values above 1 are left
        // unclamped, because smoothstep and the later clamp cap them.
        for (int i = 0; i < 8; i++) {
            final float pAlpha = (e - FOLD_START - i * STAGGER_STEP) / 7f;
            if (pAlpha <= 0f) {
                continue;
            }
            final double[] planetNode = Sectors.planetState(Sectors.planet(i), e);
            // A marker is skipped while element 3 of the planet state is not positive or element
            // 12 exceeds 0.6.
            if (planetNode[3] <= 0 || planetNode[12] > 0.6) {
                continue;
            }

            final double[] world = Orbit.transformPoint(e, basis, planetNode[0], planetNode[1], planetNode[2]);
            if (world == null) {
                continue;
            }
            final float[] sc = projectPoint(basis, world[0], world[1], world[2], w, h);
            if (sc == null) {
                continue;
            }

            // Projected radius: the state's element 3, times the per-planet scale, times world[3],
            // times projectPoint's pixels-per-unit. It is widened by a factor of 1.3 plus 5 px and
            // never falls below 7 px.
            final float screenR = Math.max(7f, (float) (planetNode[3] * Sectors.PLANET_SCALES[i] * world[3] * sc[2]) * 1.3f + 5f);
            final float eased = smoothstep(pAlpha);
            // The bracket starts 46 px wider than the planet and eases onto it as pAlpha goes from
            // 0 to 1. Over the same ease its colour moves from white to the star's tint.
            final float size = Mth.lerp(eased, screenR + 46f, screenR);
            // Opacity is full from pAlpha 0.5, which is 3.5 ticks after the planet starts.
            final float fade = alpha * Mth.clamp(pAlpha * 2f, 0f, 1f);
            final int key = blendColor(0xFFFFFF, STAR_COLORS[i], eased);

            // Bracket shrinking onto the projected planet
            TessRenderer.drawBorder(g, sc[0], sc[1], size, Mth.clamp(size * 0.45f, 3f, 8f), 1f, (int) (fade * 255f) << 24 | key);

            // Name plate fades in once the bracket has mostly settled
            final float nameA = alpha * smoothstep((pAlpha - 0.7f) / 0.6f);
            // nameA ramps from pAlpha 0.7 to 1.3, about 4.9 to 9.1 ticks after the planet starts.
            if (nameA > 0.01f) {
                // Planets at or right of the origin, or all of them when the origin is unknown,
                // get left-aligned plates on their right. The others get right-aligned plates on
                // their left. Either way the plate sits 7 px outside the bracket.
                final boolean fromRight = rigelScreen == null || sc[0] >= rigelScreen[0];
                final float nx = fromRight ? sc[0] + size + 7f : sc[0] - size - 7f;
                final float anchorX = fromRight ? 0f : 1f;
                TessRenderer.drawText(g, TessRenderer.FontPreset.LABEL, STAR_NAMES[i], nx, sc[1] - 1f, anchorX, 0.8f, 1.8f,
                    TessRenderer.ColorSampler.solid(0xFF000000 | blendColor(TEXT_COLOR, STAR_COLORS[i], 0.35f)), nameA, 1f);
                TessRenderer.drawText(g, TessRenderer.FontPreset.MONO, SPECTRAL_TYPES[i], nx, sc[1] + 10f, anchorX, 0.78f, 0.3f, colorWithAlpha(0.8f), nameA, 1f);
            }
        }
    }

    /**
     * How fully the 16 projected nodes lie on screen and how tall they stand, eased to 0-1;
     * 0 if any node cannot be projected.
     */
    private static float screenCoverage(final Orbit.ViewBasis basis, final float e,
        final int w, final int h) {
        // Unlike projectPoint, this keeps nodes that are off screen. The box can therefore exceed
        // the screen, and the clipped span measures how much of it is visible.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        final double tan = Math.tan(Math.toRadians(basis.fov()) * 0.5);
        for (int n = 0; n < 16; n++) {
            final double[] out = Sectors.nodePosition(n, e);
            final double[] world = Orbit.transformPoint(e, basis, out[0], out[1], out[2]);
            // If any one node fails to transform or lies behind the camera, the whole result is 0.
            if (world == null) {
                return 0f;
            }
            final FlightPlan.Lens sys = new FlightPlan.Lens(world[0], world[1], world[2]);
            final double depth = sys.dot(basis.forward());
            if (depth <= 1e-18) {
                return 0f;
            }
            final float sx = (float) (w / 2.0 + sys.dot(basis.right()) / (depth * tan) * h / 2.0);
            final float sy = (float) (h / 2.0 - sys.dot(basis.up()) / (depth * tan) * h / 2.0);
            minX = Math.min(minX, sx);
            minY = Math.min(minY, sy);
            maxX = Math.max(maxX, sx);
            maxY = Math.max(maxY, sy);
        }
        // Spans are clipped to the screen. A span goes negative when the box lies entirely off one
        // side, and the max below turns that into 0.
        final float spanX = Math.min(maxX, w) - Math.max(minX, 0f);
        final float spanY = Math.min(maxY, h) - Math.max(minY, 0f);
        // Floored at 1 so a degenerate box cannot divide by zero.
        final float area = Math.max((maxX - minX) * (maxY - minY), 1f);
        final float coverage = Math.max(0f, spanX) * Math.max(0f, spanY) / area;
        // Both factors must be high. The visible fraction ramps from 0.55 to 0.65, and the box
        // height ramps from 20% to 28% of the screen. A box fully on screen and 30% tall gives 1.
        // A box 90% visible but only 22% tall gives 1 × smoothstep(0.25) ≈ 0.16.
        return smoothstep((coverage - 0.55f) / 0.10f) * smoothstep(((maxY - minY) / h - 0.20f) / 0.08f);
    }

    /**
     * Lerps each 8-bit channel and drops any alpha byte, so callers OR one back in. Channels
     * truncate: blending 0xFFFFFF with 0xFF6A3A at 0.5 gives 0xFFB49C.
     */
    private static int blendColor(final int a, final int b, final float t) {
        final int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        final int gr = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        final int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (gr << 8) | bl;
    }

    private static void renderPhaseOverlay(final GuiGraphicsExtractor g, final Tesseract t, final float e, final int w, final int h, final float alpha) {
        // Target window. A bracket on the target's screen position closes from 60 to 12 px over
        // ticks 9-17, and its labels fade in over ticks 15-21. If the target has no screen
        // position, nothing is drawn. The early return keeps the title cards and grid out of this
        // window.
        if (e >= 9f && e < 40f) {
            final float[] sc = EffectManager.toScreen(t.getCenter(), g);
            if (sc != null) {
                final float reach = smoothstep((e - 9f) / 8f);
                final float rr = Mth.lerp(reach, 60f, 12f);
                TessRenderer.drawBorder(g, sc[0], sc[1], rr, 6f, 1f, ((int) (alpha * 255f) << 24) | TEXT_COLOR);
                final float la = alpha * smoothstep((e - 9f - 6f) / 6f);
                TessRenderer.drawText(g, TessRenderer.FontPreset.LABEL, "TARGET", sc[0] + rr + 8f, sc[1] - 1f, 0f, 0.85f, 2f, colorWithAlpha(0.95f), la, 1f);
                TessRenderer.drawText(g, TessRenderer.FontPreset.MONO, String.format(Locale.ROOT, "%d × %d   8 × 8 CELLS",
                    t.SIZE, t.SIZE), sc[0] + rr + 8f, sc[1] + 10f, 0f, 0.8f, 0.3f, colorWithAlpha(0.8f), la, 1f);
            }
            return;
        }

        final float cx = w / 2f;
        // Title cards sit 64 px above the screen centre.
        final float cy = h / 2f - 64f;

        final float c1 = e - 462f;
        // SEVERED shows for ticks 462-477.
        if (c1 >= 0 && c1 < 16f) {
            renderTitleCard(g, "SEVERED", "64 CELLS RELEASED", cx, cy, e, c1, 16f, alpha);
        }

        // Four ring cards start 20 ticks apart, at 474, 494, 514 and 534, and each lasts 16 ticks.
        // Ring r reports r·8 + 4 cells, so 4, 12, 20 and 28, which sum to 64.
        for (int ring = 0; ring < 4; ring++) {
            final float cr = e - (474 + ring * 20);
            if (cr >= 0f && cr < 16f) {
                renderTitleCard(g, "ASCENSION", String.format(Locale.ROOT,
                    "RING %d / 4   %d CELLS   LIFT %d\u2013%d   FLOOR \u2212%d",
                    ring + 1, ring * 8 + 4, Math.round(90.0 * t.RADIUS),
                    Math.round(250.0 * t.RADIUS), t.floorDepth(ring)), cx, cy, e, cr, 16f, alpha);
                // The extra line appears only when segmentCount is positive. It fades in over
                // ticks 2-6 of the card and out over ticks 12-16.
                if (t.segmentCount > 0) {
                    TessRenderer.drawText(g, TessRenderer.FontPreset.MONO, String.format(Locale.ROOT,
                        "CEILING EXCEEDED   W-WRAP %d SECTIONS", t.segmentCount), cx, cy + 38f, 0.5f, 0.75f, 0.3f,
                        TessRenderer.createSampler(e * 0.05f, 1.2f, 0.3f, 1f), alpha * pulseWindow(cr, 2f, 6f, 12f, 16f), 0.8f);
                }
            }
        }

        // The grid appears at tick 474, with the first ring card. It fades out over the 20 ticks
        // after 562 and is gone at 582.
        if (e >= 474f && e < 562f + 20f) {
            renderCellGrid(g, e, w, h, alpha * (1f - smoothstep((e - 562f) / 20f)));
        }

        final float af = e - 562f - 30f;
        // FOLDED starts at tick 592. Its span of 1e9 ticks means it never reaches its fade-out in
        // practice.
        if (af >= 0) {
            renderTitleCard(g, "FOLDED", String.format(Locale.ROOT, "64 CELLS   %d BLOCKS   W-AXIS LOCKED",
                t.SIZE), cx, h - 92f, e, af, 1e9f, alpha);
        }
    }

    /**
     * A centred title card: a dark plate behind the heading, an underline that grows out from the
     * centre, and a mono caption fading in.
     *
     * @param eT   ticks since this card started
     * @param span the card's length in ticks; it fades out over the last 5
     */
    private static void renderTitleCard(final GuiGraphicsExtractor g, final String title, final String subtitle,
        final float cx, final float cy, final float globalE, final float eT,
        final float span, final float alpha) {
        // The card fades in over its first 6 ticks and out over its last 5.
        final float a = pulseWindow(eT, 0, 6f, span - 5f, span) * alpha;
        if (a <= 0.01f) {
            return;
        }

        final float enter = smoothstep(eT / 10f);
        final TessRenderer.ColorSampler gradient = TessRenderer.createSampler(globalE * 0.03f, 2.2f, 0.72f, 1f);
        // The heading shrinks from scale 9 to 5.5 over the first 10 ticks.
        final float titleScale = Mth.lerp(enter, 9f, 5.5f);

        // Dark plate behind the heading
        final float plateW = TessRenderer.textWidth(g, TessRenderer.FontPreset.DISPLAY, title, 2.2f, titleScale) * 0.5f + 160f;
        // The plate width follows half the heading's width at its current scale, plus 160.
        TessRenderer.drawVignette(g, cx, cy + 4f, plateW, 52f, a * 0.4f);

        // The heading; its drawn width sets the underline's length
        final float half = TessRenderer.drawText(g, TessRenderer.FontPreset.DISPLAY, title, cx, cy, 0.5f, 2.2f, titleScale, gradient, a, 2f) * 0.5f
            * smoothstep((eT - 2f) / 10f);

        // The underline's half-width grows from 0 at tick 2 to half the drawn heading width at
        // tick 12.
        TessRenderer.drawColorStrip(g, cx - half, cx + half, cy + 9f, 0.75f, gradient, a * 0.8f);

        // The caption fades in over ticks 4-10.
        TessRenderer.drawText(g, TessRenderer.FontPreset.MONO, subtitle, cx, cy + 24f, 0.5f, 0.85f, 0.4f, colorWithAlpha(0.85f), a * smoothstep((eT - 4f) / 6f), 1f);
    }

    /** The 64 cells as an 8 × 8 grid, each lighting up at its split tick. */
    private static void renderCellGrid(final GuiGraphicsExtractor g, final float e, final int w, final int h, final float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        final int[] splits = TesseractCarver.splitTicks();
        final float cell = 5f;
        final float gap = 2f;
        // Eight 5 px cells and seven 2 px gaps make a 54 px square. It is centred horizontally,
        // with its bottom one margin above the bottom of the screen.
        final float size = 8 * cell + 7 * gap;
        final float left = w / 2f - size / 2f;
        final float top = h - MARGIN - size;
        // splitTicks must supply at least 64 entries, one per cell. Cells fill row by row, so cell
        // 19 sits at column 3, row 2.
        for (int cl = 0; cl < 64; cl++) {
            final int col = cl % 8;
            final int row = cl / 8;
            final float waking = smoothstep((e - splits[cl]) / 6f);
            final int hue = TessRenderer.sampleGradient(e * 0.03f + (col + row) * 2.2f / 14f, 0.2f) & 0xFFFFFF;
            final int tint = waking > 0f ? blendColor(TEXT_COLOR, hue, waking) : TEXT_COLOR;
            // A cell that has not split stays plain at 0.2 opacity. Once split, it ramps over 6
            // ticks to 0.95 opacity and toward a gradient hue offset by col + row, so the tint
            // sweeps diagonally across the grid.
            final float ca = alpha * (waking > 0f ? 0.2f + 0.75f * waking : 0.2f);
            TessRenderer.fillRect(g, left + col * (cell + gap), top + row * (cell + gap), cell, cell, ((int) (ca * 255f) << 24) | tint);
        }
    }
}
