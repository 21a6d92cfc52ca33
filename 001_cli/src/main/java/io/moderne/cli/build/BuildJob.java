package io.moderne.cli.build;

import io.moderne.cli.Repository;
import io.moderne.cli.build.step.BuildStep;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public class BuildJob {
    public Repository getRepository() {
        throw new UnsupportedOperationException();
    }

    public Path getRootDir() {
        throw new UnsupportedOperationException();
    }

    public Path getBuildLog() {
        throw new UnsupportedOperationException();
    }

    public RemoteProgressBarReceiver getProgressBar() {
        throw new UnsupportedOperationException();
    }

    public Collection<Path> getManifestPaths() {
        throw new UnsupportedOperationException();
    }

    public Map<Path, BuildStep> getClaimedDirectories() {
        throw new UnsupportedOperationException();
    }

    public boolean directoryIsClaimed(Path dir, BuildStep step) {
        throw new UnsupportedOperationException();
    }

    public List<String> getJvmOptions(@Nullable JavaRuntime javaRuntime) {
        throw new UnsupportedOperationException();
    }
}
