/*
 * Sets up the mod on the common side: the registry init calls run first, then each spell class
 * gets its warm-up call, then the server hooks are installed. A cast packet from a client carries
 * a spell index and a direction, which the receiver hands to SkillManager to cast for the sending
 * player. A joining player gets cooldowns synced and weightless state reapplied. Each server tick
 * advances SpellManager and ShootingStarRemover, and stopping the server clears both managers.
 */
package cyou.rimuru.shootingstardemo;

import cyou.rimuru.shootingstardemo.magic.SkillManager;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.CastPacket;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.registry.ModItems;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.registry.ModSpells;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import cyou.rimuru.shootingstardemo.spell.WeightlessSpells;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarRemover;
import cyou.rimuru.shootingstardemo.star.ShootingStarSpell;
import cyou.rimuru.shootingstardemo.star.TesseractSpell;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/**
 * Entry point for the Shooting Star demo.
 */
public final class ShootingStarDemo implements ModInitializer {
    /** Mod identifier */
    public static final String MOD_ID = "shooting_star_demo";
    public static final ModLogger LOGGER = new ModLogger();

    /**
     * Both strings are Base64 text turned into UTF-8 by decoded() while the class initializes; the
     * notice is appended to the startup log line.
     */
    public static final String DEMO_NOTICE = decoded(
            "RGVtbyBtYWRlIGJ5IHRpa3Rvay5jb20vQHJpbXVydS5kZXYgLSBBbGwgcmlnaHRzIHJlc2VydmVk");

    public static final String DEMO_HANDLE = decoded("dGlrdG9rLmNvbS9AcmltdXJ1LmRldg==");

    @Override
    public void onInitialize() {
        ModSounds.init();
        ModBlocks.init();
        ModSpells.init();
        ModItems.init();

        ShootingStarSpell.prewarm();
        GungnirSpell.noop();
        SevenStarsSpell.prewarm();
        TesseractSpell.warmUp();

        ServerPlayNetworking.registerGlobalReceiver(CastPacket.TYPE,
                (packet, player, sender) -> SkillManager.castSkillByIndex(
                        player, packet.getSpell(), packet.getDirX(), packet.getDirY(), packet.getDirZ()));

        // The same handler.method_32311() result goes to both calls, so the cooldown sync and the
        // weightless reapply act on the same joining player.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            SkillManager.syncCooldowns(handler.method_32311());
            WeightlessSpells.reapplyIfTagged(handler.method_32311());
        });
        ServerTickEvents.END_SERVER_TICK.register(SpellManager::tickAll);
        ServerTickEvents.END_SERVER_TICK.register(ShootingStarRemover::tickPendingRemovals);
        // Manager state lives in static fields that outlast a single server in the same process,
        // so clearing it here keeps a later server from starting with the previous server's state.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            SpellManager.clearAll();
            SkillManager.clear();
        });

        LOGGER.info("The Shooting Star demo is armed with {} skills. {}",
                SkillSet.skillCount(), DEMO_NOTICE);
    }

    /**
     * Base64.getDecoder() rejects malformed input with IllegalArgumentException; since the only
     * callers are static initializers, that would stop the class from loading.
     */
    private static String decoded(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
