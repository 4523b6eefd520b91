/*
 * Encodes one spell effect as a fixed sequence of fields: two varints, six doubles for the origin
 * and target, a float, a long, a length-prefixed varint array of target ids, a varint color, then
 * two floats. The reading constructor consumes the fields in exactly the order that write emits
 * them, so the two must change together. Both directions cap the target list at MAX_INTS.
 */
package cyou.rimuru.shootingstardemo.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-to-client payload describing one spell effect for clients to play.
 */
public record SpellFxPayload(int casterId, int kind, double originX, double originY, double originZ, double targetX, double targetY, double targetZ, float speed, long startTime, int[] targetIds, int color,
                             float scale, float duration)
		implements CustomPacketPayload {
	public static final int FLAG_BIT_1 = 1;
	public static final int FLAG_BIT_2 = 2;
	public static final int FLAG_BIT_4 = 4;
	/** The most target ids written to or read from one payload. */
	public static final int MAX_INTS = 2048;

	public static final Type<SpellFxPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("shooting_star_demo", "spell_fx"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SpellFxPayload> CODEC = CustomPacketPayload.codec(
			(SpellFxPayload pkt, RegistryFriendlyByteBuf buf) -> pkt.write(buf),
			(RegistryFriendlyByteBuf buf) -> new SpellFxPayload(buf));

	private SpellFxPayload(RegistryFriendlyByteBuf buf) {
		// Java evaluates arguments left to right, so these reads run in wire order.
		this(buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readLong(), readIntArray(buf),
				buf.readVarInt(), buf.readFloat(), buf.readFloat());
	}

	/** Reads a varint-length int array, capped at {@link #MAX_INTS} entries. */
	private static int[] readIntArray(RegistryFriendlyByteBuf buf) {
		// The min with MAX_INTS bounds the allocation, so a prefix of 5000 yields a 2048-entry
		// array.
		int[] values = new int[Math.min(buf.readVarInt(), MAX_INTS)];
		for (int i = 0; i < values.length; i++) {
			values[i] = buf.readVarInt();
		}
		return values;
	}

	/** The first target id, or {@code -1} if there is none. */
	public int getFirstTargetId() {
		// -1 stands for no target, so callers can handle an empty list without checking the length
		// first.
		return targetIds.length > 0 ? targetIds[0] : -1;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(casterId);
		buf.writeVarInt(kind);
		buf.writeDouble(originX);
		buf.writeDouble(originY);
		buf.writeDouble(originZ);
		buf.writeDouble(targetX);
		buf.writeDouble(targetY);
		buf.writeDouble(targetZ);
		buf.writeFloat(speed);
		buf.writeLong(startTime);
		// The writer truncates to the same cap that the reader applies, so 3000 ids write a count
		// of 2048 and only the first 2048 ids.
		int count = Math.min(targetIds.length, MAX_INTS);
		buf.writeVarInt(count);
		for (int i = 0; i < count; i++) buf.writeVarInt(targetIds[i]);
		buf.writeVarInt(color);
		buf.writeFloat(scale);
		buf.writeFloat(duration);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
