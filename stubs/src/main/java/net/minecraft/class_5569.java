// Stand-in for Minecraft's entity change listener (intermediary class_5569): told when its entity leaves the world.
package net.minecraft;

public interface class_5569 {
    class_5569 NONE = reason -> {};

    void method_31750(class_1297.class_5529 reason);
}
