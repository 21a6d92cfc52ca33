/*
 * Stores a boolean setting as a raw value and reads it back by parsing its string form.
 */
package io.moderne.cli.config;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

public class BooleanSetting extends ConfigLookup<Boolean> {
    public BooleanSetting(String property) {
        super(property);
    }

    @Override
    protected @Nullable Boolean read(Path configFile) {
        Object value = readRaw(configFile);
        // Boolean.valueOf gives true only for "true" in any case. Any other stored value, such as
        // "yes" or 1, reads as false.
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    @Override
    protected void write(@Nullable Boolean value, Path configFile) {
        writeRaw(value, configFile);
    }
}
