// Stand-in for Minecraft's PlayerList (HOST.md).
package net.minecraft.server.players;

import com.mojang.logging.LogUtils;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.slf4j.Logger;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        // Only logs the join; Minecraft also broadcasts a joined-the-game chat message to every
        // player.
        LOGGER.info("{} joined the game", player.getGameProfile().getName());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public boolean remove(ServerPlayer player) {
        return players.remove(player);
    }
}
