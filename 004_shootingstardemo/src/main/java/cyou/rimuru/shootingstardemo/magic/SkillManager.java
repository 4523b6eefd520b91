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
 * Handles skill casting and per-player cooldowns. A skill can only be cast while
 * the player holds an item of its {@link SkillSet}.
 */
public final class SkillManager {

    private static final int TICKS_PER_SECOND = 20;

    /** Per-player tick at which each skill is ready again, in global skill index order. */
    private static final Map<UUID, long[]> cooldowns = new HashMap<>();

    private SkillManager() {}

    /** Casts the skill at the given global skill index; an unknown index is ignored. */
    public static void castSkillByIndex(class_3222 player, int index, float yaw, float pitch, float swing) {
        Skill skill = SkillSet.skillAt(index);
        if (skill == null) return;
        tryCast(player, skill, new MagicContext(yaw, pitch, swing).withSkill(skill));
    }

    /** Casts {@code skill} with a context built from the skill alone. */
    public static void castSkill(class_3222 player, Skill skill) {
        tryCast(player, skill, MagicContext.of(skill));
    }

    /**
     * Casts {@code skill} from {@code player}. Creative players get a one-second
     * cooldown instead of the skill's own.
     */
    public static void tryCast(class_3222 player, Skill skill, MagicContext context) {
        SkillSet set = SkillSet.setOf(skill);
        // Rejected attempts return before the cooldown check, so they send no message.
        if (set == null || !player.method_5805() || player.method_7325())
            return; // => unregistered skill, or dead / spectator
        if (!SkillItem.isHolding(player, set))
            return; // => wrong/not hold, silently rejected
        int slot = SkillSet.indexOf(skill);
        // Stored as absolute world time, so cooldowns need no per-tick countdown.
        long now = player.method_37908().method_8510();
        long[] ready = getCooldowns(player);
        if (now < ready[slot]) {
            long remaining = ready[slot] - now;
            // Rounds seconds up: 21 ticks left shows 2s, and 1 tick shows 1s.
            sendMessage(player, skill.displayName() + " is recharging — " + (remaining + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND + "s");
            return;
        }
        // The cooldown starts only when the caster reports success.
        if (!set.cast(player, skill, context)) return;
        ready[slot] = now + (player.method_7337() ? TICKS_PER_SECOND : skill.cooldownTicks());
        syncCooldowns(player);
    }

    /** Remaining cooldown in ticks (0 = ready). */
    public static int getRemainingCooldown(class_3222 player, Skill skill) {
        long ready = getCooldowns(player)[SkillSet.indexOf(skill)];
        return (int) Math.max(0, ready - player.method_37908().method_8510());
    }

    public static void sendMessage(class_3222 player, String message) {
        player.method_7353(
                class_2561.method_43470(message).method_27692(class_124.field_1064),
                true
        );
    }

    /**
     * Sends the remaining and full cooldown of every skill to {@code player}'s client,
     * in global skill index order.
     */
    public static void syncCooldowns(class_3222 player) {
        long now = player.method_37908().method_8510();
        long[] ready = getCooldowns(player);
        int[] remaining = new int[ready.length];
        int[] maxCooldowns = new int[ready.length];
        for (int i = 0; i < ready.length; i++) {
            remaining[i] = (int) Math.max(0, ready[i] - now);
            // skillAt(i) is not null here because i is below the array length, which is at most
            // skillCount.
            maxCooldowns[i] = player.method_7337() ? TICKS_PER_SECOND : SkillSet.skillAt(i).cooldownTicks();
        }
        ServerPlayNetworking.send(player, new CooldownPacket(remaining, maxCooldowns));
    }

    /** Clears all cooldown state. */
    public static void clear() {
        // Drops every player's cooldowns; arrays are rebuilt at current skill count on next
        // access.
        cooldowns.clear();
    }

    private static long[] getCooldowns(class_3222 player) {
        return cooldowns.computeIfAbsent(player.method_5667(), uuid -> new long[SkillSet.skillCount()]);
    }
}
