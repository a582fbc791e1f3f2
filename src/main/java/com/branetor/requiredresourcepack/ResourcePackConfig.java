/*
 * Defines the common config spec and turns its raw values into the normalized pack list and
 * install payload the server sends. Values are registered into SPEC in field order, so BUILDER
 * must stay first and SPEC last. Either a single url and hash or ordered url and hash lists may be
 * set, and the lists take priority when they hold any non-blank url. The pack set id hashes the
 * resolved list, so any change to urls, hashes or their order gives a different id.
 */
package com.branetor.requiredresourcepack;

import com.branetor.requiredresourcepack.network.PackInstallPayload;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ResourcePackConfig {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Ativa ou desativa o envio obrigatorio da resource pack.")
            .define("enabled", true);

    public static final ModConfigSpec.ConfigValue<String> RESOURCE_PACK_URL = BUILDER
            .comment("Link direto HTTP/HTTPS para descarregar a resource pack.")
            .define("resourcePackUrl", "", ResourcePackConfig::isValidResourcePackUrl);

    /**
     * Each entry is checked with the same url rule, and the supplier gives the value for a newly
     * added entry.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> RESOURCE_PACK_URLS = BUILDER
            .comment("Lista ordenada de links diretos HTTP/HTTPS para varias resource packs.")
            .defineListAllowEmpty("resourcePackUrls", List.of(), () -> "", ResourcePackConfig::isValidResourcePackUrl);

    public static final ModConfigSpec.ConfigValue<String> RESOURCE_PACK_SHA1 = BUILDER
            .comment("SHA-1 opcional da resource pack. Recomenda-se preencher para forcar atualizacoes.")
            .define("resourcePackSha1", "", ResourcePackConfig::isValidSha1);

    public static final ModConfigSpec.ConfigValue<List<? extends String>> RESOURCE_PACK_SHA1S = BUILDER
            .comment("Lista ordenada de SHA-1 para as resource packs configuradas em resourcePackUrls.")
            .defineListAllowEmpty("resourcePackSha1s", List.of(), () -> "", ResourcePackConfig::isValidSha1);

    public static final ModConfigSpec.ConfigValue<String> RESOURCE_PACK_PROMPT = BUILDER
            .comment("Mensagem mostrada ao jogador quando o Minecraft pedir para aceitar a resource pack.")
            .define("resourcePackPrompt", "Este servidor exige uma resource pack. Aceita o download para entrar?");

    /**
     * Bounded from 0 to 600; 0 turns off the kick because no pending activation is then recorded.
     */
    public static final ModConfigSpec.IntValue ACTIVATION_TIMEOUT_SECONDS = BUILDER
            .comment("Tempo maximo, em segundos, para o cliente descarregar e ativar a resource pack. Use 0 para nao expulsar em caso de atraso.")
            .defineInRange("activationTimeoutSeconds", 60, 0, 600);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private ResourcePackConfig() {
    }

    public static boolean isEnabled() {
        return ENABLED.get();
    }

    public static String getResourcePackUrl() {
        return RESOURCE_PACK_URL.get().trim();
    }

    public static List<String> getResourcePackUrls() {
        return RESOURCE_PACK_URLS.get().stream()
                .map(String::trim)
                .filter(url -> !url.isBlank())
                .toList();
    }

    public static String getResourcePackSha1() {
        return RESOURCE_PACK_SHA1.get().trim().toLowerCase();
    }

    /**
     * Blank hashes are kept, unlike urls, so each hash stays at the same index as its url in the
     * raw list.
     */
    public static List<String> getResourcePackSha1s() {
        return RESOURCE_PACK_SHA1S.get().stream()
                .map(sha1 -> sha1.trim().toLowerCase())
                .toList();
    }

    public static String getResourcePackPrompt() {
        return RESOURCE_PACK_PROMPT.get().trim();
    }

    public static int getActivationTimeoutSeconds() {
        return ACTIVATION_TIMEOUT_SECONDS.getAsInt();
    }

    /**
     * Uses the same url|sha1 identity as ManagedResourcePack.from, so for the single-url setting
     * it equals that pack's packId.
     */
    public static UUID getResourcePackId() {
        String identity = getResourcePackUrl() + "|" + getResourcePackSha1();
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }

    public static List<ManagedResourcePack> getConfiguredPacks() {
        List<String> urls = getResourcePackUrls();
        List<String> sha1s = getResourcePackSha1s();

        // The single url is used only when the list has no non-blank entry; otherwise a set single
        // url is ignored.
        if (urls.isEmpty()) {
            String singleUrl = getResourcePackUrl();
            if (singleUrl.isBlank()) {
                return List.of();
            }
            return List.of(ManagedResourcePack.from(singleUrl, getResourcePackSha1()));
        }

        List<ManagedResourcePack> packs = new ArrayList<>();
        // Walks the raw list rather than the filtered urls so each index still matches its
        // position in the hash list.
        List<? extends String> configuredUrls = RESOURCE_PACK_URLS.get();
        for (int index = 0; index < configuredUrls.size(); index++) {
            // Each url takes the SHA-1 at its own position in the file, and blank urls are
            // skipped. With urls [a, "", b] and hashes [x, y, z], b gets z. A missing hash pairs
            // as an empty string, and extra hashes are ignored.
            String url = configuredUrls.get(index).trim();
            if (url.isBlank()) {
                continue;
            }
            String sha1 = index < sha1s.size() ? sha1s.get(index) : "";
            packs.add(ManagedResourcePack.from(url, sha1));
        }
        return List.copyOf(packs);
    }

    /**
     * Joins each pack as id|url|sha1, one per line, and hashes the text into a name-based UUID.
     * Packs a then b give a different id from b then a, so reordering alone makes clients see a
     * new set.
     */
    public static UUID getPackSetId() {
        List<ManagedResourcePack> packs = getConfiguredPacks();
        StringBuilder builder = new StringBuilder();
        for (ManagedResourcePack pack : packs) {
            if (!builder.isEmpty()) {
                builder.append('\n');
            }
            builder.append(pack.packId())
                    .append('|')
                    .append(pack.url())
                    .append('|')
                    .append(pack.sha1());
        }
        return UUID.nameUUIDFromBytes(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Bundles the set id, the resolved packs and the trimmed prompt into the payload sent to
     * clients.
     */
    public static PackInstallPayload createInstallPayload() {
        return new PackInstallPayload(getPackSetId(), getConfiguredPacks(), getResourcePackPrompt());
    }

    /**
     * Accepts a blank value, meaning unset, and otherwise only URIs whose scheme is http or https
     * in any case. A value with no scheme or an ftp scheme fails, and so does any string
     * URI.create rejects.
     */
    private static boolean isValidResourcePackUrl(Object value) {
        if (!(value instanceof String url)) {
            return false;
        }

        String trimmedUrl = url.trim();
        if (trimmedUrl.isEmpty()) {
            return true;
        }

        try {
            URI uri = URI.create(trimmedUrl);
            String scheme = uri.getScheme();
            return scheme != null
                    && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static boolean isValidSha1(Object value) {
        if (!(value instanceof String sha1)) {
            return false;
        }

        String trimmedSha1 = sha1.trim();
        // Empty means no hash; otherwise exactly 40 hex digits are needed after trimming, with
        // uppercase allowed because the getters lowercase it.
        return trimmedSha1.isEmpty() || trimmedSha1.matches("^[a-fA-F0-9]{40}$");
    }
}
