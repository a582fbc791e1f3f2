// Stand-in launcher (HOST.md).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        // Arguments are paired strictly by position as name then value, so a flag with no value
        // shifts every later pair; Minecraft parses them with jopt-simple instead.
        for (int index = 0; index + 1 < args.length; index += 2) {
            options.put(args[index], args[index + 1]);
        }
        Path gameDir = Path.of(options.getOrDefault("--gameDir", "run"));
        String username = options.getOrDefault("--username", "Dev");
        Class<?> modClass = Class.forName(options.get("--mod"));

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modClass.getAnnotation(Mod.class).value(), modBus);
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        modBus.post(new RegisterPayloadHandlersEvent());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));

        Minecraft minecraft = new Minecraft(gameDir);
        MinecraftServer server = new MinecraftServer();
        server.start();
        UUID offlineId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, new GameProfile(offlineId, username));
        minecraft.submit(() -> minecraft.joinServer(player.connection)).join();
        server.execute(() -> server.getPlayerList().placeNewPlayer(player));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            String typed = line.trim();
            if (typed.startsWith("/") && minecraft.getConnection() != null) {
                server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), typed));
            } else if (!typed.isEmpty() && !typed.startsWith("/")) {
                server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), typed));
            }
        }
        server.stop();
        minecraft.stop();
        System.exit(0);
    }
}
