// Stand-in for Minecraft's client world (intermediary class_638): the client's view of the integrated server's world (the same chunks), its own entities, sounds heard locally.
package net.minecraft;

public class class_638 extends class_1937 {
    private final class_310 client;
    private final class_3218 server;

    /** Host side: the client's world showing the server world {@code server}. */
    public class_638(class_310 client, class_3218 server) {
        super(server.method_27983(), server.method_8597(), true, 0L);
        this.client = client;
        this.server = server;
    }

    /** The server's chunk: the integrated server and its client see the same blocks. */
    @Override
    public class_2818 method_8497(int chunkX, int chunkZ) {
        return server.method_8497(chunkX, chunkZ);
    }

    @Override
    protected class_2826[] generateSections(int chunkX, int chunkZ) {
        return server.method_8497(chunkX, chunkZ).method_12006();
    }

    /** The entity of this client world with that network id, or null. */
    public class_1297 method_8469(int id) {
        for (class_1297 e : allEntities()) if (e.method_5628() == id) return e;
        return null;
    }

    /** Adds a particle on this client: recorded and printed. */
    public void method_8466(class_2394 particle, boolean force, boolean important, double x, double y, double z,
                            double vx, double vy, double vz) {
        standin.GameLog.print("particle", "client adds " + particle + " at " + new class_243(x, y, z)
                + " velocity (" + vx + ", " + vy + ", " + vz + ")");
    }

    /** Plays the sound through the client's sound manager. */
    @Override
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch,
                            boolean useDistance) {
        client.method_1483().play(sound, category, volume, pitch, new class_243(x, y, z));
    }
}
