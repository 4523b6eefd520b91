// Stand-in for Minecraft's player input (intermediary class_10185): which movement keys are held; only the members this mod calls.
package net.minecraft;

public record class_10185(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean sneak,
                          boolean sprint) {
    public static final class_10185 field_54098 = new class_10185(false, false, false, false, false, false, false);
}
