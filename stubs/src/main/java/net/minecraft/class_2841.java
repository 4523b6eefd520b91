// Stand-in for Minecraft's paletted container (intermediary class_2841): a palette plus a bit-packed index array.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_2841<T> {
    private final int size;
    private final List<T> palette;
    private int bits;
    private long[] data;

    /** A container of {@code size} entries, all {@code value}. */
    public class_2841(int size, T value) {
        this.size = size;
        this.palette = new ArrayList<>(List.of(value));
    }

    private class_2841(class_2841<T> other) {
        this.size = other.size;
        this.palette = new ArrayList<>(other.palette);
        this.bits = other.bits;
        this.data = other.data == null ? null : other.data.clone();
    }

    public class_2841<T> copy() {
        return new class_2841<>(this);
    }

    public T get(int index) {
        return palette.get(indexAt(index));
    }

    /** Stores {@code value} at {@code index} and returns the previous value. */
    public T set(int index, T value) {
        int old = indexAt(index);
        T previous = palette.get(old);
        if (previous == value) return previous;
        int id = palette.indexOf(value);
        if (id < 0) {
            id = palette.size();
            palette.add(value);
            if (id >= 1 << bits) resize();
        }
        write(index, id);
        return previous;
    }

    /** How many entries satisfy the test. */
    public int count(java.util.function.Predicate<T> test) {
        if (data == null) return test.test(palette.get(0)) ? size : 0;
        int n = 0;
        for (int i = 0; i < size; i++) if (test.test(palette.get(indexAt(i)))) n++;
        return n;
    }

    private int indexAt(int index) {
        if (data == null) return 0;
        int perLong = 64 / bits;
        return (int) (data[index / perLong] >>> (index % perLong * bits) & ((1L << bits) - 1));
    }

    private void write(int index, int id) {
        int perLong = 64 / bits;
        int shift = index % perLong * bits;
        long mask = ((1L << bits) - 1) << shift;
        data[index / perLong] = data[index / perLong] & ~mask | ((long) id << shift);
    }

    private void resize() {
        int[] ids = new int[size];
        for (int i = 0; i < size; i++) ids[i] = indexAt(i);
        // Grows from a single bit to just enough for the palette, unlike Minecraft's block
        // containers, which use at least four bits and switch to global registry ids past eight.
        bits = Math.max(1, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        data = new long[(size + 64 / bits - 1) / (64 / bits)];
        for (int i = 0; i < size; i++) write(i, ids[i]);
    }
}
