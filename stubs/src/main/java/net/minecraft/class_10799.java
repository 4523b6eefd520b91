// Stand-in for Minecraft's render pipelines (intermediary class_10799): the pipelines and snippets this mod names, and registration (which checks the shaders are in the resources); only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import standin.GameLog;

public final class class_10799 {
    /** GUI sprites and textures. */
    public static final RenderPipeline field_56883 = new RenderPipeline(class_2960.method_60656("pipeline/gui_textured"));
    /** GUI colour fills (untextured). */
    public static final RenderPipeline field_56879 = new RenderPipeline(class_2960.method_60656("pipeline/gui"));
    /** The settings of GUI pipelines. */
    public static final RenderPipeline.Snippet field_56864 = new RenderPipeline.Snippet("gui");
    /** The settings of pipelines that sample a texture. */
    public static final RenderPipeline.Snippet field_60126 = new RenderPipeline.Snippet("textured");

    private class_10799() {
    }

    /** Registers a pipeline: the stand-in, which does not rasterise, checks that its shaders are in the resources (an error is printed for a missing one). */
    public static RenderPipeline method_67887(RenderPipeline pipeline) {
        check(pipeline.vertexShader(), ".vsh", pipeline);
        check(pipeline.fragmentShader(), ".fsh", pipeline);
        return pipeline;
    }

    private static void check(class_2960 shader, String suffix, RenderPipeline pipeline) {
        if (shader == null) return;
        String path = "assets/" + shader.method_12836() + "/shaders/" + shader.method_12832() + suffix;
        if (Thread.currentThread().getContextClassLoader().getResource(path) == null)
            GameLog.print("error", "pipeline " + pipeline + ": no shader " + path);
    }
}
