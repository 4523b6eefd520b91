/*
 * Entry points used when a shooting star is cast and while it runs. cast refuses a second cast of
 * the same weapon by the same player. Otherwise it picks the spell class for the weapon, aims it
 * with that weapon's ranges and registers it. The spells call canTarget and hurtTarget for every
 * entity they hit, and ShootingStarSpell calls findStrikePoint once to move a nearby hidden caster
 * out of the blast.
 */
package cyou.rimuru.shootingstardemo.star;

import cyou.rimuru.shootingstardemo.magic.MagicContext;
import cyou.rimuru.shootingstardemo.magic.SkillManager;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;

// Cast-time helpers shared by every shooting star: gating, the target-filtered hurt, the weapon
// dispatch, and moving the caster out of the strike zone.
public final class SpellCasting {

  private static final double EVAC_RADIUS = 25.0;
  private static final int EVAC_COLOR = 0xFF3348;

  private SpellCasting() {}

  // Cast a weapon: the duplicate check, then the dispatch with each weapon's aim ranges.
  public static boolean cast(class_3222 player, ShootingStarWeapon weapon, MagicContext magic) {
    // The check is keyed by weapon and the caster's method_5667 value, so different weapons can
    // run at the same time.
    if (SpellManager.isCastingBy(weapon, player.method_5667())) {
      SkillManager.sendMessage(player, weapon.designation + " is already on its way");
      return false;
    }

    // One random long from the caster's generator seeds the new spell.
    long seed = player.method_6051().method_43055();
    switch (weapon) {
      case GUNGNIR -> SpellManager.register(new GungnirSpell(
          player, SpellManager.findAimPoint(player,
          420.0, 260.0), seed, magic));
      case SEVEN_STARS -> SpellManager.register(new SevenStarsSpell(
          player, SpellManager.findAimPoint(player,
          SevenStarsSpell.CAST_RANGE, SevenStarsSpell.RANGE_BASE), seed, magic));
      case TESSERACT -> SpellManager.register(new TesseractSpell(
          player, SpellManager.findAimPoint(player,
          320.0, 200.0), seed, magic));
      // Any weapon not named above falls back to a single ShootingStarSpell.
      default -> SpellManager.register(new ShootingStarSpell(
          player, SpellManager.findAimPoint(player,
          ShootingStarSpell.CAST_RANGE, ShootingStarSpell.RANGE_BASE), seed, magic));
    }
    // false comes back only in the duplicate case above.
    return true;
  }

  static boolean isHidden(class_3222 player) {
    return player.method_7337() || player.method_7325();
  }

  // Creative and spectator players, and entities carrying one, are never hit
  static boolean canTarget(class_1297 entity, class_3222 player) {
    if (entity instanceof class_1657 target) {
      // A player is skipped when hidden or when method_5805 is false.
      return !isAdventureOrSpectator(target) && target.method_5805();
    }
    // Any other entity is spared if one of its passengers is a hidden player; otherwise it is hit
    // unless method_31481 is true.
    for (var passenger : entity.method_5736()) {
      if (passenger instanceof class_1657 p && isAdventureOrSpectator(p)) return false;
    }
    return !entity.method_31481();
  }

  private static boolean isAdventureOrSpectator(class_1657 p) {
    return p.method_7337() || p.method_7325();
  }

  static void hurtTarget(class_3218 world, class_1297 entity, class_3222 player, float damage) {
    // The caster hitting themselves gets no attacker
    StarDamage.hurt(world, entity, entity == player ? null : player, damage);
  }

  // Moves a creative or spectator caster standing near the target out of the strike zone.
  // Returns the block under the caster if no evacuation spot was found, else null.
  static class_2338 findStrikePoint(
      class_3222 player, class_243 target, double radius, int castTicks) {
    // With a radius of 20 the ring sits at 23 and the landing search runs from 23 to 48 blocks.
    double ringRange = radius + 3;
    // Visible casters, and hidden casters already outside the ring, need no move and get null.
    if (!isHidden(player) || Math.hypot(player.method_23317() - target.field_1352, player.method_23321() - target.field_1350) >= ringRange) {
      return null;
    }
    class_243 from = player.method_19538();
    class_243 evacuation = cyou.rimuru.shootingstardemo.spell.WeightlessSpells.teleportToward(
        player, target, ringRange, ringRange + EVAC_RADIUS, castTicks);
    if (evacuation != null) {
      playEvacEffects(player, from, evacuation);
      return null;
    }
    // When no spot is found, the fallback is the block one below the caster's position.
    return class_2338.method_49637(player.method_23317(), player.method_23318() - 1, player.method_23321());
  }

  private static void playEvacEffects(class_3222 player, class_243 from, class_243 to) {
    class_3218 world = player.method_51469();
    // Two colour bursts at the starting point, then the evacuation sound at both the start and the
    // destination.
    var start = cyou.rimuru.shootingstardemo.spell.SpellHelper.particleColor(EVAC_COLOR, 0.8f);
    var origin = cyou.rimuru.shootingstardemo.spell.SpellHelper.particleColor(0xFFD6DC, 0.6f);
    cyou.rimuru.shootingstardemo.spell.SpellHelper.sendParticles(world, start, from.field_1352, from
        .field_1351 + 1, from
    .field_1350, 60, 0.3, 0.8, 0.3, 0.02);
    cyou.rimuru.shootingstardemo.spell.SpellHelper.sendParticles(world, origin, from.field_1352, from
        .field_1351 + 1, from
    .field_1350, 20, 0.2, 0.8, 0.2, 0.01);
    for (var at : new class_243[]{from, to}) {
      world.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
          ModSounds.STAR_EVAC, class_3419.field_15248, 1.2f, 1.0f);
    }
    // The caster then receives three packets: timing values, a text line in EVAC_COLOR, and an
    // empty text.
    player.field_13987.method_14364(new class_5905(2, 30, 12));
    player.field_13987.method_14364(new class_5903(
        class_2561.method_43470("EVAC // CLEAR OF THE STRIKE ZONE")
            .method_27694(s -> s.method_36139(EVAC_COLOR))));
    player.field_13987.method_14364(new class_5904(class_2561.method_43473()));
  }
}
