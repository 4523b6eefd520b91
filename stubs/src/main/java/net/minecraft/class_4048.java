// Stand-in for Minecraft's entity dimensions (intermediary class_4048): width and height.
package net.minecraft;

public record class_4048(float comp_2185, float comp_2186) {
    /** The box of these dimensions standing at the given feet position. */
    public class_238 method_30231(double x, double y, double z) {
        double w = comp_2185 / 2.0;
        return new class_238(x - w, y, z - w, x + w, y + comp_2186, z + w);
    }
}
