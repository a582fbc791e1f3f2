/*
 * Carries a pack set id, the resource packs to install and a prompt string to the client as a
 * custom payload. The codec writes the UUID, then the pack list using each pack's own codec, then
 * the prompt as UTF-8, and decodes in that same order into the canonical constructor.
 */
package com.branetor.requiredresourcepack.network;

import com.branetor.requiredresourcepack.ManagedResourcePack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PackInstallPayload(UUID packSetId, List<ManagedResourcePack> packs, String prompt)
        implements CustomPacketPayload {
    public static final Type<PackInstallPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("razeresourcepackdownload", "install_pack")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, PackInstallPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC,
            PackInstallPayload::packSetId,
            ByteBufCodecs.collection(ArrayList::new, ManagedResourcePack.STREAM_CODEC),
            PackInstallPayload::packs,
            ByteBufCodecs.STRING_UTF8,
            PackInstallPayload::prompt,
            PackInstallPayload::new
    );

    public PackInstallPayload {
        // List.copyOf makes the list unmodifiable and throws NullPointerException for a null list
        // or null element, so both decoded ArrayLists and caller lists are fixed here.
        packs = List.copyOf(packs);
    }

    @Override
    public Type<PackInstallPayload> type() {
        return TYPE;
    }
}
