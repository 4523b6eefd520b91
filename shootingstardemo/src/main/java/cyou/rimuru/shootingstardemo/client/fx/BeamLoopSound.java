package cyou.rimuru.shootingstardemo.client.fx;

import cyou.rimuru.shootingstardemo.registry.ModSounds;

import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_3419;

/**
 * Looping hum at a fixed position: fades in after it starts and fades out as the
 * source effect nears the end of its lifetime; stops once the effect has ended or
 * a stop is requested.
 */
final class BeamLoopSound extends class_1101 {

    private static final int FADE_IN_TICKS = 20;
    private static final int FADE_OUT_TICKS = 40;

    private final TimedEffect source;
    private final int startProgress;
    private boolean stopRequested;

    BeamLoopSound(TimedEffect source, class_243 position) {
        super(ModSounds.TESS_HUM, class_3419.field_15248, class_1113.method_43221());
        this.source = source;
        // Fade-in is measured from the effect's tick at construction, so a hum started late in the
        // effect still fades in from zero.
        this.startProgress = source.getTick();
        this.field_5446 = true; // loop
        this.field_5451 = 0;
        this.field_5442 = 0.0F;
        this.field_5440 = class_1113.class_1114.field_5476;
        this.field_5439 = position.field_1352;
        this.field_5450 = position.field_1351;
        this.field_5449 = position.field_1350;
    }

    void requestStop() {
        this.stopRequested = true;
        method_24876();
    }

    @Override
    public void method_16896() {
        int progress = source.getTick();
        int remaining = source.getLifetime() - progress;
        // Checked every tick, so the loop ends once the lifetime is reached even if the tick has
        // run past it.
        if (stopRequested || remaining <= 0) {
            method_24876();
            return;
        }
        float fadeIn = Math.min(1.0F, (progress - startProgress) / (float) FADE_IN_TICKS);
        float fadeOut = Math.min(1.0F, remaining / (float) FADE_OUT_TICKS);
        // The lower fade wins. For example, 10 ticks in with 8 left gives min(0.5, 0.2) = 0.2. The
        // zero clamp only matters if the tick drops below its start value.
        this.field_5442 = Math.max(0.0F, Math.min(fadeIn, fadeOut));
    }

    @Override
    public boolean method_4785() {
        return true;
    }
}
