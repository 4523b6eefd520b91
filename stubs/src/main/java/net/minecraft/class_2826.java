// Stand-in for Minecraft's chunk section (intermediary class_2826): 16x16x16 block states in a paletted container.
package net.minecraft;

public class class_2826 {
    private final class_2841<class_2680> blocks;
    private final class_2841<class_2960> biomes;
    private int nonAir;
    /** Voxels whose state actually changed through this section (read by the world's change count). */
    int changes;

    public class_2826(class_2841<class_2680> blocks, class_2841<class_2960> biomes) {
        this(blocks, biomes, blocks.count(s -> !s.method_26215()));
    }

    private class_2826(class_2841<class_2680> blocks, class_2841<class_2960> biomes, int nonAir) {
        this.blocks = blocks;
        this.biomes = biomes;
        this.nonAir = nonAir;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public class_2680 method_12254(int x, int y, int z) {
        return blocks.get(index(x, y, z));
    }

    /** Sets a state and returns the previous one; {@code lock} is ignored (no cross-thread access here). */
    public class_2680 method_12256(int x, int y, int z, class_2680 state, boolean lock) {
        class_2680 old = blocks.set(index(x, y, z), state);
        if (old != state) {
            changes++;
            nonAir += (state.method_26215() ? 0 : 1) - (old.method_26215() ? 0 : 1);
        }
        return old;
    }

    /** A copy of the blocks; the biomes are shared. */
    public class_2826 method_61771() {
        return new class_2826(blocks.copy(), biomes, nonAir);
    }

    /** Whether the section holds only air. */
    public boolean method_38292() {
        return nonAir == 0;
    }

    public class_2841<class_2960> method_38294() {
        return biomes;
    }
}
