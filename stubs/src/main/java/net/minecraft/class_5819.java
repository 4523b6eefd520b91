// Stand-in for Minecraft's random source (intermediary class_5819): a seeded java.util.Random.
package net.minecraft;

import java.util.Random;

public class class_5819 {
    private final Random random;

    public class_5819(long seed) {
        this.random = new Random(seed);
    }

    /** A random source with the given seed. */
    public static class_5819 method_43049(long seed) {
        return new class_5819(seed);
    }

    public double method_43059() {
        return random.nextGaussian();
    }

    public long method_43055() {
        return random.nextLong();
    }

    public double method_43058() {
        return random.nextDouble();
    }

    public float method_43057() {
        return random.nextFloat();
    }

    public int method_43048(int bound) {
        return random.nextInt(bound);
    }

    public boolean method_43056() {
        return random.nextBoolean();
    }
}
