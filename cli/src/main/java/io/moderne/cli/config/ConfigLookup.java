/*
 * Reads and writes one named setting in a flat JSON file of property names to values. Subclasses
 * turn the raw JSON value into a typed value in read and back in write, and both go through
 * readRaw and writeRaw. Every write rewrites the whole file, so the other properties in it are
 * kept. resolve checks the repository file first, then the global file, then getDefault.
 */
package io.moderne.cli.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.moderne.cli.Repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * One setting, stored under its property name in a flat JSON map: the global file in the
 * configuration directory, or a repository's own file under its .moderne directory. A repository
 * value wins over the global one, which wins over {@link #getDefault()}.
 */
public abstract class ConfigLookup<T> {
    /**
     * Shared by every setting; INDENT_OUTPUT makes each rewrite of the file pretty-printed.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    static final String FILE_NAME = "moderne.json";

    /**
     * The key that readRaw and writeRaw use in the file's map; the no-argument constructor leaves
     * it null.
     */
    protected final @Nullable String property;

    protected ConfigLookup() {
        this(null);
    }

    protected ConfigLookup(@Nullable String property) {
        this.property = property;
    }

    protected abstract @Nullable T read(Path configFile);

    protected abstract void write(@Nullable T value, Path configFile);

    public @Nullable T getDefault() {
        return null;
    }

    /**
     * Only the global file and the default are consulted here, never a repository file.
     */
    public @Nullable T get() {
        T value = read(globalFile());
        return value == null ? getDefault() : value;
    }

    public @Nullable T get(@Nullable Repository repository) {
        return resolve(repository);
    }

    public @Nullable T getRepositoryValue(Repository repository) {
        return read(repositoryFile(repository));
    }

    /**
     * For example, if the repository file holds "a" and the global file holds "b", the result is
     * "a"; if the repository has no value it is "b"; if neither file has one it is getDefault(). A
     * null repository skips straight to the global file.
     */
    public @Nullable T resolve(@Nullable Repository repository) {
        T value = repository == null ? null : getRepositoryValue(repository);
        value = value == null ? read(globalFile()) : value;
        return value == null ? getDefault() : value;
    }

    /**
     * Like resolve, without the default: only what is written in a settings file.
     */
    public @Nullable T resolveOverride(@Nullable Repository repository) {
        T value = repository == null ? null : getRepositoryValue(repository);
        return value == null ? read(globalFile()) : value;
    }

    public @Nullable T lookup(@Nullable Repository repository) {
        return resolve(repository);
    }

    public void set(@Nullable T value) {
        write(value, globalFile());
    }

    /**
     * Static, so all settings share this one global file.
     */
    static Path globalFile() {
        return ConfigurationDirectory.getRootDir().resolve(FILE_NAME);
    }

    /**
     * For example, a repository at /src/app maps to /src/app/.moderne/moderne.json.
     */
    static Path repositoryFile(Repository repository) {
        return repository.getRootDir().resolve(".moderne").resolve(FILE_NAME);
    }

    protected @Nullable Object readRaw(Path configFile) {
        return load(configFile).get(property);
    }

    /**
     * This is a read-modify-write of the whole map, so another property in the same file survives.
     * A null value removes the key instead of storing JSON null, which lets a later read fall
     * through to the next file.
     */
    protected void writeRaw(@Nullable Object value, Path configFile) {
        Map<String, Object> values = load(configFile);
        if (value == null) {
            values.remove(property);
        } else {
            values.put(property, value);
        }
        try {
            // Needed because a repository's .moderne directory may not exist before its first
            // write.
            Files.createDirectories(configFile.getParent());
            MAPPER.writeValue(configFile.toFile(), values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(Path configFile) {
        // A missing file reads as an empty map, so reads give null and the first write creates the
        // file.
        if (!Files.exists(configFile)) {
            return new LinkedHashMap<>();
        }
        try {
            // Reading into a LinkedHashMap keeps the file's key order, so rewrites do not reorder
            // the other settings.
            return MAPPER.readValue(configFile.toFile(), LinkedHashMap.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read settings from " + configFile, e);
        }
    }
}
