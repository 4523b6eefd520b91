// Stand-in for Minecraft's movement input (intermediary class_744): the held movement keys and the movement vector; only the members this mod calls.
package net.minecraft;

public class class_744 {
    public class_10185 field_54155 = class_10185.field_54098;
    public class_241 field_55868 = class_241.field_1340;

    /** Reads the input for this tick. */
    public void method_3129() {
    }
}
