package io.moderne.cli.build;

public class DependencyResolutionIdentifiers {
    public static final String RESOLUTION_TIME_PREFIX = "Dependency resolution took (ms): ";
}
