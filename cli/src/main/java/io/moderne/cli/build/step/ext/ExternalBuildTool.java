/*
 * Base for build tools that run in one build directory, such as Bazel and dotnet. Subclasses
 * supply validation, version, executable and the build itself, while this class adds shared
 * helpers. The helpers cache the Java runtime found for a tool, deduplicate warnings across all
 * tools, recognize command-not-found failures, pick the spelling of the PATH variable, and total
 * the dependency resolution times reported in a build log.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.DependencyResolutionIdentifiers;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public abstract class ExternalBuildTool {

    /**
     * Static, so a message is logged at most once per process, no matter which tool or build log
     * reports it.
     */
    private static final Set<String> LOGGED_WARNINGS = new HashSet<>();

    private JavaRuntime javaRuntime;

    public abstract @Nullable Duration getResolutionTime();

    public abstract String getVersion();

    public abstract Path getBuildDir();

    public @Nullable JavaRuntime getJavaRuntime(Repository repository, ProgressBar progressBar, Path buildLog) {
        // Caches the first non-null answer; a null result is not remembered, so findJavaRuntime
        // runs again on the next call.
        if (javaRuntime == null) {
            javaRuntime = findJavaRuntime(repository, progressBar, buildLog);
        }
        return javaRuntime;
    }

    protected abstract @Nullable JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path buildLog);

    public abstract Path getExecutablePath();

    public abstract void build(BuildJob buildJob, Path artifactDir, RemoteProgressBarReceiver progressBar);

    public abstract void validate(@Nullable Path buildLog);

    protected static void logWarningOnce(@Nullable Path buildLog, String message) {
        if (!LOGGED_WARNINGS.contains(message)) {
            LogUtils.logWarning(buildLog, message);
            LOGGED_WARNINGS.add(message);
        }
    }

    protected boolean isCannotFindOrExecuteCommandException(UncheckedIOException e) {
        // if we can't determine version, e is UncheckedIOException wrapping IOException("Cannot run program X")
        String causeMessage = e.getCause().getMessage();
        // The first phrase is Java's message when a program cannot be started, the second is the
        // Windows command shell's; any other message counts as a real failure.
        return causeMessage.startsWith("Cannot run program") ||
                causeMessage.contains("is not recognized as an internal or external command");
    }

    protected static String getPathEnvVarName() {
        // Depending on the combinations of OS, Java, and shell, environment variables may be upper or lowercase.
        // So try to respect that.
        return System.getenv().get("Path") == null ? "PATH" : "Path";
    }

    protected @Nullable Duration determineDependencyResolutionTime(Path logFile) {
        Duration resolutionTime = Duration.ZERO;
        try {
            // Each line containing the prefix contributes the text after the prefix's last
            // occurrence, read as milliseconds: lines ending in 1500 and 250 give 1750 ms. Text
            // that is not a whole number makes parseLong throw.
            List<Duration> takenTimes = Files.readAllLines(logFile).stream()
                    .filter(l -> l.contains(DependencyResolutionIdentifiers.RESOLUTION_TIME_PREFIX))
                    .map(l -> l.split(DependencyResolutionIdentifiers.RESOLUTION_TIME_PREFIX)[
                            l.split(DependencyResolutionIdentifiers.RESOLUTION_TIME_PREFIX).length - 1])
                    .map(Long::parseLong)
                    .map(Duration::ofMillis)
                    .collect(Collectors.toList());
            // With no reporting lines the result is null, which keeps no data distinct from a
            // measured zero.
            if (takenTimes.isEmpty()) {
                return null;
            }
            for (Duration takenTime : takenTimes) {
                resolutionTime = resolutionTime.plus(takenTime);
            }
            return resolutionTime;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
