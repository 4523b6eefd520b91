/*
 * Helpers for drawing the client HUD: text styles that swap in sized fonts, colour math, and a
 * family of shader-drawn rectangle effects. Each rectangle method turns its colour into RGB565 and
 * its alpha and fill into bytes, then calls drawRect. drawRect packs effect type, pattern and data
 * into one int, which drawQuad unpacks into the vertex colour of a single textured quad. The
 * quad's texture coordinates also carry data: the rectangle size for drawRect, a quantised
 * position for the colour wheel. Nothing is drawn while shader is null. textStyled, captionStyle
 * and titleOf share the mutable sizeIndex that setSizeScale sets.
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

public final class HudDrawing {
    // ==================== 颜色常量 ====================

    public static final int COLOR_WHITE = 0xffffff;
    public static final int COLOR_LIGHT_GRAY = 0xfbfbfc;
    public static final int COLOR_PALE = 0xeef0f3;
    public static final int COLOR_SILVER = 0xc9ced6;
    public static final int COLOR_DARK_SLATE = 0x3b4048;
    public static final int COLOR_GRAY = 0x8a9099;
    public static final int COLOR_MID_GRAY = 0xb5bac2;
    public static final int COLOR_LAVENDER = 0xf4b63f;
    public static final int COLOR_CREAM = 0xfff4dc;
    public static final int COLOR_DEEP_SHADOW = 0x1a2230;
    public static final int COLOR_SLATE = 0x2e9e5b;
    public static final int COLOR_ASH = 0xd94848;
    public static final int COLOR_IVORY = 0xf2f8ff;

    // ==================== 矩形效果类型 ====================

    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_OUTLINE = 1;
    public static final int TYPE_GLOW = 2;
    public static final int TYPE_SHADOW = 3;
    public static final int MODE_SOLID = 0;
    public static final int MODE_FRAME = 1;
    public static final int MODE_BAR = 2;
    public static final int MODE_ROUND = 3;
    public static final int MODE_FLASH = 4;

    public static final int SCALE_SMALL = 1;

    public static final int SCALE_LARGE = 2;

    // 效果标志（位掩码）
    public static final int FLAG_SHADOW = 1;

    public static final int FLAG_BORDER = 2;

    public static final int FLAG_CENTER = 4;

    // ==================== 矩形效果常量 ====================

    private static final int KIND_0 = 0;
    private static final int KIND_1 = 1;
    private static final int KIND_2 = 2;
    private static final int KIND_3 = 3;
    private static final int KIND_4 = 4;
    private static final int KIND_5 = 5;
    private static final int KIND_6 = 6;

    private static final int KIND_7 = 7;

    // ==================== 文字贴图 ====================
    public static final class_2960 WHITE_SPACE_ID = shootingStarId("white_space");

    /** 七种字号规格，除以 10 即缩放倍数。 */
    private static final int[] SIZES = {10, 15, 20, 25, 30, 40, 50};
    /**
     * These must stay below SIZES, since static fields initialise in order and sizedTextures reads
     * SIZES.length; e.g. size 20 of the text role is white_space_text_20_mc1201.
     */
    private static final class_2960[] TEXT_TEXTURES = sizedTextures("text");
    private static final class_2960[] CAPTION_TEXTURES = sizedTextures("caption");

    private static final class_2960[] TITLE_TEXTURES = sizedTextures("title");

    private static class_2960[] sizedTextures(String role) {
        class_2960[] ids = new class_2960[SIZES.length];
        for (int i = 0; i < SIZES.length; i++) {
            ids[i] = shootingStarId("white_space_" + role + "_" + SIZES[i] + "_mc1201");
        }
        return ids;
    }

    /**
     * Index 2 means size 20, a scale of 2.0, until setSizeScale is called.
     */
    private static int sizeIndex = 2;

    public static void setSizeScale(float scale) {
        sizeIndex = nearestSizeIndex(scale);
    }

    private static int nearestSizeIndex(float scale) {
        // The strict < keeps the smaller size on a tie: 1.75 gives size 15 (index 1), while 1.8
        // gives size 20.
        int best = 0;
        for (int i = 1; i < SIZES.length; i++) {
            if (Math.abs(SIZES[i] / 10F - scale) < Math.abs(SIZES[best] / 10F - scale)) {
                best = i;
            }
        }
        return best;
    }

    /** 按最接近 {@code scale} 的字号套用说明字样。 */
    public static class_5250 captionStyled(class_2561 base, float scale) {
        // Uses its own nearest index and leaves sizeIndex unchanged, unlike setSizeScale.
        int i = nearestSizeIndex(scale);
        return base.method_27661().method_27694(style -> style.method_27704(CAPTION_TEXTURES[i]));
    }

    /** 正文字样，跟随当前字号档。 */
    public static class_5250 textStyled(class_2561 base) {
        return base.method_27661().method_27694(style -> style.method_27704(TEXT_TEXTURES[sizeIndex]));
    }

    /** 快捷：正文贴图包字符串 */
    public static class_5250 textOf(String str) {
        return textStyled(class_2561.method_43470(str));
    }

    public static class_5250 captionStyle(class_2561 base) {
        return base.method_27661().method_27694(style -> style.method_27704(CAPTION_TEXTURES[sizeIndex]));
    }

    public static class_5250 captionOf(String str) {
        return captionStyle(class_2561.method_43470(str));
    }

    public static class_5250 titleOf(String str) {
        return class_2561.method_43470(str).method_27694(style -> style.method_27704(TITLE_TEXTURES[sizeIndex]));
    }

    /** 转成大写并在字符间插入空格，原有空格加宽为两个。 */
    public static String spacedUpper(String str) {
        // Locale.ROOT makes the upper-casing the same whatever the user's locale.
        String upper = str.toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            // e.g. "ab c" becomes "A B    C": one separator after B, two characters for the space,
            // one separator before C, and no trailing separator.
            sb.append(c == ' ' ? "  " : String.valueOf(c));
            if (i < upper.length() - 1) sb.append(' ');
        }
        return sb.toString();
    }

    // ==================== 颜色与矩阵工具 ====================

    public static int withAlpha(float fade, int color) {
        // fade 0.5 rounds to alpha 128, giving 0x80rrggbb; any top byte already in color is
        // dropped.
        int alpha = class_3532.method_15340(Math.round(fade * 255), 0, 255);
        return alpha << 24 | (color & 0xffffff);
    }

    public static int lerpColor(int from, int to, float progress) {
        // Each 8-bit channel is interpolated on its own; white to black at 0.5 gives 128 per
        // channel. The result has no alpha byte.
        float p = class_3532.method_15363(progress, 0.0f, 1.0f);
        int r = Math.round(class_3532.method_16439(p, from >> 16 & 0xff, to >> 16 & 0xff));
        int g = Math.round(class_3532.method_16439(p, from >> 8 & 0xff, to >> 8 & 0xff));
        int b = Math.round(class_3532.method_16439(p, from & 0xff, to & 0xff));
        return r << 16 | g << 8 | b;
    }

    /** 把 2D 仿射矩阵转成齐次 4×4 矩阵。 */
    public static Matrix4f toMatrix4f(Matrix3x2f matrix) {
        // JOML's constructor takes columns, so m20 and m21 land in the translation column and (x,
        // y, 0, 1) maps as it would through the 2D matrix, with z unchanged.
        return new Matrix4f(
                matrix.m00, matrix.m01, 0, 0,
                matrix.m10, matrix.m11, 0, 0,
                0, 0, 1, 0,
                matrix.m20, matrix.m21, 0, 1);
    }

    // ==================== 矩形效果绘制 ====================

    public static void clearFrame(class_332 graphics) {
        graphics.method_51452();
        RenderSystem.clear(256, class_310.field_1703);
    }

    public static void drawFrame(class_332 graphics, int x, int y, int width, int height, int color, float alpha, int style, boolean staff) {
        int rgb = toRgb565(color);
        // drawRect's colour slots take the RGB565 high byte, its low byte and the alpha byte, as
        // in every caller; the pattern is the low two bits of style plus 4 when staff is set.
        drawRect(graphics, 0, (style & 3) | (staff ? 4 : 0), x, y, width, height, rgb >> 8, rgb, toByte(alpha));
    }

    public static void drawGlow(class_332 graphics, int x, int y, int width, int height, int color, float alpha, int style, boolean staff) {
        // The ring grows the rectangle on every side, by 8 px or 16 with staff; e.g. x=10 and
        // width 100 become x=2 and width 116.
        int ring = staff ? 16 : 8;
        int rgb = toRgb565(color);
        drawRect(graphics, 1, (style & 3) | (staff ? 4 : 0),
                x - ring, y - ring, width + 2 * ring, height + 2 * ring, rgb >> 8, rgb, toByte(alpha));
    }

    public static void drawBar(class_332 graphics, int x, int y, int size, int color, float alpha, int kind) {
        int rgb = toRgb565(color);
        drawRect(graphics, 2, kind, x, y, size, size, rgb >> 8, rgb, toByte(alpha));
    }

    public static void drawProgress(class_332 graphics, int x, int y, int size, int color, float alpha, float value) {
        if (value <= 0) {
            return;
        }
        int rgb = toRgb565(color);
        drawRect(graphics, 3, toLevel(value), x, y, size, size, rgb >> 8, rgb, toByte(alpha));
    }

    public static void drawFade(class_332 graphics, int width, int height, float value, float alpha) {
        // The fade amount spans 16 bits split across the two colour slots; e.g. 0.5 rounds 32767.5
        // up to 0x8000, giving a high byte of 0x80 and a low byte of 0x00.
        int rgb = Math.round(class_3532.method_15363(value, 0.0f, 1.0f) * 0xffff);
        drawRect(graphics, 4, 0, 0, 0, width, height, rgb >> 8, rgb, toByte(alpha));
    }

    /** 屏面遮罩 type=5。 */
    public static void drawTint(class_332 graphics, int color, float alpha, int pattern) {
        int rgb = toRgb565(color);
        // A fixed 64×64 quad at the origin; pattern picks the variant.
        drawRect(graphics, 5, pattern, 0, 0, 64, 64, rgb >> 8, rgb, toByte(alpha));
    }

    /**
     * 色轮效果：x、y 量化为 0~2047 后作为纹理坐标传给着色器。
     */
    public static void drawColorWheel(class_332 graphics, float x, float y, float angle, float mid, float alpha, boolean border) {
        // x and y are taken as 0..1; e.g. 0.5 becomes 1024 and is sent as texture coordinate
        // 1024.25.
        int cx = class_3532.method_15340(Math.round(x * 2047f), 0, 2047);
        int cy = class_3532.method_15340(Math.round(y * 2047f), 0, 2047);
        // The angle is divided by a full turn in radians, shifted by one half, reduced by the
        // helper with modulus 1 and scaled to a byte.
        int r = class_3532.method_15340(Math.round(class_3532.method_15341(angle / 6.2831855F + 0.5F, 1f) * 255f), 0, 255);
        // mid 0.8 or less maps to 0 and 1.3 or more to 255; e.g. 1.05 gives 128.
        int m = class_3532.method_15340(Math.round((mid - 0.8f) / 0.5f * 255f), 0, 255);
        int a = toByte(alpha);
        // Unlike drawRect, this checks for zero alpha only after all the bytes are computed.
        if (a <= 0) {
            return;
        }
        // Same layout as drawRect: a top byte of 0x80 | pattern << 4 | type (here pattern 4 or 5
        // by border, type 5), then the angle, mid and alpha bytes.
        int blend = (0x80 | ((KIND_4 | (border ? 1 : 0)) << 4) | KIND_5) << 24 | (r << 16) | (m << 8) | a;
        drawQuad(graphics, ColorWheelTexture.ID, 0, 0, 64, 64, cx + 0.25f, cy + 0.25f, blend);
    }

    /**
     * 以 (x, y) 为中心绘制 24×24 的图标效果 type=6。
     */
    public static void drawIcon(class_332 graphics, int x, int y, int color, float alpha, float value) {
        if (value <= 0) {
            return;
        }
        int rgb = toRgb565(color);
        // Shifted by 12 so the 24×24 square centres on (x, y).
        drawRect(graphics, 6, toLevel(value), x - 12, y - 12, 24, 24, rgb >> 8, rgb, toByte(alpha));
    }

    /** 高 6 像素、以 y 为中线的条 type=7，样式 0。 */
    public static void drawPanel(class_332 graphics, int x, int y, int size, int color, float alpha, float value) {
        drawTrack(graphics, x, y, size, color, alpha, value, KIND_0);
    }

    public static void drawTrack(class_332 graphics, int x, int y, int size, int color, float alpha, float value, int style) {
        if (value <= 0 || alpha <= 0) {
            return;
        }
        // The colour moves from white toward color as value rises, so a small value draws nearly
        // white.
        int rgb = toRgb565(lerpColor(COLOR_WHITE, color, value));
        // Starting at y - 3 with height 6 centres the bar on y.
        drawRect(graphics, 7, style, x, y - 3, size, 6, rgb >> 8, rgb, toByte(alpha));
    }

    // ==================== 颜色量化 ====================

    /** 24 位 RGB → RGB565。 */
    private static int toRgb565(int color) {
        // Keeps the top 5, 6 and 5 bits of red, green and blue; e.g. 0xf4b63f gives 30, 45 and 7,
        // packed as 0xF5A7.
        return ((color >> 19) & 0x1f) << 11 | ((color >> 10) & 0x3f) << 5 | ((color >> 3) & 0x1f);
    }

    /** 透明度 0~1 → 钳制后的 0~255。 */
    private static int toByte(float alpha) {
        return class_3532.method_15340(Math.round(alpha * 255f), 0, 255);
    }

    /** 填充比 0~1 → 钳制后的级数 0~7。 */
    private static int toLevel(float value) {
        // e.g. 0.5 gives 3 and 1.0 gives 7; values below 0.1875 round to 0 or 1 and come out as 0.
        return class_3532.method_15340(Math.round(value * 8f) - 1, 0, 7);
    }

    // ==================== 绘制内核 ====================

    private static void drawRect(class_332 graphics, int type, int pattern, int x, int y,
                                 int width, int height, int baseR, int baseG, int baseB) {
        // Types 3, 4, 6 and 7 draw even at zero alpha; the others skip when the alpha byte in
        // baseB is 0 or less, and every type skips an empty size.
        if (width <= 0 || height <= 0 || (type != KIND_4 && type != KIND_3 && type != KIND_6 && type != KIND_7 && baseB <= 0)) {
            return;
        }
        // e.g. type 2 with pattern 1 gives a top byte of 0x92; only the low byte of each colour
        // slot is kept.
        int blend = (0x80 | ((pattern & 7) << 4) | type) << 24
                | ((baseR & 0xff) << 16) | ((baseG & 0xff) << 8) | (baseB & 0xff);
        // Every effect here binds the noise texture and sends the size plus 0.25 as its texture
        // coordinate.
        drawQuad(graphics, NOISE_TEXTURE, x, y, width, height, width + 0.25f, height + 0.25f, blend);
    }

    /** 用 {@link #shader} 绘制一个带纹理的四边形；{@code color} 的四个字节依次作为顶点颜色的 a、r、g、b。 */
    private static void drawQuad(class_332 graphics, class_2960 texture, int x, int y, int w, int h, float u1, float v1, int color) {
        if (shader == null) {
            return;
    }

        graphics.method_51452();
        // Vertices are transformed by the current pose matrix of graphics.
        Matrix4f mat = graphics.method_51448().method_23760().method_23761();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth testing is off while the quad is drawn and is switched on again afterwards.
        RenderSystem.disableDepthTest();
        // The unsigned shift keeps the top byte in 0..255 even though 0x80 makes the packed int
        // negative.
        int a = color >>> 24;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        class_287 bb = class_289.method_1348().method_1349();
        bb.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        // Vertices run top-left, bottom-left, bottom-right, top-right, with texture coordinates
        // spanning 0.5 from (u1, v1).
        bb.method_22918(mat, x, y, 0).method_22913(u1, v1).method_1336(r, g, b, a).method_1344();
        bb.method_22918(mat, x, y + h, 0).method_22913(u1, v1 + 0.5f).method_1336(r, g, b, a).method_1344();
        bb.method_22918(mat, x + w, y + h, 0).method_22913(u1 + 0.5f, v1 + 0.5f).method_1336(r, g, b, a).method_1344();
        bb.method_22918(mat, x + w, y, 0).method_22913(u1 + 0.5f, v1).method_1336(r, g, b, a).method_1344();
        class_286.method_43433(bb.method_1326());
        RenderSystem.enableDepthTest();
    }

    private HudDrawing() {
    }

    public static void init() {
    }

    /** 本模组命名空间下的 id。 */
    static class_2960 shootingStarId(String realPath) {
        return new class_2960("shooting_star_demo", realPath);
    }

    public static final int ICON_SIZE = 64;

    private static final class_2960 NOISE_TEXTURE =
            shootingStarId("textures/gui/white_space_noise.png");

    public static final int ICON_PADDING = 4;

    /** HUD 效果着色器；为 null 时不绘制。 */
    public static class_5944 shader;
}
