// Stand-in for Minecraft's chunk data packet (intermediary class_2672): a chunk's blocks and light resent to a player.
package net.minecraft;

import java.util.BitSet;

public final class class_2672 implements class_2596 {
    private final class_1923 pos;

    public class_2672(class_2818 chunk, class_3227 light, BitSet skyLight, BitSet blockLight) {
        this.pos = chunk.method_12004();
    }

    public class_1923 pos() {
        return pos;
    }

    @Override
    public String toString() {
        return "chunk data " + pos;
    }
}
