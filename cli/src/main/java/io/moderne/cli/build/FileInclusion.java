package io.moderne.cli.build;

import java.nio.file.Path;

/**
 * Which files of a repository a build step takes, by their path relative to the repository root.
 */
public class FileInclusion {
    public static final FileInclusion ALL = new FileInclusion();

    public boolean isIncluded(Path relativePath) {
        return true;
    }
}
