// Stand-in for Minecraft's texture (intermediary class_1044): a GPU texture with its view and sampler, as the texture manager keeps it; only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_1044 {
    protected GpuTexture field_56974;
    protected GpuTextureView field_60597;
    protected class_12137 field_63613;

    public GpuTextureView method_71659() {
        return field_60597;
    }

    public GpuTexture method_68004() {
        if (field_56974 == null) throw new IllegalStateException("Texture does not exist, can't get it before something initializes it");
        return field_56974;
    }
}
