/*
 * Plays a looping hum at a fixed point, with its volume driven by a StarEffect's tick counter on
 * every sound tick. The volume rises over the first 20 ticks after creation and falls over the
 * last 40 ticks of the effect's lifetime, taking the smaller of the two factors. The sound stops
 * once the lifetime runs out, or at once after requestStop.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import cyou.rimuru.shootingstardemo.registry.ModSounds;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Looping hum at a fixed position that fades in from its start and out before the effect ends. */
final class ShootingStarLoopSound extends AbstractTickableSoundInstance {
    private static final int FADE_IN_TICKS = 20;
    private static final int FADE_OUT_TICKS = 40;

    private final StarEffect source;
    private final int startTick;
    private boolean stopRequested;

    ShootingStarLoopSound(StarEffect source, Vec3 pos) {
        super(ModSounds.TESS_HUM, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.source = source;
        // Taken at creation so the fade-in counts from when the sound began, not from the effect's
        // tick zero.
        this.startTick = source.getTick();
        this.looping = true;
        this.delay = 0;
        // Starts at zero volume and ramps up from the first tick; canStartSilent lets a sound at
        // zero volume start at all.
        this.volume = 0.0f;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.x = pos.x;
        this.y = pos.y;
        this.z = pos.z;
    }

    /** Stops the sound for good, whatever time the effect has left. */
    void requestStop() {
        // The flag keeps tick() stopping the sound on later ticks even while the effect still has
        // time left.
        this.stopRequested = true;
        this.stop();
    }

    @Override
    public void tick() {
        int tick = this.source.getTick();
        int remaining = this.source.getLifetime() - tick;
        if (this.stopRequested || remaining <= 0) {
            this.stop();
            return;
        }
        // Example: 10 ticks after start with 100 remaining gives fadeIn 0.5 and fadeOut 1, so the
        // volume is 0.5. With 20 remaining and the fade-in done, the volume is also 0.5.
        float fadeIn = Math.min(1.0f, (tick - this.startTick) / (float) FADE_IN_TICKS);
        float fadeOut = Math.min(1.0f, remaining / (float) FADE_OUT_TICKS);
        this.volume = Math.max(0.0f, Math.min(fadeIn, fadeOut));
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
