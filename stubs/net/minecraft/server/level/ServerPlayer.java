// Stand-in for Minecraft's ServerPlayer (HOST.md).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(gameProfile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    // A player without operator rights, whose command output shows as chat lines.
    public CommandSourceStack createCommandSourceStack() {
        // Minecraft derives the level from the player's operator status; this stub always passes
        // 0.
        return new CommandSourceStack(0, server, message -> displayClientMessage(message, false));
    }
}
