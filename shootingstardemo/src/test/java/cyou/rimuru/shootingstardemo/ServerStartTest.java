/*
 * Checks the server side of the mod on the game that TestGame boots once: registry counts, the
 * creative tab, the log notice and the cooldowns sent on join. It then sends CastPacket values
 * through Network.sendToServer and reads what comes back with Network.takeClientInbox. Each cast
 * test makes new players at their own x through TestGame.player. Cooldowns are kept per player, so
 * casts by other players or by earlier tests cannot block these ones.
 */
package cyou.rimuru.shootingstardemo;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.shootingstardemo.magic.PowerLevel;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.net.CooldownPacket;
import cyou.rimuru.shootingstardemo.net.SpellEffectPacket;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import cyou.rimuru.shootingstardemo.star.ShootingStarModel;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.StreamSupport;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.Network;

/**
 * The static block boots the game through TestGame.get before any test runs. Later calls return
 * the same Launcher, so players, spells and cooldowns carry over between tests and test classes.
 */
class ServerStartTest {
    static { TestGame.get(); }

    /** The casts here are not ticked: end their spells so that other tests' ticks don't run them. */
    @AfterAll
    static void endSpells() {
        SpellManager.clearAll();
    }

    /**
     * Counts the entries of a registry whose id's method_12836 value equals
     * ShootingStarDemo.MOD_ID.
     */
    private static long modEntries(class_2378<?> registry) {
        // The raw Object view lets each streamed element be passed back to method_10221, which a
        // wildcard-typed registry would not accept from the lambda.
        @SuppressWarnings("unchecked") class_2378<Object> r = (class_2378<Object>) registry;
        return StreamSupport.stream(r.spliterator(), false)
                .filter(e -> r.method_10221(e).method_12836().equals(ShootingStarDemo.MOD_ID)).count();
    }

    @Test
    void startRegistersTheModAndLogsTheNotice() throws Exception {
        // These counts are exact, so any item, block or other entry added to or removed from the
        // mod must also be changed here.
        assertEquals(72, modEntries(class_7923.field_41172));
        assertEquals(5, modEntries(class_7923.field_41175));
        assertEquals(6, modEntries(class_7923.field_41178));
        // Looks up the tab whose id is MOD_ID:MOD_ID; orElseThrow fails the test if the tab is
        // missing.
        class_1761 tab = class_7923.field_44687.method_17966(class_2960.method_60655(ShootingStarDemo.MOD_ID, ShootingStarDemo.MOD_ID)).orElseThrow();
        List<class_1792> entries = tab.collectEntries();
        // Six tab entries, the same number as the mod's entries in class_7923.field_41178, with
        // stellar_remote listed first.
        assertEquals(6, entries.size());
        assertEquals("shooting_star_demo:stellar_remote", class_7923.field_41178.method_10221(entries.get(0)).toString());
        // The notice must name 4 skills and is read from the file that ShootingStarLogger writes,
        // not from the console lines.
        assertTrue(Files.readString(ShootingStarLogger.logFilePath()).contains(
                "The Shooting Star demo is armed with 4 skills. Demo made by tiktok.com/@rimuru.dev - All rights reserved"));
        // The joining player got the cooldowns payload.
        assertTrue(TestGame.linesSince(0).stream().anyMatch(l -> l.contains("S2C shooting_star_demo:cooldowns to Player")));
    }

    @Test
    void castStartsTheSpellAndPutsItOnCooldown() {
        // A new player standing at x -200, y -57, holding a copy of the launcher player's
        // main-hand item.
        class_3222 caster = TestGame.player(-200, 0);
        Network.sendToServer(caster, new CastPacket(0, 200f, PowerLevel.UNLIMITED, 1f));
        // The spell is registered at once, keyed by THE_SHOOTING_STAR and the caster's UUID, with
        // no tick needed.
        assertTrue(SpellManager.hasActiveSpellFor(ShootingStarModel.THE_SHOOTING_STAR, caster.method_5667()));
        List<class_8710> inbox = Network.takeClientInbox(caster);
        assertTrue(inbox.stream().anyMatch(p -> p instanceof SpellEffectPacket fx && fx.entityId() == 0));
        CooldownPacket cooldowns = (CooldownPacket) inbox.stream().filter(p -> p instanceof CooldownPacket).findFirst().orElseThrow();
        // Only slot 0, the skill that was cast, is cooling down: 1200 ticks, which the refusal
        // below shows as 60s. Slot 1 stays at 0.
        assertEquals(1200, cooldowns.remainingTicks()[0]);
        assertEquals(0, cooldowns.remainingTicks()[1]);

        // Lines printed before this point are ignored by linesSince(mark).
        int mark = TestGame.mark();
        Network.sendToServer(caster, new CastPacket(0, 200f, PowerLevel.UNLIMITED, 1f));
        assertTrue(TestGame.linesSince(mark).stream().anyMatch(l ->
                l.startsWith("[actionbar]") && l.endsWith("SS-01 · Railgun is recharging — 60s")));
        // A refused cast only prints an action-bar message; it queues no effect or cooldown
        // packet.
        assertTrue(Network.takeClientInbox(caster).isEmpty());
    }

    @Test
    void castWithoutTheRemoteDoesNothing() {
        class_3222 caster = TestGame.player(-400, 0);
        // With the held item swapped for class_1799.field_8037, the cast below must start no spell
        // and send nothing back.
        caster.setMainHand(class_1799.field_8037);
        Network.sendToServer(caster, new CastPacket(1, 4f, PowerLevel.UNLIMITED, 1f));
        assertFalse(SpellManager.hasActiveSpellFor(ShootingStarModel.GUNGNIR, caster.method_5667()));
        assertTrue(Network.takeClientInbox(caster).isEmpty());
    }

    @Test
    void castPowerIsBoundedByTheSkillsRange() {
        class_3222 high = TestGame.player(-600, 0);
        // A power of 1e6 is capped by skill 0's range, so the effect's scale comes out as 1500.
        Network.sendToServer(high, new CastPacket(0, 1e6f, PowerLevel.UNLIMITED, 50f));
        SpellEffectPacket fx = (SpellEffectPacket) Network.takeClientInbox(high).stream()
                .filter(p -> p instanceof SpellEffectPacket).findFirst().orElseThrow();
        assertEquals(1500f, fx.scale());

        // A second new player is needed, because high's cast has just put skill 0 on cooldown.
        class_3222 unset = TestGame.player(-800, 0);
        Network.sendToServer(unset, new CastPacket(0, Float.NaN, PowerLevel.UNLIMITED, 1f));
        fx = (SpellEffectPacket) Network.takeClientInbox(unset).stream()
                .filter(p -> p instanceof SpellEffectPacket).findFirst().orElseThrow();
        // A NaN power falls back to 200, the same value the first cast test sends explicitly.
        assertEquals(200f, fx.scale());
    }
}
