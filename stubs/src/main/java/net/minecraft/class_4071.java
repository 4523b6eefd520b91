// Stand-in for Minecraft's overlay (intermediary class_4071): a full-window overlay such as the loading overlay; the stand-in shows none; only the members this mod calls.
package net.minecraft;

public abstract class class_4071 {
}
