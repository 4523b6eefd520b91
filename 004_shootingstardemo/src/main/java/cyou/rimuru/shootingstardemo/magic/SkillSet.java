package cyou.rimuru.shootingstardemo.magic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** A registered group of {@link Skill}s with the {@link SkillCaster} that casts them. */
public final class SkillSet {

    /** Applies this set's effect of one {@link Skill}. */
    @FunctionalInterface
    public interface SkillCaster<S extends Skill> {
        /**
         * Returning true starts the skill's cooldown in SkillManager.
         */
        boolean cast(class_3222 player, S skill, MagicContext context);
    }

    private static final List<SkillSet> allSets = new ArrayList<>();
    private static final List<Skill> allSkills = new ArrayList<>();
    /**
     * Identity maps key skills by reference, so two equal but distinct Skill objects are separate
     * entries.
     */
    private static final Map<Skill, SkillSet> setBySkill = new IdentityHashMap<>();
    private static final Map<Skill, Integer> skillIndex = new IdentityHashMap<>();

    public final class_2960 id;
    public final int slots;
    /** This set's skills, in registration order. */
    public final List<Skill> skills;
    private final SkillCaster<Skill> caster;
    private SkillSet(class_2960 id, int slots, List<Skill> skills, SkillCaster<Skill> caster) {
        this.id = id;
        this.slots = slots;
        this.skills = skills;
        this.caster = caster;
    }

    /**
     * Creates and registers a skill set; each of its skills gets the next global index.
     * Throws if a skill already belongs to a set.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <S extends Skill> SkillSet create(class_2960 id, int slots, S[] skills, SkillCaster<S> skillCaster) {
        // The raw cast lets the set hold a caster for any Skill. SkillManager only passes skills
        // whose setOf is this set, so the caster gets its own S.
        SkillSet set = new SkillSet(id, slots, List.of(skills),
                (player, skill, ctx) -> ((SkillCaster) skillCaster).cast(player, skill, ctx));
        for (Skill skill : set.skills) {
            // A skill listed twice in the same array also throws, since the first put already
            // mapped it to this set.
            if (setBySkill.putIfAbsent(skill, set) != null)
                throw new IllegalStateException("Skill " + skill.id() + " already belongs to a set");
            // Global indices follow registration: a first set of 3 skills takes 0 to 2, the next
            // starts at 3.
            skillIndex.put(skill, allSkills.size());
            allSkills.add(skill);
        }
        allSets.add(set);
        return set;
    }

    public static List<SkillSet> all() {
        // A read-only view: it reflects sets registered later.
        return Collections.unmodifiableList(allSets);
    }

    /**
     * Casts {@code skill} for {@code player} with this set's caster.
     */
    boolean cast(class_3222 player, Skill skill, MagicContext context) {
        return caster.cast(player, skill, context);
    }

    /** The client-facing id of one of this set's skills: {@code namespace:skill/<set>/<name>}. */
    public class_2960 skillId(Skill skill) {
        return new class_2960(id.method_12836(), "skill/" + id.method_12832() + "/" + skill.id());
    }

    /** The lang key of one of this set's skills: {@code key.<ns>.<set>.<name>}. */
    public String translationKey(Skill skill) {
        return "key." + id.method_12836() + "." + id.method_12832() + "." + skill.id();
    }

    /** The lang key of one of this set's skill descriptions: {@code skill.<ns>.<set>.<name>.desc}. */
    public class_2561 description(Skill skill) {
        return class_2561.method_43471(
                "skill." + id.method_12836() + "." + id.method_12832() + "." + skill.id() + ".desc");
    }

    public static int skillCount() { return allSkills.size(); }

    public static Skill skillAt(int index) {
        // Out-of-range indices give null rather than throwing.
        return index >= 0 && index < allSkills.size() ? allSkills.get(index) : null;
    }

    /**
     * For a skill that is not registered, unboxing the missing entry throws NullPointerException.
     */
    public static int indexOf(Skill skill) { return skillIndex.get(skill); }

    public static SkillSet setOf(Skill skill) { return setBySkill.get(skill); }
}
