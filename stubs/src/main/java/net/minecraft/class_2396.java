// Stand-in for Minecraft's particle type (intermediary class_2396): only the members this mod calls.
package net.minecraft;

public class class_2396<T extends class_2394> {
    private final String name;

    public class_2396(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
