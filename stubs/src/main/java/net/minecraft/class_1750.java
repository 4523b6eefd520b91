// Stand-in for Minecraft's item placement context (intermediary class_1750): the world and position a block is placed at.
package net.minecraft;

public class class_1750 {
    private final class_1937 world;
    private final class_2338 pos;

    public class_1750(class_1937 world, class_2338 pos) {
        this.world = world;
        this.pos = pos;
    }

    /**
     * Returned as given. Minecraft's position is the clicked block offset by the clicked face,
     * unless that block can be replaced.
     */
    public class_2338 method_8037() {
        return pos;
    }

    public class_1937 method_8045() {
        return world;
    }
}
