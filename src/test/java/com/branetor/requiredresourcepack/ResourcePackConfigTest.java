/*
 * Registers the config spec once with a bare mod container, then each test writes TOML to a shared
 * temporary directory, reloads it and reads the parsed pack list or derived ids. The cases fix how
 * URLs and SHA-1s are trimmed, validated and paired, and how the pack set id follows order and
 * content. Each load rewrites the whole file, so it holds only the keys given to that load.
 */
package com.branetor.requiredresourcepack;

import static com.branetor.requiredresourcepack.ManagedResourcePack.from;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackConfigTest {
    private static final String A = "http://127.0.0.1:8000/a.zip";
    private static final String B = "http://127.0.0.1:8000/b.zip";
    private static final String SHA_A = "d6e9f197d0084bb0c3bbcf4d0e19726f9eaf6157";
    private static final String SHA_B = "c47d04763382e2d8131c7ff33d45caab8216e5c3";

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void register() {
        ConfigTracker.INSTANCE.registerConfig(ModConfig.Type.COMMON, ResourcePackConfig.SPEC,
                new ModContainer(RazeResourcePackDownloadMod.MOD_ID, BusBuilder.builder().build()));
    }

    private static List<ManagedResourcePack> load(String toml) throws Exception {
        LauncherRun.writeConfig(gameDir, toml);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));
        return ResourcePackConfig.getConfiguredPacks();
    }

    @Test
    void listTakesPrecedenceOverTheSingleUrlWhoseIdIsItsPacksId() throws Exception {
        // The list wins over the single URL and its blank entry is dropped, leaving B with no
        // SHA-1.
        assertEquals(List.of(from(B, "")), load("resourcePackUrl = '" + A + "'\nresourcePackUrls = ['', '" + B + "']"));
        // Spaces around the URL and an uppercase SHA-1 still load equal to from(A, SHA_A).
        List<ManagedResourcePack> single = load("resourcePackUrl = ' " + A + " '\nresourcePackSha1 = '" + SHA_A.toUpperCase() + "'");
        assertEquals(List.of(from(A, SHA_A)), single);
        // With one pack, the configured pack id is that pack's own id.
        assertEquals(single.get(0).packId(), ResourcePackConfig.getResourcePackId());
    }

    @Test
    void onlyHttpUrlsAndFortyHexDigitSha1sAreKept() throws Exception {
        // ftp, a bare file name and a host containing a space are all rejected, leaving an empty
        // list.
        assertEquals(List.of(), load("resourcePackUrl = 'ftp://127.0.0.1/p.zip'\nresourcePackUrls = ['a.zip', 'http://bad host/']"));
        // The scheme check ignores case, and a 39-digit SHA-1 is dropped while the URL stays.
        assertEquals(List.of(from("HTTPS://127.0.0.1/a.zip", "")),
                load("resourcePackUrl = 'HTTPS://127.0.0.1/a.zip'\nresourcePackSha1 = '" + SHA_A.substring(1) + "'"));
    }

    @Test
    void eachUrlTakesTheSha1AtItsOwnPosition() throws Exception {
        // Pairing uses positions in the original lists: the blank middle URL still takes the
        // second SHA-1, so B gets the third.
        assertEquals(List.of(from(A, SHA_A), from(B, SHA_B)),
                load("resourcePackUrls = ['" + A + "', '', '" + B + "']\nresourcePackSha1s = ['" + SHA_A + "', '" + SHA_A + "', '" + SHA_B + "']"));
        // A URL beyond the end of the SHA-1 list gets no hash.
        assertEquals(List.of(from(A, SHA_A), from(B, "")), load("resourcePackUrls = ['" + A + "', '" + B + "']\nresourcePackSha1s = ['" + SHA_A + "']"));
    }

    @Test
    void packSetIdChangesWhenAPackIsReorderedOrEdited() throws Exception {
        load("resourcePackUrls = ['" + A + "', '" + B + "']");
        UUID original = ResourcePackConfig.getPackSetId();
        load("resourcePackUrls = ['" + B + "', '" + A + "']");
        // Swapping the order alone changes the id.
        assertNotEquals(original, ResourcePackConfig.getPackSetId());
        load("resourcePackUrls = ['" + A + "', '" + B + "']\nresourcePackSha1s = ['" + SHA_A + "']");
        // Adding a SHA-1 for A in the same order changes it too.
        assertNotEquals(original, ResourcePackConfig.getPackSetId());
    }
}
