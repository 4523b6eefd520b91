package cyou.rimuru.shootingstardemo.client;

import cyou.rimuru.shootingstardemo.ShootingStarDemo;
import cyou.rimuru.shootingstardemo.client.render.GpuCheck;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Collects client-side spell effect failures and reports them to the player in chat.
 */
public final class ChatFailureReporter {
    /**
     * Both collections are plain and unsynchronized. Writes are posted to the client thread
     * through execute, and sendPendingFailures runs from the client tick, so only that thread
     * touches them.
     */
    private static final Set<String> failedEffects = new LinkedHashSet<>();
    private static final List<String> pendingFailures = new ArrayList<>();

    private ChatFailureReporter() {}

    /**
     * Record that a spell's client-side effect broke. Each effect name is logged
     * and queued for chat only once.
     */
    public static void reportEffectFailure(String effectId, String detail) {
        Minecraft.getInstance().execute(() -> {
            // add returns false for an effect already seen. failedEffects is never cleared, so
            // each effect is logged and queued at most once per game session.
            if (!failedEffects.add(effectId)) return;
            ShootingStarDemo.LOGGER.warn("Spell effect problem: {} ({})", effectId, detail);
            pendingFailures.add(effectId);
        });
    }

    /** Send everything queued since the last call to the player's chat. */
    public static void sendPendingFailures(Minecraft client) {
        // With no player yet, the queue is kept and sent on a later call.
        if (pendingFailures.isEmpty() || client.player == null) return;
        final String renderer = GpuCheck.get().getRenderer();
        client.player.sendSystemMessage(Component.translatable(
                "gui.shooting_star_demo.effects_failed", renderer, String.join(", ", pendingFailures))
                .withStyle(ChatFormatting.GOLD));
        // Cleared only after the message is sent, so queued failures are not lost.
        pendingFailures.clear();
    }
}
