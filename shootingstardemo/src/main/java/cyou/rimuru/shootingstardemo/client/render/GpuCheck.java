package cyou.rimuru.shootingstardemo.client.render;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Checks the GPU against the mod's requirements and reports, as translated components, what it
 * lacks.
 */
public final class GpuCheck {

    /** Minimum number of texture image units. */
    static final int MIN_TEXTURE_UNITS = 16;

    /** Minimum value of the maximum texture size. */
    static final int MIN_TEXTURE_SIZE = 4096;

    /** A renderer string containing any of these indicates software rendering. */
    private static final String[] SOFTWARE_RENDERER_NAMES =
            {"llvmpipe", "softpipe", "swiftshader", "microsoft basic render",
             "gdi generic", "software rasterizer", "lavapipe"};

    private static GpuReport cached;

    private GpuCheck() {
    }

    /**
     * Runs the checks once and caches the result. The checks read global GL state, so this must be
     * called on the render thread.
     */
    public static GpuReport get() {
        if (cached == null) {
            cached = query();
            if (cached.isPassed()) {
                ShootingStarDemo.LOGGER.info("GPU check passed: {} ({}, {})",
                        cached.renderer, cached.vendor, cached.version);
            } else {
                ShootingStarDemo.LOGGER.warn("GPU check failed on {} ({}, {}): {}",
                        cached.renderer, cached.vendor, cached.version,
                        cached.notes.stream().map(class_2561::getString).toList());
            }
        }
        return cached;
    }

    /**
     * The cached report plus a note listing the given shaders.
     */
    public static GpuReport withShaders(List<String> shaders) {
        GpuReport base = get();
        List<class_2561> notes = new ArrayList<>(base.notes);
        notes.add(class_2561.method_43469(
                "gui.shooting_star_demo.gpu.shaders",
                shaders.size(),
                String.join(", ", shaders)));
        return new GpuReport(base.renderer, base.vendor, base.version,
                List.copyOf(notes));
    }

    private static GpuReport query() {
        GpuDevice info = RenderSystem.getDevice();
        if (!"OpenGL".equals(info.getBackendName())) {
            // The GL capability queries below only apply to the OpenGL backend.
            return new GpuReport(info.getRenderer(), info.getVendor(),
                    info.getBackendName() + " " + info.getVersion(),
                    List.of(class_2561.method_43471("gui.shooting_star_demo.gpu.vulkan")));
        }

        String renderer = getGlString(GL11.GL_RENDERER);
        String vendor = getGlString(GL11.GL_VENDOR);
        String version = getGlString(GL11.GL_VERSION);
        List<class_2561> notes = new ArrayList<>();

        String lower = renderer.toLowerCase(Locale.ROOT);
        for (String software : SOFTWARE_RENDERER_NAMES) {
            if (lower.contains(software)) {
                notes.add(class_2561.method_43469(
                        "gui.shooting_star_demo.gpu.software", renderer));
                break;
            }
        }

        int textureUnits = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
        if (textureUnits < MIN_TEXTURE_UNITS) {
            notes.add(class_2561.method_43469(
                    "gui.shooting_star_demo.gpu.units", textureUnits, MIN_TEXTURE_UNITS));
        }

        int textureSize = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (textureSize < MIN_TEXTURE_SIZE) {
            notes.add(class_2561.method_43469(
                    "gui.shooting_star_demo.gpu.texture", textureSize, MIN_TEXTURE_SIZE));
        }

        if (!hasFloatFramebuffers()) {
            notes.add(class_2561.method_43471("gui.shooting_star_demo.gpu.float"));
        }

        // System property that forces a failure, for testing the fallback screen.
        if ("fail".equals(System.getProperty("shooting_star_demo.gpucheck"))) {
            notes.add(class_2561.method_43471("gui.shooting_star_demo.gpu.forced"));
        }

        return new GpuReport(renderer, vendor, version, List.copyOf(notes));
    }

    /**
     * Probes whether a half-float color texture can be attached to a complete framebuffer, restoring
     * the previous bindings afterwards.
     */
    private static boolean hasFloatFramebuffers() {
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDrawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

        int texture = GL11.glGenTextures();
        int framebuffer = GL30.glGenFramebuffers();
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
                    4, 4, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture, 0);
            return GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                    == GL30.GL_FRAMEBUFFER_COMPLETE;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFbo);
            GL30.glDeleteFramebuffers(framebuffer);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            GL11.glDeleteTextures(texture);
            GL13.glActiveTexture(previousActiveTexture);

            // Drain any GL errors the probe left behind.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            }
        }
    }

    private static String getGlString(int name) {
        String value = GL11.glGetString(name);
        return value == null ? "?" : value;
    }

    /**
     * Result of the GPU check: the device's identity plus one note per unmet requirement.
     */
    public record GpuReport(
            String renderer,
            String vendor,
            String version,
            List<class_2561> notes) {

        public boolean isPassed() {
            return this.notes.isEmpty();
        }

        /**
         * The device identity line shown on the failure screen.
         */
        public class_2561 describe() {
            boolean vulkan = this.version.startsWith("Vulkan");
            return vulkan
                    ? class_2561.method_43469(
                            "gui.shooting_star_demo.gpu.card_other", this.renderer, this.version)
                    : class_2561.method_43469(
                            "gui.shooting_star_demo.gpu.card", this.renderer, this.version);
        }
    }
}
