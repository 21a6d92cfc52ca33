/*
 * Combines two builders over the same FileInclusion: a NativeBuild with its default resource
 * parsers, and a ModJavaBuild. The step has work when either builder has work. build runs
 * ModJavaBuild first into modjava and then NativeBuild into native, and each runs only if its own
 * hasWork holds at that moment. No checks are needed before building, and no dependency-resolution
 * time or Java runtime is reported.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.Versions;

import java.nio.file.Path;
import java.time.Duration;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public class ResourceBuildStep implements BuildStep {
    @Getter
    private final FileInclusion inclusion;
    private final NativeBuild nativeBuild;
    private final ModJavaBuild modJavaBuild;

    public ResourceBuildStep(FileInclusion inclusion) {
        this.inclusion = inclusion;
        // The single-argument constructor leaves the parser builder null, so NativeBuild uses its
        // default set of JSON, XML, YAML, properties, proto, HCL and plain-text parsers.
        this.nativeBuild = new NativeBuild(inclusion);
        this.modJavaBuild = new ModJavaBuild(inclusion);
    }

    @Override
    public String getDisplayName() {
        return "build resources";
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
    public JavaRuntime getJavaRuntime(BuildJob job, Path logPath) {
        return null;
    }

    @Override
    public JavaRuntime getJavaRuntime(BuildJob job, Path logPath, ProgressBar progressBar) {
        return null;
    }

    @Override
    public void validate(BuildJob job) {
    }

    @Override
    public boolean hasWork(BuildJob job) {
        if (!nativeBuild.hasWork(job) && !modJavaBuild.hasWork(job)) {
            return false;
        }
        return true;
    }

    @Override
    public void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar) {
        // hasWork is asked again here rather than reusing the step-level result. The two builders
        // share one progress bar, and each gets its own output subdirectory.
        if(modJavaBuild.hasWork(job)) {
            modJavaBuild.build(job, job.getRepository().mkdir(outputDir.resolve("modjava")), progressBar);
        }
        if(nativeBuild.hasWork(job)) {
            nativeBuild.build(job, job.getRepository().mkdir(outputDir.resolve("native")), progressBar);
        }
    }
}
