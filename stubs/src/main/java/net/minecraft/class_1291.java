// Stand-in for Minecraft's status effect kind (intermediary class_1291): its id.
package net.minecraft;

public final class class_1291 {
    private final String id;

    class_1291(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
