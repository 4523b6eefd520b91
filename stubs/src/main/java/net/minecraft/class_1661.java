// Stand-in for Minecraft's player inventory (intermediary class_1661): the stand-in player's slots are its two hands; only the members this mod calls.
package net.minecraft;

public class class_1661 {
    private final class_1657 player;

    class_1661(class_1657 player) {
        this.player = player;
    }

    public int method_5439() {
        return 2;
    }

    public class_1799 method_5438(int slot) {
        return slot == 0 ? player.method_6047() : slot == 1 ? player.method_6079() : class_1799.field_8037;
    }
}
