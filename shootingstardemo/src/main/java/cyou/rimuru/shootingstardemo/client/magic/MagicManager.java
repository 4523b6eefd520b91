package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.magic.Skill;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.CooldownPacket;
import cyou.rimuru.shootingstardemo.registry.ModSounds;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3419;

public final class MagicManager {

    /**
     * Keys are compared by reference, so each SkillSet instance keeps its own selection.
     */
    private static final Map<SkillSet, Skill> selections = new IdentityHashMap<>();
    /** Ticks remaining, indexed by {@link SkillSet#getIndex}. */
    private static int[] cooldowns = new int[0];
    /** Total cooldown ticks from the last sync, indexed by {@link SkillSet#getIndex}. */
    private static int[] maxCooldowns = new int[0];
    /** Ticks since the last selection; starts saturated. */
    private static int ticksSinceCast = 1073741823;

    private MagicManager() {
    }

    /** Current selection in a set, defaulting to its first magic. */
    public static Skill getSelected(SkillSet set) {
        // With no stored selection this falls back to the set's first skill. A set with no skills
        // makes getFirst throw.
        return selections.getOrDefault(set, set.skills.getFirst());
    }

    public static void select(Skill magic) {
        SkillSet set = SkillSet.getSetOf(magic);
        selections.put(set, magic);
        // This restarts the timer that drives the HUD's cast flash.
        ticksSinceCast = 0;
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        if (player != null) {
            // Pitch rises 0.05 for each position in the set. For example, the third skill (index
            // 2) plays at 1.0.
            player.method_73183().method_8486(player.method_23317(), player.method_23318(), player.method_23321(),
                ModSounds.STAFF_SELECT, class_3419.field_15248,
                0.8f, 0.9f + set.skills.indexOf(magic) * 0.05f, false);
            // Shows the selected magic's name on the action bar.
            player.method_7353(class_2561.method_43470("✦ " + magic.getDisplayName()).method_54663(magic.getColor()), true);
        }
    }

    /** The magic after the current selection within a set, wrapping around. */
    public static Skill nextMagic(SkillSet set) {
        // This wraps to the start. For example, with 3 skills, index 2 goes to index 0. A
        // selection not in the list gives indexOf −1, which becomes index 0.
        return set.skills.get((set.skills.indexOf(getSelected(set)) + 1) % set.skills.size());
    }

    public static int getCooldown(Skill magic) {
        int index = SkillSet.getIndex(magic);
        // Returns 0 for indexes past the last synced array, including every index before the first
        // sync.
        return index < cooldowns.length ? cooldowns[index] : 0;
    }

    /** Cooldown remaining as a 0–1 fraction. */
    public static float getCooldownFraction(Skill magic) {
        int index = SkillSet.getIndex(magic);
        // applySync keeps every maxCooldowns entry at 1 or more, so the division is defined. The
        // min caps a remaining count above the synced total at 1.
        return index < cooldowns.length
            ? Math.min(1f, cooldowns[index] / (float) maxCooldowns[index]) : 0f;
    }

    public static int getMaxCooldown(Skill magic) {
        int index = SkillSet.getIndex(magic);
        // Before a sync covers this index, the skill's own cooldown length stands in as the total.
        return index < maxCooldowns.length ? maxCooldowns[index] : magic.getCooldownTicks();
    }

    /** Ticks since the last selection. */
    public static int getTicksSinceCast() {
        return ticksSinceCast;
    }

    public static void applySync(CooldownPacket packet) {
        // The array is cloned so the per-tick decrements never write into the packet's array.
        cooldowns = packet.getRemainingTicks().clone();
        maxCooldowns = new int[cooldowns.length];
        for (int i = 0; i < maxCooldowns.length; i++) {
            // Totals missing from the packet default to 1, and all totals are clamped to at least
            // 1, which keeps getCooldownFraction's divisor nonzero.
            maxCooldowns[i] = Math.max(1, i < packet.getTotalTicks().length ? packet.getTotalTicks()[i] : 1);
        }
    }

    /** Advances the cooldowns and the selection timer by one tick. */
    public static void tickCooldowns() {
        // Counts stop at 0 and never go negative.
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }
        // Saturating here keeps the counter from overflowing during long sessions.
        if (ticksSinceCast < 1073741823) {
            ticksSinceCast++;
        }
    }
}
