// Stand-in for Minecraft's client (intermediary class_310): the player, world, options, text renderer, sound manager and window, its tick and its HUD frame; only the members this mod calls.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import standin.Network;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_315 field_1690;
    public final class_327 field_1772 = new class_327();

    private final class_1144 soundManager = new class_1144();
    private final class_1041 window = new class_1041(854, 480, 2);
    private final class_309 keyboard = new class_309();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The server player this client plays as (its connection to the server). */
    private class_3222 connection;
    private class_332 lastFrame;

    /** Host side: the client, with its options read from the game directory and the mod's key bindings in them. */
    public class_310() {
        instance = this;
        field_1690 = new class_315(FabricLoader.getInstance().getGameDir());
        for (class_304 binding : KeyBindingHelper.registered()) field_1690.addKey(binding);
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Runs the task on the client thread, at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: joins the server world as its player {@code player}: the client world and the client's copy of the player. */
    public void joinWorld(class_3222 player) {
        connection = player;
        field_1687 = new class_638(this, player.method_51469());
        field_1724 = field_1687.addEntity(new class_746(field_1687, player));
    }

    /** Host side: the server player this client sends as, or null before joining. */
    public class_3222 connection() {
        return connection;
    }

    public class_309 keyboard() {
        return keyboard;
    }

    /** Host side: one client tick: entity updates and payloads from the server, queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        if (connection != null) {
            field_1724.syncFromServer();
            Network.deliverToClient(connection);
        }
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Host side: one frame: the HUD layers draw into a new record, kept as the last frame. */
    public void render(float tickDelta) {
        class_332 graphics = new class_332(window.method_4486(), window.method_4502());
        HudElementRegistry.render(graphics, ignoreFreeze -> tickDelta);
        lastFrame = graphics;
    }

    /** Host side: what the last frame drew, or null before the first. */
    public class_332 lastFrame() {
        return lastFrame;
    }
}
