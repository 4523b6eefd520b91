/*
 * Takes objects out of a server world and keeps them out for a limited time. damageOrRemove either
 * applies damage or, for an infinite amount, calls removeEntity. removeEntity sends class_1657
 * targets to killPlayer. Any other target is removed through removeWithPassengers, and a box
 * around it is recorded. Each removed object's UUID is stored with an expiry tick.
 * tickPendingRemovals must run on server ticks: it drops expired entries and removes again
 * whatever still matches a stored UUID or is picked out inside a stored box. Both collections are
 * static and shared across every world.
 */
package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cyou.rimuru.shootingstardemo.registry.DamageTypes;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1508;
import net.minecraft.class_1510;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_2716;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5569;
import net.minecraft.class_6025;
import net.minecraft.server.MinecraftServer;

public final class ShootingStarRemover {
	/**
	 * Bounds the loop in killPlayer, so a target that stays alive after both the damage call and
	 * method_6078 ends after 16 passes instead of looping forever.
	 */
	private static final int MAX_KILL_ATTEMPTS = 16;
	/**
	 * 400 ticks. A removal made at server tick 1000 stays active through tick 1400, because
	 * entries are dropped only once the current tick is strictly greater.
	 */
	private static final int EXPIRY_TICKS = 20 * 20;
	private static final double SEARCH_RADIUS = 16.0;
	private static final float INFINITE_DAMAGE = 1E30F;
	/**
	 * Keyed by UUID, so a later removal of the same object updates its one entry instead of adding
	 * another.
	 */
	private static final Map<UUID, PendingRemoval> pendingRemovals = new HashMap<>();
	private static final List<RemovalArea> areaRemovals = new ArrayList<>();
	private static final MethodHandle removalFieldSetter;
	private static final MethodHandle removalFieldGetter;

	private record PendingRemoval(class_3218 world, int expiryTick) {}

	/**
	 * Mutable because removeEntity widens the box and refreshes the expiry in place when a later
	 * removal overlaps it.
	 */
	private static final class RemovalArea {
		final class_3218 world;
		class_238 area;
		int expiryTick;

		RemovalArea(class_3218 world, class_238 area, int expiryTick) {
			this.world = world;
			this.area = area;
			this.expiryTick = expiryTick;
		}
	}

	private ShootingStarRemover() {}

	/**
	 * A finite amount only damages class_1309 targets. Any other target gets method_31472 no
	 * matter how large the amount is. The star is left out of the damage source when it is null or
	 * method_31481 returns true.
	 */
	public static void damageOrRemove(class_3218 world, class_1297 target, class_3222 star, float damage) {
		if (damage == Float.POSITIVE_INFINITY) {
			removeEntity(world, target, star);
		} else if (target instanceof class_1309 livingEntity) {
			livingEntity.method_64397(world,
					DamageTypes.damageSource(
							world, DamageTypes.SHOOTING_STAR_HIT, (star == null || star.method_31481()) ? null : star),
					damage);
		} else {
			target.method_31472();
		}
	}

	public static void removeEntity(class_3218 world, class_1297 target, class_3222 star) {
		if (target instanceof class_1657 targetPlayer) {
			killPlayer(world, targetPlayer, star);
			return;
		}

		// The owner's own method_73183 world is used from here on, not the world parameter, and
		// nothing happens unless that world is a class_3218.
		var owner = resolveOwner(target);
		if (!(owner.method_73183() instanceof class_3218 serverWorld)) {
			return;
		}

		var expiryTick = serverWorld.method_8503().method_3780() + EXPIRY_TICKS;
		removeWithPassengers(serverWorld, owner, expiryTick);

		// Only the first stored box in the same world that intersects is grown to the union and
		// refreshed, then the scan stops. For example, a 1×1×1 box becomes 33×33×33 after growing
		// by 16 on each side.
		var searchArea = owner.method_5829().method_1014(SEARCH_RADIUS);
		for (var removal : areaRemovals) {
			if (removal.world == serverWorld && removal.area.method_994(searchArea)) {
				removal.area = removal.area.method_991(searchArea);
				removal.expiryTick = expiryTick;
				return;
			}
		}
		areaRemovals.add(new RemovalArea(serverWorld, searchArea, expiryTick));
	}

	private static class_1297 resolveOwner(class_1297 entity) {
		// A class_1508 is redirected to its field_7007, so removal, lookups and the age check act
		// on that object rather than the piece.
		return entity instanceof class_1508 dragonPart ? dragonPart.field_7007 : entity;
	}

	private static void removeWithPassengers(class_3218 world, class_1297 entity, int expiryTick) {
		// Iterates over a copy because removing passengers can change the live list. class_1657
		// passengers get only method_5848 and are neither recorded nor sent in the packet.
		for (var passenger : List.copyOf(entity.method_5685())) {
			if (passenger instanceof class_1657 passengerPlayer) {
				passengerPlayer.method_5848();
			} else {
				removeWithPassengers(world, resolveOwner(passenger), expiryTick);
			}
		}

		entity.method_5848();
		if (entity instanceof class_1510 dragon) {
			var fight = world.method_29198();
			if (fight != null) {
				fight.method_12528(dragon);
			}
		}

		// For a class_1510, the packet also carries the id of every part from method_5690.
		var removedIds = new IntArrayList();
		removedIds.add(entity.method_5628());
		if (entity instanceof class_1510 dragon) {
			for (var part : dragon.method_5690()) {
				removedIds.add(part.method_5628());
			}
		}

		// Set the removal reason directly and notify the change listener, bypassing the normal removal path
		try {
			// If either handle call throws, the exception propagates before the packet is sent and
			// before the UUID is recorded.
			removalFieldSetter.invoke(entity, class_1297.class_5529.field_26998);
			((class_5569) removalFieldGetter.invoke(entity))
					.method_31750(class_1297.class_5529.field_26998);
		} catch (Throwable throwable) {
			throw new IllegalStateException("could not take " + entity + " out of the world", throwable);
		}

		var packet = new class_2716(removedIds);
		// The packet goes only to players listed by this world's method_18456.
		for (var player : world.method_18456()) {
			player.field_13987.method_14364(packet);
		}

		pendingRemovals.merge(
				entity.method_5667(),
				new PendingRemoval(world, expiryTick),
				(current, added) -> current.expiryTick >= added.expiryTick ? current : added);
	}

	private static void killPlayer(class_3218 world, class_1657 target, class_3222 star) {
		var damageSource = DamageTypes.damageSource(
				world, DamageTypes.SHOOTING_STAR, (star == null || star.method_31481()) ? null : star);

		for (int i = 0; i < MAX_KILL_ATTEMPTS && target.method_5805(); i++) {
			// field_6008 is reset to 0 before every damage call in the loop.
			target.field_6008 = 0;
			target.method_64397(world, damageSource, INFINITE_DAMAGE);
			if (target.method_5805()) {
				target.method_6033(0);
				target.method_6078(damageSource);
			}
		}
	}

	public static void tickPendingRemovals(MinecraftServer server) {
		if (pendingRemovals.isEmpty() && areaRemovals.isEmpty()) {
			return;
		}

		var currentTick = server.method_3780();
		var candidates = new ArrayList<class_1297>();
		// Parallel to candidates by index, so each candidate keeps the expiry of the entry that
		// found it.
		var expiryTicks = new ArrayList<Integer>();

		// Candidates are gathered first and removed afterwards, because removeWithPassengers
		// merges into pendingRemovals. Changing the HashMap while iterating it would break the
		// iterator.
		var pendingIterator = pendingRemovals.entrySet().iterator();
		while (pendingIterator.hasNext()) {
			var entry = pendingIterator.next();
			var removal = entry.getValue();
			if (currentTick > removal.expiryTick) {
				pendingIterator.remove();
				continue;
			}

			var candidate = removal.world.method_14190(entry.getKey());
			// A UUID the world does not currently resolve is kept until its expiry, so it is
			// caught if it reappears.
			if (candidate != null) {
				candidates.add(candidate);
				expiryTicks.add(removal.expiryTick);
			}
		}

		var areaIterator = areaRemovals.iterator();
		while (areaIterator.hasNext()) {
			var removal = areaIterator.next();
			if (currentTick > removal.expiryTick) {
				areaIterator.remove();
				continue;
			}

			for (var candidate :
					removal.world.method_8333(null, removal.area, ShootingStarRemover::shouldSkipRemoval)) {
				candidates.add(candidate);
				expiryTicks.add(removal.expiryTick);
			}
		}

		for (int i = 0; i < candidates.size(); i++) {
			var owner = resolveOwner(candidates.get(i));
			// Only the instance that its world currently maps to the UUID is processed, so stale
			// or detached instances are skipped.
			if (!(owner.method_73183() instanceof class_3218 world)
					|| world.method_14190(owner.method_5667()) != owner) {
				continue;
			}
			removeWithPassengers(world, owner, expiryTicks.get(i));
		}
	}

	private static boolean shouldSkipRemoval(class_1297 entity) {
		// Returns true only when the owner's field_6012 is at most 1, the entity is not a
		// class_1657, and its inner entity is not a class_1657 either. For example, a class_1542
		// whose method_24921 is a class_1657 yields false and is left alone.
		if (resolveOwner(entity).field_6012 <= 1 && !(entity instanceof class_1657)) {
			class_1297 innerEntity = entity instanceof class_1542 itemEntity
					? itemEntity.method_24921()
					: entity instanceof class_1676 projectileEntity ? projectileEntity.method_24921()
					: entity instanceof class_6025 ownerGetter ? ownerGetter.method_35057() : null;
			if (!(innerEntity instanceof class_1657)) {
				return true;
			}
		}
		return false;
	}

	static {
		// Locate Entity's removal reason and change listener fields by type
		Field entityRemovalReasonField = null;
		Field entityLevelCallbackField = null;
		// Fields are matched by type among non-static declared fields. If several match, the last
		// one wins, and if either is missing, class initialization fails.
		for (var field : class_1297.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			if (field.getType() == class_1297.class_5529.class) {
				entityRemovalReasonField = field;
				continue;
			}

			if (field.getType() == class_5569.class) {
				entityLevelCallbackField = field;
			}
		}

		if (entityRemovalReasonField == null || entityLevelCallbackField == null) {
			throw new IllegalStateException("Entity's removal fields not found");
		}

		try {
			entityRemovalReasonField.setAccessible(true);
			entityLevelCallbackField.setAccessible(true);

			// The handles are built once here and reused for every removal.
			removalFieldSetter = MethodHandles.lookup().unreflectSetter(entityRemovalReasonField);
			removalFieldGetter = MethodHandles.lookup().unreflectGetter(entityLevelCallbackField);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
