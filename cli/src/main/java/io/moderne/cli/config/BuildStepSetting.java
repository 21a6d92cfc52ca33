/*
 * Converts a list of build steps to and from the simple class names stored in settings; the
 * partition setting uses the same two conversions. Reading rebuilds each step with fixed defaults,
 * not with any options the step had when it was saved.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.ext.BazelBuildStep;
import io.moderne.cli.build.step.ext.DotNetBuildStep;
import io.moderne.cli.build.step.ext.GradleBuildStep;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.build.step.resource.JavaScriptBuildStep;
import io.moderne.cli.build.step.resource.PythonBuildStep;
import io.moderne.cli.build.step.resource.ResourceBuildStep;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Stores build steps by the simple name of their class, for example "MavenBuildStep".
 */
public class BuildStepSetting extends ConfigLookup<List<BuildStep>> {
    public BuildStepSetting(String property) {
        super(property);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected @Nullable List<BuildStep> read(Path configFile) {
        Object value = readRaw(configFile);
        // The stored value is taken as a list of strings. An absent setting reads as null, not as
        // an empty list.
        return value == null ? null : toSteps((List<String>) value);
    }

    @Override
    protected void write(@Nullable List<BuildStep> value, Path configFile) {
        writeRaw(value == null ? null : toNames(value), configFile);
    }

    /**
     * Only the class is kept, so per-step options such as file inclusion are not stored.
     */
    static List<String> toNames(List<BuildStep> steps) {
        return steps.stream().map(step -> step.getClass().getSimpleName()).collect(Collectors.toList());
    }

    static List<BuildStep> toSteps(List<String> names) {
        return names.stream().map(BuildStepSetting::toStep).collect(Collectors.toList());
    }

    /**
     * Each known name maps to a new step built with true and all files included, and Bazel uses
     * its default target expression. For example, "MavenBuildStep" yields new MavenBuildStep(true,
     * FileInclusion.ALL).
     */
    private static BuildStep toStep(String name) {
        switch (name) {
            case "GradleBuildStep":
                return new GradleBuildStep(true, FileInclusion.ALL);
            case "BazelBuildStep":
                return new BazelBuildStep(true, BazelBuildStep.DEFAULT_TARGET_EXPRESSION);
            case "MavenBuildStep":
                return new MavenBuildStep(true, FileInclusion.ALL);
            case "DotNetBuildStep":
                return new DotNetBuildStep(true, FileInclusion.ALL);
            case "ResourceBuildStep":
                return new ResourceBuildStep(FileInclusion.ALL);
            case "PythonBuildStep":
                return new PythonBuildStep(FileInclusion.ALL);
            case "JavaScriptBuildStep":
                return new JavaScriptBuildStep(FileInclusion.ALL);
            default:
                // The match is exact and case-sensitive, so any other name stops with a
                // CommandException that lists the seven accepted names.
                throw new CommandException("Unknown build step " + name,
                        "Use one of GradleBuildStep, BazelBuildStep, MavenBuildStep, DotNetBuildStep, " +
                        "ResourceBuildStep, PythonBuildStep, JavaScriptBuildStep");
        }
    }
}
