// Stand-in for Minecraft's cloud renderer (intermediary class_9955): a wrapping grid of 12-block cloud cells drifting east with time; each frame it rebuilds the cells around the camera when marked dirty or when the camera enters another cell; the built cells are recorded, not drawn.
package net.minecraft;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.spongepowered.asm.mixin.Mixins;

public class class_9955 {
    /** The cloud grid: width, height and, per cell (x + z * width), whether it holds a cloud. */
    public record class_9957(int comp_3007, int comp_3008, boolean[] cells) {
    }

    private static final int RADIUS = 8;
    private static final double CELL = 12.0;

    private boolean field_53052 = true;
    private class_9957 field_53057;
    private double originX, originZ;
    private int lastCellX = Integer.MIN_VALUE, lastCellZ = Integer.MIN_VALUE;
    private final List<class_243> built = new ArrayList<>();

    /** Host side: a renderer over this grid. */
    public class_9955(class_9957 cells) {
        this.field_53057 = cells;
    }

    /** One frame's clouds: the cell grid drifts 0.03 blocks a tick; the cells within {@value #RADIUS} of the camera's are rebuilt when needed. */
    public void method_62168(int color, class_4063 mode, float cloudHeight, class_243 cameraPos, long time, float tickDelta) {
        if (Mixins.head(this, "method_62168", color, mode, cloudHeight, cameraPos, time, tickDelta).isCancelled()) return;
        class_9957 cells = field_53057;
        if (cells == null) return;
        double ox = cameraPos.field_1352 + ((time % (400L * cells.comp_3007())) + tickDelta) * 0.030000001f;
        double oz = cameraPos.field_1350 + 3.96f;
        double shiftedX = ox - Math.floor(ox / (CELL * cells.comp_3007())) * CELL * cells.comp_3007();
        double shiftedZ = oz - Math.floor(oz / (CELL * cells.comp_3008())) * CELL * cells.comp_3008();
        int cellX = (int) Math.floor(shiftedX / CELL);
        int cellZ = (int) Math.floor(shiftedZ / CELL);
        originX = cameraPos.field_1352 - (shiftedX - cellX * CELL);
        originZ = cameraPos.field_1350 - (shiftedZ - cellZ * CELL);
        if (!field_53052 && cellX == lastCellX && cellZ == lastCellZ) return;
        field_53052 = false;
        lastCellX = cellX;
        lastCellZ = cellZ;
        built.clear();
        ByteBuffer buffer = ByteBuffer.allocate(0);
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                int gx = Math.floorMod(cellX + dx, cells.comp_3007());
                int gz = Math.floorMod(cellZ + dz, cells.comp_3008());
                if (cells.cells()[gx + gz * cells.comp_3007()]) method_72155(built, buffer, gx, gz, true, dx, 0, dz, 0, new long[0]);
            }
        }
    }

    /** Builds one cloud cell: the one at offset ({@code cellX}, {@code cellZ}) cells from the camera's, grid cell ({@code gridX}, {@code gridZ}). */
    private void method_72155(Object mesh, ByteBuffer buffer, int gridX, int gridZ, boolean top, int cellX, int layer, int cellZ,
                              int faces, long[] neighbours) {
        if (Mixins.head(this, "method_72155", mesh, buffer, gridX, gridZ, top, cellX, layer, cellZ, faces, neighbours).isCancelled()) return;
        built.add(new class_243(originX + cellX * CELL + CELL / 2, 0, originZ + cellZ * CELL + CELL / 2));
    }

    /** Host side: the world (x, z) centres of the cells built at the last rebuild. */
    public List<class_243> builtCells() {
        return List.copyOf(built);
    }

    /** Host side: an overcast sky: every cell of a 256 × 256 grid holds a cloud. */
    public static class_9957 overcast() {
        boolean[] cells = new boolean[256 * 256];
        java.util.Arrays.fill(cells, true);
        return new class_9957(256, 256, cells);
    }
}
