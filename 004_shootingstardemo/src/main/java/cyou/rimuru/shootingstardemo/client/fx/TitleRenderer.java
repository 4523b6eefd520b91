/*
 * Draws the title screen's text and title art. Palette colors are blended after squaring each
 * channel, and text is split into per-character components in whichever baked font size best fits
 * the on-screen pixel scale. Each glyph vertex is recolored by a ColorSampler as it passes through
 * a wrapping vertex consumer. Textured title quads, glow strips, radial shading and gradient bars
 * are written between beginTexture or beginColorQuads and endQuads, which must be paired because
 * the begin helpers switch blend and depth state and endQuads turns depth testing back on.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_757;

import org.joml.Matrix4f;

final class TitleRenderer {
    // Baked font sizes per face; a size of 10 corresponds to an on-screen scale of 1.0.
    private static final int[] FONT_SIZES = {10, 15, 20, 30, 40, 60};
    private static final float BASELINE_OFFSET = 7;

    /**
     * Packs 0xF0 into both 16-bit halves; it is passed as the final argument of every glyph draw.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private TitleRenderer() {}

    /**
     * Maps a position in the run to packed ARGB. u runs across the run and v runs down it, and the
     * callers in this class pass values in [0, 1].
     */
    interface ColorSampler {
        int at(float u, float v);

        static ColorSampler solid(int color) {
            // Ignores the position; the outline passes use it with opaque black.
            return (u, v) -> color;
        }
    }

    // --- Palette sampling ------------------------------------------------------------------------

    static int paletteColor(float x, float highlight) {
        // x is a position on a looped palette. The integer part picks an entry and the fraction
        // blends toward the next one, so with four entries x = 2.5 mixes entries 2 and 3 halfway,
        // and x = -0.25 wraps to 3.75.
        int count = TesseractEffect.PALETTE.length;
        // A floor-based modulo keeps negative x in [0, count), where Java's % would leave it
        // negative.
        float wrapped = x - (float) Math.floor(x / count) * count;
        int base = (int) wrapped;
        float frac = wrapped - base;
        // Smoothstep eases the blend: a fraction of 0.25 gives t = 0.15625, and 0.5 stays 0.5.
        float t = frac * frac * (3.0F - 2.0F * frac);
        // wrapped can round up to exactly count for tiny negative x, so base % count keeps the
        // index in range.
        int colorA = TesseractEffect.PALETTE[base % count];
        int colorB = TesseractEffect.PALETTE[(base + 1) % count];

        // Channels are squared before mixing, so blends avoid the dark midpoints of a straight
        // byte lerp. The shifted values still carry higher bytes, which channelToLinear masks off.
        float r = channelToLinear(colorA >> 16);
        float g = channelToLinear(colorA >> 8);
        float b = channelToLinear(colorA);
        r += (channelToLinear(colorB >> 16) - r) * t;
        g += (channelToLinear(colorB >> 8) - g) * t;
        b += (channelToLinear(colorB) - b) * t;

        // highlight lerps each channel toward white: 0 keeps the palette color and 1 gives pure
        // white.
        r += (1.0F - r) * highlight;
        g += (1.0F - g) * highlight;
        b += (1.0F - b) * highlight;
        // Alpha is forced opaque here; fadeSampler and the vertex consumers supply the real alpha.
        return 0xFF000000 | (linearToByte(r) << 16) | (linearToByte(g) << 8) | linearToByte(b);
    }

    /**
     * Walks the palette along the run. u advances indexPerU entries and v adds at most 0.35 of an
     * entry, so the colors shift slightly from top to bottom. With startIndex 1 and indexPerU 2,
     * the point u = 0.5, v = 0 samples palette position 2.
     */
    static ColorSampler fadeSampler(float startIndex, float indexPerU, float highlight, float opacity) {
        // Opacity is converted once per sampler. 1.0 gives 255, and values outside [0, 1] clamp.
        int alphaBits = class_3532.method_15340((int) (opacity * 255.0F), 0, 255) << 24;
        return (u, v) -> alphaBits | (paletteColor(startIndex + u * indexPerU + v * 0.35F, highlight) & 0x00FFFFFF);
    }

    /**
     * Squaring roughly undoes a gamma of 2; masking lets callers pass unshifted ARGB words.
     */
    private static float channelToLinear(int channel) {
        float normalized = (channel & 0xFF) / 255.0F;
        return normalized * normalized;
    }

    /**
     * Takes the square root to invert channelToLinear and adds 0.5 to round, so 0.25 gives 128.
     * Clamping first keeps an overshooting highlight in range.
     */
    private static int linearToByte(float linear) {
        return class_3532.method_15340((int) (Math.sqrt(class_3532.method_15363(linear, 0.0F, 1.0F)) * 255.0 + 0.5), 0, 255);
    }

    // --- Font face selection and text layout -----------------------------------------------------

    enum FontStyle {
        /**
         * height is the face's glyph height in font units. yOffset comes to 11.2 for DISPLAY and
         * 6.65 for LABEL and MONO, and it sets where the vertical color gradient starts.
         */
        DISPLAY("display", 16.0F),
        LABEL("label", 9.5F),
        MONO("mono", 9.5F);

        /**
         * Holds one style per FONT_SIZES entry at the same index, so a size index picks the
         * matching baked font.
         */
        private final class_2583[] styles = new class_2583[FONT_SIZES.length];
        final float yOffset;

        FontStyle(String key, float height) {
            for (int i = 0; i < FONT_SIZES.length; i++) {
                styles[i] = class_2583.field_24360.method_27704(
                        new class_2960("shooting_star_demo", "tess_" + key + "_" + FONT_SIZES[i] + "_mc1201"));
            }
            yOffset = height * 0.7F;
        }
    }

    /**
     * glyphs holds one component per code point. offsets gives each component's left edge in font
     * units, and width includes spacing between glyphs but none after the last.
     */
    private record TextLayout(class_2561[] glyphs, float[] offsets, float width) {}

    /**
     * Returns physical pixels per GUI unit. The square root of the absolute determinant of the
     * pose's upper-left 2x2 gives its uniform scale: a pose scaled by 2 on both axes yields 2, and
     * rotation leaves it unchanged. That scale is then multiplied by the factor from
     * method_22683().method_4495().
     */
    private static float pixelScale(class_332 graphics) {
        Matrix4f m = graphics.method_51448().method_23760().method_23761();
        float s00 = m.m00();
        float s11 = m.m11();
        float s01 = m.m01();
        float s10 = m.m10();
        float guiScale = (float) Math.sqrt(Math.abs(s00 * s11 - s01 * s10));
        return guiScale * (float) class_310.method_1551().method_22683().method_4495();
    }

    /**
     * desired is measured so that 1.0 means size 10. The strict comparison keeps the smaller size
     * on ties, so 2.5 picks 20 rather than 30. Values below 1 pick index 0 and values above 6 pick
     * the last entry.
     */
    private static int nearestSizeIndex(float desired) {
        int best = 0;
        for (int i = 1; i < FONT_SIZES.length; i++) {
            if (Math.abs(FONT_SIZES[i] / 10.0F - desired) < Math.abs(FONT_SIZES[best] / 10.0F - desired)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Each code point becomes its own styled component so letterSpacing can be inserted between
     * glyphs. codePoints() keeps surrogate pairs together, and empty text gives width 0.
     */
    private static TextLayout layoutText(FontStyle face, int sizeIndex, String text, float letterSpacing) {
        class_327 font = class_310.method_1551().field_1772;
        class_2583 style = face.styles[sizeIndex];
        int[] codepoints = text.codePoints().toArray();
        class_2561[] glyphs = new class_2561[codepoints.length];
        float[] offsets = new float[codepoints.length];
        float width = 0.0F;
        for (int i = 0; i < codepoints.length; i++) {
            glyphs[i] = class_2561.method_43470(Character.toString(codepoints[i])).method_27696(style);
            offsets[i] = width;
            // Spacing is added only between glyphs. For "AB" with spacing 1, B starts at width(A)
            // + 1 and the total is width(A) + 1 + width(B).
            width += font.method_27527().method_27488(glyphs[i]) + (i < codepoints.length - 1 ? letterSpacing : 0.0F);
        }
        return new TextLayout(glyphs, offsets, width);
    }

    /**
     * Picks the size exactly as drawText does, so the measured width matches what gets drawn. Font
     * units are scaled by emPx into GUI units.
     */
    static float textWidth(class_332 graphics, FontStyle face, String text, float emPx, float letterSpacing) {
        TextLayout layout = layoutText(face, nearestSizeIndex(pixelScale(graphics) * emPx), text, letterSpacing);
        return layout.width * emPx;
    }

    /**
     * Returns the drawn width in GUI units, or 0 when nothing is drawn. The shadow argument shifts
     * the run left by that fraction of its width, so 0.5 centers it on emX and 1 right-aligns it.
     */
    static float drawText(class_332 graphics, FontStyle face, String text, float emX, float emY, float emPx,
                          float letterSpacing, float shadow, ColorSampler color, float opacity, float glow) {
        // 0.004 is about one alpha step out of 255; below it the text would be invisible anyway.
        if (opacity <= 0.004F || text.isEmpty()) {
            return 0.0F;
        }
        float scale = pixelScale(graphics);
        // The size is picked from the physical size, so baked glyphs land close to 1:1 on screen
        // pixels. A pixel scale of 3 with emPx 1 asks for 3.0 and picks size 30.
        TextLayout layout = layoutText(face, nearestSizeIndex(scale * emPx), text, letterSpacing);
        float width = layout.width * emPx;

        // The pose is copied so the translate and scale stay local. Glyphs are laid out in font
        // units and scaled by emPx.
        Matrix4f matrix = new Matrix4f(graphics.method_51448().method_23760().method_23761())
                .translate(emX - width * shadow, emY - BASELINE_OFFSET * emPx, 0.0F)
                .scale(emPx, emPx, 1.0F);
        // This value becomes the consumer's gradientTop, and face.yOffset becomes its height. v
        // therefore runs from 0 at BASELINE_OFFSET - yOffset to 1 at BASELINE_OFFSET; for LABEL
        // that is 0.35 to 7.
        float gradientHeight = BASELINE_OFFSET - face.yOffset;

        graphics.method_51452();
        class_310 client = class_310.method_1551();
        class_4597.class_4598 buffers = client.method_22940().method_23000();
        // Any glow above zero draws a 0.9 GUI-unit black ring, divided by emPx because the matrix
        // is scaled. Glow above 1 adds a 2.4-unit ring. With glow 1.5 and opacity 1, the rings get
        // alphas 0.28 and 0.08.
        if (glow > 0.0F) {
            ColorSampler glowColor = ColorSampler.solid(0xFF000000);
            drawOutline(buffers, matrix, layout, glowColor, 0.9F / emPx, gradientHeight, face.yOffset,
                    opacity * Math.min(glow, 1.0F) * 0.28F);
            if (glow > 1.0F) {
                drawOutline(buffers, matrix, layout, glowColor, 2.4F / emPx, gradientHeight, face.yOffset,
                        opacity * (glow - 1.0F) * 0.16F);
            }
        }
        // The colored fill is drawn after the outlines so it sits on top of them.
        drawGlyphs(buffers, matrix, layout, color, gradientHeight, face.yOffset, opacity);
        buffers.method_22993();
        return width;
    }

    /**
     * Draws eight copies of the run, offset in 45-degree steps around a circle of the given radius
     * in font units. Each copy is a full glyph pass.
     */
    private static void drawOutline(class_4597 buffers, Matrix4f matrix, TextLayout layout, ColorSampler color,
                                    float radius, float gradientHeight, float yOffset, float opacity) {
        for (int direction = 0; direction < 8; direction++) {
            double angle = direction * Math.PI / 4.0;
            Matrix4f offset = new Matrix4f(matrix).translate((float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius, 0.0F);
            drawGlyphs(buffers, offset, layout, color, gradientHeight, yOffset, opacity);
        }
    }

    /**
     * Each glyph is drawn at its own font-unit offset with y 0, so the positions the consumer sees
     * are relative to the start of the run. That lets u = x / width span the whole run rather than
     * one glyph.
     */
    private static void drawGlyphs(class_4597 buffers, Matrix4f matrix, TextLayout layout, ColorSampler color,
                                   float gradientHeight, float yOffset, float opacity) {
        class_327 font = class_310.method_1551().field_1772;
        // A new consumer wraps every buffer the font requests, so the lastX and lastY state is
        // never shared between layers.
        class_4597 colored = layer -> new ColorGradientConsumer(
                buffers.getBuffer(layer), color, layout.width, gradientHeight, yOffset, opacity);
        for (int i = 0; i < layout.glyphs.length; i++) {
            // The base color -1 is opaque white. ColorGradientConsumer discards its RGB and uses
            // only its alpha.
            font.method_22942(layout.glyphs[i].method_30937(), layout.offsets[i], 0.0F, -1,
                    false, matrix, colored, class_327.class_6415.field_33993, 0, FULL_BRIGHT);
        }
    }

    // Recolors glyph vertices, sampling the color from each vertex's position within the text run.
    private static final class ColorGradientConsumer implements class_4588 {
        private final class_4588 delegate;
        private final ColorSampler color;
        private final float gradientWidth;
        private final float gradientTop;
        private final float gradientHeight;
        private final float opacity;
        /**
         * Remembers the most recent position so the color call that follows can sample at it. This
         * relies on each vertex's position being written before its color.
         */
        private float lastX;
        private float lastY;

        ColorGradientConsumer(class_4588 delegate, ColorSampler color, float gradientWidth,
                              float gradientTop, float gradientHeight, float opacity) {
            this.delegate = delegate;
            this.color = color;
            this.gradientWidth = gradientWidth;
            this.gradientTop = gradientTop;
            this.gradientHeight = gradientHeight;
            this.opacity = opacity;
        }

        @Override
        public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
            lastX = x;
            lastY = y;
            delegate.method_22918(matrix, x, y, z);
            // Returning the wrapper instead of the delegate's result keeps chained calls going
            // through it, so the color call is still intercepted.
            return this;
        }

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            lastX = (float) x;
            lastY = (float) y;
            delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            // The 0.001 floor avoids dividing by zero on a zero-width run. With x = 30 on a
            // 60-wide run, u = 0.5.
            float u = class_3532.method_15363(lastX / Math.max(gradientWidth, 0.001F), 0.0F, 1.0F);
            // v uses the gradientTop and gradientHeight passed in from drawGlyphs. For LABEL, y =
            // 7 gives (7 - 0.35) / 6.65 = 1.
            float v = class_3532.method_15363((lastY - gradientTop) / gradientHeight, 0.0F, 1.0F);
            int argb = color.at(u, v);
            // Alpha multiplies the sampler's alpha, the incoming alpha and opacity: 255 * 255 /
            // 255 * 0.5 gives 127. The incoming RGB is discarded.
            int alpha = class_3532.method_15340((int) ((argb >>> 24) * a / 255.0F * opacity), 0, 255);
            delegate.method_1336((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, alpha);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_22917(int u, int v) {
            delegate.method_22917(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public void method_1344() {
            delegate.method_1344();
        }

        @Override
        public void method_22901(int x, int y, int z, int w) {
            delegate.method_22901(x, y, z, w);
        }

        @Override
        public void method_35666() {
            delegate.method_35666();
        }
    }

    // --- Title texture and glow ------------------------------------------------------------------

    static final class TitleGlow {
        static final float GLOW_INSET = 0.2F;
        static final float GLOW_SPAN = 11.78F;
        static final float GLOW_SOFTNESS = 0.7F;
        static final float GLOW_OFFSET = 0.6F;
        /**
         * Heights in pixels of the baked title textures; drawTitle picks the entry closest to the
         * physical size.
         */
        private static final int[] GLOW_SIZES = {16, 24, 40, 60, 90, 135, 200};
        /**
         * Number of columns in each strip, each colored separately at its edges.
         */
        private static final int GLOW_STEPS = 24;

        private TitleGlow() {}

        // Draws the baked title texture closest to the on-screen size, with an optional dark outline.
        static void drawTitle(class_332 graphics, float emX, float emY, float size,
                              float glowHeight, ColorSampler color, float opacity, float glow) {
            if (opacity <= 0.004F) {
                return;
            }
            float scale = pixelScale(graphics);
            // desired is the title's size in physical pixels. On a tie, the smaller texture wins,
            // so 20 picks 16 over 24.
            float desired = size * scale;
            int index = 0;
            for (int i = 1; i < GLOW_SIZES.length; i++) {
                if (Math.abs(GLOW_SIZES[i] - desired) < Math.abs(GLOW_SIZES[index] - desired)) {
                    index = i;
                }
            }
            class_2960 title = new class_2960("shooting_star_demo",
                    "textures/gui/tess_title_" + GLOW_SIZES[index] + ".png");

            float padding = GLOW_INSET * size;
            float height = 1.4F * size;
            // left and width are symmetric about emX, so the quad spans 6.09 sizes on each side.
            // Its top sits 0.2 sizes above emY and it is 1.4 sizes tall.
            float left = emX - 6.0899997F * size;
            float top = emY - padding;
            float width = 12.179999F * size;
            // This is the v value where drawBevelSegment splits its upper and lower strips.
            float softness = 0.64285713F;

            class_287 quads = beginTexture(graphics, title);
            Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
            // Eight black copies are offset 1.1 GUI units at 45-degree steps, each at opacity *
            // glow * 0.2. The colored pass comes last, so it covers them.
            if (glow > 0.0F) {
                ColorSampler glowColor = ColorSampler.solid(0xFF000000);
                float offset = 1.1F;
                for (int direction = 0; direction < 8; direction++) {
                    double angle = direction * Math.PI / 4.0;
                    drawBevelSegment(quads, matrix, left + (float) Math.cos(angle) * offset,
                            top + (float) Math.sin(angle) * offset, width, height, softness, glowHeight,
                            glowColor, opacity * glow * 0.2F);
                }
            }
            drawBevelSegment(quads, matrix, left, top, width, height, softness, glowHeight, color, opacity);
            endQuads(quads);
        }

        /**
         * The upper part (v from 0 to softness) is shifted right by half of fontSize and the lower
         * part is shifted left by the same amount, which shears the two halves apart. drawTitle
         * passes glowHeight as fontSize, so a value of 2 moves them +1 and -1.
         */
        private static void drawBevelSegment(class_287 quads, Matrix4f matrix, float left, float top,
                                             float width, float height, float softness, float fontSize,
                                             ColorSampler color, float opacity) {
            drawBevelStrip(quads, matrix, left + fontSize * 0.5F, top, width, height, 0.0F, softness,
                    GLOW_INSET, color, opacity);
            drawBevelStrip(quads, matrix, left - fontSize * 0.5F, top, width, height, softness, 1.0F,
                    GLOW_INSET, color, opacity);
        }

        // Textured strip split into GLOW_STEPS columns, each column edge colored from the sampler.
        private static void drawBevelStrip(class_287 quads, Matrix4f matrix, float left, float top,
                                           float width, float height, float v0, float v1, float inset,
                                           ColorSampler color, float opacity) {
            // f0 is the inset's share of the full span. Sampler u is remapped so 0 to 1 covers
            // only the interior, and the margins clamp to the edge colors. With inset 0.2, f0 is
            // about 0.0164 and the first column edge maps to about -0.017, which glowColor clamps
            // to 0.
            float f0 = inset / (GLOW_SPAN + 2.0F * inset);
            for (int i = 0; i < GLOW_STEPS; i++) {
                float a = i / (float) GLOW_STEPS;
                float b = (i + 1) / (float) GLOW_STEPS;
                float i0 = (a - f0) / (1.0F - 2.0F * f0);
                float i1 = (b - f0) / (1.0F - 2.0F * f0);
                // The vertices are written top-left, bottom-left, bottom-right, top-right. Texture
                // u runs straight across from a to b, so only the colors are remapped.
                addVertexUv(quads, matrix, left + width * a, top + height * v0, a, v0,
                        glowColor(color, i0, v0, opacity));
                addVertexUv(quads, matrix, left + width * a, top + height * v1, a, v1,
                        glowColor(color, i0, v1, opacity));
                addVertexUv(quads, matrix, left + width * b, top + height * v1, b, v1,
                        glowColor(color, i1, v1, opacity));
                addVertexUv(quads, matrix, left + width * b, top + height * v0, b, v0,
                        glowColor(color, i1, v0, opacity));
            }
        }

        // Samples the color at clamped coordinates and scales its alpha by the opacity.
        private static int glowColor(ColorSampler color, float u, float v, float opacity) {
            // Coordinates are clamped here because the inset remapping pushes them outside [0, 1].
            // An opacity above 1 saturates alpha at 255.
            int argb = color.at(class_3532.method_15363(u, 0.0F, 1.0F),
                    class_3532.method_15363(v, 0.0F, 1.0F));
            int alpha = class_3532.method_15340((int) ((argb >>> 24) * opacity), 0, 255);
            return (alpha << 24) | (argb & 0x00FFFFFF);
        }

        // Radial ambient wash behind the title, then the glow texture strip.
        static void drawGlow(class_332 graphics, float emX, float pileY, float rawAdvance,
                             ColorSampler color, float ambient, float glowAmount) {
            float rawSize = rawAdvance;
            float centerY = pileY + rawSize * 0.5F;
            // The ambient wash is centered half a size below pileY, with half-widths of 7.29 sizes
            // across and 1.5 sizes down.
            if (ambient > 0.004F) {
                float radiusX = 7.29F * rawSize;
                float radiusY = 1.5F * rawSize;
                TitleRenderer.drawRadialGlow(graphics, emX, centerY, radiusX, radiusY, ambient);
            }
            if (glowAmount <= 0.004F) {
                return;
            }

            class_2960 texture = new class_2960("shooting_star_demo", "textures/gui/tess_title_glow.png");
            class_287 quads = beginTexture(graphics, texture);
            Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
            // The rectangle is centered on emX, 12.98 sizes wide, and runs from 0.6 sizes above
            // pileY to 1.6 below it.
            float pocketTop = -0.6F * rawSize;
            float pocketHeight = 2.2F * rawSize;
            float pocketLeft = -6.49F * rawSize;
            float pocketWidth = 12.98F * rawSize;
            float inset = 0.6F;
            // The strip is a single band with sampler v fixed at 0.5, so its color changes only
            // across the width. glowAmount serves as the opacity.
            drawBevelStrip(quads, matrix, emX + pocketLeft, pileY + pocketTop, pocketWidth,
                    pocketHeight, 0.0F, 1.0F, inset,
                    (u, v) -> color.at(u, 0.5F), glowAmount);
            endQuads(quads);
        }
    }

    // --- Shared flat-geometry helpers ------------------------------------------------------------

    private static class_287 beginTexture(class_332 graphics, class_2960 texture) {
        graphics.method_51452();
        class_310.method_1551().method_1531().method_4619(texture).method_4527(true, false);
        // Blending is enabled and depth testing disabled so quads composite in the order they are
        // drawn; endQuads turns depth testing back on.
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        class_287 quads = class_289.method_1348().method_1349();
        // addVertexUv writes position, texture coordinate and color in that order to fill quads
        // opened here. Color-only quads from beginColorQuads are filled by addVertex instead.
        quads.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        return quads;
    }

    private static class_287 beginColorQuads(class_332 graphics) {
        graphics.method_51452();
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        class_287 quads = class_289.method_1348().method_1349();
        quads.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        return quads;
    }

    private static void addVertexUv(class_287 quads, Matrix4f matrix, float x, float y, float u, float v, int argb) {
        quads.method_22918(matrix, x, y, 0).method_22913(u, v)
                .method_1336((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                .method_1344();
    }

    private static void addVertex(class_287 quads, Matrix4f matrix, float x, float y, int argb) {
        quads.method_22918(matrix, x, y, 0)
                .method_1336((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                .method_1344();
    }

    private static void endQuads(class_287 quads) {
        // Finishes and draws the batch, then re-enables depth testing. Blending stays enabled.
        class_286.method_43433(quads.method_1326());
        RenderSystem.enableDepthTest();
    }

    // Horizontal gradient bar, split into up to 32 color steps.
    static void drawGradientBar(class_332 graphics, float x0, float x1, float y, float height,
                                ColorSampler color, float opacity) {
        // Uses one step per 12 units of length, clamped to between 1 and 32: 100 units give 8
        // steps, 500 give 32 and 5 give 1. abs lets x1 lie left of x0.
        int steps = Math.max(1, Math.min(32, (int) (Math.abs(x1 - x0) / 12.0F)));
        class_287 quads = beginColorQuads(graphics);
        Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
        for (int i = 0; i < steps; i++) {
            float fromT = i / (float) steps;
            float toT = (i + 1) / (float) steps;
            // Each step samples its two edges at v = 0.5, and the color interpolates linearly
            // between them.
            int a = withAlpha(color.at(fromT, 0.5F), opacity);
            int b = withAlpha(color.at(toT, 0.5F), opacity);
            float fromX = x0 + (x1 - x0) * fromT;
            float toX = x0 + (x1 - x0) * toT;
            addVertex(quads, matrix, fromX, y, a);
            addVertex(quads, matrix, fromX, y + height, a);
            addVertex(quads, matrix, toX, y + height, b);
            addVertex(quads, matrix, toX, y, b);
        }
        endQuads(quads);
    }

    private static int withAlpha(int argb, float opacity) {
        int alpha = class_3532.method_15340((int) ((argb >>> 24) * opacity), 0, 255);
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    // Draws an L-shaped bracket at each of the four corners around the cell center.
    static void drawBorder(class_332 graphics, float cellX, float cellY, float frame, float bar, float outer, int darkArgb) {
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 picks the right side and bit 1 the bottom, so corner 3 is bottom-right.
            float signX = (corner & 1) == 0 ? -1.0F : 1.0F;
            float signY = (corner & 2) == 0 ? -1.0F : 1.0F;
            float cornerX = cellX + signX * frame;
            float cornerY = cellY + signY * frame;
            // Both arms start at the corner point and extend toward the cell center. With frame
            // 10, bar 1 and outer 4 around (0, 0), the top-left bracket is a 1x4 rectangle and a
            // 4x1 rectangle, both at (-10, -10).
            drawScaledPixel(graphics, cornerX - (signX > 0 ? bar : 0), cornerY - (signY > 0 ? outer : 0), bar, outer, darkArgb);
            drawScaledPixel(graphics, cornerX - (signX > 0 ? outer : 0), cornerY - (signY > 0 ? bar : 0), outer, bar, darkArgb);
        }
    }

    // Elliptical black glow built from a grid of quads; alpha fades to zero at the edges.
    static void drawRadialGlow(class_332 graphics, float centerX, float centerY, float radiusX, float radiusY, float opacity) {
        int segments = 24;
        int rings = 6;
        class_287 quads = beginColorQuads(graphics);
        Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
        // Covers [-1, 1] in both directions with 24 columns across and 6 rows down, mapped onto
        // the box of half-widths radiusX and radiusY.
        for (int ring = 0; ring < segments; ring++) {
            float glow0 = 2.0F * ring / segments - 1.0F;
            float glow1 = 2.0F * (ring + 1) / segments - 1.0F;
            for (int band = 0; band < rings; band++) {
                float from = 2.0F * band / rings - 1.0F;
                float to = 2.0F * (band + 1) / rings - 1.0F;
                addVertex(quads, matrix, centerX + glow0 * radiusX, centerY + from * radiusY, radialAlpha(glow0, from, opacity));
                addVertex(quads, matrix, centerX + glow0 * radiusX, centerY + to * radiusY, radialAlpha(glow0, to, opacity));
                addVertex(quads, matrix, centerX + glow1 * radiusX, centerY + to * radiusY, radialAlpha(glow1, to, opacity));
                addVertex(quads, matrix, centerX + glow1 * radiusX, centerY + from * radiusY, radialAlpha(glow1, from, opacity));
            }
        }
        endQuads(quads);
    }

    // Alpha-only color for a point in [-1, 1]², smoothly falling to zero at the edges.
    private static int radialAlpha(float u, float v, float opacity) {
        // Each axis fades as f = 1 - u*u eased by f * (2 - f): 1 at the center, 0.9375 at u = 0.5
        // and 0 at the border. Multiplying both axes gives zero along the whole box edge. RGB
        // stays 0, so the glow is black.
        float fadeU = 1.0F - u * u;
        float fadeV = 1.0F - v * v;
        return class_3532.method_15340((int) (opacity * fadeU * (2.0F - fadeU) * fadeV * (2.0F - fadeV) * 255.0F), 0, 255) << 24;
    }

    // Fills a rectangle at fractional coordinates by scaling an 8x8 fill.
    static void drawScaledPixel(class_332 graphics, float left, float top, float width, float height, int argb) {
        class_4587 stack = graphics.method_51448();
        // The push and pop leave the pose as it was. Scaling a fixed 8x8 fill allows fractional
        // sizes: a width of 1.5 scales x by 0.1875.
        stack.method_22903();
        stack.method_46416(left, top, 0.0F);
        stack.method_22905(width / 8.0F, height / 8.0F, 1.0F);
        graphics.method_25294(0, 0, 8, 8, argb);
        stack.method_22909();
    }
}
