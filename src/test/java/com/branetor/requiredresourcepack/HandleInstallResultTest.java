/*
 * Runs the mod in-process against the host classes and feeds install answers straight into its
 * result handler. startHost builds a mod bus, constructs the mod on it, posts the payload-handler
 * registration, loads a config with enabled = true and creates a client that never joins. Each
 * test then places fresh players on one shared server and calls handleInstallResult. It reads
 * whether the player is still listed and what the redirected standard error has collected. The log
 * and the loaded config are shared by both tests, so the log checks look for contained text.
 */
package com.branetor.requiredresourcepack;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branetor.requiredresourcepack.network.PackInstallResultPayload;
import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod joined to the host as the launcher joins them, with a client that is not connected. */
class HandleInstallResultTest {
    /**
     * Collects all standard error once startHost redirects it, where the disconnect lines the
     * tests look for appear; it is never cleared, so it keeps every earlier test's output.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final MinecraftServer SERVER = new MinecraftServer();

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startHost() throws Exception {
        System.setErr(new PrintStream(LOG, true));
        IEventBus modBus = BusBuilder.builder().build();
        new RazeResourcePackDownloadMod(modBus, new ModContainer(RazeResourcePackDownloadMod.MOD_ID, modBus));
        // Posted only after the mod exists on this bus, so anything the mod subscribed to the bus
        // in its constructor receives the event.
        modBus.post(new RegisterPayloadHandlersEvent());
        loadConfig("enabled = true");
        new Minecraft(gameDir);
    }

    private static void loadConfig(String toml) throws Exception {
        LauncherRun.writeConfig(gameDir, toml);
        // Reloads the COMMON configs from gameDir/config, so the text just written applies to the
        // next answer.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));
    }

    private static ServerPlayer join() {
        // A random id per call keeps the players of different calls and tests apart in the shared
        // player list.
        ServerPlayer player = new ServerPlayer(SERVER, new GameProfile(UUID.randomUUID(), "Dev"));
        SERVER.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Hands the answer to the server and tells whether the player is still connected. */
    private static boolean answer(ServerPlayer player, UUID packSetId, boolean installed, String message) {
        RazeResourcePackDownloadMod.handleInstallResult(new PackInstallResultPayload(packSetId, installed, message), () -> player);
        // Still finding the player by id means the answer did not disconnect them.
        return SERVER.getPlayerList().getPlayer(player.getUUID()) != null;
    }

    @Test
    void answersForAnotherPackSetOrWithABlankMessageDisconnect() {
        // A random pack set id never equals the loaded one, so even installed = true disconnects.
        assertFalse(answer(join(), UUID.randomUUID(), true, ""));
        assertTrue(LOG.toString().contains("lost connection: A confirmacao das resource packs nao corresponde a configuracao atual do servidor."));
        // With the current id, a failure whose message is only a space disconnects with the
        // generic failure text rather than the blank message.
        assertFalse(answer(join(), ResourcePackConfig.getPackSetId(), false, " "));
        assertTrue(LOG.toString().contains("lost connection: Nao foi possivel instalar as resource packs obrigatorias."));
    }

    @Test
    void answersWithNoPendingEntryOrWhileDisabledAreIgnored() throws Exception {
        ServerPlayer confirmed = join();
        assertTrue(answer(confirmed, ResourcePackConfig.getPackSetId(), true, ""));
        // Once confirmed, the player has no pending entry, so even a failure for another set
        // leaves them connected.
        assertTrue(answer(confirmed, UUID.randomUUID(), false, "late"));

        ServerPlayer pending = join();
        // While disabled, a mismatched failure from a fresh player is ignored; enabled = true is
        // loaded again afterwards so the shared config suits the other test.
        loadConfig("enabled = false");
        assertTrue(answer(pending, UUID.randomUUID(), false, "disabled"));
        loadConfig("enabled = true");
    }
}
