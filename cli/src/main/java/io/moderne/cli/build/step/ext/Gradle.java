/*
 * Runs one Gradle build in its directory and then parses that directory's Java sources. validate
 * picks the wrapper or the PATH command and reads the version from `--version`. It records the
 * executable only on success, so getVersion and getExecutablePath throw until it has run. build
 * runs the configured tasks under a timeout and logs their output. It then reads the dependency
 * resolution time back from that log and hands the Java sources it finds to a child JVM, which
 * writes into the artifact directory.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Links;
import io.moderne.cli.RemoteBuildRunner;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.config.GlobalConfig;
import io.moderne.cli.utils.LogUtils;
import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

/**
 * A Gradle build rooted at buildDir, run with its wrapper when it has one and with `gradle` from the
 * PATH otherwise. Gradle compiles the build (the `classes` task, unless `gradle.build.arguments` says
 * otherwise); its Java sources are then parsed in the child process.
 */
public class Gradle extends ExternalBuildTool {
    /**
     * Whole file names, compared exactly, that mark a directory as a Gradle build; both the Groovy
     * and the Kotlin forms are listed.
     */
    public static final List<String> GRADLE_BUILD_FILES = List.of("build.gradle", "build.gradle.kts",
            "settings.gradle", "settings.gradle.kts");

    @Getter
    private final Path buildDir;

    @Getter
    private @Nullable Duration resolutionTime;

    private @Nullable Path executable;
    private @Nullable String version;

    public Gradle(Path buildDir) {
        this.buildDir = buildDir;
    }

    @Override
    public void validate(@Nullable Path buildLog) {
        Path wrapper = buildDir.resolve(OperatingSystem.isWindows() ? "gradlew.bat" : "gradlew");
        // The wrapper is used only when it is a regular file in buildDir itself; otherwise the
        // bare command name is left to be found on the PATH, so a missing Gradle shows up as an
        // exec failure below.
        Path candidate = Files.isRegularFile(wrapper) ? wrapper : Paths.get(OperatingSystem.isWindows() ? "gradle.bat" : "gradle");
        try {
            String versionTxt = new ExecShell(candidate, buildDir, buildLog).arg("--version").readString();
            version = "unknown";
            // Every line is scanned: a line such as "Gradle 8.5" yields "8.5", the last such line
            // wins, and no match leaves "unknown".
            for (String line : versionTxt.split("\\R")) {
                if (line.startsWith("Gradle ")) {
                    version = line.substring("Gradle ".length()).trim();
                }
            }
            // Assigned last, so a failed version check leaves the executable null and
            // getExecutablePath throwing.
            executable = candidate;
        } catch (UncheckedIOException e) {
            // Only a command that cannot be found or run gets the install suggestion; any other
            // I/O failure, and a failed run, become a plain version error.
            if (isCannotFindOrExecuteCommandException(e)) {
                throw CommandException.builder("Gradle not found: " + buildDir + " has no gradlew and there is no gradle on the PATH.")
                        .suggest("Add the Gradle wrapper to the project, or visit https://gradle.org/install to install Gradle")
                        .build();
            }
            throw new CommandException("Cannot determine a Gradle version.", e);
        } catch (ExecShell.Failed e) {
            throw new CommandException("Cannot determine a Gradle version.", e);
        }
    }

    @Override
    public String getVersion() {
        if (version == null) {
            throw new IllegalStateException("Gradle#validate must be called prior to Gradle#getVersion");
        }
        return version;
    }

    @Override
    public Path getExecutablePath() {
        if (executable == null) {
            throw new IllegalStateException("Gradle#validate must be called prior to Gradle#getExecutablePath");
        }
        return executable;
    }

    @Override
    protected JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path buildLog) {
        return JavaRuntime.configuredJavaRuntime(repository)
                .orElseGet(() -> JavaRuntime.selectJavaHome(Collections.emptyList(), progressBar, repository, buildDir));
    }

    @Override
    public void build(BuildJob buildJob, Path artifactDir, RemoteProgressBarReceiver progressBar) {
        Repository repo = buildJob.getRepository();
        Path buildLog = buildJob.getBuildLog();
        GlobalConfig config = GlobalConfig.getInstance();
        // A null list means none was configured, and then only the `classes` task runs; a
        // configured list replaces it entirely, so it must name the tasks itself.
        List<String> arguments = config.getGradleBuildArguments().resolve(repo);
        // getExecutablePath is called outside the try below, so building before validate throws
        // IllegalStateException rather than the Gradle build failure.
        ExecShell gradle = new ExecShell(getExecutablePath(), buildDir, buildLog)
                .timeout(config.getGradleBuildTimeout().resolve(repo))
                .arg(arguments == null ? new String[]{"classes"} : arguments.toArray(new String[0]));
        progressBar.setExtraMessage("Asking Gradle to build the project.");
        try (PrintWriter log = LogUtils.createLogWriter(buildLog)) {
            log.println(gradle.readString());
            // Read after Gradle's output is in the log and before parsing starts.
            resolutionTime = determineDependencyResolutionTime(buildLog);
            RemoteBuildRunner.builder(buildJob.getRootDir(), buildLog, progressBar.getPort())
                    .withJvmArguments(buildJob.getJvmOptions(getJavaRuntime(repo, progressBar, buildLog)))
                    .build()
                    .runModJava(javaSources(repo), artifactDir);
            progressBar.setExtraMessage("");
        } catch (IOException | RuntimeException e) {
            // Every IOException or RuntimeException from running Gradle through parsing becomes
            // this one error, with a pointer to the log.
            throw CommandException.builder("The Gradle build failed.")
                    .cause(e)
                    .suggest("Examine the log output at " + Links.link(buildLog, buildJob.getRootDir()))
                    .build();
        }
    }

    private List<Path> javaSources(Repository repo) throws IOException {
        try (Stream<Path> files = Files.walk(buildDir)) {
            // A file is kept when it ends in .java, is not git-ignored, and no path segment below
            // buildDir is excluded by default; for buildDir/a/b/C.java the segments a, b and
            // C.java are each checked, and segments above buildDir are not.
            return files.filter(file -> file.toString().endsWith(".java") && !repo.isGitIgnored(file) &&
                            StreamSupport.stream(buildDir.relativize(file).spliterator(), false)
                                    .noneMatch(Repository::directoryExcludedByDefault))
                    .collect(Collectors.toList());
        }
    }
}
