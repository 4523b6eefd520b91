package cyou.rimuru.shootingstardemo.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A request from a client to cast one of the player's skills.
 *
 * @param skillIndex the skill's global slot (see {@code SkillSet#getSkill})
 * @param aimX       aim value handed to the skill's cast context
 */
public record CastPayload(int skillIndex, float aimX, float aimY, float aimZ) implements CustomPacketPayload {

	/**
	 * Channel id of this payload. The same TYPE must be registered on both sides.
	 */
	public static final Type<CastPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("shooting_star_demo", "cast"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CastPayload> CODEC = CustomPacketPayload.codec(
			(CastPayload pkt, RegistryFriendlyByteBuf buf) -> pkt.write(buf),
			(RegistryFriendlyByteBuf buf) -> new CastPayload(buf));

	private CastPayload(RegistryFriendlyByteBuf buf) {
		// The read order must match write: a varint index, then the three floats in x, y, z order.
		this(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(skillIndex);
		buf.writeFloat(aimX);
		buf.writeFloat(aimY);
		buf.writeFloat(aimZ);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
