package io.moderne.cli;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * How files are named to the user, and making sure a file is there to be named.
 */
public class Links {

    public static String link(Path path) {
        return path.toAbsolutePath().normalize().toString();
    }

    /**
     * The path relative to a base directory when it lies beneath it.
     */
    public static String link(Path path, Path base) {
        Path absolute = path.toAbsolutePath().normalize();
        Path absoluteBase = base.toAbsolutePath().normalize();
        return absolute.startsWith(absoluteBase) ? absoluteBase.relativize(absolute).toString() + " (in " + absoluteBase + ")" :
                absolute.toString();
    }

    public static Path touch(Path file) {
        try {
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                Files.createFile(file);
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
