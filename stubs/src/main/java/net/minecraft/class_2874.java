// Stand-in for Minecraft's dimension type (intermediary class_2874): ceiling flag, bottom, height, logical height.
package net.minecraft;

public record class_2874(boolean comp_643, int comp_651, int comp_652, int comp_653) {
}
