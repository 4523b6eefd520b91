// Stand-in for Minecraft's abstract sound instance (intermediary class_1102): a sound event's id with its category, volume, pitch, place, loop and attenuation, and the sound file it resolves to; only the members this mod calls.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    /** The sound file chosen when the sound is resolved; null before. */
    protected class_1111 field_5444;
    /** Volume. */
    protected float field_5442;
    /** Position. */
    protected double field_5439, field_5450, field_5449;
    /** Whether it loops, and the ticks between loops. */
    protected boolean field_5446;
    protected int field_5451;
    protected class_1113.class_1114 field_5440;
    private final class_2960 id;
    private final class_3419 category;
    private final float pitch;
    private final boolean relative;
    private final class_5819 random;

    protected class_1102(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
                         int repeatDelay, class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
        this.id = id;
        this.category = category;
        this.field_5442 = volume;
        this.pitch = pitch;
        this.random = random;
        this.field_5446 = repeat;
        this.field_5451 = repeatDelay;
        this.field_5440 = attenuation;
        this.field_5439 = x;
        this.field_5450 = y;
        this.field_5449 = z;
        this.relative = relative;
    }

    /** Picks one file of the sound event (the missing sound for an unknown event); returns the event's files, or null. */
    @Override
    public class_1146 method_4783(class_1144 soundManager) {
        class_1146 files = soundManager.event(id);
        field_5444 = files == null ? class_1144.field_5592 : files.pick(random);
        return files;
    }

    @Override
    public class_1111 resolved() {
        return field_5444;
    }

    @Override
    public class_3414 sound() {
        return class_3414.method_47908(id);
    }

    @Override
    public class_3419 category() {
        return category;
    }

    @Override
    public float volume() {
        return field_5442;
    }

    @Override
    public float pitch() {
        return pitch;
    }

    /** Null for a sound relative to the listener (not placed in the world). */
    @Override
    public class_243 position() {
        return relative ? null : new class_243(field_5439, field_5450, field_5449);
    }
}
