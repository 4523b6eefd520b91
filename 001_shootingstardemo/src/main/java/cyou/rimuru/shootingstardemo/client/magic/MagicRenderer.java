/*
 * Provides static helpers for the magic UI: styling text with white-space font ids chosen by a
 * shared scale, colour maths, and shader-drawn primitives. Most primitives pack a type, a
 * three-bit status, two payload bytes and an opacity into one ARGB vertex colour through
 * drawPrimitive, then draw a single quad with the shared shader in drawTexturedQuad. The colour
 * wheel builds its own packed colour and texture. Nothing is drawn while the public shader field
 * is null. setScale changes scaleIndex, which styleText, styleCaption and titleOf read on each
 * call.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_5944;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

public final class MagicRenderer {
    public static final int WHITE = 0xFFFFFF;
    public static final int TEXT_LIGHT = 0xFBFBFC;
    public static final int TEXT_CREAM = 0xEEF0F3;
    public static final int TEXT_GOLD = 0xC9CED6;
    public static final int TEXT_GREEN = 0x3B4048;
    public static final int TEXT_CYAN = 0x8A9099;
    public static final int TEXT_PURPLE = 0xB5BAC2;
    public static final int TEXT_BLUE = 0xF4B63F;
    public static final int TEXT_YELLOW = 0xFFF4DC;
    public static final int TEXT_DARK = 0x1A2230;
    public static final int TEXT_SLATE = 0x2E9E5B;
    public static final int TEXT_SILVER = 0xD94848;
    public static final int TEXT_AZURE = 0xF2F8FF;

    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int MODE_THIRD = 3;
    public static final int FILL_NONE = 0;
    public static final int FILL_ONE = 1;
    public static final int FILL_TWO = 2;
    public static final int FILL_THREE = 3;
    public static final int FILL_FOUR = 4;
    public static final int WIDTH_THIN = 1;
    public static final int WIDTH_THICK = 2;
    public static final int SIZE_LARGE = 64;
    public static final int SPACING = 4;

    /**
     * Assigned from outside this class; while it is null drawTexturedQuad returns early, so every
     * primitive draws nothing.
     */
    public static class_5944 shader;

    // White-space fonts, one per supported size (size / 10 = scale).
    private static final int[] PIXEL_SIZES = {10, 15, 20, 25, 30, 40, 50};
    public static final class_2960 WHITE_SPACE_TEXTURE = texture("white_space");
    /**
     * One font id per PIXEL_SIZES entry in the same order, so scaleIndex indexes all three arrays
     * alike.
     */
    private static final class_2960[] TEXT_TEXTURES = loadTextureSet("text");
    private static final class_2960[] CAPTION_TEXTURES = loadTextureSet("caption");
    private static final class_2960[] TITLE_TEXTURES = loadTextureSet("title");
    /**
     * Shared index into PIXEL_SIZES; the starting value 2 selects size 20, scale 2.0.
     */
    private static int scaleIndex = 2;

    private static final class_2960 NOISE_TEXTURE = texture("textures/gui/white_space_noise.png");
    private static final int TYPE_FRAME = 0;
    private static final int TYPE_GLOW = 1;
    private static final int TYPE_BAR = 2;
    private static final int TYPE_PROGRESS = 3;
    private static final int TYPE_GRADIENT = 4;
    private static final int TYPE_ICON = 5;
    private static final int TYPE_CIRCLE = 6;
    private static final int TYPE_LINE = 7;
    public static final int FLAG_BORDER = 0b001;
    public static final int FLAG_SHADOW = 0b010;
    public static final int FLAG_OUTLINE = 0b100;

    private MagicRenderer() { }

    public static void init() { }

    static class_2960 texture(String path) {
        return class_2960.method_60655("shooting_star_demo", path);
    }

    /**
     * Builds ids named white_space_<kind>_<size>, e.g. kind "text" yields white_space_text_10
     * through white_space_text_50.
     */
    private static class_2960[] loadTextureSet(String kind) {
        class_2960[] textures = new class_2960[PIXEL_SIZES.length];
        for (int i = 0; i < PIXEL_SIZES.length; i++) {
            textures[i] = texture("white_space_" + kind + "_" + PIXEL_SIZES[i]);
        }
        return textures;
    }

    public static void setScale(float scale) {
        scaleIndex = nearestScaleIndex(scale);
    }

    /**
     * Linear search for the size whose size/10 is closest to scale; the strict comparison keeps
     * the earlier index on a tie. E.g. 3.6 is 0.4 from 4.0 and 0.6 from 3.0, so index 5 (size 40)
     * wins; any scale below 1.0 gives index 0.
     */
    private static int nearestScaleIndex(float scale) {
        int best = 0;
        for (int i = 1; i < PIXEL_SIZES.length; i++) {
            if (Math.abs(PIXEL_SIZES[i] / 10f - scale) < Math.abs(PIXEL_SIZES[best] / 10f - scale)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Picks its own nearest scale and leaves scaleIndex unchanged, so other styled text keeps the
     * shared scale.
     */
    public static class_5250 styleCaptionScaled(class_2561 text, float scale) {
        int index = nearestScaleIndex(scale);
        return text.method_27661().method_27694(style -> style.method_27704(CAPTION_TEXTURES[index]));
    }

    public static class_5250 styleText(class_2561 text) {
        return text.method_27661().method_27694(style -> style.method_27704(TEXT_TEXTURES[scaleIndex]));
    }

    public static class_5250 textOf(String text) {
        return styleText(class_2561.method_43470(text));
    }

    public static class_5250 styleCaption(class_2561 text) {
        return text.method_27661().method_27694(style -> style.method_27704(CAPTION_TEXTURES[scaleIndex]));
    }

    public static class_5250 captionOf(String text) {
        return styleCaption(class_2561.method_43470(text));
    }

    /**
     * Unlike styleText, the style is set straight on the new literal, with no method_27661 step.
     */
    public static class_5250 titleOf(String text) {
        return class_2561.method_43470(text).method_27694(style -> style.method_27704(TITLE_TEXTURES[scaleIndex]));
    }

    /**
     * Locale.ROOT keeps the result independent of the default locale; one space goes between
     * characters and existing spaces are doubled, so "ab c" becomes "A B    C" (four spaces before
     * C), and an empty string stays empty.
     */
    public static String toSpacedUpper(String text) {
        String upper = text.toUpperCase(Locale.ROOT);
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < upper.length(); i++) {
            char character = upper.charAt(i);
            spaced.append(character == ' ' ? "  " : String.valueOf(character));
            if (i < upper.length() - 1) {
                spaced.append(' ');
            }
        }
        return spaced.toString();
    }

    /**
     * A 0..1 alpha is scaled, rounded and bounded to 0..255; 0.5 gives 128, so withAlpha(0.5f,
     * 0xFFFFFF) is 0x80FFFFFF.
     */
    public static int withAlpha(float alpha, int rgb) {
        return class_3532.method_15340(Math.round(alpha * 255f), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Each 8-bit channel is interpolated separately after bounding progress to 0..1, and both
     * inputs lose their alpha byte; 0xFFFFFF to 0x000000 at 0.5 gives 127.5 per channel, rounded
     * to 0x808080.
     */
    public static int lerpColor(int from, int to, float progress) {
        float clamped = class_3532.method_15363(progress, 0f, 1f);
        int red = Math.round(class_3532.method_16439(clamped, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int green = Math.round(class_3532.method_16439(clamped, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int blue = Math.round(class_3532.method_16439(clamped, from & 0xFF, to & 0xFF));
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * JOML's constructor takes columns: the 2D linear part stays top-left, z passes through
     * unchanged and m20/m21 become the translation column.
     */
    public static Matrix4f toMatrix4f(Matrix3x2f matrix) {
        return new Matrix4f(
                matrix.m00, matrix.m01, 0f, 0f,
                matrix.m10, matrix.m11, 0f, 0f,
                0f, 0f, 1f, 0f,
                matrix.m20, matrix.m21, 0f, 1f
        );
    }

    // Flushes pending draws and clears the depth buffer.
    public static void clearFrame(class_332 context) {
        context.method_51452();
        RenderSystem.clear(256, class_310.field_1703);
    }

    // --- Primitives: each call draws one shader quad -----------------------------

    public static void drawFrame(class_332 context, int x, int y, int width, int height, int rgb, float alpha, int mode, boolean border) {
        // The 565 colour is split across two bytes: its high byte goes as topColor and its low
        // byte survives as bottomColor once drawPrimitive masks it. Mode keeps two bits and border
        // sets bit 2 of the status.
        int color24 = packRgb565(rgb);
        int statusByte = (mode & 0b11) | (border ? FLAG_OUTLINE : 0);
        drawPrimitive(context, TYPE_FRAME, statusByte, x, y, width, height, color24 >> 8, color24, toByte(alpha));
    }

    public static void drawGlow(class_332 context, int x, int y, int width, int height, int rgb, float alpha, int layers, boolean anchor) {
        // The quad grows by spread on every side; a 10x10 box at (5,5) without anchor is drawn
        // 26x26 at (-3,-3).
        int spread = anchor ? 16 : 8;
        int color24 = packRgb565(rgb);
        int statusByte = (layers & 0b11) | (anchor ? FLAG_OUTLINE : 0);
        drawPrimitive(context, TYPE_GLOW, statusByte, x - spread, y - spread, width + 2 * spread, height + 2 * spread, color24 >> 8, color24, toByte(alpha));
    }

    public static void drawBar(class_332 context, int x, int y, int length, int rgb, float alpha, int mode) {
        int color24 = packRgb565(rgb);
        // Square quad with length on both sides; drawPrimitive keeps only the low three bits of
        // mode.
        drawPrimitive(context, TYPE_BAR, mode, x, y, length, length, color24 >> 8, color24, toByte(alpha));
    }

    public static void drawProgress(class_332 context, int x, int y, int width, int rgb, float alpha, float fill) {
        if (fill <= 0f) {
            return;
        }
        int color24 = packRgb565(rgb);
        // The fill in eighths rides in the status bits.
        drawPrimitive(context, TYPE_PROGRESS, toEighths(fill), x, y, width, width, color24 >> 8, color24, toByte(alpha));
    }

    public static void drawGradient(class_332 context, int x, int y, float progress, float alpha) {
        // Progress is spread over 16 bits and split into the two colour bytes; 0.5 becomes 0x8000,
        // high byte 0x80 and low byte 0x00.
        int color16 = Math.round(class_3532.method_15363(progress, 0f, 1f) * 0xFFFF);
        drawPrimitive(context, TYPE_GRADIENT, 0, 0, 0, x, y, color16 >> 8, color16, toByte(alpha));
    }

    public static void drawIcon(class_332 context, int rgb, float alpha, int mode) {
        int color24 = packRgb565(rgb);
        drawPrimitive(context, TYPE_ICON, mode, 0, 0, SIZE_LARGE, SIZE_LARGE, color24 >> 8, color24, toByte(alpha));
    }

    public static void drawColorWheel(class_332 context, float xProgress, float yProgress, float hue, float brightness, float alpha, boolean border) {
        int x = class_3532.method_15340(Math.round(xProgress * 2047f), 0, 2047);
        int y = class_3532.method_15340(Math.round(yProgress * 2047f), 0, 2047);
        // Hue in radians divided by a full turn (2π) plus half a turn, passed through method_15341
        // with 1, then scaled to a byte.
        int value = class_3532.method_15340(Math.round(class_3532.method_15341(hue / 6.2831855F + 0.5f, 1f) * 255f), 0, 255);
        // Maps brightness 0.8..1.3 onto 0..255; 1.05 gives 128 and anything below 0.8 gives 0.
        int saturation = class_3532.method_15340(Math.round((brightness - 0.8f) / 0.5f * 255f), 0, 255);
        int alphaByte = toByte(alpha);
        if (alphaByte <= 0) {
            return;
        }
        // Header built by hand as a TYPE_ICON quad with the outline bit set and border optional
        // (0xD5 with a border, 0xC5 without), carrying value and saturation instead of a 565
        // colour; the 11-bit picker position travels in the UVs.
        int color = (0b1000_0000 | ((border ? FLAG_BORDER : 0) | FLAG_OUTLINE) << 4 | TYPE_ICON) << 24
                | value << 16 | saturation << 8 | alphaByte;
        drawTexturedQuad(context, MagicTextures.COLOR_WHEEL, 0, 0, SIZE_LARGE, SIZE_LARGE, x + 0.25f, y + 0.25f, color);
    }

    public static void drawCircle(class_332 context, int x, int y, int rgb, float alpha, float fill) {
        if (fill <= 0f) {
            return;
        }
        int color24 = packRgb565(rgb);
        // A fixed 24x24 quad centred on (x,y).
        drawPrimitive(context, TYPE_CIRCLE, toEighths(fill), x - 12, y - 12, 24, 24, color24 >> 8, color24, toByte(alpha));
    }

    public static void drawBasic(class_332 context, int x, int y, int length, int rgb, float alpha, float brightness) {
        drawLine(context, x, y, length, rgb, alpha, brightness, 0);
    }

    public static void drawLine(class_332 context, int x, int y, int length, int rgb, float alpha, float brightness, int layers) {
        if (brightness <= 0f || alpha <= 0f) {
            return;
        }
        // Brightness blends from white toward rgb: near 0 is almost white, 1 is rgb itself.
        int color24 = packRgb565(lerpColor(0xFFFFFF, rgb, brightness));
        // The quad is 6 px tall and centred on y.
        drawPrimitive(context, TYPE_LINE, layers, x, y - 3, length, 6, color24 >> 8, color24, toByte(alpha));
    }

    private static int packRgb565(int rgb) {
        // Keeps the top 5, 6 and 5 bits of red, green and blue; 0xFF8000 becomes 0xFC00.
        return (rgb >> 19 & 0x1F) << 11 | (rgb >> 10 & 0x3F) << 5 | rgb >> 3 & 0x1F;
    }

    private static int toByte(float value) {
        return class_3532.method_15340(Math.round(value * 255f), 0, 255);
    }

    private static int toEighths(float fraction) {
        // Computes round(fraction*8)-1 bounded to 0..7; 0.5 gives 3, 1.0 gives 7, and a fraction
        // rounding to 0 gives 0, the same as one eighth.
        return class_3532.method_15340(Math.round(fraction * 8f) - 1, 0, 7);
    }

    private static void drawPrimitive(class_332 context, int type, int status, int x, int y, int width, int height,
                                      int topColor, int bottomColor, int opacity) {
        // Empty sizes never draw; zero opacity skips only the types not listed, so gradient,
        // progress, circle and line still reach the shader.
        if (width <= 0 || height <= 0 || (type != TYPE_GRADIENT && type != TYPE_PROGRESS && type != TYPE_CIRCLE && type != TYPE_LINE && opacity <= 0)) {
            return;
        }
        // The top byte always has bit 7 set, status in bits 4..6 and type in the low nibble;
        // drawFrame with mode 2 and a border gives status 6 and header 0xE0. Red carries topColor,
        // green bottomColor, blue the opacity.
        int color = (0b1000_0000 | (status & 0b111) << 4 | type) << 24
                | (topColor & 0xFF) << 16
                | (bottomColor & 0xFF) << 8
                | opacity & 0xFF;
        // UVs carry the quad size plus 0.25, with 0.5 more on the far edges, so the size reaches
        // the shader through the texture coordinates.
        drawTexturedQuad(context, NOISE_TEXTURE, x, y, width, height, width + 0.25f, height + 0.25f, color);
    }

    private static void drawTexturedQuad(class_332 context, class_2960 texture, int x, int y, int width, int height,
                                         float noiseScaleX, float noiseScaleY, int color) {
        if (shader == null) {
            return;
        }
        // Flushes batched draws first so they are not drawn with this quad's shader state.
        context.method_51452();
        Matrix4f matrix4f = context.method_51448().method_23760().method_23761();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth testing stays off for this quad and is turned on again after the draw.
        RenderSystem.disableDepthTest();
        // The header byte has bit 31 set, making the int negative, so the unsigned shift is needed
        // to get 0..255.
        int a = color >>> 24;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        class_287 bufferBuilder = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382,
                class_290.field_1575);
        // Vertices go top-left, bottom-left, bottom-right, top-right, all with the same colour.
        bufferBuilder.method_22918(matrix4f, x, y, 0f)
                .method_22913(noiseScaleX, noiseScaleY)
                .method_1336(r, g, b, a);
        bufferBuilder.method_22918(matrix4f, x, y + height, 0f)
                .method_22913(noiseScaleX, noiseScaleY + 0.5f)
                .method_1336(r, g, b, a);
        bufferBuilder.method_22918(matrix4f, x + width, y + height, 0f)
                .method_22913(noiseScaleX + 0.5f, noiseScaleY + 0.5f)
                .method_1336(r, g, b, a);
        bufferBuilder.method_22918(matrix4f, x + width, y, 0f)
                .method_22913(noiseScaleX + 0.5f, noiseScaleY)
                .method_1336(r, g, b, a);
        class_286.method_43433(bufferBuilder.method_60800());
        RenderSystem.enableDepthTest();
    }
}
