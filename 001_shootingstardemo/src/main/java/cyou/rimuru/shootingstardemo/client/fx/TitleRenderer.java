/*
 * Draws the title screen's text and decorative layers: text built from per-glyph fonts at several
 * pre-rendered pixel sizes, a sliced textured title block with glow, gradient bars, corner
 * brackets and a dark vignette. Text flows from layoutGlyphs into drawGlyphs, where
 * GradientVertexConsumer replaces each vertex color with a ColorSampler value taken at that
 * vertex's position in the run. The textured and flat-colored passes each open with beginTextured
 * or beginColored, which turn depth testing off, and must be closed with endBatch, which draws the
 * mesh and turns depth testing back on. Colors usually come from paletteColor, which cycles
 * through Palette.COLORS over time.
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
import net.minecraft.class_9801;

import org.joml.Matrix4f;

final class TitleRenderer {

    /**
     * nearestSizeIndex compares each of these divided by 10 against the visible scale, so a
     * visible size of 2.2 picks 20 (distances 1.2, 0.7, 0.2, 0.8, ...).
     */
    private static final int[] FONT_SIZES = {10, 15, 20, 30, 40, 60};
    /**
     * drawText lifts the origin by this many font units, and the difference from a style's scale
     * becomes the top of the vertical gradient span.
     */
    private static final float BASE_HEIGHT = 7f;
    /**
     * Light value passed with every glyph draw in drawGlyphs.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    enum TextStyle {
        DISPLAY("display", 16.0f),
        LABEL("label", 9.5f),
        MONO("mono", 9.5f);

        /**
         * Indexed in step with FONT_SIZES.
         */
        private final class_2583[] glyphStyles = new class_2583[FONT_SIZES.length];
        final float scale;

        TextStyle(String face, float em) {
            // one font resource per pre-rendered pixel size
            for (int i = 0; i < FONT_SIZES.length; i++) {
                // For DISPLAY at index 2 this uses the id shooting_star_demo:tess_display_20.
                glyphStyles[i] = class_2583.field_24360.method_27704(
                        class_2960.method_60655("shooting_star_demo",
                                "tess_" + face + "_" + FONT_SIZES[i]));
            }
            // Vertical gradient span in font units, for example 16 × 0.7 = 11.2 for DISPLAY.
            this.scale = em * 0.7f;
        }
    }

    /**
     * Receives a horizontal fraction of the run and a vertical value, and returns ARGB; the text
     * and band callers clamp both inputs to 0..1 first.
     */
    interface ColorSampler {
        int at(float xFraction, float y);

        static ColorSampler solid(int argb) {
            return (x, y) -> argb;
        }
    }

    private TitleRenderer() {
    }

    // Smoothly cycles through the palette, blending in squared space, then lifts toward white by brightness.
    static int paletteColor(float time, float brightness) {
        int length = Palette.COLORS.length;
        // Wraps time into [0, length) even when it is negative: with 4 colors, time -1 gives -1 +
        // 4 = 3.
        float t = time - (float) Math.floor(time / length) * length;
        int index = (int) t;
        float mix = t - index;
        // Smoothstep easing, so the mix lingers near each palette entry: 0.25 becomes 0.15625 and
        // 0.5 stays 0.5.
        mix = mix * mix * (3f - 2f * mix);
        // The modulo keeps index in range even if t rounds up to exactly length.
        int a = Palette.COLORS[index % length];
        int b = Palette.COLORS[(index + 1) % length];
        // Channels are squared before mixing and square-rooted afterwards in linearToByte; the
        // shifts leave higher bits in place, but srgbToLinear masks them off.
        float r = srgbToLinear(a >> 16) + (srgbToLinear(b >> 16) - srgbToLinear(a >> 16)) * mix;
        float g = srgbToLinear(a >> 8) + (srgbToLinear(b >> 8) - srgbToLinear(a >> 8)) * mix;
        float bl = srgbToLinear(a) + (srgbToLinear(b) - srgbToLinear(a)) * mix;
        // Brightness 0 keeps the mixed color, 1 gives white, and 0.5 moves each channel halfway
        // toward 1.
        r += (1f - r) * brightness;
        g += (1f - g) * brightness;
        bl += (1f - bl) * brightness;
        return 0xFF000000
                | linearToByte(r) << 16
                | linearToByte(g) << 8
                | linearToByte(bl);
    }

    static ColorSampler fadeSampler(float phase, float span, float brightness, float a) {
        // The alpha byte is computed once, when the sampler is built, from a in 0..1.
        int alpha = class_3532.method_15340((int) (a * 255f), 0, 255) << 24;
        // The palette position moves by span entries across the run's width and by 0.35 per unit
        // of vertical value. Because & binds tighter than |, the palette color's own alpha is
        // stripped before this sampler's alpha is ORed in.
        return (u, vv) -> alpha | paletteColor(phase + span * u + vv * 0.35f, brightness) & 0xFFFFFF;
    }

    /**
     * Example: 128 becomes 0.502, which squares to about 0.252.
     */
    private static float srgbToLinear(int channel) {
        float c = (channel & 0xFF) / 255f;
        return c * c;
    }

    private static int linearToByte(float linear) {
        float clamped = class_3532.method_15363(linear, 0f, 1f);
        // Inverse of srgbToLinear with rounding: 0.252 gives sqrt 0.502 × 255 + 0.5 = 128.5,
        // truncated to 128.
        return class_3532.method_15340((int) (Math.sqrt(clamped) * 255.0 + 0.5), 0, 255);
    }

    /**
     * One component per code point; offsets are each glyph's x start and width the whole run in
     * unscaled font units, with tracking between glyphs but none after the last.
     */
    private record GlyphRun(class_2561[] glyphs, float[] offsets, float width) {
    }

    // Effective on-screen pixels per GUI unit: pose matrix scale times window scale factor.
    private static float guiScale(class_332 ctx) {
        // Square root of the absolute determinant of the pose's 2×2 part gives its mean scale, and
        // the absolute value keeps a mirrored pose usable. A pose scaled by 2 under a window scale
        // factor of 3 gives 6.
        Matrix4f relative = ctx.method_51448().method_23760().method_23761();
        float relativeMean = (float) Math.sqrt(Math.abs(
                relative.m00() * relative.m11() - relative.m01() * relative.m10()));
        return relativeMean * (float) class_310.method_1551().method_22683().method_4495();
    }

    private static int nearestSizeIndex(float visibleSize) {
        int best = 0;
        for (int i = 1; i < FONT_SIZES.length; i++) {
            if (Math.abs(FONT_SIZES[i] / 10f - visibleSize) < Math.abs(FONT_SIZES[best] / 10f - visibleSize)) {
                best = i;
            }
        }
        return best;
    }

    private static GlyphRun layoutGlyphs(TextStyle style, int sizeIndex, String value, float tracking) {
        class_327 font = class_310.method_1551().field_1772;
        class_2583 glyphStyle = style.glyphStyles[sizeIndex];
        // Code points rather than chars, so a surrogate pair becomes one glyph.
        int[] codepoints = value.codePoints().toArray();
        class_2561[] glyphs = new class_2561[codepoints.length];
        float[] offsets = new float[codepoints.length];
        float width = 0f;
        for (int i = 0; i < codepoints.length; i++) {
            glyphs[i] = class_2561.method_43470(Character.toString(codepoints[i])).method_27696(glyphStyle);
            offsets[i] = width;
            // Glyph widths 5, 6, 5 with tracking 1 give offsets 0, 6, 13 and width 18.
            width += font.method_27527().method_27488(glyphs[i]) + (i < codepoints.length - 1 ? tracking : 0f);
        }
        return new GlyphRun(glyphs, offsets, width);
    }

    static float textWidth(class_332 ctx, TextStyle style, String value, float pixelSize, float tracking) {
        // Uses the same size choice as drawText, so the measured width matches the drawn one; font
        // units times pixelSize gives GUI units.
        return layoutGlyphs(style, nearestSizeIndex(guiScale(ctx) * pixelSize), value, tracking).width * pixelSize;
    }

    static float drawText(class_332 ctx, TextStyle style, String value, float x, float y,
                          float anchorX, float pixelSize, float tracking, ColorSampler colors,
                          float alpha, float soften) {
        // Nearly transparent or empty text is skipped and reports zero width.
        if (alpha <= 0.004f || value.isEmpty()) {
            return 0f;
        }
        GlyphRun run = layoutGlyphs(style, nearestSizeIndex(guiScale(ctx) * pixelSize), value, tracking);
        float width = run.width * pixelSize;
        // A copy, so the context's pose stack is left untouched. anchorX 0 aligns the left edge to
        // x, 0.5 centers the run and 1 aligns its right edge; after scaling, one font unit spans
        // pixelSize GUI units.
        Matrix4f base = new Matrix4f(ctx.method_51448().method_23760().method_23761())
                .translate(x - width * anchorX, y - BASE_HEIGHT * pixelSize, 0f)
                .scale(pixelSize, pixelSize, 1f);
        float zlift = BASE_HEIGHT - style.scale;
        ctx.method_51452();
        class_4597.class_4598 buffers = class_310.method_1551().method_22940().method_23000();
        // Outline radii are divided by pixelSize because they are applied inside the scaled
        // matrix. With soften 1.5 and alpha 1, the inner ring gets 0.28 and the outer ring (soften
        // - 1) × 0.16 = 0.08.
        if (soften > 0f) {
            ColorSampler black = ColorSampler.solid(0xFF000000);
            drawOutline(buffers, base, run, black, 0.9f / pixelSize, zlift, style.scale,
                    alpha * Math.min(soften, 1f) * 0.28f);
            if (soften > 1f) {
                drawOutline(buffers, base, run, black, 2.4f / pixelSize, zlift, style.scale,
                        alpha * (soften - 1f) * 0.16f);
            }
        }
        // The fill is queued after the outlines so that it sits on top of them.
        drawGlyphs(buffers, base, run, colors, zlift, style.scale, alpha);
        // Called once, after the outline and fill passes are all queued.
        buffers.method_22993();
        return width;
    }

    // Draws the run eight times around a circle of the given radius.
    private static void drawOutline(class_4597 buffers, Matrix4f base, GlyphRun run,
                                    ColorSampler colors, float radius, float zlift, float span,
                                    float alpha) {
        // Eight offsets at 45° steps, so each outline redraws the whole run eight times.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            Matrix4f shifted = new Matrix4f(base).translate(
                    (float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius, 0f);
            drawGlyphs(buffers, shifted, run, colors, zlift, span, alpha);
        }
    }

    private static void drawGlyphs(class_4597 buffers, Matrix4f base, GlyphRun run,
                                   ColorSampler colors, float zlift, float span, float alpha) {
        class_327 font = class_310.method_1551().field_1772;
        // Every buffer the font requests is wrapped, so each glyph vertex passes through the
        // gradient recoloring.
        class_4597 provider = renderType -> new GradientVertexConsumer(
                buffers.getBuffer(renderType), colors, run.width, zlift, span, alpha);
        for (int i = 0; i < run.glyphs.length; i++) {
            // The white color passed here is discarded, because the wrapper substitutes the
            // sampled color.
            font.method_22942(run.glyphs[i].method_30937(), run.offsets[i], 0f,
                    -1, false, base, provider, class_327.class_6415.field_33993, 0, FULL_BRIGHT);
        }
    }

    // Replaces each vertex color with a sample taken at the vertex position within the text run.
    private static final class GradientVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final ColorSampler colors;
        private final float width;
        private final float originY;
        private final float spanY;
        private final float alpha;
        /**
         * Position from the most recent vertex call; method_1336 reads it, so each vertex's
         * position must be written before its color.
         */
        private float currentX;
        private float currentY;

        GradientVertexConsumer(class_4588 delegate, ColorSampler colors, float width,
                               float originY, float spanY, float alpha) {
            this.delegate = delegate;
            this.colors = colors;
            this.width = width;
            this.originY = originY;
            this.spanY = spanY;
            this.alpha = alpha;
        }

        @Override
        public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
            this.currentX = x;
            this.currentY = y;
            delegate.method_22918(matrix, x, y, z);
            return this;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.currentX = x;
            this.currentY = y;
            delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            // Vertex x is in the run's local font units, so dividing by the run width gives 0..1;
            // the max guards against a zero width.
            float xFraction = class_3532.method_15363(currentX / Math.max(width, 0.001f), 0f, 1f);
            // Vertical fraction measured from originY over spanY, the zlift and style scale
            // supplied by drawText.
            float yFraction = class_3532.method_15363((currentY - originY) / spanY, 0f, 1f);
            int sampled = colors.at(xFraction, yFraction);
            // Combines sampled alpha, incoming alpha and the pass multiplier: 255, 255 and 0.5
            // give 127. The incoming RGB is discarded.
            int a2 = class_3532.method_15340((int) ((sampled >>> 24) * a / 255f * alpha), 0, 255);
            delegate.method_1336(sampled >> 16 & 0xFF, sampled >> 8 & 0xFF, sampled & 0xFF, a2);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float vv) {
            delegate.method_22913(u, vv);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int vv) {
            delegate.method_60796(u, vv);
            return this;
        }

        @Override
        public class_4588 method_22921(int light, int overlay) {
            delegate.method_22921(light, overlay);
            return this;
        }

        @Override
        public class_4588 method_22914(float nx, float ny, float nz) {
            delegate.method_22914(nx, ny, nz);
            return this;
        }
    }

    static final class TitleGlow {
        /**
         * Together with the fade in emitBand, this sets how much of each band's edge falls outside
         * the 0..1 gradient range.
         */
        static final float EASE_SPAN = 11.78f;
        /**
         * Used both as the upward offset of the title block and as the fade passed into emitBand.
         */
        static final float EDGE_INSET = 0.2f;
        static final float GLOW_RADIUS = 0.7f;
        static final float GLOW_HEIGHT = 0.6f;
        /**
         * Texture heights in screen pixels; the one nearest to scale × guiScale is chosen. On a
         * tie (50 sits between 40 and 60) the strict comparison keeps the smaller one.
         */
        private static final int[] GLOW_SIZES = {16, 24, 40, 60, 90, 135, 200};
        private static final int SLICES = 24;

        private TitleGlow() {
        }

        static void drawTitleBlock(class_332 ctx, float centerX, float top, float scale,
                                   float fade, ColorSampler colors, float alpha, float bloomFactor) {
            if (alpha <= 0.004f) {
                return;
            }
            float visible = scale * TitleRenderer.guiScale(ctx);
            int best = 0;
            for (int i = 1; i < GLOW_SIZES.length; i++) {
                if (Math.abs(GLOW_SIZES[i] - visible) < Math.abs(GLOW_SIZES[best] - visible)) {
                    best = i;
                }
            }
            class_2960 texture = class_2960.method_60655("shooting_star_demo",
                    "textures/gui/tess_title_" + GLOW_SIZES[best] + ".png");
            // The block is 12.18 × scale wide, centered on centerX, and 1.4 × scale tall.
            float left = centerX - 6.0899997f * scale;
            float textTop = top - EDGE_INSET * scale;
            float width = 12.179999f * scale;
            float height = 1.4f * scale;
            // Texture V where the upper band ends and the lower begins, 0.9 of the 1.4 height.
            float top0 = 0.64285713f;

            class_287 buffer = beginTextured(ctx, texture);
            Matrix4f pose = ctx.method_51448().method_23760().method_23761();
            // Eight black copies offset 1.1 units around the block are emitted before the main
            // copy in the same batch, so they draw underneath it.
            if (bloomFactor > 0f) {
                ColorSampler black = ColorSampler.solid(0xFF000000);
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4.0;
                    emitEdgePair(buffer, pose,
                            left + (float) Math.cos(angle) * 1.1f,
                            textTop + (float) Math.sin(angle) * 1.1f,
                            width, height, top0, fade, black, alpha * bloomFactor * 0.2f);
                }
            }
            emitEdgePair(buffer, pose, left, textTop, width, height, top0, fade, colors, alpha);
            TitleRenderer.endBatch(buffer);
        }

        // Upper and lower parts of the texture, shifted horizontally in opposite directions.
        private static void emitEdgePair(class_287 buffer, Matrix4f pose, float left, float top,
                                         float width, float height, float top0, float fade,
                                         ColorSampler colors, float alpha) {
            // fade pushes the upper band right and the lower band left by half of fade each, and 0
            // lines them up. The bands receive EDGE_INSET as their fade, not this value.
            emitBand(buffer, pose, left + fade * 0.5f, top, width, height, 0f, top0,
                    EDGE_INSET, colors, alpha);
            emitBand(buffer, pose, left - fade * 0.5f, top, width, height, top0, 1f,
                    EDGE_INSET, colors, alpha);
        }

        private static void emitBand(class_287 buffer, Matrix4f pose, float left, float top,
                                     float width, float height, float topV, float bottomV,
                                     float fade, ColorSampler colors, float alpha) {
            // fs is the fraction trimmed at each end, and ta/tb remap u so the gradient spans 0..1
            // over [fs, 1 - fs]. With fade 0.2, fs ≈ 0.0164, so the first slice starts at ta ≈
            // -0.017, which sampleWithAlpha clamps to 0.
            float fs = fade / (EASE_SPAN + 2f * fade);
            // Each slice is one quad with colors sampled at its two vertical edges, so the
            // gradient is interpolated linearly across 24 steps while texture u follows ua.
            for (int i = 0; i < SLICES; i++) {
                float ua = i / (float) SLICES;
                float ub = (i + 1) / (float) SLICES;
                float ta = (ua - fs) / (1f - 2f * fs);
                float tb = (ub - fs) / (1f - 2f * fs);
                TitleRenderer.emitTexturedVertex(buffer, pose, left + width * ua, top + height * topV, ua, topV, sampleWithAlpha(colors, ta, topV, alpha));
                TitleRenderer.emitTexturedVertex(buffer, pose, left + width * ua, top + height * bottomV, ua, bottomV, sampleWithAlpha(colors, ta, bottomV, alpha));
                TitleRenderer.emitTexturedVertex(buffer, pose, left + width * ub, top + height * bottomV, ub, bottomV, sampleWithAlpha(colors, tb, bottomV, alpha));
                TitleRenderer.emitTexturedVertex(buffer, pose, left + width * ub, top + height * topV, ub, topV, sampleWithAlpha(colors, tb, topV, alpha));
            }
        }

        private static int sampleWithAlpha(ColorSampler colors, float u, float y, float alpha) {
            int sampled = colors.at(class_3532.method_15363(u, 0f, 1f), class_3532.method_15363(y, 0f, 1f));
            // Inputs are clamped to 0..1, and the sampler's alpha is scaled by alpha while its RGB
            // is kept.
            return class_3532.method_15340((int) ((sampled >>> 24) * alpha), 0, 255) << 24 | sampled & 0xFFFFFF;
        }

        static void drawGlow(class_332 ctx, float centerX, float top, float height,
                             ColorSampler colors, float vignetteAlpha, float alpha) {
            float midY = top + height * 0.5f;
            // The vignette is drawn before the alpha check, so it can appear even when the glow
            // itself is fully transparent.
            if (vignetteAlpha > 0.004f) {
                TitleRenderer.drawVignette(ctx, centerX, midY,
                        7.29f * height,
                        height * 1.5f, vignetteAlpha);
            }
            if (alpha <= 0.004f) {
                return;
            }
            class_2960 texture = class_2960.method_60655("shooting_star_demo", "textures/gui/tess_title_glow.png");
            class_287 buffer = beginTextured(ctx, texture);
            Matrix4f pose = ctx.method_51448().method_23760().method_23761();
            // The glow is 12.98 × height wide, centered, and starts GLOW_HEIGHT × height above
            // top. Its sampler ignores the vertical value, so color varies only across the width.
            float left = centerX - 6.49f * height;
            emitBand(buffer, pose, left, top - TitleGlow.GLOW_HEIGHT * height,
                    12.98f * height, 2.2f * height,
                    0f, 1f, GLOW_HEIGHT, (x, y) -> colors.at(x, 0.5f), alpha);
            TitleRenderer.endBatch(buffer);
        }
    }

    /**
     * Must be paired with endBatch, which draws the quads and re-enables depth testing. The
     * vertices written by emitTexturedVertex carry position, uv and color.
     */
    private static class_287 beginTextured(class_332 ctx, class_2960 texture) {
        ctx.method_51452();
        class_310.method_1551().method_1531().method_4619(texture).method_4527(true, false);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        return class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1575);
    }

    /**
     * Same pairing rule as beginTextured, but emitColorVertex writes position and color only.
     */
    private static class_287 beginColored(class_332 ctx) {
        ctx.method_51452();
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        return class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1576);
    }

    private static void emitTexturedVertex(class_287 buffer, Matrix4f pose, float x, float y, float u, float v, int color) {
        buffer.method_22918(pose, x, y, 0f)
                .method_22913(u, v)
                .method_1336(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24);
    }

    private static void emitColorVertex(class_287 buffer, Matrix4f pose, float x, float y, int color) {
        buffer.method_22918(pose, x, y, 0f)
                .method_1336(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24);
    }

    private static void endBatch(class_287 buffer) {
        class_9801 mesh = buffer.method_60794();
        // When the builder produces no mesh, nothing is drawn, but depth testing is still
        // restored.
        if (mesh != null) {
            class_286.method_43433(mesh);
        }
        RenderSystem.enableDepthTest();
    }

    static void fillGradientRect(class_332 ctx, float x1, float x2, float y, float height,
                                 ColorSampler colors, float alpha) {
        // About one column per 12 units, clamped to 1..32: a width of 100 gives 8 and 500 gives
        // 32. The absolute value lets x2 be smaller than x1.
        int cols = Math.max(1, Math.min(32, (int) (Math.abs(x2 - x1) / 12f)));
        class_287 buffer = beginColored(ctx);
        Matrix4f pose = ctx.method_51448().method_23760().method_23761();
        for (int i = 0; i < cols; i++) {
            float ta = i / (float) cols;
            float tb = (i + 1) / (float) cols;
            int ca = scaleAlpha(colors.at(ta, 0.5f), alpha);
            int cb = scaleAlpha(colors.at(tb, 0.5f), alpha);
            float xa = x1 + (x2 - x1) * ta;
            float xb = x1 + (x2 - x1) * tb;
            emitColorVertex(buffer, pose, xa, y, ca);
            emitColorVertex(buffer, pose, xa, y + height, ca);
            emitColorVertex(buffer, pose, xb, y + height, cb);
            emitColorVertex(buffer, pose, xb, y, cb);
        }
        endBatch(buffer);
    }

    private static int scaleAlpha(int argb, float alpha) {
        return class_3532.method_15340((int) ((argb >>> 24) * alpha), 0, 255) << 24 | (argb & 0xFFFFFF);
    }

    // Draws an L-shaped bracket at each of the four corners.
    static void drawBorder(class_332 ctx, float centerX, float centerY, float inset, float length,
                           float thickness, int color) {
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the left or right side and bit 1 the top or bottom; i = 0 is the
            // top-left corner and i = 3 the bottom-right.
            float dx = (i & 1) == 0 ? -1f : 1f;
            float dy = (i & 2) == 0 ? -1f : 1f;
            float cx = centerX + dx * inset;
            float cy = centerY + dy * inset;
            // Offsets on the positive sides make each bar grow inward from the corner point cx,
            // cy: a horizontal bar of length × thickness and a vertical one of thickness × length.
            drawScaledSprite(ctx, cx - (dx > 0f ? length : 0f), cy - (dy > 0f ? thickness : 0f),
                    length, thickness, color);
            drawScaledSprite(ctx, cx - (dx > 0f ? thickness : 0f), cy - (dy > 0f ? length : 0f),
                    thickness, length, color);
        }
    }

    static void drawVignette(class_332 ctx, float centerX, float centerY, float halfWidth,
                             float halfHeight, float strength) {
        // A 24 × 6 grid over normalized coordinates from -1 to 1, with alpha computed per vertex
        // and interpolated across each cell.
        int cols = 24;
        int rows = 6;
        class_287 buffer = beginColored(ctx);
        Matrix4f pose = ctx.method_51448().method_23760().method_23761();
        for (int c = 0; c < cols; c++) {
            float u0 = 2f * c / cols - 1f;
            float u1 = 2f * (c + 1) / cols - 1f;
            for (int r = 0; r < rows; r++) {
                float v0 = 2f * r / rows - 1f;
                float v1 = 2f * (r + 1) / rows - 1f;
                emitColorVertex(buffer, pose, centerX + u0 * halfWidth, centerY + v0 * halfHeight, vignetteAlpha(u0, v0, strength));
                emitColorVertex(buffer, pose, centerX + u0 * halfWidth, centerY + v1 * halfHeight, vignetteAlpha(u0, v1, strength));
                emitColorVertex(buffer, pose, centerX + u1 * halfWidth, centerY + v1 * halfHeight, vignetteAlpha(u1, v1, strength));
                emitColorVertex(buffer, pose, centerX + u1 * halfWidth, centerY + v0 * halfHeight, vignetteAlpha(u1, v0, strength));
            }
        }
        endBatch(buffer);
    }

    // Black with alpha falling off smoothly from the center to the edges.
    private static int vignetteAlpha(float u, float v, float strength) {
        float nu = 1f - u * u;
        float nv = 1f - v * v;
        // nu × (2 - nu) equals 1 - u⁴, so alpha is strength × (1 - u⁴)(1 - v⁴): full at the
        // center, zero at the edges, and 0.9375 × strength at u = 0.5, v = 0.
        float a = strength * nu * (2f - nu) * nv * (2f - nv);
        return class_3532.method_15340((int) (a * 255f), 0, 255) << 24;
    }

    static void drawScaledSprite(class_332 ctx, float x, float y, float width, float height, int color) {
        class_4587 pose = ctx.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        // The 8 × 8 integer rectangle is scaled to width × height, which allows fractional sizes
        // and positions. The push and pop keep the pose stack balanced.
        pose.method_22905(width / 8f, height / 8f, 1f);
        ctx.method_25294(0, 0, 8, 8, color);
        pose.method_22909();
    }
}
