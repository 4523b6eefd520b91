/*
 * Sets up the shared side of the mod: it registers sounds, blocks, spells and the creative tab,
 * warms up four star spells, and registers the three network payload types. It then wires cast
 * packets to SkillCaster.castSlot and pushes current cooldowns to players as they join.
 * SpellManager and ShootingStarRemover run at the end of every server tick, and both manager
 * classes are cleared when the server stops.
 */
package cyou.rimuru.shootingstardemo;

import cyou.rimuru.shootingstardemo.magic.SkillCaster;
import cyou.rimuru.shootingstardemo.magic.SkillSet;
import cyou.rimuru.shootingstardemo.net.CastPayload;
import cyou.rimuru.shootingstardemo.net.CooldownsPayload;
import cyou.rimuru.shootingstardemo.net.SpellFxPayload;
import cyou.rimuru.shootingstardemo.registry.MagicSpells;
import cyou.rimuru.shootingstardemo.registry.ModBlocks;
import cyou.rimuru.shootingstardemo.registry.ModItems;
import cyou.rimuru.shootingstardemo.registry.ModSounds;
import cyou.rimuru.shootingstardemo.spell.SpellManager;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.ShootingStarRemover;
import cyou.rimuru.shootingstardemo.star.ShootingStarSpell;
import cyou.rimuru.shootingstardemo.star.TesseractCarver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class ShootingStarDemo implements ModInitializer {
    public static final String MOD_ID = "shooting_star_demo";
    public static final ModLogger LOGGER = new ModLogger();

    /**
     * Decoded once, during class initialization, by decoded(); it is appended to the startup log
     * line in onInitialize.
     */
    public static final String DEMO_NOTICE = decoded(
            "RGVtbyBtYWRlIGJ5IHRpa3Rvay5jb20vQHJpbXVydS5kZXYgLSBBbGwgcmlnaHRzIHJlc2VydmVk");

    /**
     * Decoded the same way as DEMO_NOTICE, when the class is initialized.
     */
    public static final String DEMO_HANDLE =
            decoded("dGlrdG9rLmNvbS9AcmltdXJ1LmRldg==");

    @Override
    public void onInitialize() {
        ModSounds.init();
        ModBlocks.register();
        MagicSpells.register();
        ModItems.registerCreativeTab();
        ShootingStarSpell.warmUp();
        GungnirSpell.warmUp();
        SevenStarsSpell.warmUp();
        TesseractCarver.warmUp();

        // Client -> server: "cast skill #n aimed at this point".
        PayloadTypeRegistry.serverboundPlay().register(CastPayload.TYPE, CastPayload.CODEC);
        // The two clientbound types must be registered here so the server can encode them; the
        // client initializer installs the receivers that decode and handle them.
        PayloadTypeRegistry.clientboundPlay().register(SpellFxPayload.TYPE, SpellFxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CooldownsPayload.TYPE, CooldownsPayload.CODEC);

        // The slot index and aim point arrive from the client and are passed straight to
        // SkillCaster.castSlot; this lambda does no checking of its own.
        ServerPlayNetworking.registerGlobalReceiver(CastPayload.TYPE, (payload, ctx) ->
                SkillCaster.castSlot(ctx.player(), payload.skillIndex(),
                        payload.aimX(), payload.aimY(), payload.aimZ()));

        // Send a joining player their current cooldowns.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                SkillCaster.syncCooldowns(handler.getPlayer()));

        // Both handlers run after every server tick in registration order, so SpellManager
        // advances before ShootingStarRemover runs.
        ServerTickEvents.END_SERVER_TICK.register(SpellManager::tick);
        ServerTickEvents.END_SERVER_TICK.register(ShootingStarRemover::tick);

        // Clears both managers when the server stops, so their state does not carry into a server
        // started later in the same process.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            SpellManager.clearAll();
            SkillCaster.clearAll();
        });

        LOGGER.info("The Shooting Star demo is armed with {} skills. {}", SkillSet.skillCount(), DEMO_NOTICE);
    }

    /** Decodes a Base64 string as UTF-8 text. */
    private static String decoded(final String base64) {
        // Uses the basic Base64 alphabet; malformed input throws IllegalArgumentException, which
        // for the static fields would make class initialization fail.
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
