/*
 * Makes players install the configured resource packs. At login, or after an admin reload, the
 * server sends each player an install payload and, when a timeout is set, records a pending
 * activation keyed by player UUID. The client's result payload either clears that entry or
 * disconnects the player, and each server tick disconnects players whose deadline has passed.
 * PENDING_ACTIVATIONS is the state these paths share, and reload rereads the common config from
 * disk through a reflected ConfigTracker method before resending to everyone online.
 */
package com.branetor.requiredresourcepack;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;
import com.branetor.requiredresourcepack.network.PackInstallPayload;
import com.branetor.requiredresourcepack.network.PackInstallResultPayload;
import com.branetor.requiredresourcepack.network.RequiredResourcePackNetworking;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

@Mod(RazeResourcePackDownloadMod.MOD_ID)
public final class RazeResourcePackDownloadMod {

    public static final String MOD_ID = "razeresourcepackdownload";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Resolved when the class initializes. If the lookup throws, class loading aborts and the mod
     * cannot start, instead of failing later on reload.
     */
    private static final Method LOAD_CONFIG_METHOD = findLoadConfigMethod();
    /**
     * Maps player UUID to the pack set sent to that player and the tick by which they must
     * confirm. An entry exists only when a positive timeout was configured at send time.
     */
    private static final Map<UUID, PendingActivation> PENDING_ACTIVATIONS = new ConcurrentHashMap<>();

    /**
     * Kept from registration so the reload command can find and reload the same config file; it
     * stays null until the constructor runs.
     */
    private static ModConfig commonConfig;

    public RazeResourcePackDownloadMod(IEventBus modEventBus, ModContainer modContainer) {
        commonConfig = ConfigTracker.INSTANCE.registerConfig(ModConfig.Type.COMMON, ResourcePackConfig.SPEC, modContainer);
        modEventBus.addListener(RequiredResourcePackNetworking::register);

        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
    }

    /**
     * Only logs the configured state; packs are sent per player at login, not here.
     */
    private void onServerStarting(final ServerStartingEvent event) {
        if (!ResourcePackConfig.isEnabled()) {
            LOGGER.info("RazeResourcePackDownload desativado na config.");
            return;
        }

        List<ManagedResourcePack> packs = ResourcePackConfig.getConfiguredPacks();
        if (packs.isEmpty()) {
            LOGGER.warn("Nenhuma resource pack foi configurada em {}-common.toml.", MOD_ID);
            return;
        }

        LOGGER.info("{} resource pack(s) persistente(s) configurada(s) para instalacao.", packs.size());
    }

    private void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendInstallPayload(player);
        }
    }

    /**
     * Sweeps pending activations after each tick's work. Entries for players no longer online are
     * dropped without action, and entries whose deadline tick has been reached disconnect the
     * player. Example: a payload sent at tick 500 with a 60 second timeout gets deadline 1700, so
     * the player is kicked on the first sweep at or after tick 1700 unless a result cleared the
     * entry first.
     */
    private void onServerTick(final ServerTickEvent.Post event) {
        if (PENDING_ACTIVATIONS.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        int currentTick = server.getTickCount();

        PENDING_ACTIVATIONS.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                return true;
            }

            if (currentTick >= entry.getValue().deadlineTick()) {
                player.connection.disconnect(Component.literal(
                        "Nao foi possivel ativar as resource packs obrigatorias a tempo."));
                return true;
            }

            return false;
        });
    }

    /**
     * Registers the same command under two roots that differ only in case, each needing gamemaster
     * permission and offering only the reload subcommand.
     */
    private void onRegisterCommands(final RegisterCommandsEvent event) {
        event.getDispatcher().register(buildReloadCommand("RazeResourcePack"));
        event.getDispatcher().register(buildReloadCommand("razeresourcepack"));
    }

    private LiteralArgumentBuilder<CommandSourceStack> buildReloadCommand(final String root) {
        return Commands.literal(root)
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("reload").executes(context -> executeReload(context.getSource())));
    }

    /**
     * Rereads the config, counts packs from the fresh values, then resends to everyone online. Any
     * runtime failure from the reflective reload is logged and shown to the sender, and the
     * command then returns 0 instead of 1.
     */
    private int executeReload(final CommandSourceStack source) {
        try {
            reloadCommonConfig();
            int configuredPackCount = ResourcePackConfig.getConfiguredPacks().size();
            resendToConnectedPlayers(source.getServer());
            source.sendSuccess(() -> Component.literal(
                    "RazeResourcePack recarregado. " + configuredPackCount + " resource pack(s) configurada(s)."),
                    true);
            return 1;
        } catch (RuntimeException exception) {
            LOGGER.error("Falha ao recarregar a config do RazeResourcePackDownload", exception);
            source.sendFailure(Component.literal("Falha ao recarregar a config: " + exception.getMessage()));
            return 0;
        }
    }

    private static void resendToConnectedPlayers(final MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Old deadlines are dropped before resending so players are not kicked for a pack set that
        // no longer applies; each send below records a fresh deadline.
        PENDING_ACTIVATIONS.clear();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendInstallPayload(player);
        }
    }

    private static void sendInstallPayload(final ServerPlayer player) {
        // Clearing first means a disabled config, or a timeout of 0, leaves no stale deadline from
        // an earlier send.
        PENDING_ACTIVATIONS.remove(player.getUUID());

        if (!ResourcePackConfig.isEnabled()) {
            return;
        }

        PackInstallPayload payload = ResourcePackConfig.createInstallPayload();
        PacketDistributor.sendToPlayer(player, payload);

        int timeoutSeconds = ResourcePackConfig.getActivationTimeoutSeconds();
        if (timeoutSeconds > 0) {
            MinecraftServer server = player.server;
            // Counts 20 ticks per second, so 60 seconds becomes 1200 ticks past the current tick
            // count. The config caps the timeout at 600, which keeps the product far below int
            // overflow.
            int deadlineTick = server.getTickCount() + timeoutSeconds * 20;
            PENDING_ACTIVATIONS.put(player.getUUID(), new PendingActivation(payload.packSetId(), deadlineTick));
        }
    }

    /**
     * Handles a client's report on the pack set it received. Reports are ignored when the config
     * is disabled or no pending entry exists, for example after the tick sweep removed it or when
     * the timeout is 0. A pack set id that differs from the recorded one, such as a reply to a set
     * sent before a reload, disconnects the player. A success clears the entry, and a failure
     * clears it and disconnects with the client's message, or a default text when that message is
     * blank.
     */
    public static void handleInstallResult(final PackInstallResultPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !ResourcePackConfig.isEnabled()) {
            return;
        }

        UUID playerId = player.getUUID();
        PendingActivation pending = PENDING_ACTIVATIONS.get(playerId);
        if (pending == null) {
            return;
        }

        if (!pending.packSetId().equals(payload.packSetId())) {
            player.connection.disconnect(Component.literal(
                    "A confirmacao das resource packs nao corresponde a configuracao atual do servidor."));
            PENDING_ACTIVATIONS.remove(playerId);
            return;
        }

        if (payload.installed()) {
            PENDING_ACTIVATIONS.remove(playerId);
            LOGGER.info("Resource packs persistentes prontas para o jogador {}",
                    player.getGameProfile().getName());
            return;
        }

        PENDING_ACTIVATIONS.remove(playerId);
        String errorMessage = payload.message().isBlank()
                ? "Nao foi possivel instalar as resource packs obrigatorias."
                : payload.message();
        LOGGER.warn("Falha ao instalar as resource packs para {}: {}",
                player.getGameProfile().getName(), errorMessage);
        player.connection.disconnect(Component.literal(errorMessage));
    }

    /**
     * Throws instead of returning a status, so executeReload reports every failure through its
     * RuntimeException handler.
     */
    private static void reloadCommonConfig() {
        if (commonConfig == null) {
            throw new IllegalStateException("A config comum ainda nao foi registada.");
        }

        Path configPath = commonConfig.getFullPath();
        try {
            // Invoked with a null receiver, so the reflected method is called as a static one, and
            // is passed a factory for ModConfigEvent.Reloading events.
            LOAD_CONFIG_METHOD.invoke(null, commonConfig, configPath, (Function<ModConfig, ModConfigEvent>) ModConfigEvent.Reloading::new);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            // Unwraps the invocation wrapper so the reported cause is the error thrown inside the
            // config loader itself.
            Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                    ? invocation.getCause()
                    : exception;
            throw new RuntimeException("Nao foi possivel recarregar o ficheiro " + configPath.getFileName(), cause);
        }
    }

    // Reflective access to ConfigTracker's internal loadConfig, used to reload the config from disk.
    private static Method findLoadConfigMethod() {
        try {
            Method method = ConfigTracker.class.getDeclaredMethod(
                    "loadConfig",
                    ModConfig.class,
                    Path.class,
                    Function.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException exception) {
            throw new IllegalStateException("Nao foi possivel localizar a API interna de reload da config.", exception);
        }
    }

    /**
     * packSetId ties the deadline to the exact payload sent, and deadlineTick is an absolute
     * server tick count.
     */
    private record PendingActivation(UUID packSetId, int deadlineTick) {
    }
}
