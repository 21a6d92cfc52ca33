/*
 * Wraps Files.createDirectories so callers get an UncheckedIOException instead of a checked one;
 * an existing directory is returned as is.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtils {

    public static Path createDirectoriesIfNotExists(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
