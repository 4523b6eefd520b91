/*
 * Punches holes in the cloud layer along ShootingTrails. At the start of each prepare call it
 * advances the trails with the current time and forces a mesh rebuild when they changed. It also
 * stores the world-space origin of the cloud grid and that time. Each tryBuildCell call turns its
 * cell index into world coordinates from the stored origin and skips the cell when it lies in a
 * trail, so tryBuildCell relies on the values prepare stored last. Both injections use require =
 * 0, so a missing target disables the effect without failing to load.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.ShootingTrails;

import java.nio.ByteBuffer;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CloudRenderer.class)
abstract class CloudRendererMixin {

    @Shadow
    private boolean needsRebuild;
    @Shadow
    private CloudRenderer.TextureData texture;

    @Unique
    private double shootingStarDemo$x0;
    @Unique
    private double shootingStarDemo$z0;
    @Unique
    private long shootingStarDemo$time;

    @Inject(
        method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V",
        at = @At("HEAD"),
        require = 0
    )
    private void shootingStarDemo$holes(final int chunkRadius, final CloudStatus mode, final float barrier, final int dessFactor,
        final Vec3 pos, final long time, final float height, final CallbackInfo ci) {
        if (ShootingTrails.update(time)) {
            this.needsRebuild = true;
        }
        // Without texture data the grid size is unknown, so the stored origin and time keep their
        // previous values.
        if (this.texture == null) {
            return;
        }

        final float scrollX = time % ((long) this.texture.width() * 400L) + height;
        final double cloudX = pos.x + scrollX * 0.030000001F;
        final double cloudZ = pos.z + 3.96F;

        final double totalWidth = (double) this.texture.width() * 12.0D;
        final double totalHeight = (double) this.texture.height() * 12.0D;

        // Wraps into one texture period. For example, width 256 gives totalWidth 3072: cloudX 5000
        // wraps to 1928, chunkX becomes 160, and the stored origin lands 8 units behind pos.x.
        final double wrappedX = cloudX - (double) Mth.floor(cloudX / totalWidth) * totalWidth;
        final double wrappedZ = cloudZ - (double) Mth.floor(cloudZ / totalHeight) * totalHeight;
        final int chunkX = Mth.floor(wrappedX / 12.0D);
        final int chunkZ = Mth.floor(wrappedZ / 12.0D);

        this.shootingStarDemo$x0 = pos.x - (float) (wrappedX - (double) ((float) chunkX * 12.0F));
        this.shootingStarDemo$z0 = pos.z - (float) (wrappedZ - (double) ((float) chunkZ * 12.0F));
        this.shootingStarDemo$time = time;
    }

    @Inject(method = "tryBuildCell", at = @At("HEAD"), cancellable = true, require = 0)
    private void shootingStarDemo$punched(@Coerce final Object cell, final ByteBuffer buffer, final int direction, final int checkerboard,
        final boolean fog, final int x, final int y, final int z, final int color, final long[] sections, final CallbackInfo ci) {
        if (!ShootingTrails.hasTrails()) {
            return;
        }
        // Adding 6, half of the 12-unit cell step, tests the cell's centre rather than its corner.
        final double cloudX = this.shootingStarDemo$x0 + (double) x * 12.0D + 6.0D;
        final double cloudZ = this.shootingStarDemo$z0 + (double) z * 12.0D + 6.0D;
        if (ShootingTrails.isInTrail(cloudX, cloudZ, this.shootingStarDemo$time)) {
            ci.cancel();
        }
    }
}
