// Stand-in for Minecraft's status effect instance (intermediary class_1293): kind, remaining ticks, level, flags.
package net.minecraft;

public final class class_1293 {
    private final class_1291 type;
    private int duration;
    private final int amplifier;
    private final boolean ambient, showParticles, showIcon;

    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
    }

    class_1291 type() {
        return type;
    }

    int duration() {
        return duration;
    }

    int amplifier() {
        return amplifier;
    }

    /** Counts one tick down; false once the effect ran out. */
    boolean tickDown() {
        return --duration > 0;
    }

    @Override
    public String toString() {
        return type + " " + (amplifier + 1) + " (" + duration + " ticks)";
    }
}
