// Stand-in for Minecraft's attribute modifier (intermediary class_1322): id, amount, operation.
package net.minecraft;

public record class_1322(class_2960 comp_2447, double comp_2449, class_1323 comp_2450) {
    /** How a modifier applies: add to the base, add a multiple of the base, or multiply the total by (1 + amount). */
    public enum class_1323 {
        field_6328, field_6330, field_6331
    }
}
