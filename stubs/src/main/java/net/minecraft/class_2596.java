// Stand-in for Minecraft's network packet (intermediary class_2596): a vanilla packet sent to a player.
package net.minecraft;

public interface class_2596 {
}
