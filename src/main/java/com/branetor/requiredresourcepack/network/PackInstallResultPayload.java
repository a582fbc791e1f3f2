/*
 * Carries the client's reply for one pack set: the set's UUID, whether installation succeeded, and
 * a message string. The codec writes the UUID, the boolean and the UTF-8 message in that order and
 * decodes them the same way, so reordering record components needs a matching change to the codec.
 */
package com.branetor.requiredresourcepack.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PackInstallResultPayload(UUID packSetId, boolean installed, String message)
        implements CustomPacketPayload {
    /**
     * Shares its namespace with the install payload and differs only by path.
     */
    public static final Type<PackInstallResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("razeresourcepackdownload", "install_pack_result")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, PackInstallResultPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC,
            PackInstallResultPayload::packSetId,
            ByteBufCodecs.BOOL,
            PackInstallResultPayload::installed,
            ByteBufCodecs.STRING_UTF8,
            PackInstallResultPayload::message,
            PackInstallResultPayload::new
    );

    @Override
    public Type<PackInstallResultPayload> type() {
        return TYPE;
    }
}
