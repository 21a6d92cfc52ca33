package io.moderne.cli.build;

import io.moderne.cli.build.step.BuildStep;

import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A named part of a repository that is built with its own steps. The whole repository has no name.
 */
@Value
public class BuildPartition {
    @Nullable
    String name;

    @Nullable
    List<BuildStep> buildSteps;
}
