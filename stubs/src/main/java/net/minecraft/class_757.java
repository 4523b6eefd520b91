// Stand-in for Minecraft's game renderer (intermediary class_757): the frame (camera, field of view, view tilt, world pass, hand, then the HUD); only the members this mod calls.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixins;

public class class_757 {
    /** The game's default field of view, in degrees (the stand-in has no FOV option). */
    private static final float FOV = 70.0F;

    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final class_761 worldRenderer;
    private float fov = FOV;
    private Matrix4f view = new Matrix4f();
    private Matrix4f projection = new Matrix4f();
    private boolean handDrawn;
    private class_2960 heldModel;
    private class_4588.Recorder heldVertices = new class_4588.Recorder();

    public class_757(class_310 client) {
        this.client = client;
        this.worldRenderer = new class_761(client);
    }

    public class_4184 method_19418() {
        return camera;
    }

    /** One frame: the world pass when a world is open, the HUD and the open screen, then the RETURN hooks. */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        if (client.field_1687 != null && client.field_1724 != null) method_3188(tickCounter);
        client.renderGui(tickCounter);
        Mixins.tail(this, "method_3192", tickCounter, tick);
    }

    /**
     * The world pass: the camera follows the player (first person: the stand-in has no perspective key), the field of view,
     * the view tilt, the view and projection matrices, then the hand. The world itself is not rasterised.
     */
    public void method_3188(class_9779 tickCounter) {
        float tickDelta = tickCounter.method_60637(true);
        camera.method_19321(client.field_1687, client.field_1724, false, false, tickDelta);
        fov = method_3196(camera, tickDelta, true);
        class_4587 matrices = new class_4587();
        method_3198(matrices, tickDelta);
        view = new Matrix4f(matrices.position())
                .rotateX((float) Math.toRadians(camera.method_19329()))
                .rotateY((float) Math.toRadians(camera.method_19330() + 180.0F));
        class_1041 window = client.method_22683();
        projection = new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) window.method_4489() / Math.max(1, window.method_4506()), 0.05F, client.field_1690.method_38521() * 64.0F);
        worldRenderer.method_22710(new class_9922(), tickCounter, true, camera, view, projection, projection, new GpuBufferSlice(),
                new Vector4f(), true);
        handDrawn = false;
        method_3172(tickDelta, false, view);
    }

    /** The field of view for this frame, with the RETURN hooks. */
    public float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return Mixins.returned(this, "method_3196", FOV, camera, tickDelta, changingFov);
    }

    /** The hurt tilt of the view (the stand-in's player shows none), after the HEAD hooks. */
    public void method_3198(class_4587 matrices, float tickDelta) {
        Mixins.head(this, "method_3198", matrices, tickDelta);
    }

    /** The first-person hand, recorded as drawn unless a HEAD hook cancels it. */
    public void method_3172(float tickDelta, boolean sleeping, Matrix4f positionMatrix) {
        if (Mixins.head(this, "method_3172", tickDelta, sleeping, positionMatrix).isCancelled()) return;
        handDrawn = true;
        drawHeldItem();
    }

    /**
     * The item in the main hand, drawn in the right hand by the model its item asset ({@code assets/<ns>/items/<path>.json})
     * names: a {@code minecraft:special} model is looked up among the special model types and draws its vertices by code.
     */
    private void drawHeldItem() {
        heldModel = null;
        heldVertices = new class_4588.Recorder();
        class_1799 stack = client.field_1724.method_6047();
        class_2960 item = class_7923.field_41178.method_10221(stack.method_7909());
        if (item == null) return;
        java.util.List<String> types = new java.util.ArrayList<>();
        try (java.io.InputStream in = class_757.class.getClassLoader().getResourceAsStream(
                "assets/" + item.method_12836() + "/items/" + item.method_12832() + ".json")) {
            if (in == null) return;
            java.util.regex.Matcher type = java.util.regex.Pattern.compile("\"type\"\\s*:\\s*\"([^\"]+)\"")
                    .matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            while (type.find()) types.add(type.group(1));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        if (types.size() < 2 || !types.get(0).equals("minecraft:special")) return;
        heldModel = class_2960.method_60654(types.get(1));
        var codec = class_10517.field_55453.get(heldModel);
        if (codec == null) throw new IllegalStateException("no special model type " + heldModel);
        draw(codec.decodeEmpty().method_65695(), stack);
    }

    private <T> void draw(class_10515<T> model, class_1799 stack) {
        model.method_65694(model.method_65695(stack), class_811.field_4322, new class_4587(), heldVertices, 0xF000F0, 0, false);
    }

    /** Host side: the special model type that drew the held item in the last frame, or null. */
    public class_2960 heldModel() {
        return heldModel;
    }

    /** Host side: the vertices the held item's model drew in the last frame. */
    public class_4588.Recorder heldVertices() {
        return heldVertices;
    }

    /** Host side: the last frame's field of view. */
    public float fov() {
        return fov;
    }

    /** Host side: the last frame's view matrix (tilt and camera rotation). */
    public Matrix4f view() {
        return view;
    }

    /** Host side: the last frame's projection matrix. */
    public Matrix4f projection() {
        return projection;
    }

    /** Host side: whether the last frame drew the hand. */
    public boolean handDrawn() {
        return handDrawn;
    }
}
