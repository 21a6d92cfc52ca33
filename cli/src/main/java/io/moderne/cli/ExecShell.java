package io.moderne.cli;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Runs one program and reads what it prints. Its error output goes to the log when one is given.
 */
public class ExecShell {
    private final List<String> command = new ArrayList<>();
    private final Path workingDir;
    private final @Nullable Path log;
    private Duration timeout = Duration.ofHours(1);

    /**
     * A command line whose words are separated by spaces.
     */
    public ExecShell(String commandLine, Path workingDir, @Nullable Path log) {
        this.command.addAll(Arrays.asList(commandLine.split(" ")));
        this.workingDir = workingDir;
        this.log = log;
    }

    public ExecShell(Path executable, Path workingDir, @Nullable Path log) {
        this(executable.toString(), workingDir, log);
    }

    public ExecShell arg(String... args) {
        command.addAll(Arrays.asList(args));
        return this;
    }

    public ExecShell timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * @throws UncheckedIOException when the program cannot be started.
     * @throws Failed               when it exits with another status than zero or runs out of time.
     */
    public String readString() {
        ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir.toFile());
        if (log != null) {
            builder.redirectError(ProcessBuilder.Redirect.appendTo(log.toFile()));
        } else {
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        try {
            // the output goes to a file, so that waiting for the program is what the timeout bounds
            Path out = Files.createTempFile("exec", ".out");
            try {
                Process process = builder.redirectOutput(out.toFile()).start();
                if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    throw new Failed(String.join(" ", command) + " timed out after " + timeout);
                }
                if (process.exitValue() != 0) {
                    throw new Failed(String.join(" ", command) + " exited with status " + process.exitValue());
                }
                return Files.readString(out, StandardCharsets.UTF_8);
            } finally {
                Files.delete(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Failed(String.join(" ", command) + " was interrupted");
        }
    }

    public static class Failed extends RuntimeException {
        public Failed(String message) {
            super(message);
        }
    }
}
