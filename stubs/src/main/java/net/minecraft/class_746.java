// Stand-in for Minecraft's client player (intermediary class_746): the client's copy of its server player, updated from it each client tick; its look goes to the server at once, its movement input is read from the keys.
package net.minecraft;

import standin.GameLog;

public class class_746 extends class_1657 {
    private final class_3222 server;
    /** The movement keys' input, read each client tick. */
    public final class_744 field_3913 = new class_743(class_310.method_1551().field_1690);
    /** The view's yaw and pitch as rendered, this frame's and the last. */
    public float field_3932, field_3931, field_3916, field_3914;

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

    /** The look goes to the integrated server with the client's movement: here at once. */
    @Override
    public void method_36456(float yaw) {
        super.method_36456(yaw);
        server.setRotation(yaw, server.method_36455());
    }

    @Override
    public void method_36457(float pitch) {
        super.method_36457(pitch);
        server.setRotation(server.method_36454(), pitch);
    }

    /** Host side: the start of a client tick (the last tick's rotation kept), then what the server's entity updates bring: position, rotation, health and the last hit's direction, held items. */
    public void syncFromServer() {
        field_5982 = method_36454();
        field_6004 = method_36455();
        method_6033(server.method_6032());
        field_6235 = server.field_6235;
        hurtYaw = server.hurtYaw;
        setPos(server.method_23317(), server.method_23318(), server.method_23321());
        setRotation(server.method_36454(), server.method_36455());
        setMainHand(server.method_6047());
        setOffHand(server.method_6079());
    }
}
