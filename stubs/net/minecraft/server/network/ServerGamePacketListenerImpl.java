// Stand-in for Minecraft's ServerGamePacketListenerImpl (HOST.md).
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;

public class ServerGamePacketListenerImpl {
    private static final Logger LOGGER = LogUtils.getLogger();

    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /**
     * The client is told in-process; Minecraft sends a disconnect packet over the player's
     * connection.
     */
    public void disconnect(Component reason) {
        if (!server.getPlayerList().remove(player)) {
            return;
        }
        LOGGER.info("{} lost connection: {}", player.getGameProfile().getName(), reason.getString());
        Minecraft.getInstance().disconnect(this, reason);
    }
}
