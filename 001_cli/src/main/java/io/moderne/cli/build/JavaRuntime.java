package io.moderne.cli.build;

import io.moderne.cli.Repository;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.openrewrite.polyglot.ProgressBar;

public class JavaRuntime {
    public static Optional<JavaRuntime> configuredJavaRuntime(Repository repository) {
        throw new UnsupportedOperationException();
    }

    public static JavaRuntime selectJavaHome(List<Integer> acceptableVersions, ProgressBar progressBar, Repository repository, Path buildDir) {
        throw new UnsupportedOperationException();
    }

    public int getMajorVersion() {
        throw new UnsupportedOperationException();
    }
}
