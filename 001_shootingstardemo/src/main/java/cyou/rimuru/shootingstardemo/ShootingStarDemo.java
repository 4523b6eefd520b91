/*
 * Sets up the server side of the mod at startup. It first registers blocks, elements, items and
 * the three star spells. It then declares the three payload types and hooks server events: cast
 * requests from clients go to SpellManager.cast, joining players are passed to SpellManager and
 * WeightlessSpell, and ActiveSpells and StarTicker advance after every server tick. When the
 * server stops, ActiveSpells and SpellManager are cleared.
 */
package cyou.rimuru.shootingstardemo;

import cyou.rimuru.shootingstardemo.magic.MagicElement;
import cyou.rimuru.shootingstardemo.magic.SpellManager;
import cyou.rimuru.shootingstardemo.net.ClientSpellPayload;
import cyou.rimuru.shootingstardemo.net.SpellCastPayload;
import cyou.rimuru.shootingstardemo.net.SpellEffectPayload;
import cyou.rimuru.shootingstardemo.registry.BlockRegistry;
import cyou.rimuru.shootingstardemo.registry.MagicElements;
import cyou.rimuru.shootingstardemo.registry.StarBlocks;
import cyou.rimuru.shootingstardemo.registry.StarItems;
import cyou.rimuru.shootingstardemo.spell.ActiveSpells;
import cyou.rimuru.shootingstardemo.spell.WeightlessSpell;
import cyou.rimuru.shootingstardemo.star.DefaultStarSpell;
import cyou.rimuru.shootingstardemo.star.GungnirSpell;
import cyou.rimuru.shootingstardemo.star.SevenStarsSpell;
import cyou.rimuru.shootingstardemo.star.StarTicker;
import cyou.rimuru.shootingstardemo.star.Tesseract;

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
     * Both strings are stored Base64-encoded and decoded once, when the class initialises;
     * DEMO_NOTICE is appended to the startup log line.
     */
    public static final String DEMO_NOTICE = decoded("RGVtbyBtYWRlIGJ5IHRpa3Rvay5jb20vQHJpbXVydS5kZXYgLSBBbGwgcmlnaHRzIHJlc2VydmVk");
    public static final String DEMO_HANDLE = decoded("dGlrdG9rLmNvbS9AcmltdXJ1LmRldg==");

    @Override
    public void onInitialize() {
        BlockRegistry.init();
        StarBlocks.init();
        MagicElements.init();
        StarItems.register();
        DefaultStarSpell.init();
        GungnirSpell.init();
        SevenStarsSpell.init();

        Tesseract.warmUp();

        // The cast packet goes client-to-server; the two reply packets go server-to-client.
        PayloadTypeRegistry.playC2S().register(SpellCastPayload.PAYLOAD_ID, SpellCastPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpellEffectPayload.ID, SpellEffectPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ClientSpellPayload.ID, ClientSpellPayload.CODEC);
        // The sending player and the payload's four fields are passed unchanged, in that order, to
        // SpellManager.cast as skill index, power, radius and duration.
        ServerPlayNetworking.registerGlobalReceiver(SpellCastPayload.PAYLOAD_ID, (payload, context) ->
                SpellManager.cast(context.player(), payload.skillIndex(), payload.power(), payload.radius(),
                        payload.duration()));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            SpellManager.onJoin(handler.method_32311());
            WeightlessSpell.onJoin(handler.method_32311());
        });
        // Fabric runs listeners on the same event in registration order, so ActiveSpells ticks
        // before StarTicker each tick.
        ServerTickEvents.END_SERVER_TICK.register(ActiveSpells::tick);
        ServerTickEvents.END_SERVER_TICK.register(StarTicker::tick);
        // Clearing here keeps spell state from one server run from carrying into the next server
        // started in the same process.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ActiveSpells.clear();
            SpellManager.clear();
        });

        // The logged skill count comes from MagicElement.count().
        LOGGER.info("The Shooting Star demo is armed with {} skills. {}",
                MagicElement.count(), DEMO_NOTICE);
    }

    /**
     * Uses the standard Base64 alphabet and reads the bytes as UTF-8. Malformed input throws
     * IllegalArgumentException, and because both callers are static initialisers, that would fail
     * class loading.
     */
    private static String decoded(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
