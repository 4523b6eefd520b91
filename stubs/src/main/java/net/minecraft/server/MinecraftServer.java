// Stand-in for Minecraft's server (net.minecraft.server.MinecraftServer): its worlds, players and tick counter.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import standin.GameLog;

public class MinecraftServer {
    private final List<class_3218> worlds = new ArrayList<>();
    private final class_3324 playerManager = new class_3324();
    private final class_5455 registries = new class_5455();
    private int ticks;

    public MinecraftServer() {
        loadDamageTypes();
    }

    public int method_3780() {
        return ticks;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_5455 registries() {
        return registries;
    }

    /** Registers every {@code data/<namespace>/damage_type/<name>.json} found on the class path. */
    private void loadDamageTypes() {
        Set<String> names = new TreeSet<>();
        Pattern path = Pattern.compile("data/([^/]+)/damage_type/([^/]+)\\.json");
        try {
            for (URL root : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                if (root.getProtocol().equals("jar")) {
                    var jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    jar.stream().forEach(e -> names.add(e.getName()));
                } else if (root.getProtocol().equals("file")) {
                    Path base = Path.of(root.toURI()).getParent();
                    try (Stream<Path> walk = Files.walk(base.resolve("data"))) {
                        walk.forEach(p -> names.add(base.relativize(p).toString().replace('\\', '/')));
                    }
                }
            }
            class_2378<class_8110> damageTypes = registries.method_30530(class_7924.field_42534);
            Pattern messageId = Pattern.compile("\"message_id\"\\s*:\\s*\"([^\"]*)\"");
            for (String name : names) {
                Matcher m = path.matcher(name);
                if (!m.matches()) continue;
                try (InputStream in = MinecraftServer.class.getClassLoader().getResourceAsStream(name)) {
                    Matcher id = messageId.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    // Only message_id is read here, and it falls back to the file name when
                    // absent, while in Minecraft a damage type also carries scaling and exhaustion
                    // and needs its message_id to load.
                    class_2378.method_10230(damageTypes, class_2960.method_60655(m.group(1), m.group(2)),
                            new class_8110(id.find() ? id.group(1) : m.group(2)));
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("could not read the damage types", e);
        }
    }

    /** Host side: adds the overworld, flat: {@code layers} gives one block state per height from Y -64 up (384 high). */
    public class_3218 createFlatWorld(List<class_2680> layers) {
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60655("minecraft", "overworld"));
        class_3218 world = new class_3218(this, key, new class_2874(false, -64, 384, 384), layers);
        worlds.add(world);
        return world;
    }

    public class_3218 getOverworld() {
        // This gives the first world created, so it throws before createFlatWorld has run, while
        // Minecraft looks the overworld up by its registry key.
        return worlds.get(0);
    }

    public List<class_3218> getWorlds() {
        return List.copyOf(worlds);
    }

    /** Host side: a player named {@code name} joins the overworld at the given position. */
    public class_3222 addPlayer(String name, double x, double y, double z) {
        class_3222 player = new class_3222(this, getOverworld(), name);
        player.setPos(x, y, z);
        getOverworld().addEntity(player);
        playerManager.add(player);
        GameLog.print("player", name + " joined at " + player.method_73189());
        return player;
    }

    /** Host side: one server tick (tick counter, then each world). Fabric's tick events are the host's to fire. */
    public void tick() {
        ticks++;
        for (class_3218 world : worlds) world.tick();
    }

    /** Host side: after the tick events, prints ticket changes and returns the blocks changed this tick. */
    public long finishTick() {
        long n = 0;
        for (class_3218 world : worlds) n += world.finishTick();
        return n;
    }
}
