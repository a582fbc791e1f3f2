// Stand-in for Minecraft's PackRepository (HOST.md).
package net.minecraft.server.packs.repository;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackRepository {
    private static final String VANILLA = "vanilla";

    private final Path directory;
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Path directory) {
        this.directory = directory;
    }

    public void reload() {
        available.clear();
        available.put(VANILLA, new Pack(VANILLA, null, PackCompatibility.CURRENT_PACK_FORMAT));
        if (Files.isDirectory(directory)) {
            try (Stream<Path> files = Files.list(directory)) {
                // Only .zip files are read, unlike Minecraft, which also loads packs from folders.
                files.filter(file -> file.getFileName().toString().endsWith(".zip")).sorted().forEach(file -> {
                    Integer packFormat = readPackFormat(file);
                    if (packFormat != null) {
                        String id = "file/" + file.getFileName();
                        available.put(id, new Pack(id, file, packFormat));
                    }
                });
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot list " + directory, exception);
            }
        }
        setSelected(List.copyOf(selected));
    }

    public Pack getPack(String id) {
        return available.get(id);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    public Collection<Pack> getSelectedPacks() {
        return selected.stream().map(available::get).toList();
    }

    // vanilla always comes first; ids that are not listed are dropped.
    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.add(VANILLA);
        ids.stream().filter(available::containsKey).filter(id -> !selected.contains(id)).forEach(selected::add);
    }

    private static Integer readPackFormat(Path file) {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry mcmeta = zip.getEntry("pack.mcmeta");
            if (mcmeta == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(zip.getInputStream(mcmeta), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack").get("pack_format").getAsInt();
            }
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }
}
