// Stand-in for Blaze3D's GPU texture: a texture of the game's GL context with its size; only the members this mod calls.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private boolean closed;

    protected GpuTexture(String label, TextureFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    /** Host side: the pixel format. */
    public TextureFormat format() {
        return format;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Frees the texture; later calls do nothing. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        release();
    }

    /** Host side: frees the GL object. */
    protected abstract void release();

    @Override
    public String toString() {
        return label + " " + width + "x" + height + " " + format;
    }
}
