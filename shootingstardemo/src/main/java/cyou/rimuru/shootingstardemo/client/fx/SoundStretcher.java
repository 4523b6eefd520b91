package cyou.rimuru.shootingstardemo.client.fx;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4228;
import net.minecraft.class_4231;
import net.minecraft.class_4237;
import net.minecraft.class_5912;

import org.lwjgl.BufferUtils;

/**
 * Decodes the mod's OGG sounds to PCM via {@link class_4228}, time-stretches them with an
 * overlap-add WSOLA pass, and serves the result as
 * {@code shooting_star_demo:sounds/stretch/<percent>/<path>}.
 */
public final class SoundStretcher {

    /** Virtual directory root; percent folder sits below, source path after. */
    private static final String STRETCH_DIR = "stretch/";
    /** WSOLA analysis window as a fraction of a second of audio. */
    private static final double WINDOW_RATIO = 0.04;
    /** WSOLA correlation search radius as a fraction of a second. */
    private static final double MIN_OVERLAP_RATIO = 0.012;
    /** Search-scan stride for the coarse correlation pass; a fine pass refines ±(stride-1). */
    private static final int SEARCH_STEP = 4;

    /** Receives the stretched variants; while null, {@link #stretchSounds} does nothing. */
    public static class_4237 sink;

    private SoundStretcher() {
    }

    /** {@code true} when {@code factor} deviates from 1 by more than 0.4%, so an actual stretch is needed. */
    public static boolean needsStretch(float factor) {
        return Math.abs(factor - 1f) > 0.004f;
    }

    /** {@code true} for resource ids of stretched sounds. */
    public static boolean isStretchedSound(class_2960 source) {
        return source.method_12836().equals("shooting_star_demo")
            && source.method_12832().startsWith("sounds/" + STRETCH_DIR);
    }

    /** The virtual id for {@code source} stretched by {@code factor}. */
    public static class_2960 stretchedLocation(class_2960 source, float factor) {
        return class_2960.method_60655(source.method_12836(),
            STRETCH_DIR + Math.round(factor * 100) + "/" + source.method_12832());
    }

    /**
     * Registers stretched variants of every sound under {@code sounds/<pathPrefix>} at the
     * given factor.
     */
    public static void stretchSounds(String pathPrefix, float factor) {
        // Nothing to register without a sink or when the factor is close to 1.
        if (sink == null || !needsStretch(factor)) {
            return;
        }
        class_310 client = class_310.method_1551();
        Map<class_2960, ?> sounds = client.method_1478().method_14488("sounds",
            id -> id.method_12836().equals("shooting_star_demo")
                && id.method_12832().startsWith("sounds/" + pathPrefix)
                && id.method_12832().endsWith(".ogg"));
        for (class_2960 id : sounds.keySet()) {
            // "sounds/foo/bar.ogg" → "foo/bar.ogg"
            String relative = id.method_12832().substring("sounds/".length());
            // This is the layout loadStretched parses: sounds/stretch/<percent>/<relative>.
            sink.method_19743(class_2960.method_60655(id.method_12836(),
                "sounds/" + STRETCH_DIR + Math.round(factor * 100) + "/" + relative));
        }
    }

    /**
     * Loads the source sound named by a stretched resource id and returns it stretched by
     * the factor encoded in the id.
     */
    public static class_4231 loadStretched(class_5912 provider, class_2960 virtualId) {
        // This strips "sounds/stretch/" and leaves "<percent>/<path>".
        String path = virtualId.method_12832().substring("sounds/".length() + STRETCH_DIR.length());
        int slash = path.indexOf('/');
        // "150" becomes 1.5. A missing slash throws here, outside the try, without the wrapping
        // message.
        float factor = Integer.parseInt(path.substring(0, slash)) / 100f;
        class_2960 source = class_2960.method_60655(virtualId.method_12836(),
            "sounds/" + path.substring(slash + 1));
        long start = System.nanoTime();
        try (InputStream in = provider.open(source);
             class_4228 decoder = new class_4228(in)) {
            ByteBuffer pcm = decoder.method_59757();
            AudioFormat format = decoder.method_19719();
            ByteBuffer stretched = stretchPcm(pcm, format, factor);
            ShootingStarDemo.LOGGER.debug("Stretched {} to {}x in {} ms", source, factor,
                (System.nanoTime() - start) / 1_000_000);
            return new class_4231(stretched, format);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException(
                String.format(Locale.ROOT, "Could not stretch %s to %sx", source, factor), e);
        }
    }

    /**
     * Stretches an interleaved 16-bit PCM buffer in native byte order; other sample sizes
     * are returned unchanged.
     */
    static ByteBuffer stretchPcm(ByteBuffer pcm, AudioFormat format, float factor) {
        int channels = format.getChannels();
        if (format.getSampleSizeInBits() != 16 || channels < 1) {
            return pcm;
        }
        // Reading through a duplicate leaves the caller's position and byte order unchanged, which
        // matters when pcm is returned as is.
        ShortBuffer shorts = pcm.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
        int frames = shorts.remaining() / channels;
        float[][] in = new float[channels][frames];
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                in[c][f] = shorts.get(f * channels + c);
            }
        }
        float[][] out = timeStretch(in, factor, format.getSampleRate());
        int outFrames = out[0].length;
        // LWJGL's buffer is direct and in native order, matching how the input was read. Writes go
        // through a view, so the position stays 0.
        ByteBuffer result = BufferUtils.createByteBuffer(outFrames * channels * 2);
        ShortBuffer resultShorts = result.asShortBuffer();
        for (int f = 0; f < outFrames; f++) {
            for (int c = 0; c < channels; c++) {
                // Overlap-add can exceed 16-bit range, so the sample is clamped before narrowing.
                resultShorts.put((short) Math.max(-32768, Math.min(32767, Math.round(out[c][f]))));
            }
        }
        return result;
    }

    /**
     * WSOLA time-stretch: overlap-adds Hann-windowed grains of each source frame read at
     * {@code outputPosition × factor} onto the output, adjusting each read offset by the
     * lag (±{@code MIN_OVERLAP_RATIO} of a second) that best matches the audio following
     * the previous grain. The output has {@code samples / factor} frames, so factor 2 yields
     * ~half the duration and factor 0.5 ~double; pitch is preserved. Correlation runs on a
     * precomputed mono mixdown.
     */
    static float[][] timeStretch(float[][] in, float factor, float sampleRate) {
        int channels = in.length;
        int samples = in[0].length;
        // Frame is about 40 ms, forced even so hop is exactly half, and at least 64. At 44100 Hz:
        // round(1764) & ~1 = 1764, hop 882.
        int frame = Math.max(64, ((int) Math.round(sampleRate * WINDOW_RATIO)) & ~1);
        int hop = frame / 2;
        // At 44100 Hz the search covers ±529 frames; it never drops below one coarse step.
        int tolerance = Math.max(SEARCH_STEP, (int) Math.round(sampleRate * MIN_OVERLAP_RATIO));
        // Example: 88200 frames at factor 2 gives 44100 output frames. The result has at least one
        // frame even for empty input.
        int outSamples = Math.max(1, (int) Math.round(samples / (double) factor));

        float[] window = new float[frame];
        for (int i = 0; i < frame; i++) {
            // A periodic Hann window at 50% overlap sums to 1, so the overlapped grains keep a
            // constant gain.
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / frame));
        }

        // Mono mixdown with tolerance headroom for the last grain's search.
        float[] mono = new float[samples + frame + 2 * tolerance];
        for (int c = 0; c < channels; c++) {
            for (int i = 0; i < samples; i++) {
                // Dividing by the channel count keeps the mixdown within the input's sample range.
                mono[i] += in[c][i] / channels;
            }
        }

        // Padded by one frame so the last grain fits.
        float[][] acc = new float[channels][outSamples + frame];
        int actualStart = 0;
        // The long cast keeps out * hop from overflowing int.
        for (int out = 0; (long) out * hop < outSamples; out++) {
            int outIndex = out * hop;
            int nominal = (int) Math.round((double) out * hop * factor);
            int offset = out == 0
                ? 0
                : searchOffset(mono, actualStart + hop, nominal, tolerance, frame, samples);
            for (int c = 0; c < channels; c++) {
                float[] src = in[c];
                float[] dst = acc[c];
                for (int j = 0; j < frame; j++) {
                    int srcIndex = offset + j;
                    // Grains reaching past the source end are cut short, so the tail is quieter.
                    if (srcIndex >= samples) {
                        break;
                    }
                    // The first grain's leading half is unwindowed so the start isn't faded in.
                    float weight = out == 0 && j < hop ? 1f : window[j];
                    dst[outIndex + j] += weight * src[srcIndex];
                }
            }
            actualStart = offset;
        }

        float[][] result = new float[channels][outSamples];
        for (int c = 0; c < channels; c++) {
            // This drops the one-frame padding.
            System.arraycopy(acc[c], 0, result[c], 0, outSamples);
        }
        return result;
    }

    /**
     * Finds the offset within ±{@code tolerance} of {@code nominal} whose frame best
     * correlates with the audio starting at {@code refStart} — coarse scan at a
     * {@link #SEARCH_STEP} stride, then a dense pass around the best hit.
     */
    private static int searchOffset(float[] mono, int refStart, int nominal, int tolerance,
                                    int frame, int samples) {
        int lo = Math.max(0, nominal - tolerance);
        int hi = Math.min(Math.max(0, samples - 1), nominal + tolerance);
        // With no audio left to match, or no room to search, the nominal offset is clamped into
        // the source.
        if (refStart >= samples || lo >= hi) {
            return Math.max(0, Math.min(nominal, Math.max(0, samples - 1)));
        }
        int best = Math.max(lo, Math.min(nominal, hi));
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int candidate = lo; candidate <= hi; candidate += SEARCH_STEP) {
            double score = correlation(mono, refStart, candidate, frame, SEARCH_STEP);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // Dense pass around the best coarse candidate, scored on its own.
        int center = best;
        double fineScore = Double.NEGATIVE_INFINITY;
        // This covers the positions the coarse stride skipped, up to SEARCH_STEP - 1 on each side.
        for (int candidate = Math.max(lo, center - SEARCH_STEP + 1); candidate <= Math.min(hi, center + SEARCH_STEP - 1); candidate++) {
            double score = correlation(mono, refStart, candidate, frame, 2);
            if (score > fineScore) {
                fineScore = score;
                best = candidate;
            }
        }
        return best;
    }

    private static double correlation(float[] mono, int refStart, int candidate, int frame, int stride) {
        double dot = 0;
        // The limit keeps both reads inside mono.
        int limit = Math.min(frame, mono.length - Math.max(refStart, candidate));
        for (int i = 0; i < limit; i += stride) {
            // The dot product is not normalised.
            dot += mono[refStart + i] * mono[candidate + i];
        }
        return dot;
    }
}
