// Stand-in for Blaze3D's texture format: the pixel formats the game and this mod create textures in.
package com.mojang.blaze3d.textures;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public enum TextureFormat {
    RGBA8(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE),
    DEPTH32(GL14.GL_DEPTH_COMPONENT32, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);

    /** Host side: the GL internal format, pixel format and pixel type of {@code glTexImage2D}. */
    public final int internalFormat;
    public final int pixelFormat;
    public final int pixelType;

    TextureFormat(int internalFormat, int pixelFormat, int pixelType) {
        this.internalFormat = internalFormat;
        this.pixelFormat = pixelFormat;
        this.pixelType = pixelType;
    }
}
