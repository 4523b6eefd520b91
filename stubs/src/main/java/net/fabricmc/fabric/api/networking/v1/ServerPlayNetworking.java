// Stand-in for Fabric API's ServerPlayNetworking: global receivers for client payloads, and sending payloads to a player.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import standin.Network;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** Returns false if the type already has a receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return Network.registerServerReceiver(type.comp_2242(),
                (payload, player) -> handler.receive((T) payload, new ContextImpl(player)));
    }

    public static void send(class_3222 player, class_8710 payload) {
        Network.sendToClient(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();

        MinecraftServer server();
    }

    private record ContextImpl(class_3222 player) implements Context {
        @Override
        public MinecraftServer server() {
            return player.method_51469().method_8503();
        }
    }
}
