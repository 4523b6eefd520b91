// Stand-in for Minecraft's block particle effect (intermediary class_2388): only the members this mod calls.
package net.minecraft;

public record class_2388(class_2396<class_2388> type, class_2680 state) implements class_2394 {
    @Override
    public String toString() {
        return type + " " + state;
    }
}
