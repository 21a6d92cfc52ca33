/*
 * Models a git repository whose root is stored as an absolute, normalized path, and that may be
 * narrowed to a named partition with its own build steps. findAll walks a directory tree and
 * creates one Repository for each directory that holds a .git entry. getPartitions then splits a
 * repository by the configured build partitions. Git provenance and the parsed .gitignore rules
 * are loaded on first use and kept in fields. Output directories sit under .moderne in the root,
 * with the partition name as one more level.
 */
package io.moderne.cli;

import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.GlobalConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.PathUtils;
import org.openrewrite.jgit.ignore.IgnoreNode;
import org.openrewrite.marker.GitProvenance;

/**
 * A git repository on disk, or one partition of it. A partition shares the repository's root and
 * keeps its LSTs and recipe runs apart under its own name.
 */
@Getter
public class Repository {
    /**
     * Directory names matched against the last path element only. The .git check in findAll runs
     * first, so a directory named target that holds .git still counts as a repository.
     */
    private static final List<String> EXCLUDED_BY_DEFAULT = Arrays.asList(".git", ".moderne", ".idea", ".gradle",
            "node_modules", "target");

    private final Path rootDir;
    private final @Nullable String partitionName;
    private final @Nullable List<BuildStep> buildSteps;
    private final boolean noLst = false;
    private final boolean metadataOnly = false;

    @Getter(lombok.AccessLevel.NONE)
    private @Nullable GitProvenance gitProvenance;

    @Getter(lombok.AccessLevel.NONE)
    private @Nullable IgnoreNode ignores;

    public Repository(Path rootDir) {
        this(rootDir, null, null);
    }

    private Repository(Path rootDir, @Nullable String partitionName, @Nullable List<BuildStep> buildSteps) {
        // Normalizing the root means relativize in isGitIgnored and the output paths all start
        // from the same form; for example, ./app/../app becomes the absolute path of app.
        this.rootDir = rootDir.toAbsolutePath().normalize();
        this.partitionName = partitionName;
        this.buildSteps = buildSteps;
    }

    /**
     * Every git repository at or beneath the path; a repository's own subdirectories are not
     * searched further.
     */
    public static List<Repository> findAll(Path path) {
        List<Repository> repositories = new ArrayList<>();
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Files.exists is also true for a .git file rather than a directory, as in
                    // worktrees, so such directories count as repositories too.
                    if (Files.exists(dir.resolve(".git"))) {
                        repositories.add(new Repository(dir));
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return directoryExcludedByDefault(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return repositories;
    }

    public static boolean directoryExcludedByDefault(Path dir) {
        // The root of a walk such as / has no file name, so it is never excluded.
        return dir.getFileName() != null && EXCLUDED_BY_DEFAULT.contains(dir.getFileName().toString());
    }

    public GitProvenance getGitProvenance() {
        if (gitProvenance == null) {
            // When the lookup yields null, the field stays null and the next call looks it up
            // again.
            gitProvenance = GitProvenance.fromProjectDirectory(rootDir, null);
        }
        return gitProvenance;
    }

    public @Nullable String getRepositoryPath() {
        return getGitProvenance() == null ? null : getGitProvenance().getRepositoryPath();
    }

    /**
     * Matched against the rules of the repository's top-level .gitignore.
     */
    public boolean isGitIgnored(Path path) {
        // The rules are parsed once and reused. Without a .gitignore, the rule set stays empty and
        // matches nothing.
        if (ignores == null) {
            ignores = new IgnoreNode();
            Path gitignore = rootDir.resolve(".gitignore");
            if (Files.exists(gitignore)) {
                try (InputStream in = Files.newInputStream(gitignore)) {
                    ignores.parse(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        // A path outside the root relativizes to one starting with .., which is then matched
        // against the rules as it stands.
        Path relative = rootDir.relativize(path.toAbsolutePath().normalize());
        // The root itself relativizes to an empty string and is never reported as ignored.
        // checkIgnored returns null when no rule matches, and null counts as not ignored.
        return !relative.toString().isEmpty() &&
               Boolean.TRUE.equals(ignores.checkIgnored(PathUtils.separatorsToUnix(relative.toString()), Files.isDirectory(path)));
    }

    public Path mkdir(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One repository per configured partition, or this repository alone when none is configured.
     */
    public List<Repository> getPartitions() {
        List<BuildPartition> partitions = GlobalConfig.getInstance().getBuildPartitions().resolve(this);
        // A Repository that is already a partition is never split again, and a repository with no
        // configured partitions stays whole.
        if (partitions == null || partitionName != null) {
            return Collections.singletonList(this);
        }
        List<Repository> result = new ArrayList<>();
        for (BuildPartition partition : partitions) {
            // Each partition shares the root directory and differs only in its name and build
            // steps.
            result.add(new Repository(rootDir, partition.getName(), partition.getBuildSteps()));
        }
        return result;
    }

    private Path dotModerne(String kind) {
        Path dir = rootDir.resolve(".moderne").resolve(kind);
        // For example, kind build with partition api gives <root>/.moderne/build/api; without a
        // partition it gives <root>/.moderne/build.
        return partitionName == null ? dir : dir.resolve(partitionName);
    }

    public Path buildOutputDir() {
        return dotModerne("build");
    }

    public Path recipeRunDir(String recipeRunDirName) {
        return dotModerne("run").resolve(recipeRunDirName);
    }

    @Override
    public String toString() {
        // For example, /src/app (api) for partition api, or just /src/app for the whole
        // repository.
        return rootDir + (partitionName == null ? "" : " (" + partitionName + ")");
    }
}
