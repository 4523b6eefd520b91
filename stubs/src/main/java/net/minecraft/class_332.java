// Stand-in for Minecraft's GUI graphics (intermediary class_332): records what is drawn (text with position, colour and glyph filter, fills, sprites, textures, items) in screen coordinates; only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.FilterMode;
import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class class_332 {
    /** Text drawn at (x, y), colour ARGB; {@code filter}: how its font's glyphs are sampled (null before the GL context opens). */
    public record Text(String text, int x, int y, int color, boolean shadow, FilterMode filter) {
    }

    /** A filled rectangle from (x1, y1) to (x2, y2), colour ARGB. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    /** A GUI sprite; {@code found} tells whether its texture is in the assets. */
    public record Sprite(class_2960 id, int x, int y, int width, int height, int color, boolean found) {
    }

    /** A texture drawn with a pipeline; {@code found} tells whether the texture is registered or in the assets. */
    public record Blit(RenderPipeline pipeline, class_2960 texture, int x, int y, int width, int height, int color, boolean found) {
    }

    /** An item stack's icon. */
    public record Item(class_1799 stack, int x, int y) {
    }

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<Sprite> sprites = new ArrayList<>();
    private final List<Blit> blits = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    /** The last text made of glyphs, and the pose its glyphs were drawn under. */
    private Text glyphText;
    private Matrix4f glyphPose;

    /** The frame's GUI elements (this mod's own quads and glyphs). */
    public final class_11246 field_59826 = new class_11246(this);

    /** Host side: a frame's GUI of the scaled window size. */
    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    public Matrix3x2fStack method_51448() {
        return pose;
    }

    /** Fills a rectangle between two corners; fully transparent colours draw nothing. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if (color >>> 24 == 0) return;
        Vector2f a = pose.transformPosition(Math.min(x1, x2), Math.min(y1, y2), new Vector2f());
        Vector2f b = pose.transformPosition(Math.max(x1, x2), Math.max(y1, y2), new Vector2f());
        fills.add(new Fill(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color));
    }

    /** A 1-pixel outline of the rectangle: four fills. */
    public void method_73198(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** A GUI sprite ({@code textures/gui/sprites/<path>.png} of its namespace) stretched over the rectangle. */
    public void method_52707(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        String path = "assets/" + sprite.method_12836() + "/textures/gui/sprites/" + sprite.method_12832() + ".png";
        boolean found = Thread.currentThread().getContextClassLoader().getResource(path) != null;
        sprites.add(new Sprite(sprite, Math.round(at.x), Math.round(at.y), width, height, color, found));
    }

    /** Text; fully transparent colours draw nothing. */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        text(textRenderer, text, class_11719.DEFAULT, x, y, color, shadow);
    }

    /** Text in its style's font. */
    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        text(textRenderer, text.getString(), text.method_10866().font(), x, y, color, shadow);
    }

    public void method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        text(textRenderer, text.text(), class_11719.DEFAULT, x, y, color, shadow);
    }

    private void text(class_327 textRenderer, String text, class_11719 font, int x, int y, int color, boolean shadow) {
        if (color >>> 24 == 0) return;
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add(new Text(text, Math.round(at.x), Math.round(at.y), color, shadow, textRenderer.filter(font)));
    }

    /**
     * Host side: a glyph drawn through the render state, its character at (x, y) under {@code pose}: it joins the text of the glyph
     * drawn just before it under the same pose, else it starts a text; fully transparent colours draw nothing.
     */
    void glyph(String character, Matrix4f pose, float x, float y, int color, FilterMode filter) {
        if (color >>> 24 == 0) return;
        if (glyphText != null && !texts.isEmpty() && texts.getLast() == glyphText && pose.equals(glyphPose)) {
            texts.removeLast();
        } else {
            Vector3f at = pose.transformPosition(x, y, 0.0F, new Vector3f());
            glyphText = new Text("", Math.round(at.x), Math.round(at.y), color, false, filter);
            glyphPose = pose;
        }
        glyphText = new Text(glyphText.text() + character, glyphText.x(), glyphText.y(), glyphText.color(), false, glyphText.filter());
        texts.add(glyphText);
    }

    /**
     * A {@code width} x {@code height} part of a texture from (u, v), of a texture {@code textureWidth} x {@code textureHeight},
     * drawn at (x, y) with {@code pipeline}; the colour (ARGB) tints it, or carries what the pipeline's shader reads.
     */
    public void method_25291(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight, int color) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        String path = "assets/" + texture.method_12836() + "/" + texture.method_12832();
        boolean found = class_310.method_1551().method_1531().texture(texture) != null
                || Thread.currentThread().getContextClassLoader().getResource(path) != null;
        blits.add(new Blit(pipeline, texture, Math.round(at.x), Math.round(at.y), width, height, color, found));
    }

    /** An item stack's icon, 16 x 16 at (x, y). */
    public void method_51427(class_1799 stack, int x, int y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        items.add(new Item(stack, Math.round(at.x), Math.round(at.y)));
    }

    /** Starts a new layer: what is drawn next goes above what was drawn before (the record keeps the drawing order). */
    public void method_71048() {
    }

    /** Text centred on {@code centerX}, with shadow. */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    public void method_35719(class_327 textRenderer, class_5481 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.text(), centerX, y, color);
    }

    /** Host side: what was drawn. */
    public List<Text> texts() {
        return List.copyOf(texts);
    }

    public List<Fill> fills() {
        return List.copyOf(fills);
    }

    public List<Sprite> sprites() {
        return List.copyOf(sprites);
    }

    public List<Blit> blits() {
        return List.copyOf(blits);
    }

    public List<Item> items() {
        return List.copyOf(items);
    }

    /** Host side: the record as lines: the counts, then each sprite, item and text. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add(fills.size() + " fills, " + sprites.size() + " sprites, " + blits.size() + " textures, " + items.size() + " items, "
                + texts.size() + " texts");
        for (Sprite s : sprites) lines.add("sprite " + s.id() + " at (" + s.x() + ", " + s.y() + ") " + s.width() + "x"
                + s.height() + " colour " + hex(s.color()) + (s.found() ? "" : " (missing texture)"));
        for (Item i : items) lines.add("item " + i.stack() + " at (" + i.x() + ", " + i.y() + ")");
        for (Text t : texts) lines.add("text \"" + t.text() + "\" at (" + t.x() + ", " + t.y() + ") colour " + hex(t.color())
                + (t.shadow() ? " shadow" : "") + (t.filter() == FilterMode.LINEAR ? " smooth" : ""));
        return lines;
    }

    private static String hex(int argb) {
        return String.format("#%08X", argb);
    }
}
