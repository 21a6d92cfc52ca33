package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * A setting whose stored value (a string or a list of strings) is converted on read and write.
 * Without conversions the stored value is handed out as it is.
 */
@SuppressWarnings("unchecked")
public class ConvertedSetting<T> extends ConfigLookup<T> {
    private final Function<? super String, T> read;
    private final Function<? super T, ?> write;

    public ConvertedSetting(String property) {
        // Typed on Object, so a stored list is not cast to String on the way out.
        this(property, (Object value) -> (T) value, t -> t);
    }

    public ConvertedSetting(String property, Function<? super String, T> read, Function<? super T, ?> write) {
        super(property);
        this.read = read;
        this.write = write;
    }

    @Override
    protected @Nullable T read(Path configFile) {
        Object value = readRaw(configFile);
        return value == null ? null : ((Function<Object, T>) read).apply(value);
    }

    @Override
    protected void write(@Nullable T value, Path configFile) {
        writeRaw(value == null ? null : write.apply(value), configFile);
    }
}
