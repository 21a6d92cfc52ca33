package io.moderne.cli.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The CLI's configuration directory, {@code <user.home>/.moderne/cli}, created if missing. The home
 * is read at each call, so tests can point {@code user.home} elsewhere.
 */
public class ConfigurationDirectory {

    public static Path getRootDir() {
        Path dir = Paths.get(System.getProperty("user.home"), ".moderne", "cli");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path dotModerne() {
        return getRootDir();
    }
}
