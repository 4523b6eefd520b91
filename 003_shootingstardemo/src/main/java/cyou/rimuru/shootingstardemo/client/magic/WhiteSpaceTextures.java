/*
 * Records the GPU textures of textures in the mod's namespace whose path starts with white_space_,
 * so later code can test a GPU texture for membership.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/**
 * Tracks the GPU textures of the mod's textures whose paths start with {@code white_space_}.
 */
public final class WhiteSpaceTextures {
	/**
	 * Weak keys let a GPU texture drop out of the set once nothing else holds it.
	 */
	private static final Set<GpuTexture> whiteSpaceTextures = Collections.newSetFromMap(new WeakHashMap<>());

	private WhiteSpaceTextures() {}

	/**
	 * Other namespaces and paths are ignored; the texture's current GPU texture is stored.
	 */
	public static void onTextureLoaded(Identifier identifier, AbstractTexture texture) {
		if (identifier.getNamespace().equals("shooting_star_demo")
				&& identifier.getPath().startsWith("white_space_")) {
			whiteSpaceTextures.add(texture.getTexture());
		}
	}

	public static boolean isWhiteSpaceTexture(GpuTexture texture) {
		return whiteSpaceTextures.contains(texture);
	}
}
