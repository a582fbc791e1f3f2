// Stand-in for NeoForge's PayloadRegistrar (HOST.md).
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Registrations sit in static maps shared by every registrar, and delivery happens in the same
 * process, unlike NeoForge, which sends encoded payloads to the other side.
 */
public class PayloadRegistrar {
    private record Registration<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            String version) {
    }

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();

    /**
     * The version is stored with each registration but never compared on delivery, unlike
     * NeoForge, which matches versions when a connection is negotiated.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type, new Registration<>(codec, handler, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type, new Registration<>(codec, handler, version));
        return this;
    }

    // Encodes into a fresh buffer, decodes as the far side would, and handles it on that side's thread.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(boolean toServer, T payload, Executor receivingThread,
            Player receiver) {
        Registration<T> registration = (Registration<T>) (toServer ? TO_SERVER : TO_CLIENT).get(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toServer ? "to the server" : "to the client"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        receivingThread.execute(() -> registration.handler().handle(received, () -> receiver));
    }
}
