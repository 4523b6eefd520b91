// Stand-in for Minecraft's GUI element render state (intermediary class_11244): only the members this mod calls (it implements them).
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** One element of a GUI frame: it writes its own vertices. */
public interface class_11244 {
    /** Writes the element's vertices into {@code buffer}. */
    void method_70917(class_4588 buffer);

    /** The pipeline the element is drawn with. */
    RenderPipeline comp_4055();

    /** The textures it samples. */
    class_11231 comp_4056();

    /** The scissor rectangle it is clipped to, or null. */
    class_8030 comp_4069();

    /** The screen rectangle it covers, or null. */
    class_8030 comp_4274();
}
