/*
 * Keeps the client's selected spell for each set and a cooldown counter for each spell.
 * selectSpell records a choice, resets the since-cast counter and plays a sound and an action-bar
 * line. syncCooldowns replaces both cooldown arrays from a CooldownSyncPacket, and each call to
 * tick counts them down between syncs. Readers index the arrays by SpellSet.indexOf and fall back
 * to defaults for indexes no sync has covered.
 */
package cyou.rimuru.shootingstardemo.client.magic;

import cyou.rimuru.shootingstardemo.magic.Spell;
import cyou.rimuru.shootingstardemo.magic.SpellSet;
import cyou.rimuru.shootingstardemo.net.CooldownSyncPacket;
import cyou.rimuru.shootingstardemo.registry.ModSounds;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3419;

/**
 * 客户端各技能套装中选中的技能与技能冷却状态。
 */
public final class MagicHandler {
    private MagicHandler() {
    }

    /** 各套装当前选中的技能；未设置过时回退该套装的首项。 */
    private static final Map<SpellSet, Spell> SELECTED = new IdentityHashMap<>();

    /** 各技能的剩余冷却刻与最大冷却刻（按 {@code SpellSet.indexOf} 下标，由同步包更新）。 */
    private static int[] cooldownTicks = new int[0];
    private static int[] maxCooldownTicks = new int[0];

    /**
     * Starts at the same cap that tick stops at, so before any selection it reads as long ago and
     * can never overflow.
     */
    private static int ticksSinceCast = Integer.MAX_VALUE / 2;

    public static Spell getCurrentSpell(SpellSet set) {
        return SELECTED.getOrDefault(set, set.skills.get(0));
    }

    public static void selectSpell(Spell spell) {
        SpellSet set = SpellSet.setOf(spell);
        SELECTED.put(set, spell);
        ticksSinceCast = 0;
        class_1657 player = class_310.method_1551().field_1724;
        if (player != null) {
            // 换技能音效：同一套中越靠后的技能音高越高。
            player.method_37908().method_8486(player.method_23317(), player.method_23318(), player.method_23321(),
                    ModSounds.STAFF_SELECT, class_3419.field_15248, 0.8F, 0.9F + set.skills.indexOf(spell) * 0.05F, false);
            player.method_7353(class_2561.method_43470("✦ " + spell.displayName()).method_27694(style -> style.method_36139(spell.color())), true);
        }
    }

    public static Spell nextSpell(SpellSet set) {
        // The last spell wraps around to the first.
        return set.skills.get((set.skills.indexOf(getCurrentSpell(set)) + 1) % set.skills.size());
    }

    public static int getCooldown(Spell spell) {
        int index = SpellSet.indexOf(spell);
        return index < cooldownTicks.length ? cooldownTicks[index] : 0;
    }

    /** 该技能当前剩余冷却占其最大冷却的比例（0~1）。 */
    public static float getCooldownFraction(Spell spell) {
        int index = SpellSet.indexOf(spell);
        // A sync always leaves the max at 1 or more and the same length as cooldownTicks, so this
        // never divides by zero; e.g. 30 of 60 gives 0.5, and the result is capped at 1.
        return index < cooldownTicks.length ? Math.min(1F, cooldownTicks[index] / (float) maxCooldownTicks[index]) : 0F;
    }

    /** 该技能的最大冷却刻；尚未同步时回退技能自身的冷却。 */
    public static int getMaxCooldown(Spell spell) {
        int index = SpellSet.indexOf(spell);
        return index < maxCooldownTicks.length ? maxCooldownTicks[index] : spell.cooldown();
    }

    public static int getTicksSinceCast() {
        return ticksSinceCast;
    }

    public static void syncCooldowns(CooldownSyncPacket packet) {
        // Cloned, so the decrements in tick never touch the packet's array.
        cooldownTicks = packet.cooldowns().clone();
        maxCooldownTicks = new int[cooldownTicks.length];
        for (int i = 0; i < maxCooldownTicks.length; i++) {
            // Missing or non-positive maximum entries become 1.
            maxCooldownTicks[i] = Math.max(1, i < packet.maxCooldowns().length ? packet.maxCooldowns()[i] : 1);
        }
    }

    public static void tick() {
        for (int i = 0; i < cooldownTicks.length; i++) {
            // Counters stop at zero rather than going negative.
            if (cooldownTicks[i] > 0) {
                cooldownTicks[i]--;
            }
        }
        if (ticksSinceCast < Integer.MAX_VALUE / 2) {
            ticksSinceCast++;
        }
    }
}
