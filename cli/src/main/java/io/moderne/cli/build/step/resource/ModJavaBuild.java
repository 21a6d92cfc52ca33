/*
 * Collects the Java sources outside every claimed directory and parses them in one child JVM.
 * hasWork and build each walk the repository afresh, so they see whatever earlier steps of the
 * same job have claimed. The walk skips directories excluded by default, git-ignored ones and
 * claimed ones, together with everything beneath them. It keeps .java files that are not
 * git-ignored and that the inclusion admits by their path from the root.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.CommandException;
import io.moderne.cli.Links;
import io.moderne.cli.RemoteBuildRunner;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

/**
 * Parses the Java sources that no build tool claimed, without a classpath, in the child process.
 * The parsed files become manifest paths, so that NativeBuild does not take them again as plain text.
 */
class ModJavaBuild {
    private final FileInclusion inclusion;

    ModJavaBuild(FileInclusion inclusion) {
        this.inclusion = inclusion;
    }

    public boolean hasWork(BuildJob job) {
        return !javaSources(job).isEmpty();
    }

    public void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar) {
        List<Path> sources = javaSources(job);
        RemoteBuildRunner.builder(job.getRootDir(), job.getBuildLog(), progressBar.getPort())
                .withJvmArguments(job.getJvmOptions(null))
                .build()
                .runModJava(sources, outputDir);
        try {
            // A failure that the child reported through the progress port is raised by this call
            // as a RemoteException and turned into the parse error.
            progressBar.setExtraMessage("");
        } catch (RemoteException e) {
            throw CommandException.builder("Parsing the Java sources failed.")
                    .cause(e)
                    .suggest("Examine the log output at " + Links.link(job.getBuildLog(), job.getRootDir()))
                    .build();
        }
        // Recorded only after the parse reported no failure, relative to the repository root, in
        // the same form the other steps use.
        for (Path source : sources) {
            job.getManifestPaths().add(job.getRootDir().relativize(source));
        }
    }

    private List<Path> javaSources(BuildJob job) {
        Repository repo = job.getRepository();
        Path root = job.getRootDir();
        List<Path> sources = new ArrayList<>();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // containsKey matches only the exact claimed directory; its descendants are
                    // skipped along with it, so they need no entries of their own.
                    return Repository.directoryExcludedByDefault(dir) || repo.isGitIgnored(dir) ||
                           job.getClaimedDirectories().containsKey(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (file.toString().endsWith(".java") && !repo.isGitIgnored(file) &&
                        inclusion.isIncluded(root.relativize(file))) {
                        sources.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sources;
    }
}
