/*
 * Wraps a positioned sound so that, after the parent resolves which sound file to play, the chosen
 * file can be replaced by one at a time-stretched location.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import net.minecraft.class_1109;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/**
 * A variant of {@link class_1109} that, once its sound is resolved, swaps the
 * chosen sound file for a time-stretched location when the stretch factor
 * requires one.
 */
public class BeamSound extends class_1109 {

    /**
     * Playback stretch factor; SoundStretcher decides whether it calls for a replacement file and
     * builds that file's location.
     */
    private final float stretch;

    public BeamSound(float stretch, class_2960 soundId, class_3419 category, float volume, float pitch,
                     class_5819 random, boolean repeat, int repeatDelay, class_1113.class_1114 attenuationType,
                     double x, double y, double z, boolean relative) {
        super(soundId, category, volume, pitch, random, repeat, repeatDelay, attenuationType, x, y, z, relative);
        this.stretch = stretch;
    }

    @Override
    public class_1146 method_4783(class_1144 soundManager) {
        // The parent call must run first, because it fills field_5444 with the resolved sound that
        // the check below inspects and may replace.
        class_1146 accessor = super.method_4783(soundManager);
        // The replacement is skipped when no stretch is needed, when nothing was resolved, when
        // the resolved sound is one of the two class_1144 constants, or when method_4769 reports
        // true.
        if (SoundStretcher.needsStretch(stretch) && field_5444 != null && field_5444 != class_1144.field_5592
                && field_5444 != class_1144.field_42936 && !field_5444.method_4769()) {
            // The copy keeps every other attribute of the resolved sound, sets both boolean
            // arguments to false, and swaps only the location.
            field_5444 = new class_1111(
                    SoundStretcher.stretchedLocation(field_5444.method_4767(), stretch),
                    field_5444.method_4771(),
                    field_5444.method_4772(),
                    field_5444.method_4894(),
                    field_5444.method_4768(),
                    false,
                    false,
                    field_5444.method_4770());
        }
        // The accessor from the parent is returned unchanged; only the sound chosen inside it
        // differs.
        return accessor;
    }
}
