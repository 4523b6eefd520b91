/*
 * Builds speed-changed copies of the mod's Ogg samples that keep their pitch. A stretched sound id
 * carries the speed as a whole percent plus the source path. loadStretched parses that id, decodes
 * the source, runs stretchBuffer and wraps the result as a SoundBuffer. stretchBuffer splits
 * 16-bit PCM into float channels, stretchChannels overlap-adds windows placed by findBestOffset
 * and correlation, and the output is interleaved and clamped back to shorts. The static
 * soundBufferLibrary must be assigned before preloadStretched does anything.
 */
package cyou.rimuru.shootingstardemo.client.fx;

import com.mojang.blaze3d.audio.SoundBuffer;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.Set;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.BufferUtils;

public final class SoundStretcher {
	/** Path prefix of generated stretched samples. */
	private static final String STRETCH_PREFIX = "stretch/";
	/**
	 * Analysis frame length as a fraction of the sample rate, 0.04 s: 1764 frames at 44100 Hz.
	 */
	private static final double WINDOW_RATIO = 0.04;
	/**
	 * Half-width of the offset search in seconds: at 44100 Hz, round(529.2) gives 529 frames each
	 * side of the nominal position.
	 */
	private static final double SEARCH_RATIO = 0.012;
	/**
	 * Stride of the coarse offset search and of its correlation sums; the fine pass then re-checks
	 * each single offset within one stride of the coarse winner.
	 */
	private static final int SEARCH_STEP = 4;
	/**
	 * While this is null, preloadStretched returns without doing anything.
	 */
	public static SoundBufferLibrary soundBufferLibrary;

	private SoundStretcher() {
	}

	public static boolean needsStretch(float speed) {
		// Speeds within 0.004 of 1 play unchanged: 1.003 needs no stretch, 0.99 does.
		return Math.abs(speed - 1.0F) > 0.004F;
	}

	/** The stretched sibling of a source sound id, at the speed scaled to a whole percent. */
	public static Identifier toStretchedId(Identifier source, float speed) {
		// Speed 1.25 on path a/b.ogg gives stretch/125/a/b.ogg in the same namespace; any two
		// speeds that round to the same percent share one id.
		return Identifier.fromNamespaceAndPath(source.getNamespace(),
			STRETCH_PREFIX + Math.round(speed * 100) + "/" + source.getPath());
	}

	public static boolean isStretchedId(Identifier id) {
		// loadStretched relies on this layout: shooting_star_demo namespace, path beginning
		// sounds/stretch/.
		return id.getNamespace().equals("shooting_star_demo") && id.getPath().startsWith("sounds/" + STRETCH_PREFIX);
	}

	/** Requests the stretched buffer of every sample under a sound prefix so it is cached ahead of use. */
	public static void preloadStretched(String soundPrefix, float speed) {
		if (soundBufferLibrary == null || !needsStretch(speed)) {
			return;
		}
		// Collects every .ogg under sounds/ plus the prefix; the prefix is matched as a plain
		// string start, so it need not end at a folder boundary.
		Set<Identifier> sources = Minecraft.getInstance().getResourceManager().listResources(
			"sounds",
			id -> id.getNamespace().equals("shooting_star_demo")
				&& id.getPath().startsWith("sounds/" + soundPrefix)
				&& id.getPath().endsWith(".ogg")).keySet();
		for (Identifier source : sources) {
			String relative = source.getPath().substring("sounds/".length());
			// The returned buffer is discarded; only the request for the derived stretched id
			// matters here.
			soundBufferLibrary.getCompleteBuffer(Identifier.fromNamespaceAndPath(
				source.getNamespace(), "sounds/" + STRETCH_PREFIX + Math.round(speed * 100) + "/" + relative));
		}
	}

	/** Resource provider hook: decodes the source sample, stretches it, and re-encodes it as a buffer. */
	public static SoundBuffer loadStretched(ResourceProvider resourceProvider, Identifier stretchedId) {
		// Parses sounds/stretch/<percent>/<path>: for sounds/stretch/150/a/b.ogg this gives speed
		// 1.5 and source sounds/a/b.ogg. A missing slash or a non-numeric percent throws here,
		// outside the try block, so that error is not wrapped.
		String relative = stretchedId.getPath().substring(("sounds/" + STRETCH_PREFIX).length());
		int slash = relative.indexOf('/');
		float speed = Integer.parseInt(relative.substring(0, slash)) / 100.0F;
		Identifier sourceId = Identifier.fromNamespaceAndPath(stretchedId.getNamespace(),
			"sounds/" + relative.substring(slash + 1));
		long start = System.nanoTime();
		// try-with-resources closes both the resource stream and the decoder, even when stretching
		// throws.
		try (InputStream stream = resourceProvider.open(sourceId); JOrbisAudioStream decoded = new JOrbisAudioStream(stream)) {
			ByteBuffer source = decoded.readAll();
			AudioFormat format = decoded.getFormat();
			ByteBuffer stretched = stretchBuffer(source, format, speed);
			ShootingStarDemo.LOGGER.debug("Stretched {} to {}x in {} ms", sourceId, speed, (System.nanoTime() - start) / 1_000_000L);
			return new SoundBuffer(stretched, format);
		} catch (IOException | RuntimeException e) {
			// IO and runtime failures are rethrown as IllegalStateException naming the source id
			// and speed, with the original as cause.
			throw new IllegalStateException(String.format(Locale.ROOT, "Could not stretch %s to %sx", sourceId, speed), e);
		}
	}

	static ByteBuffer stretchBuffer(ByteBuffer source, AudioFormat format, float speed) {
		int channelCount = format.getChannels();
		// Only 16-bit samples are processed; any other sample size, or a channel count below one,
		// returns the source buffer as it is.
		if (format.getSampleSizeInBits() != 16 || channelCount < 1) {
			return source;
		}
		// duplicate leaves the caller's buffer position alone; samples are read in native order,
		// matching the output buffer built below.
		ShortBuffer samples = source.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
		// Integer division drops any trailing partial frame.
		int inFrames = samples.remaining() / channelCount;
		float[][] channels = new float[channelCount][inFrames];
		for (int frame = 0; frame < inFrames; frame++) {
			for (int channel = 0; channel < channelCount; channel++) {
				channels[channel][frame] = samples.get(frame * channelCount + channel);
			}
		}
		float[][] stretched = stretchChannels(channels, speed, format.getSampleRate());
		int outFrames = stretched[0].length;
		// Two bytes per sample per channel. outShorts writes through to out, whose own position
		// stays at zero, so the whole buffer is readable.
		ByteBuffer out = BufferUtils.createByteBuffer(outFrames * channelCount * 2);
		ShortBuffer outShorts = out.asShortBuffer();
		for (int frame = 0; frame < outFrames; frame++) {
			for (int channel = 0; channel < channelCount; channel++) {
				// Overlapping windows can sum past the 16-bit range, so each value is rounded and
				// clamped to the short limits.
				outShorts.put((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(stretched[channel][frame]))));
			}
		}
		return out;
	}

	/**
	 * Time-scale modification: OLA synthesis whose frame offsets are chosen by cross-correlation against
	 * the natural continuation of the previous frame, keeping the pitch intact while the duration scales by {@code 1 / speed}.
	 */
	static float[][] stretchChannels(float[][] input, float speed, float sampleRate) {
		int channelCount = input.length;
		int inFrames = input[0].length;
		// Frame length is forced even by & -2, so syntHop is exactly half of it, and is never
		// below 64. At 44100 Hz this gives 1764 and a hop of 882.
		int frameSize = Math.max(64, (int) Math.round(sampleRate * WINDOW_RATIO) & (-2));
		int syntHop = frameSize / 2;
		int tolerance = Math.max(SEARCH_STEP, (int) Math.round(sampleRate * SEARCH_RATIO));
		// Output length scales by 1 / speed, and is never below one frame: 44100 input frames at
		// speed 2 give 22050.
		int outFrames = Math.max(1, (int) Math.round(inFrames / (double) speed));
		float[] window = new float[frameSize];
		for (int i = 0; i < frameSize; i++) {
			// Hann window, stepped by half a frame.
			window[i] = (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / frameSize));
		}
		// The correlation search runs on a mono fold-down, so all channels share one offset.
		float[] mono = new float[inFrames + frameSize + 2 * tolerance];
		for (int channel = 0; channel < channelCount; channel++) {
			for (int i = 0; i < inFrames; i++) {
				mono[i] += input[channel][i] / channelCount;
			}
		}
		// The extra frameSize lets the last window write past outFrames; that tail is cut off when
		// copying into result.
		float[][] synthesized = new float[channelCount][outFrames + frameSize];
		int previousOffset = 0;
		// Windows are placed every syntHop output frames; the long cast keeps the product from
		// overflowing int.
		for (int k = 0; (long) k * syntHop < outFrames; k++) {
			int outPosition = k * syntHop;
			// The nominal read position advances syntHop * speed per window: with a hop of 882 and
			// speed 1.5, window 2 targets input frame 2646.
			int nominalInput = (int) Math.round(k * (double) syntHop * speed);
			// previousOffset + syntHop is where the last window would naturally continue. The
			// search picks the offset near the nominal position whose waveform best matches that
			// continuation.
			int offset = k == 0 ? 0 : findBestOffset(mono, previousOffset + syntHop, nominalInput, tolerance, frameSize, inFrames);
			for (int channel = 0; channel < channelCount; channel++) {
				float[] source = input[channel];
				float[] target = synthesized[channel];
				for (int i = 0; i < frameSize; i++) {
					int sourcePos = offset + i;
					// A window that runs past the input end is cut short, and the rest of that
					// frame stays silent.
					if (sourcePos >= inFrames) {
						break;
					}
					// Frame zero carries no overlap-add partner, so it opens at full level instead of half.
					float envelope = k == 0 && i < syntHop ? 1.0F : window[i];
					target[outPosition + i] += envelope * source[sourcePos];
				}
			}
			previousOffset = offset;
		}
		float[][] result = new float[channelCount][outFrames];
		for (int channel = 0; channel < channelCount; channel++) {
			System.arraycopy(synthesized[channel], 0, result[channel], 0, outFrames);
		}
		return result;
	}

	/** The input offset near {@code center} best aligned with the natural continuation of the previous frame. */
	private static int findBestOffset(float[] mono, int past, int center, int tolerance, int frameSize, int inFrames) {
		// The search range is center ± tolerance, clipped to [0, inFrames - 1].
		int lower = Math.max(0, center - tolerance);
		int upper = Math.min(Math.max(0, inFrames - 1), center + tolerance);
		if (past >= inFrames || lower >= upper) {
			// When there is nothing to compare against, or the range is empty, the result is
			// center clamped into the input.
			return Math.max(0, Math.min(center, Math.max(0, inFrames - 1)));
		}
		int best = Math.max(lower, Math.min(center, upper));
		double bestScore = Double.NEGATIVE_INFINITY;
		// Coarse pass: every SEARCH_STEP-th candidate, with every fourth sample correlated.
		for (int candidate = lower; candidate <= upper; candidate += SEARCH_STEP) {
			double score = correlation(mono, past, candidate, frameSize, SEARCH_STEP);
			if (score > bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		// Fine pass: each offset up to SEARCH_STEP - 1 either side of the coarse winner,
		// correlating every second sample. A coarse best of 100 checks 97 through 103.
		for (int candidate = Math.max(lower, best - SEARCH_STEP + 1); candidate <= Math.min(upper, best + SEARCH_STEP - 1); candidate++) {
			double score = correlation(mono, past, candidate, frameSize, 2);
			if (score > bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	private static double correlation(float[] mono, int past, int candidate, int frameSize, int step) {
		double sum = 0.0;
		// Shortens the sum so neither index runs past the padded mono array.
		int length = Math.min(frameSize, mono.length - Math.max(past, candidate));
		for (int i = 0; i < length; i += step) {
			sum += mono[past + i] * mono[candidate + i];
		}
		return sum;
	}
}
