// Stand-in for Minecraft's matrix stack (intermediary class_4587): only the members this mod calls.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class class_4587 {
    private final Matrix4f position = new Matrix4f();

    /** Turns what follows by the rotation. */
    public void method_22907(Quaternionfc rotation) {
        // Only the position matrix turns; Minecraft also turns the normal matrix.
        position.rotate(rotation);
    }

    /** Host side: the matrix built so far. */
    public Matrix4f position() {
        return position;
    }
}
