package io.moderne.cli.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The CLI's version and the version of its LST writer, written into versions.properties by the
 * build.
 */
public class Versions {
    private static final Properties VERSIONS = new Properties();

    static {
        try (InputStream in = Versions.class.getResourceAsStream("versions.properties")) {
            VERSIONS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getCliVersion() {
        return VERSIONS.getProperty("cli");
    }

    public static String getAstWriteVersion() {
        return VERSIONS.getProperty("astWrite");
    }
}
