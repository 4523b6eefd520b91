/*
 * Fades a sound's volume linearly. The constructors start it silent when a fade-in is requested,
 * and each update call steps the current volume toward a target. fadeOut later retargets zero, and
 * the instance marks itself finished once the volume reaches it.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

/** Sound instance with a linear fade-in and fade-out. */
public final class FadingSoundInstance extends BeamSound implements class_1117 {
    private final float initialVolume;
    private float targetVolume;
    private float volumeStep;
    private boolean finished;

    public FadingSoundInstance(float pitchBase, class_2960 id, float startVolume, int fadeTicks,
                               class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
        this(pitchBase, id, startVolume, 1.0f, fadeTicks, attenuation, x, y, z, relative);
    }

    public FadingSoundInstance(float pitchBase, class_2960 id, float startVolume, float pitch,
                               int fadeTicks, class_1113.class_1114 attenuation,
                               double x, double y, double z, boolean relative) {
        super(pitchBase, id, class_3419.field_15248, fadeTicks > 0 ? 0.0f : startVolume, pitch,
            class_1113.method_43221(), false, 0, attenuation, x, y, z, relative);
        this.initialVolume = startVolume;
        this.targetVolume = startVolume;
        // This is the per-update increment: a startVolume of 1.0 over 20 ticks gives 0.05,
        // reaching full volume after 20 updates. With no fade the base volume already starts at
        // startVolume and the step stays 0.
        this.volumeStep = fadeTicks > 0 ? startVolume / fadeTicks : 0.0f;
    }

    public void fadeOut(int fadeTicks) {
        targetVolume = 0.0f;
        // The step comes from the volume at the moment of the call, so the fade takes fadeTicks
        // updates from wherever it is: 0.6 over 30 ticks gives 0.02. The 0.001 floor and the
        // minimum of one tick keep the step positive and avoid dividing by zero.
        volumeStep = Math.max(field_5442, 0.001f) / Math.max(fadeTicks, 1);
    }

    @Override
    public void method_16896() {
        field_5442 = field_5442 < targetVolume
            ? Math.min(targetVolume, field_5442 + volumeStep)
            : Math.max(targetVolume, field_5442 - volumeStep);
        // Because the target starts at startVolume, an instance built with a start volume of zero
        // is marked finished on its first update.
        if (targetVolume == 0.0f && field_5442 <= 0.0f) {
            finished = true;
        }
    }

    @Override
    public boolean method_4793() {
        return finished;
    }

    @Override
    public boolean method_4785() {
        return initialVolume > 0.0f;
    }
}
