/*
 * Each helper opens the log, writes its lines and closes the log again through append. Every call
 * is therefore a separate append, and no writer stays open between calls.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Appends to a build or install log.
 */
public class LogUtils {

    /**
     * The writer appends and flushes on each println; the caller must close it.
     */
    public static PrintWriter createLogWriter(Path log) throws IOException {
        // toAbsolutePath gives a bare name such as build.log a parent directory, which getParent
        // alone would return as null.
        Files.createDirectories(log.toAbsolutePath().getParent());
        return new PrintWriter(Files.newBufferedWriter(log, StandardOpenOption.CREATE, StandardOpenOption.APPEND), true);
    }

    public static void logCommand(Path log, String step, Map<String, String> env, String command, Path workingDir) {
        append(log, out -> {
            // The leading line break leaves a blank line between entries; Instant prints an
            // ISO-8601 UTC timestamp.
            out.println("\n" + Instant.now() + " " + step);
            out.println("  Working directory: " + workingDir);
            env.forEach((k, v) -> out.println("  " + k + "=" + v));
            out.println("  Command: " + command);
        });
    }

    public static void logCommandInfo(Path log, Map<String, Object> info) {
        append(log, out -> info.forEach((k, v) -> out.println(k + ": " + v)));
    }

    public static void logStackTrace(Path log, String message, Throwable t) {
        append(log, out -> {
            out.println(message);
            t.printStackTrace(out);
        });
    }

    /**
     * A null log means no log is kept, and the warning is dropped.
     */
    public static void logWarning(@Nullable Path log, String message) {
        if (log != null) {
            append(log, out -> out.println("WARNING: " + message));
        }
    }

    private static void append(Path log, Consumer<PrintWriter> write) {
        try (PrintWriter out = createLogWriter(log)) {
            write.accept(out);
        } catch (IOException e) {
            // Converts the checked exception so the helpers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
