/*
 * The entry point for casting. tryLaunch refuses a star the player already has running; otherwise
 * it builds the matching spell with a picked target and a random seed, then hands it to
 * SpellManager. The package-level helpers are shared by the spell classes. They decide which
 * entities may be hit and route damage through StarDamage. For creative or spectator casters
 * inside a strike zone, they move the caster with WeightlessSpell and play departure effects.
 */
package cyou.rimuru.shootingstardemo.star;

import cyou.rimuru.shootingstardemo.magic.MagicMessages;
import cyou.rimuru.shootingstardemo.magic.MagicTuning;
import cyou.rimuru.shootingstardemo.registry.BlockRegistry;
import cyou.rimuru.shootingstardemo.spell.SpellHelper;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import cyou.rimuru.shootingstardemo.spell.WeightlessSpell;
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
 * Validates a launch request and starts the matching spell instance.
 */
public final class StarLauncher {
    /**
     * Extra blocks beyond the firing radius at which WeightlessSpell places its landing ring.
     */
    private static final double LANDING_MARGIN = 25.0;
    private static final int STRIKE_COLOR = 0xFF3348;

    private StarLauncher() {
    }

    public static boolean tryLaunch(class_3222 player, ShootingStar chosenStar, MagicTuning tuning) {
        // Allows one active instance per star and player UUID. A repeat cast gets a status message
        // and returns false.
        if (SpellManager.isActive(chosenStar, player.method_5667())) {
            MagicMessages.sendStatus(player, chosenStar.label + " is already on its way");
            return false;
        }

        long seed = player.method_59922().method_43055();
        // THE_SHOOTING_STAR has no case of its own and falls to default. GUNGNIR and default pass
        // (420, 260) to pickTarget, SEVEN_STARS passes (320, 400) and TESSERACT passes (320, 200).
        switch (chosenStar) {
            case GUNGNIR -> SpellManager
                .start(new GungnirSpell(player, SpellManager.pickTarget(player, 420.0, 260.0), seed, tuning));
            case SEVEN_STARS -> SpellManager.start(
                new SevenStarsSpell(player, SpellManager.pickTarget(player, 320.0, 400.0), seed, tuning));
            case TESSERACT -> SpellManager.start(
                new Tesseract(player, SpellManager.pickTarget(player, 320.0, 200.0), seed, tuning));
            default -> SpellManager.start(new DefaultStarSpell(player,
                SpellManager.pickTarget(player, 420.0, 260.0), seed, tuning));
        }
        // Returns true once start is called, whatever the spell does afterward.
        return true;
    }

    static boolean isSafeTarget(class_1297 entity, class_3222 launcher) {
        // A player is a target only when alive and neither creative nor spectator. Passengers are
        // not checked for players.
        if (entity instanceof class_1657 player) {
            return !isCreativeOrSpectator(player) && player.method_5805();
        }
        // Mounts carrying a creative/spectator rider are spared too.
        for (class_1297 passenger : entity.method_5736()) {
            if (passenger instanceof class_1657 rider && isCreativeOrSpectator(rider))
                return false;
        }
        // A non-player with no protected rider is a target unless method_31481 is true.
        return !entity.method_31481();
    }

    private static boolean isCreativeOrSpectator(class_1657 player) {
        return player.method_7337() || player.method_7325();
    }

    /**
     * Same two checks as the private overload. Overload resolution picks this one whenever the
     * argument is typed class_3222.
     */
    static boolean isCreativeOrSpectator(class_3222 player) {
        return player.method_7337() || player.method_7325();
    }

    static void hurtEntity(class_3218 level, class_1297 target, class_3222 caster, float damage) {
        // Self-damage passes a null attacker, so the caster is not credited as hitting themselves.
        StarDamage.apply(level, target, target == caster ? null : caster, damage);
    }

    /**
     * Returns a position only for a creative or spectator player inside radius + 3 when no landing
     * is found; it is then the block under the feet. Every other path returns null, including a
     * successful move. Example: radius 10 gives firingRadius 13, and landings are sought 38 blocks
     * from the center.
     */
    static class_2338 findStrikePosition(class_3222 player, class_243 center, double radius, int hoverTicks) {
        double firingRadius = radius + 3.0;
        if (isCreativeOrSpectator(player)) {
            if (Math.hypot(player.method_23317() - center.field_1352,
                player.method_23321() - center.field_1350) >= firingRadius)
                return null;
            // The departure point is captured before teleportNearTarget moves the player, so the
            // effects can be drawn where the player started.
            class_243 start = player.method_19538();
            class_243 end = WeightlessSpell.teleportNearTarget(player, center, firingRadius,
                firingRadius + LANDING_MARGIN, hoverTicks);
            if (end != null) {
                playStrikeEffects(player, start, end);
                return null;
            }
            return class_2338.method_49637(player.method_23317(), player.method_23318() - 1.0,
                player.method_23321());
        }
        return null;
    }

    /** Opening effects: departure burst at dash start, sounds at both ends and the "EVAC" subtitle. */
    private static void playStrikeEffects(class_3222 player, class_243 start, class_243 end) {
        class_3218 level = player.method_51469();
        class_2390 trailDust = SpellHelper.createDustOptions(STRIKE_COLOR, 0.8F);
        class_2390 paleDust = SpellHelper.createDustOptions(0xFFD6DC, 0.6F);
        // Two bursts, 60 red and 20 pale, are centered 1 block above the departure feet position.
        SpellHelper.spawnParticlesForAll(level, trailDust, start.field_1352, start.field_1351 + 1.0, start.field_1350,
            60, 0.3, 0.8, 0.3, 0.02);
        SpellHelper.spawnParticlesForAll(level, paleDust, start.field_1352, start.field_1351 + 1.0, start.field_1350,
            20, 0.2, 0.8, 0.2, 0.01);
        // Plays the same sound at departure and arrival, passing null in the player slot.
        for (class_243 point : new class_243[]{start, end}) {
            level.method_43128(null, point.field_1352, point.field_1351, point.field_1350,
                BlockRegistry.TELEPORT_SOUND, class_3419.field_15248, 1.2F, 1.0F);
        }

        // Fade timing of 2, 30 and 12 ticks goes first, then the subtitle text, then an empty
        // title, which sets off the display.
        player.field_13987.method_14364(new class_5905(2, 30, 12));
        player.field_13987.method_14364(new class_5903(class_2561.method_43470("EVAC // CLEAR OF THE STRIKE ZONE")
            .method_27694(style -> style.method_36139(STRIKE_COLOR))));
        player.field_13987.method_14364(new class_5904(class_2561.method_43473()));
    }
}
