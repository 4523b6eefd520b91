// Stand-in for Minecraft's particle effect (intermediary class_2394): what a spawned particle is.
package net.minecraft;

public interface class_2394 {
}
