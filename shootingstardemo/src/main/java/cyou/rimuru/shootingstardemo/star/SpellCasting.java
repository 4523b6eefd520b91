package cyou.rimuru.shootingstardemo.star;

import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.magic.SpellCaster;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import cyou.rimuru.shootingstardemo.spell.TeleportHelper;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;

/**
 * Casting and hit helpers shared by the star spells.
 */
public final class SpellCasting {
    private SpellCasting() {}

    private static final double RAY_EXTRA_RANGE = 25;
    private static final int SHOCK_COLOR = 0xFF3348;

    /** Starts {@code model} for the caster unless one is already active for them. */
    public static boolean tryCast(class_3222 caster, ShootingStarModel model, PowerLevel power) {
        // Only one active spell per model and caster. A second cast is refused with a message and
        // returns false, so callers can tell that nothing started.
        if (SpellManager.hasActiveSpellFor(model, caster.method_5667())) {
            SpellCaster.sendMessage(caster, model.displayName + " is already on its way");
            return false;
        }
        // The seed becomes the spell's start-time argument. TesseractCarver hashes it for every
        // roll, so the same seed gives the same carve.
        long seed = caster.method_59922().method_43055();
        switch (model) {
            case GUNGNIR -> SpellManager.addSpell(new GungnirSpell(caster,
                    SpellManager.computeLandingPos(caster, 420.0, 260.0), seed, power));
            case SEVEN_STARS -> SpellManager.addSpell(new SevenStarsSpell(caster,
                    SpellManager.computeLandingPos(caster,
                            SevenStarsSpell.BASE_RANGE, SevenStarsSpell.SEVEN_STARS_RANGE), seed, power));
            case TESSERACT -> SpellManager.addSpell(new TesseractCarver(caster,
                            SpellManager.computeLandingPos(caster, 320.0, 200.0), seed, power));
            // Every model not named above falls through to the plain shooting star.
            default -> SpellManager.addSpell(new ShootingStarSpell(caster,
                    SpellManager.computeLandingPos(caster,
                            ShootingStarSpell.TRAIL_RANGE,
                            ShootingStarSpell.SEARCH_RANGE), seed, power));
        }

        return true;
    }

    /** Whether {@code entity} may be hit: a living player that is not exempt,
     *  or a live entity that carries no exempt player. */
    static boolean isSafeTarget(class_1297 entity, class_3222 caster) {
        // Players are judged only by mode and liveness; their passengers are not looked at.
        if (entity instanceof class_1657 player) {
            return !isPlayerCreativeOrSpectator(player) && player.method_5805();
        }
        // A non-player entity is spared when any creative or spectator player rides it.
        for (class_1297 passenger : entity.method_5736()) {
            if (passenger instanceof class_1657 rider && isPlayerCreativeOrSpectator(rider)) return false;
        }
        return !entity.method_31481();
    }

    static boolean isCreativeOrSpectator(class_3222 player) {
        return player.method_68878() || player.method_7325();
    }

    /**
     * Same test as isCreativeOrSpectator, but on the base player type so passengers can be
     * checked.
     */
    private static boolean isPlayerCreativeOrSpectator(class_1657 player) {
        return player.method_68878() || player.method_7325();
    }

    static void sendHitEffect(class_3218 world, class_1297 entity, class_3222 caster, float power) {
        // The caster is passed as the source, except when the caster is the one hit; then null is
        // passed.
        ShootingStarRemover.damageOrRemove(world, entity, entity == caster ? null : caster, power);
    }

    /** Moves a creative or spectator {@code player} clear of {@code epicenter} when they stand within
     *  {@code power + 3} of it, searching out to a further 25 blocks. Returns
     *  {@code null} when no move was needed or the player was moved, otherwise
     *  the block under the player. */
    static class_2338 findSafeSpot(class_3222 player, class_243 epicenter, double power, int steps) {
        // Worked numbers: power 10 gives a safe radius of 13, and the search runs from 13 out to
        // 38 blocks.
        double safeRadius = power + 3;
        // Distance is horizontal only. Players who are not in creative or spectator return null at
        // once and are never moved.
        if (!isCreativeOrSpectator(player)
                || Math.hypot(player.method_23317() - epicenter.field_1352,
                              player.method_23321() - epicenter.field_1350) >= safeRadius) return null;

        // Taken before the teleport so the departure effects play where the player stood.
        class_243 origin = player.method_73189();
        class_243 dest = TeleportHelper.teleportPlayer(player,
                epicenter, safeRadius, safeRadius + RAY_EXTRA_RANGE, steps);
        if (dest != null) {
            playTeleportEffect(player, origin, dest);
            return null;
        }
        // No destination was found: returns the block under the player's feet.
        return class_2338.method_49637(player.method_23317(), player.method_23318() - 1, player.method_23321());
    }

    /** Evacuation effects: particles at the departure spot, a sound at both
     *  spots, and a title for the player. */
    private static void playTeleportEffect(class_3222 player, class_243 from, class_243 to) {
        class_3218 world = player.method_51469();
        class_2390 shock = new class_2390(SHOCK_COLOR, 0.8f);
        class_2390 pale = new class_2390(0xFFD6DC, 0.6f);
        world.method_14199(shock, true, false,
                from.field_1352, from.field_1351 + 1, from.field_1350, 60, 0.3, 0.8, 0.3, 0.02);
        world.method_14199(pale, true, false,
                from.field_1352, from.field_1351 + 1, from.field_1350, 20, 0.2, 0.8, 0.2, 0.01);

        // Sound at both spots, so listeners near either one hear it.
        for (class_243 spot : new class_243[]{from, to}) {
            world.method_43128(null, spot.field_1352, spot.field_1351, spot.field_1350,
                    ModSounds.STAR_EVAC, class_3419.field_15248, 1.2f, 1f);
        }

        player.field_13987.method_14364(new class_5905(2, 30, 12));
        player.field_13987.method_14364(new class_5903(
                class_2561.method_43470("EVAC // CLEAR OF THE STRIKE ZONE").method_54663(SHOCK_COLOR)));
        player.field_13987.method_14364(new class_5904(
                class_2561.method_43473()));
    }
}
