package cyou.rimuru.shootingstardemo.magic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * A registered group of {@link Spell}s sharing one {@link CastHandler}.
 *
 * <p>Registration order fixes each skill's global {@linkplain #indexOf index}, which is also the
 * slot number used over the network.
 */
public final class SkillSet {
	private static final List<SkillSet> ALL_SETS = new ArrayList<>();
	private static final List<Spell> ALL_SKILLS = new ArrayList<>();
	/**
	 * Identity maps: skills are matched by reference, not equals(), so two equal but distinct
	 * Spell instances count as different skills.
	 */
	private static final Map<Spell, SkillSet> SKILL_TO_SET = new IdentityHashMap<>();
	private static final Map<Spell, Integer> SKILL_INDEX = new IdentityHashMap<>();

	public final Identifier id;
	public final int tier;
	public final List<Spell> skills;
	private final CastHandler<Spell> castHandler;

	private SkillSet(Identifier id, int tier, List<Spell> skills, CastHandler<Spell> castHandler) {
		this.id = id;
		this.tier = tier;
		this.skills = skills;
		this.castHandler = castHandler;
	}

	/**
	 * Registers a set of skills under {@code id} at the given {@code tier}, all cast through
	 * {@code castHandler}. Every skill must not already belong to a set.
	 */
	public static <S extends Spell> SkillSet register(Identifier id, int tier, S[] skills, CastHandler<S> castHandler) {
		// List.of makes an unmodifiable list of the skills. The handler is wrapped to accept any
		// Spell. The cast to S holds when invoke is reached through getSetOf, which maps each
		// skill only to its own set.
		SkillSet set = new SkillSet(id, tier, List.of(skills), (player, skill, ctx) -> castHandler.cast(player, (S) skill, ctx));
		for (Spell skill : set.skills) {
			// putIfAbsent both checks and claims the skill in one step. A skill already owned by
			// another set throws.
			if (SKILL_TO_SET.putIfAbsent(skill, set) != null) {
				throw new IllegalStateException("Skill " + skill.getId() + " already belongs to a set");
			}
			// The index is the list size before adding, so indices run on across sets. A first set
			// of 3 skills takes 0–2, and the next set starts at 3.
			SKILL_INDEX.put(skill, ALL_SKILLS.size());
			ALL_SKILLS.add(skill);
		}
		ALL_SETS.add(set);
		return set;
	}

	public static List<SkillSet> getAll() {
		// A read-only view of the live list, so later registrations show through it.
		return Collections.unmodifiableList(ALL_SETS);
	}

	public static int skillCount() {
		return ALL_SKILLS.size();
	}

	/** The skill at a global slot index (as sent over the wire), or null if out of range. */
	public static Spell getSkill(int index) {
		// Negative or too-large indices give null rather than throwing.
		return index >= 0 && index < ALL_SKILLS.size() ? ALL_SKILLS.get(index) : null;
	}

	/** The global slot index of a skill, in registration order (the network table order). */
	public static int indexOf(Spell skill) {
		return SKILL_INDEX.get(skill);
	}

	/** The set a skill belongs to, or null if it isn't part of any set. */
	public static SkillSet getSetOf(Spell skill) {
		return SKILL_TO_SET.get(skill);
	}

	boolean invoke(ServerPlayer player, Spell skill, CastContext ctx) {
		return castHandler.cast(player, skill, ctx);
	}

	/** The identifier {@code <namespace>:skill/<set path>/<skill id>} for the given skill. */
	public Identifier getSkillIdentifier(Spell skill) {
		// For example, id "ns:fire" and skill id "bolt" give "ns:skill/fire/bolt".
		return Identifier.fromNamespaceAndPath(id.getNamespace(), "skill/" + id.getPath() + "/" + skill.getId());
	}

	/** The key name {@code key.<namespace>.<set path>.<skill id>} for the given skill. */
	public String getKeyName(Spell skill) {
		return "key." + id.getNamespace() + "." + id.getPath() + "." + skill.getId();
	}

	/**
	 * The translatable description of the given skill, keyed
	 * {@code skill.<namespace>.<set path>.<skill id>.desc}.
	 */
	public Component getDescription(Spell skill) {
		return Component.translatable("skill." + id.getNamespace() + "." + id.getPath() + "." + skill.getId() + ".desc");
	}

	/**
	 * Casts one skill on the server with an already resolved {@link CastContext}.
	 *
	 * @return {@code true} if the skill was cast, {@code false} if it refused and must not start a
	 * cooldown
	 */
	@FunctionalInterface
	public interface CastHandler<S extends Spell> {
		boolean cast(ServerPlayer player, S skill, CastContext ctx);
	}
}
