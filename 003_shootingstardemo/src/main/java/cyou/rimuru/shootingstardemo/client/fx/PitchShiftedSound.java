/*
 * Swaps the resolved sound for a stretched copy when the pitch shift calls for one. The base class
 * first resolves its sound events and picks a concrete sound. This override then checks whether
 * SoundStretcher says the stored shift needs stretching. If so, it replaces that sound with one at
 * the stretched id and copies its volume, pitch, weight, type and attenuation distance.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A {@link SimpleSoundInstance} that, when its shift needs it, swaps the resolved
 * non-streamed sound for its stretched copy from {@link SoundStretcher}.
 */
public class PitchShiftedSound extends SimpleSoundInstance {
    /**
     * Set once at construction; it decides whether stretching applies and also forms the stretched
     * id.
     */
    private final float shift;

    public PitchShiftedSound(float shift, Identifier identifier, SoundSource source, float volume, float pitch,
                             RandomSource random, boolean looping, int delay, SoundInstance.Attenuation attenuation,
                             double x, double y, double z, boolean groupedSound) {
        super(identifier, source, volume, pitch, random, looping, delay, attenuation, x, y, z, groupedSound);
        this.shift = shift;
    }

    @Override
    public WeighedSoundEvents getOrResolve(SoundManager soundManager) {
        // The super call fills this.sound as a side effect; only that field is replaced below,
        // while the returned events object is passed back unchanged.
        WeighedSoundEvents events = super.getOrResolve(soundManager);
        // The empty placeholders are skipped, and so are streamed sounds. The "stretch/" prefix
        // guard means a second resolve call leaves an already swapped sound alone instead of
        // stretching it again.
        if (SoundStretcher.needsStretch(shift) && this.sound != null
                && this.sound != SoundManager.EMPTY_SOUND
                && this.sound != SoundManager.INTENTIONALLY_EMPTY_SOUND
                && !this.sound.shouldStream()
                && !this.sound.getLocation().getPath().startsWith("stretch/")) {
            this.sound = new Sound(SoundStretcher.toStretchedId(this.sound.getLocation(), shift),
                    this.sound.getVolume(), this.sound.getPitch(), this.sound.getWeight(),
                    this.sound.getType(), false, false, this.sound.getAttenuationDistance());
        }
        return events;
    }
}
