// Stand-in for Fabric API's ClientPlayNetworking: global receivers for server payloads, and sending payloads to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.class_310;
import net.minecraft.class_8710;
import standin.Network;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /** Returns false if the type already has a receiver. Receivers run on the client thread. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return Network.registerClientReceiver(type.comp_2242(), payload -> handler.receive((T) payload, class_310::method_1551));
    }

    /** Sends to the server as the client's player; only while in a world. */
    public static void send(class_8710 payload) {
        class_310 client = class_310.method_1551();
        if (client == null || client.connection() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        Network.sendToServer(client.connection(), payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
