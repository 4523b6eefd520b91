/*
 * Carries a whole cooldown snapshot to a client: SpellCaster.syncCooldowns fills one remaining and
 * one total entry per registered skill, write sends a count then the pairs, and read rebuilds both
 * arrays from them.
 */
package cyou.rimuru.shootingstardemo.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Server → client: per flat skill index, the remaining cooldown ticks
 * ({@code remainingTicks[i]}) and the cooldown's full length in ticks
 * ({@code totalTicks[i]}). A full snapshot; the server ships durations, not
 * tick timestamps.
 */
public record CooldownPacket(int[] remainingTicks, int[] totalTicks)
        implements class_8710 {

    public static final class_8710.class_9154<CooldownPacket> TYPE =
            new class_8710.class_9154(class_2960.method_60655("shooting_star_demo", "cooldowns"));

    public static final class_9139<class_9129, CooldownPacket> CODEC =
            class_8710.method_56484(
                    (value, buffer) -> value.write(buffer),
                    buffer -> read(buffer));

    private static CooldownPacket read(class_9129 buffer) {
        // The count is capped at 4096, so at most that many pairs are read and the arrays never
        // grow past it, whatever count arrives.
        int size = Math.min(buffer.method_10816(), 4096);
        int[] remaining = new int[size];
        int[] total = new int[size];
        for (int slot = 0; slot < size; slot++) {
            remaining[slot] = buffer.method_10816();
            total[slot] = buffer.method_10816();
        }
        return new CooldownPacket(remaining, total);
    }

    private void write(class_9129 buffer) {
        // Pairs are interleaved per slot; for three skills with remaining {0, 40, 0} and total
        // {20, 100, 60} the stream is 3, 0, 20, 40, 100, 0, 60. The loop runs over remainingTicks'
        // length, so totalTicks needs at least that many entries.
        buffer.method_10804(remainingTicks.length);
        for (int slot = 0; slot < remainingTicks.length; slot++) {
            buffer.method_10804(remainingTicks[slot]);
            buffer.method_10804(totalTicks[slot]);
        }
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    //<editor-fold desc="Accessors">
    public int[] getRemainingTicks() { return remainingTicks; }
    public int[] getTotalTicks() { return totalTicks; }
    //</editor-fold>
}
