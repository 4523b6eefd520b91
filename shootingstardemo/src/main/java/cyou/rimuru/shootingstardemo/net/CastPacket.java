/*
 * Carries a client's cast request as a network payload: the flat skill index plus three floats,
 * serialized by write and rebuilt by the private buffer constructor, with TYPE naming the channel.
 */
package cyou.rimuru.shootingstardemo.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Cast request: the skill's flat index and its power values (value, maximum,
 * initial). The receiver bounds the values against the skill.
 */
public record CastPacket(int slot, float value, float maxValue, float initial)
        implements class_8710 {

    public static final class_8710.class_9154<CastPacket> TYPE =
            new class_8710.class_9154(class_2960.method_60655("shooting_star_demo", "cast"));

    public static final class_9139<class_9129, CastPacket> CODEC =
            class_8710.method_56484(
                    (value, buffer) -> value.write(buffer),
                    buffer -> new CastPacket(buffer));

    private CastPacket(class_9129 buffer) {
        // Java evaluates these arguments left to right, so the index and the three floats come off
        // the buffer in field order, the same order write puts them on.
        this(buffer.method_10816(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    /**
     * Any change to this order or to a field's encoding must be matched in the buffer constructor.
     */
    private void write(class_9129 buffer) {
        buffer.method_10804(slot);
        buffer.method_52941(value);
        buffer.method_52941(maxValue);
        buffer.method_52941(initial);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    //<editor-fold desc="Accessors">
    public int getSlot() { return slot; }
    public float getValue() { return value; }
    public float getMaxValue() { return maxValue; }
    public float getInitial() { return initial; }
    //</editor-fold>
}
