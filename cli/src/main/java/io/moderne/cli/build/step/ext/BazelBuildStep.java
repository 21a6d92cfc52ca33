/*
 * Finds Bazel roots by walking a repository's directory tree, and turns each root into a validated
 * Bazel tool for this step to run. A directory counts as a root when it holds a BUILD or
 * BUILD.bazel file. The walk then claims that directory in the job and stops descending, so
 * packages nested below it are not found as separate tools.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.config.GlobalConfig;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public class BazelBuildStep extends ExternalBuildToolStep<Bazel> {

    /**
     * Used by the default pipeline; every Bazel this step creates receives the step's expression.
     */
    public static final String DEFAULT_TARGET_EXPRESSION = "//:all";

    private final String targetExpression;

    public BazelBuildStep(boolean deferToPriorBuildTool, String targetExpression) {
        super(deferToPriorBuildTool);
        this.targetExpression = targetExpression;
    }

    @Override
    protected List<Bazel> findTools(BuildJob buildJob) throws IOException {
        List<Bazel> buildTools = new ArrayList<>();
        Repository repo = buildJob.getRepository();
        Path root = repo.getRootDir();
        RemoteProgressBarReceiver rpb = buildJob.getProgressBar();

        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // Excluded, git-ignored and claimed directories are pruned together with
                // everything beneath them.
                if (Repository.directoryExcludedByDefault(dir) ||
                        repo.isGitIgnored(dir) ||
                        buildJob.directoryIsClaimed(dir, BazelBuildStep.this)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                rpb.setExtraMessage(dir.toString());
                Path buildFile = findBuildFiles(repo, dir, file ->
                        Bazel.BAZEL_BUILD_FILES.contains(file.getFileName().toString()));
                if (buildFile == null) {
                    return FileVisitResult.CONTINUE;
                } else if (buildJob.getManifestPaths().contains(root.relativize(buildFile))) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Bazel bazel = new Bazel(
                        dir,
                        targetExpression,
                        GlobalConfig.getInstance().getBazelExecutable().resolve(repo)
                );

                // Only a validated tool is kept and claims the directory. A failure is stored
                // instead, so a later failure overwrites an earlier one, and the walk goes on.
                try {
                    bazel.validate(buildJob.getBuildLog());
                    buildTools.add(bazel);
                    buildJob.getClaimedDirectories().put(dir, BazelBuildStep.this);
                } catch (Throwable ex) {
                    BazelBuildStep.this.initializationError = ex;
                }
                return FileVisitResult.SKIP_SUBTREE;
            }
        });
        return buildTools;
    }

    @Override
    public String getDisplayName() {
        return "build with Bazel (" + targetExpression + ")";
    }
}
