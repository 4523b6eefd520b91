package cyou.rimuru.shootingstardemo.magic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/*
 * ============================================================================
 *  THE REGISTRATION POINT
 *
 *  A skill set groups skills under one namespaced id together with their cast
 *  behavior. Registration gives every skill a global flat index (the cooldown
 *  slot); skill resource ids and translation keys derive from the set's id.
 * ============================================================================
 */
public final class SkillSet {

    /** Cast behavior of a set. */
    @FunctionalInterface
    public interface CastAction<S extends Skill> {
        /** Returns false to abort before the cooldown commits (no cooldown is set). */
        boolean cast(class_3222 caster, S skill, PowerLevel power);
    }

    /**
     * Shared by every set for the life of the process. Nothing is ever removed, so a flat index
     * stays stable once given.
     */
    private static final List<SkillSet> registrations = new ArrayList<>();
    private static final List<Skill> flatSkills = new ArrayList<>();
    /**
     * Identity maps: a skill is found only by the same instance, never by an equal copy.
     */
    private static final Map<Skill, SkillSet> registrationBySkill = new IdentityHashMap<>();
    private static final Map<Skill, Integer> flatIndexBySkill = new IdentityHashMap<>();

    /**
     * Registers a skill set; its skills get the next flat indices in array order.
     * Throws if a skill already belongs to a set.
     */
    public static <S extends Skill> SkillSet register(class_2960 id, int slot, S[] skills, CastAction<S> cast) {
        // List.of copies the array, so later changes to it don't move flat indices; a null skill
        // throws here.
        SkillSet set = new SkillSet(id, slot, List.of(skills), cast);
        for (Skill skill : set.skills) {
            // A repeat, within this set or across sets, throws before this skill gets an index.
            if (registrationBySkill.putIfAbsent(skill, set) != null)
                throw new IllegalStateException("Skill " + skill.getId() + " already belongs to a set");
            // Indices run on across sets: a first set of 3 skills takes 0–2, a next set of 2 takes
            // 3–4.
            flatIndexBySkill.put(skill, flatSkills.size());
            flatSkills.add(skill);
        }
        registrations.add(set);
        return set;
    }

    /** All skill sets in registration order. */
    public static List<SkillSet> getAllSets() {
        // A read-only view, so later registrations show up in it.
        return Collections.unmodifiableList(registrations);
    }

    public static int getSkillCount() {
        return flatSkills.size();
    }

    public static Skill getSkill(int flatIndex) {
        // Out of range, negative included, gives null rather than throwing.
        return flatIndex >= 0 && flatIndex < flatSkills.size() ? flatSkills.get(flatIndex) : null;
    }

    public static int getIndex(Skill skill) {
        // An unregistered skill has no entry, and unboxing the null throws NullPointerException.
        return flatIndexBySkill.get(skill);
    }

    public static SkillSet getSetOf(Skill skill) {
        return registrationBySkill.get(skill);
    }

    public final class_2960 id;
    public final int index;
    public final List<Skill> skills;
    private final CastAction<Skill> cast;

    @SuppressWarnings("unchecked")
    private <S extends Skill> SkillSet(class_2960 id, int index, List<Skill> skills, CastAction<S> cast) {
        this.id = id;
        // This is the slot argument of register, not a flat skill index.
        this.index = index;
        this.skills = skills;
        // Unchecked: register ties S to the skills' array type. The action only sees the right
        // type while invokeCast is passed skills of this set; any other skill type fails with
        // ClassCastException inside the cast.
        this.cast = (CastAction<Skill>) cast;
    }

    public class_2960 getSkillId(Skill skill) {
        // E.g. set id ns:fire and skill id bolt give ns:skill/fire/bolt.
        return class_2960.method_60655(id.method_12836(), "skill/" + id.method_12832() + "/" + skill.getId());
    }

    public String getTranslationKey(Skill skill) {
        // Same example: key.ns.fire.bolt; getDescription gives skill.ns.fire.bolt.desc.
        return "key." + id.method_12836() + "." + id.method_12832() + "." + skill.getId();
    }

    public class_2561 getDescription(Skill skill) {
        return class_2561.method_43471("skill." + id.method_12836() + "." + id.method_12832() + "." + skill.getId() + ".desc");
    }

    boolean invokeCast(class_3222 player, Skill skill, PowerLevel level) {
        // Passes the action's result through unchanged; false is the abort signal described on
        // CastAction.
        return cast.cast(player, skill, level);
    }
}
