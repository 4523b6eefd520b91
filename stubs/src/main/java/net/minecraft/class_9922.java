// Stand-in for Minecraft's per-frame object allocator (intermediary class_9922), handed to the world renderer; it holds nothing here.
package net.minecraft;

public class class_9922 {
}
