/*
 * Makes copies of the mod's .ogg sounds that play faster or slower without changing pitch.
 * registerStretched finds the base sounds under a prefix and registers one id per copy, with the
 * factor stored as a whole percentage in the path. loadStretched reads such an id back into a base
 * path and a factor, decodes the base sound and passes its PCM to stretchPcm. stretchPcm splits
 * the 16-bit samples into float channels, and timeStretch overlap-adds them, with findBestOffset
 * and correlation choosing where each frame starts in the input. The result is interleaved again
 * into a new buffer; registerStretched does nothing until soundRegistry is assigned.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.Set;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4228;
import net.minecraft.class_4231;
import net.minecraft.class_4237;
import net.minecraft.class_5912;

import org.lwjgl.BufferUtils;

/**
 * 时间拉伸工具：给基础 .ogg 音效生成改变了播放时长的拉伸副本。
 * 本质是变速不变调——拉伸 audioFactor 倍 = 播放时长变 1/audioFactor 倍。
 *
 * <p>拉伸副本的 id 形如
 * {@code shooting_star_demo:sounds/stretch/125/magic/silence_magic_001}（路径为 {@code sounds/stretch/拉伸因子×100/基础音效路径}）。
 * {@link #registerStretched} 把副本注册到 {@link #soundRegistry}，{@link #loadStretched} 从 id 解析出基础音效与拉伸因子后生成 PCM。
 *
 * <h2>算法：重叠相加 + 互相关对齐（WSOLA）</h2>
 * <ul>
 *   <li>只在时域重叠相加，不触频域。
 *   <li>每个输出帧用 Hann 窗重叠相加，起点取互相关最大处。
 *   <li>相关搜索只用各声道平均后的单声道参考，结果应用到全部声道。
 * </ul>
 */
public final class SoundStretcher {
    /**
     * Path segment that marks a stretched copy; the factor times 100 and a slash follow it.
     */
    private static final String STRETCH_PREFIX = "stretch/";

    /**
     * Resource folder of the base sounds; ids built by registerStretched and parsed by
     * loadStretched begin with this name and a slash.
     */
    private static final String MM_SOUND_DIR = "sounds";

    /** 重叠相加的窗口长度，占采样率的比例——0.04 ≈ 40 ms。 */
    private static final double WINDOW_RATIO = 0.04;
    /** 搜索相位对齐偏移的半幅度，占采样率的比例：0.012 ≈ 12 ms。 */
    private static final double SEARCH_RATIO = 0.012;
    /** 相位对齐搜索的粗扫步长（样本），也是粗扫时相关量的抽点步长。 */
    private static final int SEARCH_STEP = 4;

    /** 音效加载器；为 null 时不注册拉伸副本。 */
    public static class_4237 soundRegistry;

    private SoundStretcher() {
    }

    /** 拉伸因子与 1.0 相差不超过 0.004 时不需要拉伸。 */
    public static boolean needsStretch(float audioFactor) {
        return Math.abs(audioFactor - 1.0F) > 0.004F;
    }

    /** 为 {@code baseSound} 在 {@code audioFactor} 下对应的拉伸副本构造 id。 */
    public static class_2960 stretchedId(class_2960 baseSound, float audioFactor) {
        // The factor is rounded to a whole percentage, so 1.254 and 1.246 both give 125; e.g. path
        // magic/silence_magic_001 at 1.25 becomes stretch/125/magic/silence_magic_001 in the same
        // namespace, with no sounds/ folder added.
        return new class_2960(
                baseSound.method_12836(),
                STRETCH_PREFIX + Math.round(audioFactor * 100.0F) + "/" + baseSound.method_12832());
    }

    public static boolean isStretchedId(class_2960 soundId) {
        // True only for the shooting_star_demo namespace with a path beginning sounds/stretch/,
        // the form registerStretched produces.
        return soundId.method_12836().equals("shooting_star_demo")
                && soundId.method_12832().startsWith(MM_SOUND_DIR + "/" + STRETCH_PREFIX);
    }

    /** 为 {@code baseSoundPrefix} 下的每一条基础音效注册 {@code audioFactor} 对应的拉伸副本。 */
    public static void registerStretched(String baseSoundPrefix, float audioFactor) {
        // Returns early without a registry or when the factor is within the no-stretch tolerance,
        // so callers may pass any factor.
        if (soundRegistry == null || !needsStretch(audioFactor)) {
            return;
        }
        // Takes only .ogg files of this namespace whose full path begins with sounds/ plus the
        // prefix; the ids keep both the folder and the .ogg suffix.
        Set<class_2960> baseSounds = class_310.method_1551().method_1478()
                .method_14488(MM_SOUND_DIR, id -> id.method_12836().equals("shooting_star_demo")
                        && id.method_12832().startsWith(MM_SOUND_DIR + "/" + baseSoundPrefix)
                        && id.method_12832().endsWith(".ogg"))
                .keySet();
        for (class_2960 base : baseSounds) {
            // Strips "sounds/" so the copy is sounds/stretch/<percent>/<rest>; e.g.
            // sounds/magic/a.ogg at 0.8 registers sounds/stretch/80/magic/a.ogg.
            String relative = base.method_12832().substring(MM_SOUND_DIR.length() + 1);
            soundRegistry.method_19743(new class_2960(
                    base.method_12836(),
                    MM_SOUND_DIR + "/" + STRETCH_PREFIX + Math.round(audioFactor * 100.0F) + "/" + relative));
        }
    }

    /** 从资源中重新取出基础 ogg 并完成拉伸。 */
    public static class_4231 loadStretched(class_5912 resourceManager, class_2960 stretchedId) {
        // Drops "sounds/stretch/" and leaves e.g. 125/magic/a.ogg, which gives factor 1.25 and
        // base sounds/magic/a.ogg. This parsing runs outside the try, so a path with no slash or a
        // non-numeric percentage throws its own exception, not the wrapped one below.
        String within = stretchedId.method_12832().substring(MM_SOUND_DIR.length() + 1 + STRETCH_PREFIX.length());
        int slash = within.indexOf('/');
        float audioFactor = Integer.parseInt(within.substring(0, slash)) / 100.0F;
        class_2960 base = new class_2960(
                stretchedId.method_12836(), MM_SOUND_DIR + "/" + within.substring(slash + 1));
        long start = System.nanoTime();
        // try-with-resources closes both the stream and the decoder once the stretched buffer is
        // built.
        try (InputStream stream = resourceManager.open(base); class_4228 wav = new class_4228(stream)) {
            ByteBuffer pcm = wav.method_19721();
            AudioFormat format = wav.method_19719();
            ByteBuffer stretched = stretchPcm(pcm, format, audioFactor);
            ShootingStarDemo.LOGGER.debug("Stretched {} to {}x in {} ms",
                    base, audioFactor, (System.nanoTime() - start) / 1_000_000L);
            return new class_4231(stretched, format);
        } catch (IOException | RuntimeException e) {
            // Any read or processing failure becomes an IllegalStateException that names the base
            // sound and the factor and keeps the cause.
            throw new IllegalStateException(String.format(Locale.ROOT, "Could not stretch %s to %sx", base, audioFactor), e);
        }
    }

    // ==================== PCM 拉伸 ====================

    static ByteBuffer stretchPcm(ByteBuffer pcm, AudioFormat format, float audioFactor) {
        int channels = format.getChannels();
        // Only 16-bit PCM is processed; any other sample size returns the same buffer,
        // unstretched.
        if (format.getSampleSizeInBits() != 16 || channels < 1) {
            return pcm;
        }
        // duplicate() leaves the caller's buffer position as it is; samples are read in native
        // byte order.
        ShortBuffer shorts = pcm.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
        // Integer division drops a trailing partial frame; e.g. 11 shorts in stereo give 5 frames.
        int frames = shorts.remaining() / channels;
        float[][] inputChannels = new float[channels][frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                inputChannels[c][i] = shorts.get((i * channels) + c);
            }
        }
        float[][] stretched = timeStretch(inputChannels, audioFactor, format.getSampleRate());
        int outFrames = stretched[0].length;
        // Two bytes per sample; the direct buffer from BufferUtils is in native order, like the
        // input.
        ByteBuffer result = BufferUtils.createByteBuffer(outFrames * channels * 2);
        // Writing through the short view moves only that view's position, so result stays at
        // position 0, ready to read.
        ShortBuffer outShorts = result.asShortBuffer();
        for (int i = 0; i < outFrames; i++) {
            for (int c = 0; c < channels; c++) {
                // Overlap-added values can leave the 16-bit range, so each is rounded and clamped
                // to -32768..32767 before the cast.
                outShorts.put((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(stretched[c][i]))));
            }
        }
        return result;
    }

    // ==================== WSOLA 变速不变调（相关对齐重叠相加）====================

    /**
     * 用各声道平均得到的单声道参考做互相关搜索，为每个输出帧选出输入里最像的起点，
     * 再用 Hann 窗做重叠相加输出到全部声道。首帧的前半窗不加窗。
     */
    static float[][] timeStretch(float[][] channels, float audioFactor, float sampleRate) {
        int numChannels = channels.length;
        int inLen = channels[0].length;
        // The window is forced even and at least 64 samples, so hop is exactly half of it; at
        // 44100 Hz that gives a window of 1764, a hop of 882 and a searchHalf of 529.
        int window = Math.max(64, ((int) Math.round(sampleRate * WINDOW_RATIO)) & ~1);
        int hop = window / 2;
        int searchHalf = Math.max(SEARCH_STEP, (int) Math.round(sampleRate * SEARCH_RATIO));
        // e.g. 44100 input frames at 1.25 give 35280 output frames; the output is never shorter
        // than 1.
        int outLen = Math.max(1, (int) Math.round(inLen / (double) audioFactor));

        // Periodic Hann (it divides by window, not window - 1): two of these windows offset by
        // window/2 sum to exactly 1, so steady overlap keeps the level.
        float[] hann = new float[window];
        for (int i = 0; i < window; i++) {
            hann[i] = (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / window));
        }

        // The tail of window + 2*searchHalf zeros lets correlation read past the input's end
        // without going out of bounds.
        float[] ref = new float[inLen + window + 2 * searchHalf];
        for (int c = 0; c < numChannels; c++) {
            for (int i = 0; i < inLen; i++) {
                ref[i] += channels[c][i] / numChannels;
            }
        }

        // One extra window of room, so a frame that starts just below outLen can write its full
        // length before the trim.
        float[][] result = new float[numChannels][outLen + window];
        int previousAlignedPos = 0;
        // The long cast keeps k*hop from overflowing in the test.
        for (int k = 0; (long) k * hop < outLen; k++) {
            int posOut = k * hop;
            // Input position this output position maps to; e.g. factor 1.25, hop 882 and k=2 give
            // output 1764 and nominal input 2205.
            int nominalAlignedPos = (int) Math.round((double) k * hop * audioFactor);
            // Frame 0 starts at input 0 without a search. Each later frame searches near its
            // nominal position for the start most like previousAlignedPos + hop, the natural
            // continuation of the last frame, so the overlapping halves stay in phase.
            int alignedPos = (k == 0) ? 0
                    : findBestOffset(ref, previousAlignedPos + hop, nominalAlignedPos, searchHalf, window, inLen);
            for (int c = 0; c < numChannels; c++) {
                float[] in = channels[c];
                float[] out = result[c];
                for (int i = 0; i < window; i++) {
                    int src = alignedPos + i;
                    // A frame that runs past the input's end stops early; the rest of its span
                    // stays zero.
                    if (src >= inLen) {
                        break;
                    }
                    // No frame overlaps the first half of frame 0, so that half is taken at full
                    // weight instead of fading in.
                    float w = (k == 0 && i < hop) ? 1.0F : hann[i];
                    out[posOut + i] += w * in[src];
                }
            }
            previousAlignedPos = alignedPos;
        }

        float[][] output = new float[numChannels][outLen];
        for (int c = 0; c < numChannels; c++) {
            System.arraycopy(result[c], 0, output[c], 0, outLen);
        }
        return output;
    }

    /** 在 [target - searchHalf, target + searchHalf] 内找出与“continuationPos 起的延展段”互相关最大的偏移。两阶段：粗扫 + 逐点细扫。 */
    private static int findBestOffset(
            float[] ref, int continuationPos, int target, int searchHalf, int windowLength, int inLen) {
        // The search range is clamped to the input; e.g. target 2205 with searchHalf 529 gives
        // 1676..2734.
        int lo = Math.max(0, target - searchHalf);
        int hi = Math.min(Math.max(0, inLen - 1), target + searchHalf);
        // When the continuation lies past the input or the range is empty there is nothing to
        // match, so the target is clamped to 0..inLen-1 and returned.
        if (continuationPos >= inLen || lo >= hi) {
            return Math.max(0, Math.min(target, Math.max(0, inLen - 1)));
        }
        int guess = Math.max(lo, Math.min(target, hi));
        double bestScore = Double.NEGATIVE_INFINITY;
        // Coarse pass: every fourth candidate, each scored on every fourth sample; strict > keeps
        // the earliest of equal scores.
        for (int j = lo; j <= hi; j += SEARCH_STEP) {
            double score = correlation(ref, continuationPos, j, windowLength, SEARCH_STEP);
            if (score > bestScore) {
                bestScore = score;
                guess = j;
            }
        }
        // Fine pass: every candidate within three samples of the coarse winner, scored on every
        // second sample.
        int fineLo = Math.max(lo, guess - SEARCH_STEP + 1);
        int fineHi = Math.min(hi, guess + SEARCH_STEP - 1);
        bestScore = Double.NEGATIVE_INFINITY;
        int best = guess;
        for (int j = fineLo; j <= fineHi; j++) {
            double score = correlation(ref, continuationPos, j, windowLength, 2);
            if (score > bestScore) {
                bestScore = score;
                best = j;
            }
        }
        return best;
    }

    /** 窗口相关量，按 step 抽点求和以省算量。 */
    private static double correlation(float[] ref, int p0, int p1, int windowLength, int step) {
        double sum = 0.0;
        // Raw dot product, not normalised by energy; n shrinks so that neither index passes the
        // end of ref.
        int n = Math.min(windowLength, ref.length - Math.max(p0, p1));
        for (int i = 0; i < n; i += step) {
            sum += ref[p0 + i] * ref[p1 + i];
        }
        return sum;
    }
}
