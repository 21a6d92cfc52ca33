package io.moderne.cli.build;

import io.moderne.cli.Repository;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.ext.ExternalBuildToolStep;
import io.moderne.cli.config.GlobalConfig;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

/**
 * The build of one repository (or partition): where its log goes, and what its steps have claimed so
 * far. Manifest paths are the build files, relative to the root, that a build tool has read; the
 * native parsers leave them out.
 */
@Getter
public class BuildJob {
    private final Repository repository;
    private final Path buildLog;
    private final RemoteProgressBarReceiver progressBar;
    private final Collection<Path> manifestPaths = new HashSet<>();
    private final Map<Path, BuildStep> claimedDirectories = new HashMap<>();

    public BuildJob(Repository repository, Path buildLog, RemoteProgressBarReceiver progressBar) {
        this.repository = repository;
        this.buildLog = buildLog;
        this.progressBar = progressBar;
    }

    public Path getRootDir() {
        return repository.getRootDir();
    }

    /**
     * True when another step claimed the directory or one of its parents. A build tool step that does
     * not defer to prior build tools sees no claims.
     */
    public boolean directoryIsClaimed(Path dir, BuildStep step) {
        if (step instanceof ExternalBuildToolStep && !((ExternalBuildToolStep<?>) step).isDeferToPriorBuildTool()) {
            return false;
        }
        for (Map.Entry<Path, BuildStep> claim : claimedDirectories.entrySet()) {
            if (claim.getValue() != step && dir.startsWith(claim.getKey())) {
                return true;
            }
        }
        return false;
    }

    public List<String> getJvmOptions(@Nullable JavaRuntime javaRuntime) {
        return GlobalConfig.getInstance().jvmArguments(javaRuntime, repository, null);
    }
}
