// Stand-in for Minecraft's render pipelines (intermediary class_10799): only the pipelines this mod names.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_10799 {
    /** GUI sprites and textures. */
    public static final RenderPipeline field_56883 = new RenderPipeline(class_2960.method_60656("pipeline/gui_textured"));

    private class_10799() {
    }
}
