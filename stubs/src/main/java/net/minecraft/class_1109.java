// Stand-in for Minecraft's positioned sound instance (intermediary class_1109): only the members this mod calls.
package net.minecraft;

public class class_1109 extends class_1102 {
    public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
                      int repeatDelay, class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
        super(id, category, volume, pitch, random, repeat, repeatDelay, attenuation, x, y, z, relative);
    }

    /** A user-interface sound: master category, not placed in the world. */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound.comp_3319(), class_3419.field_15250, volume, pitch, class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5476, 0, 0, 0, true);
    }
}
