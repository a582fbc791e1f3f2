// Stand-in for Minecraft's CommandSourceStack (HOST.md).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Consumer<Component> output;

    public CommandSourceStack(int permissionLevel, MinecraftServer server, Consumer<Component> output) {
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * allowLogging is ignored; in Minecraft it decides whether operators and the log also see the
     * message.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
