// Stand-in for FML's ModConfig (HOST.md).
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

import java.nio.file.Path;
import java.util.Locale;

public class ModConfig {
    /**
     * Only COMMON exists here; FML also defines CLIENT and SERVER.
     */
    public enum Type {
        COMMON
    }

    final Type type;
    final ModConfigSpec spec;
    final ModContainer container;
    volatile Path fullPath;

    ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    String getFileName() {
        return container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public Path getFullPath() {
        return fullPath;
    }
}
