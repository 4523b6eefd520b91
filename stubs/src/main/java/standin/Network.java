// Stand-in game's packet path: every payload is encoded through its registered codec into a buffer and decoded into a new object on the other side.
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class Network {
    private static final Map<class_2960, class_9139<class_9129, ? extends class_8710>> C2S_CODECS = new ConcurrentHashMap<>();
    private static final Map<class_2960, class_9139<class_9129, ? extends class_8710>> S2C_CODECS = new ConcurrentHashMap<>();
    private static final Map<class_2960, BiConsumer<class_8710, class_3222>> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<class_8710>> CLIENT_INBOXES = new ConcurrentHashMap<>();
    private static final Map<class_2960, Consumer<class_8710>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    static {
        // Heap buffers need no sun.misc.Unsafe; this keeps netty from warning on new JDKs.
        if (System.getProperty("io.netty.noUnsafe") == null) System.setProperty("io.netty.noUnsafe", "true");
        // Netty logs through java.util.logging, not SLF4J (which has no provider here and would warn).
        InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
    }

    private Network() {
    }

    /** Called by PayloadTypeRegistry; a type is registered once per direction. */
    public static void registerCodec(boolean toServer, class_2960 id, class_9139<class_9129, ? extends class_8710> codec) {
        Map<class_2960, class_9139<class_9129, ? extends class_8710>> codecs = toServer ? C2S_CODECS : S2C_CODECS;
        if (codecs.putIfAbsent(id, codec) != null)
            throw new IllegalArgumentException("Packet type " + id + " is already registered " + (toServer ? "C2S" : "S2C"));
    }

    /** Called by ServerPlayNetworking; returns false if the type already has a receiver. */
    public static boolean registerServerReceiver(class_2960 id, BiConsumer<class_8710, class_3222> receiver) {
        return SERVER_RECEIVERS.putIfAbsent(id, receiver) == null;
    }

    /** Called by ClientPlayNetworking; returns false if the type already has a receiver. */
    public static boolean registerClientReceiver(class_2960 id, Consumer<class_8710> receiver) {
        return CLIENT_RECEIVERS.putIfAbsent(id, receiver) == null;
    }

    /** The client's side of the connection, once a tick: takes the player's received payloads and runs the client receiver of each. */
    public static void deliverToClient(class_3222 player) {
        for (class_8710 payload : takeClientInbox(player)) {
            class_2960 id = payload.method_56479().comp_2242();
            Consumer<class_8710> receiver = CLIENT_RECEIVERS.get(id);
            if (receiver == null) GameLog.print("payload", "S2C " + id + " has no receiver on the client; dropped");
            else receiver.accept(payload);
        }
    }

    /** Client to server: encode with the C2S codec, print, decode, run the global receiver with this player. */
    public static void sendToServer(class_3222 player, class_8710 payload) {
        class_8710 received = transfer(C2S_CODECS, "C2S", payload);
        class_2960 id = received.method_56479().comp_2242();
        GameLog.print("payload", "C2S " + id + " from " + name(player) + ": " + describe(received));
        BiConsumer<class_8710, class_3222> receiver = SERVER_RECEIVERS.get(id);
        if (receiver == null) {
            GameLog.print("payload", "C2S " + id + " has no receiver on the server; dropped");
            return;
        }
        receiver.accept(received, player);
    }

    /** Server to client: encode with the S2C codec, decode, print, and put the new payload in the player's client inbox. */
    public static void sendToClient(class_3222 player, class_8710 payload) {
        class_8710 received = transfer(S2C_CODECS, "S2C", payload);
        GameLog.print("payload", "S2C " + received.method_56479().comp_2242() + " to " + name(player) + ": " + describe(received));
        clientInbox(player).add(received);
    }

    /** The payloads the player's client has received and not yet taken, oldest first (a live, synchronized list). */
    public static List<class_8710> clientInbox(class_3222 player) {
        return CLIENT_INBOXES.computeIfAbsent(player.method_5667(), uuid -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** Removes and returns the player's received payloads, oldest first. */
    public static List<class_8710> takeClientInbox(class_3222 player) {
        List<class_8710> inbox = clientInbox(player);
        synchronized (inbox) {
            List<class_8710> taken = new ArrayList<>(inbox);
            inbox.clear();
            return taken;
        }
    }

    /** The sender a join listener gets: it sends to this player. */
    public static PacketSender senderFor(class_3222 player) {
        return payload -> sendToClient(player, payload);
    }

    @SuppressWarnings("unchecked")
    private static class_8710 transfer(Map<class_2960, class_9139<class_9129, ? extends class_8710>> codecs, String way, class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) codecs.get(id);
        if (codec == null) throw new IllegalStateException("Payload " + id + " is not registered " + way);
        ByteBuf bytes = Unpooled.buffer();
        try {
            class_9129 buffer = new class_9129(bytes);
            codec.encode(buffer, payload);
            class_8710 decoded = codec.decode(buffer);
            if (buffer.readableBytes() > 0)
                throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
            return decoded;
        } finally {
            bytes.release();
        }
    }

    /** The stand-in player's toString is its name. */
    private static String name(class_3222 player) {
        return String.valueOf(player);
    }

    /** A payload with its fields; record components are listed with arrays written out. */
    public static String describe(Object payload) {
        Class<?> type = payload.getClass();
        if (!type.isRecord()) return payload.toString();
        StringBuilder out = new StringBuilder(type.getSimpleName()).append('[');
        RecordComponent[] components = type.getRecordComponents();
        for (int i = 0; i < components.length; i++) {
            Object value;
            try {
                components[i].getAccessor().setAccessible(true);
                value = components[i].getAccessor().invoke(payload);
            } catch (ReflectiveOperationException e) {
                value = "?";
            }
            if (i > 0) out.append(", ");
            out.append(components[i].getName()).append('=');
            if (value != null && value.getClass().isArray()) {
                out.append('[');
                for (int j = 0; j < Array.getLength(value); j++) out.append(j > 0 ? ", " : "").append(Array.get(value, j));
                out.append(']');
            } else {
                out.append(value);
            }
        }
        return out.append(']').toString();
    }
}
