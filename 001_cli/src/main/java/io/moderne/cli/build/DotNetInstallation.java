package io.moderne.cli.build;

import io.moderne.cli.Repository;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class DotNetInstallation {
    public static Optional<DotNetInstallation> configured(@Nullable Repository repository) {
        throw new UnsupportedOperationException();
    }

    public static List<DotNetInstallation> installed(@Nullable Repository repository) {
        throw new UnsupportedOperationException();
    }

    public Path getExecutable() {
        throw new UnsupportedOperationException();
    }

    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    public int getMajorVersion() {
        throw new UnsupportedOperationException();
    }
}
