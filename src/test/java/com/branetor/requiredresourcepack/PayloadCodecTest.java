/*
 * Encodes an install request and then its answer into one shared buffer and decodes each back,
 * expecting equal records, so the second decode works only if the first read exactly the bytes its
 * encode wrote. The request mixes a pack with a SHA-1, one with an empty SHA-1 behind a query URL
 * and a prompt with non-ASCII text.
 */
package com.branetor.requiredresourcepack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.branetor.requiredresourcepack.network.PackInstallPayload;
import com.branetor.requiredresourcepack.network.PackInstallResultPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {

    @Test
    void eachPayloadDecodesToAnEqualPayload() {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        PackInstallPayload install = new PackInstallPayload(UUID.randomUUID(), List.of(
                ManagedResourcePack.from("http://127.0.0.1/a.zip", "d6e9f197d0084bb0c3bbcf4d0e19726f9eaf6157"),
                ManagedResourcePack.from("http://127.0.0.1/?id=3", "")), "Aceita? ção");
        PackInstallPayload.STREAM_CODEC.encode(buffer, install);
        assertEquals(install, PackInstallPayload.STREAM_CODEC.decode(buffer));

        PackInstallResultPayload result = new PackInstallResultPayload(install.packSetId(), false, "HTTP 404");
        PackInstallResultPayload.STREAM_CODEC.encode(buffer, result);
        assertEquals(result, PackInstallResultPayload.STREAM_CODEC.decode(buffer));
    }
}
