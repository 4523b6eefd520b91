// Stand-in game's event printout: what happens in the game, printed as it happens and seen by tests.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class GameLog {
    /** Listeners that see every printed line (tests read the game through them). */
    public static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();
    public static volatile boolean quiet = false;

    private GameLog() {}

    /** Prints one event line, e.g. {@code print("sound", "shooting_star_demo:star_launch at ...")}. */
    public static void print(String kind, String message) {
        String line = "[" + kind + "] " + message;
        if (!quiet) System.out.println(line);
        for (Consumer<String> l : LISTENERS) l.accept(line);
    }
}
