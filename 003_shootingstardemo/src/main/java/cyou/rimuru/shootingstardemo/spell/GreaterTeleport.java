package cyou.rimuru.shootingstardemo.spell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Blinks a player to a free spot around a center and then protects the landing with a gravity
/// modifier and Slow Falling for a bounded window.
public final class GreaterTeleport {
	/// Height above the highest sampled surface where the search for a free spot starts.
	public static final double MAX_DISTANCE = 48;

	/// Offset between the surface samples taken around a candidate column.
	private static final int SCAN_RADIUS = 8;

	/// Direction offsets tried around the center, in degrees — 0 keeps the direction away from the
	/// center first, then the ±20/40/60 tiers.
	private static final double[] ANGLES_DEGREES = {0, 20, -20, 40, -40, 60, -60};

	/// Assumed descent per tick, used to size the Slow Falling duration from the height above the surface.
	private static final double FALL_DISTANCE_PER_TICK = 0.45;

	/// Extra Slow Falling ticks on top of the estimated descent.
	private static final int BASE_SLOW_FALL_TICKS = 100;
	/// Ticks after the blink before standing on the ground ends the landing window.
	private static final int GRACE_TICKS = 20;

	/**
	 * ADD_MULTIPLIED_TOTAL scales the final gravity by (1 + amount), so -1.0 brings it to zero
	 * while the modifier is on. The fixed id lets a repeat blink update this modifier instead of
	 * stacking a second one, and lets removal find it.
	 */
	private static final AttributeModifier GRAVITY_MODIFIER = new AttributeModifier(
			Identifier.fromNamespaceAndPath("shooting_star_demo", "greater_teleportation"),
			-1.0,
			AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

	/**
	 * Both bounds are server tick counts. The window closes on the first tickAll where the tick is
	 * at least endTick.
	 */
	private record FallWindow(int startTick, int endTick) {
	}

	/**
	 * Keyed by UUID rather than by ServerPlayer, so a window still matches after the player
	 * instance is replaced. Entries leave only through tickAll or clearAll.
	 */
	private static final Map<UUID, FallWindow> pendingFalls = new HashMap<>();

	private GreaterTeleport() {
	}

	/// @return the blinked position, or null when `maxDistance` is not positive, the player is not
	/// within `maxDistance` of the center horizontally, or no safe spot was found.
	public static Vec3 teleportAround(ServerPlayer player, Vec3 center, double maxDistance, double searchRadius, int slowFallTicks) {
		// A player exactly maxDistance from the center horizontally is rejected too.
		if (maxDistance <= 0 || Math.hypot(player.getX() - center.x, player.getZ() - center.z) >= maxDistance) {
			return null;
		}

		Vec3 target = findSafeSpotAround(player, center, searchRadius);
		if (target == null) {
			return null;
		}

		ServerLevel level = player.level();
		// Face the center from the destination.
		double dx = center.x - target.x;
		double dz = center.z - target.z;
		double dy = center.y - (target.y + player.getEyeHeight());
		// 57.2957763671875 converts radians to degrees. The -90 shifts atan2's angle, measured
		// from +X, to Minecraft yaw, where 0 faces +Z. For example, dx = 1, dz = 0 gives yaw -90,
		// which faces +X.
		float yRot = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
		float xRot = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);

		// Dismount and end elytra flight first, so only the player is moved and no glide carries
		// on at the destination.
		if (player.isPassenger()) {
			player.stopRiding();
		}
		if (player.isFallFlying()) {
			player.stopFallFlying();
		}

		// The empty relative set makes the supplied coordinates and rotation absolute.
		player.teleportTo(level, target.x, target.y, target.z, Set.of(), yRot, xRot, false);
		// Fall distance gathered before the blink must not count toward the landing.
		player.resetFallDistance();

		// Players allowed to fly are put into flight at the destination.
		if (player.getAbilities().mayfly) {
			player.getAbilities().flying = true;
			player.onUpdateAbilities();
		}
		applyGravityBoost(player, slowFallTicks);
		return target;
	}

	/// Ends a landing window once it has expired, the player has died, or the player stands on the
	/// ground after the grace ticks.
	public static void tickAll(MinecraftServer server) {
		if (pendingFalls.isEmpty()) {
			return;
		}
		int tick = server.getTickCount();
		Iterator<Map.Entry<UUID, FallWindow>> entries = pendingFalls.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<UUID, FallWindow> entry = entries.next();
			FallWindow window = entry.getValue();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null) {
				entries.remove();
				continue;
			}
			// Dying ends the window at once. Standing on the ground counts only after GRACE_TICKS
			// from the window start.
			boolean landed = !player.isAlive()
					|| (player.onGround() && tick - window.startTick() > GRACE_TICKS);
			if (tick >= window.endTick() || landed) {
				removeGravityBoost(player);
				entries.remove();
			}
		}
	}

	/// Forgets all pending landing windows.
	public static void clearAll() {
		pendingFalls.clear();
	}

	private static Vec3 findSafeSpotAround(ServerPlayer player, Vec3 center, double radius) {
		Vec3 away = directionFrom(player, center);
		for (double degrees : ANGLES_DEGREES) {
			double theta = Math.toRadians(degrees);
			// Rotates the unit direction by theta in the XZ plane. For example, (1, 0) at 20°
			// gives (cos 20°, sin 20°).
			double dx = away.x * Math.cos(theta) - away.z * Math.sin(theta);
			double dz = away.x * Math.sin(theta) + away.z * Math.cos(theta);
			// The candidate lies `radius` from the center, not from the player. The first
			// direction with usable ground wins.
			Vec3 ground = findSafeGround(player, center.x + dx * radius, center.z + dz * radius);
			if (ground != null) {
				return ground;
			}
		}
		return null;
	}

	/// The horizontal direction from the center to the player when there is one; else the
	/// player's own heading.
	private static Vec3 directionFrom(ServerPlayer player, Vec3 center) {
		Vec3 away = new Vec3(player.getX() - center.x, 0, player.getZ() - center.z);
		// Within one block of the center, the offset is too short to give a direction. Yaw 0
		// (facing +Z) gives (0, 0, -1), which points behind the player.
		if (away.lengthSqr() >= 1) {
			return away.normalize();
		}
		double yaw = Math.toRadians(player.getYRot());
		return new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
	}

	/// A free, liquid-free spot for the player in this column, or null when the column has no
	/// surface or its surface is lava.
	private static Vec3 findSafeGround(ServerPlayer player, double x, double z) {
		ServerLevel level = player.level();
		int bx = Mth.floor(x);
		int bz = Mth.floor(z);
		int surface = surfaceY(level, bx, bz);
		if (surface <= level.getMinY() || level.getFluidState(new BlockPos(bx, surface - 1, bz)).is(FluidTags.LAVA)) {
			return null;
		}
		// Highest surface among the column and its neighbours at SCAN_RADIUS offsets.
		int maxSurface = surface;
		// A 3×3 grid at offsets -8, 0 and 8, with the column itself sampled again at (0, 0).
		for (int sampleX = -SCAN_RADIUS; sampleX <= SCAN_RADIUS; sampleX += SCAN_RADIUS) {
			for (int sampleZ = -SCAN_RADIUS; sampleZ <= SCAN_RADIUS; sampleZ += SCAN_RADIUS) {
				maxSurface = Math.max(maxSurface, surfaceY(level, bx + sampleX, bz + sampleZ));
			}
		}
		EntityDimensions dimensions = player.getType().getDimensions();
		// The highest y at which the player's full height still fits under the logical height.
		double top = level.getMinY() + level.dimensionType().logicalHeight() - dimensions.height();
		// Scan upward from MAX_DISTANCE above the highest sampled surface (or the top of the level).
		for (double y = Math.min(maxSurface + MAX_DISTANCE, top); y <= top; y++) {
			AABB box = dimensions.makeBoundingBox(x, y, z);
			if (level.noCollision(player, box) && !level.containsAnyLiquid(box)) {
				return new Vec3(x, y, z);
			}
		}
		return null;
	}

	private static int surfaceY(ServerLevel level, int blockX, int blockZ) {
		LevelChunk chunk = level.getChunk(
				SectionPos.blockToSectionCoord(blockX),
				SectionPos.blockToSectionCoord(blockZ));
		// Masking gives the in-chunk coordinate for negative blocks too: -1 & 15 = 15.
		int localX = blockX & 15;
		int localZ = blockZ & 15;
		// First y above the motion-blocking surface.
		return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, localX, localZ) + 1;
	}

	private static void applyGravityBoost(ServerPlayer player, int ticks) {
		AttributeInstance gravity = player.getAttribute(Attributes.GRAVITY);
		if (gravity != null) {
			gravity.addOrUpdateTransientModifier(GRAVITY_MODIFIER);
			int now = player.level().getServer().getTickCount();
			// A repeat blink restarts the grace period from now but keeps whichever end is later.
			pendingFalls.merge(
					player.getUUID(),
					new FallWindow(now, now + ticks),
					(old, extended) -> new FallWindow(extended.startTick(), Math.max(old.endTick(), extended.endTick())));
		}
		// Slow Falling is applied even when the player has no gravity attribute and so no window.
		addSlowFall(player, ticks);
	}

	private static void removeGravityBoost(ServerPlayer player) {
		AttributeInstance gravity = player.getAttribute(Attributes.GRAVITY);
		if (gravity != null) {
			gravity.removeModifier(GRAVITY_MODIFIER.id());
		}
		player.resetFallDistance();
		if (!player.onGround()) {
			// Still airborne: cover the remaining descent with Slow Falling.
			addSlowFall(player, 0);
		}
	}

	private static void addSlowFall(ServerPlayer player, int graceTicks) {
		// Invulnerable players get no Slow Falling.
		if (player.getAbilities().invulnerable) {
			return;
		}

		ServerLevel level = player.level();
		int playerX = Mth.floor(player.getX());
		int playerZ = Mth.floor(player.getZ());
		double loadedGroundY = surfaceY(level, playerX, playerZ);
		// For example, 45 blocks above the ground gives ceil(45 / 0.45) = 100 ticks. Adding the
		// base 100 and the grace gives 200 + graceTicks.
		double fallableHeight = Math.max(0.0, player.getY() - loadedGroundY);
		int duration = graceTicks
				+ (int) Math.ceil(fallableHeight / FALL_DISTANCE_PER_TICK)
				+ BASE_SLOW_FALL_TICKS;
		player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, duration, 0, true, false, true));
	}
}
