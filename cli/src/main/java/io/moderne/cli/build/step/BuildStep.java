package io.moderne.cli.build.step;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.ext.BazelBuildStep;
import io.moderne.cli.build.step.ext.DotNetBuildStep;
import io.moderne.cli.build.step.ext.GradleBuildStep;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.build.step.resource.ResourceBuildStep;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public interface BuildStep {
    /**
     * Steps run in the order listed. Arrays.asList returns a fixed-size list, so callers cannot
     * add or remove steps from it, though they can replace one in place.
     */
    static List<BuildStep> defaultBuildPipeline() {
        return Arrays.asList(
                new GradleBuildStep(true, FileInclusion.ALL),
                new BazelBuildStep(true, BazelBuildStep.DEFAULT_TARGET_EXPRESSION),
                new MavenBuildStep(true, FileInclusion.ALL),
                new DotNetBuildStep(true, FileInclusion.ALL),
                new ResourceBuildStep(FileInclusion.ALL)
        );
    }

    String getDisplayName();

    /**
     * Determine whether the given build step can do anything in this build.
     *
     * @param buildJob The job in question.
     * @return The given build job has work to be done at this step.
     */
    default boolean hasWork(BuildJob buildJob) {
        // A step that does not override this is always attempted.
        return true;
    }

    /**
     * Convert a Repository to an LST.
     *
     * @param buildJob    A Repository to be built.
     * @param outputPath  The directory the LST output is written to.
     * @param progressBar A progress bar that provides control over user displays.
     */
    void build(BuildJob buildJob, Path outputPath, RemoteProgressBarReceiver progressBar);

    void validate(BuildJob buildJob);

    String getVersion();

    /**
     * Returns null when the step has no dependency resolution time to report.
     */
    @Nullable Duration getDependencyResolution(BuildJob buildJob);

    @Nullable JavaRuntime getJavaRuntime(BuildJob job, Path buildLog);

    /**
     * Same as the two-argument overload, but takes a progress bar to report on while the runtime
     * is selected.
     */
    @Nullable JavaRuntime getJavaRuntime(BuildJob job, Path buildLog, ProgressBar progressBar);
}
