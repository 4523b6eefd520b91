/*
 * Draws shader-based GUI effects and chooses sized font variants for text. Each draw method packs
 * a colour as RGB565, an opacity byte and a small mode value into the 32-bit colour argument of
 * one blit through NOISE_PIPELINE. The texture coordinates carry the size of the region. Fonts
 * come in seven sizes per category, and setFontScale sets the shared size index that text, caption
 * and title use.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class WhiteSpaceRenderer {
	public static final int COLOR_WHITE = 0xFFFFFF;
	public static final int COLOR_CREAM = 0xFBFBFC;
	public static final int COLOR_STRAW = 0xEEF0F3;
	public static final int COLOR_SILVER = 0xC9CED6;
	public static final int COLOR_SLATE = 0x3B4048;
	public static final int COLOR_STEEL = 0x8A9099;
	public static final int COLOR_AZURE = 0xB5BAC2;
	public static final int COLOR_ICE = 0xF4B63F;
	public static final int COLOR_IVORY = 0xFFF4DC;
	public static final int COLOR_INDIGO = 0x1A2230;
	public static final int COLOR_DUSK = 0x2E9E5B;
	public static final int COLOR_MIST = 0xD94848;
	public static final int COLOR_PEARL = 0xF2F8FF;
	public static final int MODE_NONE = 0;
	public static final int MODE_SMALL = 1;
	public static final int MODE_MEDIUM = 2;
	public static final int MODE_LARGE = 3;
	public static final int STYLE_NONE = 0;
	public static final int STYLE_SOFT = 1;
	public static final int STYLE_SHARP = 2;
	public static final int STYLE_BRIGHT = 3;
	public static final int STYLE_FLARE = 4;
	public static final int BLEND_ADD = 1;
	public static final int BLEND_SCREEN = 2;
	public static final int SPRITE_SIZE = 64;
	/**
	 * Sizes of the font variants. A scale maps to size / 10, so 1.0 picks 10 and 2.0 picks 20.
	 */
	private static final int[] FONT_SIZES = {10, 15, 20, 25, 30, 40, 50};
	private static final FontDescription[] TEXT_FONTS = createFonts("text");
	private static final FontDescription[] CAPTION_FONTS = createFonts("caption");
	private static final FontDescription[] TITLE_FONTS = createFonts("title");
	/**
	 * Index into FONT_SIZES shared by the text, caption and title styles; 2 selects size 20.
	 */
	private static int fontIndex = 2;
	private static final Identifier NOISE_TEXTURE = Identifier.fromNamespaceAndPath("shooting_star_demo", "textures/gui/white_space_noise.png");
	/**
	 * Registered during class initialisation, so the first use of this class performs the
	 * registration.
	 */
	private static final RenderPipeline NOISE_PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
		.withLocation(Identifier.fromNamespaceAndPath("shooting_star_demo", "pipeline/white_space"))
		.withVertexShader(Identifier.fromNamespaceAndPath("shooting_star_demo", "core/white_space"))
		.withFragmentShader(Identifier.fromNamespaceAndPath("shooting_star_demo", "core/white_space"))
		.build());
	/**
	 * Kind codes that blitKind writes into the low bits of the colour's top byte.
	 */
	private static final int KIND_BACKGROUND = 0;
	private static final int KIND_BORDER = 1;
	private static final int KIND_GLOW = 2;
	private static final int KIND_SHADOW = 3;
	private static final int KIND_SPARKLE = 4;
	private static final int KIND_RING = 5;
	private static final int KIND_BEAM = 6;
	private static final int KIND_STAR = 7;
	public static final int FLAG_ROUNDED = 1 << 2;
	/**
	 * Bits for the three-bit mode field that blitKind masks with & 7.
	 */
	public static final int FLAG_GLOW = 1 << 0;
	public static final int FLAG_SHADOW = 1 << 1;
	public static final int FLAG_FRAME = 1 << 2;

	private WhiteSpaceRenderer() {
	}

	/**
	 * Calling this forces class initialisation, which registers NOISE_PIPELINE and builds all font
	 * arrays ahead of first draw.
	 */
	public static void preload() {
	}

	private static FontDescription[] createFonts(String category) {
		FontDescription[] fonts = new FontDescription[FONT_SIZES.length];
		for (int i = 0; i < FONT_SIZES.length; i++) {
			// Ids follow the pattern white_space_<category>_<size>, e.g. white_space_caption_25.
			fonts[i] = new FontDescription.Resource(Identifier.fromNamespaceAndPath("shooting_star_demo", "white_space_" + category + "_" + FONT_SIZES[i]));
		}
		return fonts;
	}

	public static void setFontScale(float scale) {
		fontIndex = nearestFontIndex(scale);
	}

	/**
	 * Only a strictly closer entry replaces best, so ties keep the smaller size: 1.25 is 0.25 from
	 * both 1.0 and 1.5 and picks 10.
	 */
	private static int nearestFontIndex(float scale) {
		int best = 0;
		for (int i = 1; i < FONT_SIZES.length; i++) {
			if (Math.abs(FONT_SIZES[i] / 10.0F - scale) < Math.abs(FONT_SIZES[best] / 10.0F - scale)) {
				best = i;
			}
		}
		return best;
	}

	public static MutableComponent withSizedCaptionFont(Component text, float scale) {
		int index = nearestFontIndex(scale);
		// Uses its own nearest size rather than the shared fontIndex. The text is copied, so the
		// argument keeps its style.
		return text.copy().withStyle((UnaryOperator<Style>) style -> style.withFont(CAPTION_FONTS[index]));
	}

	public static MutableComponent withTextFont(Component text) {
		return text.copy().withStyle((UnaryOperator<Style>) style -> style.withFont(TEXT_FONTS[fontIndex]));
	}

	public static MutableComponent text(String text) {
		return withTextFont(Component.literal(text));
	}

	public static MutableComponent withCaptionFont(Component text) {
		return text.copy().withStyle((UnaryOperator<Style>) style -> style.withFont(CAPTION_FONTS[fontIndex]));
	}

	public static MutableComponent caption(String text) {
		return withCaptionFont(Component.literal(text));
	}

	public static MutableComponent title(String text) {
		// No copy is needed because the literal is created here.
		return Component.literal(text).withStyle((UnaryOperator<Style>) style -> style.withFont(TITLE_FONTS[fontIndex]));
	}

	/**
	 * Upper-cases with the root locale and puts one space between characters; a space becomes two,
	 * so "a b" gives A and B separated by four spaces.
	 */
	public static String spaced(String text) {
		String upper = text.toUpperCase(Locale.ROOT);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < upper.length(); i++) {
			char c = upper.charAt(i);
			out.append(c == ' ' ? "  " : String.valueOf(c));
			if (i < upper.length() - 1) {
				out.append(' ');
			}
		}
		return out.toString();
	}

	public static int withAlpha(float opacity, int color) {
		// Opacity 0.5 gives round(127.5) = 128, so 0x80 goes into the top byte; any alpha bits in
		// color are dropped.
		return Mth.clamp(Math.round(opacity * 255.0F), 0, 255) << 24 | color & 0x00FFFFFF;
	}

	public static int lerpColor(int left, int right, float alpha) {
		float blend = Mth.clamp(alpha, 0.0F, 1.0F);
		// Each 8-bit channel is interpolated on its own and the result carries no alpha. A blend
		// of 0 returns left, and 1 returns right.
		int red = Math.round(Mth.lerp(blend, left >> 16 & 0xFF, right >> 16 & 0xFF));
		int green = Math.round(Mth.lerp(blend, left >> 8 & 0xFF, right >> 8 & 0xFF));
		int blue = Math.round(Mth.lerp(blend, left & 0xFF, right & 0xFF));
		return red << 16 | green << 8 | blue;
	}

	public static void drawBox(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color, float opacity, int blend, boolean rounded) {
		int packedColor = packColor565(color);
		// The mode field takes blend's low two bits, plus 4 when rounded.
		blitKind(graphics, KIND_BACKGROUND, blend & 3 | (rounded ? FLAG_ROUNDED : 0), x, y, width, height, packedColor >> 8, packedColor, toAlphaByte(opacity));
	}

	public static void drawHalo(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color, float opacity, int blend, boolean rounded) {
		// When rounded, the region grows by 16 pixels on each side, otherwise by 8. A rounded
		// 100-wide box at x 10 becomes 132 wide at x -6.
		int expansion = rounded ? 16 : 8;
		int packedColor = packColor565(color);
		blitKind(graphics, KIND_BORDER, blend & 3 | (rounded ? FLAG_ROUNDED : 0), x - expansion, y - expansion, width + 2 * expansion, height + 2 * expansion, packedColor >> 8, packedColor, toAlphaByte(opacity));
	}

	public static void drawRing(GuiGraphicsExtractor graphics, int x, int y, int size, int color, float alpha, int style) {
		int packedColor = packColor565(color);
		blitKind(graphics, KIND_GLOW, style, x, y, size, size, packedColor >> 8, packedColor, toAlphaByte(alpha));
	}

	public static void drawBeam(GuiGraphicsExtractor graphics, int x, int y, int size, int color, float opacity, float alpha) {
		if (alpha <= 0.0F) {
			return;
		}
		int packedColor = packColor565(color);
		// alpha chooses one of eight mode values through toFontIndex, while opacity becomes the
		// alpha byte.
		blitKind(graphics, KIND_SHADOW, toFontIndex(alpha), x, y, size, size, packedColor >> 8, packedColor, toAlphaByte(opacity));
	}

	public static void drawBar(GuiGraphicsExtractor graphics, int width, int height, float progress, float opacity) {
		// Progress is spread over 16 bits across the two middle bytes: 0.5 gives 32768, so the
		// high byte is 0x80 and the low byte 0x00.
		int packedProgress = Math.round(Mth.clamp(progress, 0.0F, 1.0F) * 65535.0F);
		blitKind(graphics, KIND_SPARKLE, 0, 0, 0, width, height, packedProgress >> 8, packedProgress, toAlphaByte(opacity));
	}

	public static void drawIcon(GuiGraphicsExtractor graphics, int color, float opacity, int blend) {
		int packedColor = packColor565(color);
		blitKind(graphics, KIND_RING, blend, 0, 0, SPRITE_SIZE, SPRITE_SIZE, packedColor >> 8, packedColor, toAlphaByte(opacity));
	}

	public static void drawNoiseOverlay(GuiGraphicsExtractor graphics, float time, float offsetX, float offsetY, float depth, float contrast, boolean inertial) {
		// time and offsetX map [0, 1] to 0..2047. offsetY is read as an angle: it is shifted half
		// a turn, wrapped and scaled to a byte, so 0 gives 128. depth maps 0.8..1.3 to 0..255.
		int noiseX = Mth.clamp(Math.round(time * 2047.0F), 0, 2047);
		int noiseY = Mth.clamp(Math.round(offsetX * 2047.0F), 0, 2047);
		int noiseZ = Mth.clamp(Math.round(Mth.positiveModulo(offsetY / 6.2831855F + 0.5F, 1.0F) * 255.0F), 0, 255);
		int width = Mth.clamp(Math.round((depth - 0.8F) / 0.5F * 255.0F), 0, 255);
		int alpha = toAlphaByte(contrast);
		if (alpha <= 0) {
			return;
		}
		// Unlike blitKind, this draws MirrorTexture's texture. The mode is 4, plus FLAG_GLOW when
		// inertial, so the top byte becomes 0xD5 when inertial and 0xC5 otherwise.
		graphics.blit(NOISE_PIPELINE, MirrorTexture.MIRROR_TEXTURE_ID, 0, 0, 128.0F * (noiseX + 0.25F), 128.0F * (noiseY + 0.25F), 64, 64, 128, 128, (0x80 | (4 | (inertial ? FLAG_GLOW : 0)) << 4 | KIND_RING) << 24 | noiseZ << 16 | width << 8 | alpha);
	}

	public static void drawSparkle(GuiGraphicsExtractor graphics, int x, int y, int color, float alpha, float strength) {
		if (strength <= 0.0F) {
			return;
		}
		int packedColor = packColor565(color);
		// A 24-pixel square centred on x, y.
		blitKind(graphics, KIND_BEAM, toFontIndex(strength), x - 12, y - 12, 24, 24, packedColor >> 8, packedColor, toAlphaByte(alpha));
	}

	public static void drawPulse(GuiGraphicsExtractor graphics, int x, int y, int halfWidth, int color, float alpha, float whiteness) {
		drawStar(graphics, x, y, halfWidth, color, alpha, whiteness, 0);
	}

	public static void drawStar(GuiGraphicsExtractor graphics, int x, int y, int halfWidth, int baseColor, float alpha, float whiteness, int halfHeight) {
		if (whiteness <= 0.0F || alpha <= 0.0F) {
			return;
		}
		// A whiteness of 1 gives baseColor itself; values toward 0 move toward white, and 0 itself
		// never draws.
		int packedColor = packColor565(lerpColor(COLOR_WHITE, baseColor, whiteness));
		// A fixed strip six pixels tall, centred on y. halfHeight goes into the mode field, where
		// only its low three bits survive.
		blitKind(graphics, KIND_STAR, halfHeight, x, y - 3, halfWidth, 6, packedColor >> 8, packedColor, toAlphaByte(alpha));
	}

	private static int packColor565(int color) {
		int red = color >> 16 & 0xFF;
		int green = color >> 8 & 0xFF;
		int blue = color & 0xFF;
		// Keeps the top 5, 6 and 5 bits, so 0xFFFFFF packs to 0xFFFF. Callers pass the high and
		// low bytes separately, and blitKind masks each one to 8 bits.
		return (red >> 3) << 11 | (green >> 2) << 5 | blue >> 3;
	}

	private static int toAlphaByte(float value) {
		return Mth.clamp(Math.round(value * 255.0F), 0, 255);
	}

	private static int toFontIndex(float value) {
		// Maps 0..1 onto 0..7: 0.5 gives round(4) - 1 = 3, and anything below 0.1875 gives 0.
		return Mth.clamp(Math.round(value * 8.0F) - 1, 0, 7);
	}

	private static void blitKind(GuiGraphicsExtractor graphics, int kind, int param, int left, int top, int regionWidth, int regionHeight, int param0, int param1, int param2) {
		// Empty regions are always skipped. Other kinds skip at a zero alpha byte, but sparkle,
		// shadow, beam and star still draw.
		if (regionWidth <= 0 || regionHeight <= 0 || kind != KIND_SPARKLE && kind != KIND_SHADOW && kind != KIND_BEAM && kind != KIND_STAR && param2 <= 0) {
			return;
		}
		// Top byte: bit 7 set, mode in bits 4-6, kind in the low bits; then the param0, param1 and
		// param2 bytes. u and v start at 2 * size * (size + 0.25), so a width of 10 gives u 205,
		// and they span twice the region.
		graphics.blit(NOISE_PIPELINE, NOISE_TEXTURE, left, top, 2.0F * regionWidth * (regionWidth + 0.25F), 2.0F * regionHeight * (regionHeight + 0.25F), regionWidth, regionHeight, 2 * regionWidth, 2 * regionHeight, (0x80 | (param & 7) << 4 | kind) << 24 | (param0 & 0xFF) << 16 | (param1 & 0xFF) << 8 | param2 & 0xFF);
	}
}
