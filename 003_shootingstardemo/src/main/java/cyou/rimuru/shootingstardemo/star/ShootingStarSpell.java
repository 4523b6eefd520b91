/*
 * A single large impact at the target. The constructor pins a chunk area around the target, and at
 * CAST_TICK (31) the evacuator supplies target2. At CRATER_TICK (352) one StarCarver is built from
 * target, power and target2, and it is advanced every step until done. From 352 until FADE_END
 * (486), damage is applied on even offsets with radius fadeAt(tick, power), and the ticket is
 * dropped once the carver finishes.
 */
package cyou.rimuru.shootingstardemo.star;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import cyou.rimuru.shootingstardemo.magic.CastContext;
import cyou.rimuru.shootingstardemo.spell.Spell;
import cyou.rimuru.shootingstardemo.spell.SpellTargeting;

public final class ShootingStarSpell extends Spell {
    /**
     * Used for both the constructor's wide ticket and the carver's per-chunk radius-0 tickets.
     */
    private static final TicketType TICKET_TYPE = Registry.register(
            BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("shooting_star_demo", "shooting_star"),
            new TicketType(0L, 2));

    public static final double TRAIL_LENGTH = 200.0D;
    public static final int FLIGHT_DELAY = 5;
    public static final int BLAST_TICK = FLIGHT_DELAY + 2;
    public static final int SOUND_TICK = 9;
    public static final int CAST_TICK = 31;
    /**
     * 31 + 283 = 314; CRATER_TICK is then 352, FADE_START 462 and FADE_END 486.
     */
    public static final int IMPACT_START = CAST_TICK + 283;
    public static final int CRATER_TICK = IMPACT_START + 38;
    public static final int FADE_START = CRATER_TICK + 110;
    public static final int FADE_END = FADE_START + 24;
    public static final int END_TICK = 526;
    public static final double MIN_RADIUS = 260.0D;
    public static final double MAX_RADIUS = 420.0D;

    public final double power;
    private final int ticketRadius;
    private final ChunkPos center;
    /**
     * Set only at CAST_TICK when a caster exists; otherwise it stays null when passed to the
     * carver.
     */
    private BlockPos target2;
    private boolean ticketActive = true;
    private StarCarver crater;

    public ShootingStarSpell(ServerPlayer caster, Vec3 target, long startGameTime, CastContext context) {
        super(SpellType.THE_SHOOTING_STAR, caster, caster.position(), target, startGameTime, false,
                context);
        this.power = context.power();
        // With power 300: ceil(316/16) = 20 chunks. The cap of 32 applies once power exceeds 496.
        this.ticketRadius = Math.min((int) Math.ceil((power + 16.0D) / 16.0D),
                32);
        this.center = ChunkPos.containing(BlockPos.containing(target));
        level.getChunkSource().addTicketWithRadius(TICKET_TYPE, center, ticketRadius);
    }

    public static void warmUp() {
    }

    /**
     * Damage radius at the given tick: none before the crater forms, the full radius until
     * the fade starts, then easing out to zero.
     */
    public static double fadeAt(double tick, double outerRadius) {
        if (tick < CRATER_TICK) {
            return 0.0D;
        }
        if (tick < FADE_START) {
            return outerRadius;
        }
        // At tick 474, fade = 0.5, so the radius is 0.5^1.6 ≈ 0.33 of outerRadius; at 486 it
        // reaches 0.
        double fade = Mth.clamp((tick - FADE_START) / 24.0D, 0.0D, 1.0D);
        return outerRadius * Math.pow(1.0D - fade, 1.6D);
    }

    @Override
    public double getViewDistance() {
        return power + 400.0D;
    }

    @Override
    protected void applyStep(int stepTick) {
        if (caster != null && stepTick % 10 == 0) {
            SpellTargeting.applyProtection(caster);
        }
        if (stepTick == CAST_TICK && caster != null) {
            // 495 is passed through toSteps before reaching the evacuator.
            target2 = StrikeEvacuator.evacuate(caster, target, power, toSteps(495));
        }
        if (stepTick == CRATER_TICK) {
            crater = new StarCarver(level, target, power, target2)
                    .setListener(new StarCarver.ChunkListener() {
                        @Override public void onAdd(ChunkPos chunk) {
                            level.getChunkSource().addTicketWithRadius(TICKET_TYPE, chunk, 0);
                        }

                        @Override public void onRemove(ChunkPos chunk) {
                            level.getChunkSource().removeTicketWithRadius(TICKET_TYPE, chunk, 0);
                        }
                    });
        }
        if (crater != null && !crater.isDone2()) {
            crater.carveAll();
        }
        // power doubles as the damage radius. All entities are eligible on the first crater tick
        // and every 10 steps after; on other even steps only living ones are.
        if (stepTick >= CRATER_TICK && stepTick < FADE_END && (stepTick - CRATER_TICK) % 2 == 0) {
            double damageRadius = fadeAt(stepTick, power);
            damageArea(damageRadius, stepTick == CRATER_TICK
                    || (stepTick - CRATER_TICK) % 10 == 0);
        }
        // Release only after the crater tick, once the carver reports done or was never created.
        if (ticketActive && stepTick > CRATER_TICK && (crater == null || crater.isDone2())) {
            releaseTicket();
        }
    }

    private void damageArea(double radius, boolean hurtEveryone) {
        // Skips the nearly-zero radii at the tail of the fade.
        if (radius <= 0.5D) {
            return;
        }
        AABB box = new AABB(target.x - radius, level.getMinY() - 64, target.z - radius,
                target.x + radius, level.getMaxY() + 64, target.z + radius);
        List<Entity> entities = level.getEntities((Entity) null, box,
                entity -> Mth.square(entity.getX() - target.x) + Mth.square(entity.getZ() - target.z)
                        <= radius * radius);
        for (Entity entity : entities) {
            if (hurtEveryone || entity instanceof LivingEntity) {
                if (StrikeEvacuator.isValidTarget(entity, caster)) {
                    StrikeEvacuator.playEffectFor(level, entity, caster, pacing.damage());
                }
            }
        }
    }

    /**
     * Guarded so the ticket is removed once even though applyStep and onFinish both call this.
     */
    private void releaseTicket() {
        if (ticketActive) {
            ticketActive = false;
            level.getChunkSource().removeTicketWithRadius(TICKET_TYPE, center, ticketRadius);
        }
    }

    @Override
    protected void onFinish() {
        StarCarver.release(crater);
        releaseTicket();
    }
}
