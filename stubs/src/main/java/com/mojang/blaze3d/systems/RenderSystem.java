// Stand-in for Blaze3D's RenderSystem: the render thread, the GPU device of the game window's real GL context (opened on first use) and the sampler cache; only the members this mod calls.
package com.mojang.blaze3d.systems;

import net.minecraft.class_12136;
import net.minecraft.class_310;

public final class RenderSystem {
    private static Thread renderThread;
    private static GpuDevice device;
    private static class_12136 samplerCache;

    private RenderSystem() {
    }

    /**
     * The device of the game window's GL context. The first call (from anything that renders) opens the window with its
     * context, current on the calling thread, which becomes the render thread.
     */
    public static GpuDevice getDevice() {
        if (device == null) {
            class_310.method_1551().method_22683().openContext();
            renderThread = Thread.currentThread();
            device = new GpuDevice();
        }
        return device;
    }

    /** Throws unless called on the render thread (opening the context first if nothing has yet). */
    public static void assertOnRenderThread() {
        getDevice();
        if (Thread.currentThread() != renderThread) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static class_12136 getSamplerCache() {
        assertOnRenderThread();
        if (samplerCache == null) samplerCache = new class_12136();
        return samplerCache;
    }
}
