/*
 * Packs a spell number and a direction given as three floats into a Fabric packet registered as
 * shooting_star_demo:cast. TYPE's reader and write() form a pair: both handle spell first, through
 * method_10816 and method_10804, then dirX, dirY and dirZ as floats in that order.
 */
package cyou.rimuru.shootingstardemo.net;

import net.fabricmc.fabric.api.networking.v1.FabricPacket;
import net.fabricmc.fabric.api.networking.v1.PacketType;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Cast packet: a spell id followed by a three-component direction.
 */
public record CastPacket(
        int spell,
        float dirX, float dirY, float dirZ) implements FabricPacket {

    public static final PacketType<CastPacket> TYPE =
            PacketType.create(new class_2960("shooting_star_demo", "cast"),
                    buf -> new CastPacket(buf.method_10816(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat()));

    /**
     * Any change to the field order here needs the same change in TYPE's lambda, or the reader
     * takes bytes meant for a different field.
     */
    @Override
    public void write(class_2540 buf) {
        buf.method_10804(spell);
        buf.writeFloat(dirX);
        buf.writeFloat(dirY);
        buf.writeFloat(dirZ);
    }

    @Override
    public PacketType<?> getType() {
        return TYPE;
    }

    public int getSpell() {
        return spell;
    }

    public float getDirX() {
        return dirX;
    }

    public float getDirY() {
        return dirY;
    }

    public float getDirZ() {
        return dirZ;
    }
}
