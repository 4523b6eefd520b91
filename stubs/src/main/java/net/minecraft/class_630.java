// Stand-in for Minecraft's model part (intermediary class_630): its rotation angles; only the members this mod calls.
package net.minecraft;

public class class_630 {
    /** Rotation about x, y and z, in radians. */
    public float field_3654, field_3675, field_3674;
}
