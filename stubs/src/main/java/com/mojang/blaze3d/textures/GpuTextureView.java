// Stand-in for Blaze3D's texture view: the whole of one texture, as shaders sample it; only the members this mod calls.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    public boolean isClosed() {
        return closed || texture.isClosed();
    }

    /** Closes the view; the texture stays. */
    @Override
    public void close() {
        closed = true;
    }
}
