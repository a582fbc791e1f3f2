/*
 * Describes one downloadable resource pack by url and lowercase SHA-1, with an id derived from
 * both. STREAM_CODEC carries it over the network, writing the id, url and hash in that order.
 */
package com.branetor.requiredresourcepack;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ManagedResourcePack(UUID packId, String url, String sha1) {

    public static final StreamCodec<RegistryFriendlyByteBuf, ManagedResourcePack> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC,
            ManagedResourcePack::packId,
            ByteBufCodecs.STRING_UTF8,
            ManagedResourcePack::url,
            ByteBufCodecs.STRING_UTF8,
            ManagedResourcePack::sha1,
            ManagedResourcePack::new);

    /**
     * Trims both inputs and lowercases the hash before hashing, so the same pack typed with extra
     * spaces or uppercase hex gets the same name-based UUID.
     */
    public static ManagedResourcePack from(String url, String sha1) {
        String normalizedUrl = url.trim();
        String normalizedSha1 = sha1.trim().toLowerCase();
        String identity = normalizedUrl + "|" + normalizedSha1;
        return new ManagedResourcePack(
                UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)),
                normalizedUrl,
                normalizedSha1);
    }
}
