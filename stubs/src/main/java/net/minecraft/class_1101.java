// Stand-in for Minecraft's abstract tickable sound instance (intermediary class_1101): a sound instance that can stop itself; only the members this mod calls.
package net.minecraft;

public abstract class class_1101 extends class_1102 implements class_1117 {
    private boolean stopped;

    protected class_1101(class_3414 sound, class_3419 category, class_5819 random) {
        super(sound.comp_3319(), category, 1.0F, 1.0F, random, false, 0, class_1113.class_1114.field_5478, 0, 0, 0, false);
    }

    @Override
    public boolean method_4793() {
        return stopped;
    }

    /** Ends the sound: the sound manager stops it at its next tick. */
    protected final void method_24876() {
        stopped = true;
    }
}
