package cyou.rimuru.shootingstardemo.star;

import cyou.rimuru.shootingstardemo.magic.VortexCast;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Launches star strikes and holds the shared helpers for targeting, impact and moving the shooter
 * out of the strike zone.
 */
public final class StrikeEvacuator {

    private static final double SEARCH_RANGE = 25.0;
    private static final int HIGHLIGHT_COLOR = 0xFF3348;

    private StrikeEvacuator() {
    }

    /**
     * Launches {@code starType}'s strike for the shooter. {@code false} (and an action-bar note)
     * means that type's strike is already on its way for this shooter.
     */
    public static boolean launchStrike(ServerPlayer shooter, StarType starType, VortexCast cast) {
        // Only one strike per star type may be in flight for a shooter; a repeat launch is refused
        // before anything is registered.
        if (cyou.rimuru.shootingstardemo.spell.SpellEngine.isActiveFor(starType, shooter.getUUID())) {
            cyou.rimuru.shootingstardemo.magic.MagicMessages.sendActionBar(shooter, starType.displayName + " is already on its way");
            return false;
        }
        // One seed is drawn per launch and handed to the spell, so every strike gets its own
        // random sequence.
        long seed = shooter.getRandom().nextLong();
        switch (starType) {
            case GUNGNIR -> cyou.rimuru.shootingstardemo.spell.SpellEngine.register(
                    new GungnirSpell(shooter,
                            cyou.rimuru.shootingstardemo.spell.SpellEngine.findAimPoint(shooter, 420.0, 260.0),
                            seed, cast));
            case SEVEN_STARS -> cyou.rimuru.shootingstardemo.spell.SpellEngine.register(
                    new SevenStarsSpell(shooter,
                            cyou.rimuru.shootingstardemo.spell.SpellEngine.findAimPoint(shooter, 320.0, 400.0),
                            seed, cast));
            case TESSERACT -> cyou.rimuru.shootingstardemo.spell.SpellEngine.register(
                    new TesseractCarver(shooter,
                            cyou.rimuru.shootingstardemo.spell.SpellEngine.findAimPoint(shooter, 320.0, 200.0),
                            seed, cast));
            // Any star type without its own case falls back to a plain shooting star, using the
            // same aim parameters as Gungnir.
            default -> cyou.rimuru.shootingstardemo.spell.SpellEngine.register(
                    new ShootingStarSpell(shooter,
                            cyou.rimuru.shootingstardemo.spell.SpellEngine.findAimPoint(shooter, 420.0, 260.0),
                            seed, cast));
        }
        return true;
    }

    static boolean isCreativeOrSpectator(ServerPlayer player) {
        return player.isCreative() || player.isSpectator();
    }

    /**
     * Whether an entity can be struck: a living player not in creative or spectator mode, or any
     * other entity that is not removed and carries no creative or spectator player.
     */
    static boolean isValidTarget(Entity entity, ServerPlayer shooter) {
        if (entity instanceof Player player) {
            return !isCreativeOrSpectator(player) && player.isAlive();
        }
        // Indirect passengers include riders of riders, so a vehicle carrying a creative or
        // spectator player anywhere in its stack is never struck.
        for (Entity passenger : entity.getIndirectPassengers()) {
            if (passenger instanceof Player playerPassenger && isCreativeOrSpectator(playerPassenger)) {
                return false;
            }
        }
        return !entity.isRemoved();
    }

    private static boolean isCreativeOrSpectator(Player player) {
        return player.isCreative() || player.isSpectator();
    }

    /**
     * Applies the impact to the target, crediting the shooter unless the shooter is the target.
     */
    static void playEffectFor(ServerLevel level, Entity target, ServerPlayer shooter, float playerDamage) {
        // A null cause keeps self-inflicted impact from being credited to the shooter.
        Entity cause = (target == shooter) ? null : shooter;
        ShootingStarRemover.damageOrRemove(level, target, cause, playerDamage);
    }

    /**
     * Moves a creative or spectator shooter standing inside the strike disc around {@code aim} to a
     * spot outside it, with particles, sounds and a subtitle.
     * @return the block below the shooter when no spot was found, else {@code null}
     */
    static BlockPos evacuate(ServerPlayer shooter, Vec3 aim, double playerRadius, int shelterHeight) {
        // The disc reaches 3 blocks past the player radius, e.g. radius 6 gives disc 9, and the
        // search ring runs from 9 to 34.
        double disc = playerRadius + 3.0;
        // Survival shooters are never moved, and distance is horizontal only, so height above the
        // aim point does not matter.
        if (!isCreativeOrSpectator(shooter)
                || Math.hypot(shooter.getX() - aim.x, shooter.getZ() - aim.z) >= disc) {
            return null;
        }

        Vec3 from = shooter.position();
        Vec3 to = cyou.rimuru.shootingstardemo.spell.Evacuation.teleportAround(shooter, aim, disc, disc + 25.0, shelterHeight);
        if (to != null) {
            spawnEvacuationEffects(shooter, from, to);
            return null;
        }
        // Returns the block under the shooter's feet when no spot was found.
        return BlockPos.containing(shooter.getX(), shooter.getY() - 1.0, shooter.getZ());
    }

    private static void spawnEvacuationEffects(ServerPlayer shooter, Vec3 from, Vec3 to) {
        ServerLevel level = shooter.level();
        var red = new net.minecraft.core.particles.DustParticleOptions(HIGHLIGHT_COLOR, 0.8f);
        var bright = new net.minecraft.core.particles.DustParticleOptions(0xFFD6DC, 0.6f);
        // Particles mark only the departure point, at about chest height; the sound plays at both
        // ends.
        level.sendParticles(red, true, false, from.x, from.y + 1.0, from.z, 60, 0.3, 0.8, 0.3,
                0.02);
        level.sendParticles(bright, true, false, from.x, from.y + 1.0, from.z, 20, 0.2, 0.8, 0.2,
                0.01);
        for (Vec3 spot : new Vec3[]{from, to}) {
            level.playSound(null, spot.x, spot.y, spot.z,
                    cyou.rimuru.shootingstardemo.registry.ModSounds.STAR_EVAC, net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 1.0f);
        }
        // Fade timings in ticks are 2 in, 30 stay and 12 out.
        shooter.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(2, 30, 12));
        shooter.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                net.minecraft.network.chat.Component.literal("EVAC // CLEAR OF THE STRIKE ZONE")
                        .withColor(HIGHLIGHT_COLOR)));
        // The client shows a subtitle only when a title is sent, so an empty title follows the
        // subtitle.
        shooter.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                net.minecraft.network.chat.Component.empty()));
    }
}
