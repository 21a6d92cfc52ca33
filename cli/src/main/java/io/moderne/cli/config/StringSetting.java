/*
 * Text setting: any stored JSON value is read back through toString, so a stored number 8080 reads
 * as "8080"; writing null removes the key.
 */
package io.moderne.cli.config;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

public class StringSetting extends ConfigLookup<String> {
    public StringSetting(String property) {
        super(property);
    }

    @Override
    protected @Nullable String read(Path configFile) {
        Object value = readRaw(configFile);
        return value == null ? null : value.toString();
    }

    @Override
    protected void write(@Nullable String value, Path configFile) {
        writeRaw(value, configFile);
    }
}
