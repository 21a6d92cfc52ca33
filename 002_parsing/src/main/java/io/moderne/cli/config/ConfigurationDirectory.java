package io.moderne.cli.config;

import io.moderne.cli.utils.FileUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The CLI's own directory under the user's home. Both names give the same directory, created on
 * first use.
 */
public class ConfigurationDirectory {

    public static Path getRootDir() {
        return FileUtils.createDirectoriesIfNotExists(Paths.get(System.getProperty("user.home"), ".moderne", "cli"));
    }

    public static Path dotModerne() {
        return getRootDir();
    }
}
