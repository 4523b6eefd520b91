package cyou.rimuru.shootingstardemo.client.magic;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.class_1044;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * A texture registered at {@link #mirrorTextureId} that holds a copy of the main framebuffer's
 * colour, refreshed by {@link #copyScreenToMirror()}.
 *
 * <p>{@link #method_4625} is overridden to no-op: the texture has no resource to load.
 */
final class FramebufferCopyTexture extends class_1044 {
	static final class_2960 mirrorTextureId = HudDrawing.shootingStarId("white_space/mirror");

	private static FramebufferCopyTexture instance;

	/** Cached dimensions so we only reallocate the GL texture on window resize. */
	private int cachedWidth;
	private int cachedHeight;

	private FramebufferCopyTexture() {}

	@Override
	public void method_4625(class_3300 manager) {
		// Nothing to load; the contents come from copyScreenToMirror.
	}

	/** Snapshot the main framebuffer's color attachment into the mirror texture's storage. */
	static void copyScreenToMirror() {
		class_310 client = class_310.method_1551();
		class_276 framebuffer = client.method_1522(); // main framebuffer
		// The texture is created and registered under mirrorTextureId on the first copy, so that
		// id resolves only after this has run once.
		if (instance == null) {
			instance = new FramebufferCopyTexture();
			client.method_1531().method_4616(mirrorTextureId, instance);
		}

		// Reallocate storage only when the framebuffer size changes.
		int width = framebuffer.field_1482;
		int height = framebuffer.field_1481;
		int glId = instance.method_4624();
		// cachedWidth and cachedHeight start at 0, so the first call always allocates storage for
		// any non-empty framebuffer.
		if (width != instance.cachedWidth || height != instance.cachedHeight) {
			TextureUtil.prepareImage(glId, width, height);
			instance.cachedWidth = width;
			instance.cachedHeight = height;
		}

		// Bind the mirror tex with linear filtering, then copy from the main fbo bound as read framebuffer.
		GlStateManager._bindTexture(glId);
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer.field_1476); // fbo id
		// The copy writes level 0 at offset (0, 0) of the bound texture from the bound read
		// framebuffer, so the storage must already be at least width × height.
		GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
		// Rebind the main fbo for both reading and drawing.
		GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer.field_1476);
	}
}
