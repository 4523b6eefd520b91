// Stand-in for Minecraft's drawable text piece (intermediary class_11767): only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.joml.Matrix4f;

/** A piece of laid-out text that writes its own quad. */
public interface class_11767 {
    /** Writes the piece's vertices under {@code pose}, lit by the packed {@code light}. */
    void method_73403(Matrix4f pose, class_4588 buffer, int light, boolean seeThrough);

    /** The pipeline the piece is drawn with. */
    RenderPipeline method_73400();

    /** The atlas page it samples. */
    GpuTextureView comp_4629();

    /**
     * One glyph as laid out by the text renderer: its character {@code text} at (x, y), colour ARGB, on the atlas page of its
     * font. Its quad spans one advance of the text renderer by one line height.
     */
    record class_12238(String text, float x, float y, int color, GpuTextureView comp_4629) implements class_11767 {
        @Override
        public void method_73403(Matrix4f pose, class_4588 buffer, int light, boolean seeThrough) {
            class_11246.glyph(this, pose);
            float x2 = x + class_327.ADVANCE;
            float y2 = y + class_310.method_1551().field_1772.field_2000;
            buffer.method_22918(pose, x, y, 0.0F).method_39415(color).method_22913(0.0F, 0.0F).method_22921(light & 0xFFFF, light >>> 16);
            buffer.method_22918(pose, x, y2, 0.0F).method_39415(color).method_22913(0.0F, 1.0F).method_22921(light & 0xFFFF, light >>> 16);
            buffer.method_22918(pose, x2, y2, 0.0F).method_39415(color).method_22913(1.0F, 1.0F).method_22921(light & 0xFFFF, light >>> 16);
            buffer.method_22918(pose, x2, y, 0.0F).method_39415(color).method_22913(1.0F, 0.0F).method_22921(light & 0xFFFF, light >>> 16);
        }

        @Override
        public RenderPipeline method_73400() {
            return class_10799.field_56883;
        }
    }
}
