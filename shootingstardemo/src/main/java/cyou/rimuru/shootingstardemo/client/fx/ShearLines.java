package cyou.rimuru.shootingstardemo.client.fx;

/**
 * The eight cells ("shear lines") of the rotating tesseract the Tesseract
 * scene shows above the site, one per star label of the HUD. A tesseract with
 * corners at (&plusmn;1, &plusmn;1, &plusmn;1, &plusmn;1) has eight cubic cells:
 * cell {@code 2a + s} is the one whose axis {@code a} (x, y, z, w) is fixed at
 * {@code -1} ({@code s = 0}) or {@code +1} ({@code s = 1}). Every point is
 * turned and projected as {@link SkyCameraMath#projectCorners} does it, in
 * engine radii of the SkyCameraMath frame.
 */
final class ShearLines {
    private ShearLines() {
    }

    /** Relative size of each HUD slot's marker. */
    static final double[] LINE_WEIGHTS = {1.25, 1.2, 1.1, 1.05, 0.9, 1.0, 0.95, 1.15};

    /** The cell each HUD slot (star) is pinned to: the four axes' outer cells first, then their inner ones. */
    private static final int[] SLOT_LINES = {1, 3, 5, 7, 0, 2, 4, 6};

    /** Radians per second of the rotation in the xw, yw, zw planes and about y (as the world tesseract turns). */
    private static final double[] RATES = {0.9, 0.55, 0.3, 0.18};

    static int lineOf(int i) {
        return SLOT_LINES[i];
    }

    private static double[] angles(float t) {
        double s = t / 20.0;
        return new double[]{RATES[0] * s, RATES[1] * s, RATES[2] * s, RATES[3] * s};
    }

    /** Corner {@code i} (0..15) of the tesseract at time {@code t}: {x, y, z, w}. */
    static double[] sampleLine(int i, float t) {
        return SkyCameraMath.projectCorners(i, angles(t));
    }

    /** Corner ids of a cell: the corners whose bit {@code axis} is {@code side}. */
    private static int cornerOf(int line, int k) {
        int axis = line >> 1;
        int side = line & 1;
        int low = k & ((1 << axis) - 1);
        int high = (k >> axis) << (axis + 1);
        return high | (side << axis) | low;
    }

    /**
     * State of one cell at time {@code t}:
     * [0..2] centre, [3] half edge, [4..6] smallest corner, [7..9] largest corner,
     * [10] mean w of its corners, [11] w spread, [12] how far it faces the eye along w (0..1; above 0.6 it wraps
     * the view and is not drawn).
     */
    static double[] stateAt(int line, float t) {
        double[] a = angles(t);
        double[] out = new double[13];
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        double wMin = Double.MAX_VALUE;
        double wMax = -Double.MAX_VALUE;
        for (int k = 0; k < 8; k++) {
            double[] p = SkyCameraMath.projectCorners(cornerOf(line, k), a);
            for (int j = 0; j < 3; j++) {
                out[j] += p[j] / 8.0;
                min[j] = Math.min(min[j], p[j]);
                max[j] = Math.max(max[j], p[j]);
            }
            out[10] += p[3] / 8.0;
            wMin = Math.min(wMin, p[3]);
            wMax = Math.max(wMax, p[3]);
        }
        out[3] = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2])) * 0.5;
        System.arraycopy(min, 0, out, 4, 3);
        System.arraycopy(max, 0, out, 7, 3);
        out[11] = wMax - wMin;
        out[12] = Math.max(0.0, Math.min(1.0, (out[10] + 1.0) * 0.5));
        return out;
    }

    /** The {@code Eng} uniform: for each of the 8 cells, its 8 corners' x, y, z (8 x 24 floats). */
    static void fillSegments(float t, float[] out) {
        double[] a = angles(t);
        for (int line = 0; line < 8; line++) {
            for (int k = 0; k < 8; k++) {
                double[] p = SkyCameraMath.projectCorners(cornerOf(line, k), a);
                int at = line * 24 + k * 3;
                out[at] = (float) p[0];
                out[at + 1] = (float) p[1];
                out[at + 2] = (float) p[2];
            }
        }
    }
}
