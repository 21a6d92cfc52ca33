package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.util.List;

public class GradleBuildStep extends ExternalBuildToolStep<ExternalBuildTool> {
    public GradleBuildStep(boolean deferToPriorBuildTool, FileInclusion inclusion) {
        super(deferToPriorBuildTool);
    }

    @Override
    protected List<ExternalBuildTool> findTools(BuildJob buildJob) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDisplayName() {
        throw new UnsupportedOperationException();
    }
}
