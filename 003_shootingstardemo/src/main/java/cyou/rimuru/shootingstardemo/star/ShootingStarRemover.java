package cyou.rimuru.shootingstardemo.star;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cyou.rimuru.shootingstardemo.registry.ModDamageTypes;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;

/**
 * Kills players and force removes entities from existing worlds.
 * <p>
 * Entities are taken out of the level together with their passengers;
 * player passengers are only dismounted. <br>
 * Removed entities are remembered by UUID and removed again if they show up
 * in their level before the deadline. <br>
 * The area around each removed entity is watched as well, and fresh entities
 * not owned by a player that appear there are removed until the deadline.
 */
public final class ShootingStarRemover {

    /**
     * The most rounds of damage tried on a player before giving up.
     */
    private static final int HURT_ATTEMPTS = 16;
    // The time entities are searched for, in ticks, before being abandoned.
    private static final int REMOVAL_DELAY_TICKS = 20 * 20;
    // The extra space around the removed entity's bounding box that is watched.
    private static final double INFLATE_RADIUS = 16.0D;
    /**
     * A finite amount far above any health.
     */
    private static final float LETHAL_DAMAGE = 1.0E30F;

    // Removed entities by uuid, kept until their deadline in case they reappear.
    private static final Map<UUID, TimedRemoval> pendingByUuid = new HashMap<>();
    // Areas around removed entities that are watched for new entities until their deadline.
    private static final List<RemovalArea> trackedAreas = new ArrayList<>();
    // Direct accesses to the entity's removal reason and level callback.
    private static final MethodHandle removalReasonSetter;
    private static final MethodHandle levelCallbackGetter;

    static {
        // the fields are looked up by type, as their names differ between mappings
        Field removalField = null;
        Field callbackField = null;
        // Static fields are skipped; if several instance fields share a type, the last one found
        // is used.
        for (Field field : Entity.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (field.getType() == Entity.RemovalReason.class) {
                removalField = field;
            } else if (field.getType() == EntityInLevelCallback.class) {
                callbackField = field;
            }
        }
        // Without both fields nothing can be removed, so class loading fails early.
        if (removalField == null || callbackField == null) {
            throw new IllegalStateException("Entity's removal fields not found");
        }
        try {
            removalField.setAccessible(true);
            callbackField.setAccessible(true);
            removalReasonSetter = MethodHandles.lookup().unreflectSetter(removalField);
            levelCallbackGetter = MethodHandles.lookup().unreflectGetter(callbackField);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    private ShootingStarRemover() {}

    private static Entity unwrapPart(Entity entity) {
        return entity instanceof EnderDragonPart part ? part.parentMob : entity;
    }

    /**
     * Damages the given entity with the given amount of damage or removes it with force.
     * <p>
     * Non-living entities are discarded.
     *
     * @param level The level to access the game from.
     * @param entity The entity to damage or remove.
     * @param starItem The player credited as the cause, may be null.
     * @param damageAmount The amount of damage to deal, if {@link Float#POSITIVE_INFINITY} is used, the entity is forcefully removed.
     * @see #killPlayer(ServerLevel, Player, ServerPlayer)
     * @see #removeEntity(ServerLevel, Entity, ServerPlayer)
     */
    public static void damageOrRemove(ServerLevel level, Entity entity, ServerPlayer starItem, float damageAmount) {
        // Only exactly positive infinity means removal; any finite amount, however large, is dealt
        // as damage.
        if (damageAmount == Float.POSITIVE_INFINITY) {
            removeEntity(level, entity, starItem);
            return;
        }
        if (entity instanceof LivingEntity livingEntity) {
            // A cause that has since been removed is not credited.
            livingEntity.hurtServer(level, ModDamageTypes.createDamageSource(level, ModDamageTypes.SHOOTING_STAR_HIT, starItem != null && !starItem.isRemoved() ? starItem : null), damageAmount);
        } else {
            entity.discard();
        }
    }

    /**
     * Removes the given entity, including its passengers.
     * <p>
     * Entities that are not in a server level are left alone.
     *
     * @param level The level to access the game from.
     * @param entity The entity to remove without any consideration at all.
     * @param starItem The player credited as the cause, may be null.
     */
    public static void removeEntity(ServerLevel level, Entity entity, ServerPlayer starItem) {
        // players are killed instead of removed
        if (entity instanceof Player player) {
            // Players are never taken out of the level, only killed.
            killPlayer(level, player, starItem);
            return;
        }
        // Hitting a dragon part removes the whole dragon.
        Entity target = unwrapPart(entity);
        if (!(target.level() instanceof ServerLevel entityLevel)) {
            return;
        }
        // With the server at tick 1000 the deadline is 1400, and the uuid and area are searched
        // through tick 1400 inclusive.
        int deadline = entityLevel.getServer().getTickCount() + REMOVAL_DELAY_TICKS;
        forceRemove(entityLevel, target, deadline);
        // Each side grows by 16 blocks, so a 1x1x1 box becomes a 33x33x33 watched area.
        AABB scanArea = target.getBoundingBox().inflate(INFLATE_RADIUS);
        // an overlapping area is grown and extended instead of adding a new one
        for (RemovalArea area : trackedAreas) {
            // Only the first overlapping area in the same level is merged; the grown box may then
            // overlap other areas, which stay separate.
            if (area.level == entityLevel && area.area.intersects(scanArea)) {
                // The merged area is the smallest box covering both.
                area.area = area.area.minmax(scanArea);
                area.expiry = deadline;
                return;
            }
        }
        trackedAreas.add(new RemovalArea(entityLevel, scanArea, deadline));
    }

    /**
     * Takes the given entity directly out of its level.
     * <p>
     * Passengers are taken out recursively. Players are not removed,
     * they are kicked off the vehicle instead, and are then left alive.
     *
     * @param level The level of the entity.
     * @param target The entity to take out of the level.
     * @param deadline The tick the entity's uuid is kept searched for until abandoned.
     */
    private static void forceRemove(ServerLevel level, Entity target, int deadline) {
        // The passenger list is copied because stopRiding changes it while it is being walked.
        for (Entity passenger : List.copyOf(target.getPassengers())) {
            if (passenger instanceof Player) {
                // players should not be removed, they should only be kicked from the vehicle
                passenger.stopRiding();
            } else {
                forceRemove(level, unwrapPart(passenger), deadline);
            }
        }
        // The target also leaves its own vehicle before it is taken out.
        target.stopRiding();
        if (target instanceof EnderDragon dragon) {
            EnderDragonFight dragonFight = level.getDragonFight();
            if (dragonFight != null) {
                // The dragon fight is told the dragon was killed, as it would not learn of it
                // otherwise.
                dragonFight.setDragonKilled(dragon);
            }
        }
        // Dragon parts have ids of their own, so they are sent along with the dragon's id.
        IntList ids = new IntArrayList();
        ids.add(target.getId());
        if (target instanceof EnderDragon dragon) {
            for (EnderDragonPart part : dragon.getSubEntities()) {
                ids.add(part.getId());
            }
        }
        // mark the entity as killed and notify its level callback directly
        try {
            // The removal reason is written and the level callback told directly, without going
            // through discard(); a failure here is rethrown as an unchecked exception.
            removalReasonSetter.invoke(target, Entity.RemovalReason.KILLED);
            ((EntityInLevelCallback) levelCallbackGetter.invoke(target)).onRemove(Entity.RemovalReason.KILLED);
        } catch (Throwable error) {
            throw new IllegalStateException("could not take " + target + " out of the world", error);
        }
        // Every player in the level is sent the removal, including the dragon part ids gathered
        // above, so clients drop the entity as well.
        ClientboundRemoveEntitiesPacket packet = new ClientboundRemoveEntitiesPacket(ids);
        for (ServerPlayer player : level.players()) {
            player.connection.send(packet);
        }
        // If the uuid is already pending, the later deadline wins: a stored expiry of 1400 is kept
        // over an incoming 1380.
        pendingByUuid.merge(target.getUUID(), new TimedRemoval(level, deadline), (current, incoming) -> current.expiry >= incoming.expiry ? current : incoming);
    }

    /**
     * This kills the player instead of taking it out of the game.
     *
     * @param level The level to access the game from.
     * @param player The player to kill without hesitation.
     */
    private static void killPlayer(ServerLevel level, Player player, ServerPlayer starItem) {
        DamageSource deathCause = ModDamageTypes.createDamageSource(level, ModDamageTypes.SHOOTING_STAR, starItem != null && !starItem.isRemoved() ? starItem : null);
        // At most HURT_ATTEMPTS rounds, stopping as soon as the player is dead.
        for (int attempt = 0; attempt < HURT_ATTEMPTS; attempt++) {
            if (!player.isAlive()) {
                break;
            }
            // The invulnerable time is reset so each attempt can deal damage.
            player.setInvulnerableTime(0);
            player.hurtServer(level, deathCause, LETHAL_DAMAGE);
            // If the damage did not kill, health is zeroed and death is forced.
            if (player.isAlive()) {
                player.setHealth(0.0F);
                player.die(deathCause);
            }
        }
    }

    /**
     * Removes again entities that were taken out of the game earlier and
     * showed up in their level again, as well as fresh unowned entities in
     * the tracked areas. Clears expired tracking data.
     * @param server The server to access the game from.
     */
    public static void tick(MinecraftServer server) {
        if (pendingByUuid.isEmpty() && trackedAreas.isEmpty()) {
            return;
        }
        int now = server.getTickCount();
        List<Entity> targets = new ArrayList<>();
        List<Integer> deadlines = new ArrayList<>();
        // entities remembered by uuid that are present in their level again
        Iterator<Map.Entry<UUID, TimedRemoval>> known = pendingByUuid.entrySet().iterator();
        while (known.hasNext()) {
            Map.Entry<UUID, TimedRemoval> entry = known.next();
            TimedRemoval tracking = entry.getValue();
            // An entry is dropped only once the current tick has passed its deadline.
            if (now > tracking.expiry) {
                known.remove();
                continue;
            }
            Entity entity = tracking.level.getEntity(entry.getKey());
            if (entity != null) {
                targets.add(entity);
                deadlines.add(tracking.expiry);
            }
        }
        // fresh entities without a player owner inside the tracked areas
        Iterator<RemovalArea> areas = trackedAreas.iterator();
        while (areas.hasNext()) {
            RemovalArea tracking = areas.next();
            if (now > tracking.expiry) {
                areas.remove();
                continue;
            }
            // No entity is excluded from the search; the filter alone decides.
            for (Entity entity : tracking.level.getEntities((Entity) null, tracking.area, ShootingStarRemover::isUnownedRecent)) {
                targets.add(entity);
                deadlines.add(tracking.expiry);
            }
        }
        // Removal waits until both scans are done, because forceRemove writes to pendingByUuid and
        // changing it during the scan above would break its iterator.
        for (int i = 0; i < targets.size(); i++) {
            Entity target = unwrapPart(targets.get(i));
            // Only the instance the level currently holds under that uuid is taken out.
            if (target.level() instanceof ServerLevel level && level.getEntity(target.getUUID()) == target) {
                forceRemove(level, target, deadlines.get(i));
            }
        }
    }

    /**
     * Whether the given entity is not a player, at most one tick old and not owned by a player.
     */
    private static boolean isUnownedRecent(Entity entity) {
        // A dragon part takes its age from the dragon, so only entities at most one tick old pass,
        // such as ones that spawned since the last tick.
        if (unwrapPart(entity).tickCount > 1 || entity instanceof Player) {
            return false;
        }
        Object owner;
        if (entity instanceof ItemEntity item) {
            owner = item.getOwner();
        } else if (entity instanceof Projectile projectile) {
            owner = projectile.getOwner();
        } else if (entity instanceof OwnableEntity ownable) {
            owner = ownable.getOwner();
        } else {
            owner = null;
        }
        // An entity without an owner counts as unowned.
        return !(owner instanceof Player);
    }

    /**
     * Areas are changed in place when merged, so their box and expiry are not final.
     */
    private static final class RemovalArea {
        final ServerLevel level;
        AABB area;
        int expiry;

        RemovalArea(ServerLevel level, AABB area, int expiry) {
            this.level = level;
            this.area = area;
            this.expiry = expiry;
        }
    }

    // The level is kept for the entity lookup by uuid.
    private record TimedRemoval(ServerLevel level, int expiry) {}
}
