// Stand-in for Minecraft's voxel shape (intermediary class_265): only empty or a full cube here; only the members this mod calls.
package net.minecraft;

public final class class_265 {
    static final class_265 EMPTY = new class_265(true);
    static final class_265 FULL_CUBE = new class_265(false);

    private final boolean empty;

    private class_265(boolean empty) {
        this.empty = empty;
    }

    public boolean method_1110() {
        return empty;
    }
}
