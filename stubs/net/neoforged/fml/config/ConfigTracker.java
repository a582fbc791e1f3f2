// Stand-in for FML's ConfigTracker (HOST.md).
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.fml.ModContainer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public ModConfig registerConfig(ModConfig.Type type, ModConfigSpec spec, ModContainer container) {
        ModConfig config = new ModConfig(type, spec, container);
        configs.add(config);
        return config;
    }

    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : configs) {
            if (config.type == type) {
                // Only Loading is ever posted; FML also watches the file and posts Reloading after
                // edits, which this stub never does.
                loadConfig(config, configDir.resolve(config.getFileName()), ModConfigEvent.Loading::new);
            }
        }
    }

    // A file that is not valid TOML makes the parser throw before anything is written.
    private static void loadConfig(ModConfig config, Path path, Function<ModConfig, ModConfigEvent> eventFactory) {
        CommentedConfig read = TomlFormat.instance().createParser().parse(path, FileNotFoundAction.READ_NOTHING);
        CommentedConfig corrected = config.spec.correct(read);
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        TomlFormat.instance().createWriter().write(corrected, path, WritingMode.REPLACE);
        config.fullPath = path;
        config.container.getEventBus().post(eventFactory.apply(config));
    }
}
