// Stand-in for Minecraft's render tick counter (intermediary class_9779): how far into the next tick a frame is.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
