/*
 * Registers both install payloads with NeoForge under one version string. Install requests are
 * routed to clients and handed to the client installer, while install results are routed to the
 * server and handled by the mod class.
 */
package com.branetor.requiredresourcepack.network;

import com.branetor.requiredresourcepack.RazeResourcePackDownloadMod;
import com.branetor.requiredresourcepack.client.ClientPackInstaller;

import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RequiredResourcePackNetworking {
    /**
     * Both payload registrations use this value, so changing it changes the version for the pair
     * together.
     */
    private static final String NETWORK_VERSION = "1";

    private RequiredResourcePackNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(NETWORK_VERSION);
        registrar.playToClient(
                PackInstallPayload.TYPE,
                PackInstallPayload.STREAM_CODEC,
                RequiredResourcePackNetworking::handleInstallPayload
        );
        registrar.playToServer(
                PackInstallResultPayload.TYPE,
                PackInstallResultPayload.STREAM_CODEC,
                RazeResourcePackDownloadMod::handleInstallResult
        );
    }

    private static void handleInstallPayload(PackInstallPayload payload, IPayloadContext context) {
        // The payload is handled only on the client side.
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        ClientPackInstaller.handleInstallPayload(payload);
    }
}
