// Stand-in for Minecraft's world view (intermediary class_4538): the mod only passes it through.
package net.minecraft;

public interface class_4538 extends class_1922 {
}
