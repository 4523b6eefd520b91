// Stand-in for Minecraft's mouse button input (intermediary class_11910): a button and its modifier bits; only the members this mod calls.
package net.minecraft;

public record class_11910(int comp_4801, int comp_4797) {
}
