/*
 * Builds LSTs for Python sources through NativeBuild and writes them to a python subdirectory of
 * the output. validate picks the interpreter, trying python3 first and then python, and stores the
 * choice in executable. build then creates a remoting PythonParser from the python-packages
 * configuration directory, using that executable, the job's build log and a ten-second parse
 * timeout. validate must therefore run before build for the python fallback to take effect.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;
import org.openrewrite.python.PythonParser;

@Getter
public class PythonBuildStep implements BuildStep {
    private final FileInclusion inclusion;

    /**
     * Changed only by validate, to python, when python3 fails and python reports a Python 3
     * version.
     */
    private String executable = "python3";

    public PythonBuildStep(FileInclusion inclusion) {
        this.inclusion = inclusion;
    }

    @Override
    public String getDisplayName() {
        return "build with Python";
    }

    @Override
    public boolean hasWork(BuildJob job) {
        // A new NativeBuild with a plain PythonParser is created here only to find accepted paths;
        // this check needs no remoting installation or executable.
        return new NativeBuild(
                OmniParser.builder(
                        PythonParser.builder().build()
                ),
                inclusion
        ).hasWork(job);
    }

    @Override
    public void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar) {
        Path pkgDir = ConfigurationDirectory.dotModerne().resolve("python-packages");
        PythonParser parser = PythonParser.usingRemotingInstallation(pkgDir)
                .executable(executable)
                .logFile(job.getBuildLog())
                .parseTimeout(10, TimeUnit.SECONDS)
                .build();
        new NativeBuild(
                OmniParser.builder(parser),
                inclusion
        ).build(job, job.getRepository().mkdir(outputDir.resolve("python")), progressBar);
    }

    @Override
    @SneakyThrows
    public void validate(BuildJob job) {
        // Try the `python3` executable first
        Process p;
        try {
            // python3 starting and exiting with 0 is enough; its version output is not examined.
            if ((p = new ProcessBuilder(executable, "--version").start()).waitFor() == 0) {
                return;
            }
        } catch (IOException e) {
            // `python3` is not installed, so the fallback below is tried
        }
        // Fall back to the `python` executable if it reports a Python 3 version
        if ((p = new ProcessBuilder("python", "--version").start()).waitFor() == 0 &&
                new BufferedReader(new InputStreamReader(p.getInputStream()))
                        .lines().anyMatch(l -> l.contains("Python 3"))) {
            executable = "python";
            return;
        }

        throw new IllegalStateException("`python3` is not on the PATH");
    }

    @Override
    public String getVersion() {
        return Versions.getCliVersion();
    }

    @Override
    public @Nullable Duration getDependencyResolution(BuildJob job) {
        return null;
    }

    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob job, Path log) {
        return null;
    }

    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob job, Path log, ProgressBar progressBar) {
        return null;
    }
}
