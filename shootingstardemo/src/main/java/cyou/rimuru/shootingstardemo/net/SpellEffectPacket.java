/*
 * Carries a spell effect as a fixed run of fields followed by a variable id list: write puts every
 * record component on the buffer in declaration order, and the private buffer constructor takes
 * them off in the same order, so the two must change together. The id list is length-prefixed and
 * bounded by MAX_ID_COUNT on both ends, and getPrimaryId reads its head.
 */
package cyou.rimuru.shootingstardemo.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Spell effect payload: two ids, a position, a motion vector, a yaw, a seed,
 * a list of ids (at most {@link #MAX_ID_COUNT} are written or read), a
 * lifetime, a scale and a brightness.
 */
public record SpellEffectPacket(
        int entityId,
        int sourceId,

        double x, double y, double z,
        double velocityX, double velocityY, double velocityZ,
        float yaw,

        long seed,
        int[] ids,
        int lifetime,
        float scale,
        float brightness
) implements class_8710 {

    /** Bit flags. */
    public static final int FLAG_PRIMARY = 1;
    public static final int FLAG_SECONDARY = 2;
    public static final int FLAG_TERTIARY = 4;

    public static final class_8710.class_9154<SpellEffectPacket> TYPE =
            new class_8710.class_9154(class_2960.method_60655("shooting_star_demo", "spell_fx"));

    public static final class_9139<class_9129, SpellEffectPacket> CODEC =
            class_8710.method_56484(
                    (value, buffer) -> value.write(buffer),
                    buffer -> new SpellEffectPacket(buffer));

    /** Most ids written to or read from one packet. */
    public static final int MAX_ID_COUNT = 2048;

    private SpellEffectPacket(class_9129 buffer) {
        // Arguments are evaluated left to right, which is what makes these reads follow the field
        // order; readIds sits between the seed and the lifetime because ids is declared there.
        this(buffer.method_10816(), buffer.method_10816(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(),
                buffer.readLong(),
                readIds(buffer),
                buffer.method_10816(), buffer.readFloat(), buffer.readFloat());
    }

    private static int[] readIds(class_9129 buffer) {
        // A count above MAX_ID_COUNT yields a 2048-long array, so only that many ids are read.
        int[] array = new int[Math.min(buffer.method_10816(), MAX_ID_COUNT)];
        for (int i = 0; i < array.length; i++) array[i] = buffer.method_10816();
        return array;
    }

    /** First id, or -1 when there is none. */
    public int getPrimaryId() {
        // An empty list, which readIds returns for a zero count, gives -1 instead of an index
        // error.
        return ids.length > 0 ? ids[0] : -1;
    }

    private void write(class_9129 buffer) {
        buffer.method_10804(entityId);
        buffer.method_10804(sourceId);
        buffer.method_52940(x);
        buffer.method_52940(y);
        buffer.method_52940(z);
        buffer.method_52940(velocityX);
        buffer.method_52940(velocityY);
        buffer.method_52940(velocityZ);
        buffer.method_52941(yaw);
        buffer.method_52974(seed);
        // Capping the count here keeps the prefix equal to the number of ids written: a 3000-id
        // array sends 2048, then exactly 2048 ids, and the remaining 952 are dropped.
        int idCount = Math.min(ids.length, MAX_ID_COUNT);
        buffer.method_10804(idCount);
        for (int i = 0; i < idCount; i++) buffer.method_10804(ids[i]);
        // The lifetime follows the ids, so a reader must consume the whole id list before reaching
        // it.
        buffer.method_10804(lifetime);
        buffer.method_52941(scale);
        buffer.method_52941(brightness);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    //<editor-fold desc="Accessors">
    public int getEntityId() { return entityId; }
    public int getSourceId() { return sourceId; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getVelocityX() { return velocityX; }
    public double getVelocityY() { return velocityY; }
    public double getVelocityZ() { return velocityZ; }
    public float getYaw() { return yaw; }
    public long getSeed() { return seed; }
    public int[] getIds() { return ids; }
    public int getLifetime() { return lifetime; }
    public float getScale() { return scale; }
    public float getBrightness() { return brightness; }

    //</editor-fold>
}
