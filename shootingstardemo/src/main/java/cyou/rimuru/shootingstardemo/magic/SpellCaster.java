package cyou.rimuru.shootingstardemo.magic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cyou.rimuru.shootingstardemo.net.CooldownPacket;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Server-side spell execution: cooldown tracking and cooldown sync.
 */
public final class SpellCaster {

    private SpellCaster() {
    }

    /*
     * ======================================================================
     *  COOLDOWN STATE — tick-stamped "ready at" per player and flat skill index.
     * ======================================================================
     */
    private static final Map<UUID, long[]> cooldowns = new HashMap<>();

    /**
     * Replaces every skill's cooldown when method_68878 is true, both when committing and in the
     * synced totals.
     */
    private static final int COOLDOWN_TICKS = 20;

    /**
     * Cast by flat skill index; does nothing for an unknown index. The power
     * values are bounded against the skill before casting.
     */
    public static void castSkillAt(class_3222 caster, int slot, float value, float maxDamage, float speed) {
        Skill skill = SkillSet.getSkill(slot);
        if (skill != null) castSkill(caster, skill, new PowerLevel(value, maxDamage, speed).resolve(skill));
    }

    /** Casts with the skill's default power. */
    public static void castSkillDefault(class_3222 caster, Skill skill) {
        castSkill(caster, skill, PowerLevel.forSkill(skill));
    }

    /** Single gate chain: enabled → cooldown → invoke → commit cooldown. */
    public static void castSkill(class_3222 caster, Skill skill, PowerLevel power) {
        SkillSet set = SkillSet.getSetOf(skill);
        // Rejected silently: no set, the method_5805/method_7325 checks, or the set's item not
        // held.
        if (set == null || !caster.method_5805() || caster.method_7325() || !SkillItem.isHolding(caster, set)) return;

        int slot = SkillSet.getIndex(skill);
        long now = caster.method_51469().method_75260();
        long[] cds = getCooldowns(caster);
        // cds[slot] holds the tick when the skill becomes ready. A fresh array of zeros means
        // everything is ready.
        if (now < cds[slot]) {
            // Rounds up to whole seconds of 20 ticks: 21 ticks left shows 2s, 20 shows 1s.
            long remaining = (cds[slot] - now + 19) / 20;
            sendMessage(caster, skill.getDisplayName() + " is recharging — " + remaining + "s");
            return;
        }

        // The cooldown is committed only after a successful cast. A failed cast costs nothing and
        // sends no sync.
        if (!set.invokeCast(caster, skill, power)) return;
        cds[slot] = now + (caster.method_68878() ? COOLDOWN_TICKS : skill.getCooldownTicks());
        syncCooldowns(caster);
    }

    /* ======================================================================
     *  COOLDOWN QUERIES
     * ======================================================================
     */

    public static int getRemainingCooldown(class_3222 caster, Skill skill) {
        // Clamped at 0 once the ready tick has passed.
        return (int) Math.max(0, getCooldowns(caster)[SkillSet.getIndex(skill)]
                - caster.method_51469().method_75260());
    }

    public static void sendMessage(class_3222 caster, String text) {
        caster.method_7353(class_2561.method_43470(text).method_27692(class_124.field_1064), true);
    }

    /* ======================================================================
     *  COOLDOWN SYNC — push remaining and total ticks to the client.
     * ======================================================================
     */

    public static void syncCooldowns(class_3222 caster) {
        long now = caster.method_51469().method_75260();
        long[] cds = getCooldowns(caster);
        int[] remaining = new int[cds.length];
        int[] total = new int[cds.length];
        for (int slot = 0; slot < cds.length; slot++) {
            remaining[slot] = (int) Math.max(0, cds[slot] - now);
            // Uses the same rule as the commit, so the client's total matches the stored ready
            // tick.
            total[slot] = caster.method_68878() ? COOLDOWN_TICKS : SkillSet.getSkill(slot).getCooldownTicks();
        }
        ServerPlayNetworking.send(caster, new CooldownPacket(remaining, total));
    }

    public static void reset() {
        // Clears every player's cooldowns. Their next access gets an all-ready array.
        cooldowns.clear();
    }

    /** Keyed by player UUID; created on first use with one entry per registered skill. */
    private static long[] getCooldowns(class_3222 caster) {
        // The array is sized once, from the skill count at creation.
        return cooldowns.computeIfAbsent(caster.method_5667(), uuid -> new long[SkillSet.getSkillCount()]);
    }
}
