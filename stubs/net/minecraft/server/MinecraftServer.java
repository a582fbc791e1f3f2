// Stand-in for Minecraft's integrated server (HOST.md).
package net.minecraft.server;

import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private volatile int tickCount;

    public void start() {
        execute(() -> {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
            LOGGER.info("Done! The server is running");
        });
        // Each tick only counts and posts ServerTickEvent.Post; NeoForge also posts
        // ServerTickEvent.Pre, and Minecraft ticks its levels as well.
        serverThread.scheduleAtFixedRate(guarded(() -> {
            tickCount++;
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        }), 50, 50, TimeUnit.MILLISECONDS);
    }

    public void execute(Runnable task) {
        serverThread.execute(guarded(task));
    }

    // An error is logged and the server thread goes on, ticking included.
    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                LOGGER.error("Error on the server thread", exception);
            }
        };
    }

    public void stop() throws InterruptedException {
        LOGGER.info("Stopping server");
        serverThread.shutdown();
        serverThread.awaitTermination(10, TimeUnit.SECONDS);
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    // The console: operator level 4, answers printed to the log.
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(4, this, message -> LOGGER.info(message.getString()));
    }
}
