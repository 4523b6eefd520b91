// Stand-in for Minecraft's world renderer (intermediary class_761): the world pass of a frame, between its HEAD and RETURN hooks; the world is not rasterised.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixins;

public class class_761 {
    private final class_310 client;
    private final class_9955 clouds = new class_9955(class_9955.overcast());
    private final class_1007 avatars = new class_1007();

    public class_761(class_310 client) {
        this.client = client;
    }

    /** Draws the world seen by {@code camera} with the given matrices: the HEAD hooks, the clouds, the player's model, the RETURN hooks. */
    public void method_22710(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
                             Matrix4f positionMatrix, Matrix4f projectionMatrix, Matrix4f frustumMatrix, GpuBufferSlice fogBuffer,
                             Vector4f fogColor, boolean renderSky) {
        Object[] args = {allocator, tickCounter, renderBlockOutline, camera, positionMatrix, projectionMatrix, frustumMatrix, fogBuffer, fogColor, renderSky};
        Mixins.head(this, "method_22710", args);
        float tickDelta = tickCounter.method_60637(true);
        clouds.method_62168(0xFFFFFFFF, class_4063.FANCY, 192.33F, camera.method_71156(), client.field_1687.method_75260(), tickDelta);
        avatars.render(client.field_1724, tickDelta);
        Mixins.tail(this, "method_22710", args);
    }

    /** Host side: the cloud renderer. */
    public class_9955 clouds() {
        return clouds;
    }
}
