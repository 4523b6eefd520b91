// Stand-in for Minecraft's server-side play network handler (intermediary class_3244): only the members this mod calls.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import standin.GameLog;

public class class_3244 {
    private final class_3222 player;
    /** Host side: receivers of the vanilla packets sent to this player (e.g. the stand-in client). */
    public final List<Consumer<class_2596>> receivers = new CopyOnWriteArrayList<>();

    public class_3244(class_3222 player) {
        this.player = player;
    }

    public class_3222 method_32311() {
        return player;
    }

    public void method_14364(class_2596 packet) {
        // Chunk resends come by the hundred during a carve: delivered, not printed.
        if (!(packet instanceof class_2672)) GameLog.print("packet", "to " + player + ": " + packet);
        // Packets go straight to the receivers; Minecraft sends them over the player's network
        // connection.
        for (Consumer<class_2596> r : receivers) r.accept(packet);
    }
}
