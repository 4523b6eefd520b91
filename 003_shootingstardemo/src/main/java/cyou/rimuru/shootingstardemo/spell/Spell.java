package cyou.rimuru.shootingstardemo.spell;

import cyou.rimuru.shootingstardemo.magic.CastContext;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/// Base for per-tick, server-side spell effects. Each tick the caster is resolved again and the
/// spell applies as many steps as its pacing allows, until its duration is over.
public abstract class Spell {
	public final cyou.rimuru.shootingstardemo.magic.Spell type;
	public final ServerLevel level;
	public final UUID playerId;
	public final Vec3 origin;
	public final Vec3 target;
	public final long startTick;
	public final boolean reverse;

	/// The spell's pacing (duration/step size), fixed for the whole cast.
	public final CastContext pacing;
	/// Resolved each tick (null when offline or in another level) — do NOT cache: the ServerPlayer
	/// instance is replaced on dimension change, respawn and across logout/login.
	protected ServerPlayer caster;

	/// Number of steps applied so far.
	protected int progress;
	private double distanceTravelled; // grows by the step size each tick; its integer part bounds the steps applied

	protected Spell(cyou.rimuru.shootingstardemo.magic.Spell type, ServerPlayer player,
			Vec3 origin, Vec3 target, long startTick, boolean reverse) {
		this(type, player, origin, target, startTick, reverse, CastContext.of(type));
	}

	/// `pacing` fixes the spell's duration and step size for the whole cast.
	protected Spell(cyou.rimuru.shootingstardemo.magic.Spell type, ServerPlayer player,
			Vec3 origin, Vec3 target, long startTick, boolean reverse, CastContext pacing) {
		this.type = type;
		this.pacing = pacing;
		this.level = player.level();
		this.playerId = player.getUUID();
		// Holds the constructing player only until the first tick resolves the caster again.
		this.caster = player;
		this.origin = origin;
		this.target = target;
		this.startTick = startTick;
		this.reverse = reverse;
	}

	/// @return true once the visual/effect has finished and should be removed.
	final boolean tick() {
		caster = level.getServer().getPlayerList().getPlayer(playerId);
		if (caster != null && caster.level() != level) {
			caster = null; // changed dimensions — position data is stale until they return
		}
		// Apply an integer number of steps each tick from the accumulated fractional distance.
		// A small epsilon absorbs floating-point rounding.
		int stepLimit = (int) Math.floor(distanceTravelled + 1.0E-6);
		while (progress <= stepLimit && !isFinished()) {
			applyStep(progress);
			progress++;
		}
		distanceTravelled += pacing.getStepSize();
		return isFinished();
	}

	protected boolean isFinished() {
		// Steps 0 through getDuration() inclusive are applied, which is duration + 1 steps.
		return progress > type.getDuration();
	}

	/// Apply one step of the spell.
	protected abstract void applyStep(int step);

	/// Spell-specific ints appended to the start packet.
	protected int[] extraData() {
		return new int[0];
	}

	public SpellFxPayload createPacket() {
		// -1 stands for "no caster" in the entity id. Flag bit 1 marks reverse; bit 4, mob
		// griefing, is only set together with reverse.
		return new SpellFxPayload(SkillSet.indexOf(type),
				caster == null ? -1 : caster.getId(),
				origin.x, origin.y, origin.z, target.x, target.y, target.z,
				caster == null ? 0f : caster.getYRot(),
				startTick, extraData(),
				(reverse ? 1 : 0) | (reverse && SpellTargeting.isMobGriefingEnabled(level) ? 4 : 0),
				pacing.getTicks(), pacing.getStepSize());
	}

	/// Radius within which players receive the start packet.
	public double getViewDistance() {
		return 512.0;
	}

	/// Release any world state. Called once the spell leaves the active list — naturally or when
	/// all spells are cleared.
	protected void onFinish() {
	}

	/// Steps already applied.
	public int getProgress() {
		return progress;
	}

	/// Scale a tick-based duration (defined at step size 1) to this spell's step count, at least one step.
	protected int toSteps(int ticks) {
		// For example, 40 ticks gives 80 at step size 0.5 and 20 at step size 2.0.
		return Math.max(1, Math.round(ticks / pacing.getStepSize()));
	}

	/// Live position of the caster, or the spell's start position if they are offline or dead.
	protected Vec3 getPosition() {
		return caster != null && caster.isAlive() ? caster.position() : origin;
	}

	/// Cubic ease-out: a fast start that settles into a gentle finish.
	protected static double easeOutCubic(double t) {
		// Clamping keeps the result in [0, 1]. For example, t = 0.5 gives 0.875.
		t = Math.max(0.0, Math.min(1.0, t));
		return 1.0 - Math.pow(1.0 - t, 3.0);
	}
}
