package io.moderne.cli.build;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Passes the files that the structured parsers should read. Large files and binary ones (a NUL byte
 * in their first 8 KB) are rejected, so they go to QuarkParser instead.
 */
public class BuildFilter implements Predicate<Path> {
    private static final long MAX_SIZE = 10L * 1024 * 1024;

    @Override
    public boolean test(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            if (Files.size(path) > MAX_SIZE) {
                return false;
            }
            for (byte b : in.readNBytes(8192)) {
                if (b == 0) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
