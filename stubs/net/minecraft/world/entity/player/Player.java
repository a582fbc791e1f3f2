// Stand-in for Minecraft's Player (HOST.md).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;

import java.util.UUID;

public class Player {
    private final GameProfile gameProfile;

    public Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public UUID getUUID() {
        return gameProfile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /**
     * overlay is ignored and every message prints as a chat line; Minecraft shows overlay messages
     * above the hotbar.
     */
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println("[CHAT] " + message.getString());
    }
}
