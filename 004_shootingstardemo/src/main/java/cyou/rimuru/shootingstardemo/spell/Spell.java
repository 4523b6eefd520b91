package cyou.rimuru.shootingstardemo.spell;

import cyou.rimuru.shootingstardemo.magic.MagicContext;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.SpellFxPacket;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public abstract class Spell {
    public final Skill caster;
    public final class_3218 world;
    public final UUID ownerId;
    public final class_243 origin;
    public final class_243 target;
    public final long startTime;
    public final boolean charged;
    /** Spell timing for this cast. */
    public final MagicContext timing;
    /** Owner, or null while offline or in another world. Re-resolved every tick. */
    protected class_3222 player;
    protected int nextStep;
    /** Fractional step accumulator: advances by {@link MagicContext#speed()} per tick. */
    private double progress;

    protected Spell(Skill caster, class_3222 player, class_243 origin, class_243 target, long startTime,
                    boolean charged) {
        this(caster, player, origin, target, startTime, charged, MagicContext.forSkill(caster));
    }

    protected Spell(Skill caster, class_3222 player, class_243 origin, class_243 target, long startTime,
                    boolean charged, MagicContext timing) {
        this.caster = caster;
        this.timing = timing;
        this.world = player.method_51469();
        this.ownerId = player.method_5667();
        this.player = player;
        this.origin = origin;
        this.target = target;
        this.startTime = startTime;
        this.charged = charged;
    }

    /** @return true once the spell has finished. */
    final boolean tick() {
        // The owner is looked up by ownerId on every tick rather than kept, so everything that
        // reads player below must allow for null.
        player = world.method_8503().method_3760().method_14602(ownerId);
        if (player != null && player.method_37908() != world) player = null;

        // The 1e-6 tolerance lets progress that sums to just under a whole number, say 0.9999999,
        // still count as that step.
        int due = (int) Math.floor(progress + 1.0e-6);
        // With speed 2, the first tick applies step 0 and the second tick applies steps 1 and 2.
        // With speed 0.5, step 1 waits until the third tick. The expiry check inside the loop
        // stops a batch as soon as a subclass ends early.
        while (nextStep <= due && !isExpired()) {
            applyStep(nextStep);
            nextStep++;
        }
        // Progress is advanced only after the steps are applied, so step 0 always runs on the
        // first tick.
        progress += timing.speed();
        return isExpired();
    }

    /** True once every step of the caster's sequence has been applied; subclasses may end earlier. */
    protected boolean isExpired() {
        return nextStep > caster.getDuration();
    }

    protected abstract void applyStep(int step);

    protected int[] getExtraData() {
        return new int[0];
    }

    public SpellFxPacket toPacket() {
        // In the flags value, 1 marks a charged cast. 4 is added only when the cast is charged and
        // the mob griefing rule is on.
        return new SpellFxPacket(
                SkillSet.indexOf(caster),
                player == null ? -1 : player.method_5628(),
                origin.field_1352, origin.field_1351, origin.field_1350,
                target.field_1352, target.field_1351, target.field_1350,
                player == null ? 0 : player.method_36454(),
                startTime,
                getExtraData(),
                (charged ? 1 : 0)
                        | (charged && SpellHelper.isRuleEnabled(world) ? 4 : 0),
                timing.color(),
                timing.speed());
    }

    /** Radius for broadcasting the one-shot start packet. */
    public double getRange() {
        return SpellHelper.DEFAULT_RANGE;
    }

    protected void onRemoved() {
    }

    /** Sequence steps applied so far. */
    public int getStep() {
        return nextStep;
    }

    /** {@code N} sequence steps, in ticks, at this spell's speed — at least one. */
    protected int toTicks(int steps) {
        // For example, 10 steps at speed 0.5 take 20 ticks. One step at speed 4 rounds to 0 and is
        // raised to 1.
        return Math.max(1, Math.round(steps / timing.speed()));
    }

    protected class_243 getTargetPos() {
        // This falls back to origin when the owner is offline, in another world, or fails this
        // check.
        return player != null && player.method_5805() ? player.method_19538() : origin;
    }

    /** Cubic ease-out; clamped so callers can pass raw fractions. */
    protected static double easeOut(double v) {
        // For example, 0.5 eases to 0.875. Inputs outside 0..1 are clamped first.
        return 1 - Math.pow(1 - Math.max(0, Math.min(1, v)), 3);
    }
}
