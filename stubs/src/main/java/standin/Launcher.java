// Stand-in game's launcher: does what Fabric Loader and the game do for the mod (entrypoints, server, command loop).
package standin;

import com.mojang.blaze3d.systems.RenderSystem;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_10712;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_3966;
import net.minecraft.class_442;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    /** The mod's item the joining player holds. */
    public static final String HELD_ITEM = "shooting_star_demo:stellar_remote";

    public final MinecraftServer server;
    public final class_3218 world;
    public final class_3222 player;
    /** The game's client, playing as {@link #player}. */
    public final class_310 client;
    private boolean stopped;
    /** Bytes of each log file in the game directory already printed. */
    private final Map<Path, Long> logOffsets = new HashMap<>();

    private Launcher(MinecraftServer server, class_3218 world, class_3222 player, class_310 client) {
        this.server = server;
        this.world = world;
        this.player = player;
        this.client = client;
    }

    public static void main(String[] args) throws IOException {
        Launcher game = boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        game.printLogs();
        for (String line; (line = in.readLine()) != null; ) {
            boolean more = game.command(line);
            game.printLogs();
            if (!more) break;
        }
        game.stop();
        game.printLogs();
    }

    /** Loads the mod as Fabric does, then starts the integrated server: flat world, one player, a few mobs; the client joins it. */
    public static Launcher boot() {
        applyMixins();
        for (String entry : entrypoints("main")) {
            GameLog.print("loader", "main entrypoint " + entry);
            ((ModInitializer) instantiate(entry)).onInitialize();
        }
        class_310 client = new class_310();
        for (String entry : entrypoints("client")) {
            GameLog.print("loader", "client entrypoint " + entry);
            ((ClientModInitializer) instantiate(entry)).onInitializeClient();
        }
        showTitleScreen(client);
        String modId = modId();
        GameLog.print("registry", modId + ": " + count(class_7923.field_41172, modId) + " sound events, "
                + count(class_7923.field_41175, modId) + " blocks, " + count(class_7923.field_41178, modId) + " items, "
                + count(class_7923.field_44687, modId) + " item groups");
        MinecraftServer server = new MinecraftServer();
        class_3218 world = server.createFlatWorld(flatLayers());
        for (int i = 0; i < 4; i++) {
            class_1309 mob = new class_1309(class_1299.of("minecraft:zombie", 0.6F, 1.95F), world, 20F);
            mob.setPos(40 + 6 * i, -57, 8 * (i % 2));
            world.addEntity(mob);
        }
        class_3222 player = server.addPlayer("Player", 0.5, -57, 0.5);
        class_1792 remote = class_7923.field_41178.method_17966(class_2960.method_60654(HELD_ITEM)).orElseThrow();
        player.setMainHand(new class_1799(remote));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, Network.senderFor(player), server);
        client.joinWorld(player);
        // Joining a world closes the title screen; a screen the mod opened over it (the GPU check) stays.
        if (client.field_1755 instanceof class_442) client.method_1507(null);
        return new Launcher(server, world, player, client);
    }

    /**
     * The window (its GL context) and the title screen, where the mod's AFTER_INIT hooks run; a screen they open that does not
     * pause the game (the shader warm-up) is shown frame by frame until it closes, at most {@code 600} frames.
     */
    private static void showTitleScreen(class_310 client) {
        RenderSystem.getDevice(); // opens the window with its GL context
        client.method_1507(new class_442());
        for (int frame = 0; frame < 600 && client.field_1755 != null && !(client.field_1755 instanceof class_442)
                && !client.field_1755.method_25421(); frame++) {
            client.tick();
            client.render(0);
        }
    }

    /** Bedrock, three stone, two dirt, grass from Y -64 up: the ground's top block is at Y -58, its surface at -57. */
    private static List<class_2680> flatLayers() {
        List<class_2680> layers = new ArrayList<>();
        layers.add(class_2246.field_9987.method_9564());
        for (int i = 0; i < 3; i++) layers.add(class_2246.field_10340.method_9564());
        for (int i = 0; i < 2; i++) layers.add(class_2246.field_10566.method_9564());
        layers.add(class_2246.field_10219.method_9564());
        return layers;
    }

    /** One game tick: the server tick (the world, then the mod's END_SERVER_TICK handlers; prints the blocks changed), the client tick, one frame. */
    public void tick() {
        server.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        long changed = server.finishTick();
        if (changed > 0) GameLog.print("blocks", changed + " changed in tick " + server.method_3780());
        client.tick();
        client.render(0);
    }

    /** A key pressed and released through the client's keyboard; {@code name} as in the key's translation key ("h", "left.shift"). */
    public void key(String name) {
        class_3675.class_306 key = class_3675.byName(name);
        if (key == class_3675.field_16237) throw new IllegalArgumentException("no key named " + name);
        List<class_304> bindings = class_304.boundTo(key);
        GameLog.print("key", key.displayName() + " pressed and released" + (client.field_1755 != null ? ", to the open screen"
                : bindings.isEmpty() ? ", bound to nothing" : ", bound to " + bindings));
        client.keyboard().method_1466(window(), 1, new class_11908(key.method_1444(), 0, 0));
        client.keyboard().method_1466(window(), 0, new class_11908(key.method_1444(), 0, 0));
    }

    /** The cursor moved to (x, y) in window pixels; while it is locked (in game, no screen open) the view turns at once, as at the next frame. */
    public void mouse(double x, double y) {
        client.field_1729.method_1600(window(), x, y);
        client.field_1729.frame();
        GameLog.print("mouse", String.format(Locale.ROOT, "cursor at (%.1f, %.1f), view yaw %.1f pitch %.1f", x, y,
                client.field_1724.method_36454(), client.field_1724.method_36455()));
    }

    /** Turns the view toward (yaw, pitch) by moving the cursor as far as that takes at the default sensitivity. */
    public void look(float yaw, float pitch) {
        mouse(client.field_1729.x() + (yaw - client.field_1724.method_36454()) / 0.15,
                client.field_1729.y() + (pitch - client.field_1724.method_36455()) / 0.15);
    }

    /** A mouse button (0 left, 1 right) pressed and released through the mouse: on an open screen, at the cursor. */
    public void click(int button) {
        GameLog.print("mouse", (button == 0 ? "left" : "right") + " button pressed and released");
        client.field_1729.method_1601(window(), new class_11910(button, 0), 1);
        client.field_1729.method_1601(window(), new class_11910(button, 0), 0);
    }

    /** A mouse button (0 left, 1 right) pressed ({@code press}) or released through the mouse: it is held in between, while the cursor moves. */
    public void button(int button, boolean press) {
        GameLog.print("mouse", (button == 0 ? "left" : "right") + " button " + (press ? "pressed" : "released"));
        client.field_1729.method_1601(window(), new class_11910(button, 0), press ? 1 : 0);
    }

    /** The mouse wheel turned by {@code dy} notches (positive: away from the user). */
    public void scroll(double dy) {
        client.field_1729.method_1598(window(), 0, dy);
    }

    /**
     * A right click with the held item, sneaking if asked: on the entity in reach under the crosshair the UseEntityCallback
     * handlers run first; unless one of them ends it, the item is used (on the client: the mod's cast).
     */
    public void use(boolean sneak) {
        class_746 p = client.field_1724;
        class_1268 hand = class_1268.field_5808;
        GameLog.print("mouse", "right click with " + p.method_5998(hand).method_7909() + (sneak ? ", sneaking" : ""));
        p.setSneaking(sneak);
        try {
            class_1297 target = targetedEntity(p);
            if (target != null) {
                class_1269 result = UseEntityCallback.EVENT.invoker().interact(p, client.field_1687, hand, target,
                        new class_3966(target, target.method_73189()));
                GameLog.print("use", "on " + target + ": " + result);
                if (result != class_1269.field_5811) return;
            }
            GameLog.print("use", p.method_5998(hand).method_7909() + ": " + p.method_5998(hand).method_7909().method_7836(client.field_1687, p, hand));
        } finally {
            p.setSneaking(false);
        }
    }

    /** The nearest entity other than the player that the look ray from the player's eyes meets within 3 blocks, or null. */
    private class_1297 targetedEntity(class_746 p) {
        class_243 eye = p.method_5836(0), look = p.method_5720();
        for (double t = 0; t <= 3.0; t += 0.05) {
            class_243 at = eye.method_1019(look.method_1021(t));
            for (class_1297 e : world.allEntities()) {
                if (e instanceof class_3222) continue;
                class_238 box = e.method_5829();
                if (at.field_1352 >= box.field_1323 && at.field_1352 <= box.field_1320 && at.field_1351 >= box.field_1322
                        && at.field_1351 <= box.field_1325 && at.field_1350 >= box.field_1321 && at.field_1350 <= box.field_1324) return e;
            }
        }
        return null;
    }

    /** The player's game mode: survival, creative or spectator. */
    public void gameMode(String mode) {
        if (!mode.matches("survival|creative|spectator")) throw new IllegalArgumentException("no game mode " + mode);
        player.setGameMode(mode);
    }

    /** Each of the mod's item groups as the creative inventory shows it: its title, its icon and its entries. */
    public void tabs() {
        for (class_1761 group : class_7923.field_44687) {
            class_2960 id = class_7923.field_44687.method_10221(group);
            if (id.method_12836().equals(modId()))
                GameLog.print("tab", id + " \"" + group.method_7737().getString() + "\", icon " + group.icon() + ": " + group.collectEntries());
        }
    }

    /** Puts the item with this id in the player's main hand (the client gets the slot at once). */
    public void hold(String id) {
        class_1792 item = class_7923.field_41178.method_17966(class_2960.method_60654(id)).orElseThrow(() -> new IllegalArgumentException("no item " + id));
        player.setMainHand(new class_1799(item));
        client.field_1724.setMainHand(player.method_6047());
        GameLog.print("hold", player + " holds " + player.method_6047());
    }

    /** Places the held block item's block at {@code pos} in its placement state; the world updates the neighbours. */
    public void place(class_2338 pos) {
        if (!(player.method_6047().method_7909() instanceof class_1747 item)) throw new IllegalStateException(player + " holds no block item");
        world.method_8501(pos, item.method_7711().method_9605(new class_1750(world, pos)));
        GameLog.print("place", world.method_8320(pos) + " at " + pos);
    }

    /** Holds the attack on the block at {@code pos}, a game tick at a time, adding its break delta until a whole block is broken. */
    public void mine(class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26215() || state.method_26165(player, world, pos) <= 0) throw new IllegalStateException(state + " at " + pos + " cannot be mined");
        int ticks = 0;
        for (float progress = 0; progress < 1; ticks++) {
            progress += world.method_8320(pos).method_26165(player, world, pos);
            tick();
        }
        world.method_8501(pos, class_2246.field_10124.method_9564());
        GameLog.print("mine", state + " at " + pos + " broken in " + ticks + " ticks with " + player.method_6047());
    }

    /** The held item's tooltip: its name, then the item's lines. */
    public void tooltip() {
        class_1799 stack = client.field_1724.method_6047();
        GameLog.print("tooltip", stack.method_7964().getString());
        stack.method_7909().method_67187(stack, new class_1792.class_9635() { }, new class_10712(),
                line -> GameLog.print("tooltip", line.getString()), new class_1836() { });
    }

    private static class_2338 pos(String[] a) {
        return new class_2338(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    private long window() {
        return client.method_22683().method_4490();
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        client.disconnect();
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        GameLog.print("server", "stopped");
    }

    /** Prints the lines the mod appended to the log files of the game directory since the last call. */
    public void printLogs() {
        try (DirectoryStream<Path> logs = Files.newDirectoryStream(FabricLoader.getInstance().getGameDir(), "*.log")) {
            for (Path log : logs) {
                byte[] all = Files.readAllBytes(log);
                int from = (int) Math.min(logOffsets.getOrDefault(log, 0L), all.length);
                logOffsets.put(log, (long) all.length);
                String text = new String(all, from, all.length - from, StandardCharsets.UTF_8);
                for (String line : text.split("\\R")) if (!line.isEmpty()) GameLog.print("log", line);
            }
        } catch (IOException e) {
            GameLog.print("error", "reading the logs: " + e);
        }
    }

    /** Runs one command line; returns false on {@code quit}, or once the game was asked to stop (then it stops as on {@code quit}). */
    public boolean command(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "tick" -> {
                    int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                    for (int i = 0; i < n; i++) tick();
                    GameLog.print("tick", n + " ticks run, server tick " + server.method_3780());
                }
                case "blocks" -> {
                    Map<String, Integer> counts = countBlocks(
                            new class_2338(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])),
                            new class_2338(Integer.parseInt(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6])));
                    GameLog.print("blocks", counts.toString());
                }
                case "key" -> key(a[1]);
                case "mouse" -> mouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                case "look" -> look(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
                case "click" -> click(a.length > 1 && a[1].equals("right") ? 1 : 0);
                case "press", "release" -> button(a.length > 1 && a[1].equals("right") ? 1 : 0, a[0].equals("press"));
                case "scroll" -> scroll(Double.parseDouble(a[1]));
                case "use" -> use(a.length > 1 && a[1].equals("sneak"));
                case "hud" -> {
                    class_332 frame = client.lastFrame();
                    if (frame == null) GameLog.print("hud", "no frame drawn yet");
                    else for (String drawn : frame.describe()) GameLog.print("hud", drawn);
                }
                case "entities" -> {
                    for (class_1297 e : world.allEntities()) GameLog.print("entity", e + " at " + e.method_73189()
                            + (e instanceof class_1309 living ? " health " + living.method_6032() : ""));
                }
                case "gamemode" -> gameMode(a[1]);
                case "tab" -> tabs();
                case "hold" -> hold(a[1]);
                case "place" -> place(pos(a));
                case "mine" -> mine(pos(a));
                case "tooltip" -> tooltip();
                case "quit" -> {
                    stop();
                    return false;
                }
                default -> GameLog.print("error", "unknown command: " + line);
            }
        } catch (RuntimeException e) {
            GameLog.print("error", line + ": " + e);
        }
        if (client.isRunning()) return true;
        stop();
        return false;
    }

    /** Block kinds counted in the box between two corners. */
    public Map<String, Integer> countBlocks(class_2338 from, class_2338 to) {
        Map<String, Integer> counts = new TreeMap<>();
        for (int x = Math.min(from.method_10263(), to.method_10263()); x <= Math.max(from.method_10263(), to.method_10263()); x++)
            for (int y = Math.min(from.method_10264(), to.method_10264()); y <= Math.max(from.method_10264(), to.method_10264()); y++)
                for (int z = Math.min(from.method_10260(), to.method_10260()); z <= Math.max(from.method_10260(), to.method_10260()); z++) {
                    class_2680 state = world.method_8320(new class_2338(x, y, z));
                    counts.merge(class_7923.field_41175.method_10221(state.method_26204()).toString(), 1, Integer::sum);
                }
        return counts;
    }

    private static int count(class_2378<?> registry, String namespace) {
        int n = 0;
        for (Object entry : registry) {
            @SuppressWarnings("unchecked") class_2960 id = ((class_2378<Object>) registry).method_10221(entry);
            if (id.method_12836().equals(namespace)) n++;
        }
        return n;
    }

    static String modId() {
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(resource("fabric.mod.json"));
        return id.find() ? id.group(1) : "";
    }

    /** The class names listed under an entrypoint in {@code fabric.mod.json}. */
    static List<String> entrypoints(String name) {
        return strings(resource("fabric.mod.json"), name);
    }

    /** Hands the mixin classes of each mixins json that {@code fabric.mod.json} names (common and client lists) to the injector. */
    static void applyMixins() {
        for (String config : strings(resource("fabric.mod.json"), "mixins")) {
            String json = resource(config);
            Matcher pkg = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            String prefix = pkg.find() ? pkg.group(1) + "." : "";
            for (String list : List.of("mixins", "client")) {
                for (String mixin : strings(json, list)) {
                    GameLog.print("loader", "mixin " + prefix + mixin);
                    Mixins.add(prefix + mixin);
                }
            }
        }
    }

    /** The strings listed under {@code name} in a json text. */
    static List<String> strings(String json, String name) {
        Matcher list = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        List<String> out = new ArrayList<>();
        if (list.find()) {
            Matcher entry = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
            while (entry.find()) out.add(entry.group(1));
        }
        return out;
    }

    static String resource(String path) {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException(path + " is not on the classpath");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + className, e);
        }
    }
}
