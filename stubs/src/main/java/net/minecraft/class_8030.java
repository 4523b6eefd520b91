// Stand-in for Minecraft's screen rectangle (intermediary class_8030): only the members this mod calls.
package net.minecraft;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/** A rectangle of the screen: its top-left corner and size, in GUI pixels. */
public record class_8030(int x, int y, int width, int height) {
    /** The smallest rectangle holding this one once transformed by {@code pose}. */
    public class_8030 method_71523(Matrix3x2fc pose) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 4; corner++) {
            Vector2f at = pose.transformPosition(x + ((corner & 1) == 0 ? 0 : width), y + ((corner & 2) == 0 ? 0 : height), new Vector2f());
            minX = Math.min(minX, at.x);
            minY = Math.min(minY, at.y);
            maxX = Math.max(maxX, at.x);
            maxY = Math.max(maxY, at.y);
        }
        int left = (int) Math.floor(minX);
        int top = (int) Math.floor(minY);
        return new class_8030(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top);
    }
}
