// Stand-in for Minecraft's scheduled-tick view (intermediary class_10225): the mod only passes it through.
package net.minecraft;

public interface class_10225 {
}
