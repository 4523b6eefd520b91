// Stand-in for Minecraft's paletted container factory (intermediary class_11897): only the members this mod calls.
package net.minecraft;

public final class class_11897 {
    /** Biome kept by every section; the stand-in has one biome. */
    static final class_2960 PLAINS = class_2960.method_60655("minecraft", "plains");

    /** An empty (all air) block state container for one section. */
    public class_2841<class_2680> method_74158() {
        return new class_2841<>(4096, class_2246.field_10124.method_9564());
    }

    class_2841<class_2960> biomes() {
        return new class_2841<>(64, PLAINS);
    }
}
