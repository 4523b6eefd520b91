/*
 * Checks that CameraHelper.pushOut moves a point inside a cell out by CLEARANCE past its nearest
 * face, and leaves a point outside unchanged.
 */
package cyou.rimuru.shootingstardemo.client.cinematic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The Tesseract camera guard's push out of a lifted cell. */
class CameraHelperTest {
    @Test
    void aCameraInsideACellLeavesThroughTheNearestFace() {
        double[] cell = {0, 100, 0, 8, 140, 8, -10};
        double[] inside = {2, 120, 4};
        // Distances from the point are 2 to x=0, 6 to x=8, 4 to each z bound and 20 to each y
        // bound. x=0 is nearest, so only x moves, to 0 minus CLEARANCE.
        CameraHelper.pushOut(inside, cell);
        assertArrayEquals(new double[] {-CameraHelper.CLEARANCE, 120, 4}, inside, 1e-9);
        double[] clear = {20, 120, 4};
        CameraHelper.pushOut(clear, cell);
        assertArrayEquals(new double[] {20, 120, 4}, clear, 1e-9);
    }
}
