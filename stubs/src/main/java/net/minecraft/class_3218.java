// Stand-in for Minecraft's server world (intermediary class_3218): only the members this mod calls, plus a flat generator.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import standin.GameLog;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_3215 chunkManager = new class_3215(this);
    private final class_1928 gameRules = new class_1928();
    /** Flat generator: one section template per section index, copied into each new chunk. */
    private final class_2826[] template;

    /** A flat world: {@code layers} holds one state per block height from the bottom up; above it is air. */
    public class_3218(MinecraftServer server, class_5321<class_1937> key, class_2874 dimension, List<class_2680> layers) {
        super(key, dimension, false, 0L);
        this.server = server;
        this.template = new class_2826[dimension.comp_652() >> 4];
        class_2680 air = class_2246.field_10124.method_9564();
        for (int s = 0; s < template.length; s++) {
            class_2680[] row = new class_2680[16];
            for (int y = 0; y < 16; y++) row[y] = (s << 4) + y < layers.size() ? layers.get((s << 4) + y) : air;
            boolean uniform = java.util.Arrays.stream(row).allMatch(st -> st == row[0]);
            class_2826 section = new class_2826(new class_2841<>(4096, uniform ? row[0] : air), method_74142().biomes());
            for (int y = 0; y < 16 && !uniform; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) section.method_12256(x, y, z, row[y], false);
            template[s] = section;
        }
    }

    @Override
    protected class_2826[] generateSections(int chunkX, int chunkZ) {
        class_2826[] sections = new class_2826[template.length];
        for (int s = 0; s < sections.length; s++) sections[s] = template[s].method_61771();
        return sections;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public class_1928 method_64395() {
        return gameRules;
    }

    /** Dynamic registries (damage types) of the server. */
    public class_5455 method_30349() {
        return server.registries();
    }

    /** The ender dragon fight of this dimension; the flat overworld has none. */
    public class_2881 method_29198() {
        return null;
    }

    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_3222 p) players.add(p);
        return players;
    }

    public class_1297 method_14190(UUID uuid) {
        for (class_1297 e : entities) if (e.method_5667().equals(uuid)) return e;
        return null;
    }

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
                             float volume, float pitch) {
        // Only logs the sound; Minecraft sends a sound packet to each player in range.
        GameLog.print("sound", class_7923.field_41172.method_10221(sound) + " (" + category + ") at "
                + new class_243(x, y, z) + " volume " + volume + " pitch " + pitch);
    }

    /** Sends particles to players in range (512 blocks if forced, else 32); returns how many got them. */
    public <T extends class_2394> int method_14199(T particle, boolean force, boolean important, double x, double y, double z,
                                                  int count, double dx, double dy, double dz, double speed) {
        double range = force ? 512 : 32;
        int sent = 0;
        // Counts players in range but sends them nothing, unlike Minecraft, which sends each one a
        // particle packet.
        for (class_3222 p : method_18456()) if (p.method_73189().method_1025(new class_243(x, y, z)) < range * range) sent++;
        GameLog.print("particle", count + " x " + particle + " at " + new class_243(x, y, z)
                + " spread (" + dx + ", " + dy + ", " + dz + ") speed " + speed + ", seen by " + sent);
        return sent;
    }

    /** Host side: one world tick (time, entities). */
    public void tick() {
        time++;
        for (class_1297 e : List.copyOf(entities)) {
            if (!e.method_31481()) e.tick();
        }
    }

    /** Host side: prints the tick's ticket changes and returns the blocks changed since the last call. */
    public long finishTick() {
        chunkManager.flushLog();
        long n = 0;
        for (class_2818 chunk : chunks.values()) n += chunk.countChanges();
        return n;
    }
}
