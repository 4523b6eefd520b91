package cyou.rimuru.shootingstardemo.client.fx;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Sound that eases in on start and out on demand.
 *
 * With a start fade the sound begins at zero volume and steps up to its target
 * volume over the given number of ticks.
 */
public final class FadingSound extends PitchShiftedSound implements TickableSoundInstance {
    private final float startVolume;
    private float targetVolume;
    private float fadeStep;
    private boolean stopped;

    public FadingSound(float desiredPitch, Identifier location, float volume, int startFadeTicks, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        this(desiredPitch, location, volume, 1f, startFadeTicks, attenuation, x, y, z, relative);
    }

    public FadingSound(float desiredPitch, Identifier location, float volume, float pitch, int startFadeTicks, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        // With a start fade the sound is built at zero volume and climbs by volume /
        // startFadeTicks per tick. For example, a volume of 1.0 over 20 ticks rises 0.05 per tick.
        super(desiredPitch, location, SoundSource.PLAYERS, startFadeTicks > 0 ? 0f : volume, pitch, SoundInstance.createUnseededRandom(), false, 0, attenuation, x, y, z, relative);
        this.startVolume = volume;
        this.targetVolume = volume;
        this.fadeStep = startFadeTicks > 0 ? volume / startFadeTicks : 0f;
    }

    public void fadeOut(int durationTicks) {
        targetVolume = 0f;
        // The 0.001 floor keeps the step above zero, so a sound already at zero still reaches the
        // stop check. A duration of 0 or less fades out in a single tick.
        fadeStep = Math.max(volume, 0.001F) / Math.max(durationTicks, 1);
    }

    @Override
    public void tick() {
        // Step toward the target volume without overshooting it.
        if (volume < targetVolume) {
            volume = Math.min(targetVolume, volume + fadeStep);
        } else {
            volume = Math.max(targetVolume, volume - fadeStep);
        }
        // A sound built with volume 0 has a target of 0 from the start, so it stops on its first
        // tick.
        if (targetVolume == 0f && volume <= 0f) {
            stopped = true;
        }
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean canStartSilent() {
        // The sound engine skips instances that start at zero volume unless this returns true. A
        // positive target therefore lets the faded-in start play.
        return startVolume > 0f;
    }
}
