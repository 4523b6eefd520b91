package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.class_10799;
import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;

/**
 * HUD drawing helpers: text components in size-tiered {@code white_space_*} fonts, and quads
 * drawn with the {@code white_space} pipeline whose type and parameters are packed into the
 * vertex colour.
 */
public final class HudRenderer {

    // --- Palette --------------------------------------------------------------
    public static final int WHITE = 0xFFFFFF;
    public static final int SOFT_WHITE = 0xFBFBFC;
    public static final int PALE_GRAY = 0xEEF0F3;
    public static final int SILVER = 0xC9CED6;
    public static final int DARK_SLATE = 0x3B4048;
    public static final int STEEL = 0x8A9099;
    public static final int MID_GRAY = 0xB5BAC2;
    public static final int AMBER = 0xF4B63F;
    public static final int CREAM = 0xFFF4DC;
    public static final int DARK_NAVY = 0x1A2230;
    public static final int GREEN = 0x2E9E5B;
    public static final int RED = 0xD94848;
    public static final int PEARL = 0xF2F8FF;

    // Panel modes
    public static final int MODE_NONE = 0;
    public static final int MODE_BOX = 1;
    public static final int MODE_PILL = 2;
    public static final int MODE_OUTLINE = 3;

    // Styles
    public static final int STYLE_NONE = 0;
    public static final int STYLE_PLAIN = 1;
    public static final int STYLE_SHADOW = 2;
    public static final int STYLE_GLOW = 3;
    public static final int STYLE_OUTER = 4;

    // Border shapes
    public static final int STYLE_ROUND = 1;
    public static final int STYLE_THICK = 2;

    public static final int PANEL_RADIUS = 64;

    /** Font sizes in tenths of the base scale. */
    private static final int[] SIZES = {10, 15, 20, 25, 30, 40, 50};

    /**
     * These read SIZES, which static initialisation only sets because it is declared above them.
     * Moving SIZES below these lines would break class loading.
     */
    private static final class_11719[] FONTS = createFonts("text");
    private static final class_11719[] CAPTION_FONTS = createFonts("caption");
    private static final class_11719[] TITLE_FONTS = createFonts("title");
    /** Index into {@link #SIZES} of the rendered tier; 2 = 20. */
    private static int fontTier = 2;

    // --- Draws ----------------------------------------------------------------

    private static final class_2960 NOISE_TEXTURE =
        class_2960.method_60655("shooting_star_demo", "textures/gui/white_space_noise.png");
    // Translucent pipeline for all HUD quads, built from the white_space shaders.
    private static final RenderPipeline NOISE_PIPELINE = class_10799.method_67887(
        RenderPipeline.builder(class_10799.field_56864, class_10799.field_60126)
            .withLocation(class_2960.method_60655("shooting_star_demo", "pipeline/white_space"))
            .withVertexShader(class_2960.method_60655("shooting_star_demo", "core/white_space"))
            .withFragmentShader(class_2960.method_60655("shooting_star_demo", "core/white_space"))
            .withBlend(BlendFunction.TRANSLUCENT)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build());
    public static final int BORDER_SQUARE = 4;
    public static final int BORDER_ROUND = 1;
    public static final int BORDER_DOUBLE = 2;
    public static final int BORDER_THICK = 4;

    // --- Visual modes ---------------------------------------------------------
    // Packed into the colour's top byte as 0x80 | (uvWrap << 4) | type.
    private static final int TYPE_PANEL = 0;
    private static final int TYPE_BORDER = 1;
    private static final int TYPE_GLOW = 2;
    private static final int TYPE_ORB = 3;
    private static final int TYPE_SPARK = 4;
    private static final int TYPE_BAR = 5;
    private static final int TYPE_ICON = 6;
    private static final int TYPE_RULE = 7;

    private HudRenderer() {
    }

    /** Triggers class initialisation. */
    public static void init() {
    }

    /** Builds the {@code white_space_<kind>_<size>} font descriptions for every size tier. */
    private static class_11719[] createFonts(String kind) {
        // One font is built per SIZES entry, named for example white_space_text_20.
        class_11719[] fonts = new class_11719[SIZES.length];
        for (int i = 0; i < SIZES.length; i++) {
            fonts[i] = new class_11719.class_11721(class_2960.method_60655(
                "shooting_star_demo", "white_space_" + kind + "_" + SIZES[i]));
        }
        return fonts;
    }

    /** Selects the font tier nearest {@code scale}. */
    public static void setFontSize(float scale) {
        fontTier = nearestSizeIndex(scale);
    }

    /** Index of the size tier nearest {@code scale·10}. */
    private static int nearestSizeIndex(float scale) {
        int best = 0;
        for (int s = 1; s < SIZES.length; s++) {
            // The strict comparison keeps the smaller tier on a tie, so 1.25 picks 10. Scales
            // outside the table clamp to the ends, so 9.0 picks 50.
            if (Math.abs(SIZES[s] / 10f - scale) < Math.abs(SIZES[best] / 10f - scale)) best = s;
        }
        return best;
    }

    /** {@link #caption} at an explicit scale, snapped to the nearest size tier (no cross-frame state). */
    public static class_5250 captionSized(class_2561 text, float scale) {
        int tier = nearestSizeIndex(scale);
        return text.method_27661().method_27694(s -> s.method_27704(CAPTION_FONTS[tier]));
    }

    /** Sets {@code text} in the active size tier's body font. */
    public static class_5250 text(class_2561 text) {
        return text.method_27661().method_27694(s -> s.method_27704(FONTS[fontTier]));
    }

    /** {@link #text} wrapping a plain string. */
    public static class_5250 text(String text) {
        return text(class_2561.method_43470(text));
    }

    /** Sets {@code text} in the active size tier's caption font. */
    public static class_5250 caption(class_2561 text) {
        return text.method_27661().method_27694(s -> s.method_27704(CAPTION_FONTS[fontTier]));
    }

    /** {@link #caption} wrapping a plain string. */
    public static class_5250 caption(String text) {
        return caption(class_2561.method_43470(text));
    }

    /** A plain string in the active size tier's title font. */
    public static class_5250 title(String text) {
        return class_2561.method_43470(text).method_27694(s -> s.method_27704(TITLE_FONTS[fontTier]));
    }

    /** Uppercases {@code text} with one space between characters and two at word breaks. */
    public static String spacedUpper(String text) {
        // For example, "ab c" becomes "A B    C". The doubled space plus a separator on each side
        // puts four spaces at a word break. An empty string stays empty.
        String upper = text.toUpperCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            out.append(c == ' ' ? "  " : String.valueOf(c));
            if (i < upper.length() - 1) out.append(' ');
        }
        return out.toString();
    }

    /** Applies an alpha fraction to an RGB colour. */
    public static int withAlpha(float alpha, int rgb) {
        // An alpha of 0.5 rounds to 128, and values outside 0..1 clamp.
        int a = class_3532.method_15340(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Linearly mixes two RGB colours; {@code t=0} is {@code from}, {@code t=1} is {@code to}. */
    public static int lerpColor(int from, int to, float t) {
        t = class_3532.method_15363(t, 0f, 1f);
        // The result has no alpha byte. Mixing 0xFFFFFF and 0x000000 at 0.5 rounds each channel to
        // 128, giving 0x808080.
        int r = Math.round(class_3532.method_16439(t, from >> 16 & 0xFF, to >> 16 & 0xFF));
        int g = Math.round(class_3532.method_16439(t, from >> 8 & 0xFF, to >> 8 & 0xFF));
        int b = Math.round(class_3532.method_16439(t, from & 0xFF, to & 0xFF));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Flat panel; the low two bits of {@code style} and the {@code rim} flag select its look,
     * {@code fillAlpha} is its alpha.
     */
    public static void drawPanel(class_332 gfx, int x, int y, int w, int h, int tone,
                                 float fillAlpha, int style, boolean rim) {
        int c565 = toRgb565(tone);
        // The low two style bits and the rim flag fill the three uvWrap bits that drawQuad packs,
        // giving values 0 to 7.
        drawQuad(gfx, TYPE_PANEL, (style & 3) | (rim ? 4 : 0),
            x, y, w, h, c565 >> 8, c565, toByte(fillAlpha));
    }

    /** Border around a rectangle, padded by 16 px with {@code rim} and 8 px without. */
    public static void drawBorder(class_332 gfx, int x, int y, int w, int h, int tone,
                                  float band, int style, boolean rim) {
        // The quad grows by pad on every side, so a 100-wide box with rim is drawn 132 wide,
        // starting at x - 16.
        int pad = rim ? 16 : 8;
        int c565 = toRgb565(tone);
        drawQuad(gfx, TYPE_BORDER, (style & 3) | (rim ? 4 : 0),
            x - pad, y - pad, w + 2 * pad, h + 2 * pad, c565 >> 8, c565, toByte(band));
    }

    /** Square glow of side {@code size} px at (x,y). */
    public static void drawGlow(class_332 gfx, int x, int y, int size, int color, float alpha, int falloff) {
        int c565 = toRgb565(color);
        drawQuad(gfx, TYPE_GLOW, falloff, x, y, size, size,
            c565 >> 8, c565, toByte(alpha));
    }

    /** Orb of side {@code size} px at (x,y); skipped when {@code level} is zero. */
    public static void drawOrb(class_332 gfx, int x, int y, int size, int color, float alpha, float level) {
        if (level <= 0) return;
        int c565 = toRgb565(color);
        drawQuad(gfx, TYPE_ORB, toLevel(level), x, y, size, size,
            c565 >> 8, c565, toByte(alpha));
    }

    /** Spark streak; {@code fill} is packed as a 16-bit fraction. */
    public static void drawSpark(class_332 gfx, int w, int h, float fill, float alpha) {
        // A fill of 0.5 packs to 32768, which is split into high byte 0x80 and low byte 0x00 in
        // place of an RGB565 colour.
        int packed565 = Math.round(class_3532.method_15363(fill, 0f, 1f) * 65535f);
        drawQuad(gfx, TYPE_SPARK, 0, 0, 0, w, h,
            packed565 >> 8, packed565, toByte(alpha));
    }

    /** One 64×64 bar tile. */
    public static void drawBarTile(class_332 gfx, int tone, float alpha, int sign) {
        int c565 = toRgb565(tone);
        // sign is passed as uvWrap, so only its low three bits survive.
        drawQuad(gfx, TYPE_BAR, sign, 0, 0, 64, 64,
            c565 >> 8, c565, toByte(alpha));
    }

    /**
     * 64×64 hue spot from the mirror texture. {@code x}/{@code y} (0–1) select the texture
     * cell, {@code angle} (radians) sets the hue byte and {@code intensity} maps 0.8–1.3 onto
     * the value byte; nothing is drawn when the alpha rounds to zero.
     */
    public static void drawHueSpot(class_332 gfx, float x, float y,
                                   float angle, float intensity, float alpha, boolean slow) {
        int pk1 = class_3532.method_15340(Math.round(x * 2047f), 0, 2047);
        int pk2 = class_3532.method_15340(Math.round(y * 2047f), 0, 2047);
        int hue = class_3532.method_15340(
            Math.round(class_3532.method_15341(angle / 6.2831855f + 0.5f, 1f) * 255f), 0, 255);
        // An intensity of 0.8 gives 0, 1.05 gives 128, and 1.3 or more gives 255.
        int value = class_3532.method_15340(Math.round((intensity - 0.8f) / 0.5f * 255f), 0, 255);
        int alphaByte = toByte(alpha);
        if (alphaByte <= 0) return;
        // This bypasses drawQuad, drawing from the mirror texture and building the top byte
        // itself. With slow off the top byte is 0xC5, and with slow on it is 0xD5; both carry the
        // TYPE_BAR number with uvWrap 4 or 5. Dividing u by the 128 texture width gives pk1 +
        // 0.25, so the integer part of the coordinate carries the cell.
        gfx.method_25291(NOISE_PIPELINE, MirrorTexture.MIRROR_ID, 0, 0, 128.0f * (pk1 + 0.25f), 128.0f * (pk2 + 0.25f), 64, 64,
            128, 128, (0x80 | (4 | (slow ? 1 : 0)) << 4 | 5) << 24 | hue << 16 | value << 8 | alphaByte);
    }

    /** 24×24 icon centred on (x,y); skipped when {@code fill} is zero. */
    public static void drawIcon(class_332 gfx, int x, int y, int tone, float alpha, float fill) {
        if (fill <= 0) return;
        int c565 = toRgb565(tone);
        // Subtracting half the 24 px size makes (x, y) the centre.
        drawQuad(gfx, TYPE_ICON, toLevel(fill), x - 12, y - 12, 24, 24,
            c565 >> 8, c565, toByte(alpha));
    }

    /** {@link #drawRule(class_332, int, int, int, int, float, float, int)} with flag 0. */
    public static void drawRule(class_332 gfx, int x, int y, int w, int tone, float alpha, float fill) {
        drawRule(gfx, x, y, w, tone, alpha, fill, 0);
    }

    /**
     * Horizontal rule {@code w} px wide and 6 px tall, centred vertically on {@code y}; its
     * colour runs from white at {@code fill=0} to {@code tone} at 1. Skipped when
     * {@code fill} or {@code alpha} is zero.
     */
    public static void drawRule(class_332 gfx, int x, int y, int w, int tone,
                                float alpha, float fill, int flags) {
        if (fill <= 0 || alpha <= 0) return;
        // lerpColor clamps a fill above 1, so such a fill gives tone itself.
        int c565 = toRgb565(lerpColor(WHITE, tone, fill));
        drawQuad(gfx, TYPE_RULE, flags, x, y - 3, w, 6, c565 >> 8, c565, toByte(alpha));
    }

    // --- Packing helpers -----------------------------------------------------

    private static int toRgb565(int rgb) {
        // This keeps the top 5, 6 and 5 bits of red, green and blue. 0xFF8040 packs to 0xFC08,
        // which is sent as high byte 0xFC and low byte 0x08.
        int r = (rgb >> 19) & 0x1F, g = (rgb >> 10) & 0x3F, b = (rgb >> 3) & 0x1F;
        return (r << 11) | (g << 5) | b;
    }

    private static int toByte(float v) {
        return class_3532.method_15340(Math.round(v * 255f), 0, 255);
    }

    private static int toLevel(float v) {
        // This maps 0..1 onto 0..7: 1.0 gives 7, 0.5 gives 3, and anything below 0.1875 gives 0.
        return class_3532.method_15340(Math.round(v * 8f) - 1, 0, 7);
    }

    /**
     * Submits one HUD quad with the noise texture; type, {@code uvWrap}, the two colour bytes
     * and the alpha are packed into the vertex colour.
     */
    private static void drawQuad(class_332 gfx, int type, int uvWrap, int x, int y, int w, int h,
                                 int hi, int lo, int alpha) {
        // Zero or negative sizes draw nothing for every type.
        if (w <= 0 || h <= 0) return;
        // Spark, orb, icon and rule quads are drawn even at zero alpha; the rest are skipped.
        if (type != TYPE_SPARK && type != TYPE_ORB && type != TYPE_ICON && type != TYPE_RULE && alpha <= 0) return;
        // Dividing u by the 2w texture width gives w + 0.25, so the integer part of the coordinate
        // equals the width and its fraction spans 0.25 to 0.75. For w = 64 that is 8224 over 128,
        // or 64.25. Bit 7 of the top byte is always set: type 1 with uvWrap 5 gives 0xD1.
        gfx.method_25291(NOISE_PIPELINE, NOISE_TEXTURE, x, y,
            2f * w * (w + 0.25f), 2f * h * (h + 0.25f),
            w, h, 2 * w, 2 * h,
            (0x80 | ((uvWrap & 7) << 4) | type) << 24 | (hi & 0xFF) << 16 | (lo & 0xFF) << 8 | (alpha & 0xFF));
    }
}
