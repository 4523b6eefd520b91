// Stand-in for Blaze3D's render pipeline: a pipeline known by its location, with its shaders, blend and vertex format; the stand-in records drawing, it does not rasterise; only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import net.minecraft.class_2960;

public class RenderPipeline {
    private final class_2960 location;
    private final class_2960 vertexShader;
    private final class_2960 fragmentShader;
    private final BlendFunction blend;
    private final VertexFormat format;
    private final VertexFormat.class_5596 mode;

    public RenderPipeline(class_2960 location) {
        this(location, null, null, null, null, null);
    }

    private RenderPipeline(class_2960 location, class_2960 vertexShader, class_2960 fragmentShader, BlendFunction blend,
                           VertexFormat format, VertexFormat.class_5596 mode) {
        this.location = location;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.blend = blend;
        this.format = format;
        this.mode = mode;
    }

    /** A pipeline built on the settings the snippets share (the stand-in keeps only their names). */
    public static Builder builder(Snippet... snippets) {
        return new Builder(List.of(snippets));
    }

    /** Host side: the shaders' ids, null when the pipeline names none. */
    public class_2960 vertexShader() {
        return vertexShader;
    }

    public class_2960 fragmentShader() {
        return fragmentShader;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    /** Settings shared by several pipelines. */
    public record Snippet(String name) {
    }

    public static final class Builder {
        private final List<Snippet> snippets;
        private class_2960 location;
        private class_2960 vertexShader;
        private class_2960 fragmentShader;
        private BlendFunction blend;
        private VertexFormat format;
        private VertexFormat.class_5596 mode;

        private Builder(List<Snippet> snippets) {
            this.snippets = snippets;
        }

        public Builder withLocation(class_2960 location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(class_2960 shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(class_2960 shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.format = format;
            this.mode = mode;
            return this;
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Location of pipeline built on " + snippets + " is not set");
            return new RenderPipeline(location, vertexShader, fragmentShader, blend, format, mode);
        }
    }
}
