// Stand-in for Minecraft's GPU sampler (intermediary class_12137): a real GL sampler object (filter, clamp to edge).
package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL33;

public class class_12137 {
    private final int glId;
    private final FilterMode filter;

    class_12137(FilterMode mode) {
        filter = mode;
        glId = GL33.glGenSamplers();
        GL33.glSamplerParameteri(glId, GL11.GL_TEXTURE_MIN_FILTER, mode.glFilter);
        GL33.glSamplerParameteri(glId, GL11.GL_TEXTURE_MAG_FILTER, mode.glFilter);
        GL33.glSamplerParameteri(glId, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(glId, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    }

    /** Host side: the filter mode. */
    public FilterMode filter() {
        return filter;
    }

    /** Host side: the GL sampler name. */
    public int glId() {
        return glId;
    }
}
