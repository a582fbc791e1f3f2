/*
 * Runs each user scenario through LauncherRun, a launcher in its own JVM with its own temporary
 * game directory and packs served over local HTTP. A test writes the config, types console
 * commands and awaits printed lines in the order they appear. It then checks what the run left on
 * disk: the generated config, the selection in options.txt and the bytes under resourcepacks/. The
 * shared REQUESTS log lets the install test show that a second run downloads nothing. The expected
 * strings are the program's own Portuguese messages, so editing a message means editing these
 * tests.
 */
package com.branetor.requiredresourcepack;

import static com.branetor.requiredresourcepack.LauncherRun.READY;
import static com.branetor.requiredresourcepack.LauncherRun.pack;
import static com.branetor.requiredresourcepack.LauncherRun.serve;
import static com.branetor.requiredresourcepack.LauncherRun.sha1;
import static com.branetor.requiredresourcepack.LauncherRun.writeConfig;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as a user runs it, through the README's start. */
class LauncherJobsTest {
    /**
     * The chat line asking the user to accept the download; the install test requires it to be
     * absent before the packs are ready on a later run.
     */
    private static final String PROMPT = "[CHAT] Este servidor exige uma resource pack. Aceita o download para entrar?";

    @TempDir
    Path dir;

    /** The file that a pack served at a path ending in a name is saved under in resourcepacks/. */
    private static String fileName(String url, String sha1) {
        // Takes the text after the last slash, so /dl/a gives a and the file ends -<packId>-a.zip,
        // with .zip added only when missing; the query URL would give ?id=3, which is why that
        // pack's name is built by hand below.
        String name = url.substring(url.lastIndexOf('/') + 1);
        return "razeresourcepackdownload-managed-" + ManagedResourcePack.from(url, sha1).packId() + "-" + name + (name.endsWith(".zip") ? "" : ".zip");
    }

    @Test
    void newGameDirectoryGetsTheDefaultConfigAndTheEmptyPackSetIsConfirmed() throws Exception {
        // try-with-resources kills the child JVM if an await fails before stop is reached.
        try (LauncherRun launcher = new LauncherRun(dir)) {
            launcher.await("Nenhuma resource pack foi configurada em razeresourcepackdownload-common.toml.");
            launcher.await(READY);
            launcher.stop();
        }
        String config = Files.readString(dir.resolve("config/razeresourcepackdownload-common.toml"));
        // The default file must hold exactly seven comment lines; passing the config text as the
        // failure message shows the whole file on a mismatch.
        assertEquals(7, config.lines().filter(line -> line.startsWith("#")).count(), config);
        assertTrue(config.contains("#Ativa ou desativa o envio obrigatorio da resource pack.\nenabled = true\n")
                && config.contains("resourcePackUrls = []") && config.contains("activationTimeoutSeconds = 60"), config);
    }

    @Test
    void operatorReloadReadsTheEditedFileAndResendsThePacks() throws Exception {
        byte[] a = pack(34, "a");
        byte[] b = pack(34, "b");
        String urlA = serve("/a.zip", a);
        Path config = dir.resolve("config/razeresourcepackdownload-common.toml");
        try (LauncherRun launcher = new LauncherRun(dir)) {
            launcher.await(READY);
            // Written while the launcher runs; the reload typed next is what makes it read the new
            // lists.
            writeConfig(dir, "resourcePackUrls = ['" + urlA + "', '" + serve("/b.zip", b) + "']\nresourcePackSha1s = ['" + sha1(a) + "', '" + sha1(b) + "']");
            launcher.type("razeresourcepack reload");
            launcher.await("RazeResourcePack recarregado. 2 resource pack(s) configurada(s).");
            // A second ready line after the reload means the new set was sent and confirmed again.
            launcher.await(READY);
            assertTrue(Files.exists(dir.resolve("resourcepacks/" + fileName(urlA, sha1(a)))));

            launcher.type("/razeresourcepack reload");
            // The console accepts the command only without a leading slash; with one, the
            // unknown-command error is shown in chat.
            launcher.await("[CHAT] Unknown or incomplete command");

            writeConfig(dir, "resourcePackUrls = ['ftp://127.0.0.1/p.zip', '" + urlA + "']");
            launcher.type("RazeResourcePack reload");
            // The ftp URL is dropped, leaving one pack, and the mixed-case command name is
            // accepted too.
            launcher.await("RazeResourcePack recarregado. 1 resource pack(s) configurada(s).");

            writeConfig(dir, "enabled = [");
            launcher.type("razeresourcepack reload");
            launcher.await("Falha ao recarregar a config: Nao foi possivel recarregar o ficheiro razeresourcepackdownload-common.toml");
            // A malformed file makes reload fail and is left exactly as written, not replaced by
            // defaults.
            assertEquals("enabled = [", Files.readString(config));
            launcher.stop();
        }
        // Restarts disabled but with a pack set; after the join a one-second wait lets any late
        // output arrive, and none of it may contain prontas.
        writeConfig(dir, "enabled = false\nresourcePackUrl = '" + urlA + "'");
        try (LauncherRun launcher = new LauncherRun(dir)) {
            launcher.await("RazeResourcePackDownload desativado na config.");
            launcher.await("Dev joined the game");
            Thread.sleep(1000);
            assertFalse(launcher.stop().contains("prontas"));
        }
    }

    @Test
    void joiningClientInstallsSelectsAndConfirmsThePacksOnce() throws Exception {
        byte[] a = pack(34, "a");
        byte[] dl = pack(34, "dl");
        // Pack format 15 differs from the others' 34; the expectations below put only this pack in
        // incompatibleResourcePacks.
        byte[] old = pack(15, "old");
        byte[] mine = pack(34, "mine");
        String urlA = serve("/a.zip", a);
        String urlDl = serve("/dl/a", dl);
        String queryUrl = serve("/?id=3", old);
        String config = "resourcePackUrls = ['" + urlA + "', '" + urlDl + "', '" + queryUrl + "']\n"
                + "resourcePackSha1s = ['" + sha1(a) + "', '" + sha1(dl) + "', '" + sha1(old) + "']";
        writeConfig(dir, config);
        Files.createDirectories(dir.resolve("resourcepacks"));
        // A user's own a.zip is already installed and selected; its bytes must survive because
        // urlA's copy is saved under the managed name.
        Files.write(dir.resolve("resourcepacks/a.zip"), mine);
        Files.writeString(dir.resolve("options.txt"), "resourcePacks:[\"file/a.zip\"]");
        String packA = "\"file/" + fileName(urlA, sha1(a)) + "\"";
        String packDl = "\"file/" + fileName(urlDl, sha1(dl)) + "\"";
        // The query URL's managed file carries only the pack id, with no segment taken from the
        // URL.
        String managed = "\"file/razeresourcepackdownload-managed-" + ManagedResourcePack.from(queryUrl, sha1(old)).packId() + ".zip\"";

        try (LauncherRun launcher = new LauncherRun(dir)) {
            launcher.await(PROMPT);
            launcher.await(READY);
            launcher.stop();
        }
        // Managed packs are appended after the user's pack in configured order.
        assertEquals(List.of("resourcePacks:[\"file/a.zip\"," + packA + "," + packDl + "," + managed + "]",
                "incompatibleResourcePacks:[" + managed + "]"), Files.readAllLines(dir.resolve("options.txt")));
        assertArrayEquals(mine, Files.readAllBytes(dir.resolve("resourcepacks/a.zip")));

        // Request count after the first run; the second run must not raise it.
        int downloads = LauncherRun.REQUESTS.size();
        // The second run starts with urlA's pack moved ahead of the user's pack.
        Files.writeString(dir.resolve("options.txt"), "resourcePacks:[" + packA + ",\"file/a.zip\"," + packDl + "," + managed + "]");
        try (LauncherRun launcher = new LauncherRun(dir)) {
            launcher.await(READY);
            // Drops urlA and its SHA-1 from both lists, so after reload its pack must leave the
            // selection while the rest keep their order.
            writeConfig(dir, config.replace("'" + urlA + "', ", "").replace("'" + sha1(a) + "', ", ""));
            launcher.type("razeresourcepack reload");
            launcher.await(READY);
            String output = launcher.stop();
            // No prompt before the first ready line: packs already installed with matching hashes
            // are not offered again.
            assertFalse(output.substring(0, output.indexOf("prontas")).contains(PROMPT), output);
        }
        assertEquals("resourcePacks:[\"file/a.zip\"," + packDl + "," + managed + "]", Files.readAllLines(dir.resolve("options.txt")).get(0));
        assertEquals(downloads, LauncherRun.REQUESTS.size());
    }

    @Test
    void failedInstallDisconnectsThePlayerWithTheClientsMessage() throws Exception {
        byte[] installed = pack(34, "installed");
        String url = serve("/a.zip", pack(34, "served"));
        // Each row is URL, configured SHA-1 and the reason the client should report: a hash
        // mismatch, a 404 and a zip without pack.mcmeta.
        String[][] failures = {
                {url, sha1(pack(34, "configured")), "O SHA-1 da resource pack nao corresponde ao configurado no servidor."},
                {url.replace("a.zip", "gone.zip"), "", "HTTP 404 ao descarregar a resource pack."},
                {serve("/plain.zip", LauncherRun.zip("readme.txt", "")), "", "Uma das resource packs descarregadas nao foi reconhecida pelo Minecraft."}};
        for (String[] failure : failures) {
            // The first four characters of the three messages differ, so each row gets its own
            // game directory.
            Path gameDir = dir.resolve(failure[2].substring(0, 4));
            writeConfig(gameDir, "resourcePackUrl = '" + failure[0] + "'\nresourcePackSha1 = '" + failure[1] + "'");
            // Every row pre-installs a file at the path that the first row's URL and SHA-1 map to.
            Path installedPath = gameDir.resolve("resourcepacks/" + fileName(url, failures[0][1]));
            Files.createDirectories(installedPath.getParent());
            Files.write(installedPath, installed);
            try (LauncherRun launcher = new LauncherRun(gameDir)) {
                // The same reason must appear in chat, as the client's disconnect reason and in
                // the server's log.
                launcher.await("[CHAT] " + failure[2]);
                launcher.await("Disconnected: " + failure[2]);
                assertTrue(launcher.stop().contains("Dev lost connection: " + failure[2]));
            }
            // A failed install keeps the earlier file byte for byte and leaves no .part file
            // beside it.
            assertArrayEquals(installed, Files.readAllBytes(installedPath));
            assertFalse(Files.exists(installedPath.resolveSibling(installedPath.getFileName() + ".part")));
        }
    }

    @Test
    void slowClientIsDisconnectedOnlyWhenATimeoutIsSet() throws Exception {
        // The timeout is appended as a number: 1 for strict and 0 for patient.
        String config = "resourcePackUrl = '" + serve("/slow.zip", pack(34, "slow")) + "'\nactivationTimeoutSeconds = ";
        writeConfig(dir.resolve("strict"), config + 1);
        try (LauncherRun launcher = new LauncherRun(dir.resolve("strict"))) {
            // The /slow path answers after 2500 ms, beyond the 1-second timeout, so the player is
            // dropped.
            launcher.await("Disconnected: Nao foi possivel ativar as resource packs obrigatorias a tempo.");
            launcher.stop();
        }
        writeConfig(dir.resolve("patient"), config + 0);
        try (LauncherRun launcher = new LauncherRun(dir.resolve("patient"))) {
            // Awaits the client's resource-reload log ending with the slow pack, then waits half a
            // second so any disconnect would have time to print.
            launcher.await("-slow.zip]");
            Thread.sleep(500);
            assertFalse(launcher.stop().contains("Disconnected"));
        }
    }
}
