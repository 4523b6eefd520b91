// Stand-in for Minecraft's 2D vector (intermediary class_241): the movement input's vector; only the members this mod calls.
package net.minecraft;

public record class_241(float x, float y) {
    public static final class_241 field_1340 = new class_241(0.0F, 0.0F);
}
