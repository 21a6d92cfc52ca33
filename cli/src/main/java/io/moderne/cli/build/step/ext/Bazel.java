/*
 * Locates and runs a Bazel executable for one directory that holds a Bazel build file, and asks it
 * to produce LST output. validate must run first: it picks bazelisk or bazel, probes each with a
 * `version` call, and records the executable and its version, which getVersion and
 * getExecutablePath refuse to return before then. build passes the recorded executable, the target
 * expression, and per-repository timeout and argument settings to a RemoteBuildRunner.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.RemoteBuildRunner;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.config.GlobalConfig;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public class Bazel extends ExternalBuildTool {
    /**
     * File names that mark a directory as a Bazel package; BazelBuildStep matches each directory's
     * files against them.
     */
    public static final List<String> BAZEL_BUILD_FILES = Arrays.asList("BUILD", "BUILD.bazel");

    @Getter
    private final Path buildDir;

    @Getter
    private @Nullable Duration resolutionTime;

    private final String targetExpression;
    /**
     * Null means no executable was configured, which lets validate choose one; validate overwrites
     * it with whichever candidate answered.
     */
    private @Nullable String executableName;
    private @Nullable String version;

    public Bazel(Path bazelRoot, String targetExpression, @Nullable String executableName) {
        this.buildDir = bazelRoot;
        this.targetExpression = targetExpression;
        this.executableName = executableName;
    }

    @Override
    public void validate(@Nullable Path buildLog) {
        // Reset before probing, so after a failed validate getVersion returns this empty string
        // instead of throwing.
        version = "";
        CommandException failure = null;
        // Insertion order is probe order. A configured name is the only candidate. Otherwise the
        // preferred tool comes first and the other is the fallback: with a .bazelversion present,
        // the order is bazelisk, then bazel.
        Set<String> candidates = new LinkedHashSet<>();
        if (executableName != null) {
            candidates.add(executableName);
        } else {
            boolean bazeliskInstalled = bazeliskInstalled();
            candidates.add(bazeliskInstalled ? "bazelisk" : "bazel");
            candidates.add(bazeliskInstalled ? "bazel" : "bazelisk");
        }

        // Stops at the first candidate that answers; if every candidate fails, the failure of the
        // last one tried is thrown.
        for (String candidate : candidates) {
            failure = tryValidateExecutable(buildLog, candidate);
            if (failure == null) {
                break;
            }
        }

        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Returns null on success and records the candidate as the executable. Output with no "Build
     * label:" line still counts as success, with version "unknown". The version is the third
     * space-separated token of that line, so "Build label: 7.4.1" gives "7.4.1".
     */
    private @Nullable CommandException tryValidateExecutable(@Nullable Path buildLog, String candidate) {
        try {
            String versionTxt = new ExecShell(Paths.get(candidate), buildDir, buildLog)
                    .timeout(Duration.ofMinutes(10))
                    .arg("version")
                    .readString();
            // \\R matches any line break, so version output with either LF or CRLF endings splits
            // into lines.
            for (String line : versionTxt.split("\\R")) {
                if (line.startsWith("Build label:")) {
                    version = line.split(" ")[2].trim();
                    this.executableName = candidate;
                    return null;
                }
            }
            this.version = "unknown";
            this.executableName = candidate;
            return null;
        } catch (UncheckedIOException e) {
            // A missing or unrunnable program gets an install suggestion; any other I/O failure is
            // reported as an undeterminable version, keeping the original cause.
            if (isCannotFindOrExecuteCommandException(e)) {
                return CommandException.builder(candidate + " not found.")
                        .suggest("Visit https://bazel.build/install for steps to install bazel for your project")
                        .build();
            }
            return new CommandException("Cannot determine a Bazel version.", e);
        }
    }

    /**
     * Answers true for any of these: a .bazeliskrc in the build directory, either bazelisk
     * environment variable, a .bazelversion in the build directory or any ancestor, or a PATH
     * entry whose text contains bazelisk.
     */
    boolean bazeliskInstalled() {
        if (Files.exists(buildDir.resolve(".bazeliskrc")) ||
                System.getenv("USE_BAZEL_VERSION") != null ||
                System.getenv("USE_BAZEL_FALLBACK_VERSION") != null) {
            return true;
        }
        Path cwd = this.buildDir;
        // Walks upward until getParent returns null at the filesystem root, so a .bazelversion in
        // an enclosing directory also counts.
        while (true) {
            if (Files.exists(cwd.resolve(".bazelversion"))) {
                return true;
            }
            cwd = cwd.getParent();
            if (cwd == null) {
                // we're at the root of the filesystem
                break;
            }
        }
        // a directory on the PATH mentions bazelisk
        String path = System.getenv(getPathEnvVarName());
        if (path != null) {
            for (String dirPath : path.split(File.pathSeparator)) {
                if (dirPath.contains("bazelisk")) {
                    return true;
                }
            }
        }
        // default to plain bazel
        return false;
    }

    @Override
    public String getVersion() {
        if (version == null) {
            throw new IllegalStateException("Bazel#validate must be called prior to Bazel#getVersion");
        }
        return version;
    }

    @Override
    public Path getExecutablePath() {
        if (executableName == null) {
            throw new IllegalStateException("Bazel#validate must be called prior to Bazel#getExecutablePath");
        }
        return Paths.get(executableName);
    }

    @Override
    public JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path buildLog) {
        // A Java runtime configured for the repository wins; only when there is none does
        // selectJavaHome choose one, given an empty list and the build directory.
        return JavaRuntime.configuredJavaRuntime(repository)
                .orElseGet(() -> JavaRuntime.selectJavaHome(Collections.emptyList(),
                        progressBar, repository, buildDir));
    }

    @Override
    public void build(BuildJob buildJob,
                      Path ast,
                      RemoteProgressBarReceiver progressBar) {
        Repository repo = buildJob.getRepository();
        // The runner writes to the job's build log and reports to the progress bar's port; metrics
        // land in metrics.txt inside the output directory.
        RemoteBuildRunner runner = RemoteBuildRunner
                .builder(buildJob.getRootDir(), buildJob.getBuildLog(), progressBar.getPort())
                .buildDir(buildDir)
                .metricsFile(ast.resolve("metrics.txt"))
                .build();
        progressBar.setExtraMessage("Asking Bazel to build an LST.");
        GlobalConfig globalConfig = GlobalConfig.getInstance();
        // Timeout and extra arguments are global settings resolved for this repository, so
        // different repositories can get different values.
        Duration timeout = globalConfig.getBazelBuildTimeout().resolve(repo);
        List<String> jvmOptions = buildJob.getJvmOptions(null);
        List<String> extraArgs = globalConfig.getBazelBuildArguments().resolve(repo);
        runner.runBazel(
                targetExpression,
                ast,
                executableName,
                timeout,
                jvmOptions,
                extraArgs
        );
        // If clearing the message raises a RemoteException, it is reported as a failed Bazel build
        // that points the user at the build log.
        try {
            progressBar.setExtraMessage("");
        } catch (RemoteException e) {
            throw CommandException
                    .builder("The Bazel build failed.")
                    .cause(e)
                    .suggest("Examine the log output at " + Links.link(buildJob.getBuildLog(), buildDir))
                    .build();
        }
    }
}
