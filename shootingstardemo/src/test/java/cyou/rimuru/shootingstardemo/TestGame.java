package cyou.rimuru.shootingstardemo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import standin.GameLog;
import standin.Launcher;

/** The stand-in game booted once per test JVM the launcher's way, and what it printed. */
public final class TestGame {
    /**
     * Every logged line, in order. All reads and writes go through synchronized (LINES), so a
     * reader never sees the list halfway through an add.
     */
    public static final List<String> LINES = new ArrayList<>();
    private static Launcher game;
    private static int players;

    private TestGame() {}

    /**
     * Boots at most once per JVM; synchronized so that concurrent first calls can't boot twice.
     */
    public static synchronized Launcher get() {
        if (game == null) {
            // The quiet flag and the listener are set before boot, so the boot's own lines are
            // captured in LINES.
            GameLog.quiet = true;
            GameLog.LISTENERS.add((Consumer<String>) line -> { synchronized (LINES) { LINES.add(line); } });
            game = Launcher.boot();
        }
        return game;
    }

    /** A new player at (x, surface, z) holding what the launcher's player holds. */
    public static class_3222 player(double x, double z) {
        Launcher g = get();
        // The counter gives each player a distinct name. Every player is placed at y -57.
        class_3222 p = g.server.addPlayer("Tester" + (++players), x, -57, z);
        // A new stack of the same item, not the launcher player's own stack.
        p.setMainHand(new class_1799(g.player.method_6047().method_7909()));
        return p;
    }

    public static List<String> linesSince(int from) {
        // Returns a copy, so the caller keeps no view of the live list. from must be a value
        // returned by mark() or 0.
        synchronized (LINES) { return new ArrayList<>(LINES.subList(from, LINES.size())); }
    }

    public static int mark() {
        synchronized (LINES) { return LINES.size(); }
    }
}
