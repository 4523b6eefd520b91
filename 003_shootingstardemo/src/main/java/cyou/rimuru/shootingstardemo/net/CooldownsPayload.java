package cyou.rimuru.shootingstardemo.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-to-client sync of a player's per-skill cooldowns, index-aligned with {@code SkillSet.getSkill}.
 *
 * @param remaining remaining cooldown ticks per skill
 * @param durations each skill's total cooldown ticks
 */
public record CooldownsPayload(int[] remaining, int[] durations) implements CustomPacketPayload {

	public static final Type<CooldownsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("shooting_star_demo", "cooldowns"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CooldownsPayload> CODEC = CustomPacketPayload.codec(
			(CooldownsPayload pkt, RegistryFriendlyByteBuf buf) -> pkt.write(buf),
			(RegistryFriendlyByteBuf buf) -> read(buf));

	private static CooldownsPayload read(RegistryFriendlyByteBuf buf) {
		// Cap the count so a huge length prefix can't force a huge allocation.
		int count = Math.min(buf.readVarInt(), 4096);
		int[] remaining = new int[count];
		int[] durations = new int[count];
		for (int i = 0; i < count; i++) {
			remaining[i] = buf.readVarInt();
			// The entries are interleaved per skill, remaining then duration, matching write.
			durations[i] = buf.readVarInt();
		}
		return new CooldownsPayload(remaining, durations);
	}

	private void write(RegistryFriendlyByteBuf buf) {
		// durations must have at least as many entries as remaining, since the loop reads
		// durations[i] for every i.
		buf.writeVarInt(remaining.length);
		for (int i = 0; i < remaining.length; i++) {
			buf.writeVarInt(remaining[i]);
			buf.writeVarInt(durations[i]);
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
