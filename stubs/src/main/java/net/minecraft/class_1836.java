// Stand-in for Minecraft's tooltip type (intermediary class_1836): basic or advanced tooltips; nothing of it is read here.
package net.minecraft;

public interface class_1836 {
}
