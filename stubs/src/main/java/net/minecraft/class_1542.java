// Stand-in for Minecraft's dropped item entity (intermediary class_1542): only the owner this mod reads.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1297 owner;

    public class_1542(class_1299<?> type, class_1937 world, class_1297 owner) {
        super(type, world);
        this.owner = owner;
    }

    public class_1297 method_24921() {
        return owner;
    }
}
