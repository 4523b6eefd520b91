// Stand-in for Minecraft's text renderer (intermediary class_327): text widths by one fixed-width rule, each font's glyph atlas and sampler; only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import standin.GameLog;

public class class_327 {
    /** Every character advances this many pixels. */
    public static final int ADVANCE = 6;

    /** The height of a line. */
    public final int field_2000 = 9;

    private final Map<class_11719, class_11243.Page> pages = new HashMap<>();

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.text());
    }

    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    /** The longest start of {@code text} that fits in {@code maxWidth} pixels. */
    public String method_27523(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / ADVANCE);
        return text.codePointCount(0, text.length()) <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** The text wrapped at spaces (and line breaks) into lines of at most {@code maxWidth} pixels; a longer word keeps a line of its own. */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && method_1727(joined) > maxWidth) {
                    String full = line;
                    lines.add(() -> full);
                    line = word;
                } else {
                    line = joined;
                }
            }
            String last = line;
            lines.add(() -> last);
        }
        return lines;
    }

    /**
     * Host side: the filter a glyph of {@code font} is drawn with, once the GL context is open (null before). The font's glyph
     * atlas (blank: the stand-in does not rasterise glyphs) is made and registered with the texture manager on first use; an
     * error is printed for a font of the mod that the resources lack.
     */
    public FilterMode filter(class_11719 font) {
        class_11243.Page page = page(font);
        return page == null ? null : new class_11243(page).comp_4056().filter();
    }

    /** The first page of {@code font}'s glyph atlas, once the GL context is open (null before). */
    private class_11243.Page page(class_11719 font) {
        class_310 client = class_310.method_1551();
        if (client.method_22683().method_4490() == 0L) return null;
        class_11243.Page page = pages.get(font);
        if (page == null) {
            String json = "assets/" + font.id().method_12836() + "/font/" + font.id().method_12832() + ".json";
            if (!font.id().method_12836().equals("minecraft") && Thread.currentThread().getContextClassLoader().getResource(json) == null)
                GameLog.print("error", "font " + font.id() + ": no " + json);
            Atlas atlas = new Atlas(font.id());
            client.method_1531().method_4616(class_2960.method_60655(font.id().method_12836(), font.id().method_12832() + "/0"), atlas);
            page = new class_11243.Page(atlas.field_60597);
            pages.put(font, page);
        }
        return page;
    }

    /** The measurer of text widths. */
    public class_5225 method_27527() {
        return new class_5225(this);
    }

    /**
     * Lays {@code text} out from (x, y): one glyph per character, each one advance after the last, in {@code color} (ARGB), on the
     * atlas page of the line's font. The stand-in draws no shadow or background, whatever {@code shadow}, {@code seeThrough} and
     * {@code background} ask.
     */
    public Prepared method_71795(class_5481 text, float x, float y, int color, boolean shadow, boolean seeThrough, int background) {
        class_11243.Page page = page(text.style().font());
        List<class_11767.class_12238> glyphs = new ArrayList<>();
        int[] characters = text.text().codePoints().toArray();
        for (int i = 0; i < characters.length; i++) {
            glyphs.add(new class_11767.class_12238(Character.toString(characters[i]), x + i * ADVANCE, y, color,
                    page == null ? null : page.comp_4629()));
        }
        return visitor -> glyphs.forEach(visitor::method_71797);
    }

    /** Text laid out, ready to hand its glyphs to a visitor (host name: the mod only calls its method). */
    public interface Prepared {
        void method_71801(class_11464 visitor);
    }

    /** A visitor of laid-out glyphs. */
    public interface class_11464 {
        void method_71797(class_11767.class_12238 glyph);
    }

    /** The first page of a font's glyph atlas. */
    private static final class Atlas extends class_1044 {
        Atlas(class_2960 font) {
            GpuDevice device = RenderSystem.getDevice();
            field_56974 = device.createTexture(() -> font + "/0", GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                    TextureFormat.RGBA8, 256, 256, 1, 1);
            field_60597 = device.createTextureView(field_56974);
        }
    }
}
