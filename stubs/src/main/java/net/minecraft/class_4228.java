// Stand-in for Minecraft's Ogg Vorbis stream (intermediary class_4228): decodes a whole .ogg file to 16-bit PCM with LWJGL's stb_vorbis; only the members this mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import javax.sound.sampled.AudioFormat;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class class_4228 implements AutoCloseable {
    private final ByteBuffer pcm;
    private final AudioFormat format;

    public class_4228(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        ByteBuffer file = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer channels = stack.mallocInt(1);
            IntBuffer rate = stack.mallocInt(1);
            ShortBuffer samples = STBVorbis.stb_vorbis_decode_memory(file, channels, rate);
            if (samples == null) throw new IOException("not an Ogg Vorbis file");
            pcm = BufferUtils.createByteBuffer(samples.remaining() * 2);
            pcm.asShortBuffer().put(samples);
            MemoryUtil.memFree(samples);
            format = new AudioFormat(rate.get(0), 16, channels.get(0), true, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
        }
    }

    /** All the samples, interleaved, in native byte order. */
    public ByteBuffer method_59757() {
        return pcm;
    }

    public AudioFormat method_19719() {
        return format;
    }

    @Override
    public void close() {
    }
}
