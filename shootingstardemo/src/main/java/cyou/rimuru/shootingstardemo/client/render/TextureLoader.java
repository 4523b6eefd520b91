package cyou.rimuru.shootingstardemo.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.SpellEffectReporter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.stb.STBImage;

/**
 * Images of the mod's textures ({@code assets/shooting_star_demo/textures/<path>}, PNG or JPG) as raw GL texture ids
 * for the effect shaders: decoded off the render thread, uploaded on it, one texture per path.
 * <p>
 * A key {@code a.jpg+b.jpg+c.jpg} is one texture holding the images' brightness in its red, green and blue channels
 * (a fourth image fills alpha), at the size of the first image; e.g. the Earth's night lights, clouds and height are
 * the shaders' {@code EarthAux}.
 */
public final class TextureLoader {
	private static final String textureDir = "/assets/shooting_star_demo/textures/";

	private static final ExecutorService decoder = Executors.newSingleThreadExecutor(task -> {
		final Thread thread = new Thread(task, "Shooting Star texture decoder");
		thread.setDaemon(true);
		return thread;
	});
	private static final Map<String, CompletableFuture<Image>> decoding = new ConcurrentHashMap<>();
	/** Uploaded textures by path (0 when the image could not be loaded); render thread only. */
	private static final Map<String, Integer> textures = new HashMap<>();

	private record Image(int width, int height, ByteBuffer rgba) {
	}

	private TextureLoader() {
	}

	/** Starts decoding the image in the background; the first {@link #getTexture} after it uploads it. */
	public static void preload(final String path) {
		decoding.computeIfAbsent(path, key -> CompletableFuture.supplyAsync(() -> decode(key), decoder));
	}

	/** Decodes the image (if it is not yet) and uploads it now; on the render thread. */
	public static void upload(final String path) {
		preload(path);
		finish(path, decoding.get(path));
	}

	/**
	 * The texture for {@code path}, or 0 until it is ready: the first call starts decoding it, a later one (once decoded)
	 * uploads it; on the render thread. An image that cannot be loaded is reported once and stays 0.
	 */
	public static int getTexture(final String path) {
		final Integer texture = textures.get(path);
		if (texture != null) return texture;
		final CompletableFuture<Image> image = decoding.get(path);
		if (image == null) {
			preload(path);
			return 0;
		}
		return image.isDone() ? finish(path, image) : 0;
	}

	private static int finish(final String path, final CompletableFuture<Image> image) {
		final Integer done = textures.get(path);
		if (done != null) return done;
		RenderSystem.assertOnRenderThread();
		int texture = 0;
		try {
			texture = uploadImage(image.join());
			ShootingStarDemo.LOGGER.info("Loaded texture {}", path);
		} catch (RuntimeException failure) {
			final Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
			ShootingStarDemo.LOGGER.error("Could not load texture {}: {}", path, cause.getMessage());
			SpellEffectReporter.reportFailure("texture " + path, String.valueOf(cause.getMessage()));
		}
		textures.put(path, texture);
		return texture;
	}

	private static Image decode(final String key) {
		final String[] parts = key.split("\\+");
		if (parts.length == 1) return read(parts[0], 4);
		final Image first = read(parts[0], 1);
		final ByteBuffer packed = BufferUtils.createByteBuffer(first.width * first.height * 4);
		for (int i = 0; i < first.width * first.height; i++) packed.put(i * 4 + 3, (byte) 0xFF);
		for (int channel = 0; channel < Math.min(parts.length, 4); channel++) {
			final Image part = channel == 0 ? first : read(parts[channel], 1);
			for (int y = 0; y < first.height; y++) {
				for (int x = 0; x < first.width; x++) {
					final int sourceX = x * part.width / first.width;
					final int sourceY = y * part.height / first.height;
					packed.put((y * first.width + x) * 4 + channel, part.rgba.get(sourceY * part.width + sourceX));
				}
			}
		}
		return new Image(first.width, first.height, packed);
	}

	/** Decodes one image into {@code channels} bytes a pixel (1 = brightness). */
	private static Image read(final String path, final int channels) {
		final byte[] bytes;
		try (InputStream stream = TextureLoader.class.getResourceAsStream(textureDir + path)) {
			if (stream == null) throw new IllegalArgumentException("missing texture " + path);
			bytes = stream.readAllBytes();
		} catch (IOException error) {
			throw new IllegalStateException("cannot read texture " + path, error);
		}
		final ByteBuffer encoded = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();
		final IntBuffer width = BufferUtils.createIntBuffer(1);
		final IntBuffer height = BufferUtils.createIntBuffer(1);
		final IntBuffer found = BufferUtils.createIntBuffer(1);
		final ByteBuffer pixels = STBImage.stbi_load_from_memory(encoded, width, height, found, channels);
		if (pixels == null) throw new IllegalArgumentException(path + ": " + STBImage.stbi_failure_reason());
		try {
			final ByteBuffer copy = BufferUtils.createByteBuffer(pixels.remaining()).put(pixels.duplicate()).flip();
			return new Image(width.get(0), height.get(0), copy);
		} finally {
			STBImage.stbi_image_free(pixels);
		}
	}

	/** A mipmapped, repeating RGBA8 texture of the image; the GL bindings it changes are restored. */
	private static int uploadImage(final Image image) {
		final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		final int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		final int boundUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		final int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
		GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
		final int texture = GL11.glGenTextures();
		try {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, image.width, image.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, image.rgba);
			GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
		} finally {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, boundUnpack);
			GL13.glActiveTexture(activeTexture);
		}
		return texture;
	}
}
