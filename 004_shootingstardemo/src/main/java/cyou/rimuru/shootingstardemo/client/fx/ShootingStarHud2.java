/*
 * Draws the time-driven 2D overlay for the shooting-star sequence from one static render call,
 * which uses worldTime to choose between the star catalog with its cross-faded overlays (44 to
 * 358) and the timed phase overlays (before 44 and from 358). Every opacity is a smoothstep-shaped
 * band over worldTime, and this class keeps no state between frames. render computes leftFade and
 * rightFade once per frame. They cross-fade the catalog tags against the target disc and the named
 * star labels, and they also dim the corner header. projectPoint turns camera-space points into
 * screen pixels, and starFieldCoverage repeats that math without clipping to measure how much of
 * the bright-star cloud is in frame.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import java.util.Locale;

import cyou.rimuru.shootingstardemo.star.TesseractSpell;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * HUD overlay for the shooting-star sequence: corner captions, star catalog tags, star labels,
 * title cards and the cell matrix, all keyed to sequence time.
 */
final class ShootingStarHud2 {
    /**
     * Holds RGB only, with no alpha byte; each use ORs an alpha into bits 24 to 31 before drawing.
     */
    private static final int HUD_COLOR = 0xF2F5FA;
    /**
     * Inset from the left and right edges for the header, and from the bottom for the cell matrix.
     */
    private static final float MARGIN = 26.0f;

    /**
     * renderStarLabels indexes this by star number 0 to 7, in step with SPECTRAL_TYPES,
     * STAR_COLORS and StarField.STAR_SIZES, so all of them must keep at least eight entries in the
     * same order.
     */
    private static final String[] STAR_NAMES = {
        "BETELGEUSE", "ANTARES", "ALDEBARAN", "ARCTURUS", "POLARIS", "SIRIUS A", "VEGA", "RIGEL",
    };
    // Spectral class per star.
    private static final String[] SPECTRAL_TYPES = {
        "M1 IA", "M1.5 IAB", "K5 III", "K1.5 III", "F7 IB", "A1 V", "A0 V", "B8 IA",
    };
    /**
     * The RGB tint for each star. The ring blends fully to it at full collapse, and the name label
     * blends 35% toward it.
     */
    private static final int[] STAR_COLORS = {
        0xFF6A3A, 0xFF7840, 0xFF9A55, 0xFFB070, 0xFFF0DA, 0xDCE6FF, 0xD2DEFF, 0xB4C8FF,
    };

    // Window of the target disc.
    private static final float FADE_IN_START = 152.0f;
    /**
     * renderTargetDisc ramps up over the first eight ticks after FADE_IN_START and down over the
     * last eight before FADE_IN_END, so the disc is fully lit from 160 to 182.
     */
    private static final float FADE_IN_END = 190.0f;
    // Star labels wipe in one by one from here, STAR_SPACING apart.
    private static final float SCAN_START = 298.0f;
    /**
     * Star i starts its wipe at SCAN_START + 3i, so star 7 starts at 319; each wipe lasts 7 ticks.
     */
    private static final float STAR_SPACING = 3.0f;

    /**
     * Only static members exist, so no instances are made.
     */
    private ShootingStarHud2() {}

    /**
     * Packs the HUD colour with an 8-bit alpha taken from 0..1; 0.75 gives (int) 191.25 = 191, an
     * alpha byte of 0xBF above 0xF2F5FA.
     */
    private static TitleRenderer.ColorSampler hudColorWithAlpha(float alpha) {
        int a = class_3532.method_15340((int) (alpha * 255.0f), 0, 255);
        return TitleRenderer.ColorSampler.solid(a << 24 | HUD_COLOR);
    }

    /**
     * Cubic ease 3t² − 2t³ with a flat slope at both ends: 0.25 maps to 0.15625 and 0.5 maps to
     * 0.5.
     */
    private static float smoothstep(float t) {
        final float clamped = class_3532.method_15363(t, 0.0f, 1.0f);
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    // Rises from 0 at edge0 to 1 at edge1, then falls from edge2 back to 0 at edge3.
    private static float smoothBand(float t, float edge0, float edge1, float edge2, float edge3) {
        // A rise multiplied by an inverted fall. Each edge pair must differ, or the division by
        // zero makes the float result infinite or NaN. With edges 146 and 152, a time of 149 puts
        // the rise at smoothstep(0.5) = 0.5.
        return smoothstep((t - edge0) / (edge1 - edge0)) * (1.0f - smoothstep((t - edge2) / (edge3 - edge2)));
    }

    // ---- entry point ------------------------------------------------------------------------

    static void render(class_332 drawContext, ClientAccess access, TesseractEffect effect, float worldTime, float fadeIn) {
        final int screenWidth = ScreenScale.scaledWidth(drawContext);
        final int screenHeight = ScreenScale.scaledHeight(drawContext);
        // fadeIn is stretched so the HUD first shows near fadeIn 0.19 and is fully opaque from
        // 0.8125; fadeIn 0.5 gives 0.5, and below the 0.01 cut nothing at all is drawn.
        final float alpha = class_3532.method_15363(fadeIn * 1.6f - 0.3f, 0.0f, 1.0f);
        if (alpha <= 0.01f) {
            return;
        }
        // leftFade is the target disc window: it rises over 146–152 and falls over 208–216.
        final float leftFade = smoothBand(worldTime, 146.0f, 152.0f, 208.0f, 216.0f);
        final float rightFade;
        // rightFade is only evaluated from 290 up to 358. Its smoothstep term rises from 294 to
        // 300, around the first star wipe at 298, and it is scaled by how well the star cloud
        // fills the frame.
        if (worldTime >= SCAN_START - 8.0f && worldTime < 358.0f) {
            final FlightPath.Camera camera = FlightPath.cameraAt(worldTime);
            rightFade = starFieldCoverage(camera, worldTime, screenWidth, screenHeight)
                    * smoothstep((worldTime - SCAN_START + 4.0f) / 6.0f);
        } else {
            rightFade = 0.0f;
        }
        // The header dims by whichever overlay is stronger, so it gives way to the disc or the
        // star labels instead of drawing under them.
        renderHeader(drawContext, effect, worldTime, screenWidth, screenHeight, alpha * (1.0f - Math.max(leftFade, rightFade)));
        // renderPhase covers the opening target marker and every overlay from 358 onward; the
        // catalog owns 44 to 358.
        if (worldTime < 44.0f || worldTime >= 358.0f) {
            renderPhase(drawContext, effect, worldTime, screenWidth, screenHeight, alpha);
        } else {
            renderNearbyStars(drawContext, worldTime, screenWidth, screenHeight, alpha, leftFade, rightFade);
        }
    }

    // ---- caption HUD (corners) --------------------------------------------------------------

    private static void renderHeader(class_332 drawContext, TesseractEffect effect, float worldTime, int screenWidth, int screenHeight, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        // One accent sampler feeds both the strip and the hairline so their colours drift
        // together.
        final TitleRenderer.ColorSampler accent = TitleRenderer.fadeSampler(worldTime * 0.03f, 1.6f, 0.22f, 1.0f);
        // Top left: designation, accent strip, hairline, elapsed time.
        TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.LABEL, "SS-05",
                MARGIN, 32.0f, 0.0f, 0.8f, 2.4f, hudColorWithAlpha(0.75f), alpha, 1.0f);
        // The strip and the hairline both span 11.78 strip widths: the glow is centred at MARGIN +
        // 53.01 and the bar runs from MARGIN to MARGIN + 106.02.
        final float stripWidth = 9.0f;
        TitleRenderer.TitleGlow.drawGlow(drawContext, MARGIN + 11.78f * stripWidth / 2.0f, 38.0f, stripWidth, 0.0f, accent, alpha, 1.0f);
        TitleRenderer.drawGradientBar(drawContext, MARGIN, MARGIN + 11.78f * stripWidth, 53.0f, 0.75f, accent, alpha * 0.7f);
        // Elapsed seconds at 20 ticks per second, scaled by effect.speed; worldTime 100 at speed 1
        // prints T+05.00, since %05.2f pads to five characters.
        TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.MONO,
                String.format(Locale.ROOT, "T+%05.2f", worldTime / 20.0f / effect.speed),
                MARGIN, 67.0f, 0.0f, 0.85f, 0.4f, hudColorWithAlpha(0.8f), alpha, 1.0f);

        // There is no title before 9 or between 40 and 52, and returning here also hides the
        // readout.
        final String section = sectionTitle(worldTime);
        if (section == null) {
            return;
        }
        // Top right, telemetry layout: section designation, then live readouts underneath.
        final float reveal = smoothstep((worldTime - sectionStart(worldTime)) / 8.0f);
        // The title and the readout share reveal, which rises over the 8 ticks after the current
        // section start, so each section change fades its text in.
        TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.LABEL, section,
                screenWidth - MARGIN, 32.0f, 1.0f, 0.9f, 2.2f, hudColorWithAlpha(0.95f), alpha * reveal, 1.0f);
        final String readout = sectionReadout(effect, worldTime);
        if (readout != null) {
            TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.MONO, readout,
                    screenWidth - MARGIN, 47.0f, 1.0f, 0.85f, 0.4f, hudColorWithAlpha(0.8f), alpha * reveal, 1.0f);
        }
    }

    /**
     * Must stay ascending and parallel to SECTION_TITLES, 16 entries each, because sectionIndex
     * takes the last start not after worldTime.
     */
    private static final float[] SECTION_STARTS = {
        9.0f, 52.0f, 118.0f, 134.0f, 210.0f, 248.0f, 262.0f, 290.0f,
        336.0f, 358.0f, 398.0f, 426.0f, 438.0f, 462.0f, 474.0f, 562.0f,
    };
    private static final String[] SECTION_TITLES = {
        "TARGET MARKED", "LEAVING EARTH", "THE BRANE", "THE BULK", "THE FOLD", "THE THROAT",
        "TRANSIT", "ON STATION", "DESCENT", "OVERHEAD", "W-FOLD", "CAGE LOCKED",
        "SHEAR LINES", "SEVERED", "ASCENSION", "FOLDED",
    };

    /**
     * Linear scan that keeps the last matching index: worldTime 250 ends at index 5, THE THROAT,
     * and any time before 9 stays -1.
     */
    private static int sectionIndex(float worldTime) {
        int index = -1;
        for (int i = 0; i < SECTION_STARTS.length; i++) {
            if (worldTime >= SECTION_STARTS[i]) {
                index = i;
            }
        }
        // The first section's label only holds until 40.
        if (index == 0 && worldTime >= 40.0f) {
            return -1;
        }
        return index;
    }

    private static String sectionTitle(float worldTime) {
        final int index = sectionIndex(worldTime);
        return index < 0 ? null : SECTION_TITLES[index];
    }

    /**
     * Falls back to worldTime when there is no section, which makes reveal start at zero;
     * renderHeader only calls this after getting a non-null title.
     */
    private static float sectionStart(float worldTime) {
        final int index = sectionIndex(worldTime);
        return index < 0 ? worldTime : SECTION_STARTS[index];
    }

    // Live readout under the section title, or null when the current section has none.
    private static String sectionReadout(TesseractEffect effect, float worldTime) {
        // Branches are tested in order, so the altitude readouts for 358–426 win over the
        // countdown at the end.
        if (worldTime >= 52.0f && worldTime < 118.0f) {
            return formatRange(FlightPath.rangeAt(worldTime));
        }
        if (worldTime >= 210.0f && worldTime < 262.0f) {
            final double[] arc = FlightPath.foldArcAt(worldTime);
            return String.format(Locale.ROOT, "R %.1f MLY   DEPTH %.1f MLY", arc[0], arc[2]);
        }
        if (worldTime >= 358.0f && worldTime < 398.0f) {
            // Element 0 is shown in km and element 1 is doubled into a span; %,.0f under
            // Locale.ROOT adds comma thousands separators.
            final double[] altitudeSpan = FlightPath.altitudeAndSpanAt(worldTime, effect.tesseractSize);
            return String.format(Locale.ROOT, "ALT %,.0f KM   SPAN %,.0f KM", altitudeSpan[0] / 1000.0, altitudeSpan[1] * 2.0 / 1000.0);
        }
        if (worldTime >= 398.0f && worldTime < 426.0f) {
            return String.format(Locale.ROOT, "ALT %,.0f M", FlightPath.altitudeAndSpanAt(worldTime, effect.tesseractSize)[0]);
        }
        // Cells whose release time has passed.
        if (worldTime >= 474.0f && worldTime < 562.0f) {
            // buildDeadlines is called afresh on every frame. The count is zero-padded to two
            // digits and shown against a fixed 64.
            int cells = 0;
            for (final int deadline : TesseractSpell.buildDeadlines()) {
                if (worldTime >= deadline) {
                    cells++;
                }
            }
            return String.format(Locale.ROOT, "%02d / 64 CELLS", cells);
        }
        if (worldTime >= 562.0f) {
            // From 562 onward this replaces every other readout.
            return String.format(Locale.ROOT, "%d \u00d7 %d BLOCKS", effect.span, effect.span);
        }
        // Earlier branches already claim 358–426, so the countdown shows before 40 and from 426 to
        // 462; at 442 with speed 1 it prints SHEAR T−01.00.
        if (worldTime < 462.0f && (worldTime < 40.0f || worldTime >= 358.0f)) {
            return String.format(Locale.ROOT, "SHEAR T\u2212%05.2f", (462.0f - worldTime) / 20.0f / effect.speed);
        }
        return null;
    }

    // Kilometers, phrased at the scale that fits: km, AU, ly, kly, Mly.
    static String formatRange(double kilometers) {
        // Negative input prints an em dash instead of a number.
        if (kilometers < 0.0) {
            return "RANGE \u2014";
        }
        // The divisors are kilometres per astronomical unit and per light year. For example, 3e8
        // km is about 2.005 AU and 3.2e-5 ly, so it prints RANGE 2.0 AU.
        final double au = kilometers / 1.496e8;
        final double ly = kilometers / 9.4607e12;
        if (au < 2.0) {
            return String.format(Locale.ROOT, "RANGE %,.0f KM", kilometers);
        }
        if (ly < 0.5) {
            return String.format(Locale.ROOT, "RANGE %,.1f AU", au);
        }
        if (ly < 1.0e3) {
            return String.format(Locale.ROOT, "RANGE %,.1f LY", ly);
        }
        if (ly < 1.0e6) {
            return String.format(Locale.ROOT, "RANGE %,.1f KLY", ly / 1.0e3);
        }
        return String.format(Locale.ROOT, "RANGE %,.1f MLY", ly / 1.0e6);
    }

    // Camera-space position into the onscreen frame ([0]=x,[1]=y) and pixels/unit focal length
    // ([2]) -- the projection shared by the catalog tags and the star labels.
    // Horizontal bounds allow labels to run past the screen edge instead of blinking out,
    // vertical stays within onscreen, null when behind the camera or far off-frame.
    private static float[] projectPoint(FlightPath.Camera camera, double px, double py, double pz, int screenWidth, int screenHeight) {
        // Perspective divide: each axis projection is divided by the depth along forward times the
        // tangent of half the field of view.
        final VectorMath.Vec3 p = new VectorMath.Vec3(px, py, pz);
        final double depth = p.dot(camera.forward());
        // Points on or behind the camera plane are dropped before the depth is used as a divisor.
        if (depth <= 1.0e-18) {
            return null;
        }
        final double tanHalfFov = Math.tan(Math.toRadians(camera.fov()) * 0.5);
        final double screenX = p.dot(camera.right()) / (depth * tanHalfFov);
        final double screenY = p.dot(camera.up()) / (depth * tanHalfFov);
        // Both axes are measured in half screen heights, so the 1.9 horizontal limit on an 854×480
        // screen admits x from -29 to 883, a little past each edge.
        if (Math.abs(screenX) > 1.9 || Math.abs(screenY) > 1.05) {
            return null;
        }
        // With fov 90 the tangent is 1, so a point at depth 10 on a 480-high screen gets 24 pixels
        // per unit in element 2.
        return new float[]{
            (float) (screenWidth / 2.0 + screenX * screenHeight / 2.0),
            (float) (screenHeight / 2.0 - screenY * screenHeight / 2.0),
            (float) (screenHeight / 2.0 / (depth * tanHalfFov)),
        };
    }

    // ---- nearby star catalog ----------------------------------------------------------------

    // Catalog tags over the visible stars, cross-faded against the target disc (leftFade) and
    // the named star labels (rightFade).
    private static void renderNearbyStars(class_332 drawContext, float worldTime, int screenWidth, int screenHeight, float alpha, float leftFade, float rightFade) {
        // Computed once per frame and passed on to renderStarLabels.
        final FlightPath.Camera camera = FlightPath.cameraAt(worldTime);

        // The labeled catalog.
        final float overlayAlpha = alpha * (1.0f - Math.max(leftFade, rightFade));
        // Uses the same dimming as the header, so the tags fade out wherever the disc or the named
        // labels take over.
        if (overlayAlpha > 0.01f) {
            for (final FlightPath.CatalogStar star : FlightPath.catalogStarsAt(worldTime)) {
                final float[] onscreen = projectPoint(camera, star.position().x(), star.position().y(), star.position().z(), screenWidth, screenHeight);
                if (onscreen == null) {
                    continue;
                }
                // Catalog tag: the generic white target brackets, then labels to the right.
                TitleRenderer.drawBorder(drawContext, onscreen[0], onscreen[1], 9.0f, 4.0f, 1.0f, ((int) (overlayAlpha * 0.9f * 255.0f) << 24) | HUD_COLOR);
                // The name sits 16 px right of the bracket centre, and the tag sits 11 px below
                // the name.
                TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.LABEL, star.name(), onscreen[0] + 16.0f, onscreen[1] - 1.0f, 0.0f, 0.8f, 1.8f, hudColorWithAlpha(0.95f), overlayAlpha, 1.0f);
                TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.MONO, star.tag(), onscreen[0] + 16.0f, onscreen[1] + 10.0f, 0.0f, 0.78f, 0.3f, hudColorWithAlpha(0.8f), overlayAlpha, 1.0f);
            }
        }

        // Each cross-faded overlay is skipped entirely below the 0.01 cut.
        if (leftFade > 0.01f) {
            renderTargetDisc(drawContext, worldTime, screenWidth, screenHeight, alpha * leftFade);
        }

        if (rightFade > 0.01f) {
            renderStarLabels(drawContext, camera, worldTime, screenWidth, screenHeight, alpha * rightFade);
        }
    }

    // A glowing disc just above screen center; its inner ring closes over the first 16 ticks.
    private static void renderTargetDisc(class_332 drawContext, float worldTime, int screenWidth, int screenHeight, float alpha) {
        // alpha already includes leftFade; this extra band limits the disc to 152–190 and keeps it
        // fully lit from 160 to 182.
        final float visibility = alpha * smoothBand(worldTime, FADE_IN_START, FADE_IN_START + 8.0f, FADE_IN_END - 8.0f, FADE_IN_END);
        if (visibility <= 0.01f) {
            return;
        }
        final float diameter = 46.0f;
        final float centerX = screenWidth / 2.0f;
        // Raised by half of the 46 px diameter so the disc sits above the centre.
        final float centerY = screenHeight / 2.0f - diameter / 2.0f;

        final TitleRenderer.ColorSampler planet = TitleRenderer.fadeSampler(worldTime * 0.025f, 2.4f, 0.16f, 1.0f);
        // collapse runs from 0 to 1 between 152 and 168. Over that time the inner ring argument
        // shrinks from 25.3 to 0, and the solid glow's second opacity grows from 0.35 to 0.6 of
        // visibility.
        final float collapse = smoothstep((worldTime - FADE_IN_START) / 16.0f);
        TitleRenderer.TitleGlow.drawSolidGlow(drawContext, centerX, centerY, diameter, planet, visibility * 0.6f, visibility * (0.35f + 0.25f * collapse));
        TitleRenderer.TitleGlow.drawGlow(drawContext, centerX, centerY, diameter, diameter * 0.55f * (1.0f - collapse), planet, visibility, 0.9f);
    }

    // The named nearby stars, each collapsing from a wide ring onto its disc in turn, then
    // labeled with name and spectral class.
    private static void renderStarLabels(class_332 drawContext, FlightPath.Camera camera, float worldTime, int screenWidth, int screenHeight, float alpha) {
        // Projected origin: labels lean away from it.
        final double[] sunCenter = FlightPath.toCameraSpace(worldTime, camera, 0.0, 0.0, 0.0);
        // When the origin cannot be projected, sun is null and every label goes to the right.
        final float[] sun = sunCenter == null ? null : projectPoint(camera, sunCenter[0], sunCenter[1], sunCenter[2], screenWidth, screenHeight);
        for (int star = 0; star < 8; star++) {
            // localScan is 0 at each star's start and 1 seven ticks later; for example, star 2
            // starts at 304.
            final float localScan = (worldTime - SCAN_START - star * STAR_SPACING) / 7.0f;
            if (localScan <= 0.0f) {
                continue;
            }
            // Stars failing either check below are skipped; otherwise elements 0 to 2 become the
            // position to convert into camera space.
            final double[] now = StarField.stateAt(StarField.nearbyStar(star), worldTime);
            if (now[3] <= 0.0 || now[12] > 0.6) {
                continue;
            }
            final double[] starCenter = FlightPath.toCameraSpace(worldTime, camera, now[0], now[1], now[2]);
            final float[] onscreen = starCenter == null ? null :
                    projectPoint(camera, starCenter[0], starCenter[1], starCenter[2], screenWidth, screenHeight);
            if (onscreen == null) {
                continue;
            }

            // The star size in pixels is the product of the state's element 3, the per-star size,
            // element 3 of the camera-space result, and the pixels-per-unit from projectPoint.
            final float truePixels = (float) (now[3] * StarField.STAR_SIZES[star] * starCenter[3] * onscreen[2]);
            // The 7 px floor keeps tiny or distant stars marked; 10 true pixels gives 18.
            final float starDiameter = Math.max(7.0f, truePixels * 1.3f + 5.0f);

            // The wipe: the ring collapses down to the disc while shifting from white to the star's color.
            final float collapse = smoothstep(localScan);
            final float discDiameter = class_3532.method_16439(collapse, starDiameter + 46.0f, starDiameter);
            // The ring's own alpha factor reaches 1 once localScan hits 0.5, halfway through the
            // wipe.
            final float streamerAlpha = alpha * class_3532.method_15363(localScan * 2.0f, 0.0f, 1.0f);
            final int smearColor = blendColor(0xFFFFFF, STAR_COLORS[star], collapse);
            final int arm = (int) (streamerAlpha * 255.0f);
            // Corner length is 45% of the ring diameter, bounded by the 3 and 8 arguments.
            TitleRenderer.drawBorder(drawContext, onscreen[0], onscreen[1], discDiameter, class_3532.method_15363(discDiameter * 0.45f, 3.0f, 8.0f), 1.0f, (arm << 24) | smearColor);

            // Name and class fade in once the ring has mostly collapsed.
            final float labelAlpha = alpha * smoothstep((localScan - 0.7f) / 0.6f);
            // Labels start at localScan 0.7 and are fully opaque at 1.3, which is 4.9 to 9.1 ticks
            // after the star's start, so they follow the collapse.
            if (labelAlpha <= 0.01f) {
                continue;
            }
            // Label on the side away from the projected origin when it is onscreen.
            final boolean goRight = sun == null || onscreen[0] >= sun[0];
            // The label is offset by the full ring diameter plus 7 px from the centre. On the left
            // side the anchor switches to 1, the value the header uses for its right-margin text.
            final float labelX = goRight ? onscreen[0] + discDiameter + 7.0f : onscreen[0] - discDiameter - 7.0f;
            final float anchorX = goRight ? 0.0f : 1.0f;
            // The name tint is the HUD colour blended 35% toward the star colour and made opaque;
            // labelAlpha alone does the fading.
            TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.LABEL, STAR_NAMES[star], labelX, onscreen[1] - 1.0f, anchorX, 0.8f, 1.8f, TitleRenderer.ColorSampler.solid(0xFF000000 | blendColor(HUD_COLOR, STAR_COLORS[star], 0.35f)), labelAlpha, 1.0f);
            TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.MONO, SPECTRAL_TYPES[star], labelX, onscreen[1] + 10.0f, anchorX, 0.78f, 0.3f, hudColorWithAlpha(0.8f), labelAlpha, 1.0f);
        }
    }

    // How fully the 16 bright stars' screen bounding box fills the viewport (0..1); 0 as soon
    // as any of them cannot be projected.
    private static float starFieldCoverage(FlightPath.Camera camera, float worldTime, int screenWidth, int screenHeight) {
        // The bounds start inverted so the first star sets them.
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        final double tanHalfFov = Math.tan(Math.toRadians(camera.fov()) * 0.5);
        // Repeats projectPoint's math without its off-frame cut, so the box may extend beyond the
        // screen; a single unprojectable star zeroes the result.
        for (int i = 0; i < 16; i++) {
            final double[] local = StarField.brightStarPosition(i, worldTime);
            final double[] world = FlightPath.toCameraSpace(worldTime, camera, local[0], local[1], local[2]);
            if (world == null) {
                return 0.0f;
            }
            final VectorMath.Vec3 p = new VectorMath.Vec3(world[0], world[1], world[2]);
            final double depth = p.dot(camera.forward());
            if (depth <= 1.0e-18) {
                return 0.0f;
            }
            final float x = (float) (screenWidth / 2.0 + (p.dot(camera.right()) / (depth * tanHalfFov)) * screenHeight / 2.0);
            final float y = (float) (screenHeight / 2.0 - (p.dot(camera.up()) / (depth * tanHalfFov)) * screenHeight / 2.0);
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x);
            bottom = Math.max(bottom, y);
        }
        // Area is floored at 1 so a box collapsed to a point or line cannot divide by zero.
        final float spread = Math.max((right - left) * (bottom - top), 1.0f);
        // ox and oy are the box's overlap with the screen on each axis. On 854×480, a box from -73
        // to 927 across and 90 to 390 down gives ox 854, oy 300 and boxInFrame 0.854, with a
        // height ratio of 0.625, so both fades are full.
        final float ox = Math.max(0.0f, Math.min(right, screenWidth) - Math.max(left, 0.0f));
        final float oy = Math.max(0.0f, Math.min(bottom, screenHeight) - Math.max(top, 0.0f));
        // Fraction of the cloud's bounding box inside the viewport.
        final float boxInFrame = ox * oy / spread;
        // Fades in as that fraction passes 0.55 to 0.65 ...
        final float fillFade = smoothstep((boxInFrame - 0.55f) / 0.1f);
        // ... and as the box height passes 20% to 28% of the viewport height.
        final float bulkFade = smoothstep(((bottom - top) / screenHeight - 0.2f) / 0.08f);
        return fillFade * bulkFade;
    }

    /**
     * Produces RGB only. Each channel of the two colours goes through the same three-argument call
     * with amount and is truncated by the int cast, so callers OR in alpha themselves.
     */
    private static int blendColor(int fromColor, int toColor, float amount) {
        final int fr = fromColor >> 16 & 0xFF, fg = fromColor >> 8 & 0xFF, fb = fromColor & 0xFF;
        final int tr = toColor >> 16 & 0xFF, tg = toColor >> 8 & 0xFF, tb = toColor & 0xFF;
        return ((int) class_3532.method_16439(amount, fr, tr) << 16)
                | ((int) class_3532.method_16439(amount, fg, tg) << 8)
                | (int) class_3532.method_16439(amount, fb, tb);
    }

    // ---- the 8x8 cell matrix ----------------------------------------------------------------

    // One square per cell, lighting up after its release time.
    private static void renderCellMatrix(class_332 drawContext, float worldTime, int screenWidth, int screenHeight, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        // Indexed by cell 0 to 63, so the array needs at least 64 entries.
        final int[] deadlines = TesseractSpell.buildDeadlines();
        final float cellSize = 5.0f;
        final float gap = 2.0f;
        final float pitch = cellSize + gap;
        // Eight 5 px cells with seven 2 px gaps make a 54 px square, centred horizontally with its
        // bottom edge MARGIN above the screen bottom.
        final float gridSize = 8 * cellSize + 7 * gap;
        final float startX = screenWidth / 2.0f - gridSize / 2.0f;
        final float startY = screenHeight - MARGIN - gridSize;
        for (int cell = 0; cell < 64; cell++) {
            // Cells are laid out row by row: cell 10 is column 2, row 1.
            final int column = cell % 8;
            final int row = cell / 8;
            // t rises over the 6 ticks after the cell's deadline, and t > 0 selects the released
            // branch. The palette phase shifts with column + row, so colours run along diagonals.
            final float t = smoothstep((worldTime - deadlines[cell]) / 6.0f);
            // Released cells take a palette color that drifts with time and grid position.
            final int accent = TitleRenderer.paletteColor(worldTime * 0.03f + (column + row) * 2.2f / 14.0f, 0.2f) & 0xFFFFFF;
            // Unreleased cells stay plain HUD colour at 20% alpha. Released cells climb to 95%
            // alpha at t = 1 while blending fully to the accent.
            final int cellColor = t > 0.0f
                    ? ((int) (alpha * (0.2f + 0.75f * t) * 255.0f) << 24) | blendColor(HUD_COLOR, accent, t)
                    : ((int) (alpha * 0.2f * 255.0f) << 24) | HUD_COLOR;
            TitleRenderer.drawScaledPixel(drawContext, startX + column * pitch, startY + row * pitch, cellSize, cellSize, cellColor);
        }
    }

    // Timed overlays outside the star catalog window: target marker, title cards and the cell matrix.
    private static void renderPhase(class_332 drawContext, TesseractEffect effect, float worldTime, int screenWidth, int screenHeight, float alpha) {
        // Target marker with the grid legend.
        if (worldTime >= 9.0f && worldTime < 40.0f) {
            final float[] ground = StarEffects.projectToScreen(effect.getBottomCenter(), drawContext);
            if (ground != null) {
                // The bracket size eases from the 60 argument toward 12 over the first 8 ticks.
                final float barLength = class_3532.method_16439(smoothstep((worldTime - 9.0f) / 8.0f), 60.0f, 12.0f);
                TitleRenderer.drawBorder(drawContext, ground[0], ground[1], barLength, 6.0f, 1.0f, ((int) (alpha * 255.0f) << 24) | HUD_COLOR);
                // The label and the grid legend fade in from 15 to 21.
                final float labelAlpha = alpha * smoothstep((worldTime - 9.0f - 6.0f) / 6.0f);
                TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.LABEL, "TARGET", ground[0] + barLength + 8.0f, ground[1] - 1.0f, 0.0f, 0.85f, 2.0f, hudColorWithAlpha(0.95f), labelAlpha, 1.0f);
                TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.MONO,
                        String.format(Locale.ROOT, "%d \u00d7 %d   8 \u00d7 8 CELLS", effect.span, effect.span),
                        ground[0] + barLength + 8.0f, ground[1] + 10.0f, 0.0f, 0.8f, 0.3f, hudColorWithAlpha(0.8f), labelAlpha, 1.0f);
            }
            // Returns even when the ground point cannot be projected, so nothing else in this
            // method draws between 9 and 40.
            return;
        }

        // Title cards sit above screen center.
        final float centerX = screenWidth / 2.0f;
        // Cards are centred 64 px above the middle of the screen.
        final float centerY = screenHeight / 2.0f - 64.0f;

        final float throughT = worldTime - 462.0f;
        // The SEVERED card lasts 16 ticks, from 462 to 478, overlapping the first ring card at
        // 474.
        if (throughT >= 0.0f && throughT < 16.0f) {
            renderTitleCard(drawContext, "SEVERED", "64 CELLS RELEASED", centerX, centerY, worldTime, throughT, 16.0f, alpha);
        }

        // One card per ring, 20 ticks apart.
        for (int ring = 0; ring < 4; ring++) {
            // Rings start at 474, 494, 514 and 534; their cell counts of 4, 12, 20 and 28 sum to
            // 64.
            final float ringT = worldTime - (474 + ring * 20);
            if (ringT >= 0.0f && ringT < 16.0f) {
                // The LIFT figures are 90 and 250 scaled by tesseractSize and rounded, so size 1
                // prints 90–250.
                renderTitleCard(drawContext, "ASCENSION",
                        String.format(Locale.ROOT, "RING %d / 4   %d CELLS   LIFT %d\u2013%d   FLOOR \u2212%d",
                                ring + 1, 8 * ring + 4,
                                Math.round(90.0 * effect.tesseractSize),
                                Math.round(250.0 * effect.tesseractSize),
                                effect.getCellDepth(ring)),
                        centerX, centerY, worldTime, ringT, 16.0f, alpha);

                // The warning line appears only when boxCount is positive. It rises over ticks 2–6
                // of the card and falls over ticks 12–16.
                if (effect.boxCount > 0) {
                    TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.MONO,
                            String.format(Locale.ROOT, "CEILING EXCEEDED   W-WRAP %d SECTIONS", effect.boxCount),
                            centerX, centerY + 38.0f, 0.5f, 0.75f, 0.3f, TitleRenderer.fadeSampler(worldTime * 0.05f, 1.2f, 0.3f, 1.0f), alpha * smoothBand(ringT, 2.0f, 6.0f, 12.0f, 16.0f), 0.8f);
                }
            }
        }

        // Cell matrix, fading out from 562.
        if (worldTime >= 474.0f && worldTime < 582.0f) {
            // Fully visible until 562, then fades over 20 ticks, which is why drawing stops at
            // 582.
            final float memoryAlpha = alpha * (1.0f - smoothstep((worldTime - 562.0f) / 20.0f));
            renderCellMatrix(drawContext, worldTime, screenWidth, screenHeight, memoryAlpha);
        }

        // Final card, near the bottom, held indefinitely.
        if (worldTime >= 592.0f) {
            // t is worldTime - 592, so the card fades in from 592 to 598. The huge lifetime puts
            // its fade-out beyond any practical time.
            renderTitleCard(drawContext, "FOLDED",
                    String.format(Locale.ROOT, "64 CELLS   %d BLOCKS   W-AXIS LOCKED", effect.span),
                    centerX, screenHeight - 92.0f, worldTime, worldTime - 562.0f - 30.0f, 1_000_000_000.0f, alpha);
        }
    }

    private static void renderTitleCard(class_332 drawContext, String title, String subtitle, float centerX, float centerY, float worldTime, float t, float lifetime, float alpha) {
        // Fades in over the first 6 ticks and out over the last 5; for a 16-tick card that is 0–6
        // and 11–16.
        final float visibility = alpha * smoothBand(t, 0.0f, 6.0f, lifetime - 5.0f, lifetime);
        if (visibility <= 0.01f) {
            return;
        }
        final float appear = smoothstep(t / 10.0f);
        final TitleRenderer.ColorSampler centerStripe = TitleRenderer.fadeSampler(worldTime * 0.03f, 2.2f, 0.72f, 1.0f);

        // fontScale moves between the 9 and 5.5 arguments as appear runs over the first 10 ticks.
        final float fontScale = class_3532.method_16439(appear, 9.0f, 5.5f);
        // The glow width is half the title's width at the current scale plus 160.
        TitleRenderer.drawRadialGlow(drawContext, centerX, centerY + 4.0f, TitleRenderer.textWidth(drawContext, TitleRenderer.FontStyle.DISPLAY, title, 2.2f, fontScale) * 0.5f + 160.0f, 52.0f, visibility * 0.4f);
        // Takes half the value drawText returns and grows it by smoothstep from t = 2 to t = 12,
        // so the underline opens outward from the centre.
        final float titleHalf = TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.DISPLAY, title, centerX, centerY, 0.5f, 2.2f, fontScale, centerStripe, visibility, 2.0f) * 0.5f * smoothstep((t - 2.0f) / 10.0f);
        TitleRenderer.drawGradientBar(drawContext, centerX - titleHalf, centerX + titleHalf, centerY + 9.0f, 0.75f, centerStripe, visibility * 0.8f);
        // The subtitle fades in from t = 4 to t = 10, after the title.
        TitleRenderer.drawText(drawContext, TitleRenderer.FontStyle.MONO, subtitle, centerX, centerY + 24.0f, 0.5f, 0.85f, 0.4f, hudColorWithAlpha(0.85f), visibility * smoothstep((t - 4.0f) / 6.0f), 1.0f);
    }
}
