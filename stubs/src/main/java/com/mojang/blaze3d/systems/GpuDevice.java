// Stand-in for Blaze3D's GPU device: the game window's OpenGL context (its GL strings, textures, views, command encoder); only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;
import net.minecraft.class_10868;
import org.lwjgl.opengl.GL11;

public class GpuDevice {
    GpuDevice() {
    }

    /** A 2D texture; this stand-in makes single-layer textures of one mip level. */
    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        if (depthOrLayers != 1 || mipLevels != 1) throw new IllegalArgumentException("only 2D textures of one mip level: " + depthOrLayers + " layers, " + mipLevels + " levels");
        return new class_10868(label.get(), format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public String getRenderer() {
        return GL11.glGetString(GL11.GL_RENDERER);
    }

    public String getVendor() {
        return GL11.glGetString(GL11.GL_VENDOR);
    }

    public String getBackendName() {
        return "OpenGL";
    }

    public String getVersion() {
        return GL11.glGetString(GL11.GL_VERSION);
    }
}
