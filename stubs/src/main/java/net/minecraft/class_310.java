// Stand-in for Minecraft's client (intermediary class_310): the player, world, options, text renderer, sound manager, window, main render target, resources and screens, mouse, textures, its tick and its frame; only the members this mod calls.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import standin.GameLog;
import standin.Network;

public class class_310 {
    private static class_310 instance;
    /** The colour the main target is cleared to each frame. */
    public static final int SKY_COLOR = 0x78A7FF;

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_315 field_1690;
    public final class_327 field_1772 = new class_327();

    private final class_1144 soundManager = new class_1144();
    private final class_1041 window = new class_1041(854, 480, 2);
    private final class_309 keyboard = new class_309(this);
    /** The mouse. */
    public final class_312 field_1729 = new class_312(this);
    private final class_329 inGameHud = new class_329(this);
    /** The game renderer: each frame (the world pass: camera, field of view, world, hand; then the GUI). */
    public final class_757 field_1773 = new class_757(this);
    private final class_1060 textureManager = new class_1060();
    /** The full-window overlay shown, or null: the stand-in shows none. */
    private class_4071 overlay;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The server player this client plays as (its connection to the server). */
    private class_3222 connection;
    private class_332 lastFrame;
    /** The open screen, or null. */
    public class_437 field_1755;
    private final class_3300 resourceManager = new class_3300();
    private class_276 mainTarget;
    private boolean running = true;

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

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_4071 method_18506() {
        return overlay;
    }

    /** Whether the window has the input focus: the stand-in's always has. */
    public boolean method_1569() {
        return true;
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

    /** The main render target: a real GL framebuffer of the window's size, made (with the GL context) on first use. */
    public class_276 method_1522() {
        if (mainTarget == null) mainTarget = new class_276("Main", window.method_4489(), window.method_4506());
        return mainTarget;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    /** Opens {@code screen} (sized to the GUI, its init and AFTER_INIT run; the cursor freed), or closes the open one when null (the cursor locked). */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen == null) {
            field_1729.method_1612();
            GameLog.print("screen", "closed");
            return;
        }
        field_1729.method_1610();
        GameLog.print("screen", screen.getClass().getSimpleName() + " \"" + screen.method_25440().getString() + "\" opened");
        screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** Whether the game is paused: an open screen that pauses it (the integrated server's game). */
    public boolean method_1493() {
        return field_1755 != null && field_1755.method_25421();
    }

    /** Host side: leaves the server: DISCONNECT runs, then the world and the player are gone. */
    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(connection), this);
        GameLog.print("client", "disconnected from the server");
        connection = null;
        field_1687 = null;
        field_1724 = null;
    }

    /** Asks the game to stop at the end of the frame. */
    public void method_1592() {
        running = false;
        GameLog.print("client", "stop scheduled");
    }

    /** Host side: false once the mod asked the game to stop. */
    public boolean isRunning() {
        return running;
    }

    /** Host side: one client tick: entity updates, the movement input and payloads from the server, queued tasks, the open screen, then END_CLIENT_TICK. */
    public void tick() {
        if (connection != null) {
            field_1724.syncFromServer();
            field_1724.field_3913.method_3129();
            Network.deliverToClient(connection);
        }
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (field_1755 != null) field_1755.method_25393();
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * Host side: one frame. The mouse turns the player; once the GL context is open, the main render target is cleared to the
     * sky colour (the world is not rasterised); the game renderer's frame (the world pass: camera, field of view, world, hand; then {@link #renderGui}); the main target
     * is shown in the window.
     */
    public void render(float tickDelta) {
        boolean gl = window.method_4490() != 0L;
        if (gl) method_1522().clear(SKY_COLOR);
        field_1729.frame();
        field_1773.method_3192(ignoreFreeze -> tickDelta, true);
        if (gl) {
            mainTarget.blitToScreen(window.method_4489(), window.method_4506());
            window.swapBuffers();
        }
    }

    /** Host side: the GUI of a frame: the in-game HUD (its layers), then the open screen, drawn into a new record kept as the last frame. */
    public void renderGui(class_9779 tickCounter) {
        class_332 graphics = new class_332(window.method_4486(), window.method_4502());
        inGameHud.method_1753(graphics, tickCounter);
        if (field_1755 != null) field_1755.method_25394(graphics, 0, 0, tickCounter.method_60637(true));
        lastFrame = graphics;
    }

    /** Host side: what the last frame drew, or null before the first. */
    public class_332 lastFrame() {
        return lastFrame;
    }
}
