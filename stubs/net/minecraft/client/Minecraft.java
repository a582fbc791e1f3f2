// Stand-in for the Minecraft client (HOST.md).
package net.minecraft.client;

import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.entity.player.Player;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static Minecraft instance;

    public final Options options;
    public volatile Player player;
    private volatile ServerGamePacketListenerImpl connection;
    private final Path gameDirectory;
    private final PackRepository resourcePackRepository;
    private final ExecutorService clientThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Render thread");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Takes only the game directory, unlike the real client, which is built from its launch
     * configuration.
     */
    public Minecraft(Path gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory.resolve("options.txt"));
        this.resourcePackRepository = new PackRepository(getResourcePackDirectory());
        resourcePackRepository.reload();
        resourcePackRepository.setSelected(options.resourcePacks);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, clientThread);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, clientThread);
    }

    public Path getResourcePackDirectory() {
        return gameDirectory.resolve("resourcepacks");
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public ServerGamePacketListenerImpl getConnection() {
        return connection;
    }

    // Opens each selected pack again, as the game reloads its resources from them.
    public CompletableFuture<Void> reloadResourcePacks() {
        return submit(() -> {
            for (Pack pack : resourcePackRepository.getSelectedPacks()) {
                if (pack.getFile() != null) {
                    try (ZipFile ignored = new ZipFile(pack.getFile().toFile())) {
                        // Opened and closed: the stand-in reads no resources from it.
                    } catch (IOException exception) {
                        throw new UncheckedIOException(exception);
                    }
                }
            }
            LOGGER.info("Reloading resources from {}", resourcePackRepository.getSelectedIds());
        });
    }

    /** Joins the local server through the player's connection: the client gets its own player. */
    public void joinServer(ServerGamePacketListenerImpl connection) {
        this.connection = connection;
        this.player = new Player(connection.player.getGameProfile());
    }

    public void disconnect(ServerGamePacketListenerImpl from, Component reason) {
        submit(() -> {
            if (connection == from) {
                connection = null;
                player = null;
                // Prints the reason to standard output rather than showing it on a screen as the
                // real client does.
                System.out.println("Disconnected: " + reason.getString());
            }
        });
    }

    public void stop() {
        clientThread.shutdown();
    }
}
