// Stand-in for Minecraft's client player (intermediary class_746): the client's copy of its server player, updated from it each client tick.
package net.minecraft;

import standin.GameLog;

public class class_746 extends class_1657 {
    private final class_3222 server;

    /** Host side: the client's player for the server player {@code server}, in the client world. */
    public class_746(class_638 world, class_3222 server) {
        super(class_1299.PLAYER, world, server.toString());
        this.server = server;
        syncFromServer();
    }

    /** The same network id as the server's entity. */
    @Override
    public int method_5628() {
        return server.method_5628();
    }

    @Override
    public boolean method_68878() {
        return server.method_68878();
    }

    @Override
    public boolean method_7325() {
        return server.method_7325();
    }

    /** A message shown on this client: in the chat, or on the action bar when {@code overlay}. */
    @Override
    public void method_7353(class_2561 text, boolean overlay) {
        GameLog.print(overlay ? "actionbar" : "chat", "on the client of " + this + ": " + text);
    }

    /** Host side: what the server's entity updates bring each tick: position, rotation, held items. */
    public void syncFromServer() {
        setPos(server.method_23317(), server.method_23318(), server.method_23321());
        setRotation(server.method_36454(), server.method_36455());
        setMainHand(server.method_6047());
        setOffHand(server.method_6079());
    }
}
