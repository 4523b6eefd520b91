// Stand-in for Minecraft's shape context (intermediary class_3726): only the entity-less context this mod asks for.
package net.minecraft;

public final class class_3726 {
    private static final class_3726 ABSENT = new class_3726();

    private class_3726() {
    }

    public static class_3726 method_16194() {
        return ABSENT;
    }
}
