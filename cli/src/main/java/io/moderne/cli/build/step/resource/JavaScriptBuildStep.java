/*
 * Builds LSTs for JavaScript sources by handing all work to one NativeBuild whose OmniParser holds
 * only a JavaScriptParser installed under the javascript-packages folder of the .moderne
 * configuration directory. hasWork and build pass straight through to that NativeBuild, and output
 * goes to a javascript subdirectory. validate requires a working node executable. No
 * dependency-resolution time or Java runtime is reported.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;

import java.nio.file.Path;
import java.time.Duration;

import lombok.Getter;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.openrewrite.javascript.JavaScriptParser;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

@Getter
public class JavaScriptBuildStep implements BuildStep {
    /**
     * Created once in the constructor, so the same parser builder serves both hasWork and build.
     */
    private final NativeBuild nativeBuild;

    public JavaScriptBuildStep(FileInclusion inclusion) {
        Path pkgDir = ConfigurationDirectory.dotModerne().resolve("javascript-packages");
        nativeBuild = new NativeBuild(
                OmniParser.builder(
                        JavaScriptParser.usingRemotingInstallation(pkgDir).build()
                ),
                inclusion
        );
    }

    @Override
    public String getDisplayName() {
        return "build with JavaScript";
    }

    @Override
    public boolean hasWork(BuildJob job) {
        return nativeBuild.hasWork(job);
    }

    @Override
    public void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar) {
        // The javascript subdirectory is created through the job's repository before NativeBuild
        // writes its jar fragment there.
        nativeBuild.build(job, job.getRepository().mkdir(outputDir.resolve("javascript")), progressBar);
    }

    @Override
    @SneakyThrows
    public void validate(BuildJob job) {
        // A nonzero exit from `node --version` fails validation; if node cannot be started at all,
        // the IOException from start() escapes unchecked through @SneakyThrows.
        if (new ProcessBuilder("node", "--version").start().waitFor() != 0) {
            throw new IllegalStateException("Node is not available");
        }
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
    public JavaRuntime getJavaRuntime(BuildJob job, Path log) {
        return null;
    }

    @Override
    public JavaRuntime getJavaRuntime(BuildJob job, Path log, ProgressBar progressBar) {
        return null;
    }
}
