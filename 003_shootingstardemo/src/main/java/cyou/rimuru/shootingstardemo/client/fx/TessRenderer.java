package cyou.rimuru.shootingstardemo.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * GUI drawing helpers: gradient-coloured text drawn as per-vertex-coloured glyphs at a
 * pre-rasterised size step, the title sprite, colour strips, a backdrop vignette and corner brackets.
 */
final class TessRenderer {

    /** Pre-rasterised font sizes; each face has a font id tess_&lt;face&gt;_&lt;size&gt;. */
    private static final int[] FONT_SIZES = {10, 15, 20, 30, 40, 60};

    /** Baseline y inside a glyph box, in font units. */
    private static final float BASELINE = 7f;

    private static final int FULL_BRIGHT_LIGHT = 15728880;

    /** The three bitmap font faces. */
    enum FontPreset {
        DISPLAY("display", 16f),
        LABEL("label", 9.5f),
        MONO("mono", 9.5f);

        /** One FontDescription per raster size. */
        private final FontDescription[] descriptions;
        /** The matching styles, one per raster size. */
        private final Style[] styles;
        /** Ascent above the baseline in font units (for gradient sampling), 0.7 x size. */
        final float ascent;

        FontPreset(String id, float size) {
            descriptions = new FontDescription[FONT_SIZES.length];
            styles = new Style[FONT_SIZES.length];
            for (int i = 0; i < FONT_SIZES.length; i++) {
                // Ids follow the pattern shooting_star_demo:tess_display_10, one per face and
                // size.
                descriptions[i] = new FontDescription.Resource(Identifier.fromNamespaceAndPath(
                        "shooting_star_demo", "tess_" + id + "_" + FONT_SIZES[i]));
                styles[i] = Style.EMPTY.withFont(descriptions[i]);
            }
            // DISPLAY gets 11.2, LABEL and MONO get 6.65.
            ascent = size * 0.7f;
        }
    }

    /** Colour of the vertex at (normalised horizontal position, normalised top->bottom v). */
    interface ColorSampler {
        /**
         * @param u horizontal position, 0 at the left, 1 at the right
         * @param v vertical position, 0 at the top, 1 at the bottom
         * @return ARGB colour
         */
        int colorAt(float u, float v);

        static ColorSampler solid(int color) {
            // Ignores u and v. The alpha comes from the colour itself, so 0xFF000000 is opaque
            // black.
            return (u, v) -> color;
        }
    }

    private TessRenderer() {}

    /**
     * Gradient colour at a position, smoothly interpolating along the cyclic palette and lifting each
     * channel towards white by {@code lighten} (0 = palette colour, 1 = white). Blending is done on
     * squared channel values.
     */
    static int sampleGradient(float gradient, float lighten) {
        int n = Palette.GRADIENT.length;
        // Wraps the position into [0, n), negatives included: with n = 4, gradient -1 gives pos 3.
        // A tiny negative gradient can round pos up to exactly n, which is why both palette
        // lookups below take i % n.
        float pos = gradient - n * (float) Math.floor(gradient / n);
        int i = (int) pos;
        float f = pos - i;
        // Smoothstep easing so the colour eases into and out of each palette stop: f = 0.25
        // becomes 0.15625, and 0.5 stays 0.5.
        f = f * f * (3f - 2f * f);
        int a = Palette.GRADIENT[i % n];
        int b = Palette.GRADIENT[(i + 1) % n];
        // The shifted values still carry higher bits, but channelToLinear masks to the low byte.
        // Lightening is also applied in the squared space before converting back.
        float r = channelToLinear(a >> 16) + (channelToLinear(b >> 16) - channelToLinear(a >> 16)) * f;
        float g = channelToLinear(a >> 8) + (channelToLinear(b >> 8) - channelToLinear(a >> 8)) * f;
        float c = channelToLinear(a) + (channelToLinear(b) - channelToLinear(a)) * f;
        // The result is always fully opaque; callers that want another alpha overwrite the top
        // byte.
        return 0xFF000000
                | linearToByte(r + lighten * (1f - r)) << 16
                | linearToByte(g + lighten * (1f - g)) << 8
                | linearToByte(c + lighten * (1f - c));
    }

    /**
     * A gradient sampler starting at {@code gradient}, advancing by {@code scale} across u and by 0.35
     * down v, with a fixed alpha.
     */
    static ColorSampler createSampler(float gradient, float scale, float lighten, float alpha) {
        // Truncates, so alpha 0.5 gives 127. Values outside 0..1 clamp to 0 or 255.
        int alphaBits = Mth.clamp((int) (alpha * 255f), 0, 255) << 24;
        // & binds tighter than |, so the sampled colour's alpha is masked off and replaced by
        // alphaBits.
        return (u, v) -> alphaBits | sampleGradient(gradient + u * scale + v * 0.35f, lighten) & 0xFFFFFF;
    }

    /** Channel byte to 0..1, squared. */
    private static float channelToLinear(int value) {
        float c = (value & 255) / 255f;
        return c * c;
    }

    /** Squared value back to a channel byte (pairs with {@link #channelToLinear}). */
    private static int linearToByte(float linear) {
        // The + 0.5 rounds to the nearest byte, so a byte survives the round trip: 128 squares to
        // about 0.252 and comes back as 128.
        return Mth.clamp((int) (Math.sqrt(Mth.clamp(linear, 0f, 1f)) * 255.0 + 0.5), 0, 255);
    }

    /** Laid-out glyphs of a string and its width in font units. */
    private record GlyphLayout(List<TextRenderable> glyphs, float width) {}

    /** Physical pixels per GUI unit under the current pose. */
    private static float guiScale(GuiGraphicsExtractor graphics) {
        Matrix3x2f pose = new Matrix3x2f(graphics.pose());
        // The square root of the absolute determinant is the pose's uniform scale; times the
        // window GUI scale gives physical pixels. For example, pose scale 2 at GUI scale 3 gives
        // 6.
        return (float) Math.sqrt(Math.abs(pose.m00() * pose.m11() - pose.m01() * pose.m10()))
                * Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** Index into {@link #FONT_SIZES} whose size / 10 is nearest the requested scale. */
    private static int nearestSizeIndex(float renderPx) {
        int best = 0;
        for (int i = 1; i < FONT_SIZES.length; i++) {
            // Compares size / 10 with the pixels-per-unit: 2.0 picks 20. On a tie the smaller size
            // wins because the test is strict, so 1.25 picks 10. Anything above 6 picks 60.
            if (Math.abs(FONT_SIZES[i] / 10f - renderPx) < Math.abs(FONT_SIZES[best] / 10f - renderPx)) {
                best = i;
            }
        }
        return best;
    }

    /** Lays out the string one code point at a time, adding the tracking between characters. */
    private static GlyphLayout layoutText(FontPreset preset, int sizeIndex, String text, float trackingPx) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        Style style = preset.styles[sizeIndex];
        List<TextRenderable> glyphs = new ArrayList<>();
        Font.GlyphVisitor visitor = new Font.GlyphVisitor() {
            @Override
            public void acceptGlyph(TextRenderable.Styled styled) {
                glyphs.add(styled);
            }
        };
        float advance = 0f;
        // Iterates code points so a surrogate pair is laid out as one character.
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            Component piece = Component.literal(Character.toString(cps[i])).withStyle(style);
            font.prepareText(piece.getVisualOrderText(), advance, 0f, -1, false, false, 0).visit(visitor);
            // Tracking goes only between characters. For example "AB" with 5-unit glyphs and
            // tracking 1 is 11 wide.
            advance += font.getSplitter().stringWidth(piece)
                    + (i < cps.length - 1 ? trackingPx : 0f);
        }
        return new GlyphLayout(glyphs, advance);
    }

    /** Unit-space width of a string in a preset, as {@link #drawText} renders it. */
    static float textWidth(GuiGraphicsExtractor graphics, FontPreset preset, String text, float scale, float tracking) {
        // Picks the size step the same way drawText does, so measured and drawn widths agree.
        int index = nearestSizeIndex(guiScale(graphics) * scale);
        return layoutText(preset, index, text, tracking).width * scale;
    }

    /**
     * Draws text as vertex-coloured glyphs at a pre-rasterised size step, aligned at {@code x} by
     * {@code align} (0 = left, 0.5 = centre, 1 = right).
     *
     * @param scale   multiplier over the preset's unit scale (1 = the design size)
     * @param tracking extra advance per character, in units
     * @param shadowStrength 0 = none; up to 1 = one shadow layer; more adds a softer wider layer
     * @return the unit-space width actually drawn
     */
    static float drawText(GuiGraphicsExtractor graphics, FontPreset preset, String text,
            float x, float y, float align, float scale, float tracking,
            ColorSampler color, float opacity, float shadowStrength) {
        // Returns 0 for an empty string. Below about one alpha step out of 255 nothing would show,
        // so nothing is queued.
        if (opacity <= 0.004f || text.isEmpty()) {
            return 0f;
        }
        int sizeIndex = nearestSizeIndex(guiScale(graphics) * scale);
        GlyphLayout layout = layoutText(preset, sizeIndex, text, tracking);
        float width = layout.width * scale;
        // Moves the baseline to y and shifts left by align x width, then scales, so glyph
        // coordinates stay in font units.
        Matrix3x2f pose = new Matrix3x2f(graphics.pose()).translate(x - width * align, y - BASELINE * scale)
                .scale(scale);
        // v runs from colorTop to the baseline. For DISPLAY, 7 - 11.2 gives -4.2; for LABEL and
        // MONO, 7 - 6.65 gives 0.35.
        float colorTop = BASELINE - preset.ascent;
        if (shadowStrength > 0f) {
            ColorSampler ink = ColorSampler.solid(0xFF000000);
            // The pose is already scaled, so the radius is divided by scale to keep the offset at
            // 0.9 GUI units. Shadows are added before the text so the text lands on top within the
            // layer.
            drawShadow(graphics, pose, layout, ink, 0.9f / scale, colorTop, preset.ascent,
                    opacity * Math.min(shadowStrength, 1f) * 0.28f);
            // Each unit of strength above 1 adds a wider layer at 0.16 opacity; for example,
            // strength 1.5 gives 0.28 for the first layer and 0.08 for the second.
            if (shadowStrength > 1f) {
                drawShadow(graphics, pose, layout, ink, 2.4f / scale, colorTop, preset.ascent,
                        opacity * (shadowStrength - 1f) * 0.16f);
            }
        }
        for (TextRenderable glyph : layout.glyphs) {
            // The width is passed in font units because the tinting consumer sees unscaled glyph
            // coordinates.
            graphics.guiRenderState.addGlyphToCurrentLayer(new TextGlyphRenderState(pose, glyph,
                    color, layout.width, colorTop, preset.ascent, opacity));
        }
        return width;
    }

    /** Eight dark copies of the whole layout, offset around a circle of the given radius. */
    private static void drawShadow(GuiGraphicsExtractor graphics, Matrix3x2f pose, GlyphLayout layout,
            ColorSampler ink, float radius, float colorTop, float colorHeight, float opacity) {
        // Eight copies at 45-degree steps.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            Matrix3x2f shadowPose = new Matrix3x2f(pose).translate((float) Math.cos(angle) * radius,
                    (float) Math.sin(angle) * radius);
            for (TextRenderable glyph : layout.glyphs) {
                graphics.guiRenderState.addGlyphToCurrentLayer(new TextGlyphRenderState(shadowPose, glyph,
                        ink, layout.width, colorTop, colorHeight, opacity));
            }
        }
    }

    /**
     * One glyph, recoloured per vertex: x across the layout width and y across the ascent pick the
     * colour from the sampler.
     */
    private record TextGlyphRenderState(Matrix3x2fc pose, TextRenderable renderable, ColorSampler color,
            float width, float colorTop, float colorHeight, float opacity) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer builder) {
            // Lifts the 2D pose into a 4x4 matrix for the glyph's render call.
            renderable.render(new Matrix4f().mul(pose),
                    new TintingVertexConsumer(builder, this), FULL_BRIGHT_LIGHT, true);
        }

        @Override
        public RenderPipeline pipeline() {
            return renderable.guiPipeline();
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.singleTextureWithLightmap(renderable.textureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        }

        @Override
        public ScreenRectangle scissorArea() {
            return null;
        }

        @Override
        public ScreenRectangle bounds() {
            return null;
        }
    }

    /** Captures the last vertex position, recolours from it, forwards the rest. */
    private static final class TintingVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final TextGlyphRenderState state;
        private float lastX;
        private float lastY;

        TintingVertexConsumer(VertexConsumer delegate, TextGlyphRenderState state) {
            this.delegate = delegate;
            this.state = state;
        }

        @Override
        public VertexConsumer addVertex(Matrix4fc matrix, float x, float y, float z) {
            lastX = x;
            lastY = y;
            delegate.addVertex(matrix, x, y, z);
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            lastX = x;
            lastY = y;
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            // lastX and lastY are the raw glyph-space coordinates, before the matrix, so they are
            // divided by the unscaled layout width. This relies on setColor following addVertex
            // for the same vertex. The 0.001 floor keeps a zero-width layout from dividing by
            // zero.
            float u = Mth.clamp(lastX / Math.max(state.width, 0.001f), 0f, 1f);
            float v = Mth.clamp((lastY - state.colorTop) / state.colorHeight, 0f, 1f);
            int sampled = state.color.colorAt(u, v);
            // Multiplies three alphas: the sampler's, the glyph's own, and the opacity. For
            // example 255 x 255 / 255 x 0.5 gives 127.
            int alpha = Mth.clamp((int) ((sampled >>> 24) * (color >>> 24) / 255f * state.opacity), 0, 255);
            delegate.setColor(alpha << 24 | sampled & 0xFFFFFF);
            return this;
        }

        /**
         * Routes the channel form through the packed form so those vertices are recoloured too.
         */
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return setColor(ARGB.color(a, r, g, b));
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            delegate.setUv3(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            delegate.setLineWidth(width);
            return this;
        }
    }

    /** Draws the title sprite and its glow as strips of per-vertex-coloured textured quads. */
    static final class TitleRenderer {
        static final float BASE_WIDTH = 11.78f;
        /** How far the quad top sits above the baseline, per unit of scale. */
        static final float TOP_INSET = 0.2f;
        static final float BAR_SCALE = 0.7f;
        /** Title texture sizes available, in pixels. */
        private static final int[] TITLE_SIZES = {16, 24, 40, 60, 90, 135, 200};
        /** Horizontal strips per quad. */
        private static final int SEGMENTS = 24;
        /** How far the glow top sits above the baseline, per unit of scale. */
        static final float GLOW_TOP_INSET = 0.6f;

        private TitleRenderer() {}

        /**
         * Draws the title centred at {@code centerX}, using the texture size nearest the on-screen scale.
         * {@code split} shifts the upper half right and the lower half left by half its amount;
         * {@code shadowStrength} above 0 adds eight dark offset copies underneath.
         */
        static void drawTitle(GuiGraphicsExtractor graphics, float centerX, float baselineY, float scale,
                float split, ColorSampler color, float opacity, float shadowStrength) {
            if (opacity <= 0.004f) {
                return;
            }
            // Here the target is compared directly with texture pixel sizes, not size / 10. For
            // example, scale 10 at 3 pixels per unit gives 30, which picks 24.
            float target = scale * TessRenderer.guiScale(graphics);
            int pick = 0;
            for (int i = 1; i < TITLE_SIZES.length; i++) {
                if (Math.abs(TITLE_SIZES[i] - target) < Math.abs(TITLE_SIZES[pick] - target)) {
                    pick = i;
                }
            }
            Identifier texture = Identifier.fromNamespaceAndPath("shooting_star_demo",
                    "textures/gui/tess_title_" + TITLE_SIZES[pick] + ".png");
            GpuTextureView view = Minecraft.getInstance().getTextureManager().getTexture(texture).getTextureView();
            float left = centerX - 6.0899997f * scale;
            float top = baselineY - TOP_INSET * scale;
            float width = 12.179999f * scale;
            float height = 1.4f * scale;
            // texture V where the upper and lower halves meet
            float normalizedTession = 0.64285713f;
            Matrix3x2f pose = new Matrix3x2f(graphics.pose());
            if (shadowStrength > 0f) {
                ColorSampler ink = ColorSampler.solid(0xFF000000);
                float spread = 1.1f;
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4.0;
                    // The spread is in unscaled GUI units because this pose is not scaled.
                    drawTitleSegment(graphics, view, pose, left + (float) Math.cos(angle) * spread,
                            top + (float) Math.sin(angle) * spread, width, height, normalizedTession, split, ink,
                            opacity * shadowStrength * 0.2F);
                }
            }
            drawTitleSegment(graphics, view, pose, left, top, width, height, normalizedTession, split, color, opacity);
        }

        private static void drawTitleSegment(GuiGraphicsExtractor graphics, GpuTextureView view, Matrix3x2f pose,
                float left, float top, float width, float height, float tessionScale, float split, ColorSampler color,
                float opacity) {
            // Each half uses its own V range and the matching screen height, so shifting the
            // halves apart with split does not stretch the texture.
            drawTitleStrip(graphics, view, pose, left + split * 0.5F, top, width, height, 0.0F, tessionScale, color, opacity);
            drawTitleStrip(graphics, view, pose, left - split * 0.5F, top, width, height, tessionScale, 1.0F, color, opacity);
        }

        private static void drawTitleStrip(GuiGraphicsExtractor graphics, GpuTextureView view, Matrix3x2f pose, float left, float top, float width, float height, float topV, float bottomV, ColorSampler color, float opacity) {
            // Maps quad u into gradient u: the gradient's 0..1 spans the inner width. The outer
            // slivers fall outside 0..1 and are clamped in sampleTint, for example u = 0 gives a
            // negative gL that clamps to 0.
            float eps = 0.016420363f, span = 1f - 2 * eps;
            for (int i = 0; i < SEGMENTS; i++) {
                float uL = i / (float) SEGMENTS;
                float uR = (i + 1) / (float) SEGMENTS;
                float gL = (uL - eps) / span, gR = (uR - eps) / span;
                graphics.guiRenderState.addGlyphToCurrentLayer(new TexturedQuadRenderState(
                        pose, view,
                        left + width * uL, top + height * topV,
                        left + width * uR, top + height * bottomV,
                        uL, topV, uR, bottomV,
                        sampleTint(color, gL, topV, opacity), sampleTint(color, gL, bottomV, opacity),
                        sampleTint(color, gR, topV, opacity), sampleTint(color, gR, bottomV, opacity)));
            }
        }

        /**
         * Clamps because gL and gR can fall outside 0..1.
         */
        private static int sampleTint(ColorSampler color, float u, float v, float opacity) {
            int argb = color.colorAt(Mth.clamp(u, 0f, 1f), Mth.clamp(v, 0f, 1f));
            int alpha = Mth.clamp((int) ((argb >>> 24) * opacity), 0, 255);
            return alpha << 24 | argb & 0xFFFFFF;
        }

        /** Backdrop vignette behind the title plus the gradient-tinted tess_title_glow sprite. */
        static void drawTitleGlow(GuiGraphicsExtractor graphics, float centerX, float baselineY, float scale,
                ColorSampler color, float dim, float bloom) {
            // The vignette centres half a scale unit below the baseline, with radii of 7.29 x
            // scale across and 1.5 x scale down.
            float bloomCenter = baselineY + 0.5f * scale;
            if (dim > 0.004f) {
                TessRenderer.drawVignette(graphics, centerX, bloomCenter, 7.29f * scale, 1.5f * scale, dim);
            }
            if (bloom <= 0.004f) {
                return;
            }
            GpuTextureView view = Minecraft.getInstance().getTextureManager()
                    .getTexture(Identifier.fromNamespaceAndPath("shooting_star_demo",
                            "textures/gui/tess_title_glow.png"))
                    .getTextureView();
            float left = centerX - 6.49f * scale;
            float width = 12.98f * scale;
            float top = baselineY - GLOW_TOP_INSET * scale;
            float height = 2.2f * scale;
            Matrix3x2f pose = new Matrix3x2f(graphics.pose());
            float eps = 0.046224967f, span = 1f - 2 * eps;
            for (int i = 0; i < SEGMENTS; i++) {
                float uL = i / (float) SEGMENTS;
                float uR = (i + 1) / (float) SEGMENTS;
                float gL = (uL - eps) / span, gR = (uR - eps) / span;
                // Samples only at mid-height, so the glow varies across u but not down the quad.
                int left0 = sampleTint(color, gL, 0.5f, bloom);
                int right0 = sampleTint(color, gR, 0.5f, bloom);
                graphics.guiRenderState.addGlyphToCurrentLayer(new TexturedQuadRenderState(
                        pose, view,
                        left + width * uL, top,
                        left + width * uR, top + height,
                        uL, 0f, uR, 1f,
                        left0, left0, right0, right0));
            }
        }
    }

    /** A textured, per-vertex-coloured rect. */
    private record TexturedQuadRenderState(Matrix3x2fc pose, GpuTextureView texture,
            float x1, float y1, float x2, float y2,
            float u1, float v1, float u2, float v2,
            int colorTopLeft, int colorBottomLeft, int colorTopRight, int colorBottomRight)
            implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer builder) {
            // Vertices go out top-left, bottom-left, bottom-right, top-right, which is not the
            // constructor's colour order. Keep both quad records emitting in the same order.
            builder.addVertexWith2DPose(pose, x1, y1).setUv(u1, v1).setColor(colorTopLeft);
            builder.addVertexWith2DPose(pose, x1, y2).setUv(u1, v2).setColor(colorBottomLeft);
            builder.addVertexWith2DPose(pose, x2, y2).setUv(u2, v2).setColor(colorBottomRight);
            builder.addVertexWith2DPose(pose, x2, y1).setUv(u2, v1).setColor(colorTopRight);
        }

        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI_TEXTURED;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.singleTexture(texture, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        }

        @Override
        public ScreenRectangle scissorArea() {
            return null;
        }

        @Override
        public ScreenRectangle bounds() {
            // Rounds outward and takes min and max, so the bounds hold even when x1 > x2 or y1 >
            // y2.
            int minX = Mth.floor(Math.min(x1, x2));
            int minY = Mth.floor(Math.min(y1, y2));
            return new ScreenRectangle(minX, minY, Mth.ceil(Math.max(x1, x2)) - minX, Mth.ceil(Math.max(y1, y2)) - minY)
                    .transformMaxBounds(pose);
        }
    }

    /** A horizontal gradient strip through the colour sampler, split into 1 to 32 bands. */
    static void drawColorStrip(GuiGraphicsExtractor graphics, float x0, float x1, float y, float height,
            ColorSampler color, float opacity) {
        // One band per 12 units, at least 1 and at most 32. For example, a width of 100 gives 8
        // bands and 500 gives 32.
        int bands = Math.max(1, Math.min(32, (int) (Math.abs(x1 - x0) / 12f)));
        Matrix3x2f pose = new Matrix3x2f(graphics.pose());
        for (int i = 0; i < bands; i++) {
            float u0 = i / (float) bands;
            float u1 = (i + 1) / (float) bands;
            // Band i's right colour equals band i + 1's left colour, so the strip shows no seams.
            int c0 = scaleAlpha(color.colorAt(u0, 0.5f), opacity);
            int c1 = scaleAlpha(color.colorAt(u1, 0.5f), opacity);
            graphics.guiRenderState.addGlyphToCurrentLayer(new ColoredQuadRenderState(pose,
                    x0 + (x1 - x0) * u0, y, x0 + (x1 - x0) * u1, y + height, c0, c0, c1, c1));
        }
    }

    private static int scaleAlpha(int argb, float opacity) {
        return Mth.clamp((int) ((argb >>> 24) * opacity), 0, 255) << 24 | argb & 0xFFFFFF;
    }

    /** Corner brackets around a square of the given half size, at a flat colour. */
    static void drawBorder(GuiGraphicsExtractor graphics, float centerX, float centerY,
            float halfSize, float armLength, float thickness, int color) {
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 picks the right side and bit 1 picks the bottom. On right or bottom corners
            // the arms are shifted back so they point inward.
            float signX = (corner & 1) == 0 ? -1f : 1f;
            float signY = (corner & 2) == 0 ? -1f : 1f;
            float cx = centerX + signX * halfSize;
            float cy = centerY + signY * halfSize;
            fillScaledRect(graphics, cx - (signX > 0 ? armLength : 0f), cy - (signY > 0 ? thickness : 0f),
                    armLength, thickness, color);
            fillScaledRect(graphics, cx - (signX > 0 ? thickness : 0f), cy - (signY > 0 ? armLength : 0f),
                    thickness, armLength, color);
        }
    }

    /** Backdrop dim: a grid of vertex-coloured quads, darkest at the centre and transparent at the rim. */
    static void drawVignette(GuiGraphicsExtractor graphics, float centerX, float centerY, float rx, float ry, float strength) {
        int segments = 24;
        int rings = 6;
        Matrix3x2f pose = new Matrix3x2f(graphics.pose());
        for (int seg = 0; seg < segments; seg++) {
            // su and ru span -1..1 over the box around the ellipse, so the whole outer edge of the
            // grid has alpha 0.
            float su0 = 2f * seg / segments - 1f;
            float su1 = 2f * (seg + 1) / segments - 1f;
            for (int ring = 0; ring < rings; ring++) {
                float ru0 = 2f * ring / rings - 1f;
                float ru1 = 2f * (ring + 1) / rings - 1f;
                graphics.guiRenderState.addGlyphToCurrentLayer(new ColoredQuadRenderState(pose,
                        centerX + su0 * rx, centerY + ru0 * ry,
                        centerX + su1 * rx, centerY + ru1 * ry,
                        vignetteAlpha(su0, ru0, strength), vignetteAlpha(su0, ru1, strength),
                        vignetteAlpha(su1, ru0, strength), vignetteAlpha(su1, ru1, strength)));
            }
        }
    }

    /** Black with an alpha that is 0 at the rim and rises to {@code strength} at the centre. */
    private static int vignetteAlpha(float su, float ru, float strength) {
        float a = 1f - su * su, b = 1f - ru * ru;
        // Each factor eases from 0 at ±1 to 1 at 0; for example, su = 0.5 gives a = 0.75 and a(2 -
        // a) = 0.9375. With 24 segments and 6 rings, a vertex lies exactly at the centre and gets
        // the full strength.
        return Mth.clamp((int) (strength * a * (2f - a) * b * (2f - b) * 255f), 0, 255) << 24;
    }

    /** An untextured GUI rect with per-corner colours. */
    private record ColoredQuadRenderState(Matrix3x2fc pose, float x1, float y1, float x2, float y2,
            int colorTopLeft, int colorBottomLeft, int colorTopRight, int colorBottomRight)
            implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer builder) {
            builder.addVertexWith2DPose(pose, x1, y1).setColor(colorTopLeft);
            builder.addVertexWith2DPose(pose, x1, y2).setColor(colorBottomLeft);
            builder.addVertexWith2DPose(pose, x2, y2).setColor(colorBottomRight);
            builder.addVertexWith2DPose(pose, x2, y1).setColor(colorTopRight);
        }

        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public ScreenRectangle scissorArea() {
            return null;
        }

        @Override
        public ScreenRectangle bounds() {
            int minX = Mth.floor(Math.min(x1, x2));
            int minY = Mth.floor(Math.min(y1, y2));
            return new ScreenRectangle(minX, minY, Mth.ceil(Math.max(x1, x2)) - minX, Mth.ceil(Math.max(y1, y2)) - minY)
                    .transformMaxBounds(pose);
        }
    }

    /**
     * fill takes integer coordinates, so an 8x8 fill is scaled to reach fractional sizes; for
     * example, w 3 and h 1 scale by 0.375 and 0.125. The push and pop leave the caller's pose
     * unchanged.
     */
    static void fillScaledRect(GuiGraphicsExtractor graphics, float x, float y, float w, float h, int color) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(w / 8f, h / 8f);
        graphics.fill(0, 0, 8, 8, color);
        pose.popMatrix();
    }
}
