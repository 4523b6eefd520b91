// Stand-in for Minecraft's static sound (intermediary class_4231): decoded PCM samples with their audio format.
package net.minecraft;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class class_4231 {
    private final ByteBuffer data;
    private final AudioFormat format;

    public class_4231(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    /** Host side: the samples. */
    public ByteBuffer data() {
        return data;
    }

    /** Host side: their format. */
    public AudioFormat format() {
        return format;
    }

    /** Host side: the length in sample frames. */
    public int frames() {
        return data.remaining() / format.getFrameSize();
    }

    /** Host side: the length in seconds. */
    public float seconds() {
        return frames() / format.getSampleRate();
    }
}
