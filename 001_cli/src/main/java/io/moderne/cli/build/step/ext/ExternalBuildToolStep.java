package io.moderne.cli.build.step.ext;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public abstract class ExternalBuildToolStep<T extends ExternalBuildTool> implements BuildStep {
    protected @Nullable Throwable initializationError;

    protected ExternalBuildToolStep(boolean deferToPriorBuildTool) {
    }

    protected abstract List<T> findTools(BuildJob buildJob) throws IOException;

    protected @Nullable Path findBuildFiles(Repository repository, Path dir, Predicate<Path> isBuildFile) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void build(BuildJob buildJob, Path outputPath, RemoteProgressBarReceiver progressBar) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void validate(BuildJob buildJob) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable Duration getDependencyResolution(BuildJob buildJob) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob job, Path buildLog) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob job, Path buildLog, ProgressBar progressBar) {
        throw new UnsupportedOperationException();
    }
}
