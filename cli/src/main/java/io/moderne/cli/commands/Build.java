/*
 * Implements the build command. For each partition of each git repository under the path, it
 * clears the output directory, then either downloads a cached LST or runs the build steps in
 * order. Each step is asked hasWork, then validate, then build, all against one shared BuildJob,
 * so claims and manifest paths from earlier steps shape later ones. Failures are logged to the
 * partition's build log and shown under the step, and the command ends in an error when any
 * partition had one.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.Icons;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.ModerneDownload;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "build", header = "Builds the LSTs of every repository under a path.")
public class Build extends StandardCommand {
    @CommandLine.Parameters(index = "0", description = "A repository, or a directory that holds repositories.")
    Path path;

    /**
     * Builds each partition of each repository with its configured steps or the default pipeline,
     * unless Moderne holds a matching LST to download. A failed step is reported and the rest go on.
     */
    @Override
    public void run() {
        // A path that is not a directory yields no repositories and so the error below.
        List<Repository> repositories = Files.isDirectory(path) ? Repository.findAll(path) : Collections.emptyList();
        if (repositories.isEmpty()) {
            throw new CommandException("No git repositories found at " + Links.link(path),
                    "Run mod build on a git repository, or on a directory that holds git repositories.");
        }
        // The header counts repositories, while the tallies below count partitions, so the two
        // numbers can differ.
        printHeader("Building LSTs of " + repositories.size() + (repositories.size() == 1 ? " repository" : " repositories"));
        int partitions = 0;
        int failedPartitions = 0;
        try (IndentProgressBar progressBar = progressBar()) {
            for (Repository repository : repositories) {
                for (Repository partition : repository.getPartitions()) {
                    partitions++;
                    progressBar.intermediateResult(Icons.STEP + " " + partition);
                    progressBar.indent();
                    if (!build(partition, progressBar)) {
                        failedPartitions++;
                    }
                    progressBar.unindent();
                }
            }
        }
        String summary = "Built " + (partitions - failedPartitions) + " of " + partitions + (partitions == 1 ? " repository" : " repositories");
        if (failedPartitions > 0) {
            // With 3 partitions and 1 failed this reads "Built 2 of 3 repositories; 1 had build
            // steps that failed." and is flagged as a partial success; when every partition failed
            // it is not.
            throw CommandException.builder(summary + "; " + failedPartitions + " had build steps that failed.")
                    .partialSuccess(failedPartitions < partitions)
                    .build();
        }
        spec.commandLine().getOut().println(summary + ".");
    }

    /**
     * @return true when no step failed.
     */
    private boolean build(Repository partition, IndentProgressBar progressBar) {
        Path outputDir = partition.buildOutputDir();
        try {
            // Deleting first leaves no artifact or log from an earlier run beside this run's
            // output; the build log is then created inside the fresh directory.
            FileUtils.deleteDirectory(outputDir.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        partition.mkdir(outputDir);
        Path buildLog = outputDir.resolve("build.log");
        boolean succeeded = true;
        try (RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(progressBar)) {
            if (config.getTenant().isConfigured(partition)) {
                try {
                    // A found download returns at once and skips every local step; an error while
                    // looking marks the partition failed but still falls through to the local
                    // build.
                    ModerneDownload download = ModerneDownload.findCached(partition, config.getTenant().lookup(partition), buildLog);
                    if (download != null) {
                        List<Path> downloaded = download.download(outputDir);
                        progressBar.intermediateResult(Icons.SUCCESS + " Downloaded " + downloaded.size() + " LST artifact(s) from Moderne");
                        return true;
                    }
                } catch (Exception e) {
                    succeeded = reportFailure(progressBar, "Looking for an LST in Moderne", e, buildLog);
                }
            }
            BuildJob job = new BuildJob(partition, buildLog, receiver);
            List<BuildStep> steps = partition.getBuildSteps() == null ? BuildStep.defaultBuildPipeline() : partition.getBuildSteps();
            for (BuildStep step : steps) {
                // each step has a receiver of its own, which is left holding a failure from the child process
                try (RemoteProgressBarReceiver stepReceiver = new RemoteProgressBarReceiver(progressBar)) {
                    // validate runs only for a step with work, and build only when validate did
                    // not throw; this is where ExternalBuildToolStep reports its initialization
                    // error.
                    if (step.hasWork(job)) {
                        progressBar.intermediateResult(Icons.STEP + " " + step.getDisplayName());
                        step.validate(job);
                        step.build(job, outputDir, stepReceiver);
                        progressBar.intermediateResult("  " + Icons.SUCCESS + " Done");
                    }
                } catch (Exception e) {
                    // The step's failure is reported and the loop moves on, so one failing step
                    // does not stop the later steps on the same job.
                    succeeded = reportFailure(progressBar, step.getDisplayName(), e, buildLog);
                }
            }
        }
        return succeeded;
    }

    /**
     * Always returns false, so a caller clears its success flag by assigning the result; the cause
     * line appears only when the CommandException asks for it.
     */
    private static boolean reportFailure(IndentProgressBar progressBar, String what, Exception e, Path buildLog) {
        LogUtils.logStackTrace(buildLog, what + " failed", e);
        progressBar.intermediateResult("  " + Icons.FAILURE + " " + e.getMessage());
        if (e instanceof CommandException) {
            for (String suggestion : ((CommandException) e).getFixSuggestions()) {
                progressBar.intermediateResult("    - " + suggestion);
            }
            if (e.getCause() != null && ((CommandException) e).isShowCause()) {
                progressBar.intermediateResult("    Caused by: " + e.getCause().getMessage());
            }
        }
        return false;
    }
}
