// Stand-in for Minecraft's world (intermediary class_1937): block states stored in chunks, and the entities in it.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import standin.GameLog;

public abstract class class_1937 implements class_4538, class_10225 {
    private final class_5321<class_1937> key;
    private final class_2874 dimension;
    private final boolean client;
    private final class_11897 palettes = new class_11897();
    final class_5819 random;
    final Long2ObjectMap<class_2818> chunks = new Long2ObjectOpenHashMap<>();
    final List<class_1297> entities = new ArrayList<>();
    long time;

    protected class_1937(class_5321<class_1937> key, class_2874 dimension, boolean client, long seed) {
        this.key = key;
        this.dimension = dimension;
        this.client = client;
        this.random = new class_5819(seed);
    }

    /** Builds the sections of a chunk that is not loaded yet. */
    protected abstract class_2826[] generateSections(int chunkX, int chunkZ);

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public class_2874 method_8597() {
        return dimension;
    }

    public boolean method_8608() {
        return client;
    }

    public long method_75260() {
        return time;
    }

    public class_11897 method_74142() {
        return palettes;
    }

    public int method_31607() {
        return dimension.comp_651();
    }

    /** Highest block Y inside the world (inclusive). */
    public int method_31600() {
        return dimension.comp_651() + dimension.comp_652() - 1;
    }

    public int method_31602(int y) {
        return (y >> 4) - (method_31607() >> 4);
    }

    public int method_31604(int sectionIndex) {
        return sectionIndex + (method_31607() >> 4);
    }

    /** The chunk, generated and loaded if it was not. */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(class_1923.method_8331(chunkX, chunkZ),
                k -> new class_2818(this, new class_1923(chunkX, chunkZ), generateSections(chunkX, chunkZ)));
    }

    /** The chunk if it is loaded, else null. */
    class_2818 loadedChunk(int chunkX, int chunkZ) {
        return chunks.get(class_1923.method_8331(chunkX, chunkZ));
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4).method_8320(pos);
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    /** Sets a block and lets the six neighbours react (flags are not modelled). */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2680 old = method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4).setBlockState(pos, state);
        if (old == null || old == state) return false;
        for (class_2350 dir : class_2350.values()) {
            class_2338 n = pos.method_10093(dir);
            class_2680 ns = method_8320(n);
            class_2680 updated = ns.method_26204().method_9559(ns, this, this, n, dir.method_10153(), pos, state, random);
            if (updated != ns) method_8497(n.method_10263() >> 4, n.method_10260() >> 4).setBlockState(n, updated);
        }
        return true;
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    /** One above the column's highest block that the heightmap type counts. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        return method_8497(x >> 4, z >> 4).method_12005(type, x & 15, z & 15) + 1;
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && !e.method_31481() && e.method_5829().method_994(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        return method_8333(except, box, e -> true);
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : method_8333(null, box, type::isInstance)) {
            if (filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** Whether no solid block overlaps the box (entities are not obstacles here). */
    public boolean method_8587(class_1297 entity, class_238 box) {
        return !anyBlock(box, class_1937::isSolid);
    }

    /** Whether any fluid overlaps the box. */
    public boolean method_22345(class_238 box) {
        return anyBlock(box, s -> !s.method_26227().method_15769());
    }

    /** Blocks that stop entities: anything but air and fluids. */
    static boolean isSolid(class_2680 state) {
        return !state.method_26215() && state.method_26227().method_15769();
    }

    boolean anyBlock(class_238 box, Predicate<class_2680> test) {
        class_2338.class_2339 p = new class_2338.class_2339();
        int x1 = class_3532.method_15357(box.field_1323), x2 = class_3532.method_15384(box.field_1320) - 1;
        int y1 = Math.max(class_3532.method_15357(box.field_1322), method_31607());
        int y2 = Math.min(class_3532.method_15384(box.field_1325) - 1, method_31600());
        int z1 = class_3532.method_15357(box.field_1321), z2 = class_3532.method_15384(box.field_1324) - 1;
        for (int x = x1; x <= x2; x++)
            for (int z = z1; z <= z2; z++)
                for (int y = y1; y <= y2; y++)
                    if (test.test(method_8320(p.method_10103(x, y, z)))) return true;
        return false;
    }

    /** Walks the blocks along the segment; the first solid one (or fluid, if asked) is hit. */
    class_239 raycastBlocks(class_243 from, class_243 to, boolean fluids) {
        double dx = to.field_1352 - from.field_1352, dy = to.field_1351 - from.field_1351, dz = to.field_1350 - from.field_1350;
        int x = class_3532.method_15357(from.field_1352), y = class_3532.method_15357(from.field_1351), z = class_3532.method_15357(from.field_1350);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy),
                tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 - from.field_1352 : from.field_1352 - x) * tdx);
        double ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 - from.field_1351 : from.field_1351 - y) * tdy);
        double tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 - from.field_1350 : from.field_1350 - z) * tdz);
        double t = 0;
        class_2338.class_2339 p = new class_2338.class_2339();
        while (t <= 1) {
            if (y >= method_31607() && y <= method_31600()) {
                class_2680 s = method_8320(p.method_10103(x, y, z));
                if (isSolid(s) || fluids && !s.method_26227().method_15769()) {
                    return new class_239(from.method_1019(new class_243(dx, dy, dz).method_1021(t)), class_239.class_240.field_1332);
                }
            }
            if (tx <= ty && tx <= tz) { t = tx; tx += tdx; x += sx; }
            else if (ty <= tz) { t = ty; ty += tdy; y += sy; }
            else { t = tz; tz += tdz; z += sz; }
        }
        return new class_239(to, class_239.class_240.field_1333);
    }

    /** Raycast along the context's segment; blocks count as solid or not (full cubes), fluids as the context says. */
    public class_3965 method_17742(class_3959 context) {
        class_239 hit = raycastBlocks(context.start(), context.end(), context.fluids());
        return new class_3965(hit.method_17784(), hit.method_17783());
    }

    /** A sound heard only on this machine's client; a server world has no listener, so it plays nothing. */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch,
                            boolean useDistance) {
    }

    /** Host side: puts an entity into the world. */
    public <T extends class_1297> T addEntity(T entity) {
        entity.setWorld(this);
        entities.add(entity);
        entity.setChangeListener(reason -> {
            entities.remove(entity);
            entity.setChangeListener(class_5569.NONE);
            GameLog.print("entity", "removed " + entity + " (" + reason + ")");
        });
        return entity;
    }

    /** Host side: the entities in the world. */
    public List<class_1297> allEntities() {
        return List.copyOf(entities);
    }
}
