package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.util.Collections;
import java.util.List;

// TEMPORARY (h-build only): finds nothing until the MavenBuildStep of the other branch is merged; take theirs.
public class MavenBuildStep extends ExternalBuildToolStep<ExternalBuildTool> {
    public MavenBuildStep(boolean deferToPriorBuildTool, FileInclusion inclusion) {
        super(deferToPriorBuildTool);
    }

    @Override
    protected List<ExternalBuildTool> findTools(BuildJob buildJob) {
        return Collections.emptyList();
    }

    @Override
    public String getDisplayName() {
        return "build with Maven";
    }
}
