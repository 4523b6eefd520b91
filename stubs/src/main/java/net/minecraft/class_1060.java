// Stand-in for Minecraft's texture manager (intermediary class_1060): the textures registered by id; only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import org.spongepowered.asm.mixin.Mixins;
import standin.GameLog;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** Registers {@code texture} under {@code id}, in place of any texture registered under it before. */
    public void method_4616(class_2960 id, class_1044 texture) {
        if (Mixins.head(this, "method_4616", id, texture).isCancelled()) return;
        textures.put(id, texture);
    }

    /**
     * The texture registered under {@code id}; an unregistered one is loaded from the resources ({@code assets/<namespace>/<path>},
     * a PNG) and registered: a texture of the image's size (blank: the stand-in does not rasterise). An error is printed for an
     * id the resources lack (its texture is then 1 x 1).
     */
    public class_1044 method_4619(class_2960 id) {
        class_1044 texture = textures.get(id);
        if (texture == null) {
            texture = new Loaded(id);
            method_4616(id, texture);
        }
        return texture;
    }

    /** A texture loaded from the resources. */
    private static final class Loaded extends class_1044 {
        Loaded(class_2960 id) {
            int width = 1;
            int height = 1;
            String path = "assets/" + id.method_12836() + "/" + id.method_12832();
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    GameLog.print("error", "texture " + id + ": no " + path);
                } else {
                    // A PNG's size: the IHDR chunk's first two big-endian ints, after the 8-byte signature and the chunk's length and type.
                    ByteBuffer header = ByteBuffer.wrap(in.readNBytes(24));
                    width = header.getInt(16);
                    height = header.getInt(20);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + path, e);
            }
            GpuDevice device = RenderSystem.getDevice();
            field_56974 = device.createTexture(id::toString, GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                    TextureFormat.RGBA8, width, height, 1, 1);
            field_60597 = device.createTextureView(field_56974);
        }
    }

    /** Host side: the texture registered under {@code id}, or null. */
    public class_1044 texture(class_2960 id) {
        return textures.get(id);
    }
}
