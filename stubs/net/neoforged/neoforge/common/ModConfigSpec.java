// Stand-in for NeoForge's ModConfigSpec (HOST.md).
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    // Each value missing or refused becomes its default (a list keeps the elements it accepts).
    public CommentedConfig correct(UnmodifiableConfig read) {
        CommentedConfig corrected = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            Object accepted = value.corrector.apply(read.get(value.path));
            corrected.set(value.path, accepted);
            corrected.setComment(value.path, value.comment);
            value.value = accepted;
        }
        return corrected;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, raw -> raw instanceof Boolean ? raw : defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, defaultValue.getClass()::isInstance);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path, comment, raw -> validator.test(raw) ? raw : defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // The newElementSupplier argument is ignored in this stub; in NeoForge it supplies the
            // element that the config screen adds to the list.
            return add(new ConfigValue<>(path, comment,
                    raw -> raw instanceof List<?> list ? list.stream().filter(elementValidator).toList() : defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            // An integer outside min..max becomes the default here, unlike NeoForge, which clamps
            // it to the nearest bound: with max 10, a read 15 gives the default here but 10 in
            // NeoForge.
            return add(new IntValue(path, comment,
                    raw -> raw instanceof Integer number && number >= min && number <= max ? raw : defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final UnaryOperator<Object> corrector;
        private volatile Object value;

        ConfigValue(String path, String comment, UnaryOperator<Object> corrector) {
            this.path = path;
            this.comment = comment;
            this.corrector = corrector;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            // Before the first correct call this gives null, unlike NeoForge, which throws
            // IllegalStateException when a value is read before its config is loaded.
            return (T) value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, UnaryOperator<Object> corrector) {
            super(path, comment, corrector);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, UnaryOperator<Object> corrector) {
            super(path, comment, corrector);
        }

        public int getAsInt() {
            return get();
        }
    }
}
