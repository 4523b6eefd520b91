// Stand-in for Minecraft's humanoid model (intermediary class_572): the arms; only the members this mod calls.
package net.minecraft;

public class class_572 {
    /** Right arm. */
    public final class_630 field_3401 = new class_630();
    /** Left arm. */
    public final class_630 field_27433 = new class_630();
}
