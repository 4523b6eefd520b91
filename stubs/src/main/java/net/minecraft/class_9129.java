// Stand-in for Minecraft's registry packet buffer (intermediary class_9129): a netty ByteBuf with varints; only the members this mod calls.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 {
    private final ByteBuf buf;

    public class_9129(ByteBuf buf) {
        this.buf = buf;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public class_9129 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public float readFloat() {
        return buf.readFloat();
    }

    public double readDouble() {
        return buf.readDouble();
    }

    public long readLong() {
        return buf.readLong();
    }

    public class_9129 method_52941(float value) {
        buf.writeFloat(value);
        return this;
    }

    public class_9129 method_52940(double value) {
        buf.writeDouble(value);
        return this;
    }

    public class_9129 method_52974(long value) {
        buf.writeLong(value);
        return this;
    }

    /** Bytes written but not yet read (the receiver checks none are left over). */
    public int readableBytes() {
        return buf.readableBytes();
    }
}
