package cyou.rimuru.shootingstardemo.spell;

import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Server-side spell effect, advanced in numbered steps from the server tick.
 * How many steps run per tick comes from the caster's {@link PowerLevel}.
 */
public abstract class Spell {
    public final Skill source;
    public final class_3218 world;
    public final UUID casterId;
    public final class_243 origin;
    public final class_243 target;
    public final long startTime;
    public final boolean flagged;
    /** The caster's power level (see {@link PowerLevel}). */
    public final PowerLevel stats;

    /** The live caster, or null once they've logged out or switched worlds. */
    protected class_3222 caster;
    /** The next step index passed to {@link #onStep}. */
    protected int step;
    /** Running step budget; carries fractional steps forward between ticks. */
    private double accumulator;

    protected Spell(Skill source, class_3222 caster, class_243 origin, class_243 target, long startTime, boolean flagged) {
        this(source, caster, origin, target, startTime, flagged, PowerLevel.forSkill(source));
    }

    /** As above, but with an explicit power level instead of the skill default. */
    protected Spell(Skill source, class_3222 caster, class_243 origin, class_243 target, long startTime,
                    boolean flagged, PowerLevel stats) {
        this.source = source;
        this.stats = stats;
        this.world = caster.method_51469();
        this.casterId = caster.method_5667();
        this.caster = caster;
        this.origin = origin;
        this.target = target;
        this.startTime = startTime;
        this.flagged = flagged;
    }

    /** Ticks the spell; returns true once it has finished. */
    final boolean tick() {
        // Re-resolved by id every tick; a player found in another world counts as absent, so
        // caster stays null there.
        class_3222 resolved = world.method_8503().method_3760().method_14602(casterId);
        if (resolved != null && resolved.method_51469() != world) {
            resolved = null;
        }
        caster = resolved;
        // Run every step the accumulated budget has reached.
        int budget = (int) Math.floor(accumulator + 1.0e-6);
        while (step <= budget && !isFinished()) {
            onStep(step);
            step++;
        }
        // Added after the loop, so the first tick runs only step 0. Speed 0.5 then runs a step
        // every other tick, and speed 2 runs two steps per tick.
        accumulator += stats.getSpeed();
        return isFinished();
    }

    protected boolean isFinished() {
        // Steps 0 to getDuration() inclusive all run.
        return step > source.getDuration();
    }

    /** Performs one step, at logical time {@link #step}. */
    protected abstract void onStep(int step);

    /** Subtype-specific packet payload fields. Empty by default. */
    protected int[] getExtraData() {
        return new int[0];
    }

    /** Serializes this spell for the client. */
    public SpellEffectPacket toPacket() {
        // Flag bits: 1 when flagged, and 4 only when flagged and the world rule is enabled.
        return new SpellEffectPacket(
                SkillSet.getIndex(source),
                caster == null ? -1 : caster.method_5628(),
                origin.field_1352, origin.field_1351, origin.field_1350,
                target.field_1352, target.field_1351, target.field_1350,
                caster == null ? 0F : caster.method_36454(),
                startTime,
                getExtraData(),
                (flagged ? 1 : 0) | (flagged && SpellHelper.isRuleEnabled(world) ? 4 : 0),
                stats.getValue(),
                stats.getSpeed()
        );
    }

    /** Full broadcast radius. */
    public double getRadius() {
        return SpellHelper.BROADCAST_RANGE;
    }

    /** Hook run once when the spell ends, for cleaning up state outside the tick loop. */
    protected void onEnd() {
    }

    public int getStep() {
        return step;
    }

    /** Scales a tick count by the power level's step rate, to at least one step. */
    protected int toSteps(int levelOneTicks) {
        // E.g. 30 ticks at speed 2 give 15; 1 tick at speed 4 rounds to 0 and is raised to 1.
        return Math.max(1, Math.round(levelOneTicks / stats.getSpeed()));
    }

    /**
     * The caster's live position, or the origin once they've logged out, left
     * the world or died. For spells that follow their caster.
     */
    protected class_243 getCurrentPos() {
        return (caster == null || !caster.method_5805()) ? origin : caster.method_73189();
    }

    /** Cubic ease-out over {@code t} clamped to [0, 1]. */
    protected static double easeOutCubic(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return 1.0 - Math.pow(1.0 - t, 3.0);
    }
}
