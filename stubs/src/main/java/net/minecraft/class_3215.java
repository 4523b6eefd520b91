// Stand-in for Minecraft's server chunk manager (intermediary class_3215): loaded chunks and the chunk tickets held.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import standin.GameLog;

public class class_3215 {
    /** A held ticket; the same ticket may be held several times. */
    public record Ticket(class_3230 type, class_1923 pos, int radius) {}

    private final class_3218 world;
    private final class_3227 light = new class_3227();
    private final Map<Ticket, Integer> tickets = new LinkedHashMap<>();
    // Ticket changes since the last flush, grouped by "+/-, type, radius": {count, example ticket}.
    private final Map<String, Object[]> changes = new LinkedHashMap<>();

    class_3215(class_3218 world) {
        this.world = world;
    }

    /** Adds a ticket; a loading ticket loads every chunk within {@code radius} of {@code pos}. */
    public void method_66009(class_3230 type, class_1923 pos, int radius) {
        Ticket t = new Ticket(type, pos, radius);
        tickets.merge(t, 1, Integer::sum);
        if ((type.flags & class_3230.FLAG_LOADING) != 0) {
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++) world.method_8497(pos.field_9181 + x, pos.field_9180 + z);
        }
        record("+", t);
    }

    /** Removes one hold of a ticket; removing a ticket that is not held is reported. */
    public void method_66010(class_3230 type, class_1923 pos, int radius) {
        Ticket t = new Ticket(type, pos, radius);
        Integer n = tickets.get(t);
        if (n == null) {
            GameLog.print("ticket", "removed " + type + " at " + pos + " r=" + radius + " which was not held");
            return;
        }
        if (n == 1) tickets.remove(t);
        else tickets.put(t, n - 1);
        record("-", t);
    }

    /** The chunk if it is loaded, else null. */
    public class_2818 method_21730(int chunkX, int chunkZ) {
        return world.loadedChunk(chunkX, chunkZ);
    }

    public class_3227 method_17293() {
        return light;
    }

    /** Host side: the tickets held now, with how many times each is held. */
    public Map<Ticket, Integer> getTickets() {
        return Collections.unmodifiableMap(tickets);
    }

    private void record(String sign, Ticket t) {
        Object[] entry = changes.computeIfAbsent(sign + " " + t.type() + " r=" + t.radius(), k -> new Object[] {0, t});
        entry[0] = (Integer) entry[0] + 1;
    }

    /** Prints the ticket changes since the last call, one line per kind. */
    void flushLog() {
        for (Map.Entry<String, Object[]> e : changes.entrySet()) {
            int count = (Integer) e.getValue()[0];
            Ticket t = (Ticket) e.getValue()[1];
            long held = tickets.keySet().stream().filter(k -> k.type() == t.type()).count();
            String what = e.getKey().startsWith("+") ? "added " : "removed ";
            GameLog.print("ticket", what + (count == 1 ? t.type() + " at " + t.pos() + " r=" + t.radius()
                    : count + " x " + t.type() + " r=" + t.radius()) + " (" + held + " of this type held)");
        }
        changes.clear();
    }
}
