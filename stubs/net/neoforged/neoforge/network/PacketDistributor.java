// Stand-in for NeoForge's PacketDistributor (HOST.md).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payloads never cross a network here: each send is an in-process encode and decode through
 * PayloadRegistrar.deliver, unlike NeoForge, which sends packets over the connection.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    // Only the local client is there to receive: a player who is not its player gets nothing.
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        PayloadRegistrar.deliver(false, payload, task -> client.submit(() -> {
            if (client.getConnection() == player.connection) {
                task.run();
            }
        }), client.player);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerGamePacketListenerImpl connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        PayloadRegistrar.deliver(true, payload, connection.player.server::execute, connection.player);
    }
}
