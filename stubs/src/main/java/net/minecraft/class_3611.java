// Stand-in for Minecraft's fluid (intermediary class_3611): a fluid kind known by its id.
package net.minecraft;

public final class class_3611 {
    private final class_2960 id;

    class_3611(class_2960 id) {
        this.id = id;
    }

    class_2960 id() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
