// Stand-in for Minecraft's chunk section position (intermediary class_4076): only the members this mod calls.
package net.minecraft;

public record class_4076(int x, int y, int z) {
    public static int method_18675(int blockCoord) {
        return blockCoord >> 4;
    }

    public static class_4076 method_18681(class_1923 chunk, int sectionY) {
        return new class_4076(chunk.field_9181, sectionY, chunk.field_9180);
    }
}
