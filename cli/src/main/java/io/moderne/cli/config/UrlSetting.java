/*
 * URL setting stored as its string form; reading parses the text back into a URL.
 */
package io.moderne.cli.config;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

public class UrlSetting extends ConfigLookup<URL> {
    public UrlSetting(String property) {
        super(property);
    }

    @Override
    protected @Nullable URL read(Path configFile) {
        Object value = readRaw(configFile);
        try {
            // URI.create throws its own IllegalArgumentException for malformed text. A
            // MalformedURLException from toURL, for example for an unknown scheme, becomes an
            // IllegalArgumentException that names the property.
            return value == null ? null : URI.create(value.toString()).toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL for " + property + ": " + value, e);
        }
    }

    @Override
    protected void write(@Nullable URL value, Path configFile) {
        writeRaw(value == null ? null : value.toString(), configFile);
    }
}
