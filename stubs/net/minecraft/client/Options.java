// Stand-in for Minecraft's Options (HOST.md).
package net.minecraft.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    private static final Gson GSON = new Gson();

    public final List<String> resourcePacks = new ArrayList<>();
    public final List<String> incompatibleResourcePacks = new ArrayList<>();
    private final Path file;

    Options(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    String value = line.substring(line.indexOf(':') + 1);
                    if (line.startsWith("resourcePacks:")) {
                        resourcePacks.addAll(List.of(GSON.fromJson(value, String[].class)));
                    } else if (line.startsWith("incompatibleResourcePacks:")) {
                        incompatibleResourcePacks.addAll(List.of(GSON.fromJson(value, String[].class)));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void save() {
        try {
            // Writes just these two lines, dropping any other line of options.txt, unlike the real
            // Options, which saves every setting.
            Files.write(file, List.of(
                    "resourcePacks:" + GSON.toJson(resourcePacks),
                    "incompatibleResourcePacks:" + GSON.toJson(incompatibleResourcePacks)));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
