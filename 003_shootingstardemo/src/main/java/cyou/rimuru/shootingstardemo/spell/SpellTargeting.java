package cyou.rimuru.shootingstardemo.spell;

import java.util.ArrayList;
import java.util.List;

import cyou.rimuru.shootingstardemo.registry.ModDamageTypes;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Targeting, damage and broadcast helpers shared by the spells.
public final class SpellTargeting {
	/// Minimum radius for spell packet broadcasts.
	public static final double DEFAULT_RANGE = 512.0;

	private SpellTargeting() {
	}

	/// Living, non-spectator entities other than armor stands are targets, except the caster,
	/// entities sharing the caster's vehicle and the caster's own pets. Other players stay targets.
	public static boolean isValidTarget(Entity entity, ServerPlayer caster) {
		// Armor stands are LivingEntity, so they must be excluded by name.
		if (!(entity instanceof LivingEntity living) || !living.isAlive() || entity instanceof ArmorStand) {
			return false;
		}
		if (entity.isSpectator()) {
			return false;
		}
		// Without a caster, only the liveness, armor stand and spectator checks apply.
		if (caster != null) {
			if (entity == caster || entity.isPassengerOfSameVehicle(caster)) {
				return false;
			}
			// Pets owned by the caster are spared.
			if (entity instanceof OwnableEntity ownable && ownable.getOwnerReference() != null
					&& caster.getUUID().equals(ownable.getOwnerReference().getUUID())) {
				return false;
			}
		}
		return true;
	}

	/// Whether the entity is one of the vanilla bosses.
	public static boolean isBoss(LivingEntity entity) {
		return entity instanceof EnderDragon
				|| entity instanceof WitherBoss
				|| entity instanceof ElderGuardian
				|| entity instanceof Warden;
	}

	public static void damageEntity(ServerLevel level, LivingEntity target, ServerPlayer caster, ResourceKey<DamageType> damageType, float amount) {
		target.hurtServer(level, ModDamageTypes.createDamageSource(level, damageType, caster), amount);
	}

	/// Returns every valid target whose position lies within `radius` of `center`.
	public static List<LivingEntity> getTargetsNear(ServerLevel level, Vec3 center, double radius, ServerPlayer caster) {
		// The box is a cube of side 2 × radius. The distance check trims it to a sphere measured
		// at the entity's feet position.
		AABB box = AABB.ofSize(center, radius * 2, radius * 2, radius * 2);
		double radiusSq = radius * radius;
		List<LivingEntity> result = new ArrayList<>();
		for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, entity -> isValidTarget(entity, caster))) {
			if (living.position().distanceToSqr(center) <= radiusSq) {
				result.add(living);
			}
		}
		return result;
	}

	/// Short Resistance V and Fire Resistance for the player.
	public static void applyProtection(ServerPlayer player) {
		// 40 ticks is two seconds, and amplifier 4 is level V. The effects are ambient and hidden
		// as particles but keep their icon.
		player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 4, true, false, true));
		player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, true, false, true));
	}

	/// Whether this world lets mobs damage blocks.
	public static boolean isMobGriefingEnabled(ServerLevel level) {
		return level.getGameRules().get(GameRules.MOB_GRIEFING);
	}

	/// Topmost surface-blocking y of a column, ignoring leaves.
	public static int getTopY(ServerLevel level, int x, int z) {
		return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
	}

	public static void broadcast(ServerLevel level, Vec3 center, CustomPacketPayload payload) {
		broadcastWithin(level, center, DEFAULT_RANGE, payload);
	}

	public static void broadcastWithin(ServerLevel level, Vec3 center, double radius, CustomPacketPayload payload) {
		// The radius can only widen the audience: anything under DEFAULT_RANGE is raised to 512.
		for (ServerPlayer player : PlayerLookup.around(level, center, Math.max(radius, DEFAULT_RANGE))) {
			ServerPlayNetworking.send(player, payload);
		}
	}
}
