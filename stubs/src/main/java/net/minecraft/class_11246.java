// Stand-in for Minecraft's GUI render state (intermediary class_11246): the elements a GUI frame is made of, recorded with their vertices, not rasterised; only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_11246 {
    /** One element: its pipeline, textures and vertices (after its pose). */
    public record Element(RenderPipeline pipeline, class_11231 textures, List<class_4588.Recorder.Vertex> vertices) {
    }

    /** A glyph written while an element was built: the glyph, its pose, and the index of its first vertex. */
    private record Glyph(class_11767.class_12238 glyph, Matrix4f pose, int vertex) {
    }

    /** The render state building an element now (the render thread builds one at a time). */
    private static class_11246 building;

    private final class_332 graphics;
    private final List<Element> elements = new ArrayList<>();
    private final List<Glyph> glyphs = new ArrayList<>();
    private class_4588.Recorder recorder;

    /** Host side: the render state of a frame's GUI. */
    class_11246(class_332 graphics) {
        this.graphics = graphics;
    }

    /** Adds an element: its vertices are built now and kept; the glyphs it writes go into the frame's texts. */
    public void method_71997(class_11244 element) {
        recorder = new class_4588.Recorder();
        glyphs.clear();
        building = this;
        try {
            element.method_70917(recorder);
        } finally {
            building = null;
        }
        List<class_4588.Recorder.Vertex> vertices = recorder.vertices();
        class_11231 textures = element.comp_4056();
        elements.add(new Element(element.comp_4055(), textures, vertices));
        for (Glyph g : glyphs) {
            int color = g.vertex < vertices.size() ? vertices.get(g.vertex).color() : g.glyph.color();
            graphics.glyph(g.glyph.text(), g.pose, g.glyph.x(), g.glyph.y(), color, textures.sampler() == null ? null : textures.sampler().filter());
        }
    }

    /** Host side: a glyph about to write its vertices, under {@code pose}. */
    static void glyph(class_11767.class_12238 glyph, Matrix4f pose) {
        if (building != null) building.glyphs.add(new Glyph(glyph, new Matrix4f(pose), building.recorder.vertices().size()));
    }

    /** Host side: the elements added, in order. */
    public List<Element> elements() {
        return List.copyOf(elements);
    }
}
