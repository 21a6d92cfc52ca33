/*
 * Treats any directory holding one of the Gradle build or settings files as a Gradle build and
 * makes one Gradle tool for it; only the directory is passed on, not the file that was found.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.io.IOException;
import java.util.List;

public class GradleBuildStep extends ExternalBuildToolStep<Gradle> {
    public GradleBuildStep(boolean deferToPriorBuildTool, FileInclusion inclusion) {
        super(deferToPriorBuildTool);
    }

    @Override
    protected List<Gradle> findTools(BuildJob buildJob) throws IOException {
        return findTools(buildJob, file -> Gradle.GRADLE_BUILD_FILES.contains(file.getFileName().toString()),
                (dir, buildFile) -> new Gradle(dir));
    }

    @Override
    public String getDisplayName() {
        return "build with Gradle";
    }
}
