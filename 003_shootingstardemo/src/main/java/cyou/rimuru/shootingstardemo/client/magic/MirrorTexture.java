package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/**
 * A texture holding a copy of the game's main color target, used by White Space's mirror.
 */
final class MirrorTexture extends AbstractTexture {
	static final Identifier MIRROR_TEXTURE_ID =
		Identifier.fromNamespaceAndPath("shooting_star_demo", "white_space/mirror");

	/**
	 * Created on the first capture that finds a main color texture, and registered once under
	 * MIRROR_TEXTURE_ID; later captures reuse the same instance.
	 */
	private static MirrorTexture mirrorInstance;

	private MirrorTexture() {}

	/**
	 * Copies the game's main color target into the mirror texture, creating and registering it on
	 * first use. Returns whether a copy was actually made.
	 */
	static boolean captureMirror() {
		Minecraft minecraft = Minecraft.getInstance();
		GpuTexture mainTexture = minecraft.gameRenderer.mainRenderTarget().getColorTexture();
		if (mainTexture == null || mainTexture.isClosed()) {
			return false; // no main color texture to copy from
		}

		// Registration happens only once, because ensureSize swaps the backing GPU texture inside
		// this same registered object.
		if (mirrorInstance == null) {
			mirrorInstance = new MirrorTexture();
			minecraft.getTextureManager().register(MIRROR_TEXTURE_ID, mirrorInstance);
		}
		int width = mainTexture.getWidth(0);
		int height = mainTexture.getHeight(0);
		// Resizing before the copy keeps the copied region within both textures, e.g. after the
		// window was resized.
		mirrorInstance.ensureSize(width, height);
		RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
			mainTexture, mirrorInstance.texture, 0, 0, 0, 0, 0, width, height);
		return true;
	}

	/** Re-creates the backing texture when it is missing, closed or of another size. */
	private void ensureSize(int width, int height) {
		if (this.texture != null && !this.texture.isClosed()
			&& this.texture.getWidth(0) == width && this.texture.getHeight(0) == height) {
			return;
		}
		// The view is closed before the texture it was created from, so both old GPU objects are
		// released before new ones replace them.
		if (this.textureView != null) {
			this.textureView.close();
		}
		if (this.texture != null) {
			this.texture.close();
		}

		GpuDevice device = RenderSystem.getDevice();
		this.texture = device.createTexture(
			() -> "The Shooting Star demo: White Space mirror",
			5,
			GpuFormat.RGBA8_UNORM, width, height, 1, 1
		);
		this.textureView = device.createTextureView(this.texture);
		this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
	}
}
