// Stand-in for Minecraft's ender dragon (intermediary class_1510): a boss made of parts.
package net.minecraft;

public class class_1510 extends class_1309 {
    private final class_1508[] parts;

    public class_1510(class_1299<?> type, class_1937 world) {
        super(type, world, 200.0F);
        parts = new class_1508[] {new class_1508(this, "head"), new class_1508(this, "body")};
    }

    public class_1508[] method_5690() {
        return parts;
    }
}
