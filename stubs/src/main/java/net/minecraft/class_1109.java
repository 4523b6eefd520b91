// Stand-in for Minecraft's positioned sound instance (intermediary class_1109): only the members this mod calls.
package net.minecraft;

public class class_1109 implements class_1113 {
    private final class_3414 sound;
    private final class_3419 category;
    private final float volume;
    private final float pitch;
    private final class_243 position;

    protected class_1109(class_3414 sound, class_3419 category, float volume, float pitch, class_243 position) {
        this.sound = sound;
        this.category = category;
        this.volume = volume;
        this.pitch = pitch;
        this.position = position;
    }

    /** A user-interface sound: master category, not placed in the world. */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, class_3419.field_15250, volume, pitch, null);
    }

    @Override
    public class_3414 sound() {
        return sound;
    }

    @Override
    public class_3419 category() {
        return category;
    }

    @Override
    public float volume() {
        return volume;
    }

    @Override
    public float pitch() {
        return pitch;
    }

    @Override
    public class_243 position() {
        return position;
    }
}
