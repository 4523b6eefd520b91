/*
 * Swaps the sound that the superclass method resolves for a copy under the id from
 * SoundStretcher.stretchedId, but only when the stretch factor needs it and the current sound
 * qualifies; every other field of that copy is taken from the old one.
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
 * A positioned sound carrying a stretch factor. When
 * {@link SoundStretcher#needsStretch} holds for that factor, the resolved sound
 * is swapped for the pre-stretched sibling id from {@link SoundStretcher#stretchedId}.
 */
public class PitchedSoundInstance extends class_1109 {

    /**
     * Stretch factor, kept apart from basePitch, which goes to the superclass; it only decides
     * whether and how the sound id is swapped.
     */
    private final float pitch;

    public PitchedSoundInstance(float pitch, class_2960 location, class_3419 source, float volume, float basePitch, class_5819 random, boolean looping, int delay, class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
        super(location, source, volume, basePitch, random, looping, delay, attenuation, x, y, z, relative);
        this.pitch = pitch;
    }

    @Override
    public class_1146 method_4783(class_1144 soundEngine) {
        // Let the superclass resolve first so field_5444 is set before it is inspected below.
        class_1146 sound = super.method_4783(soundEngine);
        // No swap when field_5444 is null, is either of the two static instances on class_1144, or
        // when method_4769 reports true.
        if (SoundStretcher.needsStretch(pitch)
                && this.field_5444 != null
                && this.field_5444 != class_1144.field_5592
                && this.field_5444 != class_1144.field_42936
                && !this.field_5444.method_4769()) {
            // The copy reuses the old sound's other values but passes false for both boolean
            // arguments.
            this.field_5444 = new class_1111(
                    SoundStretcher.stretchedId(this.field_5444.method_4767(), pitch).toString(),
                    this.field_5444.method_4771(),
                    this.field_5444.method_4772(),
                    this.field_5444.method_4894(),
                    this.field_5444.method_4768(),
                    false, false, this.field_5444.method_4770());
        }
        return sound;
    }
}
