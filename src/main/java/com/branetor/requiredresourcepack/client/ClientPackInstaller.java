/*
 * Downloads the resource packs a server requires, checks each against its SHA-1 when one is given,
 * and stores it in the resource pack folder under a managed file name. It then makes the client's
 * pack selection match the payload and reports success or failure back to the server.
 * handleInstallPayload runs the work on the IO pool. An install first checks which local files are
 * missing or stale, deselects those, downloads them through a temporary file, and then selects the
 * full set. Every repository and options change is submitted to the client thread and joined, so
 * the IO thread waits for each reload. ACTIVE_INSTALLS lets only one install per pack set id run
 * at a time.
 */
package com.branetor.requiredresourcepack.client;

import com.google.common.collect.ImmutableList;
import com.mojang.logging.LogUtils;
import com.branetor.requiredresourcepack.ManagedResourcePack;
import com.branetor.requiredresourcepack.network.PackInstallPayload;
import com.branetor.requiredresourcepack.network.PackInstallResultPayload;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

public final class ClientPackInstaller {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One client is shared by all downloads. It follows every redirect and allows 20 seconds to
     * connect, while downloadPack sets a separate 5 minute limit on each request.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    /**
     * File names starting with this prefix mark packs this class owns, and isManagedPackId uses it
     * to find them in the selection.
     */
    private static final String MANAGED_FILE_PREFIX = "razeresourcepackdownload-managed-";
    /**
     * Path separators and characters not allowed in Windows file names, each replaced with '_'
     * when a file name is built.
     */
    private static final Pattern INVALID_FILENAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");
    /**
     * Pack set ids with an install in progress; a concurrent set because ids are added on the
     * caller's thread and removed on the pool thread.
     */
    private static final Set<UUID> ACTIVE_INSTALLS = ConcurrentHashMap.newKeySet();

    private ClientPackInstaller() {
    }

    public static void handleInstallPayload(PackInstallPayload payload) {
        // add returns false while the same set is still installing, so a duplicate payload is
        // dropped and sends no result of its own.
        if (!ACTIVE_INSTALLS.add(payload.packSetId())) {
            return;
        }

        CompletableFuture.runAsync(() -> installAndActivatePacks(payload), Util.ioPool())
                .whenComplete((ignored, throwable) -> {
                    // The id is removed before the result goes out, so a payload for the same set
                    // that arrives after the result is accepted again.
                    ACTIVE_INSTALLS.remove(payload.packSetId());

                    if (throwable == null) {
                        sendResult(payload.packSetId(), true, "");
                        return;
                    }

                    // The throwable here wraps the IllegalStateException, which wraps the
                    // IOException, so the innermost message is used, e.g. "HTTP 404 ao descarregar
                    // a resource pack.".
                    String message = rootMessage(throwable);
                    LOGGER.warn("Falha ao preparar a resource pack persistente", throwable);
                    sendResult(payload.packSetId(), false, message);
                });
    }

    private static void installAndActivatePacks(PackInstallPayload payload) {
        try {
            Files.createDirectories(Minecraft.getInstance().getResourcePackDirectory());
        } catch (IOException exception) {
            throw new IllegalStateException("Falha ao preparar a pasta resourcepacks: " + exception.getMessage(), exception);
        }

        // This first pass only decides what to fetch: a bad file name or a read failure aborts
        // before any selection or file changes.
        List<ManagedResourcePack> packsToDownload = new ArrayList<>();
        for (ManagedResourcePack pack : payload.packs()) {
            Path packPath = resolveManagedPackPath(pack);
            try {
                // An existing file is hashed on every install, so a file that was changed on disk
                // is downloaded again.
                if (!hasUsableLocalPack(packPath, pack.sha1())) {
                    packsToDownload.add(pack);
                }
            } catch (IOException exception) {
                throw new IllegalStateException("Falha ao validar a resource pack local: " + exception.getMessage(), exception);
            }
        }

        // Packs about to be overwritten are first removed from the selection, and resources
        // reloaded, so they are not in use while their files are replaced.
        releasePackLocksBeforeUpdate(packsToDownload);

        // Downloads run one after another. The first failure stops the loop, keeps packs already
        // written, and skips activation.
        for (ManagedResourcePack pack : packsToDownload) {
            Path packPath = resolveManagedPackPath(pack);
            try {
                downloadPack(packPath, pack.url(), pack.sha1());
            } catch (IOException exception) {
                throw new IllegalStateException("Falha ao descarregar a resource pack: " + exception.getMessage(), exception);
            }
        }

        // Activation runs even when nothing was downloaded, so the selection is enforced on every
        // payload.
        activatePacks(payload);
    }

    private static void releasePackLocksBeforeUpdate(List<ManagedResourcePack> packsToDownload) {
        if (packsToDownload.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        List<String> updatingPackIds = packsToDownload.stream()
                .map(ClientPackInstaller::buildRepositoryPackId)
                .toList();

        // submit runs the lambda on the client thread and yields a future of a future.
        // thenCompose(identity) flattens it, so join waits for both the task and any resource
        // reload it started.
        minecraft.submit(() -> {
            PackRepository repository = minecraft.getResourcePackRepository();
            repository.reload();

            LinkedHashSet<String> selectedPacks = new LinkedHashSet<>(repository.getSelectedIds());
            // Only the ids being replaced are removed. When none of them was selected, nothing is
            // saved or reloaded.
            boolean removedUpdatingPack = selectedPacks.removeIf(updatingPackIds::contains);
            if (!removedUpdatingPack) {
                return CompletableFuture.<Void>completedFuture(null);
            }

            repository.setSelected(selectedPacks);
            return persistSelectedPacks(minecraft, repository);
        }).thenCompose(Function.identity()).join();
    }

    private static void activatePacks(PackInstallPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();

        minecraft.submit(() -> {
            PackRepository repository = minecraft.getResourcePackRepository();
            repository.reload();

            List<String> desiredManagedPackIds = payload.packs().stream()
                    .map(ClientPackInstaller::buildRepositoryPackId)
                    .toList();

            for (String packId : desiredManagedPackIds) {
                // A null pack means the reload did not register the file. Throwing here fails the
                // submitted future, so join throws and the failure is reported.
                if (repository.getPack(packId) == null) {
                    throw new IllegalStateException("Uma das resource packs descarregadas nao foi reconhecida pelo Minecraft.");
                }
            }

            // A change is needed if a desired id is unselected, or if a managed id not in this
            // payload, such as one from an earlier set, is still selected.
            boolean needsSelectionChange = !repository.getSelectedIds().containsAll(desiredManagedPackIds)
                    || repository.getSelectedIds().stream().anyMatch(id -> isManagedPackId(id) && !desiredManagedPackIds.contains(id));

            // The prompt is shown only when the selection actually changes, so a repeat payload
            // for an already applied set stays silent.
            if (needsSelectionChange && !payload.prompt().isBlank() && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal(payload.prompt()), false);
            }

            // Keeps the user's other packs in their order, drops every managed one, then appends
            // this payload's packs in payload order. The LinkedHashSet removes duplicates.
            LinkedHashSet<String> desiredPacks = new LinkedHashSet<>(repository.getSelectedIds());
            desiredPacks.removeIf(ClientPackInstaller::isManagedPackId);
            desiredPacks.addAll(desiredManagedPackIds);

            repository.setSelected(desiredPacks);
            return persistSelectedPacks(minecraft, repository);
        }).thenCompose(Function.identity()).join();
    }

    private static CompletableFuture<Void> persistSelectedPacks(Minecraft minecraft, PackRepository repository) {
        // Copied first because the options list is cleared and refilled in place.
        ImmutableList<String> previousSelection = ImmutableList.copyOf(minecraft.options.resourcePacks);

        minecraft.options.resourcePacks.clear();
        minecraft.options.incompatibleResourcePacks.clear();

        for (Pack pack : repository.getSelectedPacks()) {
            // Fixed-position and hidden packs are left out of the saved list.
            if (!pack.isFixedPosition() && !pack.isHidden()) {
                minecraft.options.resourcePacks.add(pack.getId());

                PackCompatibility compatibility = pack.getCompatibility();
                if (!compatibility.isCompatible()) {
                    minecraft.options.incompatibleResourcePacks.add(pack.getId());
                }
            }
        }

        minecraft.options.save();

        List<String> currentSelection = List.copyOf(minecraft.options.resourcePacks);
        // The reload future is returned only when the saved list differs. For example, [vanilla,
        // file/a] before and after gives an already completed future and no reload.
        if (!currentSelection.equals(previousSelection)) {
            return minecraft.reloadResourcePacks();
        }

        return CompletableFuture.completedFuture(null);
    }

    private static boolean hasUsableLocalPack(Path packPath, String sha1) throws IOException {
        if (!Files.exists(packPath)) {
            return false;
        }

        // A blank hash accepts any existing file. The comparison ignores case because sha1Of
        // returns lowercase hex.
        return sha1.isBlank() || sha1.equalsIgnoreCase(sha1Of(packPath));
    }

    private static void downloadPack(Path destination, String url, String sha1) throws IOException {
        // For "x.zip" this gives "x.zip.part" in the same folder, so the final move stays within
        // one directory.
        Path temporaryFile = destination.resolveSibling(destination.getFileName() + ".part");
        // Removes a partial file left by an earlier failed attempt.
        Files.deleteIfExists(temporaryFile);

        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .GET()
                .timeout(Duration.ofMinutes(5))
                .header("User-Agent", "RequiredResourcePackMod")
                .build();

        try {
            HttpResponse<Path> response = HTTP_CLIENT.send(
                    request,
                    HttpResponse.BodyHandlers.ofFile(
                            temporaryFile,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE
                    )
            );

            // Redirects are followed first, so this is the final response's status. A non-2xx
            // status deletes the partial body before failing.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                Files.deleteIfExists(temporaryFile);
                throw new IOException("HTTP " + response.statusCode() + " ao descarregar a resource pack.");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Download interrompido.", exception);
        }

        if (!sha1.isBlank()) {
            String downloadedSha1 = sha1Of(temporaryFile);
            if (!sha1.equalsIgnoreCase(downloadedSha1)) {
                // On a mismatch only the temporary file is deleted. An existing destination file
                // stays as it was.
                Files.deleteIfExists(temporaryFile);
                throw new IOException("O SHA-1 da resource pack nao corresponde ao configurado no servidor.");
            }
        }

        try {
            // An atomic replace is tried first. If it throws any IOException, a plain replacing
            // move is attempted instead.
            Files.move(temporaryFile, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(temporaryFile, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path resolveManagedPackPath(ManagedResourcePack pack) {
        Minecraft minecraft = Minecraft.getInstance();
        Path baseDirectory = minecraft.getResourcePackDirectory().toAbsolutePath().normalize();
        Path packPath = baseDirectory.resolve(resolvePackFileName(pack)).normalize();
        // Rejects any name that does not land directly in the folder; for example, a pack id
        // containing '/' would place the file in a subfolder.
        if (!baseDirectory.equals(packPath.getParent())) {
            throw new IllegalStateException("Nome de ficheiro invalido para a resource pack.");
        }
        return packPath;
    }

    private static String buildRepositoryPackId(ManagedResourcePack pack) {
        // Builds the same id form that activatePacks looks up in the repository and compares
        // against the selection.
        return "file/" + resolvePackFileName(pack);
    }

    private static boolean isManagedPackId(String packId) {
        // && binds tighter than ||, so the second test matches any folder pack whose name contains
        // "-managed-", even without the prefix.
        return packId.startsWith("file/" + MANAGED_FILE_PREFIX) || packId.startsWith("file/") && packId.contains("-managed-");
    }

    private static String resolvePackFileName(ManagedResourcePack pack) {
        String fileNameFromUrl = extractFileNameFromUrl(pack.url());
        // A file name from the URL path follows the prefix and the pack id, so each pack gets a
        // managed file of its own: a path "/dl/pack" gives
        // "razeresourcepackdownload-managed-<packId>-pack.zip".
        if (!fileNameFromUrl.isBlank()) {
            return MANAGED_FILE_PREFIX + pack.packId() + "-" + fileNameFromUrl;
        }

        // String.valueOf turns the pack id into text before sanitising, so "a/b" gives
        // "razeresourcepackdownload-managed-a_b.zip".
        String packIdPart = INVALID_FILENAME_CHARS.matcher(String.valueOf(pack.packId())).replaceAll("_");
        return MANAGED_FILE_PREFIX + packIdPart + ".zip";
    }

    private static String extractFileNameFromUrl(String url) {
        try {
            // Bad URL syntax and a null file name for the path "/" both throw RuntimeExceptions,
            // which the catch turns into "".
            URI uri = URI.create(url);
            String path = uri.getPath();
            if (path == null || path.isBlank()) {
                return "";
            }

            // Takes the last path segment, e.g. "/files/My Pack" gives "My Pack", which becomes
            // "My Pack.zip" below.
            String candidate = Path.of(path).getFileName().toString().trim();
            if (candidate.isBlank()) {
                return "";
            }

            candidate = INVALID_FILENAME_CHARS.matcher(candidate).replaceAll("_");
            // The check ignores case, so "pack.ZIP" is kept as it is.
            if (!candidate.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                candidate = candidate + ".zip";
            }
            return candidate;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Streams the file in 8 KiB chunks, so a large pack is never held in memory whole, and returns
     * 40 lowercase hex characters.
     */
    private static String sha1Of(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];

            try (InputStream input = Files.newInputStream(path, StandardOpenOption.READ)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }

            StringBuilder builder = new StringBuilder();
            for (byte part : digest.digest()) {
                // %02x keeps the leading zero of each byte, e.g. 0x0a becomes "0a".
                builder.append(String.format(Locale.ROOT, "%02x", part));
            }

            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-1 nao disponivel nesta instalacao Java.", exception);
        }
    }

    /**
     * Runs on the client thread. If the connection is gone, e.g. after leaving during a download,
     * nothing is sent, but a failure message still appears in chat.
     */
    private static void sendResult(UUID packSetId, boolean installed, String message) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.submit(() -> {
            if (minecraft.getConnection() != null) {
                PacketDistributor.sendToServer(new PackInstallResultPayload(packSetId, installed, message));
            }

            if (!installed && minecraft.player != null && !message.isBlank()) {
                minecraft.player.displayClientMessage(Component.literal(message), false);
            }
        });
    }

    /**
     * Walks to the deepest cause and falls back to a fixed message when that cause has a null or
     * blank message.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage();
        return message == null || message.isBlank() ? "Nao foi possivel instalar a resource pack obrigatoria." : message;
    }
}
