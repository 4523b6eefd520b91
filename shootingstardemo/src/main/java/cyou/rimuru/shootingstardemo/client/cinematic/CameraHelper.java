package cyou.rimuru.shootingstardemo.client.cinematic;

import cyou.rimuru.shootingstardemo.client.fx.TesseractScene;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;

/**
 * Keeps the Tesseract track's camera clear of the carved cells: out of every lifted
 * slice and platform, above the ground it looks over, and between the bottom of
 * the cells and the scene's top. Set as the track's pose modifier, it takes the
 * place of the controller's block clamp.
 */
public final class CameraHelper implements PoseModifier {
    /** Blocks kept between the lens and any cell face or ground. */
    static final double CLEARANCE = 1.5;
    /** How far down the ground under the lens is looked for. */
    private static final int GROUND_SCAN = 48;

    private final TesseractScene scene;

    public CameraHelper(TesseractScene scene) {
        this.scene = scene;
    }

    /**
     * The nearest point to {@code pos} the camera may take: below the scene's top,
     * not under the site's ground level (down to the cell's floor while the
     * subject itself is below it), outside the lifted cells and above the ground.
     */
    public class_243 adjust(PoseSource subject, float partialTick, class_243 pos) {
        double top = scene.getTopCenter().field_1351;
        double low = scene.getCenter().field_1351;
        int cell = scene.getCellIndexAt(pos.field_1352, pos.field_1350);
        if (cell >= 0 && subject.positionAt(partialTick).field_1351 < low) {
            low = scene.getCellFloor(cell) + CLEARANCE;
        }
        double[] p = {pos.field_1352, class_3532.method_15350(pos.field_1351, low, top), pos.field_1350};
        scene.forEachBox(box -> pushOut(p, box));
        liftAboveGround(p);
        return new class_243(p[0], p[1], p[2]);
    }

    @Override
    public CameraPose modify(CinematicTrack track, CameraPose base, float spellAge, float partialTick) {
        return new CameraPose(adjust(track.subject, partialTick, base.position()), base.target(), base.fov(),
                base.roll());
    }

    /** Moves {@code p} out of the box {x0, y0, z0, x1, y1, z1, …} grown by the clearance, through its nearest face. */
    static void pushOut(double[] p, double[] box) {
        int axis = -1;
        double best = Double.MAX_VALUE;
        double to = 0;
        for (int i = 0; i < 3; i++) {
            double lo = box[i] - CLEARANCE;
            double hi = box[i + 3] + CLEARANCE;
            if (p[i] <= lo || p[i] >= hi) {
                return;
            }
            if (p[i] - lo < best) {
                best = p[i] - lo;
                axis = i;
                to = lo;
            }
            if (hi - p[i] < best) {
                best = hi - p[i];
                axis = i;
                to = hi;
            }
        }
        p[axis] = to;
    }

    /** Lifts {@code p} out of solid ground and to the clearance above the ground below it. */
    private static void liftAboveGround(double[] p) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }
        int x = class_3532.method_15357(p[0]);
        int z = class_3532.method_15357(p[2]);
        int y = class_3532.method_15357(p[1]);
        class_2338.class_2339 at = new class_2338.class_2339();
        while (y < world.method_31600() && !world.method_8320(at.method_10103(x, y, z)).method_26215()) {
            y++;
        }
        for (int below = y - 1; below >= Math.max(y - GROUND_SCAN, world.method_31607()); below--) {
            if (!world.method_8320(at.method_10103(x, below, z)).method_26215()) {
                p[1] = Math.max(p[1], below + 1 + CLEARANCE);
                return;
            }
        }
    }
}
