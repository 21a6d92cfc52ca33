package io.moderne.cli.build.step.ext;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the top-most Maven projects of a repository, directories with a pom.xml whose parent
 * directory has none, and claims each one it validates.
 */
public class MavenBuildStep extends ExternalBuildToolStep<Maven> {
    public MavenBuildStep(boolean deferToPriorBuildTool, FileInclusion inclusion) {
        super(deferToPriorBuildTool);
    }

    @Override
    protected List<Maven> findTools(BuildJob buildJob) throws IOException {
        List<Maven> buildTools = new ArrayList<>();
        Repository repo = buildJob.getRepository();
        Path root = repo.getRootDir();

        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (Repository.directoryExcludedByDefault(dir) ||
                        repo.isGitIgnored(dir) ||
                        buildJob.directoryIsClaimed(dir, MavenBuildStep.this)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                buildJob.getProgressBar().setExtraMessage(dir.toString());
                Path pom = findBuildFiles(repo, dir, file -> "pom.xml".equals(file.getFileName().toString()));
                if (pom == null) {
                    return FileVisitResult.CONTINUE;
                } else if (buildJob.getManifestPaths().contains(root.relativize(pom))) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Maven maven = new Maven(dir);
                try {
                    maven.validate(buildJob.getBuildLog());
                    buildTools.add(maven);
                    buildJob.getClaimedDirectories().put(dir, MavenBuildStep.this);
                } catch (Throwable ex) {
                    MavenBuildStep.this.initializationError = ex;
                }
                // The modules beneath a top-most pom.xml are built by the same Maven run.
                return FileVisitResult.SKIP_SUBTREE;
            }
        });
        return buildTools;
    }

    @Override
    public String getDisplayName() {
        return "build with Maven";
    }
}
