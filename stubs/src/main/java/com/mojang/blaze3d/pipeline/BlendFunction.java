// Stand-in for Blaze3D's blend function: the GL blend factors of a pipeline; only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL11;

public record BlendFunction(int sourceColor, int destColor, int sourceAlpha, int destAlpha) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
            GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
}
