// Stand-in for Minecraft's Pack (HOST.md).
package net.minecraft.server.packs.repository;

import java.nio.file.Path;

public class Pack {
    private final String id;
    private final Path file;
    private final int packFormat;

    Pack(String id, Path file, int packFormat) {
        this.id = id;
        this.file = file;
        this.packFormat = packFormat;
    }

    public String getId() {
        return id;
    }

    /** The zip the pack is read from; null for the built-in vanilla pack. */
    public Path getFile() {
        return file;
    }

    // Only the built-in vanilla pack keeps its place, first.
    public boolean isFixedPosition() {
        return file == null;
    }

    public boolean isHidden() {
        return false;
    }

    public PackCompatibility getCompatibility() {
        return PackCompatibility.forFormat(packFormat);
    }
}
