package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

/**
 * A step that hands the directories holding a build tool's build files to that tool. Each tool that
 * validates claims its directory; a step that defers to prior build tools leaves alone the
 * directories that an earlier step claimed. A tool that fails to validate is kept as the
 * initialization error, which is reported when no tool was found.
 */
public abstract class ExternalBuildToolStep<T extends ExternalBuildTool> implements BuildStep {
    protected @Nullable Throwable initializationError;

    @Getter
    private final boolean deferToPriorBuildTool;

    private final Map<Path, List<Path>> buildFiles = new HashMap<>();
    private @Nullable BuildJob toolsJob;
    private List<T> tools = Collections.emptyList();

    protected ExternalBuildToolStep(boolean deferToPriorBuildTool) {
        this.deferToPriorBuildTool = deferToPriorBuildTool;
    }

    protected abstract List<T> findTools(BuildJob buildJob) throws IOException;

    /**
     * @return the first build file in the directory (by name), or null when it holds none.
     */
    protected @Nullable Path findBuildFiles(Repository repository, Path dir, Predicate<Path> isBuildFile) {
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> found = files
                    .filter(file -> Files.isRegularFile(file) && isBuildFile.test(file) && !repository.isGitIgnored(file))
                    .sorted()
                    .collect(Collectors.toList());
            if (found.isEmpty()) {
                return null;
            }
            buildFiles.put(dir, found);
            return found.get(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Walks the repository like {@link BazelBuildStep} does: each directory with a build file gets a
     * tool, which claims it when it validates, and owns everything beneath it.
     */
    protected List<T> findTools(BuildJob buildJob, Predicate<Path> isBuildFile, BiFunction<Path, Path, T> tool) throws IOException {
        List<T> found = new ArrayList<>();
        Repository repo = buildJob.getRepository();
        Files.walkFileTree(repo.getRootDir(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (Repository.directoryExcludedByDefault(dir) || repo.isGitIgnored(dir) ||
                        buildJob.directoryIsClaimed(dir, ExternalBuildToolStep.this)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Path buildFile = findBuildFiles(repo, dir, isBuildFile);
                if (buildFile == null) {
                    return FileVisitResult.CONTINUE;
                } else if (buildJob.getManifestPaths().contains(repo.getRootDir().relativize(buildFile))) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                try {
                    T t = tool.apply(dir, buildFile);
                    t.validate(buildJob.getBuildLog());
                    found.add(t);
                    buildJob.getClaimedDirectories().put(dir, ExternalBuildToolStep.this);
                } catch (Throwable ex) {
                    initializationError = ex;
                }
                return FileVisitResult.SKIP_SUBTREE;
            }
        });
        return found;
    }

    private List<T> tools(BuildJob buildJob) {
        if (toolsJob != buildJob) {
            initializationError = null;
            buildFiles.clear();
            try {
                tools = findTools(buildJob);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            toolsJob = buildJob;
        }
        return tools;
    }

    @Override
    public boolean hasWork(BuildJob buildJob) {
        return !tools(buildJob).isEmpty() || initializationError != null;
    }

    @Override
    public void validate(BuildJob buildJob) {
        if (tools(buildJob).isEmpty() && initializationError != null) {
            throw initializationError instanceof CommandException ? (CommandException) initializationError :
                    new CommandException(getDisplayName() + " could not start: " + initializationError.getMessage(), initializationError);
        }
    }

    /**
     * Each tool writes into the output directory under its build directory's path in the repository,
     * and its build files and the files its LST fragments hold become manifest paths, which no later
     * step parses again.
     */
    @Override
    public void build(BuildJob buildJob, Path outputPath, RemoteProgressBarReceiver progressBar) {
        Path root = buildJob.getRootDir();
        for (T tool : tools(buildJob)) {
            Path relative = root.relativize(tool.getBuildDir());
            Path toolOutput = buildJob.getRepository().mkdir(outputPath.resolve(relative.toString()));
            tool.build(buildJob, toolOutput, progressBar);
            for (Path buildFile : buildFiles.getOrDefault(tool.getBuildDir(), Collections.emptyList())) {
                buildJob.getManifestPaths().add(root.relativize(buildFile));
            }
            try (Stream<Path> fragments = Files.list(toolOutput)) {
                for (Path fragment : fragments.filter(f -> f.toString().endsWith(".jar")).collect(Collectors.toList())) {
                    LstJarFileFragmentWriter.read(fragment).keySet().stream()
                            .filter(entry -> !entry.startsWith("META-INF/"))
                            .forEach(entry -> buildJob.getManifestPaths().add(Paths.get(entry)));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The distinct versions of the tools found, comma-separated.
     */
    @Override
    public String getVersion() {
        return tools.stream().map(ExternalBuildTool::getVersion).distinct().collect(Collectors.joining(", "));
    }

    /**
     * The sum of the tools' resolution times; null when none reported one.
     */
    @Override
    public @Nullable Duration getDependencyResolution(BuildJob buildJob) {
        return tools(buildJob).stream()
                .map(ExternalBuildTool::getResolutionTime)
                .filter(time -> time != null)
                .reduce(Duration::plus)
                .orElse(null);
    }

    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob job, Path buildLog) {
        return getJavaRuntime(job, buildLog, job.getProgressBar());
    }

    /**
     * The runtime of the first tool; null when there is none.
     */
    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob job, Path buildLog, ProgressBar progressBar) {
        List<T> found = tools(job);
        return found.isEmpty() ? null : found.get(0).getJavaRuntime(job.getRepository(), progressBar, buildLog);
    }
}
