package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.textures.GpuTexture;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1044;
import net.minecraft.class_2960;

/** Remembers the GPU textures behind this mod's "white_space_" textures, so they can be recognised later. */
public final class WhiteSpaceTextures {

    /** Weakly held GPU textures. */
    private static final Set<GpuTexture> mirrorTextures =
            Collections.newSetFromMap(new WeakHashMap<>());

    private WhiteSpaceTextures() {
    }

    /** Remembers {@code texture}'s GPU texture if {@code id} is one of this mod's "white_space_" textures. */
    public static void registerIfWhiteSpace(class_2960 id, class_1044 texture) {
        if (id.method_12836().equals("shooting_star_demo")
                && id.method_12832().startsWith("white_space_")) {
            // Stores the GPU texture held at this moment; one created later for the same id is not
            // recognised.
            mirrorTextures.add(texture.method_68004());
        }
    }

    /** Whether {@code texture} was remembered by {@link #registerIfWhiteSpace}. */
    public static boolean isWhiteSpaceTexture(GpuTexture texture) {
        // Weak keys let an otherwise unreferenced texture drop out, after which this reads false.
        return mirrorTextures.contains(texture);
    }
}
