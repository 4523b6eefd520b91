/*
 * Per-frame snapshot of the client, partial tick and camera position handed to effect render
 * methods.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public record RenderContext(Minecraft minecraft, float partialTick, Vec3 cameraPos) {
    public Vec3 toCameraRelative(Vec3 world) {
        return world.subtract(cameraPos);
    }
}
