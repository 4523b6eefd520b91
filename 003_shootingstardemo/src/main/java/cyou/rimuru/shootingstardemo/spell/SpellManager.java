package cyou.rimuru.shootingstardemo.spell;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;
import cyou.rimuru.shootingstardemo.star.ChunkRefCounter;
import cyou.rimuru.shootingstardemo.star.StarCarver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/// Drives all active spells. Tick it from the server tick event.
public final class SpellManager {
	/**
	 * Spells registered while the active list is being iterated go to queuedSpells. Adding them to
	 * activeSpells mid-iteration would break the iterator.
	 */
	private static final List<Spell> activeSpells = new ArrayList<>();
	private static final List<Spell> queuedSpells = new ArrayList<>();
	private static boolean ticking;

	private SpellManager() {
	}

	public static void tick(MinecraftServer server) {
		ticking = true;
		var it = activeSpells.iterator();
		while (it.hasNext()) {
			Spell spell = it.next();
			boolean done;
			// A throwing spell is treated as done, so it still gets onFinish and is removed.
			try {
				done = spell.tick();
			} catch (RuntimeException e) {
				// Contain one spell's crash instead of killing the server tick loop.
				ShootingStarDemo.LOGGER.error("Spell {} failed", spell.type.getId(), e);
				done = true;
			}
			if (done) {
				spell.onFinish();
				it.remove();
			}
		}
		ticking = false;
		// Spells registered during the loop join the active list now.
		activeSpells.addAll(queuedSpells);
		queuedSpells.clear();

		// Expire teleport landing windows.
		GreaterTeleport.tickAll(server);
		StarCarver.pruneFinished();
	}

	/// Ends every spell and clears all spell-owned state.
	public static void clearAll() {
		// Only active spells get onFinish; queued spells are dropped without it.
		activeSpells.forEach(Spell::onFinish);
		activeSpells.clear();
		queuedSpells.clear();
		GreaterTeleport.clearAll();
		StarCarver.finishAll();
		ChunkRefCounter.clear();
	}

	/**
	 * The start packet goes out at registration even when the spell is only queued.
	 */
	public static void register(Spell spell) {
		if (ticking) {
			queuedSpells.add(spell);
		} else {
			activeSpells.add(spell);
		}
		// Send the start packet to players around the spell's target.
		SpellTargeting.broadcastWithin(spell.level, spell.target, spell.getViewDistance(), spell.createPacket());
	}

	/// Start a spell whose start packet goes to every player on the server rather than only to
	/// those around its target.
	public static void registerAndSync(Spell spell) {
		if (ticking) {
			queuedSpells.add(spell);
		} else {
			activeSpells.add(spell);
		}
		SpellFxPayload fxPayload = spell.createPacket();
		ServerLevel level = spell.level;
		MinecraftServer server = level.getServer();
		// Every player on the server receives it, in any level.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			ServerPlayNetworking.send(player, fxPayload);
		}
	}

	/// True while any spell of the same type is active or queued.
	public static boolean isActive(cyou.rimuru.shootingstardemo.magic.Spell type) {
		for (List<Spell> list : List.of(activeSpells, queuedSpells)) {
			for (Spell spell : list) {
				if (spell.type == type) {
					return true;
				}
			}
		}
		return false;
	}

	/// True while this caster has such a spell active or queued.
	public static boolean isActiveFor(cyou.rimuru.shootingstardemo.magic.Spell type, UUID player) {
		for (List<Spell> list : List.of(activeSpells, queuedSpells)) {
			for (Spell spell : list) {
				if (spell.type == type && spell.playerId.equals(player)) {
					return true;
				}
			}
		}
		return false;
	}

	/// Ground target for a cast: a targeted entity's position, else just before the block/fluid hit,
	/// else the end of the look ray when looking down, else a point `horizontalDistance` ahead at the
	/// top of the level. The point is then dropped to the surface.
	public static Vec3 findAimPoint(ServerPlayer caster, double maxRange, double horizontalDistance) {
		Vec3 eye = caster.getEyePosition();
		Vec3 look = caster.getLookAngle();
		HitResult hit = caster.pick(maxRange, 1.0f, false);
		Vec3 fallback = hit.getType() == HitResult.Type.MISS
				? eye.add(look.scale(maxRange))
				: hit.getLocation();
		LivingEntity target = findTargetEntity(caster, maxRange);
		Vec3 point;
		if (target != null) {
			point = target.position();
		} else if (hit.getType() != HitResult.Type.MISS) {
			// Backing off 0.05 along the look vector puts the point in front of the hit face
			// rather than inside the block.
			point = fallback.subtract(look.scale(0.05));
		} else if (look.y < 0) {
			point = fallback;
		} else {
			Vec3 horizontal = new Vec3(look.x, 0, look.z);
			// When looking almost straight up, the horizontal part is under 0.01 long, so +Z is
			// used instead.
			if (horizontal.lengthSqr() < 1.0E-4) {
				horizontal = new Vec3(0, 0, 1);
			} else {
				horizontal = horizontal.normalize();
			}
			// The point starts at the top of the level; findGroundY then drops it to the surface.
			point = eye.add(horizontal.scale(horizontalDistance))
					.with(Direction.Axis.Y, caster.level().getMaxY());
		}
		return new Vec3(point.x, findGroundY(caster.level(), point), point.z);
	}

	/// The valid living entity under the caster's crosshair, up to the first block/fluid hit.
	public static LivingEntity findTargetEntity(ServerPlayer caster, double maxRange) {
		Vec3 eye = caster.getEyePosition();
		HitResult blockOrFluid = caster.pick(maxRange, 1.0f, false);
		// Ending the ray at the first block or fluid hit excludes entities behind it.
		Vec3 end = blockOrFluid.getType() == HitResult.Type.MISS
				? eye.add(caster.getLookAngle().scale(maxRange))
				: blockOrFluid.getLocation();
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(
				caster,
				eye,
				end,
				caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
				target -> SpellTargeting.isValidTarget(target, caster),
				eye.distanceToSqr(end));
		return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
	}

	private static int findGroundY(ServerLevel level, Vec3 point) {
		int x = Mth.floor(point.x);
		int z = Mth.floor(point.z);
		LevelChunk chunk = level.getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
		Heightmap.Types heightmap = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
		// Never starts above the column's heightmap top, but a point below it, such as in a cave,
		// starts at its own y. The loop then drops until the block below is opaque to that
		// heightmap, or the level bottom is reached.
		int y = Math.min(Mth.floor(point.y), chunk.getHeight(heightmap, x & 15, z & 15) + 1);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		while (y > level.getMinY() && !heightmap.isOpaque().test(chunk.getBlockState(cursor.set(x, y - 1, z)))) {
			--y;
		}
		return y;
	}
}
