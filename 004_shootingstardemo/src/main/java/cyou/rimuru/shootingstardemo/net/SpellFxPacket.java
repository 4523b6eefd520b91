/*
 * Carries one spell effect as a Fabric packet registered as shooting_star_demo:spell_fx. write()
 * lays the fields out in record order and the private constructor reads them back in that same
 * order, so the two must always change together. The target id list travels as a count followed by
 * that many values, and both the writer and the reader cap that count at MAX_INT_ARRAY.
 */
package cyou.rimuru.shootingstardemo.net;

import net.fabricmc.fabric.api.networking.v1.FabricPacket;
import net.fabricmc.fabric.api.networking.v1.PacketType;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Spell effect packet: source and target positions, scale, seed, target entity ids
 * and render parameters.
 */
public record SpellFxPacket(
        int casterId,
        int spellId,
        double x, double y, double z,
        double targetX, double targetY, double targetZ,
        float scale,
        long seed,
        int[] targets,
        int tint,
        float pitch, float yaw) implements FabricPacket {

    // Bit flag values.
    public static final int FLAG_1 = 1 << 0;
    public static final int FLAG_2 = 1 << 1;
    public static final int FLAG_4 = 1 << 2;

    public static final PacketType<SpellFxPacket> TYPE =
            // Decoded through the private buffer constructor below.
            PacketType.create(new class_2960("shooting_star_demo", "spell_fx"), SpellFxPacket::new);

    private SpellFxPacket(class_2540 buf) {
        // Java evaluates these arguments left to right, so the reads consume the buffer in the
        // order write() produced: two ints, six doubles, a float, a long, the target list, an int
        // and two floats.
        this(buf.method_10816(), buf.method_10816(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(),
                buf.readLong(),
                readIntArray(buf),
                buf.method_10816(), buf.readFloat(), buf.readFloat());
    }

    public static final int MAX_INT_ARRAY = 2048;

    // The length prefix is capped at MAX_INT_ARRAY so a bad value cannot force a huge allocation.
    private static int[] readIntArray(class_2540 buf) {
        // A count of zero gives an empty array; if method_10816 yields a negative count, Math.min
        // keeps it negative and the allocation throws NegativeArraySizeException.
        int[] arr = new int[Math.min(buf.method_10816(), MAX_INT_ARRAY)];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = buf.method_10816();
        }
        return arr;
    }

    /**
     * Returns -1 when targets is empty, so callers get a value instead of an index error.
     */
    public int getFirstTarget() {
        return targets.length > 0 ? targets[0] : -1;
    }

    @Override
    public void write(class_2540 buf) {
        buf.method_10804(casterId);
        buf.method_10804(spellId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(targetX);
        buf.writeDouble(targetY);
        buf.writeDouble(targetZ);
        buf.writeFloat(scale);
        buf.writeLong(seed);
        // Writing len rather than targets.length keeps the prefix equal to the number of values
        // that follow; with 3000 targets the prefix is 2048 and only targets[0] to targets[2047]
        // are sent.
        int len = Math.min(targets.length, MAX_INT_ARRAY);
        buf.method_10804(len);
        for (int i = 0; i < len; i++) {
            buf.method_10804(targets[i]);
        }
        buf.method_10804(tint);
        buf.writeFloat(pitch);
        buf.writeFloat(yaw);
    }

    @Override
    public PacketType<?> getType() {
        return TYPE;
    }

    public int getCasterId() {
        return casterId;
    }

    public int getSpellId() {
        return spellId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }

    public float getScale() {
        return scale;
    }

    public long getSeed() {
        return seed;
    }

    public int[] getTargets() {
        return targets;
    }

    public int getTint() {
        return tint;
    }

    public float getPitch() {
        return pitch;
    }

    public float getYaw() {
        return yaw;
    }
}
