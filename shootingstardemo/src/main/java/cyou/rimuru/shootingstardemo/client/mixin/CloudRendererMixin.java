/*
 * A HEAD hook on method_62168 advances ImpactTracker and rebuilds the cloud grid origin from
 * camera position, time and partial tick. It stores that origin and the time in three unique
 * fields. A HEAD hook on method_72155 reads those fields for each cell, so it relies on the first
 * hook having run for the same build. Both use require = 0, so if a target is absent the hook is
 * simply not applied.
 */
package cyou.rimuru.shootingstardemo.client.mixin;

import cyou.rimuru.shootingstardemo.client.fx.ImpactTracker;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4063;
import net.minecraft.class_9955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Punches holes in the clouds by cancelling the cloud cells that lie over an impact. The
 * cloud grid's world origin is recorded at the head of the outer method so each cell can be
 * mapped back to world coordinates.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9955.class)
abstract class CloudRendererMixin {
    @Shadow
    private boolean field_53052;
    @Shadow
    private class_9955.class_9957 field_53057;

    @Unique
    private double shootingStarDemo$x0;
    @Unique
    private double shootingStarDemo$z0;
    @Unique
    private long shootingStarDemo$time;

    @Inject(method = "method_62168", at = @At("HEAD"), require = 0)
    private void shootingStarDemo$holes(int color, class_4063 mode, float cloudHeight, class_243 cameraPos,
                                        long time, float cloudPartial, CallbackInfo ci) {
        // ImpactTracker.update runs on every call with the cloud time, and a true result sets
        // field_53052.
        if (ImpactTracker.update(time)) this.field_53052 = true;
        class_9955.class_9957 cells = this.field_53057;
        // With no cell data there is no grid to map, and the origin fields keep the values from
        // the previous call.
        if (cells == null) return;
        // Time wraps at 400 ticks per column count comp_3007, then gains the partial tick. The
        // origin drifts 0.03 units per tick along x and is shifted by 3.96 along z.
        float cloudTicks = (time % (400L * cells.comp_3007())) + cloudPartial;
        final double cell = 12.0;
        double ox = cameraPos.field_1352 + cloudTicks * 0.030000001f;
        double oz = cameraPos.field_1350 + 3.96f;
        double modulusX = cell * cells.comp_3007();
        double modulusZ = cell * cells.comp_3008();
        // shiftedX and shiftedZ are the offsets minus a whole number of grid spans (12 * comp_3007
        // and 12 * comp_3008). cloudX0 and cloudZ0 are the cell indices the same class_3532 method
        // gives for them over the 12-unit cell size.
        double shiftedX = ox - class_3532.method_15357(ox / modulusX) * modulusX;
        double shiftedZ = oz - class_3532.method_15357(oz / modulusZ) * modulusZ;
        int cloudX0 = class_3532.method_15357(shiftedX / cell);
        int cloudZ0 = class_3532.method_15357(shiftedZ / cell);
        // World x and z where cell index 0 begins for this camera. The per-cell hook adds cellX *
        // 12 + 6 to reach a cell centre.
        this.shootingStarDemo$x0 = cameraPos.field_1352 - (float) (shiftedX - cloudX0 * cell);
        this.shootingStarDemo$z0 = cameraPos.field_1350 - (float) (shiftedZ - cloudZ0 * cell);
        this.shootingStarDemo$time = time;
    }

    /**
     * Runs before each cell is built. hasImpacts is checked first, so isHit is only called while
     * some impact exists.
     */
    @Inject(method = "method_72155", at = @At("HEAD"), cancellable = true, require = 0)
    private void shootingStarDemo$punched(@Coerce Object meshData, ByteBuffer buf, int gridX, int gridZ,
                                          boolean top, int cellX, int layer, int cellZ,
                                          int faces, long[] neighbours, CallbackInfo ci) {
        // Cell centre in world coordinates, relative to the grid origin recorded above.
        if (ImpactTracker.hasImpacts() && ImpactTracker.isHit(this.shootingStarDemo$x0 + cellX * 12.0 + 6.0,
                this.shootingStarDemo$z0 + cellZ * 12.0 + 6.0, this.shootingStarDemo$time)) {
            // Cancelling at HEAD skips the whole body of method_72155 for this cell.
            ci.cancel();
        }
    }
}
