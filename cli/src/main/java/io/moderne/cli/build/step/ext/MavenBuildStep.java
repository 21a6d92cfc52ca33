package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.io.IOException;
import java.util.List;

/**
 * Finds the top-most Maven projects of a repository, directories with a pom.xml whose parent
 * directory has none, and claims each one it validates; the modules beneath a top-most pom.xml are
 * built by the same Maven run.
 */
public class MavenBuildStep extends ExternalBuildToolStep<Maven> {
    public MavenBuildStep(boolean deferToPriorBuildTool, FileInclusion inclusion) {
        super(deferToPriorBuildTool);
    }

    @Override
    protected List<Maven> findTools(BuildJob buildJob) throws IOException {
        return findTools(buildJob, file -> "pom.xml".equals(file.getFileName().toString()), (dir, pom) -> new Maven(dir));
    }

    @Override
    public String getDisplayName() {
        return "build with Maven";
    }
}
