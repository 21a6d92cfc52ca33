package io.moderne.cli.build;

import java.nio.file.Path;

public class FileInclusion {
    public static final FileInclusion ALL = new FileInclusion();

    public boolean isIncluded(Path relativePath) {
        throw new UnsupportedOperationException();
    }
}
