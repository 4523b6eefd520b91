// Stand-in for Minecraft's client play connection (intermediary class_634): the client's side of its connection to the server; the mod only receives it.
package net.minecraft;

public class class_634 {
    private final class_3222 player;

    /** Host side: the connection of the client playing as the server player {@code player}. */
    public class_634(class_3222 player) {
        this.player = player;
    }

    @Override
    public String toString() {
        return "connection of " + player;
    }
}
