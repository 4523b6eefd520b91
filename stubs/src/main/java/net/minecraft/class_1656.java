// Stand-in for Minecraft's player abilities (intermediary class_1656): only the flags this mod reads and sets.
package net.minecraft;

public class class_1656 {
    /** May fly. */
    public boolean field_7478;
    /** Is flying. */
    public boolean field_7479;
    /** Takes no damage. */
    public boolean field_7480;
}
