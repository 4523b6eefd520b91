package cyou.rimuru.shootingstardemo.client.fx;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_11719;
import net.minecraft.class_11767;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_8030;
import net.minecraft.class_9848;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Shared text, title, gradient-bar, vignette and border rendering.
 *
 * <p>Text is drawn glyph by glyph from the bundled {@code tess_*} fonts, picking the font size
 * that best matches the on-screen scale, and tinted per vertex by a {@link ColorSource}.
 */
final class TextEffects {

    /**
     * Font atlas sizes in pixels. Size 10 counts as scale 1, so SIZES[i] / 10 is the on-screen
     * scale each atlas suits best. TextStyle keeps one font per entry, in this order.
     */
    private static final int[] SIZES = {10, 15, 20, 30, 40, 60};

    /** Baseline of the atlas glyphs, in font pixels from the top. */
    private static final float BASELINE = 7f;

    /** Packed full-bright light value passed to glyph rendering. */
    private static final int FULL_BRIGHT = 15728880;

    /** A bundled typeface: its fonts per atlas size and the slot size its glyphs fill. */
    enum TextStyle {
        DISPLAY("display", 16f),
        LABEL("label", 9.5f),
        MONO("mono", 9.5f);

        private final class_11719[] fonts = new class_11719[SIZES.length];
        private final class_2583[] style = new class_2583[SIZES.length];
        /** Content height of the typeface's glyphs, in font pixels. */
        final float baselineOffset;

        TextStyle(String fontName, float slotSize) {
            for (int i = 0; i < SIZES.length; i++) {
                fonts[i] = new class_11719.class_11721(class_2960.method_60655("shooting_star_demo",
                        "tess_" + fontName + "_" + SIZES[i]));
                style[i] = class_2583.field_24360.method_27704(fonts[i]);
            }
            // Glyph content height is 70% of the slot. For example, DISPLAY gives 16 * 0.7 = 11.2
            // and LABEL gives 9.5 * 0.7 = 6.65.
            baselineOffset = slotSize * 0.7f;
        }
    }

    /** Color at a position: u across the text or bar, v down it, both 0..1. */
    interface ColorSource {
        /** @param u horizontal position 0..1; {@code v} vertical position 0..1 for 2D sources. */
        int at(float u, float v);

        static ColorSource solid(int color) {
            return (u, v) -> color;
        }
    }

    private TextEffects() {}

    /**
     * Palette color at a looping position: neighbouring palette entries blended in squared
     * (roughly linear) space, then lifted toward white by {@code saturation}.
     */
    static int paletteColor(float motionT, float saturation) {
        int n = TesseractScene.PALETTE.length;
        // Wraps motionT into [0, n), negative values included. For example, with n entries, -0.25
        // maps to n - 0.25.
        float t = motionT - n * (float) Math.floor(motionT / n);
        int i = (int) t;
        float f = t - i;
        // Smoothstep, so the blend eases in and out at each palette entry. For example, f = 0.25
        // becomes 0.15625, and 0.5 stays 0.5.
        f = f * f * (3.0f - 2.0f * f);
        // The % n keeps the index in range if float rounding leaves t exactly equal to n, as
        // happens for tiny negative motionT.
        int c0 = TesseractScene.PALETTE[i % n];
        int c1 = TesseractScene.PALETTE[(i + 1) % n];
        float r0 = linearChannel(c0 >> 16), g0 = linearChannel(c0 >> 8), b0 = linearChannel(c0);
        float r1 = linearChannel(c1 >> 16), g1 = linearChannel(c1 >> 8), b1 = linearChannel(c1);
        float r = r0 + (r1 - r0) * f;
        float g = g0 + (g1 - g0) * f;
        float b = b0 + (b1 - b0) * f;
        // Saturation 0 keeps the blended color and 1 gives white. The result is always opaque.
        r = r + (1.0f - r) * saturation;
        g = g + (1.0f - g) * saturation;
        b = b + (1.0f - b) * saturation;
        return 0xFF000000 | toChannel(r) << 16 | toChannel(g) << 8 | toChannel(b);
    }

    /**
     * Gradient color source: the palette walked along u at {@code motionRate}, with a small
     * offset by v.
     */
    static ColorSource gradient(float motionT, float motionRate, float saturation, float alpha) {
        // Alpha is clamped to 0..255 before shifting. For example, alpha 0.5 gives 127 << 24.
        // Alpha above 1 gives 255.
        int alphaBits = class_3532.method_15340((int) (alpha * 255.0f), 0, 255) << 24;
        // paletteColor always sets alpha to 0xFF, so its alpha is masked off before the caller's
        // alpha is ORed in.
        return (u, v) -> alphaBits | paletteColor(motionT + u * motionRate + v * 0.35f, saturation) & 0x00FFFFFF;
    }

    /** 8-bit channel to a squared 0..1 value. */
    private static float linearChannel(int channel) {
        float c = (channel & 0xFF) / 255.0f;
        return c * c;
    }

    /** Squared 0..1 value back to an 8-bit channel. */
    private static int toChannel(float value) {
        // Clamping before sqrt keeps out-of-range blends from turning into NaN. The + 0.5 rounds.
        // For example, 0.25 gives sqrt 0.5, which becomes 128.
        return class_3532.method_15340((int) (Math.sqrt(class_3532.method_15363(value, 0.0f, 1.0f)) * 255.0 + 0.5), 0, 255);
    }

    // =====================================================================
    // Text — sizes are targets in GUI space, matched against the current
    // on-screen scale to pick the closest font size.
    // =====================================================================

    private record GlyphLayout(List<class_11767> glyphs, float width) {}

    /** GUI-to-physical pixel scale factor of the current pose. */
    private static float pixelScale(class_332 graphics) {
        Matrix3x2f m = new Matrix3x2f(graphics.method_51448());
        // The square root of the determinant is the pose's uniform scale. For example, a scale of
        // 2 on both axes gives det 4, so the result is 2. The abs keeps mirrored poses positive.
        return (float) Math.sqrt(Math.abs(m.m00() * m.m11() - m.m01() * m.m10()))
                * class_310.method_1551().method_22683().method_4495();
    }

    /** Atlas whose size/10 nearest-matches the target scale. */
    private static int nearestSizeIndex(float scale) {
        int best = 0;
        for (int i = 1; i < SIZES.length; i++) {
            // Strict < keeps the smaller atlas on ties. For example, scale 2.5 is equally far from
            // 20 and 30 and picks 20, while 2.4 also picks 20.
            if (Math.abs(SIZES[i] / 10f - scale) < Math.abs(SIZES[best] / 10f - scale)) {
                best = i;
            }
        }
        return best;
    }

    private static GlyphLayout layoutText(TextStyle ts, int sizeIndex, String text, float extraTracking) {
        class_327 font = class_310.method_1551().field_1772;
        class_2583 style = ts.style[sizeIndex];
        List<class_11767> glyphs = new ArrayList<>();
        class_327.class_11464 sink = new class_327.class_11464() {
            @Override
            public void method_71797(class_11767.class_12238 glyph) {
                glyphs.add(glyph);
            }
        };
        float width = 0f;
        // Iterates code points, so a surrogate pair becomes one glyph rather than two halves.
        // Empty text yields no glyphs and width 0.
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            // One glyph per call, placed at the running advance plus tracking.
            class_2561 piece = class_2561.method_43470(Character.toString(cps[i])).method_27696(style);
            font.method_71795(piece.method_30937(), width, 0f, -1, false, false, 0).method_71801(sink);
            // Width is in font units of the chosen atlas and is unscaled. Tracking goes between
            // glyphs only, not after the last one.
            width += font.method_27527().method_27488(piece) + (i < cps.length - 1 ? extraTracking : 0);
        }
        return new GlyphLayout(glyphs, width);
    }

    /**
     * Measures (and auto-sizes) string for the given style/target — callers can centre text
     * before drawing it.
     */
    static float drawText(class_332 graphics, TextStyle ts, String text, float targetSize, float extraTracking) {
        // Nothing is submitted here. It returns the same width drawGlowText would report for these
        // arguments, in GUI units.
        return layoutText(ts, nearestSizeIndex(pixelScale(graphics) * targetSize), text, extraTracking).width * targetSize;
    }

    /**
     * Draws text at (anchorX, anchorY), aligned by {@code align} (0 left .. 1 right), colored by
     * {@code colors}, with an optional dark aura; returns the drawn width.
     */
    static float drawGlowText(class_332 graphics, TextStyle ts, String text,
            float anchorX, float anchorY, float align, float targetSize, float extraTracking,
            ColorSource colors, float alpha, float aura) {
        // 0.004 is just above 1/255, so alpha below it would round to invisible.
        if (alpha <= 0.004f || text.isEmpty()) return 0f;
        float scale = pixelScale(graphics);
        int sizeIndex = nearestSizeIndex(scale * targetSize);
        GlyphLayout layout = layoutText(ts, sizeIndex, text, extraTracking);
        float totalWidth = layout.width * targetSize;
        // Moves the baseline onto anchorY and shifts left by align times the width, so 0.5 centres
        // the text. The scale means glyph coordinates below stay in font units.
        Matrix3x2f base = new Matrix3x2f(graphics.method_51448())
                .translate(anchorX - totalWidth * align, anchorY - BASELINE * targetSize)
                .scale(targetSize);
        // Vertex v is measured from this line over baselineOffset font pixels. For DISPLAY that is
        // 7 - 11.2 = -4.2.
        float baselineOffset = BASELINE - ts.baselineOffset;
        // Shadows are submitted before the glyphs so the glyphs draw over them.
        if (aura > 0.0f) {
            ColorSource black = ColorSource.solid(0xFF000000);
            // The radius is divided by targetSize because the pose is already scaled by it. The
            // ring therefore sits 0.9 GUI px out at any size.
            drawShadow(graphics, base, layout, black, 0.9f / targetSize, baselineOffset, ts.baselineOffset, alpha * Math.min(aura, 1.0f) * 0.28f);
            // Aura up to 1 fades in the inner ring. Above 1 it adds a wider 2.4 px ring, which
            // reaches full strength at aura 2.
            if (aura > 1.0f) {
                drawShadow(graphics, base, layout, black, 2.4f / targetSize, baselineOffset, ts.baselineOffset, alpha * (aura - 1.0f) * 0.16f);
            }
        }
        for (class_11767 glyph : layout.glyphs) {
            graphics.field_59826.method_71997(new GlyphElement(base, glyph, colors, layout.width, baselineOffset, ts.baselineOffset, alpha));
        }
        return totalWidth;
    }

    /**
     * Stamps the glyphs eight times around a circle of {@code radius}: a soft dark outline.
     * Radius is in font pixels.
     */
    private static void drawShadow(class_332 graphics, Matrix3x2f base, GlyphLayout layout, ColorSource black, float radius, float rise, float gradientHeight, float alpha) {
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4;
            Matrix3x2f t = new Matrix3x2f(base).translate((float) Math.cos(ang) * radius, (float) Math.sin(ang) * radius);
            for (class_11767 glyph : layout.glyphs) {
                graphics.field_59826.method_71997(new GlyphElement(t, glyph, black, layout.width, rise, gradientHeight, alpha));
            }
        }
    }

    /** One glyph, its vertex colors taken from the line's color source. */
    private record GlyphElement(Matrix3x2fc pose, class_11767 glyph, ColorSource colors, float lineWidth, float yOffset, float gradientHeight, float alpha) implements class_11244 {
        @Override
        public void method_70917(class_4588 buffer) {
            // Glyph vertices pass through TintedConsumer so every color they write is replaced by
            // the line's source.
            glyph.method_73403(new Matrix4f().mul(pose), new TintedConsumer(buffer, this), FULL_BRIGHT, true);
        }

        @Override
        public RenderPipeline comp_4055() {
            return glyph.method_73400();
        }

        @Override
        public class_11231 comp_4056() {
            return class_11231.method_70902(glyph.comp_4629(), RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
        }

        @Override
        public class_8030 comp_4069() {
            return null;
        }

        @Override
        public class_8030 comp_4274() {
            return null;
        }
    }

    /** Forwards to the real buffer, replacing colors with samples of the element's color source at each vertex. */
    private static final class TintedConsumer implements class_4588 {
        private final class_4588 delegate;
        private final GlyphElement element;
        /**
         * Last vertex position in local font units, which are the same units as lineWidth. Colors
         * depend on a position having been written first.
         */
        private float x, y;

        TintedConsumer(class_4588 delegate, GlyphElement element) {
            this.delegate = delegate;
            this.element = element;
        }

        @Override
        public class_4588 method_22918(Matrix4fc pose, float px, float py, float pz) {
            x = px;
            y = py;
            delegate.method_22918(pose, px, py, pz);
            return this;
        }

        @Override
        public class_4588 method_22912(float px, float py, float pz) {
            // Track the position for the color lookup.
            x = px;
            y = py;
            delegate.method_22912(px, py, pz);
            return this;
        }

        @Override
        public class_4588 method_39415(int color) {
            // The max avoids division by zero when the line has zero width.
            float u = class_3532.method_15363(x / Math.max(element.lineWidth, 0.001f), 0.0f, 1.0f);
            float v = class_3532.method_15363((y - element.yOffset) / element.gradientHeight, 0.0f, 1.0f);
            int c = element.colors.at(u, v);
            // Final alpha is source alpha times the glyph's own alpha times element alpha. For
            // example, 255, 255 and 0.5 give 127.
            int a = class_3532.method_15340((int) ((c >>> 24) * (color >>> 24) / 255.0f * element.alpha), 0, 255);
            delegate.method_39415((a << 24) | (c & 0x00FFFFFF));
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            // The component form goes through the tinted path too, so neither color call bypasses
            // the source.
            return method_39415(class_9848.method_61324(a, r, g, b));
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            delegate.method_60796(u, v);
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
        public class_4588 method_75298(float depth) {
            delegate.method_75298(depth);
            return this;
        }
    }

    // =====================================================================
    // Title — pre-rendered tess_title_*.png textures, drawn as two sheared,
    // vertex-tinted strips, plus a glow texture and a vignette behind it.
    // =====================================================================

    static final class TitleRenderer {
        /** Title width in units of the target size. */
        static final float TITLE_WIDTH = 11.78f;
        /** Offset of the title's top above its anchor, in units of the target size. */
        static final float TITLE_OFFSET_Y = 0.2f;
        static final float TITLE_ALPHA = 0.7f;

        /** Title atlases (tess_title_*.png), available heights, px. */
        private static final int[] TITLE_SIZES = {16, 24, 40, 60, 90, 135, 200};

        private static final int SEGMENTS = 24;
        /** Overshoot of the glow above the title, in units of the target size. */
        static final float GLOW_OFFSET = 0.6f;

        private TitleRenderer() {}

        static void drawTitle(class_332 graphics, float anchorCenterX, float centerY, float targetSize, float shift, ColorSource colors, float alpha, float aura) {
            if (alpha <= 0.004f) return;
            float scale = targetSize * pixelScale(graphics);
            int sizeIndex = 0;
            for (int i = 1; i < TITLE_SIZES.length; i++) {
                // Title atlases are matched by pixel height, not size / 10. For example,
                // targetSize 20 at scale 2 is 40 px, which picks index 2.
                if (Math.abs(TITLE_SIZES[i] - scale) < Math.abs(TITLE_SIZES[sizeIndex] - scale)) sizeIndex = i;
            }
            class_2960 atlas = class_2960.method_60655("shooting_star_demo", "textures/gui/tess_title_" + TITLE_SIZES[sizeIndex] + ".png");
            GpuTextureView view = class_310.method_1551().method_1531().method_4619(atlas).method_71659();
            // 6.09 is half of the 12.18 width, so the title is centred on anchorCenterX.
            float left = anchorCenterX - 6.0899997f * targetSize;
            float top = centerY - TITLE_OFFSET_Y * targetSize;
            float width = 12.179999f * targetSize;
            float height = 1.4f * targetSize;
            // Vertical split point of the texture between the two sheared strips.
            float r1 = 0.64285713f;
            Matrix3x2f base = new Matrix3x2f(graphics.method_51448());
            if (aura > 0.0f) {
                ColorSource black = ColorSource.solid(0xFF000000);
                // This offset is in GUI units and is not divided by targetSize. The outline
                // therefore stays 1.1 px regardless of title size.
                float rd = 1.1f;
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4;
                    drawTitleStrip(graphics, view, base, left + (float) Math.cos(ang) * rd, top + (float) Math.sin(ang) * rd, width, height, r1, shift, black, alpha * aura * 0.20f);
                }
            }
            drawTitleStrip(graphics, view, base, left, top, width, height, r1, shift, colors, alpha);
        }

        /**
         * Draws the title as two strips split at {@code r1}: the upper strip shifted right by
         * {@code shift/2}, the lower one left by {@code shift/2}.
         */
        private static void drawTitleStrip(class_332 graphics, GpuTextureView view, Matrix3x2f base,
                float left, float top, float width, float height, float r1, float shift, ColorSource colors, float alpha) {
            // The upper part of the texture, 0..r1, moves right and the lower part, r1..1, moves
            // left. Shift 0 rejoins them.
            drawTitleEdge(graphics, view, base, left + shift * 0.5f, top, width, height, 0.0f, r1, colors, alpha);
            drawTitleEdge(graphics, view, base, left - shift * 0.5f, top, width, height, r1, 1.0f, colors, alpha);
        }

        private static void drawTitleEdge(class_332 graphics, GpuTextureView view, Matrix3x2f base,
                float x, float y, float width, float height, float vTop, float vBottom, ColorSource colors, float alpha) {
            // Horizontal padding of the texture, so the colors span only the lettering.
            float pad = 0.016420363f;
            // 24 quads per strip turn the color source into a piecewise-linear gradient.
            for (int i = 0; i < SEGMENTS; i++) {
                float u1b = i / (float) SEGMENTS;
                float u2b = (i + 1) / (float) SEGMENTS;
                graphics.field_59826.method_71997(new TitleQuad(base, view,
                        x + width * u1b, y + height * vTop, x + width * u2b, y + height * vBottom, u1b, vTop, u2b, vBottom,
                        sampleTinted(colors, (u1b - pad) / (1.0f - 2 * pad), vTop, alpha), sampleTinted(colors, (u1b - pad) / (1.0f - 2 * pad), vBottom, alpha),
                        sampleTinted(colors, (u2b - pad) / (1.0f - 2 * pad), vTop, alpha), sampleTinted(colors, (u2b - pad) / (1.0f - 2 * pad), vBottom, alpha)));
            }
        }

        private static int sampleTinted(ColorSource colors, float u, float v, float alpha) {
            int c = colors.at(class_3532.method_15363(u, 0.0f, 1.0f), class_3532.method_15363(v, 0.0f, 1.0f));
            // Scales only the source's alpha. The RGB passes through unchanged.
            return class_3532.method_15340((int) ((c >>> 24) * alpha), 0, 255) << 24 | c & 0x00FFFFFF;
        }

        /**
         * Draws an optional dark vignette behind the title and a tinted glow texture around it.
         */
        static void drawGlow(class_332 graphics, float cx, float cy, float targetSize, ColorSource colors, float gradient, float gradientAlpha) {
            float cyc = cy + targetSize * 0.5f;
            // The vignette is submitted first so the glow draws over it. It is still drawn when
            // the glow itself is skipped.
            if (gradient > 0.004f) {
                drawVignette(graphics, cx, cyc, 7.29f * targetSize, 0.5f * targetSize * 3.0f, gradient);
            }
            if (gradientAlpha <= 0.004f) return;
            GpuTextureView view = class_310.method_1551().method_1531()
                    .method_4619(class_2960.method_60655("shooting_star_demo", "textures/gui/tess_title_glow.png"))
                    .method_71659();
            float width = 12.98f * targetSize;
            float left = cx - width * 0.5f;
            float top = cy - GLOW_OFFSET * targetSize;
            float height = 2.2f * targetSize;
            Matrix3x2f base = new Matrix3x2f(graphics.method_51448());
            float pad = 0.046224967f;
            for (int i = 0; i < SEGMENTS; i++) {
                float u1 = i / (float) SEGMENTS;
                float u2 = (i + 1) / (float) SEGMENTS;
                int c1 = sampleTinted(colors, (u1 - pad) / (1.0f - 2 * pad), 0.5f, gradientAlpha);
                int c2 = sampleTinted(colors, (u2 - pad) / (1.0f - 2 * pad), 0.5f, gradientAlpha);
                graphics.field_59826.method_71997(new TitleQuad(base, view,
                        left + width * u1, top, left + width * u2, top + height, u1, 0.0f, u2, 1.0f, c1, c1, c2, c2));
            }
        }

    }

    /** One textured, vertex-tinted quad of the title or its glow. */
    private record TitleQuad(Matrix3x2fc base, GpuTextureView view, float x1, float y1, float x2, float y2,
            float v1, float v2, float w1, float w2, int c1, int c2, int c3, int c4) implements class_11244 {
        @Override
        public void method_70917(class_4588 buffer) {
            // Vertex order is top-left, bottom-left, bottom-right, top-right. In this order, v1/w1
            // are the left/right texture u, v2/w2 are the top/bottom texture v, and c1, c2, c4, c3
            // are the corner colors.
            buffer.method_70815(base, x1, y1).method_22913(v1, v2).method_39415(c1);
            buffer.method_70815(base, x1, y2).method_22913(v1, w2).method_39415(c2);
            buffer.method_70815(base, x2, y2).method_22913(w1, w2).method_39415(c4);
            buffer.method_70815(base, x2, y1).method_22913(w1, v2).method_39415(c3);
        }

        @Override
        public RenderPipeline comp_4055() {
            return class_10799.field_56883;
        }

        @Override
        public class_11231 comp_4056() {
            return class_11231.method_70900(view, RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
        }

        @Override
        public class_8030 comp_4069() {
            return null;
        }

        @Override
        public class_8030 comp_4274() {
            // Floor and ceil so the integer bounds fully cover the fractional quad before the pose
            // transforms them.
            int sx1 = class_3532.method_15375(Math.min(x1, x2));
            int sy1 = class_3532.method_15375(Math.min(y1, y2));
            return new class_8030(sx1, sy1, class_3532.method_15386(Math.max(x1, x2)) - sx1, class_3532.method_15386(Math.max(y1, y2)) - sy1).method_71523(base);
        }
    }

    // =====================================================================
    // Fills — gradient bars, corner brackets and vignettes from colored quads.
    // =====================================================================

    /** Horizontal gradient bar: per-column sampling of the source, alpha-scaled. */
    static void drawGradientBar(class_332 graphics, float x1, float x2, float y, float height, ColorSource colors, float alpha) {
        // One column per 12 GUI px, at most 32; the source is sampled at v = 0.5.
        int columns = Math.max(1, Math.min(32, (int) (Math.abs(x2 - x1) / 12f)));
        // For example, a 100 px bar gets 8 columns, a 500 px bar is capped at 32, and anything
        // under 24 px gets 1. x2 < x1 mirrors the bar.
        Matrix3x2f base = new Matrix3x2f(graphics.method_51448());
        for (int i = 0; i < columns; i++) {
            float t1 = i / (float) columns;
            float t2 = (i + 1) / (float) columns;
            int c1 = scaleAlpha(colors.at(t1, 0.5f), alpha);
            int c2 = scaleAlpha(colors.at(t2, 0.5f), alpha);
            graphics.field_59826.method_71997(new ColorQuad(base, x1 + (x2 - x1) * t1, y, x1 + (x2 - x1) * t2, y + height, c1, c1, c2, c2));
        }
    }

    private static int scaleAlpha(int color, float alpha) {
        return class_3532.method_15340((int) ((color >>> 24) * alpha), 0, 255) << 24 | color & 0x00FFFFFF;
    }

    /**
     * Four corner brackets around the center (x1, y1) at distance {@code inset}, each made of a
     * {@code w} x {@code h} bar and a {@code h} x {@code w} bar.
     */
    static void drawBorder(class_332 graphics, float x1, float y1, float inset, float w, float h, int color) {
        for (int i = 0; i < 4; i++) {
            // Bit 0 picks left or right, and bit 1 picks top or bottom. For example, i = 3 is the
            // bottom-right corner.
            float sx = (i & 1) == 0 ? -1.0f : 1.0f;
            float sy = (i & 2) == 0 ? -1.0f : 1.0f;
            float cx = x1 + sx * inset;
            float cy = y1 + sy * inset;
            // Horizontal bar then vertical bar, each extending inward from its corner.
            fillScaled(graphics, cx - (sx > 0 ? w : 0), cy - (sy > 0 ? h : 0), w, h, color);
            fillScaled(graphics, cx - (sx > 0 ? h : 0), cy - (sy > 0 ? w : 0), h, w, color);
        }
    }

    /**
     * Soft dark patch around a center: a 24 x 6 grid of black quads whose alpha falls off
     * toward the edges of the {@code halfWidth} x {@code halfHeight} box.
     */
    static void drawVignette(class_332 graphics, float centerX, float centerY, float halfWidth, float halfHeight, float strength) {
        // The box spans -1..1 on both axes, so each grid line maps to centre plus ax times the
        // half-extent.
        int columns = 24;
        int rows = 6;
        Matrix3x2f base = new Matrix3x2f(graphics.method_51448());
        for (int cx = 0; cx < columns; cx++) {
            float ax1 = 2.0f * cx / columns - 1.0f;
            float ax2 = 2.0f * (cx + 1) / columns - 1.0f;
            for (int cy = 0; cy < rows; cy++) {
                float ay1 = 2.0f * cy / rows - 1.0f;
                float ay2 = 2.0f * (cy + 1) / rows - 1.0f;
                graphics.field_59826.method_71997(new ColorQuad(base,
                        centerX + ax1 * halfWidth, centerY + ay1 * halfHeight, centerX + ax2 * halfWidth, centerY + ay2 * halfHeight,
                        vignetteAlpha(ax1, ay1, strength), vignetteAlpha(ax1, ay2, strength),
                        vignetteAlpha(ax2, ay1, strength), vignetteAlpha(ax2, ay2, strength)));
            }
        }
    }

    private static int vignetteAlpha(float nx, float ny, float strength) {
        // Smooth falloff per axis: full at the center, zero at the edges.
        float x = 1.0f - nx * nx;
        float y = 1.0f - ny * ny;
        // x(2 - x) equals 1 - nx^4, which gives full strength near the centre and 0 at the edges.
        // For example, nx = 0.5 gives 0.9375. RGB is 0, so the quads only darken.
        return class_3532.method_15340((int) (strength * x * (2 - x) * y * (2 - y) * 255.0f), 0, 255) << 24;
    }

    private record ColorQuad(Matrix3x2fc base, float x1, float y1, float x2, float y2, int c1, int c2, int c3, int c4) implements class_11244 {
        @Override
        public void method_70917(class_4588 buffer) {
            buffer.method_70815(base, x1, y1).method_39415(c1);
            buffer.method_70815(base, x1, y2).method_39415(c2);
            buffer.method_70815(base, x2, y2).method_39415(c4);
            buffer.method_70815(base, x2, y1).method_39415(c3);
        }

        @Override
        public RenderPipeline comp_4055() {
            return class_10799.field_56879;
        }

        @Override
        public class_11231 comp_4056() {
            return class_11231.method_70899();
        }

        @Override
        public class_8030 comp_4069() {
            return null;
        }

        @Override
        public class_8030 comp_4274() {
            int sx1 = class_3532.method_15375(Math.min(x1, x2));
            int sy1 = class_3532.method_15375(Math.min(y1, y2));
            return new class_8030(sx1, sy1, class_3532.method_15386(Math.max(x1, x2)) - sx1, class_3532.method_15386(Math.max(y1, y2)) - sy1).method_71523(base);
        }
    }

    /** Filled rect at an arbitrary (possibly sub-pixel) position/size: an 8x8 fill under a scaled pose. */
    static void fillScaled(class_332 graphics, float x1, float y1, float w, float h, int color) {
        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x1, y1);
        // The fill takes integer coordinates, so a fixed 8x8 fill under a scaled pose gives
        // fractional sizes. For example, w = 3 gives scale 0.375. Push and pop leave the caller's
        // pose unchanged.
        pose.scale(w / 8.0f, h / 8.0f);
        graphics.method_25294(0, 0, 8, 8, color);
        pose.popMatrix();
    }
}
