package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** A copy of the main render target's colour texture, registered under {@link #MIRROR_ID}. */
final class MirrorTexture extends class_1044 {
    /** The id the copy is registered under. */
    static final class_2960 MIRROR_ID = class_2960.method_60655("shooting_star_demo", "white_space/mirror");

    private static MirrorTexture instance;

    private MirrorTexture() {
    }

    /**
     * Copies the main render target's colour texture into this texture, registering it the
     * first time; false when there is no open texture to copy.
     */
    static boolean captureToMirror() {
        class_310 client = class_310.method_1551();
        GpuTexture source = client.method_1522().method_30277();
        // With no open source there is nothing to copy, so nothing is created or registered and
        // the caller gets false.
        if (source == null || source.isClosed()) {
            return false;
        }

        // Created and registered once; later captures reuse this object, so the id keeps pointing
        // at it.
        if (instance == null) {
            instance = new MirrorTexture();
            client.method_1531().method_4616(MIRROR_ID, instance);
        }

        int width = source.getWidth(0);
        int height = source.getHeight(0);
        // Must run before the copy, which spans the source's full size from the origin, so the
        // target has to match it.
        instance.resize(width, height);
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                source, instance.field_56974, 0, 0, 0, 0, 0, width, height);
        return true;
    }

    /** Recreates the image at the given size - a no-op while it is still current. */
    private void resize(int width, int height) {
        if (field_56974 != null && !field_56974.isClosed()
                && field_56974.getWidth(0) == width && field_56974.getHeight(0) == height) {
            return;
        }
        // The view is made from the texture, so it is closed first.
        if (field_60597 != null) {
            field_60597.close();
        }
        if (field_56974 != null) {
            field_56974.close();
        }

        GpuDevice device = RenderSystem.getDevice();
        // COPY_DST lets it receive the copy; TEXTURE_BINDING lets it be sampled.
        field_56974 = device.createTexture(
                () -> "The Shooting Star demo: White Space mirror",
                GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                TextureFormat.RGBA8, width, height, 1, 1);
        field_60597 = device.createTextureView(field_56974);
        field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
    }
}
