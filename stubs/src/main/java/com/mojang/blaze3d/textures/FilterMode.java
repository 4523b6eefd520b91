// Stand-in for Blaze3D's texture filter mode.
package com.mojang.blaze3d.textures;

import org.lwjgl.opengl.GL11;

public enum FilterMode {
    NEAREST(GL11.GL_NEAREST),
    LINEAR(GL11.GL_LINEAR);

    /** Host side: the GL filter. */
    public final int glFilter;

    FilterMode(int glFilter) {
        this.glFilter = glFilter;
    }
}
